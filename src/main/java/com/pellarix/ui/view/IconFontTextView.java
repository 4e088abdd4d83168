/*
 * A TextView whose glyphs come from the icon font in the app assets at fonts/iconfont.ttf. Each
 * constructor runs applyIconFont after super, so the font replaces any typeface that the XML
 * attributes set. The font is loaded once and shared by every instance through a static holder,
 * and failures are logged and retried on the next construction.
 */
package com.pellarix.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pellarix.util.Logger;

public class IconFontTextView extends TextView {

	public IconFontTextView(Context context) {
		super(context);
		applyIconFont(context);
	}

	public IconFontTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		applyIconFont(context);
	}

	public IconFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyIconFont(context);
	}


	/**
	 * 懒加载并缓存图标字体
	 */
	private static class TypefaceHolder {
		/**
		 * Stays null until a load succeeds, so a failed load is tried again by the next view
		 * instead of being cached.
		 */
		private static Typeface typeface = null;

		/**
		 * Synchronized so that views built on several threads at once still create only one
		 * Typeface. A null result is passed to setTypeface unchanged.
		 */
		private static synchronized Typeface loadTypeface(Context context) {
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
				} catch (Exception e) {
					Logger.logError(IconFontTextView.class.getSimpleName(), e);
				}
			}
			return typeface;
		}
	}

	/**
	 * 应用字体
	 * @param context Context
	 */
	private void applyIconFont(Context context) {
		setTypeface(TypefaceHolder.loadTypeface(context));
		// Removes the extra top and bottom font padding so the icon glyph sits tightly inside the
		// view bounds.
		setIncludeFontPadding(false);
	}
}

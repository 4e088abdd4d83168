/*
 * A LinearLayout sized from the system status bar height, read from the platform dimen on KitKat
 * and later and taken as 0 before it. The barMode attribute picks the behaviour. Mode 0 fixes the
 * measured height to that value. Mode 1 adds it as top padding and lays out the children normally.
 * Any other value measures normally with no padding change.
 */
package com.pellarix.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pellarix.R;

public class StatusBarHeightView extends LinearLayout {

	private int barMode;
	private int statusBarHeight;

	public StatusBarHeightView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public StatusBarHeightView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}

	public StatusBarHeightView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}

	private void applyAttributes(@Nullable AttributeSet attrs) {
		// getIdentifier returns 0 when the dimen is missing, and the height then keeps its default
		// of 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
		} else {
			statusBarHeight = 0;
		}

		if (attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.StatusBarHeightView);
			// An unset value or null attrs leaves mode 0.
			barMode = typedArray.getInt(R.styleable.StatusBarHeightView_barMode, 0);
			typedArray.recycle();
		}

		// Replaces any top padding from XML and keeps the other sides. For example, a 63 px bar
		// with 10 px of XML top padding gives a top padding of 63.
		if (barMode == 1) {
			setPadding(getPaddingLeft(), statusBarHeight, getPaddingRight(), getPaddingBottom());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (barMode == 0) {
			// Children and the height spec are ignored here. The width follows the spec size, or
			// the suggested minimum width when the spec is UNSPECIFIED.
			setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), statusBarHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

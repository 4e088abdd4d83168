/*
 * Converts dp to pixels by the screen density.
 */
package com.pellarix.util;

import android.content.Context;

public class DisplayUtils {

	/**
	 * dp 转 px
	 * @param context Context
	 * @param dp dp
	 * @return px, rounded
	 */
	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before truncating rounds the result: 100 dp at xhdpi density 2.0 gives 200.5,
		// so 200.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
	}
}

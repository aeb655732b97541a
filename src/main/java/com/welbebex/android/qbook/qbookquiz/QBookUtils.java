package com.welbebex.android.qbook.qbookquiz;

import android.content.Context;

/**
 * Unit conversion for the quiz views.
 */
public class QBookUtils {
	/**
	 * Density-independent pixels to pixels, rounded: 50 dp at density 3 are 150 px.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}

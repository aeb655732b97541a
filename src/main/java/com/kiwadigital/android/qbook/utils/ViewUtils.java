package com.kiwadigital.android.qbook.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Text sizes that follow the screen size.
 */
public class ViewUtils {
	/**
	 * Grows the size with the square root of the screen's shorter side in inches: 5 gives about
	 * 16 sp on a phone (2.7 in) and 24 sp on a tablet (6 in).
	 */
	public static float getScaledTextSize(Context context, float size) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		float inches = Math.min(m.widthPixels / m.xdpi, m.heightPixels / m.ydpi);
		return size * 2f * (float) Math.sqrt(inches);
	}
}

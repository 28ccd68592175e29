package com.dalmelia.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A collection of utility methods, all static.
 * 
 */
public class GraphicUtils {

	/**
	 * A colour counts as dark only when red, green and blue are all below 95. Alpha is ignored.
	 */
	private static final int DARKNESS_THRESH= 95;

	public static final boolean isTheColorDarkEnough(int targetColor) {
		int r= Color.red(targetColor);
		int g= Color.green(targetColor);
		int b= Color.blue(targetColor);
		// Example: 0xFF505050 (80 per channel) is dark; 0xFF5F0000 is not, because red equals 95
		// and the test is strict.
		return (r < DARKNESS_THRESH) && (g < DARKNESS_THRESH) && (b < DARKNESS_THRESH);
	}


	/**
	 * Converts values that are in dp to pixels.
	 *
	 * @param value The size, in dp
	 * @param res An instance of the resources. The easiest way to get it is
	 * by calling from an activity Context.getResources().
	 * @return The same size, converted to px.
	 */
	public static float convertDpToPixel(int value,Resources res) {
		DisplayMetrics metrics= res.getDisplayMetrics();
		// Example: 16 dp at display density 2.0 gives 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,value,metrics);
	}
}

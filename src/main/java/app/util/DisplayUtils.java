/*
 * Reads the current display metrics from the window manager and converts dip and sp sizes to
 * pixels.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen Utility.
 */
public abstract class DisplayUtils {

	public static DisplayMetrics getDisplayMetrics(Context context) {
		// A new DisplayMetrics is filled on every call, so each helper queries the display again.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static int dipToPx(Context context, float dip) {
		final float scale = getDensity(context);
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 15 dip
		// at density 1.5 gives 22.5 + 0.5 = 23.
		return (int) (dip * scale + 0.5f);
	}

	public static float getDensity(Context context) {
		return getDisplayMetrics(context).density;
	}

	public static int getScreenHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	public static float getScaledDensity(Context context) {
		return getDisplayMetrics(context).scaledDensity;
	}

	public static int getScreenWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static float spToPx(Context context, float sp) {
		// Unlike dipToPx, the result is returned without rounding.
		return sp * getScaledDensity(context);
	}

}

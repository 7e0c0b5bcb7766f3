package com.syterix.mylibbase.fontsize;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales sizes given in pixels of a reference design screen (750 by 1334 for this app) to this
 * screen: horizontal sizes and text by the width ratio, vertical sizes by the height ratio.
 * Until a DisplayUtil is made, sizes pass through unscaled.
 */
public class DisplayUtil {
	private static float widthScale = 1f;
	private static float heightScale = 1f;
	private static float scaledDensity = 1f;

	/** Takes the screen size now and keeps the ratios for the static conversions. */
	public DisplayUtil(Context context, int refWidth, int refHeight) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		widthScale = dm.widthPixels / (float) refWidth;
		heightScale = dm.heightPixels / (float) refHeight;
		scaledDensity = dm.scaledDensity;
	}

	public static int widthpx2px(float designPx) {
		return Math.round(designPx * widthScale);
	}

	public static int heightpx2px(float designPx) {
		return Math.round(designPx * heightScale);
	}

	/** A design text size in px as the sp value that TextView.setTextSize(float) takes. */
	public static float px2sp(float designPx) {
		return designPx * widthScale / scaledDensity;
	}

	/** The same for a text size given on another reference screen of refWidth by refHeight. */
	public static float px2sp(Context context, int refWidth, int refHeight, float px) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return px * dm.widthPixels / refWidth / dm.scaledDensity;
	}
}

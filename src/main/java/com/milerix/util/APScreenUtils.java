/*
 * Reads the display metrics from the context's resources and gives width and height in pixels,
 * either as an array or as one string built from that array.
 */
package com.milerix.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels.
 */
public class APScreenUtils {

    /**
     * {width, height}
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The order matters: index 0 is width and index 1 is height, which the string method
        // relies on.
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * "widthxheight", e.g. "1080x1920"
     */
    public static String getScreenSizeString(Context context) {
        int[] size = getScreenSize(context);
        return size[0] + "x" + size[1];
    }
}

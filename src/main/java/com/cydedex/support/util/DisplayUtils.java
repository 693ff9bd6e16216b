package com.cydedex.support.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Display Utility
 * Convert dp to px accurately.
 * Get the screen dimensions
 */
public class DisplayUtils {

    /**
     * Filled on the first screen-size call and never refreshed, so width and height keep the
     * orientation at that moment.
     */
    public static DisplayMetrics metrics = null;

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * get Screen Width
     *
     * @param context not null
     * @return if context is null return 0
     */
    public static int getScreenWidth(Context context) {
        if (metrics == null) {
            // A null context gives 0 only before the cache is filled; after that the cached value
            // is returned.
            if (context == null) return 0;
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics.widthPixels;
    }

    /**
     * get Screen Height
     *
     * @param context not null
     * @return if context is null return 0
     */
    public static int getScreenHeight(Context context) {
        if (metrics == null) {
            if (context == null) return 0;
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics.heightPixels;
    }

    /**
     * Converts dp to px
     *
     * @return px
     */
    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, which is 5.
        int px;
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        px = (int) (dp * scale + 0.5f);
        return px;
    }

    /**
     * return the Height for 16:9
     */
    public static int getHeightFor16By9(Context context) {
        // For example, a width of 1080 gives 607.5, which rounds to 608.
        double holder = 9.0 * getScreenWidth(context) / 16.0;
        return (int) (holder + 0.5);
    }
}

package com.cydedex.immersionbar;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Sizes of the system bars of an activity's display.
 */
public class BarConfig {

    private final int statusBarHeight;
    private final int navigationBarHeight;
    private final int navigationBarWidth;
    private final boolean hasNavigationBar;
    private final boolean navigationAtBottom;

    public BarConfig(Activity activity) {
        Resources res = activity.getResources();
        boolean portrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        statusBarHeight = getInternalDimension(res, "status_bar_height");
        hasNavigationBar = hasNavigationBar(activity);
        navigationBarHeight = hasNavigationBar ? getInternalDimension(res, portrait ? "navigation_bar_height" : "navigation_bar_height_landscape") : 0;
        navigationBarWidth = hasNavigationBar ? getInternalDimension(res, "navigation_bar_width") : 0;
        // On phones the bar moves to the right side in landscape; on tablets it stays at the
        // bottom.
        float smallestWidthDp = res.getConfiguration().smallestScreenWidthDp;
        navigationAtBottom = smallestWidthDp >= 600 || portrait;
    }

    private static int getInternalDimension(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The real display is larger than the usable one exactly when a navigation bar takes space.
     */
    private static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(real);
        } else {
            display.getMetrics(real);
        }
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        return real.widthPixels - usable.widthPixels > 0 || real.heightPixels - usable.heightPixels > 0;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    public int getNavigationBarWidth() {
        return navigationBarWidth;
    }

    public boolean hasNavigationBar() {
        return hasNavigationBar;
    }

    public boolean isNavigationAtBottom() {
        return navigationAtBottom;
    }

    /**
     * The keyboard patch reads the visible window frame, which Android reports from 4.4 on.
     */
    public boolean isKeyboardEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}

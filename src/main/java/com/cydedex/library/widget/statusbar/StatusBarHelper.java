package com.cydedex.library.widget.statusbar;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tints the status bar of an activity. The level for Android 4.4 and the one for Android 5.0 and
 * later are chosen separately:
 * <ul>
 * <li>{@link #LEVEL_19_TRANSLUCENT}: on 4.4 the status bar is made translucent;</li>
 * <li>{@link #LEVEL_21_NORMAL}: on 5.0+ the status bar is coloured and the content stays below it;</li>
 * <li>{@link #LEVEL_21_NORMAL_FULL}: on 5.0+ the status bar is coloured and the content is laid out
 * under it.</li>
 * </ul>
 * The helper applies its state at once on every change.
 */
public class StatusBarHelper {
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_19_TRANSLUCENT = 1;
    public static final int LEVEL_21_NORMAL = 2;
    public static final int LEVEL_21_NORMAL_FULL = 3;

    private Activity activity;
    private int levelKitkat;
    private int levelLollipop;
    private boolean tintEnabled = true;
    private boolean translucent = false;
    private int tintColor;

    public StatusBarHelper(Activity activity, int levelKitkat, int levelLollipop) {
        this.activity = activity;
        this.levelKitkat = levelKitkat;
        this.levelLollipop = levelLollipop;
        // Starts with the theme's status bar colour.
        TypedArray array = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorPrimaryDark});
        tintColor = array.getColor(0, Color.BLACK);
        array.recycle();
        apply();
    }

    /**
     * Colour shown behind the status bar while tinting is enabled.
     */
    public void setStatusBarTintColor(int color) {
        tintColor = color;
        apply();
    }

    /**
     * When disabled the status bar is left transparent.
     */
    public void setStatusBarTintEnabled(boolean enabled) {
        tintEnabled = enabled;
        apply();
    }

    /**
     * A translucent status bar gets the system's dark scrim over the tint.
     */
    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
        apply();
    }

    /**
     * Sets the tint colour and enables tinting.
     */
    public void setBarColor(int color) {
        tintColor = color;
        tintEnabled = true;
        apply();
    }

    private void apply() {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (levelLollipop == LEVEL_NONE) {
                return;
            }
            if (translucent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(tintEnabled ? tintColor : Color.TRANSPARENT);
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (levelLollipop == LEVEL_21_NORMAL_FULL) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            decor.setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (levelKitkat == LEVEL_19_TRANSLUCENT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }
}

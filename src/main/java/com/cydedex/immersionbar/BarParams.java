package com.cydedex.immersionbar;

import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

/**
 * The settings an ImmersionBar applies to its window, also read by KeyboardPatch.
 */
public class BarParams {
    /**
     * Status bar colour, as a colour value (not a resource id).
     */
    public int statusBarColor = Color.TRANSPARENT;
    public boolean darkFont = false;
    /**
     * Share of black blended into the status bar colour when dark icons are asked for on a system
     * that cannot draw them.
     */
    public float statusBarAlpha = 0.0f;
    /**
     * View that is pushed below the status bar by adding its height to the view's top padding.
     */
    public View titleBarView;
    public int titleBarExtraPadding = 0;

    public boolean keyboardEnable = false;
    public int keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    public KeyboardListener keyboardListener;

    /**
     * Window state found by init and read by KeyboardPatch.
     */
    public boolean fullScreen = false;
    public boolean statusBarPadding = false;
    public boolean navigationBarEnabled = false;
    public boolean navigationBarRight = false;
    public boolean navigationBarWithKitkat = false;
    public boolean fitsNavigationBar = false;
}

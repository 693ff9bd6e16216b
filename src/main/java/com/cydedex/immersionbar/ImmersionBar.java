package com.cydedex.immersionbar;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Immersive status bar: the window draws under a coloured or transparent status bar, and a title
 * bar view is given the status bar height as extra top padding so its content stays below the
 * bar. Settings are collected by the chained calls and applied to the window by init().
 */
public class ImmersionBar {

    /**
     * Top offset already added to each title bar view, so that repeated init() calls never add
     * the status bar height twice.
     */
    private static final Map<View, Integer> appliedOffsets = new WeakHashMap<>();

    private Activity activity;
    private Window window;
    private BarParams barParams = new BarParams();
    private KeyboardPatch keyboardPatch;

    private ImmersionBar(Activity activity, Window window) {
        this.activity = activity;
        this.window = window;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity, activity.getWindow());
    }

    /**
     * The fragment must be attached, because the bar works on its activity's window.
     */
    public static ImmersionBar with(Fragment fragment) {
        Activity activity = fragment.getActivity();
        return new ImmersionBar(activity, activity.getWindow());
    }

    /**
     * A dialog fragment has its own window, so the bar is applied to the dialog's window.
     */
    public static ImmersionBar with(DialogFragment fragment, Dialog dialog) {
        Activity activity = fragment.getActivity();
        return new ImmersionBar(activity, dialog != null ? dialog.getWindow() : activity.getWindow());
    }

    /**
     * Pushes a toolbar of a page below the status bar of an activity whose window is already
     * immersive.
     */
    public static void setToolbar(Activity activity, Toolbar toolbar) {
        if (activity == null || toolbar == null) {
            return;
        }
        applyTitleBarOffset(toolbar, new BarConfig(activity).getStatusBarHeight());
    }

    /**
     * @param colorRes colour resource id
     */
    public ImmersionBar statusBarColor(int colorRes) {
        barParams.statusBarColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    /**
     * Dark status bar icons for light bars. Where the system cannot draw dark icons (before 6.0),
     * the bar colour is darkened by the given share of black instead, so light icons stay readable.
     */
    public ImmersionBar statusBarDarkFont(boolean darkFont, float alpha) {
        barParams.darkFont = darkFont;
        barParams.statusBarAlpha = darkFont ? alpha : 0.0f;
        return this;
    }

    public ImmersionBar titleBar(View view) {
        barParams.titleBarView = view;
        return this;
    }

    /**
     * Extra top padding in pixels given to the title bar view on top of the status bar height.
     */
    public ImmersionBar titleBarPadding(int extraPadding) {
        barParams.titleBarExtraPadding = extraPadding;
        return this;
    }

    /**
     * @param keyboardMode soft input mode set on the window while the keyboard patch is on
     */
    public ImmersionBar keyboardEnable(boolean enable, int keyboardMode) {
        barParams.keyboardEnable = enable;
        barParams.keyboardMode = keyboardMode;
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable) {
        return keyboardEnable(enable, barParams.keyboardMode);
    }

    public ImmersionBar setOnKeyboardListener(KeyboardListener listener) {
        barParams.keyboardListener = listener;
        return this;
    }

    /**
     * Drops every setting made so far; the next init() applies the defaults.
     */
    public ImmersionBar reset() {
        barParams = new BarParams();
        return this;
    }

    public void init() {
        if (window == null) {
            return;
        }
        BarConfig config = new BarConfig(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color = barParams.statusBarColor;
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (barParams.darkFont) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    color = blendWithBlack(color, barParams.statusBarAlpha);
                }
            }
            window.setStatusBarColor(color);
            window.getDecorView().setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (barParams.titleBarView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyTitleBarOffset(barParams.titleBarView, config.getStatusBarHeight() + barParams.titleBarExtraPadding);
        }

        barParams.fullScreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        // The window is laid out under the status bar from 4.4 on, so the content has no padding
        // of its own for it.
        barParams.statusBarPadding = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        barParams.navigationBarEnabled = config.hasNavigationBar();
        barParams.navigationBarRight = config.hasNavigationBar() && !config.isNavigationAtBottom();
        barParams.navigationBarWithKitkat = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && config.hasNavigationBar();
        barParams.fitsNavigationBar = barParams.navigationBarWithKitkat;

        applyKeyboard();
    }

    private void applyKeyboard() {
        if (barParams.keyboardEnable) {
            if (keyboardPatch == null) {
                keyboardPatch = KeyboardPatch.create(activity, window);
            }
            keyboardPatch.setBarParams(barParams);
            // Removed first, so that repeated init() calls keep a single layout listener.
            keyboardPatch.disable(barParams.keyboardMode);
            keyboardPatch.enable(barParams.keyboardMode);
        } else if (keyboardPatch != null) {
            keyboardPatch.disable(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            keyboardPatch = null;
        }
    }

    /**
     * Stops the keyboard patch. The window keeps its bar colours.
     */
    public void destroy() {
        if (keyboardPatch != null) {
            keyboardPatch.disable(barParams.keyboardMode);
            keyboardPatch = null;
        }
        barParams.titleBarView = null;
        barParams.keyboardListener = null;
    }

    private static int blendWithBlack(int color, float alpha) {
        float keep = 1.0f - alpha;
        return Color.argb(Math.max(Color.alpha(color), (int) (alpha * 255)),
                (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }

    /**
     * Sets the view's top offset to the given value: the difference to what was added before goes
     * into its top padding, and into its height when that is fixed.
     */
    private static void applyTitleBarOffset(View view, int offset) {
        Integer applied = appliedOffsets.get(view);
        int delta = offset - (applied == null ? 0 : applied);
        if (delta == 0) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.height > 0) {
            lp.height += delta;
            view.setLayoutParams(lp);
        }
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + delta, view.getPaddingRight(), view.getPaddingBottom());
        appliedOffsets.put(view, offset);
    }
}

/*
 * Keeps a window's content clear of the soft keyboard by watching the decor view's global layout
 * passes and padding the content's bottom edge by the keyboard height. The constructor captures
 * the target view, its original padding and the bar sizes. setBarParams must supply the BarParams
 * before enable registers the listener, because each enabled layout pass reads them. Every pass
 * measures the keyboard from the visible display frame and corrects it for the status and
 * navigation bars per BarParams. When the height changes, it re-pads the target and notifies the
 * KeyboardListener. Below 4.4, enable and disable do nothing.
 */
package com.cydedex.immersionbar;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * 通过监听键盘的显示状态调整layout内容的底部内边距
 * 适用于Android 4.4及以上版本，低版本操作无任何变化
 */
public class KeyboardPatch {

    private Activity activity;
    /**
     * contentView is the first child of android.R.id.content and may be null; targetView is that
     * child or, when there is none, the content frame itself.
     */
    private View decorView, targetView, contentView;
    private Window window;
    private BarParams barParams;

    /**
     * Original padding of targetView, kept so the keyboard offset is added to it when a content
     * child exists.
     */
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int statusBarHeight, navigationBarHeight, navigationBarWidth;
    /**
     * Last reported keyboard height, starting at 0; layout passes that compute the same height
     * change nothing.
     */
    private int keyboardHeight;
    /**
     * Read once from BarConfig; when false the layout listener does nothing.
     */
    private boolean enabled;

    private KeyboardPatch(Activity activity, Window window) {
        this.activity = activity;
        this.window = window;
        decorView = this.window.getDecorView();
        FrameLayout content = (FrameLayout) decorView.findViewById(android.R.id.content);
        View contentChild = content.getChildAt(0);
        contentView = contentChild;
        targetView = contentChild != null ? contentChild : content;
        paddingLeft = targetView.getPaddingLeft();
        paddingTop = targetView.getPaddingTop();
        paddingRight = targetView.getPaddingRight();
        paddingBottom = targetView.getPaddingBottom();
        BarConfig barConfig = new BarConfig(this.activity);
        statusBarHeight = barConfig.getStatusBarHeight();
        navigationBarHeight = barConfig.getNavigationBarHeight();
        navigationBarWidth = barConfig.getNavigationBarWidth();
        enabled = barConfig.isKeyboardEnabled();
    }

    protected static KeyboardPatch create(Activity activity, Window window) {
        return new KeyboardPatch(activity, window);
    }

    protected void setBarParams(BarParams barParams) {
        this.barParams = barParams;
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (enabled) {
                // The visible frame's bottom is where the keyboard begins, so targetView height
                // minus r.bottom is the covered strip; e.g. height 1920 and bottom 1100 give 820.
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // In full screen the padding is never touched, and the listener is called on every
                // layout pass even when the height is unchanged.
                if (barParams.fullScreen) {
                    int keyboardHeight = targetView.getHeight() - r.bottom - navigationBarHeight;
                    if (barParams.keyboardListener != null) {
                        // The navigation bar height is already subtracted above, and the keyboard
                        // counts as shown only when the result exceeds that bar height.
                        barParams.keyboardListener.onKeyboardChanged(keyboardHeight > navigationBarHeight, keyboardHeight);
                    }
                } else {
                    // This local shadows the field, which is why the stored value is reached
                    // through KeyboardPatch.this below.
                    int keyboardHeight = targetView.getHeight() - r.bottom;
                    int realKeyboardHeight;
                    if (contentView != null) {
                        // With the navigation bar on the right, status bar height plus navigation
                        // bar width are added back; otherwise status bar height is added only when
                        // statusBarPadding is set.
                        if (barParams.navigationBarRight) {
                            keyboardHeight += statusBarHeight + navigationBarWidth;
                        } else if (barParams.statusBarPadding) {
                            keyboardHeight += statusBarHeight;
                        }
                        // realKeyboardHeight is the value reported and stored, and it excludes the
                        // navigation bar when that bar is enabled; keyboardHeight keeps it and
                        // drives the padding.
                        if (barParams.navigationBarEnabled) {
                            realKeyboardHeight = keyboardHeight - navigationBarHeight;
                        } else {
                            realKeyboardHeight = keyboardHeight;
                        }
                        // A height equal to the navigation bar alone means no keyboard, so the
                        // padding offset becomes 0; e.g. with a 126 px bar, 126 becomes 0 and the
                        // real height is 0 too.
                        if (barParams.navigationBarEnabled && keyboardHeight == navigationBarHeight) {
                            keyboardHeight -= navigationBarHeight;
                        }
                    } else if (barParams.fitsNavigationBar && barParams.navigationBarWithKitkat) {
                        // 4.4 及部分系统上导航栏高度总是计入键盘高度
                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && !RomUtils.needsNavigationBarOffset()) {
                            // Outside 4.4 and the ROMs flagged by
                            // RomUtils.needsNavigationBarOffset(), the navigation bar is
                            // subtracted only when enabled; the else branch always subtracts it.
                            if (barParams.navigationBarEnabled) {
                                realKeyboardHeight = keyboardHeight - navigationBarHeight;
                            } else {
                                realKeyboardHeight = keyboardHeight;
                            }
                        } else {
                            realKeyboardHeight = keyboardHeight - navigationBarHeight;
                        }
                        if (barParams.navigationBarEnabled && keyboardHeight == navigationBarHeight) {
                            keyboardHeight -= navigationBarHeight;
                        }
                    } else {
                        // With no content child and no kitkat navigation flags, the raw height is
                        // both reported and used as padding.
                        realKeyboardHeight = keyboardHeight;
                    }
                    // Comparing with the stored height makes repeated layout passes harmless; only
                    // a change re-pads and notifies.
                    if (realKeyboardHeight != KeyboardPatch.this.keyboardHeight) {
                        if (contentView != null) {
                            // Bottom padding is the original bottom padding plus keyboardHeight,
                            // so it returns to the original value when the keyboard closes.
                            targetView.setPadding(paddingLeft, paddingTop, paddingRight, keyboardHeight + paddingBottom);
                        } else {
                            // Without a content child the padding is rebuilt from zero. Left and
                            // right become 0, top leaves room for the status bar (plus the
                            // navigation width when the bar is on the right), and bottom equals
                            // keyboardHeight.
                            if (barParams.navigationBarRight) {
                                targetView.setPadding(0, statusBarHeight + navigationBarWidth, 0, keyboardHeight);
                            } else if (barParams.statusBarPadding) {
                                targetView.setPadding(0, statusBarHeight, 0, keyboardHeight);
                            } else {
                                targetView.setPadding(0, 0, 0, keyboardHeight);
                            }
                        }
                        KeyboardPatch.this.keyboardHeight = realKeyboardHeight;
                        if (barParams.keyboardListener != null) {
                            // A real height equal to the navigation bar height counts as hidden.
                            barParams.keyboardListener.onKeyboardChanged(realKeyboardHeight > navigationBarHeight, realKeyboardHeight);
                        }
                    }
                }
            }
        }
    };

    /**
     * keyboardMode goes to Window.setSoftInputMode before the listener is registered.
     */
    public void enable(int keyboardMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setSoftInputMode(keyboardMode);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Sets the given soft input mode and removes the listener; the padding stays as the listener
     * last set it.
     */
    public void disable(int keyboardMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setSoftInputMode(keyboardMode);
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }
}

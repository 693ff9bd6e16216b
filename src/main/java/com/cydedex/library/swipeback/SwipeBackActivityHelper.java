/*
 * Wires a swipe-back layout into an Activity in two steps that must run in order. onActivityCreate
 * makes the window background transparent and inflates the SwipeBackLayout, and then onPostCreate
 * attaches it to the Activity. Calling onPostCreate first would throw a NullPointerException on
 * the still-null layout.
 */
package com.cydedex.library.swipeback;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.cydedex.library.R;

/**
 * swipe back activity helper.
 */
public class SwipeBackActivityHelper {
    private Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * on activity created.
     */
    public void onActivityCreate() {
        // Clears both the window and decor backgrounds so that whatever lies behind this window
        // can show through.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activity.getWindow().getDecorView().setBackgroundDrawable(null);
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(activity).inflate(R.layout.swipeback_layout, null);
    }

    /**
     * on post create.
     */
    public void onPostCreate() {
        swipeBackLayout.attachToActivity(activity);
    }

    /**
     * find swipe back view by resource id.
     */
    public View findViewById(int id) {
        // Returns null until onActivityCreate has inflated the layout.
        if (swipeBackLayout != null) {
            return swipeBackLayout.findViewById(id);
        }
        return null;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}

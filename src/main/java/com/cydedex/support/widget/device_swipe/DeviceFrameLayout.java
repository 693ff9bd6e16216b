/*
 * Re-enables a linked SwipeRefreshLayout whenever a down, move, up or cancel event passes through
 * this frame's interception step, then lets FrameLayout decide interception as usual.
 */
package com.cydedex.support.widget.device_swipe;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DeviceFrameLayout extends FrameLayout {
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public DeviceFrameLayout(Context context) {
        super(context);
    }

    public DeviceFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called before any touch reaches this view, because each of the four handled actions
     * dereferences this field.
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout layout) {
        this.mSwipeRefreshLayout = layout;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction() is compared whole, so pointer-down and pointer-up events from extra fingers
        // fall to the default case and change nothing.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mSwipeRefreshLayout.setEnabled(true);
                break;
            case MotionEvent.ACTION_DOWN:
                mSwipeRefreshLayout.setEnabled(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mSwipeRefreshLayout.setEnabled(true);
                break;

            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

}

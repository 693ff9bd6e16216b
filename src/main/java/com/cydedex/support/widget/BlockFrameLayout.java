/*
 * Keeps touches in the middle of the screen for this layout's children: it refuses to intercept
 * them and, on ACTION_DOWN, asks the parent not to intercept the rest of the gesture. Touches
 * within swipe_back_edge_size of either screen edge get normal FrameLayout handling, and no
 * disallow request is made for them, so an ancestor may still intercept them.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

public class BlockFrameLayout extends FrameLayout {

    public BlockFrameLayout(Context context) {
        super(context);
    }

    public BlockFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean interceptTouch = false;
        int edgeSize = getContext().getResources().getDimensionPixelSize(R.dimen.swipe_back_edge_size);
        // ev.getX() is relative to this view while the bounds use the screen width, so the band
        // lines up with the screen edges when the view starts at the screen's left edge.
        if (ev.getX() > edgeSize && ev.getX() < DisplayUtils.getScreenWidth(getContext()) - edgeSize) {
            interceptTouch = false;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ViewParent viewParent = getParent();
                    if (viewParent != null) {
                        viewParent.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
            }
        } else {
            interceptTouch = super.onInterceptTouchEvent(ev);
        }
        return interceptTouch;
    }
}

/*
 * A ListView for use inside a bottom sheet that claims every touch for itself. Once it is scrolled
 * away from its top, it asks its parent not to intercept, so the parent gets the drag only while
 * the list sits at its top.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * BottomSheet里的ListView
 */

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true routes every touch to this view's own onTouchEvent instead of to its
        // rows.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 当ListView不为空并且没有处于顶部的时候，由ListView来作处理，禁止父布局拦截
        if (isAtEdge(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 是否没有滑到顶部
     *
     * @param listView AbsListView
     * @return 如果ListView有子项并且没有处于顶部就返回true,否则就返回false
     */
    public boolean isAtEdge(AbsListView listView) {
        // The result is true exactly when the list has children and is not at its top, e.g. first
        // visible position 3, or position 0 with the first child's top at -20.
        boolean result = false;
        if (listView != null && listView.getChildCount() > 0) {
            boolean topOfFirstItemVisible = true;
            if (listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0) {
                topOfFirstItemVisible = false;
            }
            boolean bottomAtLast = !topOfFirstItemVisible && listView.getLastVisiblePosition() == listView.getChildCount();
            if (!topOfFirstItemVisible || bottomAtLast) {
                result = true;
            }
        }
        return result;
    }
}

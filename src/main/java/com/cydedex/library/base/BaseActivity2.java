package com.cydedex.library.base;

import android.os.Bundle;

import com.cydedex.library.swipeback.SwipeBackActivityHelper;

/**
 * Base activity whose page can be swiped away from the left edge to go back.
 */
public abstract class BaseActivity2 extends BaseActivity {

    private SwipeBackActivityHelper swipeBackHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is made see-through and the swipe layout inflated before super.onCreate sets
        // the page layout; onPostCreate then moves the page into the swipe layout.
        swipeBackHelper = new SwipeBackActivityHelper(this);
        swipeBackHelper.onActivityCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.onPostCreate();
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackHelper.getSwipeBackLayout().setEnableGesture(enable);
    }
}

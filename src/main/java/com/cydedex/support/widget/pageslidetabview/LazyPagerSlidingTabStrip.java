package com.cydedex.support.widget.pageslidetabview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tab strip for a LazyViewPager, whose pages are made only once shown; the tab to highlight
 * before any page has been scrolled to can be set with setDefaultSelectedItem.
 */
public class LazyPagerSlidingTabStrip extends PagerSlidingTabStrip {

    public LazyPagerSlidingTabStrip(Context context) {
        super(context);
    }

    public LazyPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LazyPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Highlights the tab and moves the line under it.
     */
    public void setDefaultSelectedItem(int position) {
        selectTab(position);
    }
}

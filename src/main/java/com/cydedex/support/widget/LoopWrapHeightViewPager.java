package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * LoopViewPager whose height follows its pages when it is not given an exact height: it takes the
 * height of the tallest page measured at the pager's width.
 */
public class LoopWrapHeightViewPager extends LoopViewPager {

    public LoopWrapHeightViewPager(Context context) {
        super(context);
    }

    public LoopWrapHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            if (height > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

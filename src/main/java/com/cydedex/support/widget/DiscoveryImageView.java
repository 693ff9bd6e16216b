/*
 * Provides a widescreen tile that holds one inflated image item and sizes itself to a fixed
 * width-to-height ratio. Construction reads the cell margin and a placeholder drawable from XML,
 * then builds a vertical container with one horizontal row around the inflated item, whose
 * SimpleDraweeView callers reach through getImageView(). Each measure pass takes the available
 * width, derives the height from it, records the child size and then forces that exact height on
 * the rows.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;

public class DiscoveryImageView extends LinearLayout {
    
    private static final int DEFAULT_MARGIN = 1;
    /**
     * Height is width times this ratio, truncated to int, so a 1080 px width gives 607 px (1080 ×
     * 0.5625 = 607.5).
     */
    private static final float DEF_VIDEO_RATIO = 0.5625f;
    
    private SimpleDraweeView mSdv;
    
    private int mMarginOfCell = DEFAULT_MARGIN;
    private int mChildWidth = 0;
    private int mChildHeight = 0;

    private Drawable mDefaultImage;

    public DiscoveryImageView(Context context) {
        super(context);
        initView(context, null);
    }

    public DiscoveryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }
    
    private void initView(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.cydedex);
            try {
                // attribute indices within R.styleable.cydedex
                mMarginOfCell = array.getInt(5, DEFAULT_MARGIN);
                // May stay null when the attribute is absent; resetImages() then sets a null
                // drawable and resetMeasureSize() never records sizes.
                mDefaultImage = array.getDrawable(8);
            } finally {
                array.recycle();
            }
        }
        createChildren();
    }
    
    public int getChildWidth(){
        return mChildWidth;
    }

    public int getChildHeight(){
        return mChildHeight;
    }
    /**
     * Puts the placeholder read from XML back on the image, replacing whatever was loaded into it.
     */
    public void resetImages() {
        mSdv.setImageDrawable(mDefaultImage);
    }
    public SimpleDraweeView getImageView() {
        return mSdv;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under an UNSPECIFIED width spec measureSpec() returns 0, so both measured width and
        // height become 0.
        int measuredWidth = measureSpec(widthMeasureSpec);
        int measuredHeight = (int)(measuredWidth * DEF_VIDEO_RATIO);
        setMeasuredDimension(measuredWidth, measuredHeight);
        // Must run after setMeasuredDimension, because it reads the values getMeasuredWidth() and
        // getMeasuredHeight() return.
        resetMeasureSize();
        // Passing an EXACTLY spec of the derived height makes the weighted row fill exactly that
        // height, whatever height the parent offered.
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

    private void resetMeasureSize() {
        int newSize = getMeasuredWidth();
        int newHeight = getMeasuredHeight();
        // The child size is recorded only while a placeholder drawable exists; without one both
        // getters keep returning 0.
        if ((mChildWidth != newSize || mChildHeight != newHeight) && mDefaultImage != null) {
            mChildWidth = newSize;
            mChildHeight = newHeight;
      }
    }
    
    private int measureSpec(int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        switch (mode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                return size;
            default:
                break;
        }
        return 0;
    }
    
    private void createChildren() {
        // Clears any earlier children so a repeated call never stacks a second row.
        removeAllViews();
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // Zero height with weight 1 lets the row take the full height imposed in onMeasure.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        addView(ll, lp);
        // Inflated without a root, so the root's XML layout params are dropped and the weighted
        // params added below apply instead.
        View child = inflate(getContext(), R.layout.item_discovery_imageview, null);
        mSdv = (SimpleDraweeView)child.findViewById(R.id.iv_public_discovery);
        ll.addView(child, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

}

/*
 * Builds a grid of rows by columns cells inside a vertical LinearLayout and keeps its own height
 * at its width times DEF_VIDEO_RATIO. Each cell is inflated from item_device. The row count,
 * column count and cell margin come from XML attributes or from setGridCount, and any change
 * rebuilds every cell through createChildren. Cells are stored in mChildImage under their
 * row-major index, so callers can reach a cell's image or status text by index or by row and
 * column, or reset all images at once.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 对格子图像扩展提供适应
 */
@SuppressLint("UseSparseArrays")
public class GridImgView extends LinearLayout {

    /**
     * Defaults used when XML gives no value. With zero rows and zero columns the grid starts with
     * no cells.
     */
    private final static int  DEFAULT_MARGIN 	= 1;
    private final static int  DEFAULT_COL 		= 0;
    private final static int  DEFAULT_ROW 		= 0;

    private int mMarginOfCell = DEFAULT_MARGIN;
    private int mRowCount = DEFAULT_ROW;
    private int mColCount= DEFAULT_COL;
    private int mChildWidth = 0;
    private int mChildHeight = 0;

    /**
     * This field is static, so a ratio read from any instance's XML replaces the value that every
     * instance uses in onMeasure and resetImages.
     */
    public static float DEF_VIDEO_RATIO 	= 0.5625f;

    /**
     * Maps each cell's root view to its index, row * mColCount + col. The map is cleared on each
     * rebuild, so it holds exactly rows times columns entries.
     */
    Map<Integer, View> mChildImage = new HashMap<Integer, View>();

    private Drawable mDefaultImage = null;

    public GridImgView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    public GridImgView(Context context) {
        super(context);
        initView(context, null);
    }


    private void initView(Context context, AttributeSet attrs)
    {
        this.setOrientation(VERTICAL);

        if (null != attrs)
        {
            // Reads attributes from the cydedex styleable by raw position. Any absent attribute
            // keeps the default held in the field, and the finally block recycles the array even
            // if a read throws.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.cydedex);

            try {

                mMarginOfCell = typedArray.getInt( 5, DEFAULT_MARGIN );
                mDefaultImage = typedArray.getDrawable(8);
                mRowCount     = typedArray.getInt(17, DEFAULT_ROW);
                mColCount     = typedArray.getInt(18, DEFAULT_COL);
                DEF_VIDEO_RATIO 	  = typedArray.getFloat(19, DEF_VIDEO_RATIO);
            } finally {
                typedArray.recycle();
            }
        }

        // Runs after the counts are read, so cells created from XML match the declared grid.
        createChildren();
    }

    public int getAllCounts()
    {
        // Returns zero while either count is zero.
        return mRowCount * mColCount;
    }

    public int getRowCount()
    {
        return mRowCount;
    }

    public int getColCount()
    {
        return mColCount;
    }

    public int getChildWidth()
    {
        return mChildWidth;
    }

    public int getChildHeight()
    {
        return mChildHeight;
    }

    /**
     * Gives every cell's image the current ratio and the default cover. The overload below changes
     * only the image and leaves the ratio as it is.
     */
    public void resetImages()
    {
        for (View v : mChildImage.values())
        {
            SimpleDraweeView imageView = (SimpleDraweeView) v.findViewById(R.id.iv_device_bk);
            imageView.setAspectRatio(DEF_VIDEO_RATIO);

            imageView.setActualImageResource(R.drawable.default_device_cover);
        }
    }

    public void resetImages(int resourceId)
    {
        for (View v : mChildImage.values())
        {
            SimpleDraweeView imageView = (SimpleDraweeView) v.findViewById(R.id.iv_device_bk);

            imageView.setActualImageResource(resourceId);
        }
    }

    /**
     * Rebuilds only when a count actually changes. The cell size is recomputed first, from the
     * last measured size, and then the cells are recreated.
     */
    public void setGridCount(int rowCount, int colCount)
    {
        if ((mRowCount != rowCount) || (mColCount != colCount))
        {
            mRowCount = rowCount;
            mColCount = colCount;

            resetMeasureSize();
            createChildren();
        }
    }

    /**
     * Checks only the upper bounds, then flattens the position in row-major order. For example, in
     * a grid with 3 columns, row 1 and column 2 give index 3*1+2 = 5.
     */
    public SimpleDraweeView getImageView(int rowIdx, int colIdx)
    {
        if ((rowIdx < mRowCount) && (colIdx < mColCount))
        {
            int index = mColCount * rowIdx + colIdx;

            return getViewByIndex(index);
        }

        return null;
    }

    /**
     * When the index is not in the map, the lookup returns null and the findViewById call throws.
     * That exception is caught and printed, so the method returns null instead of throwing.
     */
    public SimpleDraweeView getViewByIndex(int index)
    {
        SimpleDraweeView simpleDraweeView = null;

        try
        {
            ViewGroup viewGroup = (ViewGroup) mChildImage.get(index);

            simpleDraweeView = (SimpleDraweeView) viewGroup.findViewById(R.id.iv_device_bk);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return simpleDraweeView;
    }

    /**
     * Uses the same lookup and null-on-failure behaviour as getViewByIndex, but returns the cell's
     * status label.
     */
    public TextView getStatusTextViewByIndex(int index)
    {
        TextView textView = null;

        try
        {
            ViewGroup viewGroup = (ViewGroup) mChildImage.get(index);

            textView = (TextView) viewGroup.findViewById(R.id.tv_dev_status);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return textView;
    }

    /**
     * An UNSPECIFIED width measures as 0, which makes the height 0. A width of 1080 with ratio
     * 0.5625 gives a height of 607. The super call then receives that height as EXACTLY, so the
     * weighted rows share it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = measureSpec(widthMeasureSpec);
        int height = (int) (width * DEF_VIDEO_RATIO);

        this.setMeasuredDimension(width, height);

        if ((mColCount > 0) && (mRowCount > 0))
        {
            resetMeasureSize();
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Subtracts the margins between cells and splits what is left evenly, using integer division.
     * For example, 1080 wide with 3 columns and margin 1 gives (1080-2)/3 = 359, and 607 high with
     * 2 rows gives (607-1)/2 = 303. The stored size changes only when XML supplied a default
     * image.
     */
    private void resetMeasureSize()
    {
        if ((mColCount <= 0) || (mRowCount <= 0))
        {
            return;
        }

        int childWidth = (getMeasuredWidth() - (mColCount - 1)*(mMarginOfCell)) / mColCount;
        int childHeight = (getMeasuredHeight() - (mRowCount - 1)*(mMarginOfCell))  / mRowCount;

        if ((mChildWidth != childWidth) || (mChildHeight != childHeight))
        {
            if (null != mDefaultImage)
            {
                mChildWidth = childWidth;
                mChildHeight = childHeight;
            }
        }
    }

    /**
     * EXACTLY and AT_MOST both take the spec size. Any other mode yields 0.
     */
    private int measureSpec(int measureSpec)
    {
        int specMode = MeasureSpec.getMode(measureSpec);

        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                return specSize;
            default:
                return 0;
        }
    }


    /**
     * Each row gets height 0 and weight 1, so the rows split the height equally. Margins are added
     * only between rows (as a bottom margin) and between columns (as a right margin), which
     * matches the (n-1) margin count in resetMeasureSize.
     */
    private void createChildren()
    {
        removeAllViews();
        mChildImage.clear();

        LinearLayout.LayoutParams params;
        LinearLayout.LayoutParams colParams;

        for (int row=0; row < mRowCount; row++)
        {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            // 添加一行容器
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            if(row != (mRowCount - 1))
                params.bottomMargin = mMarginOfCell;
            addView(linearLayout, params);

            for (int col = 0; col < mColCount; col++)
            {
                final Integer index = mColCount * row + col;

                // 添加一个显示控件
                View view = inflate(getContext(), R.layout.item_device, null);

                mChildImage.put(index, view);

                // 添加一列容器
                colParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if(col != (mColCount - 1))
                    colParams.rightMargin = mMarginOfCell;
                linearLayout.addView(view, colParams);
            }
        }
    }

    public void recycle(){
        for(View view : mChildImage.values()){
            SimpleDraweeView imageView = (SimpleDraweeView)view.findViewById(R.id.iv_device_bk);
        }
    }
}

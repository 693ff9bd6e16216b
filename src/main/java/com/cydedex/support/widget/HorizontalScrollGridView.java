/*
 * Wraps an inflated GridView in a horizontal scroll view. It works either as one scrollable row of
 * a given number of cells, or as a two-column grid as wide as the screen that ignores touch
 * scrolling. The show count, column width and spacing come from XML or setters and feed
 * measureColumnWidth, whose result setSize and scrollToSelIndex both use. Clicks pass through
 * innerSelIndex. Picking the same index again asks the listener to dismiss; a new index is
 * recorded, the adapter is refreshed and onSelected is reported.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

public class HorizontalScrollGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener {
    protected GridView mGridList = null;

    /**
     * The number of cells that should fit in the visible width when the column width has to be
     * computed.
     */
    protected int mShowCount 		= 2;
    /**
     * -1 means the width must be computed. A computed or configured value is then reused on every
     * later call.
     */
    protected int mColumnWidth 	= -1;
    protected int mHorizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.x1);

    /**
     * When false, the view is in two-column mode and onTouchEvent swallows touches.
     */
    protected boolean mIsSingleRow = true;

    protected int mSelIndex		= -1;

    /**
     * Walks the first viewCount child views of the grid. In the child at selectedIndex it marks
     * the view with viewId as selected, and in every other child it clears it. Missing children or
     * views are skipped.
     */
    public void setSelectedIndexWithResId(int selectedIndex, int viewId, int viewCount) {
    	for (int ix = 0; ix < viewCount; ix++) {
    		View itemView = mGridList.getChildAt(ix);
    		if (itemView == null) {
    			continue;
    		}

    		View view = itemView.findViewById(viewId);
    		if (view == null) {
    			continue;
    		}

    		if (ix == selectedIndex) {
    			view.setSelected(true);
    		} else {
    			view.setSelected(false);
    		}
    	}
    }


    protected OnSelectListener mListener;

    /**
     * dismiss is called when the index that is already selected is clicked again.
     */
    public interface OnSelectListener{
        void onSelected(int index,boolean byUser);

        void dismiss();
    }

    public HorizontalScrollGridView(Context context) {
        this(context, null);
    }

    public HorizontalScrollGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalScrollGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        this.setHorizontalScrollBarEnabled(false);
        View view = LayoutInflater.from(context).inflate(R.layout.scroll_grid_view, null);

        mGridList = (GridView) view.findViewById(R.id.gv_list);
        mGridList.setOnItemClickListener(this);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // Values are read by raw attribute position and passed through the setters, so
        // out-of-range values keep the defaults. For example, a missing column width passes -1,
        // which setColumnWidth rejects.
        if (null != attrs)
        {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.cydedex);

            try {

                int showNum = typedArray.getInteger(12, mShowCount);
                int columnWidth = typedArray.getDimensionPixelOffset(13, mColumnWidth);
                int horizontalSpacing = typedArray.getDimensionPixelOffset(14, mHorizontalSpacing);

                setShowCount(showNum);
                setColumnWidth(columnWidth);
                setHorizontalSpacing(horizontalSpacing);

            } finally {
                typedArray.recycle();
            }
        }

        addView(view, layoutParams);
    }

    /**
     * 设置点击响应监听器
     * @param listener
     */
    public void setOnSelectListener(OnSelectListener listener)
    {
        mListener = listener;
    }

    public void setAdapter(BaseAdapter adapter)
    {
        mGridList.setAdapter(adapter);
    }

    public void setSize(int size)
    {
        setSize(size, true);
    }

    /**
     * 设置单行滚动的大小
     * @param size
     * @param isSingleRow
     */
    public void setSize(int size, boolean isSingleRow)
    {
        // A size of zero or less changes nothing. In single-row mode, a cell of 300 with spacing 2
        // and 4 cells gives 302*4-2 = 1206, because there is no gap after the last cell. The
        // grid's layout params must be LinearLayout params.
        if (size > 0) {
            mIsSingleRow = isSingleRow;
            if (isSingleRow) {
                int cellWidth = measureColumnWidth();

                int containerWidth = (cellWidth + mHorizontalSpacing) * size - mHorizontalSpacing;

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mGridList.getLayoutParams();

                layoutParams.width = containerWidth;

                mGridList.setLayoutParams(layoutParams);

                mGridList.setColumnWidth(cellWidth);

                mGridList.setHorizontalSpacing(mHorizontalSpacing);

                mGridList.setNumColumns(size);
            } else {
                // Multi-row mode fixes the width to the screen and uses two columns, whatever size
                // was passed in.
                int cellWidth = measureColumnWidth();

                int containerWidth = DisplayUtils.getScreenWidth(getContext());

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mGridList.getLayoutParams();
                layoutParams.width = containerWidth;
                mGridList.setLayoutParams(layoutParams);

                mGridList.setColumnWidth(cellWidth);

                mGridList.setHorizontalSpacing(mHorizontalSpacing);

                mGridList.setNumColumns(2);
            }
        }
    }

    /**
     * Subtracts the grid's padding and (show count - 1) default gaps from the view width, then
     * divides the rest by the show count. For example, 1080 with no padding, a gap of 20 and 2
     * cells gives 530. The result is cached in mColumnWidth.
     */
    protected int measureColumnWidth()
    {
        if (mColumnWidth != -1) {
            return mColumnWidth;
        }

        int leftPadding = mGridList.getPaddingLeft();
        int rightPadding = mGridList.getPaddingRight();

        int defaltPaddingWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.x16);

        int newDefaltPaddingWidth = defaltPaddingWidth;

        int halfWidth = measureViewWidth() - leftPadding - rightPadding - (mShowCount - 1) * newDefaltPaddingWidth;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            int horizontalSpacing = mGridList.getHorizontalSpacing();
            mColumnWidth = (halfWidth) / mShowCount;
        }
        else
        {
            mColumnWidth = (halfWidth) / mShowCount;
        }

        return mColumnWidth;
    }

    /**
     * Before layout, getWidth is 0, so the screen width is used instead.
     */
    private int measureViewWidth()
    {
        int viewWidth = this.getWidth();

        if (viewWidth <= 0)
            viewWidth = getResources().getDisplayMetrics().widthPixels;

        return viewWidth;
    }

    protected void innerSelIndex(int index,boolean byUser)
    {
        // This repeat check runs before the negative check. As a result, a call with -1 while
        // nothing is selected also triggers dismiss.
        if (mSelIndex == index && null != mListener)
        {
            mListener.dismiss();
        }

        if (index<0)
        {
            return;
        }

        if (mSelIndex!=index)
        {
            mSelIndex = index;

            if (mGridList!=null)
            {
                BaseAdapter adapter = (BaseAdapter) mGridList.getAdapter();

                if (adapter !=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            if (mListener!=null)
            {
                mListener.onSelected(mSelIndex,byUser);
            }
        }
    }

    public void setShowCount(int showCount) {
        // Accepts 1 to 255 only. Any other value keeps the current count.
        if (1 <= showCount && showCount <= 255 && mShowCount != showCount) {
            mShowCount = showCount;
        }
    }

    /**
     * Values below 1 are ignored, so the computed width stays in use.
     */
    public void setColumnWidth(int columnWidth) {
        if (1 <= columnWidth && mColumnWidth != columnWidth) {
            mColumnWidth = columnWidth;
        }
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        if (1 <= horizontalSpacing && mHorizontalSpacing != horizontalSpacing) {
            mHorizontalSpacing = horizontalSpacing;
        }
    }

    /**
     * Any exception thrown by innerSelIndex or the listener is caught and printed here, not passed
     * to the caller.
     */
    public void setSelIndex(int index)
    {
        try {
            innerSelIndex(index, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollToSelIndex(int selIndex)
    {
        int adjustPadding = 0;

        if (selIndex > 0)
        {
            adjustPadding = selIndex - 1;
        }

        // Adds one spacing for each gap before the cell. For example, a cell of 300 with spacing 2
        // at selIndex 3 scrolls to 900 + 4 = 904.
        int scroll_position = measureColumnWidth() * selIndex + mHorizontalSpacing * adjustPadding;

        this.smoothScrollTo(scroll_position, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        innerSelIndex(position,true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Returning true consumes the touch without scrolling in two-column mode.
        if (!mIsSingleRow) {
        	return true;
        }

        return super.onTouchEvent(ev);
    }
}

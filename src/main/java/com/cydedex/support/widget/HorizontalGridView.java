/*
 * Puts a single-row GridView in a horizontally scrolling view, with one column per adapter item.
 * The column width is chosen so that about 4 or 4.5 cells, or a custom count, fill the visible
 * width. Item clicks and setSelIndex both pass through innerSelIndex, which refreshes the adapter
 * and tells the listener only when the selected index changes. scrollToSelIndex uses the same
 * column width to scroll a chosen cell into view.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

public class HorizontalGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener{
    private BaseAdapter mGridAdapter = null;
    private GridView    mGridView    = null;

    private int mShowCount 		= 4;
    private int mColumnWidth 	= -1;
    /**
     * Stays true until the first column width is computed. After that, measureColumnWidth returns
     * the cached width.
     */
    private boolean mNeedLayout = true;
    /**
     * A value of zero or less selects the built-in divisors. A positive value is the number of
     * cells that should fill the visible width.
     */
    private float  mShowCustomCount = -1.0f;
    private boolean mIsDefaultHeight;

    protected int mSelIndex		= -1;

    protected OnSelectListener mListener;

    public interface OnSelectListener{
        void onSelected(int index,boolean byUser);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context,attrs);
    }

    public HorizontalGridView(Context context) {
        super(context);
        init(context,null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs)
    {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalGridView, 0, 0);

        // Reads the default-height flag and the custom cell count by raw attribute position.
        mIsDefaultHeight   = typedArray.getBoolean(0, false);
        mShowCustomCount   = typedArray.getFloat(1, -1.0f);

        this.setHorizontalScrollBarEnabled(false);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_horizontal_grid_view, null);

        mGridView = (GridView) view.findViewById(R.id.gv1);
        mGridView.setOnItemClickListener(this);
        // A wrap_content width lets the grid grow wider than the scroll view, so it can scroll.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        addView(view, layoutParams);
    }

    public void setOnSelectListener(OnSelectListener listener)
    {
        mListener = listener;
    }

    public void setSelIndex(int index)
    {
        try {
            innerSelIndex(index,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative index is ignored. Selecting the current index again neither redraws nor notifies
     * the listener.
     */
    private void innerSelIndex(int index,boolean byUser)
    {
        if (index<0)
        {
            return;
        }

        if (mSelIndex!=index)
        {
            mSelIndex = index;

            if (mGridAdapter!=null)
            {
                mGridAdapter.notifyDataSetChanged();
            }

            if (mListener!=null)
            {
                mListener.onSelected(mSelIndex,byUser);
            }
        }
    }

    /**
     * A null or empty adapter is ignored and any previous adapter stays in place. Without default
     * height, the height is 9/64 of the screen width plus vertical padding: on a 1080-pixel
     * screen, 9720/64 = 151 plus padding. With default height, the current measured height is
     * used, which is 0 before the first measure.
     */
    public void setAdapter(BaseAdapter adapter)
    {
        if (null == adapter || adapter.getCount() <= 0)
        {
            return;
        }

        int count = adapter.getCount();
        int cellWidth = measureColumnWidth(count);
        int height = 0;
        if(!mIsDefaultHeight){
            height  = (int)(((DisplayUtils.getScreenWidth(getContext())*9/64))+getPaddingTop()+getPaddingBottom());
        }else{
            height  = getMeasuredHeight();
        }
        LinearLayout.LayoutParams layoutParams;
        // From JELLY_BEAN on, the grid's horizontal spacing is added once per cell when sizing the
        // row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            int spacing = mGridView.getHorizontalSpacing();

            layoutParams = new LinearLayout.LayoutParams((cellWidth + spacing) * count, height);
        }
        else
        {
            layoutParams = new LinearLayout.LayoutParams(cellWidth * count,height);
        }
        mGridView.setLayoutParams(layoutParams);

        mGridView.setColumnWidth(cellWidth);
        // One column per item keeps every item on a single row.
        mGridView.setNumColumns(count);

        mGridAdapter = adapter;
        mGridView.setAdapter(mGridAdapter);
    }


    /**
     * Without a custom count, the usable width is divided by 4.5, or by 4 when default height is
     * set and there are 4 or fewer items, then rounded. For example, a usable width of 1080 gives
     * 240 or 270. Once computed, the width is reused whatever the item count.
     */
    public int measureColumnWidth(int itemCount)
    {
        if (mNeedLayout || (mColumnWidth <= 0))
        {
            if(mShowCustomCount <= 0){
                if(!mIsDefaultHeight){
                    mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight() ) / 4.5f + 0.5f);
                }else{
                    if(itemCount > 4 ){
                        mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight() ) / 4.5f + 0.5f);
                    }else{
                        mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight() ) / 4.0f + 0.5f);
                    }
                }
            }else{
                mColumnWidth = (int) ((measureViewWidth() - getPaddingLeft() - getPaddingRight() ) / mShowCustomCount + 0.5f);
            }

            mNeedLayout = false;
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

    /**
     * Requires an adapter set through setAdapter. For example, with selIndex 3 and a column width
     * of 240 it scrolls to 0.5*2 + 720 = 721.
     */
    public void scrollToSelIndex(int selIndex)
    {
        int adjustPadding = 0;
        if (selIndex > 0)
        {
            adjustPadding = selIndex - 1;
        }
        int scroll_position = (int)(0.5f*adjustPadding + measureColumnWidth(mGridAdapter.getCount())* selIndex);
        this.smoothScrollTo(scroll_position, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        innerSelIndex(position,true);
    }

    /**
     * This value is read only when measureColumnWidth computes a new width.
     */
    public void setShowCustomCount(int showCustomCount) {
        this.mShowCustomCount = showCustomCount;
    }
}

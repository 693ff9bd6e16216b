/*
 * A RecyclerView measured with an open-ended height spec, so it takes all the height its rows
 * need.
 */
package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Shifted right by two because a MeasureSpec keeps its mode in the top two bits.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Let the height expand to show all items
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, expandSpec);
    }
}

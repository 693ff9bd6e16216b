/*
 * A ListView that measures itself against an almost unbounded AT_MOST height instead of the height
 * its parent offers, so its measured height can cover every item.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ExpandableListView extends ListView {

  public ExpandableListView(Context context)                        { super(context); }
  public ExpandableListView(Context context, AttributeSet attrs)    { super(context, attrs); }
  public ExpandableListView(Context context, AttributeSet attrs,
                            int defStyleAttr){ super(context, attrs, defStyleAttr); }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Let the list take as much height as it needs so all items are shown
    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
            MeasureSpec.AT_MOST);
    // Integer.MAX_VALUE >> 2 fits in the 30 size bits of a MeasureSpec, whose top two bits hold
    // the mode.
    super.onMeasure(widthMeasureSpec, expandSpec);
  }
}

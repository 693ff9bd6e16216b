/*
 * Supplies PullToRefreshBase with an ExpandableListView built from this view's attributes, so
 * attributes set on the wrapper in XML configure the inner list.
 */
package com.cydedex.support.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Pull-to-refresh around an ExpandableListView, which takes the attributes of this view.
 */
public class PullToRefreshExpandableListView extends PullToRefreshBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        ExpandableListView listView = new ExpandableListView(context, attrs);
        // The inner list gets the platform list id, so a lookup by android.R.id.list finds it.
        listView.setId(android.R.id.list);
        return listView;
    }
}

package com.cydedex.support.widget.gridheaderview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Grid adapter whose items are grouped under headers: consecutive items with the same header id
 * share one header.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    /**
     * Id of the header the item at this position belongs to.
     */
    long getHeaderId(int position);

    /**
     * The header view for the item at this position, reusing convertView when given.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}

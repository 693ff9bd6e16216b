package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cydedex.support.widget.dragsortlistview.DragSortListView;

/**
 * Measures with a very large AT_MOST height so that all items are laid out
 * at their full height.
 */
public class ScrollableDragSortListView extends DragSortListView {

	public ScrollableDragSortListView(Context context) {
		super(context, null);
	}

	public ScrollableDragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The shift keeps the size within the 30 bits a MeasureSpec has for size, since the top
		// two bits hold the mode.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

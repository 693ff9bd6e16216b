package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Measures with a very large AT_MOST height so that all items are laid out
 * at their full height.
 */
public class ScrollableListView extends ListView {

	public ScrollableListView(Context context) {
		super(context);
	}

	public ScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The shift keeps the size within the 30 bits a MeasureSpec has for size, since the top
		// two bits hold the mode.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

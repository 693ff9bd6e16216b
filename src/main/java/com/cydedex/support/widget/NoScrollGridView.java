/*
 * GridView that, while hasNoScrollBar is true, measures tall enough to show every row instead of
 * scrolling.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridView extends GridView {
	
	public boolean hasNoScrollBar=true;

	public NoScrollGridView(Context context) {
		super(context);
	}
	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(hasNoScrollBar){
			// MeasureSpec keeps the mode in its top two bits, so shifting right by 2 gives a very
			// large AT_MOST size that still fits in the size bits.
			int expandSpec = MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
        }else{
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

}

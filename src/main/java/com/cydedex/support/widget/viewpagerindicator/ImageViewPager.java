/*
 * A ViewPager that ignores the size its parent offers and measures itself at the full screen width
 * by two thirds of that width. After each measure pass it asks its adapter to refresh.
 */
package com.cydedex.support.widget.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.cydedex.support.util.DisplayUtils;

public class  ImageViewPager extends ViewPager{

	public ImageViewPager(Context context) {
		super(context);
	}
	
	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int[] iNums = getPicSize();
			super.onMeasure(MeasureSpec.makeMeasureSpec(iNums[0], MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(iNums[1], MeasureSpec.EXACTLY));
			// The adapter is notified on every measure pass, not only when data changes.
			if (getAdapter() != null) {
				getAdapter().notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Width is the screen width, height two thirds of it.
	 */
	public int[] getPicSize() {
		int[] size = new int[2];
		size[0] = DisplayUtils.getScreenWidth(getContext());
		// Height is two thirds of the width, cast down to an int; for example, a 1080-pixel-wide
		// screen gives 1080 × 2/3 = 720.
		size[1] = (int) (size[0] * (2d / 3));
		return size;
	}
}

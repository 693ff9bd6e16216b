/*
 * A fragment-state pager adapter that, once the base class has handled a data-set change, passes
 * that change on to a single optional listener set through setDataSetObserver.
 */
package com.cydedex.support.widget.viewpagerindicator;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class LazyBaseViewPagerAdapter extends FragmentStatePagerAdapter{

	public LazyBaseViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public interface DataSetObserver {
		public void onDataSetChanged();
	}
	
	/**
	 * Only one observer is held; setting another replaces it, and setting null stops the
	 * forwarding.
	 */
	private DataSetObserver mDataSetObserver;
	
	public void setDataSetObserver(DataSetObserver observer) {
		mDataSetObserver = observer;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(mDataSetObserver != null) {
			mDataSetObserver.onDataSetChanged();
		}
	}
}

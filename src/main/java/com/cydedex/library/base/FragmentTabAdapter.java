/*
 * Pager adapter that serves pages from two parallel arrays supplied by the subclass. The page
 * count is the fragment array's length, and the same position indexes both arrays, so the title
 * array needs at least that many entries. Both arrays are fetched again on every call.
 */
package com.cydedex.library.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * ViewPager包装Fragment的用的Adapter
 * 
 */
public abstract class FragmentTabAdapter extends FragmentPagerAdapter {

	public FragmentTabAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return getFragments()[position];
	}

	@Override
	public int getCount() {
		return getFragments().length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return getTitles()[position];
	}

	/**
	 * 获得 ViewPager 中的所有 Fragment
	 * 
	 * @return
	 */
	public abstract Fragment[] getFragments();

	/**
	 * 获得 ViewPager 中每个 Fragment 的标题
	 * 
	 * @return
	 */
	public abstract CharSequence[] getTitles();
}

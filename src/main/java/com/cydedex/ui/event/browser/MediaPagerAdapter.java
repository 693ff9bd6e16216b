/*
 * Builds one fragment per media item for the browse pager: a BrowseVideoFragment for video items
 * and a PictureFragment otherwise, over a list supplied by setItems. Each fragment it creates goes
 * into a position map, which getFragment reads and destroyItem prunes, and instantiation and
 * destruction are reported to a PageListener. getItemPosition answers from the same map, so
 * clearFragments followed by notifyDataSetChanged makes the pager rebuild every page.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.data.MediaItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class MediaPagerAdapter extends FragmentStatePagerAdapter {
	public interface PageListener {
		public void onFragmentAttached(Fragment fragment, int index);
		public void onFragmentDetached(Fragment fragment, int index);
	}
	
	private PageListener listener = null;
	private List<MediaItem> items = null;
	/**
	 * Position to fragment for pages built by getItem; entries leave on destroyItem or
	 * clearFragments.
	 */
	private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
	
	public MediaPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setItems(List<MediaItem> items) {
		this.items = items;
	}

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemPosition(Object object) {
		int index = POSITION_NONE;
		Fragment fragment = (Fragment)object;
		
		// Linear search over the map; a fragment missing from it returns POSITION_NONE, telling
		// the pager to destroy it and build a new one.
		for(Map.Entry<Integer, Fragment> ent : fragments.entrySet()) {
			if(ent.getValue() == fragment) {
				index = ent.getKey();
				break;
			}
		}
		
		return index;
	}
	
	public void clearFragments() {
		if(fragments != null) {
			fragments.clear();
		}
	}
	
	public Fragment getFragment(int index) {
		return fragments.containsKey(index) ? fragments.get(index) : null;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment frg = null;
		// A position past the list end, or a null list, yields and records a null fragment; a null
		// item gets a PictureFragment.
		if(items != null && position < items.size()) {
			MediaItem item = items.get(position);
			if(item != null && item.isVideo()) {
				frg = BrowseVideoFragment.newInstance(item);
			} else {
				frg = PictureFragment.newInstance(item);
			}
		}
		
		fragments.put(position, frg);
		return frg;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class may return a fragment it already holds without calling getItem; the
		// listener is told on every call either way.
		Fragment fragment = (Fragment)super.instantiateItem(container, position);
		notifyAttached(fragment, position);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		fragments.remove(position);
		notifyDetached((Fragment)object, position);
	}

	/**
	 * Both overloads keep the map and listener in step, whichever one the pager calls.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem(container, position, object);
		fragments.remove(position);
		notifyDetached((Fragment)object, position);
	}

	private void notifyAttached(Fragment frg, int position) {
		if(listener != null) {
			listener.onFragmentAttached(frg, position);
		}
	}
	
	private void notifyDetached(Fragment frg, int position) {
		if(listener != null) {
			listener.onFragmentDetached(frg, position);
		}
	}
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

}

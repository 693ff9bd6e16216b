/*
 * Generic adapter for a sticky-header grid that inflates item rows and header rows from two
 * layouts. Both kinds of view come from obtainHolder, which inflates a view when none is given or
 * reuses the ViewHelper in the recycled view's tag. getView tells bindItem whether the item
 * differs from the one that holder last showed. getHeaderView binds the header with the item at
 * the same position, and subclasses supply both bind methods.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.widget.gridheaderview.StickyGridHeadersSimpleAdapter;

import java.util.List;

public abstract class StickyHeaderAdapter<T> extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	protected Context         context;
	protected LayoutInflater inflater;
	protected List<T>         items;
	protected final int headerLayoutRes;
	protected final int itemLayoutRes;

	public StickyHeaderAdapter(Context context, List<T> items,
			int headerLayoutRes, int itemLayoutRes) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.headerLayoutRes = headerLayoutRes;
		this.itemLayoutRes = itemLayoutRes;
	}

	public List<T> getItems() {
		return items;
	}

	public boolean isEmpty() {
		// Treats a null list the same as an empty one.
		return items == null || items.size() <= 0;
	}

	public void setItems(List<T> items) {
		if (items == null) {
			this.items = null;
		} else if (this.items != items) {
			this.items = items;
		}
	}

	@Override
	public int getCount() {
		return this.items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		// A null list gives null; otherwise List.get throws for an out-of-range position.
		return this.items == null ? null : this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHelper vh;
		T item;
		boolean changed;
		vh = getItemView(position, convertView, parent);
		item = getItem(position);
		// Compares by identity, not equals, so an equal but distinct object still counts as
		// changed and bindItem can skip work only for the very same object.
		changed = vh.getLastShown() != item;
		bindItem(vh, item, changed);
		// Recorded after binding so the next reuse can detect whether the item changed.
		vh.setLastShown(item);
		return vh.getRootView();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		ViewHelper vh;
		T item;
		vh = getHeaderHolder(position, convertView, parent);
		item = getItem(position);
		bindHeader(vh, item);
		// Headers record the item too, though the header binding gets no changed flag.
		vh.setLastShown(item);
		return vh.getRootView();
	}
	
	protected ViewHelper getItemView(int position, View convertView,
			ViewGroup parent) {
		return obtainHolder(inflater, convertView, parent, itemLayoutRes,
				position);
	}

	protected ViewHelper getHeaderHolder(int position, View convertView,
			ViewGroup parent) {
		return obtainHolder(inflater, convertView, parent, headerLayoutRes,
				position);
	}

	public static ViewHelper obtainHolder(LayoutInflater inflater,
			View convertView, ViewGroup parent, int layoutRes, int position) {
		ViewHelper viewHelper = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, parent, false);
			// New helpers get the position and 0; recycled ones have their position updated and
			// their data set to null.
			viewHelper = new ViewHelper(convertView, position, 0);
		} else {
			// Expects a recycled view's tag to be the ViewHelper made for it.
			viewHelper = (ViewHelper) convertView.getTag();
			viewHelper.setPositionAndData(position, null);
		}
		return viewHelper;
	}

	public abstract void bindHeader(ViewHelper vh, T item);

	public abstract void bindItem(ViewHelper vh, T item, boolean changed);
}

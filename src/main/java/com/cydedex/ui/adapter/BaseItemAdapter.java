/*
 * Generic list adapter over a List<T> that may be null, with subclasses supplying createView and
 * bindView. addAll and insert create an ArrayList first if none exists. notifyOnChange is private,
 * starts false and has no setter here, so callers must call notifyDataSetChanged themselves after
 * mutating. getView is final: it reuses a row only when its helper's stored type matches, and it
 * hands bindView both the new value and the value that view last showed.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter {
	/** 上下文 */
	protected final Context context;
	/** 数据列表 */
	protected List<T> items;
	/** 数据变化时是否通知 */
	private boolean notifyOnChange = false;
	
	public BaseItemAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}
	
	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		// Stores the caller's list reference as is; null clears it, so getCount then returns 0.
		if (items == null) {
			this.items = null;
		} else if (this.items != items) {
			this.items = items;
		}
	}
	
	public void addAll(Collection<? extends T> collection){
		ensureItems();
		items.addAll(collection);
		if (notifyOnChange){
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Follows List.add index rules, so a position beyond the size throws
	 * IndexOutOfBoundsException.
	 */
	public void insert(int pionst, T object){
		ensureItems();
		items.add(pionst, object);
		if (notifyOnChange){
			notifyDataSetChanged();
		}
	}
	
	public boolean remove(T object){
		boolean result = false;
		if (items != null) {
			result = items.remove(object);
		}
		if (notifyOnChange && result){
			notifyDataSetChanged();
		}
		return result;
	}
	
	public void clear(){
		if (!TextUtil.isListEmpty(items)) {
			items.clear();
			if (notifyOnChange) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		// Null or empty lists give null, otherwise List.get throws for an out-of-range position.
		return items == null || items.isEmpty() ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemType(getItem(position));
	}

	/**
	 * Returns 0 for every item unless overridden, so by default all rows share one view type.
	 */
	public int getItemType(T item) {
		return 0;
	}
	
	/**
	 * 查找对象的索引
	 * 
	 * @return
	 * 		-1 未找到
	 */
	public int indexOf(T object) {
		return items == null ? -1 : items.indexOf(object);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		T value = getItem(position);
		T old = null;
		ViewHelper viewHelper;
		int itemType = getItemType(value);
		if (convertView == null) {
			convertView = createView(itemType, value, parent);
			viewHelper = new ViewHelper(convertView, value, position, itemType);
		} else {
			// Expects a recycled view's tag to be the ViewHelper made for it.
			viewHelper = (ViewHelper) convertView.getTag();
			// The helper was built with itemType as its fourth argument, so a mismatch means the
			// recycled view has the wrong kind of row and a new one is created.
			if (viewHelper.getLayoutId() != itemType) {
				convertView = createView(itemType, value, parent);
				viewHelper = new ViewHelper(convertView, value, position, itemType);
			} else {
				// Only a reused view gets a non-null old value; new views pass null to bindView.
				old = (T) viewHelper.getData();
				viewHelper.setPositionAndData(position, value);
			}
		}
		bindView(viewHelper, value, old);
		// Recorded after binding so the next reuse of this view reports this value as old.
		viewHelper.setPositionAndData(position, value);
		return convertView;
	}
	
	protected void ensureItems() {
		if (items == null) {
			this.items = new ArrayList<T>();
		}
	}

	protected abstract View createView(int itemType, T value, ViewGroup parent);

	protected abstract void bindView(ViewHelper vh, T value, T old);
}

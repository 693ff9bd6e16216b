/*
 * Supplies createView for BaseItemAdapter by inflating one layout resource for every item type,
 * leaving bindView to subclasses.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class ResourceItemAdapter<T> extends BaseItemAdapter<T> {
	/** 资源id */
	final int layoutResId;
	final LayoutInflater inflater;

	public ResourceItemAdapter(Context context, List<T> items,
			int layoutResId) {
		super(context, items);
		this.inflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
	}

	@Override
	public View createView(int itemType, T value, ViewGroup parent) {
		// Passes the parent only for layout params; attachToRoot false leaves attaching to the
		// list.
		return inflater.inflate(layoutResId, parent, false);
	}
}

package com.cydedex.ui.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder of one list row. It tags the row view with itself, so a recycled view gives it back, and
 * caches the child views it has looked up. layoutId is the item type the row was created for.
 */
public class ViewHelper {
	private final View rootView;
	private final SparseArray<View> views = new SparseArray<View>();
	private final int layoutId;
	private int position;
	/** 当前绑定的数据 */
	private Object data;
	/** 上次显示的数据 */
	private Object lastShown;

	public ViewHelper(View rootView, Object data, int position, int layoutId) {
		this.rootView = rootView;
		this.data = data;
		this.position = position;
		this.layoutId = layoutId;
		rootView.setTag(this);
	}

	public ViewHelper(View rootView, int position, int layoutId) {
		this(rootView, null, position, layoutId);
	}

	public View getRootView() {
		return rootView;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public int getPosition() {
		return position;
	}

	public Object getData() {
		return data;
	}

	public void setPositionAndData(int position, Object data) {
		this.position = position;
		this.data = data;
	}

	public Object getLastShown() {
		return lastShown;
	}

	public void setLastShown(Object tag) {
		this.lastShown = tag;
	}

	/**
	 * Returns null when the row has no view with this id.
	 */
	public View findView(int id) {
		View view = views.get(id);
		if (view == null) {
			view = rootView.findViewById(id);
			if (view != null) {
				views.put(id, view);
			}
		}
		return view;
	}

	public void setText(int id, CharSequence text) {
		((TextView) findView(id)).setText(text);
	}

	public void setTextResource(int id, int resId) {
		((TextView) findView(id)).setText(resId);
	}

	public void setTextColor(int id, int color) {
		((TextView) findView(id)).setTextColor(color);
	}

	public void setImageResource(int id, int resId) {
		((ImageView) findView(id)).setImageResource(resId);
	}

	public void setVisibility(int id, int visibility) {
		findView(id).setVisibility(visibility);
	}

	public void setEnabled(int id, boolean enabled) {
		findView(id).setEnabled(enabled);
	}

	public void setSelected(int id, boolean selected) {
		findView(id).setSelected(selected);
	}

	public void setViewTag(int id, Object tag) {
		findView(id).setTag(tag);
	}

	public void setOnClickListener(int id, View.OnClickListener listener) {
		findView(id).setOnClickListener(listener);
	}

	public void setOnLongClickListener(int id, View.OnLongClickListener listener) {
		findView(id).setOnLongClickListener(listener);
	}
}

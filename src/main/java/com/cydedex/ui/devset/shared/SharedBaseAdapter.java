/*
 * Abstract list adapter that gives subclasses a list of StringBundle rows and a Context. setItems
 * replaces the list and asks the view to redraw. A null list counts as empty, and each row's id is
 * its position.
 */
package com.cydedex.ui.devset.shared;

import android.content.Context;
import android.widget.BaseAdapter;

import com.cydedex.data.StringBundle;

import java.util.List;

public abstract class SharedBaseAdapter extends BaseAdapter {

	protected List<StringBundle> items;
	protected Context context;

	public void setItems(List<StringBundle> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

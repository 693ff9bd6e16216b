/*
 * Lists alert category filters for one device, each pairing a label resource with a value string.
 * The categories are All, People, Animal, Vehicle and Normal, plus a doorbell filter when
 * device_type is 3 or 8. Tapping a category toggles it and clears All; tapping All clears every
 * other choice. After each tap the grid redraws, and the listener, if set, receives the selected
 * values joined by "-".
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterAdapter extends BaseAdapter {
	private Context             context;
	private DeviceItem          deviceItem;
	/**
	 * A single All entry used only until the constructor replaces the array in buildFilters.
	 */
	private FilterItem[]        filters          = new FilterItem[] { new FilterItem(R.string.txt_alert_category_all, "") };
	private String                mAlarmType = "";
	private OnFilterChangeListener listener;
	private LayoutInflater inflater;
	
	public interface OnFilterChangeListener {
		void onFilterChanged(String alertType);
	}
	
	public FilterAdapter(Context context, DeviceItem deviceItem) {
		super();
		this.context     = context;
		this.deviceItem     = deviceItem;
		this.inflater    = LayoutInflater.from(context);
		buildFilters();
	}

	public void setOnFilterChangeListener(OnFilterChangeListener listener) {
		this.listener = listener;
	}

	private void buildFilters() {

		// LinkedHashMap keeps insertion order, so All stays at index 0, which the click handler
		// assumes.
		Map<Integer, FilterItem> itemMap = new LinkedHashMap<Integer, FilterItem>();
		itemMap.put(0, new FilterItem(R.string.txt_alert_category_all, ""));
		itemMap.put(1, new FilterItem(R.string.txt_alert_category_people, "People"));
		itemMap.put(2, new FilterItem(R.string.txt_alert_category_animal, "Animal"));
		itemMap.put(3, new FilterItem(R.string.txt_alert_category_vehicles, "Vehicle"));
		itemMap.put(4, new FilterItem(R.string.txt_alert_category_other, "Normal"));
		// Only these two device types get the doorbell filter, giving six entries instead of five.
		if (deviceItem.device_type == 3 || deviceItem.device_type == 8) {
			itemMap.put(5, new FilterItem(R.string.txt_alert_category_doorbell, "12-13"));
		}
		
		List<FilterItem> itemList = new ArrayList<>();
		for (Map.Entry<Integer, FilterItem> entry : itemMap.entrySet()) {
			itemList.add(entry.getValue());
		}
		
		this.filters = itemList.toArray(new FilterItem[itemList.size()]);

		// mAlarmType is still "" at construction, so All starts selected.
		if (TextUtils.isEmpty(mAlarmType)) {
			filters[0].selected = true;
		} else {
			for (int i = 0; i < filters.length; i++) {
				Logger.log(" mAlarmType:" + mAlarmType + "  filter:" + filters[i].value);
				// Matches by substring, so "People-Animal" would select People and Animal; the
				// empty check excludes All, since every string contains "".
				if (mAlarmType.contains(filters[i].value) && filters[i].value != "") {
					filters[i].selected = true;
				}
			}
			
		}
	}

	
	class FilterItem {
		public FilterItem(int labedId, String value) {
			this.labelRes = labedId;
			this.value = value;
		}

		int labelRes;
		String value;
		boolean selected = false;
	}

	public void selectAll(boolean selected) {
		for (int i = 0; i < filters.length; i++) {
			filters[i].selected = selected;
		}
	}

	@Override
	public int getCount() {
		return filters.length;
	}

	@Override
	public Object getItem(int position) {
		return filters[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_event_filter, parent, false);
		}
		
		bindFilter(position, convertView, position);
		
		return convertView;
	}

	/**
	 * Reads the label, the selected state and the toggle target from the FilterItem at pos; the
	 * listener captures filterPosition to tell All apart from categories.
	 */
	private void bindFilter(final int pos, View convertView, final int filterPosition) {
		final FilterItem filterItem = (FilterItem) getItem(pos);
		View itemView = (TextView) convertView.findViewById(R.id.tv_filter_name);
		itemView.setSelected(filterItem.selected);
		((TextView)itemView).setText(filterItem.labelRes);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Untoggling every category leaves nothing selected, and the listener then
				// receives "".
				if (filterPosition != 0) {
					filters[0].selected = false;
					filterItem.selected = !filterItem.selected;
				} else {
					selectAll(false);
					filters[0].selected = true;
				}

				notifyDataSetChanged();
				if (listener != null) {
					StringBuilder buf = new StringBuilder();
					// A dash follows every selected value except one at the last index, so People
					// plus Vehicle among five filters gives "People-Vehicle-", and All alone gives
					// "-".
					for (int i = 0; i < filters.length; i++) {
						if (filters[i].selected) {
							buf.append(filters[i].value);
							if (i != filters.length - 1) {
								buf.append("-");
							}
						}
					}
					
					listener.onFilterChanged(buf.toString());
				}
			}
		});
	}
}

/*
 * Shows a device's thermostat usage history as a list with one row per day, fetched when the views
 * are built. initViews attaches the adapter, loads localized day and month names, shows a loading
 * dialog and queries usage by the device's physical_id. The callback dismisses the dialog and, on
 * success, replaces the contents of usageList and notifies the adapter; otherwise it toasts the
 * error message. The inner UsageAdapter reads usageList directly, so each change to it must be
 * followed by notifyDataSetChanged. Each row shows the day of month and weekday, a month header
 * where the month changes, and a bar sized by run time and filled by saved time.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.ThermostatUsageData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("ValidFragment")
public class ThermostatUsageFragment extends SwipeBackFragment implements View.OnClickListener {

	private DeviceItem deviceItem;
	private ListView listView;
	
	private UsageAdapter adapter;
	private List<ThermostatUsageData> usageList;
	
	private int[] weekdayNameIds = { R.string.sun, R.string.mon, R.string.tue,
			R.string.wed, R.string.thu, R.string.fri, R.string.sat };
	private String[] monthNames;
	private String[] dayNames;
	
	private Dialog loadingDialog;
	
	/**
	 * The device is stored under "device_item", the same key onCreate reads back, so the two
	 * strings must stay identical.
	 */
	public static ThermostatUsageFragment newInstance(DeviceItem item) {
		ThermostatUsageFragment fragment = new ThermostatUsageFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", item);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_usage_data, null);
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_setting_item_thermostat_usage_data);
		listView = (ListView)findView(R.id.list_view);
		
		if (adapter == null) {
			adapter = new UsageAdapter();
			listView.setAdapter(adapter);
		}
		
		// getView indexes these arrays as day-1 and mon-1, so they need at least 31 and 12 entries
		// respectively.
		dayNames = getResources().getStringArray(R.array.day_of_month);
		monthNames = getResources().getStringArray(R.array.twelve_month);
		
		loadingDialog = DialogUtils.showLoadingDialog(activity);
		DeviceApi.queryThermostatUsage(deviceItem.physical_id,
				new DeviceApi.ThermostatUsageCallback() {
					
					@Override
					public void onThermostatUsage(int result, List<ThermostatUsageData> list) {
						if(loadingDialog != null){
							loadingDialog.dismiss();
						}
						if(ErrorCodes.isSuccessCode(result)){
							// The list is created on the first success and cleared on later ones,
							// so each response replaces the rows rather than appending to them.
							if (usageList == null)
								usageList = new ArrayList<ThermostatUsageData>();
							else
								usageList.clear();
							
							usageList.addAll(list);
							adapter.notifyDataSetChanged();
							
						}else{
							ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
						}
					}
				});
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
			default:
				break;
		}
	}

	private class UsageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// While usageList is null or empty the count is 0, so the list stays blank until a
			// successful response arrives.
			return !TextUtil.isListEmpty(usageList) ? usageList.size() : 0;
		}
		
		@Override
		public Object getItem(int pos) {
			return !TextUtil.isListEmpty(usageList) ? usageList.get(pos) : null;
		}
		
		@Override
		public long getItemId(int pos) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.item_thermostat_usage_data, null);
				holder = new ViewHolder();
				holder.monthView = (TextView) convertView.findViewById(R.id.tv_month);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				holder.dataView = (TextView) convertView.findViewById(R.id.tv_data);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//时间
			ThermostatUsageData usageData = (ThermostatUsageData) getItem(position);
			// Calendar.getInstance starts from the current time, and only year, month and day are
			// overwritten; mon is 1-based while Calendar.MONTH is 0-based, so mon 3 becomes MONTH
			// 2.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, usageData.year);
			calendar.set(Calendar.MONTH, usageData.mon-1);
			calendar.set(Calendar.DAY_OF_MONTH, usageData.day);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching weekdayNameIds, which
			// starts at sun; a value of 6 gives index 5, R.string.fri.
			int weekday = calendar.get(Calendar.DAY_OF_WEEK);
			
			String time = dayNames[day-1] +" " + getResources().getString(weekdayNameIds[weekday-1]);
			
			holder.timeView.setText(time);
			
			//月份
			if (position == 0) {
				holder.monthView.setVisibility(View.VISIBLE);
			} else {
				ThermostatUsageData lastUsageData = (ThermostatUsageData) getItem(position-1);
				if (lastUsageData.mon == usageData.mon) {
					holder.monthView.setVisibility(View.GONE);
				} else {
					holder.monthView.setVisibility(View.VISIBLE);
				}
			}
			String month = monthNames[usageData.mon-1];
			holder.monthView.setText(month);
			
			//进度条
			ViewGroup.LayoutParams params = holder.progressBar.getLayoutParams();
			// The width is the full dimension scaled by the share of a 1440-minute day that ran;
			// with a 300px dimension, cooltime 300 and heattime 420 give 300*720/1440 = 150px, and
			// the multiplication happens before the integer division.
			params.width = activity.getResources().getDimensionPixelOffset(R.dimen.thermostat_usage_data_width)*(usageData.cooltime+usageData.heattime)/(24*60);
			holder.progressBar.setLayoutParams(params);
			
			int save = usageData.coolsavetime+usageData.heatsavetime;
			int total = usageData.cooltime + usageData.heattime;
			
			// Progress is the saved share of run time as a percent, so save 180 with total 720
			// gives 25; it is only set when total is nonzero.
			if (total != 0) {
				holder.progressBar.setProgress((int)( ((float)save / (float)total) * 100));
			}
			
			//数据
			float saveHr = ((float)save) / 60.0f;
			float totalHr = ((float)total) / 60.0f;
			String data = String.format("%.1f/%.1f", saveHr, totalHr) + getResources().getString(R.string.txt_hr);
			holder.dataView.setText(data);
			
			return convertView;
		}
		
		/**
		 * The holder is stored as the row's tag, so a recycled row reuses its child views without
		 * calling findViewById again.
		 */
		class ViewHolder {
			TextView monthView;
			TextView timeView;
			ProgressBar progressBar;
			TextView dataView;
		}
	}
}

/*
 * Main thermostat schedule screen. A switch turns the device's schedule_on setting on or off, cool
 * and heat tabs pick which schedule is shown, and a read-only TimePointView draws that schedule's
 * points from the shared ScheduleCache. initData asks the device for its temperatures and then
 * draws the points. Tapping a point opens the add screen to edit it, and the add menu item opens
 * that screen empty. After a save, the add and edit screens post event 313, which redraws the
 * points here.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimePointView;

import java.util.List;

@SuppressLint("ValidFragment")
public class ThermostatScheduleFragment extends SwipeBackFragment implements View.OnClickListener {
	private DeviceItem deviceItem;

	private TextTextItemView scheduleItem;
	private TextView coolView, heatView;
	private LoadingSwitch scheduleSwitch;
	private TextView keyView;
	private TimePointView timePointView;

	/**
	 * Starts at -1 so the first setMode(0) in initViews counts as a change and draws the cool
	 * points.
	 */
	private int mode = -1;

	public static ThermostatScheduleFragment newInstance(DeviceItem deviceItem) {
		ThermostatScheduleFragment instance = new ThermostatScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", deviceItem);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_schedule, null);
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_setting_item_thermostat_schedule);
		scheduleItem = (TextTextItemView) findView(R.id.item_schedule);
		keyView = scheduleItem.getKeyView();
		scheduleSwitch = scheduleItem.getLoadingSwitchView();
		keyView.setText(R.string.txt_setting_item_thermostat_schedule);
		scheduleItem.setOnCheckedChangedListener(checkedListener);
		coolView = (TextView) findView(R.id.tv_thermostat_schedule_cool);
		heatView = (TextView) findView(R.id.tv_thermostat_schedule_heat);
		coolView.setOnClickListener(this);
		heatView.setOnClickListener(this);
		timePointView = (TimePointView) findView(R.id.time_point_view);
		timePointView.setScrollEnable(true);
		// Points are not editable here; a tap opens the add screen with that point for editing.
		timePointView.setEditable(false);
		timePointView.setOnItemClickListener(new TimePointView.OnPointItemClickListener() {
			@Override
			public void onClickItem(ThermoSchedulePoint point) {
				startFragment(ThermostatScheduleAddFragment.newInstance(deviceItem,point));
			}
		});
		scheduleSwitch.setSwitchState(deviceItem.schedule_on);
		setMode(0);
		// The points and the add menu item are shown only while schedule_on is 1.
		setTimePointVisible(deviceItem.schedule_on == 1);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		Dialog loadingDialog = DialogUtils.showLoadingDialog(activity);
		DeviceApi.queryThermostatTemps(deviceItem.physical_id, new DeviceApi.OperationCallback() {
			@Override
			public void onOperationResult(int result) {
				loadingDialog.dismiss();
				// The points are redrawn from the cache only on success; a failure shows the error
				// message and leaves the view as initViews set it.
				if (ErrorCodes.isSuccessCode(result)) {
					refreshPoints();
				} else {
					ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
				}
			}
		});
	}

	private void setTimePointVisible(boolean visible) {
		if (timePointView != null) {
			timePointView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void setMode(int mode) {
		// Selecting the tab already shown does nothing.
		if (mode != this.mode) {
			this.mode = mode;
			coolView.setSelected(mode == 0);
			heatView.setSelected(mode == 1);
			refreshPoints();
		}
	}

	private void refreshPoints(){
		List<Integer> pointMinutes = ScheduleCache.getInstance().getSchedule(mode);
		// A mode with no cached list leaves the view showing what it had before.
		if (pointMinutes != null) {
			ThermoScheduleUtil.printList(pointMinutes);
			timePointView.setPointColor(mode == 0 ? R.color.blue : R.color.golden_rod);
			timePointView.setData(ThermoScheduleUtil.buildPoints(pointMinutes, mode));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_thermostat_schedule_cool:
				setMode(0);
				break;
			case R.id.tv_thermostat_schedule_heat:
				setMode(1);
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is the add action; onPrepareOptionsMenu hides it while the schedule is off.
		menu.add(Menu.NONE, 1, Menu.NONE, "").setIcon(R.drawable.icon_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(1).setVisible(deviceItem.schedule_on == 1);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 1) {
			startFragment(ThermostatScheduleAddFragment.newInstance(deviceItem,null));
		}else if(item.getItemId() == 2){
			startFragment(ThermostatScheduleEditFragment.newInstance(deviceItem,mode));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onEventBusMessage(EventMessage event) {
		// Event 313 comes from the add and edit screens after a successful save; the points for
		// the current mode are rebuilt from the updated cache.
		if(event.what == 313){
			List<Integer> pointMinutes = ScheduleCache.getInstance().getSchedule(mode);
			timePointView.setData(ThermoScheduleUtil.buildPoints(pointMinutes, mode));
		}
	}

	@Override
	protected boolean needsEventBus() {
		return true;
	}

	/**
	 * The switch waiting on a server reply; it stays in its loading state until the callback
	 * clears it.
	 */
	private LoadingSwitch pendingSwitch = null;
	private LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {
		@Override
		public void onCheckedChanged(final View view, final int checked) {
			String key = null;
			switch (view.getId()){
				case R.id.item_schedule:
					pendingSwitch = scheduleSwitch;
					key = "schedule_on";
					break;
			}
			// Only item_schedule sets pendingSwitch and key, and the switch goes into its loading
			// state before the request is sent.
			pendingSwitch.setLoading(true);
			if(!TextUtils.isEmpty(key)) {
				final String actionKey = key;
				DeviceApi.setDeviceIntParam(deviceItem, key, checked, new HttpCallbacks.ResultCallback() {
					@Override
					public void onResult(int result) {
						pendingSwitch.setLoading(false);
						if (ErrorCodes.isSuccessCode(result)) {
							switch (view.getId()){
								case R.id.item_schedule:
									deviceItem.schedule_on = checked;
									break;
							}
							// Rebuilding the options menu runs onPrepareOptionsMenu again, so the
							// add item follows the new schedule_on value.
							getActivity().supportInvalidateOptionsMenu();
							setTimePointVisible(deviceItem.schedule_on == 1);
							// Stores the same key and value for the device locally through
							// DeviceManager.
							DeviceManager.getInstance().setShareOnLocal(deviceItem,actionKey,checked);
						} else {
							// On failure the switch's change is cancelled and a generic failure
							// toast is shown, while deviceItem keeps its old value.
							pendingSwitch.cancel();
							ResourceHelper.showShortToastRes(R.string.operate_failed);
						}
					}
				});
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the schedule cache shared by this screen and by the add and edit screens opened
		// from it.
		ScheduleCache.release();
	}

}

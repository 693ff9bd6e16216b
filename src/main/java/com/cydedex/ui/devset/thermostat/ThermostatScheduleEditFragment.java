/*
 * Lets the user pick several schedule points of one mode, cool or heat, and delete them together.
 * initViews loads that mode's list from the shared ScheduleCache into an editable TimePointView,
 * and each tapped point is recorded in selectedPoints. The right toolbar action splits the rebuilt
 * points into deleted and remaining ones and sends the JSON built from them with
 * DeviceApi.setSpecialDay. On success it stores the list back in the cache and posts event 313.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.timeview.TimePointView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ThermostatScheduleEditFragment extends CustomToolbarFragment {
	private DeviceItem deviceItem;
	private TimePointView timePointView;

	/**
	 * The cached minute-of-week and temperature list for the mode; the same reference is passed to
	 * buildDeleteJson and then put back in the cache on success.
	 */
	private List<Integer> pointMinutes;
	private int mode;
	/**
	 * Keyed by ThermoScheduleUtil.toTriangleIndex(week, timePosition); stays null until the first
	 * tap.
	 */
	private HashMap<Integer, ThermoSchedulePoint> selectedPoints;//存放选中的点
	private Dialog loadingDialog;

	public static ThermostatScheduleEditFragment newInstance(DeviceItem deviceItem, int mode) {
		ThermostatScheduleEditFragment instance = new ThermostatScheduleEditFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", deviceItem);
		args.putInt("extra_mode", mode);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		mode = getIntArg("extra_mode", 0);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_schedule_edit, null);
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_setting_item_thermostat_schedule);
		timePointView = (TimePointView) findView(R.id.time_point_view);
		timePointView.setScrollEnable(true);
		timePointView.setEditable(true);
		timePointView.setOnItemClickListener(new TimePointView.OnPointItemClickListener() {
			@Override
			public void onClickItem(ThermoSchedulePoint point) {
				Logger.trace();
				//记录被删除的点
				if (selectedPoints == null) {
					selectedPoints = new HashMap<>();
				}
				int index = ThermoScheduleUtil.toTriangleIndex(point.week, point.timePosition);
				// A second tap on a point with the same index keeps the first entry, so a tap
				// never unselects a point.
				if (!selectedPoints.containsKey(index)) {
					selectedPoints.put(index, point);
				}
			}
		});
		// Blue marks cool (mode 0) and golden rod marks heat.
		timePointView.setPointColor(mode == 0 ? R.color.blue : R.color.golden_rod);
		pointMinutes = ScheduleCache.getInstance().getSchedule(mode);
		timePointView.setData(ThermoScheduleUtil.buildPoints(pointMinutes, mode));
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	protected void onLeftClick() {
		goBack();
	}

	@Override
	protected void onRightClick() {
		// With nothing selected there is nothing to send, so the screen just closes.
		if (TextUtil.isMapEmpty(selectedPoints)) {
			goBack();
			return;
		}
		List<ThermoSchedulePoint> delPoints = new ArrayList<>();
		List<ThermoSchedulePoint> remainPoints = ThermoScheduleUtil.buildPoints(pointMinutes, mode);
		for (int i = 0; i < remainPoints.size(); i++) {
			ThermoSchedulePoint point = remainPoints.get(i);
			int index = ThermoScheduleUtil.toTriangleIndex(point.week, point.timePosition);
			if (selectedPoints != null && selectedPoints.containsKey(index)) {
				// After a removal the next point shifts into index i, so i is stepped back to
				// check that point too.
				delPoints.add(remainPoints.remove(i));
				i--;
			}
		}
		Logger.debug("remain points = " + remainPoints.size() + " -- del points = " + delPoints.size());
		String json = ThermoScheduleUtil.buildDeleteJson(pointMinutes, delPoints, remainPoints, mode);
		if (!TextUtils.isEmpty(json)) {
			loadingDialog = DialogUtils.showLoadingDialog(getContext());
			// The three flags are sent as -1 here, while the add screen sends 0, 1 or 3.
			DeviceApi.setSpecialDay(deviceItem, json, -1, -1, -1, new HttpRequestManager.ResultCallback() {
				@Override
				public void onHttpResult(int result, JSONObject resultJson) {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					if (ErrorCodes.isSuccessCode(result)) {
						// Unlike the add screen, this does not read the reply; it stores the local
						// list as the new schedule for this mode.
						ScheduleCache.getInstance().putSchedule(mode, pointMinutes);
						ThermoScheduleUtil.printList(pointMinutes);
						PermissionEventBus.post(new EventMessage(313));
						goBack();
					} else {
						ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
					}
				}
			});
		}
	}

}

/*
 * Lets the user choose one of three power modes for a device attached to a hub. Modes 1, 2 and 3
 * are paired with alarm durations 10, 20 and 30, and both values go into the save request.
 * initViews binds the views, then loadPowerMode draws the stored mode, queries the hub and copies
 * the matching passive device's settings into deviceItem. A tap on a different row sets powerMode
 * and alarmDuration and sends them through bindDevicesToHubById. A success commits the mode to
 * deviceItem; a failure redraws from deviceItem.power_mode. powerMode holds the pending or shown
 * choice, while deviceItem.power_mode holds the confirmed one.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PowerManagementFragment extends SwipeBackFragment implements View.OnClickListener{
	
	private Dialog loadingDialog = null;
	
	private RelativeLayout batteryLayout, balancedLayout, prioritizeLayout;
	private ImageView batteryCheck, balancedCheck, prioritizeCheck;
	
	private DeviceItem deviceItem;
	/**
	 * The defaults match mode 1 until updatePowerModeView sets the pair from a loaded mode.
	 */
	private int alarmDuration = 10;
	private int powerMode = 1;
	
	public static PowerManagementFragment newInstance(DeviceItem item) {
		PowerManagementFragment fragment = new PowerManagementFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", item);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		setHasOptionsMenu(true);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		// Passing the container with false takes layout parameters from it without attaching the
		// view.
		return inflater.inflate(R.layout.fragment_power_management, container, false);
	}

	@Override
	protected void initViews() {
		// The views must be bound first, because loadPowerMode immediately calls
		// updatePowerModeView.
		findViews();
		loadPowerMode();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}
	
	private void findViews() {
		setTitleRes(R.string.txt_setting_item_power_management);
		batteryLayout = (RelativeLayout)findView(R.id.rlt_battery);
		balancedLayout = (RelativeLayout)findView(R.id.rlt_balanced);
		prioritizeLayout = (RelativeLayout)findView(R.id.rlt_prioritize);
		
		batteryLayout.setOnClickListener(this);
		balancedLayout.setOnClickListener(this);
		prioritizeLayout.setOnClickListener(this);
		
		batteryCheck = (ImageView)findView(R.id.img1);
		balancedCheck = (ImageView)findView(R.id.img2);
		prioritizeCheck = (ImageView)findView(R.id.img3);
	}
	
	private void loadPowerMode() {
		// The check is drawn from the passed-in item first, so a mark is shown before the request
		// returns.
		updatePowerModeView(deviceItem.power_mode);
		loadingDialog = DialogUtils.showLoadingDialog(activity);
		// The query is made for the hub, not the device; the device's own settings are found in
		// the hub's passive_device list by physical_id.
		DeviceApi.queryDevicesByIds(deviceItem.hub_id,new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject object) {
				loadingDialog.dismiss();
				if(ErrorCodes.isSuccessCode(result)){
					try {
							DeviceItem item = DeviceItem.createFromJson(object.getJSONArray("data").getJSONObject(0));
							// The loop stops at the first match; with no match or a null list,
							// deviceItem is left as it was, and any exception is logged before the
							// view is redrawn from deviceItem.
							for (int i = 0; item.passive_device != null && i < item.passive_device.size(); i++) {
								if (item.passive_device.get(i).physical_id.equals(deviceItem.physical_id)) {
									deviceItem.alarm_duration = item.passive_device.get(i).alarm_duration;
									deviceItem.power_mode = item.passive_device.get(i).power_mode;
									break;
								}
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
					updatePowerModeView(deviceItem.power_mode);
				}else{
					ResourceHelper.showShortToastRes(R.string.errcode_100100107);
				}
			}
		});
	}
	
	/**
	 * All three checks are hidden before one is shown, and powerMode and alarmDuration are reset
	 * to that mode's fixed pair, so buildRequestJson sends 10, 20 or 30 for modes 1, 2 and 3; any
	 * other value leaves every check hidden and both fields unchanged.
	 */
	private void updatePowerModeView(int powerMode) {
		batteryCheck.setVisibility(View.INVISIBLE);
		balancedCheck.setVisibility(View.INVISIBLE);
		prioritizeCheck.setVisibility(View.INVISIBLE);
		
		if (powerMode == 1) {
			batteryCheck.setVisibility(View.VISIBLE);
			this.powerMode = 1;
			alarmDuration = 10;
		} else if (powerMode == 2) {
			balancedCheck.setVisibility(View.VISIBLE);
			this.powerMode = 2;
			alarmDuration = 20;
		} else if (powerMode == 3) {
			prioritizeCheck.setVisibility(View.VISIBLE);
			this.powerMode = 3;
			alarmDuration = 30;
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (menu != null) {
			MenuItem edit_done = menu.findItem(5);
			if (edit_done != null) {
				edit_done.setVisible(false);
			}
		}
	}
	
	public void savePowerMode() {
		loadingDialog = DialogUtils.showLoadingDialog(activity);
		DeviceApi.bindDevicesToHubById(deviceItem.hub_id,
				deviceItem.hub_type,
				buildRequestJson(), 
				new HttpCallbacks.ResultCallback() {
					
					@Override
					public void onResult(int result) {
						// Dismissing also nulls the field, so a second call does nothing.
						dismissLoadingDialog();
						if (ErrorCodes.isSuccessCode(result)) {
							// On success the pending mode becomes the confirmed one; on failure
							// redrawing from deviceItem.power_mode also resets powerMode, so
							// tapping the same row again sends a new request.
							deviceItem.power_mode = powerMode;
							updatePowerModeView(powerMode);
							ResourceHelper.showShortToastRes(R.string.errcode_100100074);
						}else {
							updatePowerModeView(deviceItem.power_mode);
							ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
						}
					}
				});
	}
	
	private void dismissLoadingDialog() {
		if (loadingDialog != null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	/**
	 * The result is a one-element array such as
	 * [{"physical_id":…,"channel_id":…,"alarm_duration":20,"power_mode":2}]; if a put throws, the
	 * object is never added and "[]" is returned.
	 */
	private String buildRequestJson() {
		JSONArray data = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("physical_id", deviceItem.physical_id);
			obj.put("channel_id", deviceItem.channel_id);
			obj.put("alarm_duration", alarmDuration);
			obj.put("power_mode", powerMode);
			data.put(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data.toString();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.rlt_battery :
				// The fields are set before savePowerMode because buildRequestJson reads them; a
				// tap on the mode already held sends nothing.
				if (powerMode != 1) {
					powerMode = 1;
					alarmDuration = 10;
					savePowerMode();
				}
				break;
			case R.id.rlt_balanced :
				if (powerMode != 2) {
					powerMode = 2;
					alarmDuration = 20;
					savePowerMode();
				}
				break;
			case R.id.rlt_prioritize :
				if (powerMode != 3) {
					powerMode = 3;
					alarmDuration = 30;
					savePowerMode();
				}
				break;
		}
	}
}

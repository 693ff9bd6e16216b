/*
 * Pairs a new accessory with a hub device. It first sends a power request for the device, and
 * after that succeeds it polls the server for newly found accessories every three seconds, with a
 * sixty-second timeout that shows the failed view. Each non-empty poll result is checked against
 * the accessories already bound to the hub and filtered by the chosen accessory type. The first
 * non-empty match is handed to AccessoryNameFragment. One handler carries both the poll tick and
 * the timeout, and the resultReceived and cancelled flags stop a second hand-off and further
 * polling.
 */
package com.cydedex.thermostat.accessory;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccessoryConnectFragment extends SwipeBackFragment implements View.OnClickListener {

	/**
	 * Message codes: one poll tick, and the timeout that ends polling.
	 */
	private static final int MM_SHOW_COUNT_DOWN 			= 1;
	private static final int MM_CANCEL_DOWN					= 2;
	private DeviceItem 			deviceItem;
	private ImageView			iconView;
	// 1: sensor, 2: vent, 3: other accessories
	private int 				accessType;
	private View 				connectingView;
	private TextView tipText,descriptionText;
	private View failedView,cancelButton,retryButton;
	/**
	 * Set once a non-empty filtered list has been found; later poll results with data then skip
	 * filtering and schedule nothing.
	 */
	private boolean resultReceived = false;
	/**
	 * Set by the timeout; while it is true, scheduleNextPoll sends no further ticks. Retry clears
	 * it.
	 */
	private boolean cancelled = false;
	
	private Handler	handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MM_SHOW_COUNT_DOWN:
					pollNewAccessories();
				break;
				// The timeout drops any pending tick and shows the failed view, but a poll already
				// in flight can still finish and hand off.
				case MM_CANCEL_DOWN:
					cancelled = true;
					handler.removeMessages(MM_SHOW_COUNT_DOWN);
					showConnecting(false);
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		// Defaults to 1 (sensor) when the argument is missing.
		accessType = getIntArg("extra_access_type", 1);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.fragment_thermostat_add_accessory_connect, null);
	}

	@Override
	protected void initViews() {
		connectingView = findView(R.id.ll_connecting);
		iconView = (ImageView) findView(R.id.iv_thermostat_add_accessory_bg);
		tipText = (TextView) findView(R.id.tv_thermostat_add_accessory_tip);
		descriptionText = (TextView) findView(R.id.tv_thermostat_add_accessory_des);
		if (accessType == 1) {
			iconView.setImageResource(R.drawable.icon_thermostat_add_sensor_bg);
			tipText.setText(R.string.txt_thermostat_add_accessory_sensor);
			descriptionText.setText(R.string.txt_thermostat_add_accessory_tip);
		} else if (accessType == 2){
			iconView.setImageResource(R.drawable.icon_thermostat_add_vent_bg);
			tipText.setText(R.string.txt_thermostat_add_accessory_vent);
			descriptionText.setText(R.string.txt_thermostat_add_accessory_vent_tip);
		} else {
			iconView.setImageResource(R.drawable.icon_thermostat_add_other);
			tipText.setText(R.string.txt_thermostat_add_accessory_other);
			descriptionText.setText(R.string.txt_thermostat_add_accessory_other_tip);
		}
		failedView = findView(R.id.rl_failed);
		cancelButton = findView(R.id.btn_cancel);
		retryButton = findView(R.id.btn_retry);
		cancelButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.thermostat_setting_accessory_add);
		// Pairing starts as soon as data is initialised; nothing polls until the power request
		// succeeds.
		sendDevicePower();
	}

	private void sendDevicePower() {
		DeviceApi.setDevicePower(deviceItem.isNewPlatformDevice(),deviceItem.physical_id, deviceItem.type(), 
				new HttpRequestManager.ResultCallback() {
					
					@Override
					public void onHttpResult(int nResult, JSONObject jObject) {
						// Results that arrive after the fragment is no longer active are dropped,
						// so no view is touched.
						if (!isStateActive()) {
							return;
						}
						if (ErrorCodes.isSuccessCode(nResult)) {
							startPolling();
						} else {
							// A failed power request goes straight to the failed view, where retry
							// can start over.
							showConnecting(false);
						}
					}
				});
	}
	
	private void startPolling() {
		// The first poll fires after 3 s and the timeout after 60 s; each later poll is scheduled
		// only after the previous response, so at most about twenty polls run before the timeout.
		handler.sendEmptyMessageDelayed(MM_SHOW_COUNT_DOWN, 3000);
		handler.sendEmptyMessageDelayed(MM_CANCEL_DOWN, 60000);
	}
	
	private void pollNewAccessories() {
		DeviceApi.queryNewAccess(deviceItem.isNewPlatformDevice(),deviceItem.physical_id, deviceItem.type(), new HttpCallbacks.ModelListWithIntCallback<NewAccessInfo>() {
			
			@Override
			public void onResult(int nResult, List<NewAccessInfo> datas,int additionValue) {
				if (!isStateActive()) {
					return;
				}
				if (ErrorCodes.isSuccessCode(nResult)) {
					// An empty list or an error schedules another poll. Non-empty data is filtered
					// only until a match has been handed off.
					if (TextUtil.isListEmpty(datas)) {
						scheduleNextPoll();
					}else{
						if(!resultReceived){
							filterNewAccessories(datas);
						}
					}
				}else{
					scheduleNextPoll();
				}
				
			}
			
		});
	}
	/**
	 * 根据提交的类型筛选返回的设备
	 * @param allDevices 返回的所有新设备
	 */
	private void filterNewAccessories(final List<NewAccessInfo> allDevices){
		
		// Fetches the accessories already bound to the hub so they can be left out of the new
		// list.
		DeviceApi.queryAccessByHub(deviceItem.physical_id, deviceItem.type(), new HttpCallbacks.ModelListCallback<AccessItem>() {

			@Override
			public void onResult(int nResult, List<AccessItem> datas) {
				if(!isStateActive()){
					return;
				}
				// If the bound-accessory query fails, this list stays empty and polling simply
				// continues.
				List<NewAccessInfo> filteredDevices = new ArrayList<NewAccessInfo>();
				if(ErrorCodes.isSuccessCode(nResult)){
					if(!TextUtil.isListEmpty(datas)){
						for(NewAccessInfo newAccess : allDevices){
							boolean isObsolete = false; 
							for(AccessItem obsoleteDevice : datas){
								// Matching is by physical_id; a new accessory whose id equals that
								// of any bound one is dropped.
								if(obsoleteDevice.physical_id.equals(newAccess.physical_id)) {
									isObsolete = true;
									break;
								}
							}
							if(!isObsolete){
								// Type filter: accessType 1 keeps device_type 10, accessType 2
								// keeps 21, and accessType 3 keeps every other type. For example,
								// with accessType 2, entries of type 10, 21 and 5 leave only the
								// 21.
								if(accessType == 1 && newAccess.device_type == 10){
									filteredDevices.add(newAccess);
								} else if(accessType == 2 && newAccess.device_type == 21){
									filteredDevices.add(newAccess);
								} else if (accessType == 3 && newAccess.device_type != 10 && newAccess.device_type != 21) {
									filteredDevices.add(newAccess);
								}
							}
						}
					}else{
						// Nothing is bound to the hub yet, so only the type filter applies.
						for(NewAccessInfo newAccess : allDevices){
							if(accessType == 1 && newAccess.device_type == 10){
								filteredDevices.add(newAccess);
							} else if(accessType == 2 && newAccess.device_type == 21){
								filteredDevices.add(newAccess);
							} else if (accessType == 3 && newAccess.device_type != 10 && newAccess.device_type != 21) {
								filteredDevices.add(newAccess);
							}
						}
					}
				}
				if(TextUtil.isListEmpty(filteredDevices)){
					scheduleNextPoll();
				}else{
					// Set before navigating so that later poll results skip filtering and cannot
					// hand off a second time.
					resultReceived = true;
					if(isStateActive()){
						// Both pending messages are removed so no tick or timeout fires after the
						// hand-off.
						handler.removeMessages(MM_SHOW_COUNT_DOWN);
						handler.removeMessages(MM_CANCEL_DOWN);
						// The list goes through the setter rather than the arguments, so
						// AccessoryNameFragment closes if it is recreated without it.
						showOrHideFragment(AccessoryNameFragment.newInstance(deviceItem,accessType).setAccessList(filteredDevices), false);
					}
				}
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel:
				// Cancel closes the whole activity, not just this fragment.
				finishActivity();
			break;
			case R.id.btn_retry:
				// Retry clears the timeout flag and starts over from the power request, which on
				// success sets up a new poll tick and a new 60-second timeout.
				cancelled = false;
				showConnecting(true);
				sendDevicePower();
				break;
			default:
			break;
		}
	}
	
	private void scheduleNextPoll() {
		// After the timeout, no further ticks are queued.
		if(!cancelled) {
			handler.sendEmptyMessageDelayed(MM_SHOW_COUNT_DOWN, 3000);
		}
	}
	
	private void showConnecting(boolean show) {
		connectingView.setVisibility(show ? View.VISIBLE : View.GONE);
		// Exactly one of the connecting view and the failed view is visible at a time.
		failedView.setVisibility(!show ? View.VISIBLE : View.GONE);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Drops every pending tick and timeout so none runs once the fragment is destroyed.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
}

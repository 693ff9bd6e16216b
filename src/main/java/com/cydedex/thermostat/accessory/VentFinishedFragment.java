/*
 * Last screen of adding a vent. Its done button asks DeviceManager for the owned devices. The
 * cached-devices callback then posts an event message and closes the activity. The DeviceItem and
 * access type come from arguments, and accessInfos comes from setAccessInfos.
 */
package com.cydedex.thermostat.accessory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;

import java.util.List;

public class VentFinishedFragment extends SwipeBackFragment implements View.OnClickListener {
	private List<NewAccessInfo> accessInfos;
	private int accessType;
	private DeviceItem deviceItem;

	private View doneButton;

	public static VentFinishedFragment newInstance(DeviceItem deviceItem, int accessType) {
		VentFinishedFragment fragment = new VentFinishedFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putInt("extra_access_type", accessType);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Returns this so a caller can chain it after newInstance, as VentLocationFragment does.
	 */
	public VentFinishedFragment setAccessInfos(List<NewAccessInfo> infos) {
		accessInfos = infos;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		// Defaults to 1 when the argument is absent.
		accessType = getIntArg("extra_access_type", 1);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_add_accessory_vent_finished, null);
	}

	@Override
	protected void initViews() {
		doneButton = findView(R.id.tv_done);
		doneButton.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.txt_thermostat_add_accessory_vent_3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_done:
			refreshDevicesAndFinish();
			break;
		}
	}

	private void refreshDevicesAndFinish() {
		DeviceManager manager = DeviceManager.getInstance();
		// Finishing happens only inside onOwnedDevicesCached. If the manager never invokes it, the
		// screen stays open after done is pressed.
		manager.getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {

			@Override
			public void onOwnedDevicesCached(boolean cached, List<DeviceItem> items) {
				// Event message 338 is the same one SensorNameFragment posts after binding a
				// sensor.
				PermissionEventBus.post(new EventMessage(338));
				finishActivity();
			}

			@Override
			public void onOwnedDevices(int retCode, boolean cached, List<DeviceItem> items) {}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

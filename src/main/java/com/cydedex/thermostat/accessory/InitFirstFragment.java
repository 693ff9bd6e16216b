/*
 * Shows the first thermostat setup screen. It reads the DeviceItem passed under "device_item",
 * puts its device_name into a formatted tip, and offers two buttons. Setup pushes the zip-code
 * step with the same DeviceItem, and later closes the hosting activity.
 */
package com.cydedex.thermostat.accessory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;

public class InitFirstFragment extends SwipeBackFragment implements View.OnClickListener {

	private TextView tipText;
	private View setupButton;
	private View laterButton;
	private DeviceItem deviceItem;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_init_first, null);
	}

	@Override
	protected void initViews() {
		tipText = (TextView) findView(R.id.tv_thermostat_init_first_tip);
		setupButton = findView(R.id.tv_setup);
		laterButton = findView(R.id.tv_later);

		setupButton.setOnClickListener(this);
		laterButton.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// No factory method exists here, so the caller must place a DeviceItem under
		// "device_item". The next line dereferences it without a check.
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		String device_name = deviceItem.device_name;
		// The tip resource is a format pattern, and device_name fills its placeholder.
		String tipString = String.format(getString(R.string.txt_thermostat_init_tip), device_name);
		// This relies on initViews having already bound tipText.
		tipText.setText(tipString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_setup:
			startFragment(InitZipCodeFragment.newInstance(deviceItem));
			break;

		case R.id.tv_later:
			// "Later" ends the whole hosting activity, not only this fragment, so the setup flow
			// is left.
			finishActivity();
			break;
		}
	}

}

/*
 * Shows a thermostat's backlight time and lets the user change it. The value comes from the device
 * item passed through newInstance. Tapping the row opens SleepTimeFragment in mode 2 with request
 * code 10001; a returned "result_time" is written into the same device item and into the label.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class BackLightFragment extends SwipeBackFragment implements
		View.OnClickListener {
    private DeviceItem deviceItem;
    private TextTextItemView lowBrightItem;
    private TextView keyView;

    public static BackLightFragment newInstance(DeviceItem deviceItem){
        BackLightFragment fragment = new BackLightFragment();
        Bundle args = new Bundle();
        // Stored under "device_item", the key that onCreate reads back.
        args.putSerializable("device_item", deviceItem);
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
        return inflater.inflate(R.layout.fragment_thermostat_back_lighr_adjust, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_setting_item_back_light_adjust);

        lowBrightItem = findView(R.id.item_low_bright_time);
        keyView = lowBrightItem.getKeyView();
        // The label starts with the time already held in the device item.
        keyView.setText(deviceItem.backlight_time);
        keyView.setTextColor(activity.getResources().getColor(R.color.blue));

        lowBrightItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle) {

    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.item_low_bright_time:
			// Request code 10001 must match the case handled in onActivityResult.
			startFragmentForResult(SleepTimeFragment.newInstance(deviceItem, 2),
					10001);
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 10001:
			// A result with no data, or with no "result_time" extra, leaves the stored time and
			// the label unchanged.
			if (data != null && data.hasExtra("result_time")) {
				// Writes into the device item held by this fragment first, then shows the same
				// value in the label.
				deviceItem.backlight_time = data.getStringExtra("result_time");
	        	keyView.setText(deviceItem.backlight_time);
			}
			break;

		default:
			break;
		}
	}
}

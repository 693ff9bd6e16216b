/*
 * Works out which devices to share and shows ShareWithFragment for them. loadDevicesFromIntent
 * checks three extras in order: a device id loaded through DeviceManager, then a serialized device
 * list, then a single serialized device. With none of them, no fragment is shown.
 */
package com.cydedex.ui.devset.shared;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceActivity extends StandardActivity {

    protected List<DeviceItem> deviceList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDevicesFromIntent();
    }

    /**
     * Builds a new fragment from the current deviceList, so deviceList must be set before each
     * call.
     */
    private void showDeviceListFragment() {
        ShareWithFragment fragment = new ShareWithFragment(deviceList);
        showOrHideFragment(fragment, true);
    }

    protected void loadDevicesFromIntent() {
        Intent intent = getIntent();
        // The id extra takes priority over the others. A null loaded device closes the activity,
        // and a missing DeviceManager leaves the screen empty.
        if (intent != null && intent.hasExtra("extra_device_id")) {
            String deviceId = intent.getStringExtra("extra_device_id");
            DeviceManager deviceMgr = DeviceManager.getInstance();
            if (deviceMgr != null) {
                deviceMgr.loadDevice(deviceId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            deviceList = new ArrayList<>();
                            deviceList.add(deviceItem);
                            showDeviceListFragment();
                        } else {
                            finish();
                        }
                    }
                });
            }
        } else if (intent != null && intent.hasExtra("device_list")) {
            // The list is cast unchecked and used as passed.
            deviceList = (List<DeviceItem>) intent.getSerializableExtra("device_list");
            Logger.debug("ShareDeviceActivity", "mDeviceList size:" + deviceList.size());
            showDeviceListFragment();
        } else if (intent != null && intent.hasExtra("device_item")) {
            DeviceItem item = (DeviceItem) intent.getSerializableExtra("device_item");
            deviceList = new ArrayList<>();
            deviceList.add(item);
            showDeviceListFragment();
        }

    }

}

/*
 * Opens irrigation watering history for the device named in a push alarm. The alarm's dev_id is
 * looked up through DeviceManager, and the AccessItem is picked from that device's passive_device
 * list by device name. An IrrigationHistoryFragment for the pair is then added to the container.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.DeviceManager;

import java.util.ArrayList;

/**
 * Activity for showing history of watering alarm
 */
public class IrrigationHistoryActivity extends BaseActivity {

    /**
     * Intent extra key under which the PushAlarmInfo arrives.
     */
    public String alarmInfoKey = "alarm_info";

    private DeviceItem device;

    private AccessItem accessItem;

    private PushAlarmInfo alarmInfo;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_irrigation_history);
        setTitle(getResources().getString(R.string.title_irrigation_history));
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(alarmInfoKey)) {
            alarmInfo = (PushAlarmInfo) intent.getSerializableExtra(alarmInfoKey);
            // If no device is found, or it has no passive devices, no fragment is added.
            device = DeviceManager.getInstance().getDevice(alarmInfo.dev_id);
            if (device != null) {
                ArrayList<AccessItem> items = device.passive_device;
                if (items != null && !items.isEmpty()) {
                    for (AccessItem item : items) {
                        // There is no break, so when several items share the name the last one
                        // wins. If none matches, accessItem stays null and is still passed on.
                        if (item.device_name.contentEquals(alarmInfo.device_name)) {
                            accessItem = item;
                        }
                    }
                    // Added only on a fresh start, because after recreation the fragment manager
                    // restores the fragment added earlier and a second add would duplicate it.
                    if (savedInstanceState == null) runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addHistoryFragment(device, accessItem);
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds the fragment without a tag or back-stack entry.
     */
    public void addHistoryFragment(DeviceItem deviceItem, AccessItem accessItem) {
        FragmentTransaction f = getSupportFragmentManager().beginTransaction();
        f.add(R.id.container, IrrigationHistoryFragment.newInstance(deviceItem, accessItem));
        f.commit();
    }
}

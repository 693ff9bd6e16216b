package com.cydedex.ui.event.detail;

import android.os.Bundle;

import com.cydedex.data.AlarmItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.event.detail.alarm2.AlarmDetailPlayFragment;

/**
 * Alarm video of a doorbell with 4.6 firmware, whose picture is 4:3: the alarm player with screen
 * type 3, for the alarm's device.
 */
public class DbellAlarmFragment extends AlarmDetailPlayFragment {

    public static DbellAlarmFragment newInstance(AlarmItem alarmItem) {
        DbellAlarmFragment fragment = new DbellAlarmFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_alarm_item", alarmItem);
        bundle.putSerializable("device_item", DeviceManager.getInstance().getDevice(alarmItem.from_id));
        bundle.putInt("extra_screen_type", 3);
        fragment.setArguments(bundle);
        return fragment;
    }
}

package com.cydedex.ui.event.detail;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.event.detail.alarm2.AlarmDetailPlayFragment;

/**
 * The player for an alarm video that is not an mp4 file, framed for its device: 9:16 (screen type
 * 2), 4:3 (3) or the default (1), also when the device is not in the loaded list.
 */
public class PlayFragmentFactory {

    public static AlarmDetailPlayFragment create(AlarmItem alarmItem) {
        DeviceItem device = DeviceManager.getInstance().getDevice(alarmItem.from_id);
        int screenType = 1;
        if (device != null) {
            if (device.is_9vs16_Device()) {
                screenType = 2;
            } else if (device.is_4vs3_Device()) {
                screenType = 3;
            }
        }
        return AlarmDetailPlayFragment.newInstance(alarmItem, screenType, device);
    }
}

package com.cydedex.ui.event.mode.device;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.ResourceHelper;

/**
 * Describes a device's alert settings for the alert-mode page.
 */
public class AlertDescHelper {

    /**
     * @param flag          0 motion detection, 1 sound detection, 2 motion tracking
     * @param noContentDesc returned while the setting is off, and for unknown flags
     */
    public static String buildDesc(DeviceItem device, int flag, String noContentDesc) {
        boolean on;
        switch (flag) {
            case 0:
                on = device.motion_sensitivity > 0;
                break;
            case 1:
                on = device.sound_detection != 0;
                break;
            case 2:
                on = device.motion_trace != 0;
                break;
            default:
                on = false;
                break;
        }
        return on ? ResourceHelper.getString(R.string.status_turn_on) : noContentDesc;
    }
}

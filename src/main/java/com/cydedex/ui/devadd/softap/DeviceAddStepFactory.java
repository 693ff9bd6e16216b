package com.cydedex.ui.devadd.softap;

import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDevBaseFragment.StatusInfo;
import com.cydedex.ui.devadd.zink.WifiConnectFragment;
import com.cydedex.ui.devadd.zink.ZinkWifiInputFragment;

/**
 * First step of adding a scanned device through its own access point (the zink flow), with the
 * StatusInfo of the scan. A phone already joined to the device's access point goes straight to the
 * Wi-Fi input; otherwise it is first guided to join it.
 */
public class DeviceAddStepFactory {

    public static AddDevBaseFragment create(StatusInfo statusInfo) {
        statusInfo.isZink = true;
        if (AddDevBaseFragment.isConnectedToApWifi()) {
            return ZinkWifiInputFragment.newInstance(statusInfo);
        }
        return WifiConnectFragment.newInstance(statusInfo);
    }
}

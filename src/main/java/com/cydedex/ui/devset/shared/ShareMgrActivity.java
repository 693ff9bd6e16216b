/*
 * Loads the device named by the intent's extra id through DeviceManager and, once it arrives,
 * shows SharingManageFragment with the boolean argument false, whereas the edit screen passes
 * true. A null device or a missing DeviceManager leaves the activity without a fragment.
 */
package com.cydedex.ui.devset.shared;

import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.activity.StandardActivity;

/**
 * 设备的分享管理入口
 */
public class ShareMgrActivity extends StandardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceManager deviceMgr = DeviceManager.getInstance();
        if (deviceMgr != null) {
            deviceMgr.loadDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {

                @Override
                public void onDevice(DeviceItem deviceItem) {
                    if (deviceItem != null) {
                        SharingManageFragment fragment = SharingManageFragment.newInstance(deviceItem,false);
                        showOrHideFragment(fragment, true);
                    }
                }
            });
        }
    }

}

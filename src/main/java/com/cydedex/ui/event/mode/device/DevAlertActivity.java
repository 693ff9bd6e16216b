/*
 * Alert-mode settings screen for one device. It loads the device from the launching intent before
 * the base class sets up the screen. It builds the menu rows, skipping any the device does not
 * support, and gives each row a description drawn from the device. It also sets a tip saying
 * whether cloud storage is subscribed.
 */
package com.cydedex.ui.event.mode.device;

import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.event.mode.BaseAlertModeActivity;

public class DevAlertActivity extends BaseAlertModeActivity implements View.OnClickListener {

    /**
     * Stays null until initViewsAndEvents reads the intent extra. refreshTitle and buildMenuItems
     * dereference it without a null check.
     */
    protected DeviceItem deviceItem = null;

    @Override
    protected void refreshTitle() {
        setTitle(deviceItem.device_name);
    }

    @Override
    protected void buildMenuItems() {
        for (int index = 0; index < menuKeys.size(); index++) {
            int key = menuKeys.get(index);
            // Key 0 is always kept, and any other key is kept only if its bit is set in
            // supportFlags. Example: supportFlags 0b0101 with key 2 gives 0b0101 & 0b0010 = 0, so
            // that row is skipped; key 4 is kept.
            if (key != 0 && (supportFlags & key) == 0) {
                continue;
            }

            MenuInfo menuInfo = menuInfos.get(key);
            MenuItem item = new MenuItem(menuInfo);
            item.desc = AlertDescHelper.buildDesc(deviceItem, menuInfo.flag, menuInfo.noContentDesc);
            menuItems.add(item);
        }
    }

    @Override
    protected boolean canModify() {
        // Edits need all four: a loaded device, not read-only, not locked, and a device owned by
        // the current user.
        return (deviceItem != null && !readOnly && !locked && deviceItem.isOwned());
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Loaded before the super call, so the overrides above never find deviceItem null.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

        super.initViewsAndEvents(savedInstanceState);

        //修改云存储相关描述
        if (cloudTipView != null) {
            cloudTipView.setVisibility(View.VISIBLE);
            // If either support_cvr or if_cvr is 0, the same "not subscribed" text is shown. The
            // subscribed text appears only when both are nonzero.
            if (deviceItem.support_cvr == 0) {
                cloudTipView.setText(R.string.txt_alert_device_without_subscribing_cloud_service);
            } else if (deviceItem.if_cvr == 0) {
                cloudTipView.setText(R.string.txt_alert_device_without_subscribing_cloud_service);
            } else {
                cloudTipView.setText(R.string.txt_alert_device_subscribed_cloud_service);
            }
        }
    }

}//end class

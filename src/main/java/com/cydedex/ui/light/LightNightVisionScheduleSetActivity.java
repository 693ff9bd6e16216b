/*
 * Edits the night vision schedule for one light and saves it to the server. The device and both
 * start times in seconds come from intent extras and are handed to a LightScheduleFragment. Save
 * reads the fragment's ScheduleData, rejects equal on and off times, and sends only the formatted
 * on and off times. On success it returns the data as "result" with RESULT_OK.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleUtil;

/**
 * @brief 灯光夜视计划设置
 */
public class LightNightVisionScheduleSetActivity extends CustomToolbarActivity {

    /**
     * Set by showScheduleFragment before the user can press save.
     */
    protected Fragment currentFragment;
    /**
     * Never assigned here, so it stays 0 when passed to the fragment.
     */
    protected int scheduleType;
    protected DeviceItem deviceItem;
    private int sunriseSeconds, sunsetSeconds;

    @Override protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.activity_container_save_cancel);
        setRightText(R.string.save);

        Intent intent = getIntent();
        // Reads the device and the "sunrise_time" and "sunset_time" seconds as the caller put
        // them.
        deviceItem = (DeviceItem) intent.getExtras().get("extra_device_id");
        sunriseSeconds = intent.getExtras().getInt("sunrise_time");
        sunsetSeconds = intent.getExtras().getInt("sunset_time");
        showScheduleFragment();
        showCustomToolbar();
    }

    @Override protected void onLeftClick() {
        finish();
    }

    @Override protected void onRightClick() {
        // The ScheduleData returned by the fragment's getSchedule is what gets saved.
        // currentFragment is always a LightScheduleFragment here.
        saveSchedule(((LightScheduleFragment) currentFragment).getSchedule());
    }

    private void showScheduleFragment() {
        // replace keeps a single fragment in fragment_content.
        currentFragment = LightScheduleFragment.newInstance(scheduleType, deviceItem, sunriseSeconds, sunsetSeconds);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_content, currentFragment);
        ft.commit();
    }

    // 保存时间表
    private void saveSchedule(final ScheduleData scheduleData) {
        // Equal times, e.g. both 0, give the tip toast and send nothing.
        if (scheduleData.getOnSeconds() == scheduleData.getOffSeconds()) {
            ResourceHelper.showShortToast(getString(R.string.tip_device_set_notify_schedule_valid_unequal_tip));
            return;
        }
        String turnOff = ScheduleUtil.formatTime(scheduleData.getOffSeconds());
        String turnOn = ScheduleUtil.formatTime(scheduleData.getOnSeconds());
        final Dialog dialog = DialogUtils.showLoadingDialog(this);
        // Only the on and off times are sent; every other setting is null or -1.
        DeviceApi.updateLightSettings(deviceItem.physical_id, null, null, null, null, -1, -1, turnOn, turnOff, -1, -1, new HttpCallbacks.ResultCallback() {
            @Override public void onResult(int result) {
                // The dialog is closed before checking the result, so a failure leaves the user on
                // the page to try again.
                dialog.dismiss();
                if (ErrorCodes.isSuccessCode(result)) {
                    Intent i = new Intent();
                    i.putExtra("result", scheduleData);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

}

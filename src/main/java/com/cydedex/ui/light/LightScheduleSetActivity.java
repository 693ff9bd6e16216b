/*
 * Edits the type 16 light schedule of one device. It reads the device and the current on/off
 * seconds from the intent extras and hosts LightScheduleFragment2 in fragment_content. Save checks
 * the fragment's times, sends the first day's slices as JSON through setUserSchedule and, on
 * success, returns the slices as "result" with RESULT_OK. Cancel closes the screen without setting
 * a result.
 */
package com.cydedex.ui.light;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ScheduleUtil;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

public class LightScheduleSetActivity extends CustomToolbarActivity{

    protected DeviceItem deviceItem;
    /**
     * Passed to both the fragment and setUserSchedule, so the edited and saved schedule share one
     * type.
     */
    protected int scheduleType = 16;
    private int turnOnTime;
    private int turnOffTime;
    protected Fragment contentFragment;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        setRightText(R.string.save);

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        // Both times default to 0 seconds when the caller leaves out the extra.
        turnOnTime = getIntFromExtra("turn_on_time",0);
        turnOffTime = getIntFromExtra("turn_off_time",0);

        showScheduleFragment();
        showCustomToolbar();
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    /**
     * A false result from hasValidTime means the times are not valid. The screen stays open
     * with a tip and nothing is sent.
     */
    @Override
    protected void onRightClick() {
        // contentFragment always holds the LightScheduleFragment2 created in showScheduleFragment,
        // so this cast holds once that method has run.
        final LightScheduleFragment2 scheduleFragment = (LightScheduleFragment2)contentFragment;
            boolean flag = scheduleFragment.hasValidTime();
            if (!flag) {
                ResourceHelper.showShortToastRes(R.string.tip_device_set_notify_schedule_valid_unequal_tip);
                return;
            }
        final List<List<TimeSliceItem>> timeSlices = scheduleFragment.getTimeSlices();
            saveSchedule(timeSlices);

    }

    private void showScheduleFragment() {

        contentFragment = LightScheduleFragment2.newInstance(
                scheduleType, deviceItem, turnOnTime, turnOffTime);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace swaps in the schedule fragment; the transaction is committed asynchronously, not
        // at once.
        transaction.replace(R.id.fragment_content, contentFragment);
        transaction.commit();
    }

    private void saveSchedule(final List<List<TimeSliceItem>> timeSlices) {

        final Dialog loadingDialog = DialogUtils.showLoadingDialog(this);
        // Only the first day's slices are turned into JSON for the request.
        String json = ScheduleUtil.toJsonFirstDay(timeSlices);
        DeviceApi.setUserSchedule(deviceItem,null, scheduleType, json, new HttpCallbacks.ResultCallback() {

            @Override
            public void onResult(int arg0) {
                loadingDialog.dismiss();
                // On failure the screen stays open with the error text so the user can try again;
                // on success the edited slices go back to the caller.
                if (ErrorCodes.isSuccessCode(arg0)) {
                    Intent result = new Intent();
                    result.putExtra("result", (Serializable) timeSlices);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(arg0));
                }
            }

        });
    }
}

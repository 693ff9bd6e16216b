/*
 * Shows a light's night vision schedule as two times, sunrise and sunset, for the device named by
 * the intent id. After the device loads, the labels are filled from its stored "HH:MM" strings and
 * a status query refreshes them. Tapping the schedule item opens
 * LightNightVisionScheduleSetActivity with both times as seconds after midnight. Its ScheduleData
 * result then updates the labels and the stored seconds.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleUtil;

import org.json.JSONObject;

public class LightNightVisionScheduleActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * Set once the device loads; every view method reads it, so none may run before that.
     */
    protected DeviceItem device;

    private View sunriseScheduleItem;

    private TextView sunriseTimeText, sunsetTimeText;
    private String sunriseTime, sunsetTime;

    private Dialog loadingDialog = null;

    /**
     * Seconds after midnight parsed from the "HH:MM" strings; 0 when a time is null or empty.
     */
    private int sunriseSeconds, sunsetSeconds;

    @Override protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.fragment_light_night_vision_schedule);
        setTitle(R.string.light_night_vision_schedule);

        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.loadDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
                @Override public void onDevice(DeviceItem item) {
                    if (item != null) {
                        device = item;
                        // Views are bound before refreshTimes, which writes into them, and before
                        // the status query.
                        initViews();
                        refreshTimes();
                        fetchDeviceInfo();
                    } else {
                        finish();
                    }
                }
            });
        }

    }

    protected void initViews() {
        sunriseScheduleItem = findViewById(R.id.sunrise_schedule_item);

        sunriseTimeText = (TextView) findViewById(R.id.sunrise_time);
        sunsetTimeText = (TextView) findViewById(R.id.sunset_time);

        sunriseScheduleItem.setOnClickListener(this);

    }

    protected void refreshTimes() {
        sunriseTime = device.sunrise;
        sunsetTime = device.sunset;

        if (sunsetTime == null || sunsetTime.equals("")) {
            sunsetSeconds = 0;
        } else {
            // Expects "H:MM" or "HH:MM": "06:30" gives 6 * 3600 + 30 * 60 = 23400. A value without
            // a colon or with non-digits throws here, with no catch in this method.
            String[] times = sunsetTime.split(":");
            int hourSeconds = Integer.valueOf(times[0]) * 60 * 60;
            int minuteSeconds = Integer.valueOf(times[1]) * 60;

            sunsetSeconds = hourSeconds + minuteSeconds;
        }
        if (sunriseTime == null || sunriseTime.equals("")) {
            sunriseSeconds = 0;
        } else {
            String[] times = sunriseTime.split(":");
            int hourSeconds = Integer.valueOf(times[0]) * 60 * 60;
            int minuteSeconds = Integer.valueOf(times[1]) * 60;
            sunriseSeconds = hourSeconds + minuteSeconds;
        }
        // Builds a ScheduleData with the sunrise seconds as off time and the sunset seconds as on
        // time, and lets it format both labels.
        ScheduleData data = new ScheduleData();
        data.setOffSeconds(sunriseSeconds);
        data.setOnSeconds(sunsetSeconds);
        sunsetTimeText.setText(data.timeToString(true, false));
        sunriseTimeText.setText(data.timeToString(false, false));
    }

    private void fetchDeviceInfo() {
        loadingDialog = DialogUtils.showLoadingDialog(this);
        // The back key only closes the dialog; the query goes on, and because the field is not
        // cleared, DeviceInfoListener still runs when it answers.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        DeviceApi.queryDevicesByIds(device.physical_id, new DeviceInfoListener());
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sunrise_schedule_item: {
            // Passes the device and both second counts under these keys; the set activity returns
            // its ScheduleData as "result", handled in onActivityResult for request code 2.
            Intent intent = new Intent(this, LightNightVisionScheduleSetActivity.class);
            intent.putExtra("extra_device_id", device);
            intent.putExtra("sunrise_time", sunsetSeconds);//日出
            intent.putExtra("sunset_time", sunriseSeconds);//日落
            startActivityForResult(intent, 2);
        }
            break;
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            try {
                // A bad cast, a null result or an unparsable formatted time lands in the catch,
                // leaving the fields already written in place.
                ScheduleData scheduleData = (ScheduleData) data.getSerializableExtra("result");
                sunriseTimeText.setText(scheduleData.timeToString(true, false));
                sunsetTimeText.setText(scheduleData.timeToString(false, false));
                // Turns the result back into time strings, then recomputes the seconds with the
                // same parsing as refreshTimes.
                sunsetTime = ScheduleUtil.formatTime(scheduleData.getOffSeconds());
                sunriseTime = ScheduleUtil.formatTime(scheduleData.getOnSeconds());

                if (sunsetTime == null || sunsetTime.equals("")) {
                    sunsetSeconds = 0;
                } else {
                    String[] times = sunsetTime.split(":");
                    int hourSeconds = Integer.valueOf(times[0]) * 60 * 60;
                    int minuteSeconds = Integer.valueOf(times[1]) * 60;

                    sunsetSeconds = hourSeconds + minuteSeconds;
                }
                if (sunriseTime == null || sunriseTime.equals("")) {
                    sunriseSeconds = 0;
                } else {
                    String[] times = sunriseTime.split(":");
                    int hourSeconds = Integer.valueOf(times[0]) * 60 * 60;
                    int minuteSeconds = Integer.valueOf(times[1]) * 60;
                    sunriseSeconds = hourSeconds + minuteSeconds;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class DeviceInfoListener implements HttpRequestManager.ResultCallback {
        @Override public void onHttpResult(int errorCode, JSONObject jsonResult) {
            // Clears the field after dismissing, so a repeat call skips this step.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (ErrorCodes.isSuccessCode(errorCode)) {
                try {
                    // Only the first entry of "data" is read.
                    JSONObject status = jsonResult.getJSONArray("data").getJSONObject(0);
                    device.fromJsonObj(status);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when parsing fails, so the labels show whatever device holds.
                    refreshTimes();
                }
            } else {
                // On an error code the earlier labels stay and only a toast shows.
                showToast(ErrorCodes.getErrorMessage(errorCode));
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

}

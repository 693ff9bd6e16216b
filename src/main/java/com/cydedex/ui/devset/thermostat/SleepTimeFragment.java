/*
 * Lets the user pick a start and an end time of day with one TimePicker and saves them to the
 * device as an "HH:mm-HH:mm" range. The range is saved as backlight_time when the request type is
 * 2 and as sleep_time otherwise. Both times are held as minutes since midnight in startMinutes and
 * endMinutes. The From and To rows choose which of the two the picker edits, and each picker
 * change is written straight into that field. The stored range is parsed into those fields when
 * the screen opens; the toolbar's right button sends the rebuilt range, updates deviceItem on
 * success and hands the range back to the caller as the "result_time" extra.
 */
package com.cydedex.ui.devset.thermostat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class SleepTimeFragment extends CustomToolbarFragment implements View.OnClickListener {

    /**
     * Read from the "device_item" argument; its sleep_time or backlight_time supplies the first
     * range shown and receives the saved one.
     */
    private DeviceItem deviceItem;

    /**
     * Packs the device and the request type into the arguments; type 2 edits the backlight time,
     * and any other value edits the sleep time.
     */
    public static SleepTimeFragment newInstance(DeviceItem deviceItem, int requestTime) {
        SleepTimeFragment fragment = new SleepTimeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putInt("request_time", requestTime);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        // The field initializer of requestType has already run by now, so a missing "request_time"
        // argument leaves it at 1.
        requestType = getIntArg("request_time", requestType);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_z_smart_sleep_time, null);
    }

    private TextTextItemView fromItemView;
    private TextView fromValueView;
    private TextTextItemView toItemView;
    private TextView toValueView;
    /**
     * One picker serves both rows; selectedType decides which field its changes update.
     */
    private TimePicker timePicker;

    private int requestType = 1;
    private static final int MIN_IN_DAY = 24 * 60;
    /**
     * Minutes since midnight, 0 to 1439 when set from the picker; the defaults of 0 and 1440
     * (24*60) hold only until a stored range replaces them.
     */
    private int startMinutes = 0;
    private int endMinutes = MIN_IN_DAY;

    @Override
    protected void initViews() {
        timePicker = (TimePicker) findView(R.id.time_picker);

        fromItemView = (TextTextItemView) findView(R.id.item_from);
        fromValueView = fromItemView.getValueView();

        toItemView = (TextTextItemView) findView(R.id.item_to);
        toValueView = toItemView.getValueView();
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        // The title follows the same choice as storedRange and submitTime: 2 picks the backlight
        // title, and every other value picks the sleep title.
        if (requestType == 1) {
            setTitleRes(R.string.txt_thermostat_sleep_time);
        } else if (requestType == 2) {
            setTitleRes(R.string.txt_thermostat_back_light_adjust_low_bright_time_title);
        } else {
            setTitleRes(R.string.txt_thermostat_sleep_time);
        }

        timePicker.setOnTimeChangedListener(timeChangedListener);
        fromItemView.setOnClickListener(this);
        toItemView.setOnClickListener(this);

        // Must run after the listeners and the value views are set up, because it moves the picker
        // and fills both value texts.
        showStoredTimes();
    }

    private void showStoredTimes() {
        // A result of -1 means no stored range, so the default stays; for example, "22:30-06:00"
        // sets startMinutes to 1350 and endMinutes to 360.
        int storedStart = parseStartMinutes();
        int storedEnd = parseEndMinutes();
        if (storedStart != -1) {
            startMinutes = storedStart;
        }
        if (storedEnd != -1) {
            endMinutes = storedEnd;
        }

        // Opens with From selected, which moves the picker to the start time; the To text is then
        // filled with update=false so the picker keeps showing the start time.
        selectType(FLAG_FROM);
        updateDisplay(endMinutes, TYPE_TO, false);
    }

    @Override
    public void onDestroyView() {
        // Removing the listener keeps late picker callbacks from writing into the fields or the
        // value views while the view is torn down.
        timePicker.setOnTimeChangedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_from:
                selectType(FLAG_FROM);
                break;

            case R.id.item_to:
                selectType(FLAG_TO);
                break;

            default:
                break;
        }
    }

    /**
     * Which endpoint the picker edits; selectType sets it and the picker listener reads it.
     */
    private static final int FLAG_FROM = 0;
    private static final int FLAG_TO = 1;
    private int selectedType;

    /**
     * Highlights the chosen row with a background and accent text, greys the other, then moves the
     * picker to that row's minutes. selectedType is assigned first because moving the picker can
     * trigger the time-changed listener, and that listener files the change under selectedType.
     */
    private void selectType(int type) {
        this.selectedType = type;
        switch (type) {
            case FLAG_FROM:
                fromItemView.setBgColor(0xFFCCCCCC);
                toItemView.setBgColor(0xFFFFFFFF);
                fromValueView.setTextColor(getResources().getColor(R.color.color_accent));
                toValueView.setTextColor(getResources().getColor(R.color.text_color_gray));
                showTimeAndUpdate(startMinutes, selectedType);
                break;

            case FLAG_TO:
                toItemView.setBgColor(0xFFCCCCCC);
                fromItemView.setBgColor(0xFFFFFFFF);
                fromValueView.setTextColor(getResources().getColor(R.color.text_color_gray));
                toValueView.setTextColor(getResources().getColor(R.color.color_accent));
                showTimeAndUpdate(endMinutes, selectedType);
                break;

            default:
                break;
        }
    }

    /**
     * Shares the value 1 with FLAG_TO; updateDisplay treats every value other than FLAG_FROM as
     * the To row.
     */
    private static final int TYPE_TO = 1;

    private void showTimeAndUpdate(int time, int type) {
        updateDisplay(time, type, true);
    }

    /**
     * Splits the minutes into an hour and a minute (1350 gives 22 and 30) and writes the row text
     * through the scene_schedule_time_format pattern, using formatTime and getAmPm ("10:30" with
     * the pm string); update=false leaves the picker as it is.
     */
    private void updateDisplay(int time, int typeTime, boolean update) {

        Logger.debug("time = " + time + " -- mTypeTime = " + typeTime);

        int hour = time / 60;
        int minute = time - 60 * hour;

        if (update) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        if (typeTime == FLAG_FROM) { // from_time
            fromValueView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hour, minute), getAmPm(hour)));
        } else {
            toValueView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hour, minute), getAmPm(hour)));
        }
    }

    /**
     * Stores each picker change as hour*60+minute in the field of the selected row and refreshes
     * that row's text, and does nothing unless isStateActive() holds.
     */
    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
            if (isStateActive()) {
                switch (selectedType) {
                    case FLAG_FROM:
                        startMinutes = hour * 60 + minute;
                        fromValueView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hour, minute), getAmPm(hour)));
                        break;

                    case FLAG_TO:
                        endMinutes = hour * 60 + minute;
                        toValueView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hour, minute), getAmPm(hour)));
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private void submitTime() {
        // Equal start and end, for example both 0, is refused with a toast before any request or
        // loading dialog.
        if (startMinutes == endMinutes) {
            ResourceHelper.showShortToastRes(R.string.tip_scene_mode_time_not_in_two_day);
        } else {
            progressDialog = DialogUtils.showLoadingDialog(activity);
            // The key follows storedRange, "backlight_time" for type 2 and "sleep_time" otherwise,
            // so the saved string lands in the same field it was read from.
            String key = null;
            if (requestType == 1) { // sleep time
                key = "sleep_time";
            } else if (requestType == 2) {
                key = "backlight_time";
            } else {
                key = "sleep_time";
            }
            final String timeStr = buildTimeRange();
            final String paramKey = key;
            DeviceApi.setDeviceParam(deviceItem, paramKey, timeStr, new HttpCallbacks.ResultCallback() {

                @Override
                public void onResult(int status) {

                    // Runs when the request finishes; the loading dialog is dismissed first on
                    // every outcome.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // On success the range goes into the matching deviceItem field,
                    // setShareOnLocal is called with the key and -1, and the range is handed back
                    // as "result_time" before leaving the screen.
                    if (ErrorCodes.isSuccessCode(status)) {
                        if (requestType == 2) {
                            deviceItem.backlight_time = timeStr;
                        } else {
                            deviceItem.sleep_time = timeStr;
                        }
                        DeviceManager.getInstance().setShareOnLocal(deviceItem, paramKey, -1);
                        Intent data = new Intent();
                        data.putExtra("result_time", timeStr);
                        setResultWithIntent(Activity.RESULT_OK, data);
                        goBack();
                    } else if (status == 100500034) {
                        DialogUtils.showResAlertWithListener(getActivity(), R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule, R.string.txt_confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        dialogInterface.dismiss();
                                        break;
                                }
                            }
                        });
                    } else {
                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                    }
                }
            });
        }
    }

    /**
     * Hours 12 to 23 get the pm string, and hours 0 to 11 get the am string.
     */
    public String getAmPm(int hour){
        if ( hour >= 12){
            return ResourceHelper.getString(R.string.pm);
        }else {
            return ResourceHelper.getString(R.string.am);
        }
    }
    /**
     * Builds twelve-hour text for the row views. Hours 13 to 23 lose 12 (22:30 gives "10:30"),
     * while 12 and 0 stay as they are ("12:00", "00:05"), and both hour and minute are padded to
     * two digits.
     */
    public String formatTime(int hour, int minute) {
        if ( hour >= 12){
            if (hour > 12){
                hour -= 12;
            }
            return (hour<10 ? "0" + hour : hour)+":"+(minute<10 ? "0"+minute : minute);
        }else {
            if (hour == 0){
                hour = 0;
            }
            return (hour<10 ? "0" + hour : hour)+":"+(minute<10 ? "0"+minute : minute);
        }
    }

    /**
     * Expects the stored range as "HH:mm-HH:mm" and reads the part before "-"; "22:30-06:00" gives 1350.
     * Returns -1 when deviceItem or the stored range is null or empty.
     */
    private int parseStartMinutes() {
        int res = -1;
        if (deviceItem != null && !TextUtils.isEmpty(storedRange())) {
            String[] times = storedRange().split("-");
            if (times != null) {
                String time = times[0];
                String[] hour_minute = time.split(":");
                if (hour_minute != null) {
                    int hour = Integer.valueOf(hour_minute[0]);
                    int minute = Integer.valueOf(hour_minute[1]);
                    res = hour * 60 + minute;
                }
            }
        }

        return res;
    }

    /**
     * Works like parseStartMinutes but reads the part after "-", so "22:30-06:00" gives 360; it
     * also returns -1 when deviceItem or the stored range is null or empty.
     */
    private int parseEndMinutes() {
        int res = -1;
        if (deviceItem != null && !TextUtils.isEmpty(storedRange())) {
            String[] times = storedRange().split("-");
            if (times != null) {
                String time = times[1];
                String[] hour_minute = time.split(":");
                if (hour_minute != null) {
                    int hour = Integer.valueOf(hour_minute[0]);
                    int minute = Integer.valueOf(hour_minute[1]);
                    res = hour * 60 + minute;
                }
            }
        }

        return res;
    }

    /**
     * The caller must check deviceItem for null first, as both parse methods do.
     */
    private String storedRange() {
        return requestType == 2 ? deviceItem.backlight_time : deviceItem.sleep_time;
    }

    /**
     * Builds the string that is sent to the device and returned to the caller; for example, start
     * 1350 and end 360 give "22:30-06:00".
     */
    private String buildTimeRange() {
        return formatHourMinute(startMinutes / 60, startMinutes % 60) +
                "-" + formatHourMinute(endMinutes / 60, endMinutes % 60);
    }

    /**
     * Writes a 24-hour time with two-digit hour and minute, such as "06:00" or "22:30", whichever
     * branch is taken.
     */
    private String formatHourMinute(int hour, int minute) {

        return hour >= 12 ? (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute)
                : (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
    }

    /**
     * Loading dialog shown by submitTime; the result callback dismisses it and sets it back to
     * null.
     */
    private Dialog progressDialog;

    @Override
    protected void onLeftClick() {
        goBack();
    }

    /**
     * The toolbar's right button sends the range, while the left button only goes back and sets no
     * result.
     */
    @Override
    protected void onRightClick() {
        submitTime();
    }

}

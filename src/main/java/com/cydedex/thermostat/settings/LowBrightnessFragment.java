/*
 * Lets the user turn a device's low-brightness backlight mode on or off and choose the start and
 * end of its window on two sets of 12-hour wheels. The DeviceItem passed in the arguments supplies
 * the current switch state and a 24-hour "H:mm-H:mm" string, which initTimeValues converts into
 * wheel positions before initViews fills and positions the wheels. Every wheel change rebuilds the
 * label for its side from all three wheels on that side. Toggling the switch sends the new state
 * to the device at once. Save turns the wheels back into a 24-hour string, sends it, and after the
 * server accepts it writes the device locally and closes the screen.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Low Brightness Time
 */

public class LowBrightnessFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextView titleView, saveButton;
    private TextTextItemView fromItem, toItem, switchItem;
    private WheelView fromHourWheel, fromMinuteWheel, fromPeriodWheel, toHourWheel,
            toMinuteWheel, toPeriodWheel, fromLeftWheel, fromRightWheel, toLeftWheel, toRightWheel;
    private LinearLayout fromLayout, toLayout;

    /**
     * Each wheel position is an index into these lists: hours holds "1" to "12", minutes "00" to
     * "59", periods "AM" and "PM", and blanks twelve single spaces for the side wheels.
     */
    private List<String> hours, minutes, periods, blanks;
    /**
     * The from/to hour fields hold a 12-hour value from 1 to 12, and the period fields hold 0 for
     * AM and 1 for PM. initTimeValues fills them before the wheels are set.
     */
    private int fromMinute, toMinute, fromHour, fromPeriod = 0, toHour, toPeriod = 0;
    /**
     * The same DeviceItem object is changed in place: backlight_switch and backlight_time are
     * updated here and then passed to writeDevice.
     */
    private DeviceItem device;
    /**
     * Created by the first request that DeviceApi accepts; each callback dismisses it if it is
     * still showing.
     */
    Dialog loadingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Every later method reads this device without a null check, so the caller must put a
        // DeviceItem under "device_item".
        device = ((DeviceItem) getSerializableArg("device_item"));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.fragment_low_brightness, null);
        return view;
    }

    @Override
    protected void initData(Bundle instanceBundle) {
        setTitleText("Low Brightness Time");
    }

    @Override
    protected void initViews() {
        titleView = findView(R.id.common_toolbar_title);
        titleView.setText("Low Brightness Time");
        fromItem = findView(R.id.tti_low_brightness_from);
        toItem = findView(R.id.tti_low_brightness_to);
        fromItem.setOnClickListener(this);
        toItem.setOnClickListener(this);
        fromLayout = findView(R.id.ll_from);
        fromHourWheel = findView(R.id.wheelview_hour);
        fromMinuteWheel = findView(R.id.wheelview_min);
        fromPeriodWheel = findView(R.id.wheelview);
        fromPeriodWheel.setCyclic(false);

        toLayout = findView(R.id.ll_to);
        toHourWheel = findView(R.id.wheelview_hour_to);
        toMinuteWheel = findView(R.id.wheelview_min_to);
        toPeriodWheel = findView(R.id.wheelview_to);
        toPeriodWheel.setCyclic(false);

        fromLeftWheel = findView(R.id.wheelview_from_left);
        fromRightWheel = findView(R.id.wheelview_from_right);

        toLeftWheel = findView(R.id.wheelview_to_left);
        toRightWheel = findView(R.id.wheelview_to_right);
        switchItem = findView(R.id.tti_low_brightness_swith);
        // A state of 0 means the backlight mode is off; in that case the from picker starts hidden
        // and both labels are greyed below.
        switchItem.getLoadingSwitchView().setState(device.backlight_switch);
        saveButton = findView(R.id.text_save);
        saveButton.setOnClickListener(this);
        if (device.backlight_switch == 0){
            fromLayout.setVisibility(View.GONE);
        }
        // When the switch turns off, both pickers are hidden and both labels greyed; when it turns
        // on, only the from picker opens. The new state is stored on the device before the request
        // so the guards in onClick see it at once. switchBacklight puts the old state back if the
        // server rejects the change.
        switchItem.getLoadingSwitchView().setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int currentState) {

                Logger.d("morgan", "currentState=: " + currentState);
                if (currentState == 0) {

                    fromLayout.setVisibility(View.GONE);
                    toLayout.setVisibility(View.GONE);
                    fromItem.getValueView().setTextColor(getResources().getColor(R.color.gray));
                    toItem.getValueView().setTextColor(getResources().getColor(R.color.gray));
                } else {
                    fromLayout.setVisibility(View.VISIBLE);
                    fromItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                }
                device.backlight_switch = currentState;
                switchBacklight(currentState);
            }
        });
        // Must run before any adapter is set, because it creates the lists and the from/to values
        // that the setCurrentItem calls below use.
        initTimeValues();
        //设置小时数据
        fromHourWheel.setAdapter(new ArrayWheelAdapter<String>(hours)); //设置显示数据
        // Each listener joins the selected index with the current positions of the other two
        // wheels on the same side, so the label always shows all three.
        fromHourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                fromItem.setValueText(hours.get(index) + ":" +
                        minutes.get(fromMinuteWheel.getCurrentItem()) + periods.get(fromPeriodWheel.getCurrentItem()));
            }
        });

        // The index is the hour minus one because the list starts at "1"; for example, fromHour 10
        // selects index 9, which shows "10".
        fromHourWheel.setCurrentItem(fromHour - 1);//初始化时显示的数据

        toHourWheel.setAdapter(new ArrayWheelAdapter<String>(hours)); //设置显示数据
        toHourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                toItem.setValueText(hours.get(index) + ":" +
                        minutes.get(toMinuteWheel.getCurrentItem()) + periods.get(toPeriodWheel.getCurrentItem()));
            }
        });
        toHourWheel.setCurrentItem(toHour - 1);//初始化时显示的数据
        //设置分钟数据
        fromMinuteWheel.setAdapter(new ArrayWheelAdapter<String>(minutes)); //设置显示数据
        fromMinuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                fromItem.setValueText(hours.get(fromHourWheel.getCurrentItem()) + ":" +
                        minutes.get(index) + periods.get(fromPeriodWheel.getCurrentItem()));
            }
        });
        // The minute list starts at "00", so the minute value is also its index.
        fromMinuteWheel.setCurrentItem(fromMinute);//初始化时显示的数据

        toMinuteWheel.setAdapter(new ArrayWheelAdapter<String>(minutes)); //设置显示数据
        toMinuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                toItem.setValueText(hours.get(toHourWheel.getCurrentItem()) + ":" +
                        minutes.get(index) + periods.get(toPeriodWheel.getCurrentItem()));
            }
        });
        toMinuteWheel.setCurrentItem(toMinute);//初始化时显示的数据

        //设置period数据
        fromPeriodWheel.setAdapter(new ArrayWheelAdapter<String>(periods)); //设置显示数据
        fromPeriodWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {

                fromItem.setValueText(hours.get(fromHourWheel.getCurrentItem()) + ":" +
                        minutes.get(fromMinuteWheel.getCurrentItem()) + periods.get((index)));
            }
        });

        // The period value doubles as its index: 0 selects "AM" and 1 selects "PM".
        fromPeriodWheel.setCurrentItem(fromPeriod);//初始化时显示的数据

        toPeriodWheel.setAdapter(new ArrayWheelAdapter<String>(periods)); //设置显示数据
        toPeriodWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {

                toItem.setValueText(hours.get(toHourWheel.getCurrentItem()) + ":" +
                        minutes.get(toMinuteWheel.getCurrentItem()) + periods.get(index));
            }
        });
        toPeriodWheel.setCurrentItem(toPeriod);//初始化时显示的数据


        // These wheels only show spaces and are not cyclic, so they scroll as fillers beside the
        // real wheels.
        fromLeftWheel.setAdapter(new ArrayWheelAdapter<String>(blanks));
        fromLeftWheel.setCyclic(false);
        fromRightWheel.setAdapter(new ArrayWheelAdapter<String>(blanks));
        fromRightWheel.setCyclic(false);

        toLeftWheel.setAdapter(new ArrayWheelAdapter<String>(blanks));
        toLeftWheel.setCyclic(false);
        toRightWheel.setAdapter(new ArrayWheelAdapter<String>(blanks));
        toRightWheel.setCyclic(false);

        // Writes both labels from the wheels' starting positions, so the loaded times show before
        // any wheel is touched.
        updateTimeText(0);
        updateTimeText(1);

        // With the switch on, the from label is highlighted because the from picker is the one
        // open; with it off, both labels are grey.
        if (device.backlight_switch == 1) {
            fromItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
            toItem.getValueView().setTextColor(getResources().getColor(R.color.gray));
        } else {
            fromItem.getValueView().setTextColor(getResources().getColor(R.color.gray));
            toItem.getValueView().setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Builds the wheel lists and turns the device's 24-hour string into 12-hour values. For
     * example, "22:00-7:05" gives 10:00 with period 1 (PM) for the from side and 7:05 with period
     * 0 (AM) for the to side. Hour 0 becomes 12 AM, hour 12 stays 12 with PM, and hour 24 becomes
     * 12 AM. An empty or null string gives the default of 10:00 PM to 7:00 AM.
     */
    private void initTimeValues() {
        hours = new ArrayList<>();
        blanks = new ArrayList<>();
        // The loop runs for 1 to 12, so both lists get exactly twelve entries and line up with
        // hour indexes 0 to 11.
        for (int i = 1; i < 13; i++) {
            hours.add(i + "");
            blanks.add(" ");
        }
        minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Pads single digits so that 5 becomes "05", matching the way minutes are displayed
            // and sent.
            if (i < 10) {
                minutes.add("0" + i);
            } else {
                minutes.add(i + "");
            }
        }

        periods = new ArrayList<>();
        periods.add("AM");
        periods.add("PM");

        // backlight_time has the form "H:mm-H:mm" in 24-hour time
        String backlight_time = device.backlight_time;
        Log.e("morgan", "initDate: " + backlight_time);
        if (!TextUtils.isEmpty(backlight_time)) {
            // The string needs a "-" with a colon on each side. A part without a colon throws
            // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException
            // from parseInt.
            String[] timeArray = backlight_time.split("-");
            String[] fromTime = timeArray[0].split(":");
            fromHour = Integer.parseInt(fromTime[0]);
            fromMinute = Integer.parseInt(fromTime[1]);
            // A from hour of 24 is shown as 12:00 AM, and its minute is set to 0 as well.
            if (fromHour == 24) {
                fromHour = 12;
                fromMinute = 0;
                fromPeriod = 0;
            } else if (fromHour > 12) {
                fromPeriod = 1;
                fromHour = fromHour - 12;
            } else if (fromHour == 12) {
                fromPeriod = 1;
            } else if (fromHour == 0) {
                fromHour = 12;
                fromPeriod = 0;
            } else {
                fromPeriod = 0;
            }

            String[] toTime = timeArray[1].split(":");
            toHour = Integer.parseInt(toTime[0]);
            toMinute = Integer.parseInt(toTime[1]);
            if (toHour == 24) {
                toPeriod = 0;
                toHour = 12;
            } else if (toHour > 12) {
                toPeriod = 1;
                toHour = toHour - 12;
            } else if (toHour == 12) {
                toPeriod = 1;
            } else if (toHour == 0) {
                toHour = 12;
                toPeriod = 0;
            } else {
                toPeriod = 0;
            }
        } else {

            // Default window when the device has no stored time: from 10:00 PM to 7:00 AM.
            fromHour = 10;
            fromMinute = 0;
            fromPeriod = 1; // 0 AM, 1 PM
            toHour = 7;
            toMinute = 0;
            toPeriod = 0;
        }
    }

    /**
     * Position 0 updates the from label and any other value updates the to label. The text has no
     * space before the period, as in "10:00PM".
     */
    private void updateTimeText(int position) {
        if (position == 0) {
            fromItem.setValueText(hours.get(fromHourWheel.getCurrentItem()) + ":" +
                    minutes.get(fromMinuteWheel.getCurrentItem()) + periods.get(fromPeriodWheel.getCurrentItem()));
        } else {
            toItem.setValueText(hours.get(toHourWheel.getCurrentItem()) + ":" +
                    minutes.get(toMinuteWheel.getCurrentItem()) + periods.get(toPeriodWheel.getCurrentItem()));
        }

    }

    /**
     * Returns an empty string when the hour, minute and period wheels on both sides all match;
     * saveBacklightTime then sends nothing. Otherwise it converts each side to 24-hour time: PM
     * adds 12 except for 12 PM, which stays 12, and 12 AM becomes 0. For example, 12:30 AM to
     * 12:15 PM gives "0:30-12:15".
     */
    private String buildBacklightTime() {
        String time = "";
        if (fromHourWheel.getCurrentItem() == toHourWheel.getCurrentItem() &&
                fromMinuteWheel.getCurrentItem() == toMinuteWheel.getCurrentItem() &&
                fromPeriodWheel.getCurrentItem() == toPeriodWheel.getCurrentItem()) {

        } else {
            // The hour is read from the list text and not from the index, so index 11 gives 12.
            int fromHourInt = Integer.parseInt(hours.get(fromHourWheel.getCurrentItem()));
            String fromMinuteString = minutes.get(fromMinuteWheel.getCurrentItem());
            if (periods.get(fromPeriodWheel.getCurrentItem()).equals("PM")) {

                if (fromHourInt != 12) {
                    fromHourInt = fromHourInt + 12;
                }
            } else {
                if (periods.get(fromPeriodWheel.getCurrentItem()).equals("AM")) {
                    if (fromHourInt == 12) {
                        fromHourInt = 0;
                    }

                }
            }

            int toHourInt = Integer.parseInt(hours.get(toHourWheel.getCurrentItem()));
            String toMinuteString = minutes.get(toMinuteWheel.getCurrentItem());
            if (periods.get(toPeriodWheel.getCurrentItem()).equals("PM")) {

                if (toHourInt != 12) {
                    toHourInt = toHourInt + 12;
                }
            } else {
                if (periods.get(toPeriodWheel.getCurrentItem()).equals("AM")) {
                    if (toHourInt == 12) {
                        toHourInt = 0;
                    }
                }
            }

            // Hours are unpadded and minutes padded. For example, 10:00 PM to 7:05 AM gives
            // "22:00-7:05", the same shape initTimeValues parses.
            time = fromHourInt + ":" + fromMinuteString + "-" + toHourInt + ":" + toMinuteString;
            Logger.d("morgan", "----time:" + time);
        }

        return time;
    }

    /**
     * Saving and opening either picker only work while the switch is on; with it off these clicks
     * do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_save:
                if (device.backlight_switch != 0) {
                    saveBacklightTime(buildBacklightTime());
                }
                break;
            case R.id.tti_low_brightness_from:
                if (device.backlight_switch != 0) {
                    // Only one picker is open at a time, and the highlighted label shows which
                    // side is being edited.
                    fromLayout.setVisibility(View.VISIBLE);
                    toLayout.setVisibility(View.GONE);
                    fromItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                    toItem.getValueView().setTextColor(getResources().getColor(R.color.gray));
                }
                break;
            case R.id.tti_low_brightness_to:

                if (device.backlight_switch != 0) {
                    fromLayout.setVisibility(View.GONE);
                    toLayout.setVisibility(View.VISIBLE);

                    fromItem.getValueView().setTextColor(getResources().getColor(R.color.gray));
                    toItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                }
                break;
        }
    }

    /**
     * DeviceApi returns true when it has started the request, and only then is the loading dialog
     * created. On success the state is stored and written with mode 0, so the screen stays open.
     * On failure a toast appears, the device gets the opposite of the requested state, and the
     * switch view is set back to match it.
     */
    private void switchBacklight(final int state) {

        if (DeviceApi.setBacklightSwitch(device.physical_id, device.device_type, state, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errorCode) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(errorCode)) {
                    Logger.d("morgan", "---result-ok-" + errorCode);
                    device.backlight_switch = state;
                    writeDevice(device, 0);
                } else {
                    Logger.d("morgan", "---result--fail-" + errorCode);
                    ResourceHelper.showCenteredToast("set Low Brightness fail");
                    // For example, a failed request to turn on (1) stores 0 again.
                    device.backlight_switch = state == 0 ? 1 : 0;
                    switchItem.getLoadingSwitchView().setSwitchState(device.backlight_switch);
                }
            }
        })) {
            if (loadingDialog == null)
                loadingDialog = DialogUtils.showLoadingDialog(getContext());
        }
    }

    /**
     * An empty time means the from and to times are equal, so nothing is sent and nothing is
     * shown. On success the new string is stored and written with mode 1, which closes the screen.
     * A failure is only logged, and the wheels keep their values.
     */
    private void saveBacklightTime(final String time) {
        if (!TextUtils.isEmpty(time)) {
            if (DeviceApi.setBacklightTime(device.physical_id, device.device_type, time, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int errorCode) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (ErrorCodes.isSuccessCode(errorCode)) {
                        Logger.d("morgan", "---result-ok-" + errorCode);
                        device.backlight_time = time;
                        writeDevice(device, 1);

                    } else {
                        Logger.d("morgan", "---result--fail-" + errorCode);
                    }
                }
            })) {
                if (loadingDialog == null)
                    loadingDialog = DialogUtils.showLoadingDialog(getContext());
            }
        }

    }

    /**
     * Stores the device through DeviceManager. On success it posts an EventMessage with code 8
     * that carries the device. A mode above 0 then leaves the screen, so a save closes it while a
     * switch toggle (mode 0) does not. A failed write shows a toast and stays on the screen.
     */
    private void writeDevice(final DeviceItem deviceItem, final int mode) {
        DeviceManager.getInstance().updateDevice(deviceItem, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errorcode) {
                if (ErrorCodes.isSuccessCode(errorcode)) {
                    Logger.d("morgan", "---write-datebase-success-" + errorcode);


                    PermissionEventBus.post(new EventMessage(8, deviceItem));
                    if (mode > 0) {

                        goBack();
                    }

                } else {
                    ResourceHelper.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }

}

/*
 * Lets the user set a turn-off and a turn-on time of day with one shared time picker, storing both
 * in a ScheduleData. newInstance packs the device item, a type and sunrise and sunset times in
 * seconds into the arguments, which onCreate unpacks. initData seeds the off time from sunrise and
 * the on time from sunset. Tapping either row switches which entry the picker edits, and picker
 * changes are routed by selectedTimeMode into the schedule and that row's label; callers read the
 * result through getSchedule.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

@SuppressLint("ValidFragment")
public class LightScheduleFragment extends SwipeBackFragment implements View.OnClickListener {
    protected List<List<TimeSliceItem>> timeSlices = null;
    protected int type;

    private TextView offTimeText;
    private TextView onTimeText;
    private CustomTimePicker timePicker;

    private View turnOffItem;
    private View turnOnItem;

    protected DeviceItem deviceItem;

    protected ScheduleData schedule = new ScheduleData();
    private int sunRiseTime;
    private int sunSetTime;

    // 0 while editing the turn-off time, 1 for the turn-on time, -1 for none
    private int selectedTimeMode = -1;
    /**
     * Values travel in the arguments Bundle so they are restored with the fragment; onCreate reads
     * them back with 0 as the default.
     */
    static public LightScheduleFragment newInstance(int type, DeviceItem item, int sunRiseTime, int sunSetTime) {
        LightScheduleFragment fragment = new LightScheduleFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        args.putInt("type", type);
        args.putInt("sun_rise_time", sunRiseTime);
        args.putInt("sun_set_time", sunSetTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntArg("type", 0);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        sunRiseTime = getIntArg("sun_rise_time", 0);
        sunSetTime = getIntArg("sun_set_time", 0);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_light_night_vision_schedule_set, null);
        return view;
    }

    @Override
    protected void initViews() {
        // Gives the schedule a zero time slice before any of its times are set.
        schedule.time = new TimeSliceItem(0L, 0L);
        turnOffItem = findView(R.id.item_turn_off);
        turnOnItem = findView(R.id.item_turn_on);
        offTimeText = (TextView) findView(R.id.tv_turn_off);
        onTimeText = (TextView) findView(R.id.tv_turn_on);
        timePicker = (CustomTimePicker) findView(R.id.time_picker);
        turnOffItem.setOnClickListener(this);
        turnOnItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.light_night_vision_schedule);
        // Starts with the turn-off row selected, so selectedTimeMode is 0 once initData finishes.
        selectTimeEntry(schedule.getOffSeconds(), true);
        timePicker.setOnTimePickerChangedListener(timeChangedListener);

        schedule.setOffSeconds(sunRiseTime);
        TimeOfDay time =  TimeOfDay.fromSeconds(sunRiseTime);
        timePicker.setCurrentTime(time.hour(), time.minute());
        offTimeText.setText(schedule.timeToString(true, false));

        schedule.setOnSeconds(sunSetTime);
        time =  TimeOfDay.fromSeconds(sunRiseTime);
        timePicker.setCurrentTime(time.hour(), time.minute());
        onTimeText.setText(schedule.timeToString(false, false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_turn_off:
                selectTimeEntry(schedule.getOffSeconds(), true);
                break;
            case R.id.item_turn_on:
                selectTimeEntry(schedule.getOnSeconds(), false);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the requested entry is already selected. Otherwise the mode is -1 while
     * the picker moves to the stored time, so if setCurrentTime reports a change, onTimeChanged
     * ignores it instead of overwriting an entry; the new mode is set only afterwards.
     */
    private void selectTimeEntry(int secondsOfDay, boolean isTurnOff) {
        int timeMode = (isTurnOff? 0 : 1);
        if (selectedTimeMode != timeMode) {
            selectedTimeMode = -1;

            final TimeOfDay time = TimeOfDay.fromSeconds(secondsOfDay);
            offTimeText.setSelected(isTurnOff);
            onTimeText.setSelected(isTurnOff ? false : true);
            timePicker.setCurrentTime(time.hour(), time.minute());

            selectedTimeMode = timeMode;
        }
    }

    /**
     * Writes the picked hour and minute into whichever entry selectedTimeMode names and refreshes
     * that row's label; at -1 nothing is stored.
     */
    final CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {
        @Override
        public void onTimeChanged(CustomTimePicker view, int hour, int minute) {
            if (selectedTimeMode == 0) {
                schedule.setOffTime(hour, minute);
                offTimeText.setText(schedule.timeToString(true, false));
            } else if (selectedTimeMode == 1) {
                schedule.setOnTime(hour, minute);
                onTimeText.setText(schedule.timeToString(false, false));
            }
        }
    };

    /**
     * Returns the fragment's own ScheduleData object, so later picker changes still show in it.
     */
    public ScheduleData getSchedule() {
        return schedule;
    }
}

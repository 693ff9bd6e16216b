/*
 * Lets the user edit a schedule's start time and the weekdays it repeats on, then returns both to
 * the caller. The start time arrives as 24-hour "H:M" text under "start_time". It is split into a
 * 12-hour hour and an AM/PM section for MultiTimeView, and picking a time rebuilds the 24-hour
 * string. Each weekday toggle is bit i of repeatDays, where i is its index in DAY_VIEW_IDS. Save
 * refuses an empty mask and otherwise returns "start_time" and "repeater_days" in the result
 * intent.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.MultiTimeView;

public class IrrigationTimeEditFragment extends CustomToolbarFragment implements View.OnClickListener {
    /**
     * The order fixes the bit positions: Sunday is bit 0 and Saturday is bit 6.
     */
    private static final int[] DAY_VIEW_IDS = {
            R.id.tv_date_sun, R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu, R.id.tv_date_fri, R.id.tv_date_sat,};
    private TextTextItemView startTimeItem;
    private RelativeLayout timePickerContainer;
    private TextView[] dayViews = new TextView[DAY_VIEW_IDS.length];

    /**
     * Weekday bit mask; 0 means no day is chosen, which blocks saving.
     */
    private int repeatDays = 0;

    String startTime = "0:0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = this.getStringArg("start_time");
        repeatDays = this.getIntArg("repeat_day", 0);

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.fragment_irrigation_schedule_edit_time1, null);
    }


    @Override
    protected void initViews() {
        startTimeItem = (TextTextItemView) findView(R.id.item_start_time);
        timePickerContainer = (RelativeLayout) findView(R.id.time_picker_contaner);
        View repeaterDaysLayout = findView(R.id.ll_repeat_day);

        MultiTimeView multiTimeContainerView = new MultiTimeView(getContext(), timePickerContainer);

        setTitleRes(R.string.edit);

        startTimeItem.getValueView().setText(TimeUtil.formatTimeAmPm(startTime));

        setRightText(R.string.save);


        // Example: "14:5" gives hour 14 and min 5, so the picker shows 2 with section 1. "9:30"
        // stays 9 with section 0, and "12:0" shows 0 with section 1.
        String[] startTimes = startTime.split(":");
        int hour = Integer.parseInt(startTimes[0]);
        int min = Integer.parseInt(startTimes[1]);

        multiTimeContainerView.setDefaultValue_hour(hour < 12 ? hour : hour - 12);
        multiTimeContainerView.setDefaultValue_min(min);
        multiTimeContainerView.setDefaultValue_section(hour < 12 ? 0 : 1);

        multiTimeContainerView.setSelectListener(new MultiTimeView.OnSelectListener() {
            @Override
            public void onDatePicked(int hour, int min, int section) {
                // Turns the picker's 12-hour value back to 24-hour form. For example, 2 in section
                // 1 becomes "14:5"; minutes are not zero-padded, which matches the split above.
                if (section == 1) {
                    hour += 12;
                }

                startTime = hour + ":" + min;
                startTimeItem.getValueView().setText(String.format(
                        getResources().getString(R.string.scene_schedule_time_format),
                        formatTime(hour, min),
                        getPeriodLabel(section)
                ));
            }
        });

        // Restores each day's selected state from its bit in repeatDays and routes its clicks to
        // onClick.
        for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
            dayViews[i] = (TextView) repeaterDaysLayout.findViewById(DAY_VIEW_IDS[i]);
            dayViews[i].setSelected(TextUtil.isBitSet(repeatDays, i));
            dayViews[i].setOnClickListener(this);
        }


        startTimeItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        repeatDays = 0;
        for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
            if ((repeatDays & (1 << i)) != 0) {
                dayViews[i].setSelected(true);
            }
        }
        // Rebuilds the mask from the day views' selected state, one bit per view.
        for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
            if (dayViews[i].isSelected()) {
                repeatDays = (int) TextUtil.setBit(repeatDays, 1, i);
            } else {
                repeatDays = (int) TextUtil.setBit(repeatDays, 0, i);
            }
        }
    }

    @Override
    protected void onLeftClick() {

        goBack();

    }

    @Override
    protected void onRightClick() {

        // An empty mask only shows a toast and keeps the page open.
        if (repeatDays == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_day), Toast.LENGTH_SHORT).show();

        } else {
            Intent result = new Intent();
            setResultWithIntent(Activity.RESULT_OK, result);

            result.putExtra("start_time", startTime);
            result.putExtra("repeater_days", repeatDays);

            goBack();
        }
    }

    /**
     * The start time row also routes here; its id matches no day, so the mask is only recomputed
     * unchanged. Example: with Monday and Wednesday selected, bits 1 and 3 are set, giving 10.
     */
    @Override
    public void onClick(View view) {
        repeatDays = 0;

        for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
            if (DAY_VIEW_IDS[i] == view.getId()) {
                dayViews[i].setSelected(!dayViews[i].isSelected());
                break;
            }
        }


        for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
            if (dayViews[i].isSelected()) {
                repeatDays = (int) TextUtil.setBit(repeatDays, 1, i);
            } else {
                repeatDays = (int) TextUtil.setBit(repeatDays, 0, i);
            }
        }
    }


    /**
     * Section 0 gives the AM string; any other value gives PM.
     */
    public String getPeriodLabel(int section) {
        return section == 0 ? ResourceHelper.getString(R.string.am) : ResourceHelper.getString(R.string.pm);
    }


    /**
     * Converts a 24-hour time to zero-padded 12-hour text without the period. Example: 14 and 5
     * give "02:05", 12 and 0 give "12:00", and 0 and 30 give "00:30".
     */
    public String formatTime(int hour, int minute) {
        String formatTime = "";
        if (hour >= 12) {
            if (hour > 12) {
                hour = hour - 12;
            }
            formatTime = (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
        } else {
            if (hour == 0) {
                hour = 0;
            }
            formatTime = (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
        }

        return formatTime;
    }

}

/*
 * Collects the start time and weekdays for a new irrigation schedule, checks them against existing
 * schedules, and passes them on to ScheduleNameFragment. The time picker works in 12-hour form
 * with an AM/PM section. Each pick stores a 24-hour local startTime, used for display and the
 * overlap check, and a UTC copy, utcStartTime, used by the next screen. Day taps rebuild the
 * repeatDays mask from the seven day views. Run times come from the hole list read in onCreate
 * from PipeAddFragment.holes and iterated when Next is pressed.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.IrrigationScheduleChecker;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.MultiTimeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class IrrigationTimeFragment extends CustomToolbarFragment implements View.OnClickListener {

    private RelativeLayout timePickerContainer;
    private TextTextItemView startTimeItem;
    /**
     * Sized from dayViewIds, which works despite its later declaration because static fields are
     * set before any instance exists.
     */
    private TextView[] dayViews = new TextView[dayViewIds.length];
    private static final int dayViewIds[] = {
            R.id.tv_date_sun, R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu,
            R.id.tv_date_fri, R.id.tv_date_sat,
    };
    /**
     * Weekday mask set through TextUtil, with index i following the dayViewIds order, Sunday
     * first; 0 means no day is chosen, and Next rejects it.
     */
    private int repeatDays = 0;
    /**
     * Local 24-hour time without zero padding, e.g. 9:5, used for the display and the overlap
     * check.
     */
    private String startTime = "0:0";
    /**
     * The same moment in UTC and in the same h:m form; only this value goes to
     * ScheduleNameFragment.
     */
    private String utcStartTime = "0:0";

    private AccessItem accessItem;
    private DeviceItem deviceItem;
    private int recorderId;
    private ArrayList<HoleItem> holes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem)getSerializableArg("access_item");
        // Falls back to -1 when no recorder id was passed.
        recorderId = getIntArg("extra_recorder_id",-1);
        // The hole list is not passed in the arguments but read from a static field of
        // PipeAddFragment, so both screens share one list object.
        holes = PipeAddFragment.holes;

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_irrigation_schedule_edit_time,null);
    }

    @Override
    protected void initViews() {
        startTimeItem = (TextTextItemView) findView(R.id.item_start_time);
        timePickerContainer = (RelativeLayout) findView(R.id.time_picker_contaner);
        View layout = findView(R.id.ll_repeat_day);
        MultiTimeView timePicker = new MultiTimeView(getContext(), timePickerContainer);

        setTitleRes(R.string.irrigation_schedule_edit_type_add);
        setRightText(R.string.next);

        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // The picker takes 12-hour values: 13:05 becomes hour 1 in section 1, and noon becomes
        // hour 0 in section 1.
        timePicker.setDefaultValue_hour(h < 12 ? h : h - 12);
        timePicker.setDefaultValue_min(min);
        timePicker.setDefaultValue_section(h < 12 ? 0 : 1);
        startTime = h + ":" + min;
        startTimeItem.getValueView().setText(TimeUtil.formatTimeAmPm(startTime));

        // The offset is kept in minutes, so +5:30 gives 330 and the minutes are shifted too.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
        // 60 is added so that the minutes carry into the hour without going below zero.
        int utcMinute = min + 60 - offset % 60;
        // The trailing -1 takes back the hour added by the 60 above. For an offset of 330 at
        // 10:40, utcMinute is 40+60-30=70, utcHour is 10-5+1-1=5, and the next line leaves 10,
        // giving 5:10.
        int utcHour = h - offset / 60 + utcMinute / 60 - 1;
        utcMinute %= 60;
        // One wrap is enough because the local hour and the offset stay within a day: at an offset
        // of -300, 22:00 gives 27, which is stored as 3.
        if (utcHour < 0) {
            utcHour += 24;
        } else if (utcHour >= 24) {
            utcHour -= 24;
        }
        utcStartTime = utcHour + ":" + utcMinute;

        timePicker.setSelectListener(new MultiTimeView.OnSelectListener() {
            @Override
            public void onDatePicked(int hour, int minute, int section) {
                // Section 1 marks PM, so hour 0 there becomes 12 and hour 11 becomes 23.
                if (section == 1) {
                    hour += 12;
                }
                startTime = hour + ":" + minute;
                // The offset is read again on each pick, and the conversion follows the same steps
                // as in initViews.
                int zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
                int utcMinute = minute + 60 - zoneOffset % 60;
                int utcHour = hour - zoneOffset / 60 + utcMinute / 60 - 1;
                utcMinute %= 60;
                if (utcHour < 0) {
                    utcHour += 24;
                } else if (utcHour >= 24) {
                    utcHour -= 24;
                }
                utcStartTime = utcHour + ":" + utcMinute;
                startTimeItem.getValueView().setText(TimeUtil.formatTimeAmPm(startTime));
            }
        });

        for (int i=0; i< dayViewIds.length; i++) {
            dayViews[i] = (TextView) layout.findViewById(dayViewIds[i]);
            dayViews[i].setSelected(TextUtil.isBitSet(repeatDays, i));
            dayViews[i].setOnClickListener(this);
        }
        startTimeItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        int water_0 = 0;
        int water_1 = 0;
        int water_2 = 0;

        // Only hole ids 0 to 2 feed the overlap check; other ids are skipped, and an absent hole
        // counts as 0.
        for (HoleItem holeItem : holes){
            switch (holeItem.hole_id){
                case 0:
                    water_0 = holeItem.run_time_setting;
                    break;
                case 1:
                    water_1 = holeItem.run_time_setting;
                    break;
                case 2:
                    water_2 = holeItem.run_time_setting;
                    break;
            }
        }
        if(repeatDays == 0){
            Toast.makeText(getContext(),getResources().getString(R.string.txt_schedule_no_day),Toast.LENGTH_SHORT).show();
        }else if (IrrigationScheduleChecker.hasScheduleOverlap(ScheduleManager.getSchedules(),repeatDays,startTime,water_0,water_1,water_2)){
            DialogUtils.showTitledMessage(activity,
                    String.format(getString(R.string.txt_schedule_conflict)),
                    String.format(getString(R.string.txt_confirm)));

        }else {
            JSONObject task = new JSONObject();
            try {
                for (HoleItem holeItem : holes) {
                    String key = "hole_" + holeItem.hole_id;

                    // Holes with no positive run time are left out, and values are multiplied by
                    // 60, so a setting of 5 on hole 2 yields "hole_2":300.
                    if (holeItem.run_time_setting > 0) {
                        task.put(key, holeItem.run_time_setting * 60);
                    }
                }
            }catch (Exception e){}
            startFragment(ScheduleNameFragment.newInstance(deviceItem, accessItem, recorderId, utcStartTime, task.toString(), repeatDays));
        }
         }

    @Override
    public void onClick(View v) {
        // The mask is rebuilt from scratch after the toggle so that it matches the views; a tap on
        // startTimeItem matches no day id and just rebuilds the same mask.
        repeatDays = 0;
        for (int i=0; i<dayViewIds.length; i++) {
            if (dayViewIds[i] == v.getId()) {
                dayViews[i].setSelected(!dayViews[i].isSelected());
                break;
            }
        }
        for (int i=0; i<dayViewIds.length; i++) {
            if (dayViews[i].isSelected()) {
                repeatDays = (int) TextUtil.setBit(repeatDays, 1, i);
            } else {
                repeatDays = (int) TextUtil.setBit(repeatDays, 0, i);
            }

        }
    }
}

/*
 * Lets the user build one schedule entry from a turn-off time, a turn-on time and a set of repeat
 * days, all held in one ScheduleData. The two time rows share a single time picker: clicking a row
 * points the picker at that row's time, and the picker's change listener writes back into
 * whichever row selectedState marks. The hosting activity hands in the existing slices and sharing
 * info before the fragment is shown. On save it calls getEditedSlices, which passes those slices
 * and the new entry to ScheduleUtil.addScheduleTimes.
 */
package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ScheduleUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

@SuppressLint("ValidFragment")
public class ScheduleAddFragment extends SwipeBackFragment implements View.OnClickListener{

    /**
     * Day views in screen order, Monday first; toCalendarDay maps each index to the day number
     * that ScheduleData uses.
     */
    private static final int dayIds[] = {R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu,
                                                R.id.tv_date_fri, R.id.tv_date_sat, R.id.tv_date_sun};
	
	private TextTextItemView turnOffItem;
	private TextTextItemView turnOnItem;
	private TextView turnOffTimeView;
	private TextView turnOnTimeView;
	private CustomTimePicker timePicker;
	private TextView[] dayViews = new TextView[dayIds.length];
	
	private int scheduleType;
	private DeviceItem deviceItem;
	/**
	 * -1 while no row is selected or while the picker is being moved in code, 0 for the turn-off
	 * row and 1 for the turn-on row; the picker listener writes only for 0 or 1.
	 */
	private int selectedState = -1;
	private List<List<TimeSliceItem>> timeSlices = null;
	private ScheduleData scheduleData = new ScheduleData();
	private TextView scheduleTipView;
	
	private SharingInfo sharingInfo = null;

	public static ScheduleAddFragment newInstance(int type, DeviceItem item) {
		ScheduleAddFragment fragment = new ScheduleAddFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putSerializable("device_item", item);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scheduleType = getIntArg("type", 0);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
	}
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_schedule_add, null);
	}
	
	@Override
	protected void initViews() {
		// Gives the new entry a zero start and end before any time view or the picker is filled
		// from it.
		scheduleData.time = new TimeSliceItem(0L, 0L);
		turnOffItem = (TextTextItemView) findView(R.id.item_turn_off);
		turnOffTimeView = turnOffItem.getValueView();
		turnOffTimeView.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
		turnOnItem = (TextTextItemView) findView(R.id.item_turn_on);
		turnOnTimeView = turnOnItem.getValueView();
		turnOnTimeView.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
		
		timePicker = (CustomTimePicker) findView(R.id.time_picker);
		View llRepeat = findView(R.id.ll_repeat_day);
        for (int i = 0; i < dayIds.length; i++) {
            dayViews[i] = (TextView) llRepeat.findViewById(dayIds[i]);
            dayViews[i].setSelected(scheduleData.isSelectedDay(toCalendarDay(i)));
            dayViews[i].setOnClickListener(this);
        }

        scheduleTipView = (TextView) findView(R.id.tv_schedule_for_start_end_tip);

        turnOffItem.setOnClickListener(this);
        turnOnItem.setOnClickListener(this);
	}
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.txt_setting_schedule_add_title);
		// Only unshared schedules show a tip, chosen for schedule type 1, 2 or 8; any other type
		// keeps the layout's own text, and shared schedules hide the tip.
		if(sharingInfo == null){
			switch (scheduleType) {
			case 1:
				scheduleTipView.setText(R.string.tip_one_key_schedule_for_the_notify);
				break;
			case 2:
				scheduleTipView.setText(R.string.tip_one_key_schedule_for_the_camera);
				break;
			case 8:
				scheduleTipView.setText(R.string.tip_one_key_schedule_for_the_answer);
				break;
			default:
				break;
			}
		}else {
			scheduleTipView.setVisibility(View.GONE);
		}
		
		timePicker.setOnTimePickerChangedListener(timeChangedListener);
		turnOffTimeView.setText(scheduleData.timeToString(true, false));
		turnOnTimeView.setText(scheduleData.timeToString(false, false));
        // selectedState is still -1 at this point, so this call is not skipped; the screen opens
        // with the turn-off row selected and the picker on its time.
        updateTimeSelection(scheduleData.getOffSeconds(), true);
	}
	
	@Override
	public void onDestroyView() {
		// Detaches the listener so the picker cannot write into scheduleData or the time views
		// once they are torn down.
		timePicker.setOnTimePickerChangedListener(null);
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_turn_off:
			updateTimeSelection(scheduleData.getOffSeconds(), true);
			break;
		case R.id.item_turn_on:
			updateTimeSelection(scheduleData.getOnSeconds(), false);
			break;
		default:
			for (int i = 0; i < dayIds.length; i++) {
				if(dayIds[i] == v.getId()) {
	                dayViews[i].setSelected(!dayViews[i].isSelected());
	                // Keeps ScheduleData's day set in step with the toggled view, using the
	                // calendar day number rather than the view index.
	                scheduleData.setSelectDay(toCalendarDay(i), dayViews[i].isSelected());
	                break;
	            }
			}
			break;
		}
		
	}
	
	public void setTimeSlices(List<List<TimeSliceItem>> slices){
		this.timeSlices = slices;
	}
  
  	/**
  	 * 左上角保存检查,数据能否保存,并保存到setTimeSlices
  	 */
	public List<List<TimeSliceItem>> getEditedSlices(){
		// A zero day value means no repeat day is chosen; the null result makes the host show a
		// tip and stay open.
		if (scheduleData.day == 0) {
			return null;
		}
		return ScheduleUtil.addScheduleTimes(timeSlices, scheduleData);
	}
	
	/**
	 * 设置分享信息
	 */
	public void setSharingInfo(SharingInfo mSharingInfo) {
		this.sharingInfo = mSharingInfo;
	}
	
	/**
	 * 返回分享信息
	 */
	public SharingInfo getShareInfo(){
		// Returns the sharing info given to setSharingInfo.
		return sharingInfo;
	}
	
	private CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {
		@Override
		public void onTimeChanged(CustomTimePicker picker, int hourOfDay, int minute) {
			if (!isStateActive()) return;
			
			if (selectedState == 0) {
				scheduleData.setOffTime(hourOfDay, minute);
				turnOffTimeView.setText(scheduleData.timeToString(true, false));
			} else if (selectedState == 1){
				scheduleData.setOnTime(hourOfDay, minute);
				turnOnTimeView.setText(scheduleData.timeToString(false, false));
			}
		}
	};
	/**
	 * 选择开始或结束时间
	 * @param offTimeMode    true-选择关闭时间； false-选择开启时间；
	 */
	private void updateTimeSelection(int seconds, boolean offTimeMode) {
		// Clicking the row that is already selected returns early, so the picker keeps the value
		// the user set.
		int newState = (offTimeMode ? 0 : 1);
		if (selectedState == newState) return;
		
		// Clearing selectedState first makes the listener ignore any change the picker reports
		// while setCurrentTime moves it, so the stored time is not overwritten during the switch.
		selectedState = -1;
		TimeOfDay time = TimeOfDay.fromSeconds(seconds);
		turnOffTimeView.setSelected(offTimeMode);
		turnOnTimeView.setSelected(offTimeMode ? false : true);
        timePicker.setCurrentTime(time.hour(), time.minute());
		selectedState = newState;
	}
	
	public static int toCalendarDay(int day) {
        // Index 0 (Monday) gives 1, index 5 gives 6, and index 6 (Sunday) gives 0.
        return day >= 6 ? 0 : day + 1;
    }
    
}

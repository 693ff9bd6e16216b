/*
 * Edits one schedule's turn-off and turn-on times with a single CustomTimePicker shared by both
 * rows. selectedState records which row the picker feeds: tapping a row calls updateTimeDisplay,
 * which moves the picker to that row's stored time, and timeChangedListener writes each picker
 * change into the matching half of schedule and refreshes that row's label. initData seeds
 * schedule from the seconds given to newInstance, and getTimeSlices turns the result into a slice
 * merged into timeSlices.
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
import com.cydedex.support.util.ScheduleUtil;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

@SuppressLint("ValidFragment")
public class LightScheduleFragment2 extends SwipeBackFragment implements View.OnClickListener
{
	protected List<List<TimeSliceItem>> timeSlices = null;

	protected ScheduleData schedule = new ScheduleData();

	protected int type;

	protected DeviceItem device;

	private View offItemView;

	private View onItemView;

	private TextView offTimeText;

	private TextView onTimeText;

	private CustomTimePicker timePicker;

	private int selectedState = -1; // 0: turn-off time, 1: turn-on time

	/**
	 * Seconds passed through newInstance, read in onCreate and copied into schedule by initData.
	 */
	private int turnOnSeconds;

	private int turnOffSeconds;

	/**
	 * Changes arriving while selectedState is -1 are dropped, which keeps updateTimeDisplay's own
	 * repositioning of the picker out of both times.
	 */
	final CustomTimePicker.OnTimePickerChangedListener timeChangedListener = new CustomTimePicker.OnTimePickerChangedListener() {

		@Override
		public void onTimeChanged(CustomTimePicker timePicker, int hourOfDay, int minute)
		{
			if (selectedState == 0) {
				schedule.setOffTime(hourOfDay, minute);
				offTimeText.setText(schedule.timeToString(true, false));
			} else if (selectedState == 1) {
				schedule.setOnTime(hourOfDay, minute);
				onTimeText.setText(schedule.timeToString(false, false));
			}
		}
	};

	public static LightScheduleFragment2 newInstance(int type, DeviceItem device, int turnOnSeconds, int turnOffSeconds)
	{
		LightScheduleFragment2 fragment = new LightScheduleFragment2();

		Bundle args = new Bundle();
		args.putSerializable("device_item", device);
		args.putInt("type", type);
		args.putInt("turn_on_time", turnOnSeconds);
		args.putInt("turn_off_time", turnOffSeconds);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		type = getIntArg("type", 0);
		device = (DeviceItem) getSerializableArg("device_item");
		turnOnSeconds = getIntArg("turn_on_time", 0);
		turnOffSeconds = getIntArg("turn_off_time", 0);

	}

	public List<List<TimeSliceItem>> getTimeSlices()
	{
		// The day field is set to the fixed value 0x7f here, overwriting whatever it held.
		schedule.day = 0x7f;
		if (schedule.day == 0) {
			return null;
		}

		// The light schedule's slices hold the turn-on time in start and the turn-off time in end
		// (ScheduleUtil.toJsonFirstDay, LightScheduleActivity), the reverse of schedule.time.
		ScheduleData slice = new ScheduleData();
		slice.day = schedule.day;
		slice.time = new TimeSliceItem(schedule.getOnSeconds(), schedule.getOffSeconds());
		// Returns what ScheduleUtil.addScheduleTimesSingle builds from timeSlices plus this one
		// slice; this class never assigns timeSlices itself.
		return ScheduleUtil.addScheduleTimesSingle(timeSlices, slice);
	}

	public boolean hasValidTime()
	{
		// A zero-length slice, such as the 0-to-0 time initViews installs, counts as invalid.
		return schedule.time.end != schedule.time.start;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_light_schedule_set, null);
	}

	@Override
	protected void initViews()
	{
		// Gives schedule a time slice before initData and the listener read or write it.
		schedule.time = new TimeSliceItem(0L, 0L);

		offItemView = findView(R.id.item_turn_off);
		onItemView = findView(R.id.item_turn_on);
		offTimeText = (TextView) findView(R.id.tv_turn_off);
		onTimeText = (TextView) findView(R.id.tv_turn_on);
		timePicker = (CustomTimePicker) findView(R.id.time_picker);

		offItemView.setOnClickListener(this);
		onItemView.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		setTitleRes(R.string.light_schedule);

		// Selecting the off row first sets selectedState to 0, so picker edits start on the
		// turn-off time; the listener is attached only after this first repositioning.
		updateTimeDisplay(schedule.getOffSeconds(), true);
		timePicker.setOnTimePickerChangedListener(timeChangedListener);

		schedule.setOffSeconds(turnOffSeconds);
		TimeOfDay time = TimeOfDay.fromSeconds(turnOffSeconds);
		timePicker.setCurrentTime(time.hour(), time.minute());
		offTimeText.setText(schedule.timeToString(true, false));

		// The turn-on time is stored and its label filled, while the off row stays selected and
		// keeps receiving picker changes.
		schedule.setOnSeconds(turnOnSeconds);
		time = TimeOfDay.fromSeconds(turnOffSeconds);
		timePicker.setCurrentTime(time.hour(), time.minute());
		onTimeText.setText(schedule.timeToString(false, false));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.item_turn_off:
				updateTimeDisplay(schedule.getOffSeconds(), true);
				break;
			case R.id.item_turn_on:
				updateTimeDisplay(schedule.getOnSeconds(), false);
				break;
			default:
				break;
		}
	}

	private void updateTimeDisplay(int showtime, boolean start)
	{
		int val = start ? 0 : 1;
		// Re-tapping the row already selected does nothing, so the picker keeps the time the user
		// has dialed.
		if (selectedState != val) {
			// Cleared during the move so any change callback raised by setCurrentTime is ignored;
			// set to the new row only once the picker shows that row's time.
			selectedState = -1;
			TimeOfDay time = TimeOfDay.fromSeconds(showtime);
			offTimeText.setSelected(start);
			onTimeText.setSelected(start ? false : true);
			timePicker.setCurrentTime(time.hour(), time.minute());
			selectedState = val;
		}
	}
}

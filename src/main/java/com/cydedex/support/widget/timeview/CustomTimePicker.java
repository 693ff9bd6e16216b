/*
 * Composite time picker that inflates a layout holding a TimePickerPanel dial, hour and minute
 * CheckedTextViews, and AM/PM toggles. The dial reports angles through onAngleChanged, which snaps
 * them to an hour or minute, stores the value in mHour or mMinute and shows it. mHour is kept in
 * 12-hour form. Each dial change and each AM/PM toggle reports a 24-hour hour to the listener.
 * setCurrentTime turns a 24-hour time into this display, and save/restore round-trip the time
 * through a Bundle.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

public class CustomTimePicker extends FrameLayout implements View.OnClickListener,
		TimePickerPanel.OnAngleChangedListener {

	private final String TAG = getClass().getSimpleName();

	private static final String STATE_PARENT = "parent";
	private static final String VALUE_HOUR = "value_hour";
	private static final String VALUE_MINUTE = "value_minute";
	private TimePickerPanel mPicker;
	private CheckedTextView mTvMinutes, mTvHours, mCtvAm, mCtvPm;
	private OnTimePickerChangedListener mOnTimePickerChangedListener;

	/**
	 * Holds a 12-hour value: 1..12 from the dial, or 0..12 from setCurrentTime.
	 */
	private int mHour = 12;
	private int mMinute = 00;

	public CustomTimePicker(Context context) {
		this(context, null);
	}

	public CustomTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hours:
			// Switching happens only when the mode actually changes, and the panel receives the
			// currently shown text.
			if (!mPicker.isHourMode()) {
				mPicker.setHourMode(mTvHours.getText().toString());
				mTvMinutes.setChecked(false);
				mTvHours.setChecked(true);
			}
			break;
		case R.id.minutes:
			if (mPicker.isHourMode()) {
				mPicker.setMinuteMode(mTvMinutes.getText().toString());
				mTvMinutes.setChecked(true);
				mTvHours.setChecked(false);
			}
			break;
		case R.id.ctv_pm:
			if (!mCtvPm.isChecked()) {
				mCtvAm.setChecked(false);
				mCtvPm.setChecked(true);
				if (mOnTimePickerChangedListener != null) {
					// Converts to 24-hour by adding 12 unless that reaches 24. For example, 3
					// becomes 15, and 12 stays 12.
					int hour = mHour+12>=24?mHour:mHour+12;
					mOnTimePickerChangedListener.onTimeChanged(this, hour, mMinute);
				}
			}
			break;
		case R.id.ctv_am:
			if (!mCtvAm.isChecked()) {
				mCtvAm.setChecked(true);
				mCtvPm.setChecked(false);
				if (mOnTimePickerChangedListener != null) {
					// The AM conversion maps 12 to 0 and leaves 0..11 unchanged.
					int hour = mHour>=12?mHour-12:mHour;
					mOnTimePickerChangedListener.onTimeChanged(this, hour, mMinute);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onAngleChanged(boolean isHour, float degree) {
		if (!isHour) {
			// The panel's angle is in radians. Each minute is 6 degrees, and a remainder of 3 or
			// more rounds up. Adding 15 shifts the result by a quarter turn. For example, 93
			// degrees gives 15, then 16, then 31; 359 degrees gives 60, then 75, which wraps to
			// 15.
			int minutes = (int) Math.round(Math.toDegrees(degree));
			int minute = minutes / 6;

			if (minutes % 6 >= 3)
				minute += 1;
			minute += 15;
			if (minute >= 60)
				minute -= 60;
			this.mMinute = minute;
			mTvMinutes.setText(String.format("%02d", minute));
		} else {
			// Each hour is 30 degrees, and a remainder of 15 or more rounds up. Adding 3 shifts by
			// a quarter turn, and values over 12 wrap, so angles from 0 to under 360 degrees yield
			// 1..12. For example, 100 degrees gives 3, then 6; 345 degrees gives 12, then 15,
			// which wraps to 3.
			int hours = (int) Math.round(Math.toDegrees(degree));
			if (hours >= 360) {
				hours = hours - 360;
			}
			int hour = hours / 30;

			if (hours % 30 >= 15) {
				hour++;
			}
			hour += 3;
			if (hour > 12)
				hour -= 12;
			this.mHour = hour;
			mTvHours.setText(String.format("%02d", hour));
		}

		if (mCtvPm.isChecked()) {
			Logger.d(TAG, "time=" + mTvHours.getText() + ":"
					+ mTvMinutes.getText() + "PM");
		} else {
			Logger.d(TAG, "time=" + mTvHours.getText() + ":"
					+ mTvMinutes.getText() + "AM");
		}
		// Reports using the same 24-hour conversion as the AM/PM clicks.
		if (mOnTimePickerChangedListener != null) {
			//if is PM mode
			if(mCtvPm.isChecked()){
					int hour = mHour+12>=24?mHour:mHour+12;
					mOnTimePickerChangedListener.onTimeChanged(this, hour, mMinute);
			}else{
				//if is AM mode
				int hour = mHour>=12?mHour-12:mHour;
				mOnTimePickerChangedListener.onTimeChanged(this, hour, mMinute);
			}
		}
	}


	public boolean isAm() {
		return mCtvAm.isChecked();
	}

	public boolean isPm() {
		return mCtvPm.isChecked();
	}

	/**
	 * Inflating must come first because initViews looks up the inflated children, and
	 * initListeners needs those references.
	 */
	private void init() {
		View.inflate(getContext(), R.layout.layout_time_picker, this);
		initViews();
		initListeners();
	}

	private void initListeners() {
		mTvHours.setOnClickListener(this);
		mTvMinutes.setOnClickListener(this);
		mPicker.setOnAngleChagnedListener(this);
		mCtvPm.setOnClickListener(this);
		mCtvAm.setOnClickListener(this);
	}

	private void initViews() {
		mPicker = (TimePickerPanel) findViewById(R.id.picker);
		mTvMinutes = (CheckedTextView) findViewById(R.id.minutes);
		mTvHours = (CheckedTextView) findViewById(R.id.hours);
		mCtvAm  = (CheckedTextView) findViewById(R.id.ctv_am);
		mCtvPm  = (CheckedTextView) findViewById(R.id.ctv_pm);
	}
	
	/**
	 * set current time.
	 * @param hour input hour
	 * @param minute input minute
	 */
	public void setCurrentTime(int hour,int minute){
		//change the hour content displayed from 24 hours to 12 hours
		if(hour>=12){
				if(hour!=12){
					hour = hour-12;
				}
				mCtvPm.setChecked(true);
				mCtvAm.setChecked(false);
			}
		else{
			if(hour==0){
				hour = 0;
			}
			mCtvPm.setChecked(false);
			mCtvAm.setChecked(true);
		}
		this.mMinute = minute;
		this.mHour = hour;
		mTvHours.setText(String.format("%02d", hour));
		mTvMinutes.setText(String.format("%02d", minute));
		mTvHours.setChecked(true);
		mTvMinutes.setChecked(false);
		mPicker.setHourMode(""+mHour);
	}
	/**
	 * 
	 * @param listener - invoke when time changed
	 */
	public void setOnTimePickerChangedListener(
			OnTimePickerChangedListener listener) {
		this.mOnTimePickerChangedListener = listener;
	}

	/**
	 * change time .
	 */
	public interface OnTimePickerChangedListener {
		void onTimeChanged(CustomTimePicker picker, int hour, int minute);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable parcelable = super.onSaveInstanceState();
		final Bundle bundle = new Bundle();
		bundle.putParcelable(STATE_PARENT, parcelable);
		bundle.putInt(VALUE_MINUTE, mMinute);
		// The hour is saved as 24-hour, the form setCurrentTime expects on restore.
		bundle.putInt(VALUE_HOUR, mCtvPm.isChecked() ? (mHour + 12 >= 24 ? mHour : mHour + 12)
				: (mHour >= 12 ? mHour - 12 : mHour));
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle built by onSaveInstanceState. setCurrentTime then rebuilds the AM/PM
		// state and the display from the 24-hour hour.
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable(STATE_PARENT));
		mMinute = bundle.getInt(VALUE_MINUTE);
		mHour = bundle.getInt(VALUE_HOUR);
		setCurrentTime(mHour, mMinute);

	}
}

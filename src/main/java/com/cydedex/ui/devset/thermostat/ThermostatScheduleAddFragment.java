/*
 * Adds a new thermostat schedule point, or edits or deletes an existing one, chosen by weekday,
 * time, cool or heat mode and temperature. onCreate seeds the time, mode, temperature and weekday
 * fields from the passed point or from the current clock. initViews and initData bind those fields
 * to the views, and clicks and the time picker then update them. Saving edits the list for the
 * mode held in the shared ScheduleCache, a flat list of alternating minute-of-week keys and
 * temperatures, and sends it with DeviceApi.setSpecialDay. It then reloads the cache from the
 * reply and posts event 313 so the schedule screen can redraw.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ThermostatScheduleAddFragment extends CustomToolbarFragment implements View.OnClickListener {
	/**
	 * Weekday view ids ordered Sunday to Saturday; the position in this array is the week value 0
	 * to 6 used by selectWeek and in the minute-of-week key.
	 */
	private static final int[] weekdayViewIds = {R.id.tv_sun, R.id.tv_mon, R.id.tv_tue, R.id.tv_wed, R.id.tv_thu, R.id.tv_fri, R.id.tv_sat};

	private DeviceItem deviceItem;
	private TextTextItemView scheduleItem;
	private TextView keyView, valueView;
	private TimePicker timePicker;
	private TextView coolView, heatView;
	private ImageView minusView, addView;
	private TextView temperatureView;
	private LoadingBtn deleteButton;

	/**
	 * Working copy of the point being edited: the time as HH:mm, mode 0 for cool or 1 for heat,
	 * the display temperature and the weekday from 0 for Sunday to 6 for Saturday.
	 * initScheduleValues always overwrites time and week, and also mode and temperature when a
	 * point is passed.
	 */
	private String time = "00:00";
	private int mode = 0;
	private int temperature = 69;
	private int week = 0;
	private View[] dayViews = new View[7];

	/**
	 * Point being edited, or null when adding; null hides the delete button and skips the
	 * follow-up delete after saving.
	 */
	private ThermoSchedulePoint schedulePoint;
	/**
	 * Whether the last save appended a new key and temperature pair rather than overwriting an
	 * existing one; the failure path uses it to pop that pair again.
	 */
	private boolean needAdd = true;
	private Dialog loadingDialog;

	/**
	 * Passing null as schedulePoint opens the screen in add mode.
	 */
	public static ThermostatScheduleAddFragment newInstance(DeviceItem deviceItem, ThermoSchedulePoint schedulePoint) {
		ThermostatScheduleAddFragment instance = new ThermostatScheduleAddFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", deviceItem);
		args.putSerializable("thermostat_schedule_point", schedulePoint);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		schedulePoint = (ThermoSchedulePoint) getSerializableArg("thermostat_schedule_point");
		initScheduleValues();
	}

	private void initScheduleValues() {
		if (schedulePoint != null) {
			// Zero-pads the point's hour and minute, so hour 7 and minute 5 give "07:05".
			time = String.format("%02d", schedulePoint.timePosition) + ":" + String.format("%02d", schedulePoint.minute);
			mode = schedulePoint.mode;
			temperature = schedulePoint.temp;
			week = schedulePoint.week;
		} else {
			Calendar calendar = Calendar.getInstance();
			int timePosition = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one
			// gives the 0 to 6 index of weekdayViewIds; a new point defaults to the current day
			// and time.
			week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			time = String.format("%02d", timePosition) + ":" + String.format("%02d", minute);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_schedule_add, null);
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_setting_item_thermostat_schedule);
		scheduleItem = (TextTextItemView) findView(R.id.item_schedule);
		keyView = scheduleItem.getKeyView();
		keyView.setText(R.string.txt_thermostat_schedule_time);
		valueView = scheduleItem.getValueView();
		valueView.setTextColor(activity.getResources().getColor(R.color.text_color_blue));
		timePicker = (TimePicker) findView(R.id.time_picker);
		timePicker.setOnTimeChangedListener(timeChangedListener);
		coolView = (TextView) findView(R.id.tv_thermostat_schedule_cool);
		heatView = (TextView) findView(R.id.tv_thermostat_schedule_heat);
		minusView = (ImageView) findView(R.id.iv_minus);
		addView = (ImageView) findView(R.id.iv_add);
		temperatureView = (TextView) findView(R.id.tv_schedule_temperature);
		deleteButton = (LoadingBtn) findView(R.id.button_delete);
		// Only an existing point can be deleted.
		if (schedulePoint == null) {
			deleteButton.setVisibility(View.GONE);
		}
		for (int i = 0; i < weekdayViewIds.length; i++) {
			dayViews[i] = findView(weekdayViewIds[i]);
			dayViews[i].setOnClickListener(this);
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		scheduleItem.setOnClickListener(this);
		coolView.setOnClickListener(this);
		heatView.setOnClickListener(this);
		minusView.setOnClickListener(this);
		addView.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		// Fills the UI from the fields set in onCreate; selectMode and selectWeek also write the
		// same values back.
		updateTimeText();
		selectMode(mode);
		updateTemperature();
		selectWeek(week);
	}


	private void updateTimeText() {
		valueView.setText(time);
	}

	private void updateTemperature() {
		// Language type 2 shows Celsius, so the stored temperature is converted in place from
		// Fahrenheit. From here on the field holds the display unit, and saveSchedule converts it
		// back.
		if (TextUtil.getLanguageType() == 2) {
			temperature = Math.round(TextUtil.fahrenheitToCelsiusRounded(temperature));
		}
		updateTemperatureText();
	}

	private void updateTemperatureText() {
		temperatureView.setText(temperature + "°");
	}


	private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
			if (isStateActive()) {
				// Pads each part to two digits so the text keeps the HH:mm form that
				// parseTimeMinutes reads back; for example, 9 and 5 become "09:05".
				String timeText = hour < 10 ? ("0" + hour) : ("" + hour);
				String minuteText = minute < 10 ? ("0" + minute) : ("" + minute);
				time = timeText + ":" + minuteText;
				updateTimeText();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_thermostat_schedule_cool:
				selectMode(0);
				break;
			case R.id.tv_thermostat_schedule_heat:
				selectMode(1);
				break;
			case R.id.item_schedule:
				toggleTimePicker();
				break;
			case R.id.tv_sun:
				selectWeek(0);
				break;
			case R.id.tv_mon:
				selectWeek(1);
				break;
			case R.id.tv_tue:
				selectWeek(2);
				break;
			case R.id.tv_wed:
				selectWeek(3);
				break;
			case R.id.tv_thu:
				selectWeek(4);
				break;
			case R.id.tv_fri:
				selectWeek(5);
				break;
			case R.id.tv_sat:
				selectWeek(6);
				break;
			case R.id.iv_add:
				// Raises the temperature by one only while it is below
				// ThermoScheduleUtil.getTempLimit(), so the value never passes that upper bound.
				if (ThermoScheduleUtil.getTempLimit() > temperature) {
					temperature++;
					updateTemperatureText();
				}
				break;
			case R.id.iv_minus:
				// The lower bound comes from getMinuteLimit(); the value drops by one only while
				// it is above it.
				if (ThermoScheduleUtil.getMinuteLimit() < temperature) {
					temperature--;
					updateTemperatureText();
				}
				break;
			case R.id.button_delete:
				DialogUtils.showResConfirm(getContext(), R.string.dlg_txt_delete_this_schdeule, R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Logger.debug("which=" + which);
						// Only the confirm button deletes; cancel just closes the dialog.
						if(which == DialogInterface.BUTTON_POSITIVE)
							saveSchedule(true);
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Writes the edited list for one mode to the device and reloads the cache from the reply. With
	 * isDelete false, the key is week*1440 plus the minutes of the time; for example, week 2 with
	 * a time worth 450 minutes gives 3330. If that key already exists its temperature is replaced,
	 * otherwise the key and temperature are appended. With isDelete true, the pair whose key
	 * equals schedulePoint.allMinute is removed.
	 */
	private void saveSchedule(boolean isDelete) {
		loadingDialog = DialogUtils.showLoadingDialog(getContext());
		int mode;
		if (isDelete) {
			// A delete acts on the list of the mode the point was saved under, which may differ
			// from the mode now selected on screen.
			mode = schedulePoint.mode;
		} else {
			mode = this.mode;
		}
		// Even indices hold minute-of-week keys, and the following odd index holds that key's
		// temperature.
		final List<Integer> pointList = ScheduleCache.getInstance().getSchedule(mode);

		if (pointList != null) {
			final int allMinute = week * 1440 + ThermoScheduleUtil.parseTimeMinutes(time);
			needAdd = true;
			if (!isDelete) {
				//将最新的数字加入队列
			int tempForServer;
			// The list holds the value in Fahrenheit, so in Celsius mode (language type 2) the
			// display value is converted back before it is stored.
			if (TextUtil.getLanguageType() == 2) {
				tempForServer = Math.round(TextUtil.celsiusToFahrenheitRounded(temperature));
			} else {
				tempForServer = temperature;
			}
				for (int i = 0; i < pointList.size(); i++) {
					// Only even indices are compared, so a temperature that happens to equal the
					// key is never taken for a key.
					if (i % 2 == 0 && pointList.get(i) == allMinute) {
						pointList.set(i + 1, tempForServer);
						needAdd = false;
						break;
					}
				}

			ThermoScheduleUtil.printList(pointList);
				if (needAdd) {
					pointList.add(allMinute);
					pointList.add(tempForServer);
				}
			} else {
				if (schedulePoint != null) {
					for (int i = 0; i < pointList.size(); i++) {
						if (i % 2 == 0 && pointList.get(i) == schedulePoint.allMinute) {
							// Two removes at the same index drop the key and then its temperature,
							// which has shifted into that slot.
							pointList.remove(i);
							pointList.remove(i);
							break;
						}
					}
				}
			}
			String json = ThermoScheduleUtil.buildAddJson(pointList, mode);
			if (!TextUtils.isEmpty(json)) {
				int specialType, coolMode, heatMode;
				// A non-empty list sends 3 for all three flags; an emptied list sends 0 for a cool
				// schedule and 1 for a heat schedule.
				if (pointList.size() > 0) {
					specialType = coolMode = heatMode = 3;
				} else {
					if (mode == 0) {
						specialType = coolMode = heatMode = 0;
						} else {
						specialType = coolMode = heatMode = 1;
						}
					}

				DeviceApi.setSpecialDay(deviceItem, json, specialType, coolMode, heatMode, new HttpRequestManager.ResultCallback() {
					@Override
					public void onHttpResult(int result, JSONObject resultJson) {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						if (ErrorCodes.isSuccessCode(result)) {
						try {
							if (ErrorCodes.isSuccessCode(result)) {
								// The reply carries both the cool and the heat strings, so the
								// whole cache is replaced, not only the edited mode.
								JSONObject dataJson = resultJson.getJSONObject("data");
								String coolStr = dataJson.getString("coolans");
								String heatStr = dataJson.getString("heatans");
								HashMap<Integer, List<Integer>> schedules = ThermoScheduleUtil.parseSchedules(coolStr, heatStr);
								ScheduleCache.getInstance().setSchedules(schedules);
								// Event 313 tells the schedule screen to rebuild its points from
								// the refreshed cache.
								PermissionEventBus.post(new EventMessage(313));
								// An edited point saved at another time, day or mode is then deleted
								// from its old place, and that delete goes back.
								if (!isDelete && schedulePoint != null && (schedulePoint.allMinute != allMinute || schedulePoint.mode != mode)) {
									// This second call runs with isDelete true, so its own success
									// ends in goBack.
									saveSchedule(true);
								} else {
									goBack();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						} else {
							//失败
							//还必须将添加进去的数据删除
							if (needAdd && !isDelete) {
								// Drops the pair appended above, which is always the last two
								// entries, so the list again matches what the device holds.
								pointList.remove(pointList.size() - 1);
								pointList.remove(pointList.size() - 1);
							}
							ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
						}
					}
				});
			}
		} else {
			// With no cached list for the mode, nothing is sent and only the loading dialog is
			// closed.
			loadingDialog.dismiss();
		}
	}

	private void toggleTimePicker() {
		if (timePicker.getVisibility() == View.VISIBLE) {
			timePicker.setVisibility(View.GONE);
		}else{
			timePicker.setVisibility(View.VISIBLE);
			// Opening the picker syncs it to the current time text; closing it leaves the time as
			// last picked.
			int minutes = ThermoScheduleUtil.parseTimeMinutes(time);
			setTimePickerTime(minutes);
		}
	}

	private void setTimePickerTime(int minutes) {
		// Splits the minutes of the day into hour and minute; for example, 450 gives 7 and 30.
		int hour = minutes / 60;
		int minute = minutes % 60;
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	private void selectMode(int mode) {
		this.mode = mode;
		coolView.setSelected(mode == 0);
		heatView.setSelected(1 == mode);
	}

	/**
	 * Only one day can be selected at a time: the matching view is marked and every other one is
	 * cleared.
	 */
	private void selectWeek(int week) {
		for (int i = 0; i < weekdayViewIds.length; i++) {
			dayViews[i].setSelected(week == i);
		}
		this.week = week;
	}

	@Override
	protected void onLeftClick() {
		goBack();
	}

	@Override
	protected void onRightClick() {
		// The toolbar's right action saves the point as an add or an edit.
		saveSchedule(false);
	}

}

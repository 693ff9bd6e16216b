/*
 * Adds a new thermostat schedule entry (type argument 1) or edits an existing one (type 2). The
 * arguments read in onCreate feed initViews, which reads the device's work mode and unit. It then
 * shows either a heat/cool range control or a single value with minus and plus buttons, and fills
 * the day toggles and the time picker. This seeds the shared fields heatTemp, coolTemp, repeatDays
 * and time. Listeners keep those fields current, and Save or Delete turns them into a JSON list
 * posted to the schedule endpoint. The result intent tells the caller which outcome happened.
 */
package com.cydedex.thermostat.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.ThermostatScheduleResponse;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.thermostat.DoubleCtrlView;
import com.cydedex.support.widget.timepick.MultiTimeView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class TemperatureScheduleEditFragment extends SwipeBackFragment implements View.OnClickListener {
	private com.cydedex.support.widget.LongClickImageView minusButton;
	private com.cydedex.support.widget.LongClickImageView addButton;
	private TextView startTimeText, tempNumText, tempNumText1;
	private TextView descText;
	private DoubleCtrlView doubleCtrl;

	private LoadingBtn deleteButton;

	private ScrollView scrollView;
	private RelativeLayout timePickerContainer;

	private LinearLayout tempLayout;
	private LinearLayout repeatLayout;

	/**
	 * Start time as 24-hour local "h:m" text; it is split on the colon when parsed and converted
	 * to UTC only when sent.
	 */
	private String time;
	/**
	 * Temperatures are held in the unit shown; Celsius values are converted to Fahrenheit only
	 * when a request or the result entry is built.
	 */
	private boolean isFahrenheit = true;
	private int currentDay;
	private int scheduleType;

	private int workMode;
	/**
	 * Bit i marks the day whose view id is dayIds[i], so Sunday is bit 0.
	 */
	private int repeatDays = 0;
	private int heatTemp = 0;
	private int coolTemp;

	private TextView[] dayViews;
	private final int[] dayIds = new int[] { R.id.tv_date_sun, R.id.tv_date_mon,
			R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu,
			R.id.tv_date_fri, R.id.tv_date_sat };

	/**
	 * The entry being edited; it is read in type 2, and both the edit and delete requests use its
	 * id and repeat days.
	 */
	private ThermostatScheduleResponse.ThermostatScheduleItem scheduleItem;
	private DeviceItem deviceItem;

	private Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A missing type argument falls back to 1, the add mode.
		scheduleType = getIntArg("Temperature_type", 1);
		currentDay = getIntArg("Temperature_crruent_day", 0);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		scheduleItem = (ThermostatScheduleResponse.ThermostatScheduleItem) getSerializableArg("extra_schedule_item");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup _container) {
		return inflater.inflate(R.layout.fragment_temperature_add_edit_schedule, null);
	}

	@Override
	protected void initViews() {

		scrollView = (ScrollView) findView(R.id.SV);
		descText = (TextView) findView(R.id.tv_des);
		minusButton = (com.cydedex.support.widget.LongClickImageView) findView(R.id.img_minus);
		addButton = (com.cydedex.support.widget.LongClickImageView) findView(R.id.img_add);
		tempNumText = (TextView) findView(R.id.tv_num);
		tempNumText1 = (TextView) findView(R.id.tv_num1);
		startTimeText = (TextView) findView(R.id.tv_start_time);
		doubleCtrl = (DoubleCtrlView) findView(R.id.mDoubleCtrl);
		tempLayout = (LinearLayout) findView(R.id.Tem_Llt);
		repeatLayout = (LinearLayout) findView(R.id.Rep_Llt);

		deleteButton = (LoadingBtn) findView(R.id.btn_delete);

		doubleCtrl.setOnTemperSelectListener(new TempSelectListener());

		timePickerContainer = (RelativeLayout) findView(R.id.time_picker_contaner);

		minusButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// Holding a button repeats the same step every 50 ms; 0 picks decrease and 1 picks
		// increase.
		minusButton.setLongClickRepeatListener(new RepeatClickListener(0), 50l);
		addButton.setLongClickRepeatListener(new RepeatClickListener(1), 50l);

		// Must run after all the findView calls above, because it writes to those views.
		initScheduleViews();
	}

	private void initDayViews() {
		// Edit keeps the stored days; add starts with only the current day's bit set.
		if (scheduleType == 2 && scheduleItem != null)
			repeatDays = scheduleItem.getRepeat_day();
		else
			repeatDays = (int) TextUtil.setBit(repeatDays, 1, currentDay);

		dayViews = new TextView[dayIds.length];
		for (int i = 0; i < dayIds.length; i++) {
			dayViews[i] = (TextView) findView(dayIds[i]);
			// The selection starts as bit i of repeatDays, so the toggles and the field begin in
			// sync.
			dayViews[i].setSelected(TextUtil.isBitSet(repeatDays, i));
			dayViews[i].setOnClickListener(new DayClickListener());
		}
	}

	@SuppressWarnings("deprecation")
	private void initScheduleViews() {
		// deviceItem must be non-null here, and in type 2 scheduleItem must be non-null as well.
		workMode = deviceItem.work_mode;
		// temp_show_type 0 means Fahrenheit; any other value means Celsius.
		isFahrenheit = deviceItem.temp_show_type == 0 ? true : false;

		if (workMode == 0) {						// heat and cool range
			doubleCtrl.setVisibility(View.VISIBLE);
			tempLayout.setVisibility(View.GONE);

			// New entries start at 68 °F heat / 78 °F cool, or 20 °C / 26 °C. Stored values are
			// read as Fahrenheit and rounded, or converted to Celsius and rounded, to whole
			// degrees.
			if (scheduleType == 1) {
				heatTemp = isFahrenheit ? 68 : 20;
			} else {
				heatTemp = isFahrenheit ? TextUtil.roundToInt(scheduleItem.getHeat_temp()) : TextUtil.fahrenheitToCelsiusRoundedD(scheduleItem.getHeat_temp());
			}

			if (scheduleType == 1) {
				coolTemp = isFahrenheit ? 78 : 26;
			} else {
				coolTemp = isFahrenheit ? TextUtil.roundToInt(scheduleItem.getCool_temp()) : TextUtil.fahrenheitToCelsiusRoundedD(scheduleItem.getCool_temp());
			}

			doubleCtrl.setUnitMode(isFahrenheit ? DoubleCtrlView.Unit.Fahrenheit : DoubleCtrlView.Unit.Celsius);
			// The cool value is passed first, then heat.
			doubleCtrl.setFristTemp(coolTemp, heatTemp);
			doubleCtrl.setDelayTime(0);

			styleRangeControl();

		} else if (workMode == 1) {					// only cool
			if (scheduleType == 1)
				coolTemp = isFahrenheit ? 78 : 26;
			else
				coolTemp = isFahrenheit ? TextUtil.roundToInt(scheduleItem.getCool_temp()) : TextUtil.fahrenheitToCelsiusRoundedD(scheduleItem.getCool_temp());

			tempNumText.setText(String.valueOf(coolTemp));
			tempNumText.setTextColor(getResources().getColor(R.color.text_temperature_cool_color));
			tempNumText1.setTextColor(getResources().getColor(R.color.text_temperature_cool_color));
			descText.setText(R.string.txt_thermostat_cool);

		} else {

			if (scheduleType == 1)
				heatTemp = isFahrenheit ? 68 : 20;
			else
				heatTemp = isFahrenheit ? TextUtil.roundToInt(scheduleItem.getHeat_temp()) : TextUtil.fahrenheitToCelsiusRoundedD(scheduleItem.getHeat_temp());

			tempNumText.setText(String.valueOf(heatTemp));
			tempNumText.setTextColor(getResources().getColor(R.color.text_temperature_heat_color));
			tempNumText1.setTextColor(getResources().getColor(R.color.text_temperature_heat_color));
			descText.setText(R.string.txt_thermostat_heat);
		}

		// Runs after the mode branch; it depends only on scheduleType, scheduleItem and
		// currentDay.
		initDayViews();
		MultiTimeView multiTimeView = new MultiTimeView(getContext(), timePickerContainer);

		int defaultValue_h = 0;
		int defaultValue_min = 0;
		int mCurrentSection = 0; 	// AM/PM

		// Add mode starts at the device's current local time and hides the delete button. Edit
		// mode hides the day row, because edits apply only to currentDay, and turns the stored UTC
		// start into local time.
		if (scheduleType == 1) {
			setTitleRes(R.string.txt_thermostat_add_new_schedule);
			deleteButton.setVisibility(View.GONE);
			Calendar calendar = Calendar.getInstance();
			time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
		} else {
			setTitleRes(R.string.txt_thermostat_edit_schedule);
			repeatLayout.setVisibility(View.GONE);

			time = TimeUtil.utcToLocalTime(TimeUtil.formatMinutesPadded(scheduleItem.getStart_time()));
		}

		// Example: "14:5" gives hour 14, minute 5, section 1 and picker hour 2. "0:30" gives
		// section 0 and hour 0, so the picker hour stays in the range 0 to 11.
		String[] temp = time.split(":");
		int h = Integer.parseInt(temp[0]);
		int min = Integer.parseInt(temp[1]);
		defaultValue_h = h;
		defaultValue_min = min;
		mCurrentSection = h < 12 ? 0 : 1;
		defaultValue_h = defaultValue_h < 12 ? defaultValue_h : defaultValue_h - 12;

		multiTimeView.setDefaultValue_hour(defaultValue_h);
		multiTimeView.setDefaultValue_min(defaultValue_min);
		multiTimeView.setDefaultValue_section(mCurrentSection);
		multiTimeView.setSelectListener(new TimeSelectListener());

		multiTimeView.disableParentScrollOnTouch(scrollView);
		
		startTimeText.setText(TimeUtil.formatTimeAmPm(time));
	}

	@SuppressWarnings("deprecation")
	private void styleRangeControl() {
		doubleCtrl.getLeftView().getBorder().setBackgroundResource(R.drawable.bg_shape_thermostat_schedule_border);
		doubleCtrl.getLeftView().getTvDec().setTextColor(getResources().getColor(R.color.black));
		doubleCtrl.getLeftView().getTempNum().setTextColor(getResources().getColor(R.color.text_temperature_heat_color));
		doubleCtrl.getLeftView().getTempUnit().setTextColor(getResources().getColor(R.color.text_temperature_heat_color));
		doubleCtrl.getLeftView().getMinusBtn().setImageResource(R.drawable.bg_selector_temp_minus_dark);
		doubleCtrl.getLeftView().getAddBtn().setImageResource(R.drawable.bg_selector_temp_add_dark);

		doubleCtrl.getRightView().getBorder().setBackgroundResource(R.drawable.bg_shape_thermostat_schedule_border);
		doubleCtrl.getRightView().getTvDec().setTextColor(getResources().getColor(R.color.black));
		doubleCtrl.getRightView().getTempNum().setTextColor(getResources().getColor(R.color.text_temperature_cool_color));
		doubleCtrl.getRightView().getTempUnit().setTextColor(getResources().getColor(R.color.text_temperature_cool_color));
		doubleCtrl.getRightView().getMinusBtn().setImageResource(R.drawable.bg_selector_temp_minus_dark);
		doubleCtrl.getRightView().getAddBtn().setImageResource(R.drawable.bg_selector_temp_add_dark);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 12 is the id that onOptionsItemSelected matches for saving.
		menu.add(0, 12, 0, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;

		switch (item.getItemId()) {
		case 12: {
			// Only add mode requires at least one day. This break leaves the switch without
			// submitting, and the item still counts as handled.
			if (scheduleType == 1) {
				if (repeatDays == 0) {
					ResourceHelper.showShortToast("请选择天数");
					break;
				}
			}

			// Edit mode skips the day check because its request uses currentDay alone.
			submitAdd();
		}
			break;

		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}

		return flag;
	}

	/**
	 * Shared by add and edit; only the list differs, and it is built from the field values at the
	 * moment Save is pressed.
	 */
	private void submitAdd() {
		loadingDialog = DialogUtils.showLoadingDialog(getActivity());

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("physical_id", deviceItem.physical_id);
		params.put("dev_type", 19);
		params.put("is_learning_schedule", deviceItem.schedule_learning);
		params.put("work_mode", workMode);
		params.put("list", scheduleType == 1 ? buildAddJson() : buildEditJson());

		DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.schedulesSetV2Path, params, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int error, JSONObject json) {
				// Dismissed before the result is checked, so the loading dialog closes on success
				// and failure alike.
				loadingDialog.dismiss();

				if (ErrorCodes.isSuccessCode(error)) {
					Intent data = new Intent();

					// Add returns the parsed server response. Edit returns the locally updated
					// entry with type 1, which the caller can tell apart from delete's type 2.
					if (scheduleType == 1) {
						Gson gson = new Gson();
						ThermostatScheduleResponse response = gson.fromJson(json.toString(), ThermostatScheduleResponse.class);

						data.putExtra("data", response);
						setResultWithIntent(Activity.RESULT_OK, data);
						goBack();

					} else if (scheduleType == 2) {
						// The local entry is brought back to Fahrenheit and UTC, the same form
						// initScheduleViews read it in.
						scheduleItem.setCool_temp(isFahrenheit ? coolTemp : TextUtil.celsiusToFahrenheit(coolTemp));
						scheduleItem.setHeat_temp(isFahrenheit ? heatTemp : TextUtil.celsiusToFahrenheit(heatTemp));
						scheduleItem.setRepeat_day(repeatDays);
						scheduleItem.setStart_time(TimeUtil.hhmmToMinutes(TimeUtil.localToUtcTime(time)));
						data.putExtra("data", scheduleItem);
						data.putExtra("type", 1);

						setResultWithIntent(Activity.RESULT_OK, data);
						goBack();
					}

				} else
					ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(error));

			}
		});
	}

	/**
	 * Sends op_type 2 for this schedule with currentDay's bit cleared from its repeat days. The
	 * entry is therefore dropped for the current day only, and its other days stay.
	 */
	private void deleteSchedule() {
		loadingDialog = DialogUtils.showLoadingDialog(getActivity());

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("physical_id", deviceItem.physical_id);
		params.put("dev_type", 19);
		params.put("is_learning_schedule", deviceItem.schedule_learning);
		// This equals workMode, because initScheduleViews copies workMode from the same field.
		params.put("work_mode", deviceItem.work_mode);
		params.put("list", buildDeleteJson());

		DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.schedulesSetV2Path, params, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int error, JSONObject json) {
				loadingDialog.dismiss();

				if (ErrorCodes.isSuccessCode(error)) {

					Intent data = new Intent();
					data.putExtra("type", 2);

					setResultWithIntent(Activity.RESULT_OK, data);
					goBack();

				} else
					ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(error));

			}
		});
	}

	private String buildDeleteJson() {

		StringBuffer sb = new StringBuffer();
		sb.append("\"op_type\":").append("2").append(",");
		sb.append("\"schedule_id\":").append(scheduleItem.getSchedule_id()).append(",");
		sb.append("\"repeat_day\":").append(TextUtil.clearBit(scheduleItem.getRepeat_day(), currentDay));

		// The two inserts at position 0 wrap the body first as "{body}" and then as "[{body}]", a
		// one-element JSON array.
		sb.insert(0, "{").append("}").insert(0, "[").append("]");
		return sb.toString();
	}

	/**
	 * One op_type 1 object holding the temperatures the work mode uses, the UTC start as a quoted
	 * string, the chosen days and the mode.
	 */
	private String buildAddJson() {

		String myTime = TimeUtil.localToUtcTime(time);

		StringBuffer sb = new StringBuffer();
		sb.append("\"op_type\":").append("1").append(",");

		// Work modes other than 0, 1 and 2 send no temperature.
		if (workMode == 0) {
			// Fahrenheit values go out as integers. Celsius values are converted and written with
			// two decimals in Locale.US, so the separator is always a dot; for example, 20 °C is
			// sent as 68.00.
			sb.append("\"heat_temp\":").append(isFahrenheit ? heatTemp : String.format(Locale.US, "%.2f", TextUtil.celsiusToFahrenheit(heatTemp))).append(",");
			sb.append("\"cool_temp\":").append(isFahrenheit ? coolTemp : String.format(Locale.US, "%.2f", TextUtil.celsiusToFahrenheit(coolTemp))).append(",");

		} else if (workMode == 1) {
			sb.append("\"cool_temp\":").append(isFahrenheit ? coolTemp : String.format(Locale.US, "%.2f", TextUtil.celsiusToFahrenheit(coolTemp))).append(",");

		} else if (workMode == 2) {
			sb.append("\"heat_temp\":").append(isFahrenheit ? heatTemp : String.format(Locale.US, "%.2f", TextUtil.celsiusToFahrenheit(heatTemp))).append(",");
		}

		sb.append("\"start_time\":").append("\"" + myTime + "\"").append(",");
		sb.append("\"repeat_day\":").append(repeatDays).append(",");
		sb.append("\"work_mode\":").append(workMode);

		sb.insert(0, "{").append("}").insert(0, "[").append("]");
		return sb.toString();
	}

	/**
	 * Splits the current day off the shared schedule. The first object sends op_type 2 for the old
	 * id with currentDay cleared. The second adds a new op_type 1 entry that repeats only on
	 * currentDay with the edited time and temperatures.
	 */
	private String buildEditJson() {
		String myTime = TimeUtil.localToUtcTime(time);
		StringBuffer sb = new StringBuffer();

		sb.append("[{");
		sb.append("\"op_type\":").append("2").append(",");
		sb.append("\"schedule_id\":").append(scheduleItem.getSchedule_id()).append(",");
		sb.append("\"repeat_day\":").append(TextUtil.clearBit(scheduleItem.getRepeat_day(), currentDay));
		sb.append("},");

		sb.append("{");
		sb.append("\"op_type\":").append("1").append(",");

		if (workMode == 0) {
			sb.append("\"heat_temp\":").append(isFahrenheit ? heatTemp : String.format(Locale.US, "%.2f", TextUtil.celsiusToFahrenheit(heatTemp))).append(",");
			sb.append("\"cool_temp\":").append(isFahrenheit ? coolTemp : String.format(Locale.US, "%.2f", TextUtil.celsiusToFahrenheit(coolTemp))).append(",");

		} else if (workMode == 1) {
			sb.append("\"cool_temp\":").append(isFahrenheit ? coolTemp : String.format(Locale.US, "%.2f", TextUtil.celsiusToFahrenheit(coolTemp))).append(",");

		} else if (workMode == 2) {
			sb.append("\"heat_temp\":").append(isFahrenheit ? heatTemp : String.format(Locale.US, "%.2f", TextUtil.celsiusToFahrenheit(heatTemp))).append(",");
		}

		sb.append("\"start_time\":").append("\"" + myTime + "\"").append(",");
		sb.append("\"repeat_day\":").append(TextUtil.setBit(0L, 1, currentDay)).append(",");
		sb.append("\"work_mode\":").append(workMode);
		sb.append("}]");

		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete:
			DialogUtils.showMessageWithButtons(activity, activity.getString(R.string.txt_thermostat_delete),
					getString(R.string.cancel), getString(R.string.txt_thermostat_comfirm),
					false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the confirming button sends the delete request; cancel does
							// nothing.
							if (which == Dialog.BUTTON_POSITIVE)
								deleteSchedule();
						}
					});
			break;

		case R.id.img_minus:
			decreaseTemp();
			break;

		case R.id.img_add:
			increaseTemp();
			break;

		// Falls through into default, which only breaks.
		case R.id.llt_bar_left:
			getActivity().onBackPressed();

		default:
			break;
		}
	}

	/**
	 * Steps the shown value up by one, up to a limit of 90 °F or 32 °C. It reads the current value
	 * back from tempNumText, so that text must hold a plain integer. Example in Fahrenheit: 89
	 * becomes 90 and disables plus; 50 becomes 51 and re-enables minus.
	 */
	private void increaseTemp() {
		int temp = Integer.parseInt(tempNumText.getText().toString().trim());
		int ft = isFahrenheit ? 90 : 32;
		int fc = isFahrenheit ? 50 : 10;

		if (temp < ft) {
			setTemp(temp + 1);

			if ((temp + 1) >= ft)
				addButton.setEnabled(false);

			if (temp == fc)
				minusButton.setEnabled(true);
		}
	}

	/**
	 * Only the single-value modes write here: mode 1 updates coolTemp and mode 2 updates heatTemp.
	 * Range mode gets its values from TempSelectListener.
	 */
	private void setTemp(int temp) {
		if (workMode == 1) {
			coolTemp = temp;
			tempNumText.setText(String.valueOf(coolTemp));
		} else if (workMode == 2) {
			heatTemp = temp;
			tempNumText.setText(String.valueOf(heatTemp));
		}
	}

	/**
	 * Steps the shown value down by one, down to a limit of 50 °F or 10 °C. Example in Fahrenheit:
	 * 51 becomes 50 and disables minus; 90 becomes 89 and re-enables plus.
	 */
	private void decreaseTemp() {
		int temp = Integer.parseInt(tempNumText.getText().toString().trim());
		int ft = isFahrenheit ? 90 : 32;
		int fc = isFahrenheit ? 50 : 10;

		if (temp > fc) {
			setTemp(temp - 1);

			if ((temp - 1) <= fc)
				minusButton.setEnabled(false);

			if (temp == ft)
				addButton.setEnabled(true);
		}
	}

	private class DayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Rebuilt from scratch after the tapped view is toggled, so repeatDays always matches
			// the seven toggles.
			repeatDays = 0;

			for (int i = 0; i < dayIds.length; i++) {
				if (dayIds[i] == view.getId()) {
					dayViews[i].setSelected(!dayViews[i].isSelected());
					break;
				}
			}
			for (int i = 0; i < dayIds.length; i++) {
				if (dayViews[i].isSelected())
					repeatDays = (int) TextUtil.setBit(repeatDays, 1, i);
				else
					repeatDays = (int) TextUtil.setBit(repeatDays, 0, i);
			}
		}
	}

	private class TimeSelectListener implements MultiTimeView.OnSelectListener {
		@Override
		public void onDatePicked(int h, int min, int s) {
			// The picker gives an hour from 0 to 11 and section 1 for PM. For example, 3, 15, 1
			// becomes "15:15"; minutes are not zero-padded.
			h = s == 1 ? h + 12 : h;
			time = h + ":" + min;
			startTimeText.setText(TimeUtil.formatTimeAmPm(time));
		}
	}

	private class TempSelectListener implements DoubleCtrlView.onTempSelectListener {
		@Override
		public void onTimeReturn(int tempHeat, int tempCool) {
			heatTemp = tempHeat;
			coolTemp = tempCool;
		}
	}

	/**
	 * Sends each repeat tick of a held button to the same step methods a tap uses, so the limits
	 * and the button enabling still apply.
	 */
	private class RepeatClickListener implements com.cydedex.support.widget.LongClickImageView.LongClickRepeatListener {
		private int action;

		public RepeatClickListener(int type) {
			action = type;
		}

		@Override
		public void repeatAction() {
			if (action == 0)
				decreaseTemp();
			else
				increaseTemp();
		}
	}
}

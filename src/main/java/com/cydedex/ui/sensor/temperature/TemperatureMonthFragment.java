/*
 * Shows one device's temperature over the last 30 days, with a dial for the current reading and a
 * scrollable bar chart of daily highs and lows. newInstance packs the device, the max and min
 * series, the query start time and an offset into arguments, and onCreate unpacks them into fields
 * shared with BaseTempFragment. initViews then runs a fixed sequence: load the saved unit, build
 * chart maps, draw the dial, draw the chart. A unit toggle flips currentUnit, and onUnitChanged
 * persists it and redraws both views. Dragging scrolls the chart within clamped bounds.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceExtraData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.LineRaceMonthBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint (value = "ValidFragment") public class TemperatureMonthFragment extends BaseTempFragment implements View.OnClickListener, View.OnTouchListener
{

	private View rootView;

	private LineRaceMonthBarView lineRaceBarView;

	private PercentDialView percentDialView;

	// Holds the per-day max/min maps and the three series lists that the chart reads in initValue.
	private DeviceExtraData dataManager = new DeviceExtraData();

	private List<PivotDataItem> maxDataList = new ArrayList<PivotDataItem>();

	private List<PivotDataItem> minDataList = new ArrayList<PivotDataItem>();

	// Thirty day labels, each with TIME as epoch milliseconds and VALUE as the MM/dd text;
	// reversed to oldest first once filled.
	private List<Map<String, String>> dateLabels = new ArrayList<Map<String, String>>();

	private List<Map<String, Integer>> minValueMaps = new ArrayList<>();

	private List<Map<String, Integer>> maxValueMaps = new ArrayList<>();

	public static TemperatureMonthFragment newInstance(DeviceItem deviceItem, ArrayList<PivotDataItem> dataItemArrayList, ArrayList<PivotDataItem> minTempList, long startTime, int timeOffset) {
		TemperatureMonthFragment fragment = new TemperatureMonthFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", deviceItem);
		args.putParcelableArrayList("device_list_max", dataItemArrayList);
		args.putParcelableArrayList("device_list_min", minTempList);
		args.putLong("start_query_time", startTime);
		args.putInt("time_off_set", timeOffset);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		startTime = getLongArg("start_query_time", 0L);
		timeOffset = getIntArg("time_off_set", 0);
		maxDataList = getParcelableListArg("device_list_max");
		minDataList = getParcelableListArg("device_list_min");
	}

	@Override public View createContentView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_temp_month, container, false);
		return rootView;
	}

	// Order matters. switchButton must be set before loadTempUnit, because updateUnitSwitch sets
	// its image. loadTempUnit must run before the dial and chart read currentUnit.
	// buildChartData must fill dateLabels and dataManager before initChartView uses them.
	@Override protected void initViews() {
		lineRaceBarView = (LineRaceMonthBarView) rootView.findViewById(R.id.line_race_bar);
		percentDialView = (PercentDialView) rootView.findViewById(R.id.pivot_now_temp_layout);
		switchButton = (ImageView) rootView.findViewById(R.id.item_change_switch);
		switchButton.setOnClickListener(this);
		loadTempUnit();
		buildChartData();
		showCurrentTemperature();
		initChartView();
	}

	private void buildChartData() {
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);

		// Each max item stores its time in duration and its high in flags; the min loop reads the
		// low from index instead.
		for (int i = 0; i < maxDataList.size(); i++) {
			Map<String, Integer> map = new HashMap<>();
			map.put("TIME", maxDataList.get(i).duration);
			map.put("VALUE", maxDataList.get(i).flags);
			maxValueMaps.add(map);
		}

		for (int i = 0; i < minDataList.size(); i++) {
			Map<String, Integer> map = new HashMap<>();
			map.put("TIME", minDataList.get(i).duration);
			map.put("VALUE", minDataList.get(i).index);
			minValueMaps.add(map);
		}

		long startTime = this.startTime;
		// The newest label is at startTime plus timeOffset; each pass below steps back one day, so
		// i = 29 is that newest day and i = 0 is 29 days earlier.
		long tmpDot = startTime + timeOffset;
		// walk back over the last 30 days, one label per day
		for (int i = 29; i >= 0; i--) {
			Map<String, String> map = new HashMap<>();
			String val = new SimpleDateFormat("MM/dd").format(new Date(tmpDot));
			map.put("TIME", String.valueOf(tmpDot));
			map.put("VALUE", val);

			Date date = new Date(tmpDot);
			val = String.valueOf(date.getDate());
			int currentDay = Integer.parseInt(val);
			int currentMonth = date.getMonth();
			// Matches a data point to the label by day of month and month only; duration is in
			// seconds, hence the times 1000. The first match fills both max and min for that
			// label, and days with no match get no map entry.
			for (int j = 0; j < maxDataList.size(); j++) {
				Date tempDate = new Date(maxDataList.get(j).duration * 1000l);
				val = String.valueOf(tempDate.getDate());
				int day = Integer.parseInt(val);
				int month = tempDate.getMonth();
				if (day == currentDay && month == currentMonth) {
					dataManager.getMaxMap().put(tmpDot, maxDataList.get(j).flags);
					dataManager.getMinMap().put(
tmpDot, minDataList.get(j).index);
					break;
				}
			}
			tmpDot -= 3600 * 24 * 1000l;
			dateLabels.add(map);
		}
		// Labels were added newest first, so reversing puts them in time order before they go to
		// dataManager.
		Collections.reverse(dateLabels);
		dataManager.setIntMaps(maxValueMaps);
		dataManager.setIntMapsB(minValueMaps);
		dataManager.setStringMaps(dateLabels);
	}

	private void showCurrentTemperature() {
		int temperature = deviceItem.getTemperature();
		// Maps the range -45..85 onto 0..100 for the dial; for example 20 gives 100 * 65 / 130 =
		// 50.
		int t = (int) (100 * (temperature + 45) / 130.0);
		percentDialView.setPercent(t);
		percentDialView.setTextUnit(currentUnit == TemperatureUnit.DEGREE ? "\u2103" : "\u2109");
		percentDialView.setTextValue(currentUnit == TemperatureUnit.DEGREE ? temperature : TextUtil.celsiusToFahrenheitRounded(temperature));
	}


	private void initChartView() {
		// Passes the label count and the chosen unit; the same call is repeated in onUnitChanged
		// to redraw after a unit change.
		lineRaceBarView.initValue(dateLabels.size(), dataManager, currentUnit, 2);
		// The start offset is the content size minus the visible size, so the chart opens scrolled
		// fully to its right and bottom edge.
		scrollPoint.x = (int) lineRaceBarView.getViewWidth() - lineRaceBarView.getLayoutWidth();
		scrollPoint.y = (int) lineRaceBarView.getViewHeight() - lineRaceBarView.getLayoutHeight();

		lineRaceBarView.scrollTo(scrollPoint.x, scrollPoint.y);
		lineRaceBarView.setOnTouchListener(this);
	}

	private void loadTempUnit() {
		String key = deviceItem.physical_id + "+pivot_temp_unit";
		// A stored 0 means nothing saved yet, so the locale picks the unit; 1 is Fahrenheit and
		// any other value Celsius. Because updateUnitSwitch writes back 1 or 2, the locale is
		// consulted only until the first save.
		int unit = GlobalPrefs.getInt(key, 0);
		if (unit == 0) {
			if (TextUtil.isChineseLanguage()) {
				currentUnit = TemperatureUnit.DEGREE;
			} else {
				currentUnit = TemperatureUnit.FAHRENHEIT;
			}
		} else if (unit == 1) {
			currentUnit = TemperatureUnit.FAHRENHEIT;
		} else {
			currentUnit = TemperatureUnit.DEGREE;
		}
		updateUnitSwitch();
	}

	private void updateUnitSwitch() {
		String key = (String.format("%s+pivot_temp_unit", deviceItem.physical_id));
		// Builds the same key as loadTempUnit, so the choice is remembered per device.
		GlobalPrefs.putInt(key, (currentUnit == TemperatureUnit.FAHRENHEIT) ? 1 : 2);
		if (currentUnit == TemperatureUnit.FAHRENHEIT) {
			switchButton.setImageResource(R.drawable.switch_f);
		} else {
			switchButton.setImageResource(R.drawable.switch_c);
		}
	}

	@Override public void onUnitChanged() {
		// Runs after currentUnit has changed: persist and swap the icon, then redraw dial and
		// chart with the new unit.
		super.onUnitChanged();
		updateUnitSwitch();
		showCurrentTemperature();
		lineRaceBarView.initValue(dateLabels.size(), dataManager, currentUnit, 2);
	}

	@Override public boolean isSwipeBackEnabled() {
		return false;
	}

	@Override public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchX = event.getX();
			lastTouchY = event.getY();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Moves by the finger's travel since the last event; dragging left increases x and
			// scrolls content right.
			scrollPoint.x = (int) (scrollPoint.x + (lastTouchX - event.getX()));
			scrollPoint.y = (int) (scrollPoint.y + (lastTouchY - event.getY()));
			clampScroll(scrollPoint.x, scrollPoint.y, lineRaceBarView.getWidth(), lineRaceBarView.getHeight());
			lineRaceBarView.scrollTo(scrollPoint.x, scrollPoint.y);

			lastTouchX = event.getX();
			lastTouchY = event.getY();
		}
		// Always consumes the event, so the chart itself never sees touches.
		return true;
	}


	// Only flips the field. Saving it and redrawing happen in updateUnitSwitch and onUnitChanged.
	@Override public void onClick(View v) {
		if (currentUnit == TemperatureUnit.DEGREE) {
			currentUnit = TemperatureUnit.FAHRENHEIT;
		} else {
			currentUnit = TemperatureUnit.DEGREE;
		}
		listener.refreshFragments();
	}

	// Limits scrollPoint to [0, width - layoutWidth] and [0, height - layoutHeight]; for example
	// width 1000 and layout width 400 allow x from 0 to 600. The scrollX and scrollY arguments are
	// the desired position, while scrollPoint receives the result.
	protected void clampScroll(float scrollX, float scrollY, int width, int height) {
		int lineWith = lineRaceBarView.getLayoutWidth();
		int layoutHeight = lineRaceBarView.getLayoutHeight();
		if (scrollX < 0) {
			scrollPoint.x = 0;
		} else if (scrollX > width - lineWith) {
			scrollPoint.x = width - lineWith;
		} else {
			scrollPoint.x = (int) scrollX;
		}

		if (scrollY < 0) {
			scrollPoint.y = 0;
		} else if (scrollY > height - layoutHeight) {
			scrollPoint.y = height - layoutHeight;
		} else {
			scrollPoint.y = (int) scrollY;
		}

		// When the content fits in the layout the upper bound would be negative, so the axis is
		// pinned to 0.
		if (width <= lineWith) {
			scrollPoint.x = 0;
		}
		if (height <= layoutHeight) {
			scrollPoint.y = 0;
		}
	}

}

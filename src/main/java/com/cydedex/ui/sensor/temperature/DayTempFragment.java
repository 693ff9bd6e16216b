/*
 * Shows a device's last 24 hours of temperature readings in two widgets: a dial with the current
 * value and a scrollable bar chart. newInstance packs the device, readings, start time and offset
 * into arguments, and onCreate reads them back. initViews then builds the chart data and draws
 * both widgets. Tapping the switch flips the static unit shared with other fragments. It then asks
 * the host to call onUnitChanged on every attached fragment, and this fragment saves the choice
 * and redraws. Dragging the chart scrolls it within its content bounds.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import com.cydedex.support.widget.racebar.LineRaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class DayTempFragment extends BaseTempFragment implements View.OnClickListener, View.OnTouchListener {
    private View rootView;
    private PercentDialView dialView;
    private LineRaceBarView raceBarView;
    private DeviceExtraData dataSet = new DeviceExtraData();
    private List<PivotDataItem> deviceItems = new ArrayList<PivotDataItem>();
    private List<Map<String, String>> chartItems = new ArrayList<Map<String, String>>();
    private List<Map<String, Integer>> chartValues = new ArrayList<Map<String, Integer>>();

    /**
     * The argument keys used here must match the ones onCreate reads back; startTime is expected
     * in milliseconds.
     */
    public static DayTempFragment newInstance(DeviceItem deviceItem, ArrayList<PivotDataItem> data, long startTime, int timeOffset) {
        DayTempFragment fragment = new DayTempFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putParcelableArrayList("device_list", data);
        args.putLong("start_query_time", startTime);
        args.putInt("time_off_set", timeOffset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        startTime = getLongArg("start_query_time", 0);
        timeOffset = getIntArg("time_off_set", 0);
        deviceItems = getParcelableListArg("device_list");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_temp_day, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        dialView = (PercentDialView) rootView.findViewById(R.id.pivot_now_temp_layout);
        raceBarView = (LineRaceBarView) rootView.findViewById(R.id.line_race_bar);

        switchButton = (ImageView) rootView.findViewById(R.id.item_change_switch);
        switchButton.setOnClickListener(this);
        loadUnitPreference();
        buildChartData();
        showCurrentTemperature();
        setupRaceBar();
    }

    /** 生成最近 24 小时的图表数据 */
    private void buildChartData() {
        // The slot time starts at the query time plus the offset and steps back one hour per
        // iteration, 24 slots in all.
        long startXTime = startTime + timeOffset;
        Date start = new Date(startXTime);
        int startHour = start.getHours();
        // Labels come from the activity's hourLabels, starting at the start hour and counting down
        // with wrap-around. For example, a start hour of 1 gives labels for hours 1, 0, 23, 22 and
        // so on.
        for (int i = 23; i >= 0; i--) {
            Map<String, String> map = new HashMap<String, String>();
            String label = TemperatureActivity.hourLabels.get(startHour);
            startHour--;
            if (startHour < 0) {
                startHour = 23;
            }
            map.put("TIME", String.valueOf(startXTime));
            map.put("VALUE", label);

            Date temp1 = new Date(startXTime);
            int dateStartHour = temp1.getDate();
            int timeStartHour = temp1.getHours();
            for (int j = 0; j < deviceItems.size(); j++) {
                // Each reading's time is in seconds, so it is scaled to milliseconds before being
                // turned into a Date.
                long temp = ((long) deviceItems.get(j).duration * 1000l);
                int temperature = deviceItems.get(j).width;
                Date temp2 = new Date(temp);
                int dateEndHour = temp2.getDate();
                int timeEndHour = temp2.getHours();
                // A reading fills a slot when its day of month and hour match the slot's, using
                // the default time zone. Only the first matching reading is kept, keyed by the
                // slot time; slots with no match get no value.
                if (dateEndHour == dateStartHour && timeEndHour == timeStartHour) {
                    dataSet.getValueMap().put(
startXTime, temperature);
                    break;
                }
            }
            chartItems.add(map);
            startXTime = startXTime - 1000 * 60 * 60;
        }
        // The slots were built newest first, so reversing them puts the oldest hour on the left
        // and the start hour last.
        Collections.reverse(chartItems);
        dataSet.setStringMaps(chartItems);

        // The raw readings are also passed along unchanged as time and value pairs, in server
        // order.
        for (int i = 0; i < deviceItems.size(); i++) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("TIME", deviceItems.get(i).duration);
            map.put("VALUE", deviceItems.get(i).width);
            chartValues.add(map);
        }
        dataSet.setIntMaps(chartValues);
    }

    /** 在表盘上显示当前温度 */
    private void showCurrentTemperature() {
        // 获取当前数值并显示
        double sectionNumber = 130.0; // 本传感器的温度范围为 -45 ~ 85
        int now = deviceItem.getTemperature();
        // The dial maps the range -45 to 85 onto 0 to 100 percent. For example, now = 20 gives 100
        // * 65 / 130 = 50.
        dialView.setPercent((int) (100.0 * (now + 45) / sectionNumber));
        dialView.setTextUnit((currentUnit == TemperatureUnit.DEGREE) ? "\u2103" : "\u2109");
        dialView.setTextValue((currentUnit == TemperatureUnit.DEGREE) ? now : TextUtil.celsiusToFahrenheitRounded(now));
    }

    /**
     * 显示 RaceBar
     */
    private void setupRaceBar() {
        raceBarView.initValue(chartItems.size(), dataSet, currentUnit, 1);
        // Scrolling to content size minus visible size shows the far right and bottom end of the
        // chart, where the latest hour is.
        scrollPoint.x = (int) raceBarView.getViewWidth() - raceBarView.getLayoutWidth();
        scrollPoint.y = (int) raceBarView.getViewHeight() - raceBarView.getLayoutHeight();
        raceBarView.scrollTo(scrollPoint.x, scrollPoint.y);
        raceBarView.setOnTouchListener(this);
    }

    /** 该方法用来读取本地上次查看的温度显示单位设置 */
    private void loadUnitPreference() {
        // The stored value is per device: 0 means follow the language (Celsius for Chinese,
        // Fahrenheit otherwise), 1 means Fahrenheit, and any other value means Celsius.
        int lastUnitPref = GlobalPrefs.getInt(deviceItem.physical_id + "+pivot_temp_unit", 0);
        if (lastUnitPref == 0) {
            if (TextUtil.isChineseLanguage()) {
                currentUnit = TemperatureUnit.DEGREE;
            } else {
                currentUnit = TemperatureUnit.FAHRENHEIT;
            }
        } else if (lastUnitPref == 1) { // 华氏度
            currentUnit = TemperatureUnit.FAHRENHEIT;
        } else {// 摄氏度
            currentUnit = TemperatureUnit.DEGREE;
        }
        // Saving right away turns a language-based default into an explicit 1 or 2 for the next
        // visit, and also sets the switch icon.
        saveUnitPreference();
    }

    /** 该方法用来保存本地上次查看的温度显示单位设置 */
    private void saveUnitPreference() {
        // 0 代表按语言默认 1 代表 FAHRENHEIT 2 代表 DEGREE
        GlobalPrefs.putInt(deviceItem.physical_id + "+pivot_temp_unit",
                (currentUnit == TemperatureUnit.FAHRENHEIT ? 1 : 2));
        // The icon reflects the unit now shown, so this must run after currentUnit is updated.
        if (currentUnit == TemperatureUnit.FAHRENHEIT) {
            switchButton.setImageResource(R.drawable.switch_f);
        } else {
            switchButton.setImageResource(R.drawable.switch_c);
        }
    }

    @Override
    public void onUnitChanged() {
        super.onUnitChanged();
        // currentUnit was already flipped in onClick; this only persists it and redraws the dial
        // and chart with the new unit.
        saveUnitPreference();
        showCurrentTemperature();
        raceBarView.initValue(chartItems.size(), dataSet, currentUnit, 1);
    }

    /**
     * 点击切换温度单位
     */
    @Override
    public void onClick(View v) {
        if (currentUnit == TemperatureUnit.DEGREE) {
            currentUnit = TemperatureUnit.FAHRENHEIT;
        } else {
            currentUnit = TemperatureUnit.DEGREE;
        }
        // The host calls onUnitChanged on every added fragment, so this fragment redraws through
        // that path too.
        listener.refreshFragments();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The finger's movement is added in reverse. Dragging left by 30 px raises the scroll
            // x by 30, which reveals later hours.
            scrollPoint.x = (int) (scrollPoint.x + (lastTouchX - event.getX()));
            scrollPoint.y = (int) (scrollPoint.y + (lastTouchY - event.getY()));
            clampScroll(scrollPoint.x, scrollPoint.y, (int) raceBarView.getViewWidth(), (int) raceBarView.getViewHeight());
            raceBarView.scrollTo(scrollPoint.x, scrollPoint.y);
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        // Returning true consumes every touch, so ACTION_MOVE keeps arriving after ACTION_DOWN.
        return true;
    }

    /**
     * Keeps each axis within 0 to content size minus visible size, and forces 0 when the content
     * fits. For example, w = 1000 and visible width 400 limit x to 0 to 600, so 700 becomes 600.
     * When w is 300 and visible width is 400, x is always 0.
     */
    protected void clampScroll(float x, float y, int w, int h) {
        int vw = raceBarView.getLayoutWidth();
        int vh = raceBarView.getLayoutHeight();
        if (x < 0) {
            scrollPoint.x = 0;
        } else if (x > w - vw) {
            scrollPoint.x = w - vw;
        } else {
            scrollPoint.x = (int) x;
        }
        if (y < 0) {
            scrollPoint.y = 0;
        } else if (y > h - vh) {
            scrollPoint.y = h - vh;
        } else {
            scrollPoint.y = (int) y;
        }
        if (w <= vw) {
            scrollPoint.x = 0;
        }

        if (h <= vh) {
            scrollPoint.y = 0;
        }
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

}

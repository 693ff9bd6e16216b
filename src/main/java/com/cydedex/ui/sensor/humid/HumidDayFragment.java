/*
 * Shows the last 24 hours of humidity as a scrollable bar chart beneath a dial holding the
 * device's current humidity. The device, the record list, a start time and an offset arrive
 * through the arguments bundle and are read in onCreate. initViews then turns them into 24 hourly
 * slots that feed a RaceBarView. The slot labels come from the hosting HumidActivity, so the
 * fragment works only inside that activity. Touch drags on the chart become scroll offsets kept in
 * scrollPoint and clamped to the chart's extent.
 */
package com.cydedex.ui.sensor.humid;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import android.graphics.Point;

import com.cydedex.data.device.DeviceExtraData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.RaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class HumidDayFragment extends SwipeBackFragment implements View.OnTouchListener {

    private View rootView;

    private List<PivotDataItem> pivotDataList;

    private TextView hoursTag;
    private PercentDialView humidDial;
    private RaceBarView raceBar;

    private DeviceItem deviceItem;

    private long startTime;
    private int timeOffset = 0;

    /**
     * Finger position at the previous touch event; each move scrolls by the distance from it.
     */
    private float lastTouchX = 0, lastTouchY = 0;
    /**
     * Current scroll offset of the chart, written by setupRaceBar, onTouch and clampScroll.
     */
    private Point scrollPoint = new Point();

    /**
     * Chart input: a map from slot time to humidity value, plus the 24 labelled slots and one
     * time/value map per raw record.
     */
    private DeviceExtraData chartData = new DeviceExtraData();
    private List<Map<String, String>> dayDataList = new ArrayList<Map<String, String>>();
    private List<Map<String, Integer>> hourDataList = new ArrayList<Map<String, Integer>>();

    /**
     * Packs the arguments that onCreate reads back; the keys must match those used there.
     */
    public static HumidDayFragment newInstance(DeviceItem device, ArrayList<PivotDataItem> pivot_data, long startTime, int timeOffset){
        HumidDayFragment fragment = new HumidDayFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("device_item",device);
        extras.putParcelableArrayList("device_list",pivot_data);
        extras.putLong("start_query_time",startTime);
        extras.putInt("time_off_set",timeOffset);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        pivotDataList= getParcelableListArg("device_list");
        startTime = getLongArg("start_query_time",0);
        timeOffset = getIntArg("time_off_set",0);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_humidity, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        humidDial = (PercentDialView) rootView.findViewById(R.id.pivot_now_humid_layout);
        raceBar = (RaceBarView) rootView.findViewById(R.id.race_bar);
        hoursTag = (TextView) rootView.findViewById(R.id.pivot_hours_tag);
        hoursTag.setText(R.string.pivot_hours_tag);

        // Data is built before setupRaceBar because the bar takes its slot count and values from
        // dayDataList and chartData.
        buildChartData();
        setupHumidityDial();
        setupRaceBar();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    /**
     * Walks back from startTime plus timeOffset one hour at a time, making 24 slots newest first
     * and then reversing them so the oldest comes first. For example, a start in hour 14 gives
     * labels 14, 13, ... 0, 23, ... 15 before the reversal.
     */
    private void buildChartData(){
        long time = startTime + timeOffset;
        int hour = new Date(time).getHours();
        for (int i = 23; i >= 0; i--) {
            Map<String, String> dayData = new HashMap<String, String>();
            // The host activity must be a HumidActivity whose labels are already built, or this
            // cast or lookup fails.
            String hourLabel = ((HumidActivity) getActivity()).getHourLabels().get(hour);
            hour--;
            if (hour < 0) hour = 23;

            dayData.put("TIME", String.valueOf(time));
            dayData.put("VALUE", hourLabel);

            Date d = new Date(time);
            int date = d.getDate();
            int hours = d.getHours();

            // A record fills this slot when its time, read as seconds, has the same day of month
            // and hour in the default time zone; only the first match is kept.
            for(int j = 0; j < pivotDataList.size(); j++){
                // Widening to long before multiplying by 1000 keeps the millisecond value from
                // overflowing int.
                long j_duration = (long)pivotDataList.get(j).duration*1000;
                int j_width = pivotDataList.get(j).width;
                Date jd = new Date(j_duration);
                int j_date = jd.getDate();
                int j_hours = jd.getHours();
                if(j_date==date && j_hours==hours){
                    chartData.getValueMap().put(time,j_width);
                    break;
                }
            }
            dayDataList.add(dayData);
            time = time - (60*60*1000);
        }
        Collections.reverse(dayDataList);
        chartData.setStringMaps(dayDataList);

        // Every record is also added unmodified as a time/value pair, in the order received.
        for(int i = 0; i < pivotDataList.size(); i++){
            Map<String, Integer> dataMap = new HashMap<String, Integer>();
            dataMap.put("TIME", pivotDataList.get(i).duration);
            dataMap.put("VALUE", pivotDataList.get(i).width);
            hourDataList.add(dataMap);
        }
        chartData.setIntMaps(hourDataList);
    }

    private void setupHumidityDial() {
        humidDial.setTextUnit("%");
        humidDial.setTextValue(deviceItem.getHumidity());
        humidDial.setPercent(deviceItem.getHumidity());
    }

    private void setupRaceBar() {
        raceBar.initData(dayDataList.size(), chartData, 3);
        // Starts scrolled to the far end, where the newest slot sits after the reversal; for
        // example, a 2400-wide chart in a 1080-wide layout starts at x 1320.
        scrollPoint.x = (int) raceBar.getViewWidth() - raceBar.getLayoutWidth();
        scrollPoint.y = (int) raceBar.getViewHeight() - raceBar.getLayoutHeight();
        raceBar.scrollTo(scrollPoint.x, scrollPoint.y);
        raceBar.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging left makes lastTouchX minus the new x positive, so the chart scrolls toward
            // newer slots.
            scrollPoint.x = (int) (scrollPoint.x + (lastTouchX - event.getX()));
            scrollPoint.y = (int) (scrollPoint.y + (lastTouchY - event.getY()));
            clampScroll(scrollPoint.x, scrollPoint.y, raceBar.getWidth(), raceBar.getHeight());
            raceBar.scrollTo(scrollPoint.x, scrollPoint.y);
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        // Every event is consumed, so the chart gets no other touch handling.
        return true;
    }

    /**
     * Clamps the requested offsets into scrollPoint, between 0 and bar size minus layout size on
     * each axis. For example, with bar 2400 and layout 1080, 1500 becomes 1320 and -20 becomes 0.
     */
    protected void clampScroll(float hscroll, float vscroll, int barWidth, int barHeight) {
        int width = raceBar.getLayoutWidth();
        int height = raceBar.getLayoutHeight();

        if (hscroll < 0) {
            scrollPoint.x = 0;
        } else if (hscroll > barWidth - width) {
            scrollPoint.x = barWidth - width;
        } else {
            scrollPoint.x = (int) hscroll;
        }
        if (vscroll < 0) {
            scrollPoint.y = 0;
        } else if (vscroll > barHeight - height) {

            scrollPoint.y = barHeight - height;
        } else {
            scrollPoint.y = (int) vscroll;
        }

        // Checked last so it overrides the negative upper bound the branches above produce when
        // the bar is no larger than its layout.
        if (barWidth <= width) {
            scrollPoint.x = 0;
        }

        if (barHeight <= height) {
            scrollPoint.y = 0;
        }
    }

    /**
     * Reports swipe-back as off for this fragment to the base class.
     */
    @Override
    public boolean isSwipeBackEnabled(){
        return false;
    }

}

/*
 * Shows a device's current humidity on a percent dial and a scrollable 30-day bar chart built from
 * the pivot items passed in through newInstance. onCreate reads the arguments, createContentView
 * inflates the layout, and initViews then builds the chart data, fills the dial and sets up the
 * race bar, in that order. buildChartData fills the shared hourDataList, dayDataList and chartData
 * fields that setupRaceBar hands to the bar. Drags on the bar move scrollPoint, which clampScroll
 * keeps inside the bar's content before each scrollTo.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class HumidityFragment extends SwipeBackFragment implements android.view.View.OnTouchListener {

    private View rootView;

    private DeviceItem deviceItem;

    private PercentDialView humidDial;

    private RaceBarView raceBar;

    private List<PivotDataItem> pivotDataList;

    private long startQueryTime;

    /**
     * Current scroll offset of the race bar: set to the far corner in setupRaceBar, moved by
     * onTouch and bounded by clampScroll.
     */
    private Point scrollPoint = new Point();

    /**
     * Pointer position from the previous DOWN or MOVE event; each MOVE scrolls by the difference
     * from it.
     */
    private float lastTouchX = 0;

    private float lastTouchY = 0;

    /**
     * Added to startQueryTime to give the millisecond timestamp of the newest charted day.
     */
    private int timeOffset = 0;

    private TextView daysTag;

    /**
     * Holds the per-day values keyed by each charted day's millisecond timestamp, plus both map
     * lists once buildChartData ends.
     */
    private DeviceExtraData chartData = new DeviceExtraData();

    private List<Map<String, String>> dayDataList = new ArrayList<Map<String, String>>();

    private List<Map<String, Integer>> hourDataList = new ArrayList<Map<String, Integer>>();

    /**
     * Each key here must match the one read in onCreate. The pivot list must be non-null because
     * buildChartData iterates it.
     */
    public static HumidityFragment newInstance(DeviceItem deviceItem, ArrayList<PivotDataItem> pivotList, long startQueryTime, int timeOffset) {
        HumidityFragment instance = new HumidityFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putParcelableArrayList("device_list", pivotList);
        args.putLong("start_query_time", startQueryTime);
        args.putInt("time_off_set", timeOffset);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys match those written in newInstance; a missing start time or offset is read as 0.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        pivotDataList = getParcelableListArg("device_list");
        startQueryTime = getLongArg("start_query_time", 0l);
        timeOffset = getIntArg("time_off_set", 0);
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
        daysTag = (TextView) rootView.findViewById(R.id.pivot_hours_tag);
        daysTag.setText(R.string.pivot_days_tag);
        // Must run before setupRaceBar, which sizes the race bar from dayDataList and
        // chartData.
        buildChartData();
        showCurrentHumidity();
        setupRaceBar();

    }

    @Override
    protected void initData(Bundle data) {

    }

    /**
     * Turns pivotDataList into the two map lists and the per-day value map that the race bar
     * draws; it appends to the fields, so it is meant to run once per view.
     */
    private void buildChartData(){
        // Each pivot item becomes one entry, with its duration under TIME and its width under
        // VALUE.
        for (int i=0; i<pivotDataList.size(); i++) {
            Map<String, Integer> mapI = new HashMap<String, Integer>();
            mapI.put("TIME", pivotDataList.get(i).duration);
            mapI.put("VALUE", pivotDataList.get(i).width);
            hourDataList.add(mapI);
        }

        // one entry per day for the last 30 days, newest first until reversed below
        int dataArraySize = 30;
        // i runs from 29 down to 0, so 30 day entries are made, each one day earlier than the one
        // before, starting from this timestamp.
        long lastDuration = startQueryTime + timeOffset;
        for (int i=dataArraySize-1; i>=0; i--) {
            Map<String, String> mapS = new HashMap<String, String>();
            // The label is month and day only, formatted in the default time zone, while TIME
            // keeps the full millisecond timestamp as text.
            String dayText = new SimpleDateFormat("MM/dd").format(new Date(lastDuration));
            mapS.put("TIME", String.valueOf(lastDuration));
            mapS.put("VALUE", dayText);
            Date dateTemp = new Date(lastDuration);
            // Day of month and zero-based month from the deprecated Date getters, in the default
            // time zone, are what a pivot item is matched on.
            int day = dateTemp.getDate();
            int month = dateTemp.getMonth();
            for (int j=0; j<pivotDataList.size(); j++) {
                // Pivot durations are in seconds and are turned into milliseconds here before
                // being compared with the charted day.
                long timeTemp = pivotDataList.get(j).duration * 1000L;
                int valueTemp = pivotDataList.get(j).width;
                Date dateTemp1 = new Date(timeTemp);
                int day1 = dateTemp1.getDate();
                int month1 = dateTemp1.getMonth();
                // The first pivot item that falls on the same day and month gives that day's
                // value; days with no match get no entry in the value map.
                if (day1 == day && month1 == month) {
                    chartData.getValueMap().put(
lastDuration, valueTemp);
                    break;
                }
            }
            // Steps back 86,400,000 ms, exactly one day.
            lastDuration -= 86400000L;
            dayDataList.add(mapS);
        }
        // After this the list runs from the oldest day to the newest.
        Collections.reverse(dayDataList);
        chartData.setIntMaps(hourDataList);
        chartData.setStringMaps(dayDataList);
    }

    private void showCurrentHumidity() {
        humidDial.setTextUnit("%");
        // The same humidity reading sets both the dial's text and how full it is drawn.
        humidDial.setTextValue(deviceItem.getHumidity());
        humidDial.setPercent(deviceItem.getHumidity());
    }

    private void setupRaceBar() {
        // The entry count given to the bar is the 30 days built in buildChartData.
        raceBar.initData(dayDataList.size(), chartData, 4);
        // Scrolls to the bar's full width and height minus the visible layout size, which is the
        // right and bottom end of the content.
        scrollPoint.x = (int) raceBar.getViewWidth() - raceBar.getLayoutWidth();
        scrollPoint.y = (int) raceBar.getViewHeight() - raceBar.getLayoutHeight();
        raceBar.scrollTo(scrollPoint.x, scrollPoint.y);
        raceBar.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // DOWN only records the start point; scrolling happens on the MOVE events that follow.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }

        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving the finger left scrolls right: from x 200 to x 150 adds 50 to scrollPoint.x.
            // The compound assignment drops the fraction of the float result.
            scrollPoint.x += (lastTouchX - event.getX());
            scrollPoint.y += (lastTouchY - event.getY());
            // Called only for its effect on scrollPoint; the bounds come from the bar's current
            // width and height.
            clampScroll(scrollPoint.x, scrollPoint.y, raceBar.getWidth(), raceBar.getHeight());
            raceBar.scrollTo(scrollPoint.x, scrollPoint.y);
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        // Returning true consumes every touch on the bar so that the MOVE events keep coming.
        return true;
    }

    /**
     * Writes the bounded position into scrollPoint, keeping each axis between 0 and the size minus
     * the layout size. Example: widthMax 1000 and layoutWidth 400 turn posX 700 into 600 and posX
     * -5 into 0.
     */
    protected void clampScroll(float posX, float posY, int widthMax, int heightMax) {
        int layoutWidth = raceBar.getLayoutWidth();
        int layoutHeight = raceBar.getLayoutHeight();

        if(posX < 0)
            scrollPoint.x = 0;
        else if(posX > (widthMax - layoutWidth)) {
            scrollPoint.x = widthMax - layoutWidth;
        } else
            scrollPoint.x = (int) posX;

        if(posY < 0)
            scrollPoint.y = 0;
        else if(posY > (heightMax - layoutHeight)) {
            scrollPoint.y = heightMax - layoutHeight;
        } else
            scrollPoint.y = (int) posY;

        // When the content is no larger than the layout, the upper bound above is 0 or negative,
        // so the offset is forced to 0.
        if(widthMax <= layoutWidth)
            scrollPoint.x = 0;

        if(heightMax <= layoutHeight)
            scrollPoint.y = 0;
    }
}

/*
 * Shows how long a thermostat device spent in each operating status over a chosen time span, as a
 * pie chart. The user picks a span kind (all, daily, weekly, monthly) from UsageRangePopup and
 * steps between periods with the arrows. refreshRange turns the shared rangeMode and offset into
 * start and end second timestamps, updates the label and calls requestUsage. The server response
 * is parsed with Gson, accumulateUsage sums record durations per status, and updatePieData feeds
 * those sums to the chart with the summed hours in the centre.
 */
package com.cydedex.thermostat.usage;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Expects the launching intent to carry a serializable DeviceItem under "device_item"; its
 * physical_id is sent with every request.
 */
public class TemperatureUsageDataActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * Label resource ids indexed by status code 0–3 (cooling, heating, ventilation, stop); this
     * order must match accumulateUsage's modes array and the colors list.
     */
    protected int[] statusNames = {R.string.txt_thermostat_usage_cooling, R.string.thermostat_usage_heating, R
            .string.txt_thermostat_usage_ventilation, R.string.txt_thermostat_usage_stop};
    /**
     * Slice colors, filled in initViews in the same order as statusNames, so slice i gets color i.
     */
    protected ArrayList<Integer> colors = new ArrayList<>();
    private PieChart pieChart;
    private DeviceItem deviceItem;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private TextView timeText;
    private View divider;
    private UsageRangePopup usagePopup;
    /**
     * Range bounds as decimal strings of second timestamps, set by the refresh methods right
     * before each request.
     */
    private String startTime;
    private String endTime;
    /**
     * Steps away from the current period: each left arrow tap subtracts one and each right tap
     * adds one; reset to 0 whenever the span kind changes.
     */
    private int offset = 0;
    /**
     * Span kind equal to the popup list position: 0 all, 1 daily, 2 weekly, 3 monthly; starting at
     * 1 makes the first screen show the current day.
     */
    private int rangeMode = 1;
    private Dialog loadingDialog;
    private String[] months;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_temperature_usage_data);
        // Read before initViews because the first request, started from initViews, sends
        // deviceItem.physical_id.
        deviceItem = (DeviceItem) getIntent().getSerializableExtra("device_item");
        initViews();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    private void initViews() {
        setTitle(R.string.txt_thermostat_usage_data);
        leftArrow = (ImageView) findViewById(R.id.img_left);
        rightArrow = (ImageView) findViewById(R.id.img_right);
        timeText = (TextView) findViewById(R.id.tv_time);
        divider = findViewById(R.id.v1);

        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        timeText.setOnClickListener(this);

        usagePopup = new UsageRangePopup(this);
        usagePopup.setItemClickListener(new UsageRangeItemClickListener());

        colors.add(ColorTemplate.rgb("#006dca"));
        colors.add(ColorTemplate.rgb("#e77612"));
        colors.add(ColorTemplate.rgb("#7bdc1b"));
        colors.add(ColorTemplate.rgb("#4f5359"));

        // Loaded before refreshRange because formatDate and shiftDateRange index this array by
        // month number minus one.
        months = getResources().getStringArray(R.array.twelve_month);

        // With rangeMode 1 and offset 0 this labels and requests the current day.
        refreshRange(offset);
        initChart();
    }

    private void requestUsage(String startTime, String endTime) {
        // Kept in a field so the callback can reach it; the callback dismisses it on both success
        // and error.
        loadingDialog = DialogUtils.showLoadingDialog(this);
        HashMap<String, Object> params = new HashMap<>();
        params.put("physical_id", deviceItem.physical_id);
        params.put("start_time", startTime);
        params.put("end_time", endTime);

        DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.thermostatUsagePath, params,
                new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                loadingDialog.dismiss();
                // On success the chart is made visible and redrawn; on failure only a toast is
                // shown, so the chart keeps whatever data it had.
                if (ErrorCodes.isSuccessCode(result)) {
                    pieChart.setVisibility(View.VISIBLE);
                    Gson gson = new Gson();
                    UsageResponse usageResponse = gson.fromJson(response.toString(), UsageResponse.class);
                    accumulateUsage(usageResponse);
                    Logger.debug("jso111111111111>" + response);
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    /**
     * 按制冷、制热、通风、关机状态累加时间
     */
    private void accumulateUsage(UsageResponse usageResponse) {
        // modes[i] accumulates end minus start of every record with status i; records whose status
        // is outside 0–3 are skipped. Example: records (status 1, 100→400) and (status 1,
        // 1000→1300) give modes[1] = 600.
        long[] modes = new long[4];
        for (UsageResponse.UsageRecord data : usageResponse.getData()) {
            switch (data.getStatus()) {
                case 0:
                    modes[0] = modes[0] + (data.getEnd_time() - data.getStart_time());
                    break;
                case 1:
                    modes[1] = modes[1] + (data.getEnd_time() - data.getStart_time());
                    break;
                case 2:
                    modes[2] = modes[2] + (data.getEnd_time() - data.getStart_time());
                    break;
                case 3:
                    modes[3] = modes[3] + (data.getEnd_time() - data.getStart_time());
                    break;
                default:
                    break;
            }
        }
        // The centre total sums only cooling, heating and ventilation, so status 3 time still gets
        // a slice but is not counted in the runtime figure.
        long total = (modes[0] + modes[1] + modes[2]);
        updatePieData(modes, total);
    }

    private void initChart() {
        pieChart = (PieChart) findViewById(R.id.chart1);
        // Slices show percentages of the sum of all four entries, including status 3, formatted by
        // the PercentFormatter set in updatePieData.
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(20.f, 10.f, 20.f, 5.f);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);

        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        // The hole covers 58 percent of the radius and the translucent ring reaches 61 percent,
        // leaving a thin ring around the centre text.
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);

        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(180);
        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);


        pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = pieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setTextSize( 13f);
        l.setTextColor(getResources().getColor(R.color.base_toolbar_subtitle_color));
        l.setDrawInside(false);
        l.setXEntrySpace( 7f);
        l.setYEntrySpace( 0f);
        l.setYOffset( 0.f);
        l.setXOffset( 30f);

        pieChart.setEntryLabelColor(Color.WHITE);

        pieChart.setEntryLabelTextSize(13f);
    }


    private void updatePieData(long[] modes, long total) {
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        // One entry per status, labelled from statusNames; the modulo keeps the index inside
        // statusNames, which has the same four entries as modes.
        for (int i = 0; i < modes.length; i++)
            entries.add(new PieEntry(modes[i], getResources().getString(statusNames[i % statusNames.length]), null));

        PieDataSet dataSet = new PieDataSet(entries, null);
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace( 3f);
        dataSet.setIconsOffset(new com.github.mikephil.charting.utils.MPPointF(0.f, 40.f));
        dataSet.setSelectionShift( 5f);

        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);
        dataSet.setSelectionShift( 0f);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter());
        data.setValueTextSize( 11f);
        data.setValueTextColor(Color.WHITE);
        pieChart.setData(data);

        // undo all highlights
        pieChart.highlightValues(null);
        pieChart.setCenterText(buildCenterText(getResources().getString(R.string.txt_thermostat_usage_runtime), total));
        pieChart.invalidate();
    }

    private SpannableString buildCenterText(String mode, long total) {
        DecimalFormat df = new DecimalFormat("0.0");
        // The total is divided by 3600.0 and printed with one decimal, so 5400 becomes "1.5"; with
        // durations in seconds this reads as hours.
        SpannableString s = new SpannableString(mode + "\n" + df.format(total / 3600.0));
        // Label spans cover [0, mode.length()) at 1.7x; number spans start at mode.length()+1 to
        // skip the newline and are drawn at 3x in black.
        s.setSpan(new RelativeSizeSpan(1.7f), 0, mode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_color_thermostat_mode_off)), 0, mode
                .length(), 0);
        s.setSpan(new RelativeSizeSpan(3f), mode.length() + 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), mode.length() + 1, s.length(), 0);
        return s;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_time:
                // Opens the span-kind list anchored below the divider view.
                usagePopup.showAsDropDown(divider);
                break;
            case R.id.img_left:
                // Pre-decrement updates the field first, so the same new offset is both stored and
                // passed on.
                refreshRange(--offset);
                break;
            case R.id.img_right:
                refreshRange(++offset);
                break;
        }
    }

    private void refreshRange(int offset) {
        // Mode 0 matches no branch and does nothing; the arrows are disabled in that mode, so
        // arrow taps cannot reach here then.
        if (rangeMode == 1)
            shiftDateRange(Calendar.DAY_OF_MONTH, "yyyy-MM-dd", offset);
        else if (rangeMode == 3)
            shiftDateRange(Calendar.MONTH, "yyyy-MM", offset);
        else if (rangeMode == 2)
            refreshWeek(offset);
    }

    /**
     * 将一周日期范围传入
     */
    private void refreshWeek(int offset) {
        // getWeekRange supplies two yyyy-MM-dd strings used as the first and last day; start is
        // taken at 00:00:00 and end at 23:59:59 so the whole last day is included.
        String[] range = TimeUtil.getWeekRange("yyyy-MM-dd", offset);
        String start = range[0]; //开始时间
        String end = range[1]; //结束时间
        //转换成为秒时间戳
        startTime = String.valueOf(TimeUtil.parseTimestampSeconds(start + " 00:00:00", "yyyy-MM-dd HH:mm:ss"));
        endTime = String.valueOf(TimeUtil.parseTimestampSeconds(end + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
        Logger.debug("qqqqqqqq1>" + start + ":   :" + end + ":   :" + startTime + ":   :" + endTime);
        //月份数字替换成月份名称
        String frontTime = formatDate(start.substring(start.indexOf("-") + 1, start.length()));
        // Dropping everything up to the first '-' removes the year, leaving the MM-dd form that
        // formatDate expects.
        String afterTime = formatDate(end.substring(end.indexOf("-") + 1, end.length()));
        timeText.setText(frontTime + " - " + afterTime);
        requestUsage(startTime, endTime);
    }

    private void shiftDateRange(int field, String dateFormat, int offset) {
        // Current date moved by offset units of field, formatted with dateFormat: yyyy-MM-dd in
        // daily mode, yyyy-MM in monthly mode.
        String time = TimeUtil.formatOffsetDate(dateFormat, field, offset);
        String timeFormat;
        if (rangeMode == 1) {
            // Daily: the label is month name plus day, and the range runs from 00:00:00 to
            // 23:59:59 of that day.
            timeFormat = formatDate(time.substring(time.indexOf("-") + 1, time.length()));
            startTime = String.valueOf(TimeUtil.parseTimestampSeconds(time + " 00:00:00", "yyyy-MM-dd HH:mm" +
                    ":ss"));
            endTime = String.valueOf(TimeUtil.parseTimestampSeconds(time + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
        } else {
            // Monthly: the label is only the month name, chosen by month number minus one; the
            // bounds come from TimeUtil's month start and end helpers.
            timeFormat = months[Integer.parseInt(time.split("-")[1]) - 1];
            Date date = TimeUtil.parseDate(time, "yyyy-MM");
            startTime = TimeUtil.monthStartSeconds(date);
            endTime = TimeUtil.monthEndSeconds(date);
        }
        Logger.debug("qqqqqqqq1>" + startTime + ":   :" + endTime + ":     :" + timeFormat);
        timeText.setText(timeFormat);
        requestUsage(startTime, endTime);
    }

    /**
     * Expects "MM-dd": month number n picks months[n-1] and the day is appended as written,
     * leading zero included; text without '-' or a month outside 1–12 throws.
     */
    private String formatDate(String time) {
        String[] text = time.split("-");
        int month = Integer.parseInt(text[0]);
        return months[month - 1] + " " + text[1];
    }

    /**
     * Popup positions are stored directly as rangeMode, so the popup's option order must stay All,
     * Daily, Weekly, Monthly.
     */
    private class UsageRangeItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picking the current kind again sends no request; the popup is still dismissed below.
            if (rangeMode != position) {
                rangeMode = position;
                offset = 0;
                // All mode has no offset, so both arrows are disabled; its range runs from one
                // year before today at 00:00:00 to today at 23:59:59.
                if (rangeMode == 0) {
                    leftArrow.setEnabled(false);
                    rightArrow.setEnabled(false);
                    timeText.setText("All");
                    //当前时间
                    String end = TimeUtil.formatOffsetDate("yyyy-MM-dd", Calendar.MONTH, 0);
                    //一年以前的时间
                    String start = TimeUtil.formatOffsetDate("yyyy-MM-dd", Calendar.YEAR, -1);
                    startTime = String.valueOf(TimeUtil.parseTimestampSeconds(start + " 00:00:00", "yyyy-MM-dd " +
                            "HH:mm:ss"));
                    endTime = String.valueOf(TimeUtil.parseTimestampSeconds(end + " 23:59:59", "yyyy-MM-dd HH:mm" +
                            ":ss"));
                    Logger.debug("qqqqqqqq1>" + end + ":   :" + start + ":   :" + startTime + ":   :" + endTime);
                    requestUsage(startTime, endTime);
                } else {
                    // Leaving All mode re-enables the arrows and, with offset reset to 0, loads
                    // the current period of the chosen kind.
                    leftArrow.setEnabled(true);
                    rightArrow.setEnabled(true);
                    refreshRange(offset);
                }
            }
            usagePopup.dismiss();
        }
    }
}

/*
 * Loads a device's temperature history and shows it on two tabs, today and month. The device is
 * loaded by the id from the intent, then its time zone offset is fetched, and only on success are
 * two event queries sent. Each query callback parses its records into a list, sets its flag and
 * calls onDataLoaded. The tabs are built and the loading dialog closed only once the today, month
 * and time zone flags are all true. Any failure shows a toast and finishes with RESULT_OK. The
 * activity also serves as the fragments' refresh listener when the unit changes.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.FragmentTabAdapter;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemperatureActivity extends BaseActivity2 implements BaseTempFragment.TempRefreshListener {
    /**
     * These static maps give a display label for each hour 0 to 23 and the reverse lookup.
     * DayTempFragment reads hourLabels when it builds its chart, so they must be filled before the
     * tabs are created.
     */
    public static Map<Integer, String> hourLabels;
    public static Map<String, Integer> labelHours;
    private Fragment[] fragments;
    private DeviceItem deviceItem = null;
    private ArrayList<PivotDataItem> todayData = new ArrayList<>();
    private ArrayList<PivotDataItem> monthItems = new ArrayList<>();
    private ArrayList<PivotDataItem> monthItemsAll = new ArrayList<>();
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TemperatureMonthFragment tempMonthFragment;
    private DayTempFragment tempTodayFragment;
    private Dialog loadingDialog;
    /**
     * Each flag is set by one async step, and onDataLoaded waits for all three, whatever order
     * they finish in.
     */
    private boolean isTodayOk = false;
    private boolean isMonthOk = false;
    private boolean isTimeZoneOk = false;
    private int timeOffset = 0;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_temper);
        setContentView(R.layout.activity_temp_option);

        String id = getIntentExtraId();
        loadingDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_please);
        loadingDialog.setCanceledOnTouchOutside(false);

        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.loadDevice(id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        deviceItem = item;
                        // The data queries start only from inside this success branch, so the
                        // offset is always known before the fragments receive it.
                        TimeZoneDao.fetchOffset(deviceItem.time_zone, new TimeZoneDao.OffsetCallback() {
                            @Override
                            public void onOffsetResult(int code, long offset) {
                                if (ErrorCodes.isSuccessCode(code)) {
                                    timeOffset = (int) offset / 1000;
                                    isTimeZoneOk = true;
                                    requestData();
                                } else {
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                                    finishWithResult();
                                }
                            }
                        });
                        // The labels are filled here, once the device is loaded, and the fragments
                        // that read them are created later.
                        initHourLabels();
                    } else {
                        // 设备数据获取失败
                        finish();
                    }
                }
            });
        }
    }

    private void requestData() {
        // The today query covers the last 24 hours and the month query the last 30 days, both
        // ending now and given in epoch seconds. Each has its own callback, which appends to its
        // own list.
        DeviceApi.queryEventRecords(deviceItem.physical_id, 2, 0, 50, 1, 0, getYesterdayTime(), getNowTime(), new TodayDataCallback());
        DeviceApi.queryEventRecords(deviceItem.physical_id, 4, 0, 50, 1, 0, getMonthAgoTime(), getNowTime(), new MonthDataCallback());
    }

    /**
     * 当前时间的前一天
     */
    private int getYesterdayTime() {
        // This returns epoch seconds from 86400 seconds before now.
        return Math.round((System.currentTimeMillis()) / 1000) - (24 * 60 * 60);
    }

    ;

    /**
     * 当前时间
     */
    private int getNowTime() {
        return Math.round((System.currentTimeMillis()) / 1000);
    }

    ;

    /**
     * 当前时间的前一月
     */
    private int getMonthAgoTime() {
        // A month is taken as a fixed 30 days, or 2592000 seconds.
        return Math.round((System.currentTimeMillis()) / 1000) - (30 * 24 * 60 * 60);
    }

    ;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 设置 TABS
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The now time is scaled back to milliseconds. Both tabs get the same start time and
        // offset, so their time axes line up.
        tempTodayFragment = DayTempFragment.newInstance(deviceItem, todayData, getNowTime() * 1000l, timeOffset);
        tempMonthFragment = TemperatureMonthFragment.newInstance(deviceItem, monthItems, monthItemsAll, getNowTime() * 1000l, timeOffset);
        fragments = new Fragment[]{tempTodayFragment, tempMonthFragment};
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment[] getFragments() {
                return fragments;
            }

            @Override
            public CharSequence[] getTitles() {
                return new CharSequence[]{getResources().getString(R.string.pivot_tday), getResources().getString(
                        R.string.pivot_tmonth)};
            }
        });
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithResult so the loading dialog is closed and RESULT_OK is set,
        // as on the error paths.
        finishWithResult();
    }

    /** 数据加载完毕处理 */
    private void onDataLoaded() {
        // This runs after each successful step, and the tabs are built only on the call where the
        // last flag becomes true.
        if (isTodayOk && isMonthOk && isTimeZoneOk) {
            setupViewPager();
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        }
    }

    /** 设置结果并结束 */
    private void finishWithResult() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        // RESULT_OK is sent with an empty intent both on a normal exit and after an error.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public void initHourLabels() {
        String pm = this.getString(R.string.pm);
        String am = this.getString(R.string.am);
        hourLabels = new HashMap<Integer, String>();
        labelHours = new HashMap<String, Integer>();
        String timeText = this.getString(R.string.txt_date_key_ampm_time);
        // Hours 12 and up use the pm string. Hours above 12 drop by 12, so 13 gives "1:00" with
        // pm, 12 stays "12:00" with pm, and 0 gives "0:00" with am.
        for (int i = 0; i < 24; i++) {
            String timeModel = am;
            if (i >= 12) {
                timeModel = pm;
            }

            int t = i;
            if (i > 12) {
                t = i - 12;
            }
            hourLabels.put(i, String.format(timeText, t + ":00", timeModel));
            // The reverse map uses the same formatted string as its key, so a label maps back to
            // its 24-hour value.
            labelHours.put(String.format(timeText, t + ":00", timeModel), i);
        }
    }

    @Override
    public void refreshFragments() {
        // Only fragments already added are notified. Each one must extend BaseTempFragment,
        // because of the cast.
        for (Fragment f : fragments) {
            if (f.isAdded()) {
                BaseTempFragment fragment = (BaseTempFragment) f;
                fragment.onUnitChanged();
            }
        }
    }

    /**
     * Each record's time goes into duration, in seconds, and its value rounded to the nearest
     * whole number goes into width. DayTempFragment reads both fields. A missing key or a bad
     * element throws, which is caught below and ends the activity.
     */
    class TodayDataCallback implements HttpRequestManager.ResultCallback {
        @Override
        public void onHttpResult(int resultCode, JSONObject body) {
            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    JSONArray jsonArray = body.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        PivotDataItem item = new PivotDataItem();
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        item.dataName = obj.getString("physical_id");
                        item.count = obj.getInt("channel_id");
                        item.duration = obj.getInt("time");
                        item.width = (int) Math.round(obj.getDouble("value"));
                        item.height = obj.getInt("type");
                        todayData.add(item);
                    }
                    isTodayOk = true;
                    onDataLoaded();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                    finishWithResult();
                }
            } catch (Exception e) {
                // A parse failure is treated like a failed request, so the user is never left
                // waiting behind the loading dialog.
                e.printStackTrace();
                finishWithResult();
            }
        }
    }

    class MonthDataCallback implements HttpRequestManager.ResultCallback {
        @Override
        public void onHttpResult(int resultCode, JSONObject body) {
            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    JSONArray jsonArray = body.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        PivotDataItem item = new PivotDataItem();
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        item.dataName = obj.getString("physical_id");
                        item.count = obj.getInt("channel_id");
                        item.duration = obj.getInt("time");
                        // Month records carry the daily maximum in flags and the minimum in index,
                        // each rounded, instead of a single value.
                        item.flags = (int) Math.round(obj.getDouble("max_value"));
                        item.index = (int) Math.round(obj.getDouble("min_value"));
                        item.height = obj.getInt("type");
                        monthItems.add(item);
                        // The same item object is added to both lists, so a change to an item
                        // through one list shows in the other.
                        monthItemsAll.add(item);
                    }
                    isMonthOk = true;
                    onDataLoaded();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                    finishWithResult();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithResult();
            }
        }
    }
}

/*
 * Loads a device's humidity history and shows it in a two-tab pager: one tab for the last day and
 * one for the last 30 days. Loading is chained. The device is looked up by the intent's id, its
 * time-zone offset is fetched, and only then are the day and month record queries both sent. Three
 * flags record which of the offset, day data and month data have arrived, and showPagesIfReady
 * builds the pager and closes the loading dialog once all three are set. A failed offset or data
 * reply shows a toast, cancels the dialog and closes the screen, while a missing device just
 * closes it. The hour labels built here are read back by the day fragment through getHourLabels.
 */
package com.cydedex.ui.sensor.humid;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.library.base.FragmentTabAdapter;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HumidActivity extends BaseActivity2 {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Shown from the start of loading and cancelled when the pages appear or the screen closes;
     * while it shows, the first back key event is swallowed.
     */
    private Dialog loadingDialog;

    private DeviceItem device = null;
    /**
     * Filled by the record callbacks and passed to the fragments once every load has finished; an
     * empty reply leaves the list empty.
     */
    private ArrayList<PivotDataItem> dayData = new ArrayList<PivotDataItem>();
    private ArrayList<PivotDataItem> monthData = new ArrayList<PivotDataItem>();
    /**
     * Offset from TimeZoneDao divided by 1000; stays 0 until the offset reply succeeds.
     */
    private int timeOffset = 0;
    /**
     * Readiness flags, each set when its load completes; showPagesIfReady waits for all three.
     */
    private boolean dayLoaded = false;
    private boolean monthLoaded = false;
    private boolean timeLoaded = false;

    //get actual am/pm text
    private Map<Integer, String> hourLabels;
    /**
     * Reverse of hourLabels, from label text back to the hour of day, 0 to 23.
     */
    private Map<String, Integer> hourValues;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setTitle(R.string.txt_setting_item_humidity);
        setContentView(R.layout.activity_temp_option);
        String physicalId = getIntentExtraId();
        loadingDialog = DialogUtils.showLoadingDialog(HumidActivity.this);
        DeviceManager.getInstance().loadDevice(physicalId, new DeviceManager.DeviceCallback() {

            @Override
            public void onDevice(DeviceItem item) {
                if (item != null) {
                    device = item;
                    // The record queries are sent only from the success branch, so a failed offset
                    // lookup never issues them.
                    TimeZoneDao.fetchOffset(device.time_zone, new TimeZoneDao.OffsetCallback() {
                        @Override
                        public void onOffsetResult(int state, long offset) {
                            if (ErrorCodes.isSuccessCode(state)) {
                                // The cast binds to offset before the division; for example,
                                // 28800000 becomes 28800.
                                timeOffset = (int) offset / 1000;
                                timeLoaded = true;
                                requestPivotData();
                            } else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(state));
                                dismissAndFinish();
                            }
                        }
                    });
                    // Built as soon as the device is found, whether or not the offset lookup later
                    // succeeds.
                    buildHourLabels();
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * Both windows end now: 86400 seconds back for the day tab and 2592000 (30 days) for the month
     * tab. The two calls otherwise differ only in their second argument, 2 versus 1.
     */
    private void requestPivotData() {
        // 获取一天的数据
        DeviceApi.queryEventRecords(device.physical_id, 2, 0, 50, 2, 0, oneDayAgoSeconds(), currentTimeSeconds(), new DayDataCallback());
        // 获取1个月的数据
        DeviceApi.queryEventRecords(device.physical_id, 1, 0, 50, 2, 0, oneMonthAgoSeconds(), currentTimeSeconds(), new MonthDataCallback());
    }

    private int currentTimeSeconds(){
        // Whole seconds since the epoch, truncated from milliseconds and narrowed to int.
        return (int) (System.currentTimeMillis()/1000);
    }

    private int oneDayAgoSeconds(){
        return currentTimeSeconds() - (24 * 3600);
    }

    private int oneMonthAgoSeconds(){
        return currentTimeSeconds() - (30 * 24 * 3600);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called from each data callback, so whichever load finishes last builds the pager. The offset
     * path need not call it, because timeLoaded is already true before the data queries go out.
     */
    private void showPagesIfReady(){
        if(dayLoaded && monthLoaded && timeLoaded){
            setupViewPager();
            if(loadingDialog != null) loadingDialog.cancel();
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment[] getFragments() {
                // Each fragment gets the current time rounded down to a whole second, in
                // milliseconds, plus timeOffset; day comes first and month second, matching the
                // titles below.
                return new Fragment[]{
                        HumidDayFragment.newInstance(device, dayData, currentTimeSeconds()*1000L, timeOffset),
                        HumidityFragment.newInstance(device, monthData, currentTimeSeconds()*1000L, timeOffset)
                };
            }

            @Override
            public CharSequence[] getTitles() {
                return new CharSequence[]{
                        getResources().getString(R.string.pivot_tday),
                        getResources().getString(R.string.pivot_tmonth),
                };
            }
        });

        tabStrip.setViewPager(viewPager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press while the loading dialog shows is consumed here and never reaches
        // onBackPressed; only the first event of a held key is checked, and repeats pass through.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (loadingDialog.isShowing()) return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back always goes through dismissAndFinish, so the loading dialog is cancelled before the
        // screen closes.
        dismissAndFinish();
    }

    private void dismissAndFinish() {
        if (loadingDialog != null) loadingDialog.cancel();
        finish();
    }

    /**
     * Builds a label for each hour 0 to 23. Hours 12 and up get the pm symbol, and only hours
     * above 12 are shifted down by 12: 0 gives "0:00" with am, 12 gives "12:00" with pm, and 15
     * gives "3:00" with pm, each passed with its symbol into the format string.
     */
    public void buildHourLabels() {
        String pm = getString(R.string.pm);
        String am = getString(R.string.am);
        hourLabels = new HashMap<Integer, String>();
        hourValues = new HashMap<String, Integer>();

        String format = getString(R.string.txt_date_key_ampm_time);
        for (int i = 0; i < 24; i++) {
            String symbol;
            int hour;

            if (i >= 12) {
                symbol = pm;
            } else {
                symbol = am;
            }
            if (i > 12) {
                hour = i - 12;
            } else {
                hour = i;
            }
            hourLabels.put(i, String.format(format, hour + ":00", symbol));
            hourValues.put(String.format(format, hour + ":00", symbol), i);
        }
    }

    public Map<Integer, String> getHourLabels() {
        return hourLabels;
    }

    /**
     * Parses the day query's "data" array into dayData, copying physical_id, channel_id, time,
     * value and type into dataName, count, duration, width and height. The flag is set only after
     * every item parses; a failed state closes the screen with a toast, and a parse exception
     * closes it without one.
     */
    class DayDataCallback implements HttpRequestManager.ResultCallback {

        @Override
        public void onHttpResult(int state, JSONObject jsonObject){
            try {
                if(ErrorCodes.isSuccessCode(state)){
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        PivotDataItem data = new PivotDataItem();
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        data.dataName = item.getString("physical_id");
                        data.count = item.getInt("channel_id");
                        data.duration = item.getInt("time");
                        data.width = item.getInt("value");
                        data.height = item.getInt("type");
                        dayData.add(data);
                    }
                    dayLoaded = true;
                    showPagesIfReady();
                }else{
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(state));
                    dismissAndFinish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dismissAndFinish();
            }
        }
    }

    /**
     * Same parsing and failure handling as DayDataCallback, but filling monthData and monthLoaded.
     */
    class MonthDataCallback implements HttpRequestManager.ResultCallback {

        @Override
        public void onHttpResult(int state, JSONObject jsonObject){
            try {
                if(ErrorCodes.isSuccessCode(state)){
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        PivotDataItem data = new PivotDataItem();
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        data.dataName = item.getString("physical_id");
                        data.count = item.getInt("channel_id");
                        data.duration = item.getInt("time");
                        data.width = item.getInt("value");
                        data.height = item.getInt("type");
                        monthData.add(data);
                    }
                    monthLoaded = true;
                    showPagesIfReady();
                }else{
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(state));
                    dismissAndFinish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dismissAndFinish();
            }
        }
    }

}

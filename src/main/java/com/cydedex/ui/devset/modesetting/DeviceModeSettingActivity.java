/*
 * Shows a device's settings for each scene mode as swipeable tabs, one page per mode. On creation
 * it shows a loading dialog and then sends two requests at once: one for the device's push-alarm
 * settings and one for the account's mode list. Each callback sets its own loaded flag, and
 * whichever callback finishes second builds the pages. The alarm item at index i is paired with
 * mode i by position. If no mode list ever arrived, an error view replaces the pager.
 */
package com.cydedex.ui.devset.modesetting;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.FragmentTabAdapter;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceModeSettingActivity extends BaseActivity2 {
    private ViewPager viewPager;
    private Dialog loadingDialog;
    private PagerSlidingTabStrip tabStrip;
    private View dataFailedView;

    private DeviceItem deviceItem;
    /**
     * Both flags are cleared before the requests start, so only a reply from the current round can
     * complete the pair.
     */
    private boolean modeListLoaded, switchLoaded;
    /**
     * This stays null until a non-empty mode list arrives, and onDataLoaded treats null as a
     * failed load.
     */
    private List<ModeInfo> modeList;
    /**
     * It starts empty, so a failed alarm request gives zero pages rather than a null list.
     */
    private List<PushAlarmItem> alarmItems = new ArrayList<PushAlarmItem>();

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_mode_setting);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        dataFailedView = findViewById(R.id.get_data_failed);

        setTitle(R.string.title_txt_setting_item_mode_setting);

        // The loading calls below read deviceItem.physical_id, so it must be set before them.
        deviceItem = (DeviceItem) getSerializeFromExtra("extra_device_item");

        // This runs first because it creates loadingDialog, which showPages later dismisses.
        loadSceneModes();
        loadModeSwitchValues();
    }

    private void loadSceneModes() {
        Logger.debug("getUserSceneMode()");

        // The pager is shown and the error view hidden before the dialog appears, so each load
        // starts from the pager layout.
        viewPager.setVisibility(View.VISIBLE);
        dataFailedView.setVisibility(View.GONE);
        loadingDialog = DialogUtils.showLoadingDialog(this);
    }

    private void loadModeSwitchValues() {
        Logger.debug("getDeviceModeSwitchValue()");

        switchLoaded = false;
        modeListLoaded = false;

        // The reply is a map keyed by physical id, and only this device's entry is used.
        DeviceManager.getInstance().getPushAlarms(deviceItem.physical_id, -1, new DeviceManager.PushAlarmCallback() {
            @Override
            public void onPushAlarms(int errCode, Map<String, List<PushAlarmItem>> map) {
                switchLoaded = true;
                // On an error code, a null map or a missing entry, alarmItems keeps its earlier
                // value, which is the empty list on a first load.
                if (ErrorCodes.isSuccessCode(errCode) && map != null && map.containsKey(deviceItem.physical_id)) {
                    alarmItems = map.get(deviceItem.physical_id);
                }
                // Pages are built only once both requests have answered
                if (switchLoaded && modeListLoaded)
                    onDataLoaded();
            }
        });

        AccountManager2.fetchModes(new HttpCallbacks.ParcelableListCallback<ModeInfo>() {
            @Override
            public void onResult(int errCode, List<ModeInfo> modes) {
                modeListLoaded = true;
                // A null or empty reply leaves modeList unchanged, so a first load that fails
                // keeps it null and the error view is shown. An existing list is cleared and
                // refilled in place.
                if (modes != null && modes.size() > 0) {
                    if (modeList == null) {
                        modeList = new ArrayList<ModeInfo>();
                    } else {
                        modeList.clear();
                    }
                    modeList.addAll(modes);
                }

                if (switchLoaded && modeListLoaded)
                    onDataLoaded();
            }
        });
    }

    private void onDataLoaded() {
        // Only the mode list decides success; if the alarm request failed, the pager still appears
        // but has zero pages.
        showPages(modeList != null);
    }

    private void showPages(boolean show) {
        // The dialog is dismissed on both branches.
        loadingDialog.dismiss();
        if (show) {
            viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment[] getFragments() {
                    // The page count is the shorter of the two lists. For example, 3 modes and 2
                    // alarm items give 2 pages, and the third mode gets none.
                    int total = Math.min(modeList.size(), alarmItems.size());
                    Fragment[] fragments = new Fragment[total];
                    for (int i = 0; i < total; i++) {
                        fragments[i] = DeviceModeSettingFragment
                                .newInstance(deviceItem, modeList.get(i).mode_type, alarmItems.get(i));
                    }
                    return fragments;
                }

                @Override
                public CharSequence[] getTitles() {
                    // Titles are built from mode_name for every mode, one per entry in modeList.
                    CharSequence[] titles = new CharSequence[modeList.size()];
                    for (int i = 0; i < modeList.size(); i++) {
                        titles[i] = modeList.get(i).mode_name;
                    }
                    return titles;
                }

                @Override
                public int getCount() {
                    return Math.min(modeList.size(), alarmItems.size());
                }
            });
            // The tabs stretch to fill the strip when the pager reports four or fewer children.
            tabStrip.setShouldExpand(viewPager.getChildCount() <= 4);
            tabStrip.setViewPager(viewPager);
        } else {
            viewPager.setVisibility(View.GONE);
            dataFailedView.setVisibility(View.VISIBLE);
        }
    }
}

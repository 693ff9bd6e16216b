/*
 * Plays the video of one alarm passed in the extras. initData takes the device from the extras or
 * loads it by id, and closes the screen when none is found. setupDevice then sets the title,
 * copies the device's aes_key onto the alarm and calls loadVideo, which picks the playback
 * fragment. Turning to landscape hides the bars and goes fullscreen; turning to portrait brings
 * them back.
 */
package com.cydedex.ui.event.detail;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.manager.DeviceManager;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.widget.statusbar.StatusBarHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.detail.alarm.AlarmVideoFragment;

public class AlarmDetailPlayActivity extends BaseActivity {

    /**
     * 报警信息
     */
    private AlarmItem alarmItem;

    /**
     * 设备信息
     */
    private DeviceItem device;

    /**
     * 初始化数据
     */
    private void initData() {
        alarmItem = (AlarmItem) getSerializeFromExtra("extra_alarm_item");
        device = (DeviceItem) getSerializeFromExtra("device_item");

        // The lookup id is the device id extra, or else the alarm's from_id, so alarmItem must be
        // present. A null device or a missing manager finishes the activity.
        if (device == null) {
            String deviceId = getStringFromExtra("extra_device_id");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = alarmItem.from_id;
            }

            DeviceManager manager = DeviceManager.getInstance();
            if (manager != null) {
                manager.loadDevice(deviceId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {

                        if (deviceItem != null) {
                            device = deviceItem;
                            setupDevice();
                        } else {
                            finish();
                        }
                    }
                });
            } else {
                finish();
            }
        } else {
            setupDevice();
        }
    }

    /**
     * 切换Fragment
     */
    private void switchFragment(Fragment fragment) {
        // commitAllowingStateLoss lets this run from asynchronous device callbacks even after the
        // activity state has been saved, at the cost that the replacement may not be restored.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 判断 dbell 版本是否为 4.6
     */
    private boolean isSupportedVersion(String version) {
        Logger.debug("dbell version=" + version);
        boolean result = false;
        // For example, "v4.6.1" gives "4" and "6", which returns true. "4.6" returns false because
        // substring(1) drops the 4. A version with no dot fails on versions[1], and the caught
        // exception leaves false. Only the indexing is guarded; split runs first, so version must
        // be non-null.
        String[] versions = version.split("\\.");
        try {
            result = versions[0].substring(1).trim().equals("4") & versions[1].trim().equals("6");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 加载视频
     */
    private void loadVideo() {
        // With no video URL, no fragment is shown.
        if (alarmItem.video_file_url != null) {
            // URLs ending in .mp4 play in AlarmVideoFragment. Otherwise, a type 3 device with a
            // 4.6 version uses DbellAlarmFragment, and every other case, including a device that
            // fails to load, goes through PlayFragmentFactory.
            if (alarmItem.video_file_url.endsWith(".mp4")) {
                switchFragment(AlarmVideoFragment.newInstance(alarmItem));
            } else {
                DeviceManager.getInstance().loadDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {

                        if (deviceItem != null) {
                            if (deviceItem.type() == 3 && isSupportedVersion(deviceItem.version()))
                                switchFragment(DbellAlarmFragment.newInstance(alarmItem));
                            else
                                switchFragment(PlayFragmentFactory.create(alarmItem));
                        }
                        else
                            switchFragment(PlayFragmentFactory.create(alarmItem));
                    }
                });
            }
        }
    }

    /**
     * 配置设备信息
     */
    private void setupDevice() {
        // Type 30 devices take the title from the alarm's getDeviceName(device); all others use
        // device_name.
        if (device.type() == 30) {
            setTitle(alarmItem.getDeviceName(device));
        } else {
            setTitle(device.device_name);
        }

        // The key is set on alarmItem before loadVideo, and so before any fragment is built from
        // it.
        alarmItem.aes_key = device.aes_key;
        loadVideo();
    }

    /**
     * Show the bars (true) or switch to fullscreen (false).
     *
     * @param fullscreen
     */
    public void setFullscreen(boolean fullscreen) {
        // true shows the action bar, clears fullscreen and tints the status bar; false hides the
        // bar, sets FLAG_FULLSCREEN and disables the tint. mStatusBarHelper must already exist
        // when this runs.
        if (fullscreen) {
            getSupportActionBar().show();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mStatusBarHelper.setStatusBarTintEnabled(true);
            mStatusBarHelper.setStatusBarTintColor(getResources().getColor(R.color.statusbar_color));
        } else {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mStatusBarHelper.setStatusBarTintEnabled(false);
            mStatusBarHelper.setStatusBarTintColor(getResources().getColor(R.color.transparent));
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_detail_play);
        setTitle(R.string.title_events_alert_detail);
        initData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape calls setFullscreen(false) and portrait calls setFullscreen(true); any other
        // orientation leaves the screen as it is.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setFullscreen(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setFullscreen(true);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onTintStatusBar() {
        // The helper is created on first use, and the tint follows the action bar's visibility:
        // statusbar_color while it shows, black while it is hidden.
        if (mStatusBarHelper == null) {
            mStatusBarHelper = new StatusBarHelper(this, 1, 3);
        }
        mStatusBarHelper.setStatusBarTintColor(getResources().getColor(getSupportActionBar().isShowing() ? R.color.statusbar_color : R.color.black));
    }
}

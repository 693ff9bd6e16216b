/*
 * Shows one alarm's playback screen. It reads the alarm and its device from intent extras, and
 * loads the device by id when the device extra is absent. Once both are known, it copies the
 * device's AES key onto the alarm and puts a fragment into R.id.fragment_content. A URL ending in
 * ".mp4" gets AlarmVideoFragment. Any other URL loads the device again to pick a picture ratio for
 * AlarmDetailPlayFragment. Orientation changes switch the action bar and window fullscreen flags.
 */
package com.cydedex.ui.event.detail.alarm2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.event.detail.alarm.AlarmVideoFragment;

public class AlarmDetailPlayActivity extends BaseActivity
{
    private AlarmItem   alarmItem;
    private DeviceItem  deviceItem;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_alarm_detail_play);
        setTitle(R.string.title_events_alert_detail);
        loadAlarmData();
    }

    private void loadAlarmData()
    {
        alarmItem = (AlarmItem) getSerializeFromExtra("extra_alarm_item");
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

        // The device id comes from the "extra_device_id" extra first, then from the alarm's
        // from_id when that extra is empty.
        if(deviceItem == null)
        {
            String deviceId = getStringFromExtra("extra_device_id");
            if(TextUtils.isEmpty(deviceId) && alarmItem != null)
                deviceId = alarmItem.from_id;

            DeviceManager manager = DeviceManager.getInstance();
            if(manager != null)
            {
                // The callback result decides the screen: a null device closes the activity
                // instead of showing content.
                manager.loadDevice(deviceId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem item)
                    {
                        if (item != null)
                        {
                            deviceItem = item;
                            showAlarmContent();
                        }
                        else finish();
                    }
                });
            }
            else finish();
        }
        else showAlarmContent();
    }

    private void showAlarmContent()
    {
        // Expects deviceItem and alarmItem to be set; the AES key is copied onto the alarm before
        // the alarm is passed to either fragment.
        setTitle(deviceItem.device_name);
        alarmItem.aes_key = deviceItem.aes_key;

        // With a null video URL no fragment is added and the content area stays empty.
        if (alarmItem.video_file_url != null)
        {
            if(alarmItem.video_file_url.endsWith(".mp4"))
                showFragment(AlarmVideoFragment.newInstance(alarmItem));
            else
            {
                // A second load by the alarm's from_id supplies the ratio; when it yields null,
                // ratio 1 is used and a null device is passed on.
                DeviceManager.getInstance().loadDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem item)
                    {
                        if (item != null)
                        {
                            // 画面比例：1 默认，2 为 9:16，3 为 4:3
                            int ratio = 1;
                            // The 9:16 check runs first, so a device that reports both shapes gets
                            // ratio 2.
                            if (item.is_9vs16_Device()) ratio = 2;
                            else if(item.is_4vs3_Device()) ratio = 3;

                            showFragment(AlarmDetailPlayFragment.newInstance(alarmItem,ratio,item));
                        }
                        else showFragment(AlarmDetailPlayFragment.newInstance(alarmItem,1,item));
                    }
                });
            }
        }
    }

    private void showFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Commits even after state is saved, because it can run from an asynchronous device
        // callback; a plain commit() would throw IllegalStateException then.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Any other orientation value leaves the window and action bar as they are.
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                setFullscreen(true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setFullscreen(false);
                break;
        }
    }

    public void setFullscreen(boolean isFull)
    {
        if(isFull)
        {
            getSupportActionBar().show();
            // setFlags keeps only bits inside the FLAG_FULLSCREEN mask, so this call clears
            // FLAG_FULLSCREEN; FORCE_NOT_FULLSCREEN lies outside the mask and is not set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();
        }
        else
        {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        }
    }
}

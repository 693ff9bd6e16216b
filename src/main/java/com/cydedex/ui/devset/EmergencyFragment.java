/*
 * Full-screen alarm that vibrates and loops an alarm sound from the moment its data loads until
 * the fragment is destroyed. initData builds an AlarmItem from the pushed alarm arguments, then
 * asks DeviceManager for all devices. From that list it finds the alarm's source device and
 * collects the devices whose video the user can watch. Only after that does showAlarm fill in the
 * text, time and type icon. The user can open video or release the state. A successful server
 * call, or event 213, clears the stored "key_urgent_time" and closes the activity.
 */
package com.cydedex.ui.devset;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.MediaLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 紧急状态View
 */
public class EmergencyFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextView descView;
    private TextView targetView;
    private TextView timeView;
    private View dividerView;
    private TextView viewVideoButton;
    private LoadingBtn releaseButton;
    private ImageView iconView;
    private ProgressBar loadingIcon;

    /**
     * Set by startVibrationAndSound and set back to null by stopVibrationAndSound, so calling stop
     * twice is harmless; the same holds for mediaPlayer.
     */
    private Vibrator vibrator = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Read from "extra_urgent_time", which defaults to 0.
     */
    private long urgentTime;
    private PushAlarmInfo alarmInfo;
    private AlarmItem alarmItem;
    private DeviceItem sourceDevice;
    private DeviceManager deviceManager;
    /**
     * Devices whose live video the user may view. The list is rebuilt on each device-list result,
     * and its size decides whether the video button shows and what it opens.
     */
    private List<DeviceItem> relatedDevices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace();
        // Back and swipe-back are both disabled, and onBackPressed returns true, so leaving
        // goes through the release button or the event message.
        setSwipeGestureEnabled(false);
        ((StandardActivity) getActivity()).setSwipeBackEnable(false);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent view group.
        return inflater.inflate(R.layout.fragment_emergency, null);
    }

    @Override
    protected void initViews() {
        iconView = (ImageView) findView(R.id.emergency_icon);
        descView = (TextView) findView(R.id.emergency_desc);
        targetView = (TextView) findView(R.id.emergency_target);
        timeView = (TextView) findView(R.id.emergency_time_and_home);
        dividerView = findView(R.id.emergency_divider_line);
        viewVideoButton = (TextView) findView(R.id.emergency_view_video);
        releaseButton = (LoadingBtn) findView(R.id.release_emergency_state);
        loadingIcon = (ProgressBar) findView(R.id.emergency_icon_loading);

        viewVideoButton.setOnClickListener(this);
        releaseButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Logger.trace();
        urgentTime = getLongArg("extra_urgent_time", 0L);
        alarmInfo = (PushAlarmInfo) getSerializableArg("extra_alarm_info");
        // The alert starts before the device list is requested, so it sounds even if that list
        // never arrives.
        startVibrationAndSound();
        alarmItem = new AlarmItem();
        alarmItem.type = alarmInfo.alarm_type;
        // The pushed time is in seconds and AlarmItem holds milliseconds, so for example 1500
        // becomes 1500000.
        alarmItem.create_time = alarmInfo.create_time * 1000;
        alarmItem.from_id = alarmInfo.dev_id;

        deviceManager = DeviceManager.getInstance();
        deviceManager.getAllDevices(new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> itemList) {
                // For a null or empty device list, showAlarm is never called, so the screen keeps
                // its layout defaults and the loading spinner stays visible.
                if (itemList != null && itemList.size() > 0) {
                    // The list is reused and cleared rather than appended to, so a second callback
                    // does not add duplicate entries.
                    if (relatedDevices == null) {
                        relatedDevices = new ArrayList<>();
                    } else {
                        relatedDevices.clear();
                    }

                    for (DeviceItem item : itemList) {
                        // 筛选可以看视频的设备
                        if (item.isFuncCapacityValid(0)
                                && (item.isOwned() || !item.isSharedVideoOff())) {
                            relatedDevices.add(item);
                        }

                        // Matched by physical id. If several devices match, the last one wins; if
                        // none match, sourceDevice stays null.
                        if (item.physical_id.equals(alarmItem.from_id)) {
                            sourceDevice = item;
                        }
                    }

                    showAlarm(alarmItem);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Logger.trace();
        super.onDestroy();
        // Stopping here ties the alert to the fragment's lifetime, however the screen is closed.
        stopVibrationAndSound();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press, so the screen stays open.
        return true;
    }

    private void showAlarm(AlarmItem item) {
        // Without a source device, the description and target keep their layout text; the time and
        // icon are still filled in.
        if (sourceDevice != null) {
            descView.setText(item.getDescribe(sourceDevice));
            targetView.setText(item.getAccessoryName(sourceDevice));
        }


        // 12-hour clock with an AM/PM marker, for example 03:07:09 PM, formatted from the
        // millisecond time.
        String timeAndPlace = TimeUtil.formatTimeUtcMillis("hh:mm:ss a", item.create_time);
        timeView.setText(timeAndPlace);

        if (relatedDevices != null && relatedDevices.size() > 0) {
            dividerView.setVisibility(View.VISIBLE);
            viewVideoButton.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
            viewVideoButton.setVisibility(View.GONE);
        }

        // A type with no case here leaves the icon image unchanged, but the icon is still made
        // visible below.
        switch (item.type) {
            case 12:
                iconView.setImageResource(R.drawable.icon_emer_door_opened);
                break;
            case 13:
                iconView.setImageResource(R.drawable.icon_emer_door_closed);
                break;
            case 28:
                // For this type the picture depends on the item's water level rather than on the
                // type alone.
                showWaterLevel(item.water_level);
                break;
            case 17:
                iconView.setImageResource(R.drawable.icon_emer_smoke);
                break;
            case 18:
                iconView.setImageResource(R.drawable.icon_emer_gas);
                break;
            case 19:
                iconView.setImageResource(R.drawable.icon_emer_emergency_button);
                break;
            case 26:
                iconView.setImageResource(R.drawable.icon_emer_pir);
                break;
            case 24:
                iconView.setImageResource(R.drawable.icon_emer_sound_light);
                break;
            case 27:
                iconView.setImageResource(R.drawable.icon_emer_remoter);
                break;
        }
        iconView.setVisibility(View.VISIBLE);
        loadingIcon.setVisibility(View.INVISIBLE);
    }

    private void showWaterLevel(int waterLevel) {
        // -1 selects the overflow icon and 1 to 5 select a level icon; any other value leaves the
        // icon unchanged.
        switch (waterLevel) {
            case -1:
                iconView.setImageResource(R.drawable.icon_emer_water_overflow);
                break;
            case 1:
                iconView.setImageResource(R.drawable.icon_emer_water_level_1);
                break;
            case 2:
                iconView.setImageResource(R.drawable.icon_emer_water_level_2);
                break;
            case 3:
                iconView.setImageResource(R.drawable.icon_emer_water_level_3);
                break;
            case 4:
                iconView.setImageResource(R.drawable.icon_emer_water_level_4);
                break;
            case 5:
                iconView.setImageResource(R.drawable.icon_emer_water_level_5);
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        Logger.trace();
        switch (v.getId()) {
            case R.id.emergency_view_video:
                if (relatedDevices != null && relatedDevices.size() > 0) {
                    // With more than one device the user picks from a list; with exactly one, its
                    // playback opens directly.
                    if (relatedDevices.size() > 1) {
                        startFragmentClass(DeviceLiveListFragment.class);
                    } else if (relatedDevices.get(0) != null) {
                        MediaLauncher.launch(activity, relatedDevices.get(0),
                                0, 0, 0L);
                    }
                }
                break;
            case R.id.release_emergency_state:
                releaseEmergencyState();
                break;
            default:
                break;
        }
    }

    private void releaseEmergencyState() {
        Logger.trace();
        // The state is cleared only when this access-info request succeeds. On failure a toast is
        // shown and the screen stays, so the user can tap again.
        AccountManager2.getAccessInfo(new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int error_code, JSONObject data) {
                if (ErrorCodes.isSuccessCode(error_code)) {
                    // Zero marks that no urgent state is pending.
                    UserPrefs.putLong("key_urgent_time", 0L);
                    finishActivitySafely();
                } else {
                    ResourceHelper.showShortToastRes(R.string.emergency_clear_urgent_failure);
                }
            }
        });
    }

    public boolean startVibrationAndSound() {
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // On the Android vibrator, repeat index 0 loops the pattern from its start until cancel()
        // is called in stopVibrationAndSound.
        vibrator.vibrate(CallingController.VIBRATE_PATTERN, 0);
        boolean result = true;
        try {
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.sound_alarm);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public void stopVibrationAndSound() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (mediaPlayer != null) {
            // The player is stopped before it is released, then set to null so a later call skips
            // this block.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected boolean needsEventBus() {
        // Returning true makes the base class deliver bus messages to onEventBusMessage.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage message) {
        switch (message.what) {
            // Message 213 ends the emergency the same way a successful release does, but without a
            // server call.
            case 213:
                UserPrefs.putLong("key_urgent_time", 0L);
                finishActivitySafely();
                break;
            default:
                break;
        }
    }

}

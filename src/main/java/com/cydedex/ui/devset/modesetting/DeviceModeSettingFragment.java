/*
 * Shows and edits one scene mode's switches for one device, with rows for camera, alert push,
 * share, motion detection and lamp. newInstance packs the device, mode type and alarm item into
 * arguments, and initData reads them back, sets each row's switch from the alarm item and chooses
 * which rows are visible. A tap or a check change on a row sends that row's key and new value for
 * this mode through DeviceApi.setModeValue. On success the matching alarm-item field is updated;
 * on failure the switch is cancelled and a toast is shown. Type 6 devices send 1 for on and 2 for
 * off, while all other types send 1 and 0.
 */
package com.cydedex.ui.devset.modesetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class DeviceModeSettingFragment extends SwipeBackFragment {
    private TextTextItemView cameraView, alarmView, shareView, motionView, lampView;
    /**
     * This holds the switch of the row touched most recently, and each listener reads it only
     * right after setting it.
     */
    private LoadingSwitch currentSwitch = null;

    private DeviceItem deviceItem;
    private int modeType;
    private PushAlarmItem alarmItem;

    /**
     * The argument keys must match the ones initData reads. The device is stored as Serializable
     * and the alarm item as Parcelable.
     */
    public static DeviceModeSettingFragment newInstance(DeviceItem deviceItem, int mode_type, PushAlarmItem item) {
        final DeviceModeSettingFragment fragment = new DeviceModeSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putInt("extra_mode_type", mode_type);
        args.putParcelable("extra_alarm_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_device_mode_settings, null);
    }

    @Override
    protected void initViews() {
        cameraView = (TextTextItemView) findView(R.id.item_camera);
        alarmView = (TextTextItemView) findView(R.id.item_alert);
        shareView = (TextTextItemView) findView(R.id.item_share);
        motionView = (TextTextItemView) findView(R.id.item_motion_detection);
        lampView = (TextTextItemView) findView(R.id.item_lamp);

        // Every row gets both listeners, and each listener finds the row by its view id.
        cameraView.setOnSwitchListener(switchListener);
        alarmView.setOnSwitchListener(switchListener);
        shareView.setOnSwitchListener(switchListener);
        motionView.setOnSwitchListener(switchListener);
        lampView.setOnSwitchListener(switchListener);

        cameraView.setOnCheckedChangedListener(checkedListener);
        alarmView.setOnCheckedChangedListener(checkedListener);
        shareView.setOnCheckedChangedListener(checkedListener);
        motionView.setOnCheckedChangedListener(checkedListener);
        lampView.setOnCheckedChangedListener(checkedListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Swipe-back is turned off here and also through isSwipeBackEnabled.
        setSwipeGestureEnabled(false);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        modeType = getIntArg("extra_mode_type", 0);
        alarmItem = (PushAlarmItem) getParcelableArg("extra_alarm_item");

        // Any stored value other than 1 shows as off, so a type 6 device's off value of 2 appears
        // as 0.
        cameraView.setSwitchState(alarmItem.device_on == 1 ? 1 : 0);
        alarmView.setSwitchState(alarmItem.alarm_push == 1 ? 1 : 0);
        shareView.setSwitchState(alarmItem.share_on == 1 ? 1 : 0);
        motionView.setSwitchState(alarmItem.motion_detection == 1 ? 1 : 0);
        lampView.setSwitchState(alarmItem.light_switch == 1 ? 1 : 0);

        updateRowVisibility();
    }

    private void updateRowVisibility() {
        // Alert starts visible, so a device that is not owned shows only the alert row, plus the
        // lamp row when its type is 6.
        boolean cameraEnable = false, alertEnable = true, shareEnable = false, motionEnable = false, lampEnable = false;

        // For example, an owned type 30 device with capability 1 shows alert and share but hides
        // camera. An owned type 31 device shows alert and motion and hides camera and share,
        // whatever its capabilities.
        if (deviceItem.isOwned()) {
            cameraEnable = deviceItem.isFuncCapacityValid(0);
            // The camera row is hidden for device type 1 or alarm-item device_type 8 or 3, even
            // when capability 0 is valid.
            if (deviceItem.type() == 1 || alarmItem.device_type == 8 || alarmItem.device_type == 3) {
                cameraEnable = false;
            }
            if (deviceItem.isFuncCapacityValid(1)) {
                // Capability 1 hides the camera row and keeps alert only for type 30, but the type
                // 31 branch below turns alert back on.
                alertEnable = deviceItem.type() == 30;
                cameraEnable = false;
            }
            // Type 31 offers motion detection in place of sharing
            if (deviceItem.type() == 31) {
                alertEnable = true;
                cameraEnable = false;
                motionEnable = true;
            } else {
                shareEnable = true;
            }
        }
        // The lamp row depends only on the type, for owned and unowned devices alike.
        lampEnable = deviceItem.type() == 6;

        cameraView.setVisibility(cameraEnable ? View.VISIBLE : View.GONE);
        alarmView.setVisibility(alertEnable ? View.VISIBLE : View.GONE);
        shareView.setVisibility(shareEnable ? View.VISIBLE : View.GONE);
        motionView.setVisibility(motionEnable ? View.VISIBLE : View.GONE);
        lampView.setVisibility(lampEnable ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * A tap toggles the row from its current switch state. currentSwitch is shared by all rows, so
     * each request keeps its own copy of the switch it was started for.
     */
    private LoadingSwitch.OnSwitchListener switchListener = new LoadingSwitch.OnSwitchListener() {
        @Override
        public void onSwitchClick(final View view, final int state) {
            final String key;
            // Each row id maps to its switch and to the key name sent with the request. An unknown
            // id leaves key null and currentSwitch at its previous value.
            switch (view.getId()) {
                case R.id.item_camera:
                    currentSwitch = cameraView.getLoadingSwitchView();
                    key = "device_on";
                    break;
                case R.id.item_alert:
                    currentSwitch = alarmView.getLoadingSwitchView();
                    key = "alarm_push";
                    break;
                case R.id.item_share:
                    currentSwitch = shareView.getLoadingSwitchView();
                    key = "share_on";
                    break;
                case R.id.item_motion_detection:
                    currentSwitch = motionView.getLoadingSwitchView();
                    key = "motion_detection";
                    break;
                case R.id.item_lamp:
                    currentSwitch = lampView.getLoadingSwitchView();
                    key = "light_switch";
                    break;
                default:
                    key = null;
                    break;
            }

            // This final copy is what the reply callback uses.
            final LoadingSwitch currentSwitch = DeviceModeSettingFragment.this.currentSwitch;
            if (deviceItem.type() == 6) {
                // These devices take 1 for on and 2 for off
                final int newState = (currentSwitch.getState() == 0 ? 1 : 2);
                // The switch shows the requested position before the reply arrives, and a failed
                // reply calls cancel on it.
                currentSwitch.setState(newState == 1 ? 1 : 0);
                currentSwitch.setState(2);

                DeviceApi.setModeValue(deviceItem.physical_id, deviceItem.type(), modeType, key,
                        newState, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int errCode) {
                                // Loading is cleared before the outcome is checked, so both
                                // branches leave the switch out of loading.
                                currentSwitch.setLoading(false);
                                if (ErrorCodes.isSuccessCode(errCode)) {
                                    // On this path only the lamp field is written back to the
                                    // alarm item; the other rows' fields keep their old values.
                                    switch (view.getId()) {
                                        case R.id.item_lamp:
                                            alarmItem.light_switch = newState;
                                            break;
                                    }
                                    // The local share flag follows the server only when this
                                    // page's mode equals the stored current scene mode, which
                                    // defaults to 0.
                                    if (modeType == UserPrefs.getInt("key_current_scene_mode", 0)) {
                                        if (view.getId() == R.id.item_share) {
                                            DeviceManager.getInstance().setShareOnLocal(deviceItem, "share_on", newState);
                                        }
                                    }
                                } else {
                                    currentSwitch.cancel();
                                    ResourceHelper.showShortToastRes(R.string.operate_failed);
                                }
                            }
                        });
            } else {
                // Other device types toggle between 0 and 1. For example, a switch showing 1 sends
                // 0.
                final int newState = (currentSwitch.getState() == 0 ? 1 : 0);
                currentSwitch.setState(newState == 1 ? 1 : 0);
                currentSwitch.setState(2);

                DeviceApi.setModeValue(deviceItem.physical_id, deviceItem.type(), modeType, key,
                        newState, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int errCode) {
                                currentSwitch.setLoading(false);
                                if (ErrorCodes.isSuccessCode(errCode)) {
                                    // This path has no lamp case, so light_switch is left
                                    // unchanged on success.
                                    switch (view.getId()) {
                                        case R.id.item_camera:
                                            alarmItem.device_on = newState;
                                            break;
                                        case R.id.item_alert:
                                            alarmItem.alarm_push = newState;
                                            break;
                                        case R.id.item_share:
                                            alarmItem.share_on = newState;
                                            break;
                                        case R.id.item_motion_detection:
                                            alarmItem.motion_detection = newState;
                                            break;
                                    }

                                    if (modeType == UserPrefs.getInt("key_current_scene_mode", 0)) {
                                        if (view.getId() == R.id.item_share) {
                                            DeviceManager.getInstance().setShareOnLocal(deviceItem, "share_on", newState);
                                        }
                                    }
                                } else {
                                    currentSwitch.cancel();
                                    ResourceHelper.showShortToastRes(R.string.operate_failed);
                                }
                            }
                        });
            }
        }
    };

    private LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(final View view, final int isChecked) {
            final String key;
            switch (view.getId()) {
                case R.id.item_camera:
                    currentSwitch = cameraView.getLoadingSwitchView();
                    key = "device_on";
                    break;
                case R.id.item_alert:
                    currentSwitch = alarmView.getLoadingSwitchView();
                    key = "alarm_push";
                    break;
                case R.id.item_share:
                    currentSwitch = shareView.getLoadingSwitchView();
                    key = "share_on";
                    break;
                case R.id.item_motion_detection:
                    currentSwitch = motionView.getLoadingSwitchView();
                    key = "motion_detection";
                    break;
                case R.id.item_lamp:
                    currentSwitch = lampView.getLoadingSwitchView();
                    key = "light_switch";
                    break;
                default:
                    key = null;
                    break;
            }

            final LoadingSwitch currentSwitch = DeviceModeSettingFragment.this.currentSwitch;
            currentSwitch.setLoading(true);
            if (deviceItem.type() == 6) {
                // A checked value of 1 sends 1, and anything else sends 2.
                final int newState = (isChecked == 1 ? 1 : 2);
                DeviceApi.setModeValue(deviceItem.physical_id, deviceItem.type(), modeType, key,
                        newState, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int errCode) {
                                currentSwitch.setLoading(false);
                                if (ErrorCodes.isSuccessCode(errCode)) {
                                    switch (view.getId()) {
                                        case R.id.item_lamp:
                                            alarmItem.light_switch = newState;
                                            break;
                                    }
                                    if (modeType == UserPrefs.getInt("key_current_scene_mode", 0)) {
                                        if (view.getId() == R.id.item_share) {
                                            DeviceManager.getInstance().setShareOnLocal(deviceItem, "share_on", newState);
                                        }
                                    }
                                } else {
                                    currentSwitch.cancel();

                                    ResourceHelper.showShortToastRes(R.string.operate_failed);
                                }
                            }
                        });
            } else {
                // isChecked is sent unchanged. For example, 0 turns the setting off for this mode.
                DeviceApi.setModeValue(deviceItem.physical_id, deviceItem.type(), modeType, key,
                        isChecked, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int errCode) {
                                currentSwitch.setLoading(false);
                                if (ErrorCodes.isSuccessCode(errCode)) {
                                    switch (view.getId()) {
                                        case R.id.item_camera:
                                            alarmItem.device_on = isChecked;
                                            break;
                                        case R.id.item_alert:
                                            alarmItem.alarm_push = isChecked;
                                            break;
                                        case R.id.item_share:
                                            alarmItem.share_on = isChecked;
                                            break;
                                        case R.id.item_motion_detection:
                                            alarmItem.motion_detection = isChecked;
                                            break;
                                    }
                                    // As in the tap path, only the share row updates the device
                                    // manager, and only for the current scene mode.
                                    if (modeType == UserPrefs.getInt("key_current_scene_mode", 0)) {
                                        if (view.getId() == R.id.item_share) {
                                            DeviceManager.getInstance().setShareOnLocal(deviceItem, "share_on", isChecked);
                                        }
                                    }
                                } else {
                                    // The switch is cancelled only when the server reports an
                                    // error; the alarm item then keeps its previous value.
                                    currentSwitch.cancel();
                                    ResourceHelper.showShortToastRes(R.string.operate_failed);
                                }
                            }
                        });
            }
        }
    };
}

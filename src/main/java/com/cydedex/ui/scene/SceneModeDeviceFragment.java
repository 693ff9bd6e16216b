/*
 * Shows one device's settings for a scene mode and lets the user set each of six features (camera,
 * light, access, motion detection, notification, share) to on, off, or leave it unchanged.
 * newInstance stores a ModeInfo and a PushAlarmItem as arguments. initData reads them back, hides
 * rows based on the item's device_type, ownership and current values, and then draws each row
 * through its set…State method. Button clicks go through the same setters, which update the
 * buttons and also write the value into alarmItem, so alarmItem holds all edited state. Each time
 * the fragment stops, that same item is posted on PermissionEventBus.
 */
package com.cydedex.ui.scene;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class SceneModeDeviceFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextView modeNameText;
    /**
     * The item being edited. Every setter writes its field, and postAlarmItem sends this same
     * reference to bus listeners.
     */
    private PushAlarmItem alarmItem;
    private ModeInfo modeInfo;
    /**
     * Each feature has a container row that initData shows or hides, a summary item showing the
     * current status text, and On/Off buttons that report to onClick.
     */
    private View cameraView;
    private TextTextItemView cameraItem, cameraTurnOn, cameraTurnOff;
    private View lightView;
    private TextTextItemView lightItem, lightTurnOn, lightTurnOff;
    private View accessView;
    private TextTextItemView accessItem, accessTurnOn, accessTurnOff;
    private View motionDetectionView;
    private TextTextItemView motionDetectionItem, motionDetectionTurnOn, motionDetectionTurnOff;
    private View notificationView;
    private TextTextItemView notificationItem, notificationTurnOn, notificationTurnOff;
    private View shareView;
    private TextTextItemView shareItem, shareTurnOn, shareTurnOff;

    public static SceneModeDeviceFragment newInstance(ModeInfo modeInfo, PushAlarmItem alarmItem) {
        SceneModeDeviceFragment fragment = new SceneModeDeviceFragment();
        Bundle bundle = new Bundle();
        // The key strings must match the getParcelableArg calls in initData, or those calls will
        // not find the arguments.
        bundle.putParcelable("extra_mode_info", modeInfo);
        bundle.putParcelable("extra_push_alarm_item", alarmItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The view is inflated with no parent, so the root view's layout_ attributes have no
        // parent to resolve against.
        return inflater.inflate(R.layout.fragment_scene_mode_dev_switch, null);
    }

    @Override
    protected void initViews() {
        // All six feature blocks are bound the same way. Both buttons of each block share this
        // fragment as listener, so onClick tells them apart by view id.
        modeNameText = (TextView) findView(R.id.tv_mode_name);

        cameraView = findView(R.id.item_camera_view);
        cameraItem = (TextTextItemView) findView(R.id.item_camera);
        cameraTurnOn = (TextTextItemView) findView(R.id.item_camera_turn_on);
        cameraTurnOff = (TextTextItemView) findView(R.id.item_camera_turn_off);
        cameraTurnOn.setOnClickListener(this);
        cameraTurnOff.setOnClickListener(this);

        lightView = findView(R.id.item_light_view);
        lightItem = (TextTextItemView) findView(R.id.item_light);
        lightTurnOn = (TextTextItemView) findView(R.id.item_light_turn_on);
        lightTurnOff = (TextTextItemView) findView(R.id.item_light_turn_off);
        lightTurnOn.setOnClickListener(this);
        lightTurnOff.setOnClickListener(this);

        accessView = findView(R.id.item_access_view);
        accessItem = (TextTextItemView) findView(R.id.item_access);
        accessTurnOn = (TextTextItemView) findView(R.id.item_access_turn_on);
        accessTurnOff = (TextTextItemView) findView(R.id.item_access_turn_off);
        accessTurnOn.setOnClickListener(this);
        accessTurnOff.setOnClickListener(this);

        motionDetectionView = findView(R.id.item_motion_detection_view);
        motionDetectionItem = (TextTextItemView) findView(R.id.item_motion_detection);
        motionDetectionTurnOn = (TextTextItemView) findView(R.id.item_motion_detection_turn_on);
        motionDetectionTurnOff = (TextTextItemView) findView(R.id.item_motion_detection_turn_off);
        motionDetectionTurnOn.setOnClickListener(this);
        motionDetectionTurnOff.setOnClickListener(this);

        notificationView = findView(R.id.item_notification_view);
        notificationItem = (TextTextItemView) findView(R.id.item_notification);
        notificationTurnOn = (TextTextItemView) findView(R.id.item_notification_turn_on);
        notificationTurnOff = (TextTextItemView) findView(R.id.item_notification_turn_off);
        notificationTurnOn.setOnClickListener(this);
        notificationTurnOff.setOnClickListener(this);

        shareView = findView(R.id.item_share_view);
        shareItem = (TextTextItemView) findView(R.id.item_share);
        shareTurnOn = (TextTextItemView) findView(R.id.item_share_turn_on);
        shareTurnOff = (TextTextItemView) findView(R.id.item_share_turn_off);
        shareTurnOn.setOnClickListener(this);
        shareTurnOff.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Both arguments are used below with no null check, so the fragment has to be created
        // through newInstance with non-null values.
        modeInfo = (ModeInfo) getParcelableArg("extra_mode_info");
        alarmItem = (PushAlarmItem) getParcelableArg("extra_push_alarm_item");
        setTitleText(modeInfo.mode_name);
        // The flavor only changes the label wording. For example, device "Door" in mode "Away"
        // shows "Door in Away mode" under the suffix flavor and "Door in Away" otherwise.
        if (BrandConfig.isModeSuffixFlavor()) {
            modeNameText.setText(alarmItem.device_name + " in " + modeInfo.mode_name + " mode");
        } else {
            modeNameText.setText(alarmItem.device_name + " in " + modeInfo.mode_name);
        }
        // The light row depends only on device_type. light_switch is only synced below, so it keeps
        // its incoming value until a light button is clicked.
        if (alarmItem.device_type == 6) {
            lightView.setVisibility(View.VISIBLE);
        } else {
            lightView.setVisibility(View.GONE);
        }

        // The motion detection row appears only for device_type 31, and the share row below
        // excludes that same type.
        if (alarmItem.device_type == 31) {
            motionDetectionView.setVisibility(View.VISIBLE);
        } else {
            motionDetectionView.setVisibility(View.GONE);
        }

        // The camera row needs all of the following: is_owner 1, device_on not -1, a device_type
        // outside the nine listed, and is_passive 0. For example, an owned, non-passive type 5
        // device with device_on 0 shows the row; the same device as type 2 hides it.
        if (alarmItem.is_owner == 1 && alarmItem.device_on != -1
                && alarmItem.device_type != 6
                && alarmItem.device_type != 3
                && alarmItem.device_type != 8
                && alarmItem.device_type != 1
                && alarmItem.device_type != 30
                && alarmItem.device_type != 15
                && alarmItem.device_type != 16
                && alarmItem.device_type != 2
                && alarmItem.device_type != 19
                && alarmItem.is_passive == 0) {
            cameraView.setVisibility(View.VISIBLE);
        } else {
            cameraView.setVisibility(View.GONE);
        }

        // Unlike the camera row, the access row does not check is_passive. It needs is_owner 1,
        // use_on not -1, and a type outside these seven.
        if (alarmItem.is_owner == 1 && alarmItem.use_on != -1
                && alarmItem.device_type != 20
                && alarmItem.device_type != 19
                && alarmItem.device_type != 28
                && alarmItem.device_type != 31
                && alarmItem.device_type != 33
                && alarmItem.device_type != 32
                && alarmItem.device_type != 25) {
            accessView.setVisibility(View.VISIBLE);
        } else {
            accessView.setVisibility(View.GONE);
        }

        // This code only hides the notification row and never sets it visible, so it keeps the
        // layout's visibility unless one of these types or alarm_push values applies.
        if (alarmItem.device_type == 30
                || alarmItem.device_type == 15
                || alarmItem.device_type == 16
                || alarmItem.device_type == 19
                || alarmItem.device_type == 2) {
            notificationView.setVisibility(View.GONE);
        }

        // alarm_push values 2 and 3 also hide the row. setAlarmPushState below treats them as
        // no-change and stores them back as they are.
        if (alarmItem.alarm_push == 2 || alarmItem.alarm_push == 3) {
            notificationView.setVisibility(View.GONE);
        }

        if (alarmItem.is_owner == 1 && alarmItem.is_passive == 0 && alarmItem.device_type != 31) {
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }

        // Each setter maps 1 to On selected, 0 to Off selected, and any other value such as -1 to
        // neither, with the no-change text. Each one stores the value it was given, so this first
        // pass leaves the item's fields as they arrived.
        setCameraState(alarmItem.device_on);
        setLightState(alarmItem.light_switch);
        setAccessState(alarmItem.use_on);
        setMotionDetectionState(alarmItem.motion_detection);
        setAlarmPushState(alarmItem.alarm_push);
        setShareState(alarmItem.share_on);
    }

    @Override
    public void onClick(View v) {
        // Buttons only ever pass 1 or 0. Once a row is set, it cannot return to the no-change
        // state from this screen. No save step is needed, because the setter has already changed
        // alarmItem.
        switch (v.getId()) {
        case R.id.item_camera_turn_on:
            setCameraState(1);
            break;
        case R.id.item_camera_turn_off:
            setCameraState(0);
            break;
        case R.id.item_light_turn_on:
            setLightState(1);
            break;
        case R.id.item_light_turn_off:
            setLightState(0);
            break;
        case R.id.item_access_turn_on:
            setAccessState(1);
            break;
        case R.id.item_access_turn_off:
            setAccessState(0);
            break;
        case R.id.item_motion_detection_turn_on:
            setMotionDetectionState(1);
            break;
        case R.id.item_motion_detection_turn_off:
            setMotionDetectionState(0);
            break;
        case R.id.item_notification_turn_on:
            setAlarmPushState(1);
            break;
        case R.id.item_notification_turn_off:
            setAlarmPushState(0);
            break;
        case R.id.item_share_turn_on:
            setShareState(1);
            break;
        case R.id.item_share_turn_off:
            setShareState(0);
            break;
        }
    }

    /**
     * Both buttons are set on every call, so exactly one or neither ends up selected. The raw
     * state is stored into device_on even when it is not 0 or 1.
     */
    private void setCameraState(int state) {
        if (state == 1) {
            cameraTurnOn.setSelect(true);
            cameraTurnOff.setSelect(false);
            cameraItem.setValueText(getString(R.string.status_turn_on));
        } else if (state == 0) {
            cameraTurnOn.setSelect(false);
            cameraTurnOff.setSelect(true);
            cameraItem.setValueText(getString(R.string.status_turn_off));
        } else {
            cameraTurnOn.setSelect(false);
            cameraTurnOff.setSelect(false);
            cameraItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.device_on = state;
    }

    /**
     * This uses the same three-way mapping as setCameraState and stores the value into
     * light_switch.
     */
    private void setLightState(int state) {
        if (state == 1) {
            lightTurnOn.setSelect(true);
            lightTurnOff.setSelect(false);
            lightItem.setValueText(getString(R.string.status_turn_on));
        } else if (state == 0) {
            lightTurnOff.setSelect(true);
            lightTurnOn.setSelect(false);
            lightItem.setValueText(getString(R.string.status_turn_off));
        } else {
            lightTurnOn.setSelect(false);
            lightTurnOff.setSelect(false);
            lightItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.light_switch = state;
    }

    /**
     * This uses the same mapping as the other setters and stores the value into use_on.
     */
    private void setAccessState(int state) {
        if (state == 1) {
            accessTurnOn.setSelect(true);
            accessTurnOff.setSelect(false);
            accessItem.setValueText(getString(R.string.status_turn_on));
        } else if (state == 0) {
            accessTurnOff.setSelect(true);
            accessTurnOn.setSelect(false);
            accessItem.setValueText(getString(R.string.status_turn_off));
        } else {
            accessTurnOn.setSelect(false);
            accessTurnOff.setSelect(false);
            accessItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.use_on = state;
    }

    /**
     * This uses the same mapping as the other setters and stores the value into motion_detection.
     */
    private void setMotionDetectionState(int state) {
        if (state == 1) {
            motionDetectionTurnOn.setSelect(true);
            motionDetectionTurnOff.setSelect(false);
            motionDetectionItem.setValueText(getString(R.string.status_turn_on));
        } else if (state == 0) {
            motionDetectionTurnOff.setSelect(true);
            motionDetectionTurnOn.setSelect(false);
            motionDetectionItem.setValueText(getString(R.string.status_turn_off));
        } else {
            motionDetectionTurnOn.setSelect(false);
            motionDetectionTurnOff.setSelect(false);
            motionDetectionItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.motion_detection = state;
    }

    /**
     * This uses the same mapping as the other setters and stores the value into alarm_push, which
     * initData also uses to decide whether the notification row is hidden.
     */
    private void setAlarmPushState(int state) {
        if (state == 1) {
            notificationTurnOn.setSelect(true);
            notificationTurnOff.setSelect(false);
            notificationItem.setValueText(getString(R.string.status_turn_on));
        } else if (state == 0) {
            notificationTurnOff.setSelect(true);
            notificationTurnOn.setSelect(false);
            notificationItem.setValueText(getString(R.string.status_turn_off));
        } else {
            notificationTurnOn.setSelect(false);
            notificationTurnOff.setSelect(false);
            notificationItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.alarm_push = state;
    }

    /**
     * This uses the same mapping as the other setters and stores the value into share_on.
     */
    private void setShareState(int state) {
        if (state == 1) {
            shareTurnOn.setSelect(true);
            shareTurnOff.setSelect(false);
            shareItem.setValueText(getString(R.string.status_turn_on));
        } else if (state == 0) {
            shareTurnOff.setSelect(true);
            shareTurnOn.setSelect(false);
            shareItem.setValueText(getString(R.string.status_turn_off));
        } else {
            shareTurnOn.setSelect(false);
            shareTurnOff.setSelect(false);
            shareItem.setValueText(getString(R.string.status_no_change));
        }
        alarmItem.share_on = state;
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop can run more than once, for example each time the screen is covered, so listeners
        // may receive the item several times and not only when the user leaves.
        postAlarmItem();
    }

    // Hands the edited item back to listeners on the event bus.
    private void postAlarmItem() {
        EventMessage msgData = new EventMessage();
        // Listeners match on what 316. obj is the alarmItem reference itself, so listeners see the
        // fields the setters changed.
        msgData.what = 316;
        msgData.obj = alarmItem;
        PermissionEventBus.post(msgData);
    }
}

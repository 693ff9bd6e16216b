/*
 * Lets the user choose control mode 1 or 0 (the item_mode_comfortable and item_mode_eco rows) for
 * a thermostat, or for one of its passive accessories when an AccessItem is passed, and sends the
 * choice to the server. onCreate reads the DeviceItem and the optional AccessItem from the
 * arguments and takes the starting mode from them. Clicks on the two rows only change the local
 * controlMode field. The Done view sends it through DeviceApi.setVentConfig. On a success code the
 * callback writes the mode into the cached device, posts event 8 and closes the screen; on failure
 * it shows the error message as a toast.
 */
package com.cydedex.thermostat.mainpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 风扇自动模式下的控制模式配置界面
 */
public class ControlModeFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextTextItemView comfortableItem;
    private TextTextItemView ecoItem;
    private View doneView;

    /**
     * deviceItem is read without a null check, so it must be supplied. accessItem is null when the
     * thermostat itself is being configured, and every branch below tests that null to choose its
     * target.
     */
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    /**
     * Pending selection, kept at 1 or 0 by the clicks; onCreate overwrites the default with the
     * stored mode, and nothing is saved until Done succeeds.
     */
    private int controlMode = 1;

    /**
     * The argument keys must match the ones onCreate reads back with getSerializableArg.
     */
    public static ControlModeFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        ControlModeFragment fragment = new ControlModeFragment();
        Bundle b = new Bundle();
        b.putSerializable("device_item", deviceItem);
        b.putSerializable("access_item", accessItem);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Returns the accessory's stored mode when an accessory was passed, and otherwise the
     * thermostat's own mode.
     */
    public int getCurrentControlMode() {
        return accessItem != null ? accessItem.control_mode : deviceItem.control_mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");

        controlMode = getCurrentControlMode();
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_thermostat_room_set_auto_control_mode, null);
        return view;
    }

    @Override
    protected void initViews() {
        comfortableItem = (TextTextItemView) findView(R.id.item_mode_comfortable);
        ecoItem = (TextTextItemView) findView(R.id.item_mode_eco);
        doneView = findView(R.id.tv_done);

        comfortableItem.setOnClickListener(this);
        ecoItem.setOnClickListener(this);
        doneView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode);

        // The selection is drawn from the value captured in onCreate and needs the item views
        // found in initViews; without them setSelect would throw.
        updateModeSelection(controlMode);
    }

    @Override
    public void onClick(View view) {
        // Tapping a mode row only updates the highlight and the field, while tv_done is the only
        // path that contacts the server.
        switch (view.getId()) {
            case R.id.item_mode_eco: {
                updateModeSelection(0);
                break;
            }
            case R.id.item_mode_comfortable: {
                updateModeSelection(1);
                break;
            }
            case R.id.tv_done: {
                submitControlMode();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Any value other than 1 highlights the eco row, while the raw value is still stored; for
     * example, a stored mode of 2 shows eco selected and is sent back as 2 unless the user taps a
     * row.
     */
    private void updateModeSelection(int controlMode) {
        this.controlMode = controlMode;
        if (controlMode == 1) {
            comfortableItem.setSelect(true);
            ecoItem.setSelect(false);
        } else {
            comfortableItem.setSelect(false);
            ecoItem.setSelect(true);
        }
    }

    /**
     * For an accessory, the matching entry in deviceItem.passive_device is found by physical_id
     * rather than by reference, and only that list entry gets the new mode. The whole device is
     * then saved through DeviceManager with no result callback, and event 8 asks listeners to
     * refresh.
     */
    void saveControlMode(int control_mode) {
        if (accessItem != null) {
            for (AccessItem ai : deviceItem.passive_device) {
                if (ai.physical_id.contentEquals(accessItem.physical_id)) {
                    ai.control_mode = control_mode;
                }
            }

            DeviceManager.getInstance().updateDevice(deviceItem, null);

            // 发送通知，局部刷新
            PermissionEventBus.post(new EventMessage(8, accessItem));
        } else {
            deviceItem.control_mode = control_mode;

            DeviceManager.getInstance().updateDevice(deviceItem, null);

            // 发送通知，局部刷新
            PermissionEventBus.post(new EventMessage(8, deviceItem));
        }
    }

    /**
     * Builds a body such as {"control_mode":0}. A JSONException is only logged, and the request is
     * still sent.
     */
    private void submitControlMode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("control_mode", controlMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getAccessoryId is null when the thermostat itself is the target.
        DeviceApi.setVentConfig(deviceItem.physical_id, getAccessoryId(), jsonObject.toString(), new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                // The reply can arrive after the screen has closed; in that case a success is
                // neither saved locally nor followed by goBack.
                if (ControlModeFragment.this.isStateActive()) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        // Saves the field's value as it stands when the reply comes in, so a row
                        // tapped while the request was pending is the value that gets stored.
                        saveControlMode(controlMode);

                        goBack();
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            }
        });
    }

    /**
     * Null when no accessory was passed, which makes the request apply to the thermostat.
     */
    private String getAccessoryId() {
        return accessItem != null ? accessItem.physical_id : null;
    }
}

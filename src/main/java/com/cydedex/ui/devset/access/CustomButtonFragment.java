/*
 * Shows and toggles the emergency-trigger flag, controller_event, of a single accessory. Its
 * device id and the accessory come in as arguments. A tap computes the opposite value, loads the
 * parent device through DeviceManager and sends a one-element JSON array through
 * DeviceApi.bindDevicesToHub. The checkbox and mAccessItem change only after the server reports
 * success.
 */
package com.cydedex.ui.devset.access;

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
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomButtonFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextTextItemView mEmergencyItem;
    private AccessItem mAccessItem;
    /**
     * Only the physical id of the parent device is passed in. saveEmergencyToggle resolves it to a
     * DeviceItem through DeviceManager on each tap.
     */
    private String deviceId;

    public static CustomButtonFragment newInstance(String deviceId, AccessItem accessItem) {
        CustomButtonFragment fragment = new CustomButtonFragment();
        Bundle args = new Bundle();
        args.putString("extra_device_id", deviceId);
        args.putSerializable("extra_accessory_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getStringArg("extra_device_id");
        mAccessItem = (AccessItem) getSerializableArg("extra_accessory_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_remote_custom_button, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.custom_button_title);
        mEmergencyItem = (TextTextItemView) findView(R.id.ittv_itemview_emergency);
        // The checkbox starts checked only when controller_event equals exactly 1.
        mEmergencyItem.setSelect(mAccessItem.controller_event == 1);
        mEmergencyItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ittv_itemview_emergency:
                saveEmergencyToggle();
                break;
        }
    }

    /**
     * Called only after a successful save, so the checkbox changes only once the server has
     * accepted the new value.
     */
    private void flipEmergencyCheck() {
        if (mEmergencyItem.getCheckStatus()) {
            mEmergencyItem.setSelect(false);
        } else {
            mEmergencyItem.setSelect(true);
        }
    }

    /**
     * The value is computed from the checkbox state at tap time, before any request is sent.
     */
    private void saveEmergencyToggle() {
        // 1 marks the button as an emergency trigger, 0 clears it
        final int value = mEmergencyItem.getCheckStatus() ? 0 : 1;
        DeviceManager deviceManager = DeviceManager.getInstance();
        // If there is no DeviceManager, or the device loads as null, nothing is sent and the user
        // sees no message.
        if (deviceManager != null) {
            deviceManager.loadDevice(deviceId, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        DeviceApi.bindDevicesToHub(item, buildEventParams(mAccessItem, value), new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                if (ErrorCodes.isSuccessCode(result)) {
                                    // The shared AccessItem is updated in memory as well, so its
                                    // controller_event matches what the server accepted.
                                    mAccessItem.controller_event = value;
                                    flipEmergencyCheck();
                                } else {
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds, for example, [{"physical_id":"A1","controller_event":1}]. If put throws, the object
     * is never added and the array is returned without it.
     */
    private String buildEventParams(AccessItem mAccessItem, int value) {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            object.put("physical_id", mAccessItem.physical_id);
            object.put("controller_event", value);
            jsonArray.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }
}

/*
 * Lets the user toggle an irrigation accessory's lock mode with a switch. On start it reads the
 * current lock_mode for the accessory from the DeviceManager copy of the parent device and sets
 * the switch from it. Each toggle shows a non-cancellable loading dialog and sends a one-element
 * JSON array with the accessory's physical_id and the new mode through
 * DeviceApi.bindDevicesToHubById. On success it writes the mode into both the accessory argument
 * and the parent device's passive_device entry and pushes the device to DeviceManager. On failure
 * it cancels the switch; either way the dialog is dismissed.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Dialog;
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
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LockModeFragment extends SwipeBackFragment {

    /**
     * Stays 0 if the device or a matching accessory is not found in DeviceManager.
     */
    int lockMode = 0;
    private TextTextItemView lockModeItem;
    private LoadingSwitch lockSwitch;

    private DeviceItem deviceItem;
    private AccessItem accessItem;

    protected Dialog loadingDialog;

    public static LockModeFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        LockModeFragment fragment = new LockModeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");

        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.irrigation_fragment_lock_mode, null);
        return view;
    }

    @Override
    protected void initViews() {

        lockModeItem = (TextTextItemView) findView(R.id.item_lock_mode);
        lockSwitch = lockModeItem.getLoadingSwitchView();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        setTitleRes(R.string.txt_water_setting_lock_mode);

        // Reads from the DeviceManager copy of the device, matching accessories by physical_id. If
        // several entries match, the last one wins.
        DeviceItem deviceItem_temp = DeviceManager.getInstance().getDevice(deviceItem.physical_id);
        if (deviceItem_temp != null) {

            AccessItem accessItemObj;
            for (int i = 0; deviceItem_temp.passive_device != null && i < deviceItem_temp.passive_device.size(); i++) {
                accessItemObj = deviceItem_temp.passive_device.get(i);
                if (accessItem.physical_id.equals(accessItemObj.physical_id)) {

                    lockMode = accessItemObj.lock_mode;

                }
            }
        }

        // Only lock_mode 1 turns the switch on; any other stored value, such as 2, shows it off.
        lockSwitch.setState((lockMode == 1) ? 1 : 0);

        lockSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, final int newState) {

                // Shows a loading dialog the user cannot cancel. dismissLoadingDialog dismisses it
                // when the request ends.
                showLoadingDialog();
                lockSwitch.setLoading(true);

                // The accessory argument's physical_id goes into the body and the parent device's
                // id and type into the call; newState is captured as final for the callback.
                DeviceApi.bindDevicesToHubById(deviceItem.physical_id, deviceItem.device_type, buildLockModeJson(newState),
                        new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                if (ErrorCodes.isSuccessCode(result)) {

                                    // The argument objects are updated in place so that other code
                                    // holding them sees the new mode without a reload.
                                    accessItem.lock_mode = newState;

                                    AccessItem accessItemObj;
                                    for (int i = 0; deviceItem.passive_device != null && i < deviceItem.passive_device.size(); i++) {
                                        accessItemObj = deviceItem.passive_device.get(i);
                                        if (accessItem.physical_id.equals(accessItemObj.physical_id)) {

                                            // Updates the passive_device list of the fragment's
                                            // own deviceItem argument, not the DeviceManager copy
                                            // read in initData, then hands that object to
                                            // DeviceManager.
                                            deviceItem.passive_device.get(i).lock_mode = newState;
                                            DeviceManager.getInstance().updateDevice(deviceItem, null);
                                        }
                                    }

                                    lockSwitch.setLoading(false);
                                    ResourceHelper.showShortToastRes(R.string.tip_success);
                                } else {

                                    // On failure the switch's cancel is used instead of
                                    // setLoading(false), and neither stored item is changed.
                                    lockSwitch.cancel();
                                    ResourceHelper.showShortToastRes(R.string.operate_failed);
                                }
                                dismissLoadingDialog();
                            }
                        });
            }
        });

    }

    public void showLoadingDialog() {
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        loadingDialog.setCancelable(false);
    }

    /**
     * Clearing the field after dismissing makes a second call a no-op.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Builds for example [{"physical_id":"A1","lock_mode":1}]. If a put throws, the exception is
     * only printed and the array may be sent as "[]".
     */
    private String buildLockModeJson(int lockMode) {
        JSONArray accessArray = new JSONArray();
        try {
            JSONObject accessObject = new JSONObject();
            accessObject.put("physical_id", accessItem.physical_id);
            accessObject.put("lock_mode", lockMode);

            accessArray.put(accessObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessArray.toString();
    }

}

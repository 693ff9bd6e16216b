/*
 * Shows the details of one accessory attached to a parent device and lets the user rename it, open
 * its password, custom-button and hole screens, or delete it from the device. Both items come from
 * the fragment arguments set by newInstance. A delete asks for confirmation, sends the accessory's
 * physical_id through DeviceApi.transferDevices, and on success posts event 101 before leaving the
 * screen. A completed rename posts event 102. AccessoryListFragment in this document handles 101
 * by dropping the entry and 102 by reloading its list.
 */
package com.cydedex.ui.devset.access;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.devset.ModifyDeviceInfoFragment;
import com.cydedex.ui.sensor.irrigation.HoleListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AccessDetailFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextTextItemView deviceNameItem;
    private TextTextItemView deviceIdItem;
    private TextTextItemView roomItem;
    private TextTextItemView batteryItem;

    private LoadingBtn deleteButton;
    /**
     * The accessory being shown and its parent device. onCreate reads both from the arguments and
     * initData dereferences both, so a missing argument fails there.
     */
    private AccessItem accessItem;
    private DeviceItem deviceItem;

    /**
     * The keys written here must match the ones onCreate reads back with getSerializableArg.
     */
    public static AccessDetailFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        AccessDetailFragment fragment = new AccessDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("extra_accessory_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("extra_accessory_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_access, null);
    }

    @Override
    protected void initViews() {
        deviceIdItem = (TextTextItemView) findView(R.id.ittv_itemview_device_id);
        deviceNameItem = (TextTextItemView) findView(R.id.ittav_itemview_device_name);
        roomItem = (TextTextItemView) findView(R.id.ittv_itemview_hole_name);
        batteryItem = (TextTextItemView) findView(R.id.ittv_itemview_battery_level);
        TextTextItemView decItem = (TextTextItemView) findView(R.id.ittav_itemview_device_password);
        TextTextItemView customItem = (TextTextItemView) findView(R.id.ittav_itemview_custom_button);
        TextTextItemView netStatusItem = (TextTextItemView) findView(R.id.ittv_itemview_net_status);
        deleteButton = (LoadingBtn) findView(R.id.item_delete);
        deviceNameItem.setOnClickListener(this);
        decItem.setOnClickListener(this);
        customItem.setOnClickListener(this);
        roomItem.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.title_access_setting);
        deviceIdItem.getValueView().setText(accessItem.physical_id);
        deviceNameItem.getValueView().setText(accessItem.device_name);
        // UNSUPPORT hides the battery row. FULL, HIGH_80 and LOW each set their own label text in
        // the value view.
        if (accessItem.battery_level == BatteryLevel.UNSUPPORT.value()) {
            batteryItem.setVisibility(View.GONE);
        } else {
            batteryItem.setVisibility(View.VISIBLE);
            if (accessItem.battery_level == BatteryLevel.FULL.value()) {
                batteryItem.getValueView().setText(R.string.txt_battery_level_full);
            } else if (accessItem.battery_level == BatteryLevel.HIGH_80.value()) {
                batteryItem.getValueView().setText(R.string.txt_battery_level_high);
            } else if (accessItem.battery_level == BatteryLevel.LOW.value()) {
                batteryItem.getValueView().setText(R.string.txt_battery_level_low);
            }
        }
        // The hole row is always hidden on this screen, even though initViews gives it a click
        // listener.
        roomItem.setVisibility(View.GONE);
        // Delete is offered only when is_owner equals exactly 1. Any other value, including 0,
        // hides the button.
        deleteButton.setVisibility(deviceItem.is_owner != 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.ittav_itemview_device_name:
                // Non-owners can tap the name row, but the tap does nothing and gives no message.
                if (deviceItem.isOwned()) {
                    // Request code 1 is the one onActivityResult checks to refresh the name. 240
                    // and 241 are passed as ModifyDeviceInfoFragment's first argument.
                    startFragmentForResult(ModifyDeviceInfoFragment.newInstance(240, deviceItem, accessItem), 1);
                }
                break;

            case R.id.ittav_itemview_device_password:
                startFragment(ModifyDeviceInfoFragment.newInstance(241, deviceItem, accessItem));
                break;

            case R.id.ittv_itemview_hole_name:
                startFragment(HoleListFragment.newInstance(deviceItem, accessItem));
                break;
            case R.id.ittav_itemview_custom_button:
                startFragment(CustomButtonFragment.newInstance(deviceItem.physical_id, accessItem));
                break;

            case R.id.item_delete:
                // Accessories of device_type 29 get their own confirmation text. Either string is
                // formatted with the accessory's device_name.
                int resId = accessItem.device_type == 29 ? R.string.txt_smartlock_delete_tip : R.string.title_dlg_home_delete_device;
                DialogUtils.showMessageTwoButtons(activity, String.format(
                        getString(resId), accessItem.device_name),
                        R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button starts the delete. Cancel just closes
                                // the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    deleteAccessory();
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 1 is handled. It redisplays accessItem.device_name and
        // posts event 102 so the accessory list reloads.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                deviceNameItem.getValueView().setText(accessItem.device_name);
                PermissionEventBus.post(new EventMessage(102, accessItem));
            }
        }
    }

    /**
     * Shows a loading dialog, then sends a JSON array holding one object keyed by physical_id. For
     * example, an id of A1 is sent as [{"physical_id":"A1"}].
     */
    private void deleteAccessory() {
        try {
            final Dialog dialog = DialogUtils.showLoadingDialog(getContext());
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("physical_id", accessItem.physical_id);
            jsonArray.put(jsonObject);
            DeviceApi.transferDevices(deviceItem, jsonArray.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    // The loading dialog is dismissed whatever the result, before success or
                    // failure is handled.
                    dialog.dismiss();
                    if (ErrorCodes.isSuccessCode(result)) {
                        // Event 101 carries only the physical_id. AccessoryListFragment uses it to
                        // find and remove the matching list entry, and goBack then leaves this
                        // screen.
                        PermissionEventBus.post(new EventMessage(101, accessItem.physical_id));
                        goBack();
                    } else{
                        String msg = ErrorCodes.getErrorMessage(result);
                        ResourceHelper.showShortToast(msg);
                    }
                }
            });
        } catch (Exception e)
        {
            // Any exception while building the JSON is only printed, and no request is sent.
            e.printStackTrace();
        }
    }
}

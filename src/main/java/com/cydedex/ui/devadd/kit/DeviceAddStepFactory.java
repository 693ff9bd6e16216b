/*
 * Screen where the user picks a wireless or wired kit to add next, tracked as bits in the shared
 * statusInfo. A type whose bit is already set shows an installed icon and text. Picking a type
 * sets its bit and opens that type's next step. A Done action appears once either bit is set; it
 * stops the activity's timers, passes the activity's excluded devices to finishWithDevices as
 * DeviceItems, may send their IDs to openCloudServiceFormatted, and finishes the activity.
 */
package com.cydedex.ui.devadd.kit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.lan.ConnectPhoneTipFragment;
import com.cydedex.ui.devadd.qrcode.TurnOffSilentFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择套件添加类型（无线/有线）界面
 */
public class DeviceAddStepFactory extends AddDevBaseFragment implements View.OnClickListener {

    private View wirelessItem;
    private View wiredItem;
    private ImageView wirelessIcon;
    private ImageView wiredIcon;
    private TextView wirelessText;
    private TextView wiredText;

    /**
     * statusInfo travels as a Serializable under the key status_info in the fragment arguments.
     */
    public static DeviceAddStepFactory newInstance(StatusInfo statusInfo) {
        DeviceAddStepFactory fragment = new DeviceAddStepFactory();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the Done
        // item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // With a null parent, the layout root's own layout_ attributes are not applied.
        return inflater.inflate(R.layout.devadd_kit_select_add_type, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);
        wirelessItem = findView(R.id.item_wireless_device);
        wirelessIcon = (ImageView) findView(R.id.iv_wireless_device);
        wirelessText = (TextView) findView(R.id.tv_wireless_device);
        wiredItem = findView(R.id.item_wired_device);
        wiredIcon = (ImageView) findView(R.id.iv_wired_device);
        wiredText = (TextView) findView(R.id.tv_wired_device);
        wirelessItem.setOnClickListener(this);
        wiredItem.setOnClickListener(this);
        // bit0：无线已添加，bit1：有线已添加
        boolean wirelessSelected = (statusInfo.kit_type_bit & StatusInfo.KIT_TYPE_BIT_WIRELESS) != 0;
        boolean wiredSelected = (statusInfo.kit_type_bit & StatusInfo.KIT_TYPE_BIT_WIRED) != 0;
        if (wirelessSelected) {
            wirelessIcon.setImageResource(R.drawable.icon_adddev_type_kit_installed);
            wirelessText.setText(R.string.txt_adddev_type_kit_select_add_type_wireless_installed);
            wirelessText.setCompoundDrawables(null, null, null, null);
        }
        if (wiredSelected) {
            wiredIcon.setImageResource(R.drawable.icon_adddev_type_kit_installed);
            wiredText.setText(R.string.txt_adddev_type_kit_select_add_type_wired_installed);
            wiredText.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.item_wireless_device:
                selectWireless();
                break;
            case R.id.item_wired_device:
                selectWired();
                break;
        }
    }

    private void selectWireless() {
        // OR keeps any type set earlier, so choosing wired after wireless leaves both bits set.
        statusInfo.kit_type_bit |= StatusInfo.KIT_TYPE_BIT_WIRELESS;
        showOrHideFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
    }

    private void selectWired() {
        statusInfo.kit_type_bit |= StatusInfo.KIT_TYPE_BIT_WIRED;
        showOrHideFragment(ConnectPhoneTipFragment.newInstance(statusInfo), true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item ID 15 is what onPrepareOptionsMenu and onOptionsItemSelected look for. The item is
        // always added and only shown or hidden.
        menu.add(0, 15, 0, getString(R.string.done)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean wirelessSelected = (statusInfo.kit_type_bit & StatusInfo.KIT_TYPE_BIT_WIRELESS) != 0;
        boolean wiredSelected = (statusInfo.kit_type_bit & StatusInfo.KIT_TYPE_BIT_WIRED) != 0;
        MenuItem item = menu.findItem(15);
        // Done stays hidden until at least one kit type bit is set.
        item.setVisible(wirelessSelected || wiredSelected);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == 15) {
            ((AddDeviceActivity) getActivity()).stopTimers();
            finishWithDevices(collectDevices());
            if (hasOtherDevices()) {
                showDeviceIds();
            }

            finishActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes one DeviceItem per entry of the activity's excluded-device map, copying type, model
     * and channel count. The order follows the HashMap and is not fixed.
     */
    private List<DeviceItem> collectDevices() {
        Logger.trace();
        HashMap<String, AddDevInfo> devices = ((AddDeviceActivity) getActivity()).getExcludedDevices();
        List<DeviceItem> list = new ArrayList<>();
        for (String deviceId : devices.keySet()) {
            AddDevInfo info = devices.get(deviceId);
            DeviceItem item = new DeviceItem(deviceId, info.devType);
            item.device_model = info.devModel;
            item.device_channel = info.channel_count;
            list.add(item);
        }
        return list;
    }

    /**
     * Returns false only when every device has type 30, 15 or 16. Types {15, 30} give false, {15,
     * 7} give true, and an empty map also gives true, though showDeviceIds then has nothing to
     * open.
     */
    private boolean hasOtherDevices() {
        List<DeviceItem> list = collectDevices();
        if (!TextUtil.isListEmpty(list)) {
            for (DeviceItem item : list) {
                if (item.type() != 30
                        && item.type() != 15
                        && item.type() != 16) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void showDeviceIds() {
        StringBuilder serialNumber = new StringBuilder();
        HashMap<String, AddDevInfo> devices = ((AddDeviceActivity) getActivity()).getExcludedDevices();
        if (devices != null) {
            for (String deviceId : devices.keySet()) {
                // IDs are joined with hyphens: keys A and B give A-B-, and the trailing hyphen is
                // removed below.
                serialNumber.append(deviceId).append("-");
            }
        }
        // An empty or null map leaves the builder empty, so nothing is opened.
        if (serialNumber.length() > 0) {
            serialNumber.deleteCharAt(serialNumber.length() - 1);
            BrowserLauncher.openCloudServiceFormatted(getContext(), serialNumber.toString());
        }
    }

}

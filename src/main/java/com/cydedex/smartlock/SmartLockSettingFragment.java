/*
 * Settings screen for one smart lock. It shows the lock's picture and name, plus its id or the
 * sharer's email depending on ownership. Taps go to access detail, fingerprint management,
 * auto-lock and sharing management. Event-bus messages keep it current: 415 replaces deviceItem, 8
 * renames the title text, and 101 closes the activity when its lock matches.
 */
package com.cydedex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.access.AccessDetailFragment;
import com.cydedex.ui.devset.shared.SharingManageFragment;

public class SmartLockSettingFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextTextItemView fingerprintItem, autoLockItem, sharingItem;
    private TextTextItemView alertItem;
    private TextView nameView, devIdView, shareFromView;

    private SimpleDraweeView picView;
    private DeviceItem deviceItem;
    private LinearLayout smartLockLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every click handler and bindDevice read this, so it must be set before initViews.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    /**
     * @see com.cydedex.library.base.SwipeBackFragment#createContentView(android.view.LayoutInflater,
     *      android.view.ViewGroup)
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_device_set);
    }

    /**
     * @see com.cydedex.library.base.SwipeBackFragment#initViews()
     */
    @Override
    protected void initViews() {
        smartLockLayout = (LinearLayout) findView(R.id.ll_smartlock);
        nameView = (TextView) findView(R.id.tv_smartlock_name);
        devIdView = (TextView) findView(R.id.tv_dev_id);
        shareFromView = (TextView) findView(R.id.tv_share_from);

        fingerprintItem = (TextTextItemView) findView(R.id.item_smartlock_fingerprintmana);
        alertItem = (TextTextItemView) findView(R.id.item_smartlock_alert);
        autoLockItem = (TextTextItemView) findView(R.id.item_smartlock_autolock);
        sharingItem = (TextTextItemView) findView(R.id.item_smartlock_sharingmana);

        picView = (SimpleDraweeView) findView(R.id.iv_smartlock_pic);
        // The image is set from the device's image URL and then set again from an icon URL built
        // from device_model.
        picView.setImageURI(deviceItem.getImageUrl());
        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(deviceItem.device_model)), picView);

        bindDevice(deviceItem);

        smartLockLayout.setOnClickListener(this);
        fingerprintItem.setOnClickListener(this);
        alertItem.setOnClickListener(this);
        autoLockItem.setOnClickListener(this);
        sharingItem.setOnClickListener(this);
    }

    private void bindDevice(DeviceItem deviceItem) {
        nameView.setText(deviceItem.device_name);

        // Owners (is_owner 1) see the sharing item and the physical id. Others get the sharing
        // item hidden, the "shared from" label, and the sharer's email in devIdView.
        if (this.deviceItem.is_owner == 1) {
            sharingItem.setVisibility(View.VISIBLE);
            devIdView.setText(deviceItem.physical_id);
        } else {
            sharingItem.setVisibility(View.GONE);
            shareFromView.setText(R.string.thermostat_setting_tvshare);
            devIdView.setText(deviceItem.from_email);
        }
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Built on every click but used only by the auto-lock case.
        Intent intent = new Intent(activity, StandardActivity.class);
        switch (v.getId()) {
        case R.id.ll_smartlock: {
            // Non-owners get no response here. For owners the hub device is loaded by hub_id, the
            // lock's AccessItem is found by physical_id, and the detail screen opens; a null hub
            // does nothing.
            if (deviceItem.is_owner == 1) {
                DeviceManager.getInstance().loadDevice(this.deviceItem.hub_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem hubDevice) {
                        if (hubDevice != null) {
                            AccessItem access = hubDevice.getAccessItem(deviceItem.physical_id);
                            startFragment(AccessDetailFragment.newInstance(hubDevice, access));
                        }
                    }
                });
            }
        }
            break;

        case R.id.item_smartlock_fingerprintmana: {
            // Fingerprint management runs as its own activity and receives the device under
            // "device_item".
            Intent fingerprintIntent = new Intent(activity, FingerPrintMgrActivity.class);
            fingerprintIntent.putExtra("device_item", deviceItem);
            activity.startActivity(fingerprintIntent);
        }
            break;

        case R.id.item_smartlock_autolock: {
            // The fragment class is passed as "extra_fragment" for StandardActivity to show.
            intent.putExtra("extra_fragment", AutoLockFragment.class);
            intent.putExtra("device_item", deviceItem);
            activity.startActivity(intent);
        }
            break;

        case R.id.item_smartlock_sharingmana: {
            startFragment(SharingManageFragment.newInstance(deviceItem, false));
        }
            break;

        default:
            break;
        }
    }

    @Override
    protected boolean needsEventBus() {
        // Returning true is what makes onEventBusMessage receive events.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        super.onEventBusMessage(event);

        // Events without an obj are ignored.
        if (event.obj != null) {
            if (event.what == 415) {
                // Event 415 comes from the auto-lock save, so later clicks pass the updated
                // lock_duration. The views on screen are not rebound.
                deviceItem = (DeviceItem)(event.obj);
            } else if (event.what == 8) {
                AccessItem accessItem = (AccessItem) event.obj;
                // Event 8 changes only the name text.
                nameView.setText(accessItem.device_name);
            } else if (event.what == 101) {
                String physicalId = (String) event.obj;
                // Event 101 closes the host activity when its id matches this lock's physical_id,
                // ignoring case.
                if (deviceItem.physical_id.equalsIgnoreCase(physicalId)) {
                    finishActivity();
                }
            }
        }
    }
}

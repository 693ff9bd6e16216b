/*
 * Lets the user name each device found by the LAN search, then submits all of them in one
 * shareDevices request. The found list arrives as a parcelable argument and each entry is wrapped
 * in a DeviceNameItem. Per-item text watchers write typed names back into those items as the user
 * edits. In the background, initData loads the time zones and keeps the one that matches the
 * phone's default zone. On Next every item must have a name; the JSON body is then built from the
 * items, the password field and the time zone. A successful response registers the devices as
 * excluded in the host activity before the setup or finish step is shown.
 */
package com.cydedex.ui.devadd.lan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.qrcode.FinishFragment;
import com.cydedex.ui.devadd.kit.DeviceAddStepFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Names the devices found by the LAN search.
 */
public class NameDevicesFragment extends AddDevBaseFragment implements OnClickListener {

    /**
     * Devices passed in through newInstance, read in onCreate; this may be null when no list was
     * given.
     */
    private ArrayList<AddDevInfo> addInfoList = null;
    private DeviceNameAdapter adapter;
    /**
     * Stays null until the background time-zone load succeeds, and getTimeZoneName falls back to
     * an empty string until then.
     */
    private TimeZoneItem timeZone = null;

    private ScrollableListView deviceList;
    private EditText passwordEdit;
    private View nextButton;

    public static NameDevicesFragment newInstance(StatusInfo statusInfo, ArrayList<AddDevInfo> newDevList) {
        NameDevicesFragment fragment = new NameDevicesFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        args.putParcelableArrayList("extra_add_info_list", newDevList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate so the list is ready before initViews wraps it into adapter items.
        addInfoList = getParcelableListArg("extra_add_info_list");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup group) {
        return inflater.inflate(R.layout.devadd_lan_name_devices, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);

        deviceList = (ScrollableListView) findView(R.id.lv_device_list);
        passwordEdit = (EditText) findView(R.id.edit_device_password);

        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(this);

        List<DeviceNameItem> items = new ArrayList<NameDevicesFragment.DeviceNameItem>();
        // With a null or empty list the adapter gets no rows, and Next then passes the name check
        // and submits the JSON array "[]".
        if (!TextUtil.isListEmpty(addInfoList)) {
            for (AddDevInfo info : addInfoList) {
                items.add(new DeviceNameItem(info));
            }
        }
        adapter = new DeviceNameAdapter(activity, items);
        deviceList.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        TimeZoneDao.loadTimeZones(new TimeZoneDao.TimeZoneListCallback() {
            @Override
            public void onListResult(int result, List<TimeZoneItem> list) {
                // Results that arrive after the fragment is no longer active are dropped; on a
                // failure code or a null list, timeZone stays null.
                if (isStateActive() && ErrorCodes.isSuccessCode(result) && list != null) {
                    timeZone = TimeZoneDao.findTimeZone(list, TimeZone.getDefault());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_next:
            submitIfNamed();
            break;
        }
    }

    private void submitIfNamed() {
        // Names are checked here, so buildDevicesJson does not meet an empty name on this path.
        if (allNamesFilled() == false) {
            ResourceHelper.showShortToastRes(R.string.txt_adddev_device_name_empty);
        } else {
            addDevices();
        }
    }

    private void addDevices() {
        String devices = buildDevicesJson();
        DeviceManager manager = DeviceManager.getInstance();
        // If no DeviceManager instance exists, no dialog is shown and the tap has no effect.
        if (manager != null) {
            final Dialog dialog = DialogUtils.showLoadingDialog(activity);
            manager.shareDevices(true, devices, new DeviceManager.DeviceResultCallback() {
                @Override
                public void onResult(int result, List<DeviceManager.DeviceResult> list, JSONObject object) {
                    // When the fragment is no longer active, the callback returns early and skips
                    // both the dialog dismissal and any navigation.
                    if (isStateActive()) {
                        dialog.dismiss();
                    } else {
                        return;
                    }

                    if (ErrorCodes.isSuccessCode(result)) {
                        goToDeviceSetup();
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        }
    }

    private void notifyDevicesAdded() {
        // Requires the host to be AddDeviceActivity; under any other activity the cast throws
        // ClassCastException.
        AddDeviceActivity aactivity = (AddDeviceActivity) getActivity();
        aactivity.addExcludedDevices(addInfoList);
    }

    private void goToDeviceSetup() {
        // Runs before navigation, so the host activity records the submitted devices whichever
        // next step is chosen.
        notifyDevicesAdded();

        // Bit 0 chooses the device-ID scan and bit 1 the MAC scan. For example, kit_type_bit 2
        // gives scanDeviceId false and scanDeviceMac true, so the factory step is shown; a value
        // of 0 goes straight to FinishFragment.
        final boolean scanDeviceId = (statusInfo.kit_type_bit & 1) != 0;
        final boolean scanDeviceMac = (statusInfo.kit_type_bit & 2) != 0;
        if (scanDeviceId || scanDeviceMac) {
            showOrHideFragment(DeviceAddStepFactory.newInstance(statusInfo), true);
        } else {
            showOrHideFragment(FinishFragment.newInstance(statusInfo), true);
        }
    }

    private String buildDevicesJson() {
        JSONArray array = new JSONArray();
        // Computed once, outside the loop, so every device entry carries the same local_pwd value.
        String password_md5 = getLocalPassword();
        try {
            for (DeviceNameItem item : adapter.getItems()) {
                // An empty name stops the whole build and returns null instead of a partial array.
                if (TextUtils.isEmpty(item.deviceName)) {
                    return null;
                } else {
                    JSONObject object = new JSONObject();
                    object.put("physical_id", item.info.device_id); // deviceId
                    object.put("device_name", item.deviceName); // name
                    // Empty when the background time-zone load has not finished or has failed.
                    object.put("time_zone", getTimeZoneName()); // time zone name
                    object.put("local_pwd", password_md5); // password
                    // device_mac is added only when it is known, so entries in the array may have
                    // different keys.
                    if (!TextUtils.isEmpty(item.info.device_mac)) {
                        object.put("device_mac", item.info.device_mac);
                    }
                    array.put(object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    private boolean allNamesFilled() {
        for (DeviceNameItem item : adapter.getItems()) {
            if (TextUtils.isEmpty(item.deviceName)) {
                return false;
            }
        }
        return true;
    }

    private String getLocalPassword() {
        String password = passwordEdit.getText().toString();

        // An empty field falls back to the value returned by AccountManager2.getPassword() as it
        // is; typed text is sent as its MD5 digest instead.
        if (TextUtils.isEmpty(password)) {
            password = AccountManager2.getPassword();
        } else {
            password = DigestCipher.md5(password);
        }

        return password;
    }

    private String getTimeZoneName() {
        if (timeZone == null) {
            return "";
        } else {
            return timeZone.getTimezone();
        }
    }

    /**
     * Binds each DeviceNameItem to a row that holds an icon and a name field. It keeps one watcher
     * per item in watchers, so edits always go into the item the row currently shows.
     */
    private class DeviceNameAdapter extends ResourceItemAdapter<DeviceNameItem> {

        final HashMap<DeviceNameItem, NameTextWatcher> watchers = new HashMap<DeviceNameItem, NameTextWatcher>();

        public DeviceNameAdapter(Context context, List<DeviceNameItem> list) {
            super(context, list, R.layout.devadd_item_name_lan_ipc);
        }

        @Override
        public void bindView(ViewHelper helper, DeviceNameItem item, DeviceNameItem lastItem) {
            // Skips rebinding when the new item is the same instance as lastItem.
            if (item == lastItem) return;

            SimpleDraweeView deviceIcon = (SimpleDraweeView) helper.findView(R.id.iv_dev_icon);
            EditText nameEdit = (EditText) helper.findView(R.id.edit_name);

            setDeviceIcon(deviceIcon, item.info);

            // The hint carries the device ID, so a row the user has not yet named still identifies
            // its device.
            nameEdit.setHint(getString(R.string.txt_adddev_devid_prefix, item.info.device_id));

            NameTextWatcher nameTextWatcher = getWatcher(item);
            // Must remove first previous
            NameTextWatcher preWatcher = (NameTextWatcher) nameEdit.getTag();
            // Rows are recycled, so the watcher tagged on this EditText may belong to another
            // item. Removing it stops this row's text from being written into that item.
            if (preWatcher != null) {
                nameEdit.removeTextChangedListener(preWatcher);
            }
            nameEdit.setTag(nameTextWatcher);
            // setText runs before the new watcher is attached, so restoring the saved name does
            // not fire afterTextChanged. A null name leaves the field empty.
            nameEdit.setText(item.deviceName);
            nameEdit.addTextChangedListener(nameTextWatcher);
        }

        /**
         * Returns the cached watcher for the item, or creates and caches a new one; a null item
         * gives null. Keys match by identity because DeviceNameItem does not override equals or
         * hashCode.
         */
        private NameTextWatcher getWatcher(DeviceNameItem item) {
            NameTextWatcher watcher = null;

            if (item != null) {
                if (watchers.containsKey(item)) {
                    watcher = watchers.get(item);
                } else {
                    watcher = new NameTextWatcher(item);
                    watchers.put(item, watcher);
                }
            }

            return watcher;
        }

        private void setDeviceIcon(SimpleDraweeView view, AddDevInfo info) {
            // First sets a local drawable chosen by device kind as the default. It then requests
            // the remote image from devPicUrl, or from iconUrl() when devPicUrl is null.
            if (info.isNvr()) {
                view.setActualImageResource(R.drawable.dev_icon_nvr);
            } else if (info.isDvr()) {
                view.setActualImageResource(R.drawable.dev_icon_dvr);
            } else {
                view.setActualImageResource(R.drawable.dev_icon_ipc);
            }
            if (info.devPicUrl != null) {
                ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(info.devPicUrl), view);
            } else {
                ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(info.iconUrl()), view);
            }
        }
    }

    static class NameTextWatcher implements TextWatcher {

        private DeviceNameItem item;

        public NameTextWatcher(DeviceNameItem item) {
            this.item = item;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Names are stored trimmed, so a name made only of spaces becomes empty and fails
            // allNamesFilled.
            item.deviceName = s.toString().trim();
        }
    }

    /**
     * Mutable state for one row. deviceName starts as null, which counts as unnamed.
     */
    public static class DeviceNameItem {
        public String deviceName = null;
        public AddDevInfo info;

        public DeviceNameItem(AddDevInfo info) {
            this.info = info;
        }
    }
}

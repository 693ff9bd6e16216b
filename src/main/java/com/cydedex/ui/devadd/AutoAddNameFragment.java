/*
 * Collects a name for every device found during automatic adding, plus an optional local password
 * and, for wireless or smart kit status, a time zone, then submits them in up to two steps.
 * initViews builds one DeviceNameItem per device, placing the smart kit hub first. The adapter's
 * text watchers write typed names straight into those items, and validation and JSON building read
 * them from there. On submit, submitNewDevices sends all rows through DeviceManager.shareDevices;
 * when more than one device is listed, submitIpcNames then sends every row but the first through
 * DeviceApi.setHubFlag, each with a channel index. The adapter's loading flag and the submit
 * button's enabled state are toggled around each request.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IPC自动添加-重命名
 */
@SuppressLint("ValidFragment")
public class AutoAddNameFragment extends AddDevBaseFragment implements View.OnClickListener {
    public static final int[] SUPPORTED_CODES = {100100057};

    /** Adapter view of list */
    private DeviceNameAdapter adapter = null;
    /** List view */
    private ScrollableListView listView;
    /**
     * Devices from the arguments. For a smart kit with a known hub id, initViews inserts the hub
     * at index 0, so row 0 is the hub and later rows map to channels.
     */
    private List<AddDevInfo> devices = null;
    private View submitButton;
    private EditText passwordEdit;

    /** Time zone selection fields */
    private View timeZoneItemView;
    /**
     * Filled either from the loaded list entry matching the phone's default zone or from the
     * picker result. While null, the submitted zone string is empty.
     */
    private TimeZoneItem timeZone = null;
    private TextView timeZoneText;

    /** New instance */
    public static AutoAddNameFragment newInstance(StatusInfo info, ArrayList<AddDevInfo> devList) {
        Logger.trace();

        AutoAddNameFragment fragment = new AutoAddNameFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        args.putParcelableArrayList("device_list", devList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_auto_add_name_devices, null);
    }

    @Override
    protected void initViews() {
        // statusInfo must be set here before the smart kit check below and before initData reads
        // it.
        statusInfo = (StatusInfo) getSerializableArg("status_info");
        devices = (List<AddDevInfo>) getSerializableArg("device_list");

        submitButton = findView(R.id.btn_submit);
        passwordEdit = (EditText) findView(R.id.edit_password);
        listView = (ScrollableListView) findView(R.id.lv_device_list);

        // Time zone fields
        timeZoneItemView = findView(R.id.item_time_zone);
        timeZoneText = (TextView) timeZoneItemView.findViewById(R.id.tv_timezone);

        // Masks the typed password. The typeface call that follows keeps the normal sans-serif
        // font for the field.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);

        passwordEdit.setOnEditorActionListener(editorActionListener);

        // Init list view data
        List<DeviceNameItem> datas = new ArrayList<>();
        if (devices != null) {
            // If it's smart kit
            if (statusInfo.isSmartKit() && statusInfo.devId != null) {
                AddDevInfo kitDev = new AddDevInfo(statusInfo.devId, statusInfo.devType, statusInfo.hub_dev_pic_url);
                devices.add(0, kitDev);
            }

            for (AddDevInfo item : devices) {
                datas.add(new DeviceNameItem(item));
            }
        }

        adapter = new DeviceNameAdapter(getActivity(), datas);
        listView.setAdapter(adapter);

        timeZoneItemView.setOnClickListener(this);

        submitButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle) {
        // Only wireless and smart kit adds use a time zone. Other statuses hide the row and leave
        // timeZone null.
        boolean timeZoneRequired = statusInfo.isWireless() || statusInfo.isSmartKit();
        if (timeZoneRequired == false) {
            timeZoneItemView.setVisibility(View.GONE);
        } else {
            timeZoneItemView.setVisibility(View.VISIBLE);

            TimeZoneDao.loadTimeZones(new TimeZoneDao.TimeZoneListCallback() {
                @Override
                public void onListResult(int code, List<TimeZoneItem> result) {
                    // Results are dropped, leaving the zone text unchanged, in three cases: they
                    // arrive after the fragment is no longer active, the load failed, or the list
                    // is null.
                    if (isStateActive() && ErrorCodes.isSuccessCode(code) && result != null) {
                        timeZone = TimeZoneDao.findTimeZone(result, TimeZone.getDefault());
                        updateTimeZoneText();
                    }
                }

            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Time zone
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
            case 1:
                timeZone = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
                updateTimeZoneText();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Shows the zone as "(offset)description", taking the Chinese or English description from the
     * app language. A null zone clears the text.
     */
    protected void updateTimeZoneText() {
        if (timeZone == null) {
            timeZoneText.setText(null);
        } else if (TextUtil.isChineseLanguage()) {
            String text = String.format("(%s)%s", timeZone.getOffset(), timeZone.getDesc_zh());
            timeZoneText.setText(text);
        } else {
            String text = String.format("(%s)%s", timeZone.getOffset(), timeZone.getDesc_en());
            timeZoneText.setText(text);
        }
    }

    protected void openTimeZonePicker() {
        Intent intent = new Intent(activity, SelectTimeZone.class);
        intent.putExtra("is_callback", true);
        intent.putExtra("time_zone", getTimeZoneString());
        // Request code 1 is the one onActivityResult checks for the chosen zone.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_time_zone:
            openTimeZonePicker();
            break;

        case R.id.btn_submit:
            validateAndSubmit();
            break;
        }
    }

    /**
     * 校验通过后提交给服务器
     */
    protected void validateAndSubmit() {
        // Names are trimmed by NameTextWatcher, so a whitespace-only name counts as empty. Only
        // smart kit status goes on to submission; other statuses stop after this check.
        if (allNamesFilled() == false) {
            ResourceHelper.showShortToastRes(R.string.txt_adddev_device_name_empty);
        } else if (statusInfo.isSmartKit()) {
            submitNewDevices();
        }
    }

    /**
     * 新协议提交设备名
     */
    protected void submitNewDevices() {
        // The button stays disabled for the request, so repeated taps cannot send duplicates.
        // Within this method it is re-enabled only when a single-device submit fails.
        submitButton.setEnabled(false);
        // true selects the full form: every row, the hub included, with zone, password and
        // optional MAC. A null result means some name was empty.
        final String json = buildDeviceJson(true);
        if (TextUtils.isEmpty(json) == false) {
            adapter.showLoading();

            DeviceManager.getInstance().shareDevices(statusInfo.is_new_platform_dev, json, new DeviceManager.DeviceResultCallback() {
                @Override
                public void onResult(int resultCode, List<DeviceManager.DeviceResult> result, org.json.JSONObject requestJson) {
                    if (isStateActive() == false)
                        return;

                    adapter.hideLoading();

                    // With several devices, only per-device results with success codes are kept
                    // and passed to the channel rename step; the overall resultCode is not
                    // consulted on this path. Example: three results with one failure give a list
                    // of two DeviceItems. If none succeed, the list stays null.
                    List<DeviceItem> sucessList = null;
                    if (devices.size() > 1) {
                        for (DeviceManager.DeviceResult item : result) {
                            if (ErrorCodes.isSuccessCode(item.result)) {
                                if (sucessList == null) {
                                    sucessList = new ArrayList<>();
                                }

                                sucessList.add(item.device);
                            }
                        }
                        submitIpcNames(sucessList);
                    } else if (devices.size() == 1) {
                        // With one listed device, success finishes the flow with a DeviceItem
                        // built from statusInfo's id and type, not from the response.
                        if (ErrorCodes.isSuccessCode(resultCode)) {
                            DeviceItem deviceItem = DeviceItem.newInstance(statusInfo.devId, statusInfo.devType);
                            List<DeviceItem> mAllDeviceList = new ArrayList<DeviceItem>();
                            mAllDeviceList.add(deviceItem);
                            finishWithDevices(mAllDeviceList);
                            exitFlow();
                        } else {
                            submitButton.setEnabled(true);
                            // Try again repeats the whole first step; any other button leaves the
                            // flow.
                            DialogUtils.showMessageButtons(activity, activity.getString(R.string.dlg_adddev_retry_name_ipc), R.string.cancel, R.string.try_again, false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        submitNewDevices();
                                    } else {
                                        exitFlow();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void finishWithDevices(List<DeviceItem> devices) {
        super.finishWithDevices(devices);
    }

    /**
     * 老协议IPC重命名
     * 
     * @param sucessList
     */
    private void submitIpcNames(final List<DeviceItem> sucessList) {
        // This is the second step for multi-device kits: the non-hub rows are sent as channels of
        // the hub named by statusInfo.devId. The button is disabled again because a retry can
        // enter here directly.
        submitButton.setEnabled(false);
        // false selects the channel form, which skips row 0 and numbers the remaining rows from
        // channel 0.
        final String json = buildDeviceJson(false);
        if (TextUtils.isEmpty(json) == false) {
            adapter.showLoading();

            DeviceApi.setHubFlag(statusInfo.is_new_platform_dev, statusInfo.devId, 0, json, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (isStateActive() == false) {
                        return;
                    }

                    // On success, the hub alone is reported through finishWithDevices. Then
                    // finishAfterCvrCheck receives the devices that succeeded in the first step,
                    // which may be null.
                    if (ErrorCodes.isSuccessCode(result)) { // Success

                        DeviceItem deviceItem = DeviceItem.newInstance(statusInfo.devId, statusInfo.devType);
                        List<DeviceItem> mAllDeviceList = new ArrayList<DeviceItem>();
                        mAllDeviceList.add(deviceItem);
                        finishWithDevices(mAllDeviceList);
                        if (!TextUtil.isListEmpty(mAllDeviceList)) {
                            finishAfterCvrCheck(sucessList);
                        } else {
                            exitFlow();
                        }
                    } else {
                        // Failure restores the button and hides the spinners, then offers a retry
                        // of this step only.
                        submitButton.setEnabled(true);
                        adapter.hideLoading();
                        showRetryDialog(activity.getString(R.string.dlg_adddev_retry_name_ipc));
                    }
                }
            });
        }
    }

    /**
     * Show retry dialog if submitting names failed.
     * 
     * @param message
     */
    protected void showRetryDialog(String message) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Try again reruns only the channel rename step and passes no success list; any
                // other button leaves the flow.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (statusInfo.isSmartKit()) {
                        submitIpcNames(null);
                    }
                } else {
                    exitFlow();
                }
            }
        };

        DialogUtils.showMessageButtons(activity, message, R.string.cancel, R.string.try_again, false, listener);
    }

    /**
     * 构造提交的数据包名
     * 
     * @param havaAllParams
     * @return
     */
    protected String buildDeviceJson(boolean havaAllParams) {
        // Returns a JSON array string, or null as soon as a row with an empty name is met. Rows
        // are added only under smart kit status, so other statuses yield "[]". In the channel
        // form, rows [hub, camera A, camera B] give camera A channel_id 0 and camera B channel_id
        // 1. A JSON exception is printed, and the array built so far is returned.
        JSONArray array = new JSONArray();
        // Read once, so every entry carries the same password value.
        final String password = getLocalPassword();

        try {
            if (havaAllParams) {
                for (DeviceNameItem item : adapter.getItems()) {
                    if (TextUtils.isEmpty(item.name) == false) {
                        if (statusInfo.isSmartKit()) {
                            JSONObject json = new JSONObject();
                            json.put("physical_id", item.info.device_id);
                            json.put("device_name", item.name);
                            json.put("time_zone", getTimeZoneString());
                            json.put("local_pwd", password);
                            // device_mac is added only when known, so rows without a MAC omit the
                            // key rather than sending it empty.
                            if (TextUtils.isEmpty(item.info.device_mac) == false) // Mac address
                            {
                                json.put("device_mac", item.info.device_mac);
                            }
                            array.put(json);
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                // Starts at 1 to leave out the hub row that initViews put first.
                for (int i = 1; i < adapter.getItems().size(); i++) {
                    DeviceNameItem item = adapter.getItems().get(i);
                    if (TextUtils.isEmpty(item.name) == false) {
                        if (statusInfo.isSmartKit()) {
                            JSONObject json = new JSONObject();
                            json.put("physical_id", item.info.device_id);
                            json.put("device_name", item.name);
                            json.put("device_type", item.info.devType);
                            json.put("channel_id", i - 1);
                            json.put("time_zone", getTimeZoneString());
                            json.put("local_pwd", password);
                            if (TextUtils.isEmpty(item.info.device_mac) == false) // Mac address
                            {
                                json.put("device_mac", item.info.device_mac);
                            }
                            array.put(json);
                        }
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array.toString();
    }

    protected String getLocalPassword() {
        String s = passwordEdit.getText().toString();
        // An empty field falls back to the account password. Typed text is sent only as its
        // DigestCipher.md5 value, never as entered.
        s = TextUtils.isEmpty(s) ? AccountManager2.getPassword() : DigestCipher.md5(s);
        return s;
    }

    /** Check if all names have beed filled */
    protected boolean allNamesFilled() {
        // Every row is checked, the hub row included. An empty adapter counts as filled.
        for (DeviceNameItem item : adapter.getItems()) {
            if (TextUtils.isEmpty(item.name))
                return false;
        }

        return true;
    }

    /** Get time zone string to submit */
    protected String getTimeZoneString() {
        // Empty when no zone has been loaded or picked.
        return timeZone == null ? "" : timeZone.getTimezone();
    }

    /**
     * Only IME Done on the password field is handled. The soft keyboard is hidden before
     * validating so it does not cover the toast or dialog that may follow. Other actions return
     * false and keep their default handling.
     */
    final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (v.getId()) {
            case R.id.edit_password: {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide keyboard if active
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    validateAndSubmit();
                    handled = true;
                    break;
                }
            }
            }

            return handled;
        }
    };

    /** Ask the user to confirm quitting the add flow */
    @Override
    protected void confirmQuit()
    {
        // A smart kit without a hub id gets the NVR quit text; every other case gets the IPC text.
        boolean nvr = statusInfo.isSmartKit() && statusInfo.devId == null;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    // Quit finishes the hosting activity, ending the whole add flow rather than
                    // just this page.
                    getActivity().finish();
                } else {
                    dialog.dismiss();
                }
            }
        };

        DialogUtils.showResDialog(getContext(), R.string.dlg_adddev_quit_cfm_title, nvr ? R.string.txt_quit_auto_add_nvr : R.string.txt_quit_auto_add_ipc_spoe, R.string.cancel, R.string.quit, false, listener);
    }

    /** Items of device name list view */
    static class DeviceNameItem {
        /**
         * name is null until the row's watcher first fires, and holds trimmed text afterwards.
         */
        public AddDevInfo info;
        public String name = null;

        public DeviceNameItem(AddDevInfo info) {
            this.info = info;
        }
    }

    /**
     * Adapter for name device list
     * 
     */
    class DeviceNameAdapter extends ResourceItemAdapter<DeviceNameItem> {
        /**
         * While true, every bound row shows its progress bar. showLoading and hideLoading refresh
         * the list only when the flag actually changes.
         */
        public boolean loading = false;
        /**
         * Keeps one watcher per item, so rebinding a row reuses the same watcher. Keys compare by
         * identity because DeviceNameItem does not override equals or hashCode.
         */
        final HashMap<DeviceNameItem, NameTextWatcher> watcherMap = new HashMap<DeviceNameItem, NameTextWatcher>();

        public DeviceNameAdapter(Context context, List<DeviceNameItem> datas) {
            super(context, datas, R.layout.devadd_item_name_ipc);
        }

        public void showLoading() {
            if (!loading) {
                loading = true;
                notifyDataSetChanged();
            }
        }

        public void hideLoading() {
            if (loading) {
                loading = false;
                notifyDataSetChanged();
            }
        }

        @Override
        public void bindView(ViewHelper helper, DeviceNameItem item, DeviceNameItem lastItem) {
            // Spinner state is refreshed on every bind. The heavier rebind below runs only when
            // the item differs from lastItem.
            helper.setVisibility(R.id.pbar_loading, loading ? View.VISIBLE : View.GONE);
            if (item != lastItem) {
                SimpleDraweeView imageView = (SimpleDraweeView) helper.findView(R.id.iv_dev_icon);
                EditText editName = (EditText) helper.findView(R.id.edit_name);

                loadDeviceIcon(imageView, item.info);
                editName.setHint(AutoAddNameFragment.this.getString(R.string.txt_adddev_devid_prefix, item.info.device_id));

                // Text watcher
                NameTextWatcher textWatcher = getTextWatcher(item);
                // The tag records which watcher is attached to this EditText. It is removed before
                // setText so the new item's text is not written into another item's name. The text
                // is set before the new watcher is added, so restoring a name does not write it
                // back.
                NameTextWatcher oldWatcher = (NameTextWatcher) editName.getTag();
                if (oldWatcher != null) {
                    editName.removeTextChangedListener(oldWatcher);
                }
                editName.setTag(textWatcher);

                editName.setText(item.name);
                editName.addTextChangedListener(textWatcher);
            }
        }

        protected NameTextWatcher getTextWatcher(DeviceNameItem item) {
            if (item != null) {
                if (watcherMap.containsKey(item)) {
                    return watcherMap.get(item);
                }

                NameTextWatcher textWatcher = new NameTextWatcher(item);
                watcherMap.put(item, textWatcher);
                return textWatcher;
            }

            return null;
        }

        protected void loadDeviceIcon(SimpleDraweeView imageView, AddDevInfo item) {
            // Local general drawable
            if (item.isNvr()) {
                imageView.setActualImageResource(R.drawable.dev_icon_nvr);
            } else if (item.isDvr()) {
                imageView.setActualImageResource(R.drawable.dev_icon_dvr);
            } else {
                imageView.setActualImageResource(R.drawable.dev_icon_ipc);
            }

            // Load from URL
            if (item.devPicUrl != null) {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.devPicUrl), imageView);
            } else {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.iconUrl()), imageView);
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
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed so that spaces alone count as an empty name in allNamesFilled and
            // buildDeviceJson.
            item.name = s.toString().trim();
        }
    }
}

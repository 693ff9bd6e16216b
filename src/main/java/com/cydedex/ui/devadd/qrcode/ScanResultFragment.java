/*
 * Routes decoded text by its form: JSON with sku goes to a server lookup, JSON with cm sets the
 * add mode directly, JSON with meqr asks for an app update, and a plain 15-character string is
 * looked up as a platform serial. Any other text, including JSON with none of those keys, shows
 * the invalid-code alert. After a successful lookup, returned fields are copied into statusInfo
 * and startAddMode picks the next fragment: modes 1 to 4 and 1001 to 1003 each have a screen,
 * values below 1 are invalid, and other values prompt an update. The repeater mode loads all
 * devices asynchronously, keeps the matching owned ones, then chooses a screen on the UI thread.
 */
package com.cydedex.ui.devadd.qrcode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddIpcListFragment;
import com.cydedex.ui.devadd.PowerUpFragment;
import com.cydedex.ui.devadd.bluetooth.BleEntryFragment;
import com.cydedex.ui.devadd.addmode.IpcCountFragment;
import com.cydedex.ui.devadd.lan.ConnectPhoneTipFragment;
import com.cydedex.ui.devadd.repeater.RepeaterCountFragment;
import com.cydedex.ui.devadd.repeater.RepeaterListFragment;
import com.cydedex.ui.devadd.softap.DeviceAddStepFactory;
import com.cydedex.ui.devadd.zink.DeviceCountFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for screens that turn a scanned or typed code into an add mode and open the matching
 * add-device fragment. Scan results enter through handleDecode, and typed ids enter through
 * requestDeviceInfo. The inherited statusInfo is changed in place by these steps.
 */
public abstract class ScanResultFragment extends AddDevBaseFragment {

    /**
     * Shared by requestDeviceInfo and loadRepeaters; each result callback dismisses it and sets it
     * to null.
     */
    private Dialog loadingDialog;
    /**
     * Kept so a dialog is only replaced when none is showing, which stops repeated scans from
     * stacking alerts.
     */
    private Dialog invalidCodeDialog;
    private Dialog beamDialog;
    private Dialog updateDialog;

    /**
     * Held so onDestroyView can reset the query started by startPlatformDeviceAdd.
     */
    protected DeviceBindManager deviceListLoader = null;
    /**
     * Filled by loadRepeaters, read by checkRepeaters, and handed to the next screen inside a new
     * StatusInfo.
     */
    private List<DeviceItem> repeaterList = null;

    public void handleDecode(Result result, Bitmap barcode) {
        // All spaces are removed first; for example, a 16-character code with one space becomes 15
        // characters and then counts as a platform serial.
        String content = result.getText().replace(" ", "");
        if (TextUtils.isEmpty(content)) {
            showInvalidCode();
        } else {
            Logger.d(content);
            handleScanContent(content);
        }
    }

    protected void handleScanContent(String content) {
        // Any text containing a brace is parsed as JSON; sku is checked before cm, so a code
        // carrying both goes to the server lookup.
        if (content.contains("{")) {
            try {
                JSONObject json = new JSONObject(content);
                if (json.has("sku")) {
                    requestDeviceInfo(json.getString("sku"), null);
                } else if (json.has("cm")) {
                    // The cm value overwrites add_mode and starts that mode with no server call.
                    int mode = json.getInt("cm");
                    statusInfo.add_mode = mode;
                    startAddMode(statusInfo);
                } else if (json.has("meqr")) {
                    showUpdateAppDialog();
                } else {
                    showInvalidCode();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // 15位的是platform_sn, 直接查询
            if (content.length() == 15) {
                requestDeviceInfo(null, content);
            } else {
                showInvalidCode();
            }
        }
    }

    /**
     * Called with exactly one of sku or platformSn non-null by the shown callers. The reply fills
     * statusInfo and then calls startAddMode.
     */
    protected void requestDeviceInfo(String sku, String platformSn) {
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.queryDeviceByModel(sku, platformSn, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                Logger.d("json = " + json.toString());
                if (ErrorCodes.isSuccessCode(code)) {
                    try {
                        // Only keys present in data overwrite statusInfo, so absent ones keep
                        // their earlier values; a reply with no data key does nothing, showing
                        // neither a screen nor a message.
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                if (data.has("add_mode")) {
                                    statusInfo.add_mode = data.getInt("add_mode");
                                }
                                if (data.has("is_support_5G")) {
                                    statusInfo.is_support_5G = data.getInt("is_support_5G");
                                }
                                if (data.has("product_url")) {
                                    statusInfo.product_url = data.getString("product_url");
                                }
                                if (data.has("brightness")) {
                                    statusInfo.brightness = data.getInt("brightness");
                                }
                                if (data.has("distance")) {
                                    statusInfo.distance = data.getInt("distance");
                                }
                            }
                            // Runs even when the reply had no add_mode, using whatever add_mode
                            // statusInfo already held.
                            startAddMode(statusInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-success code only shows the mapped error text as a toast.
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }

    private void startAddMode(StatusInfo statusInfo) {
        // Zero or negative modes, such as a cm of 0, are reported as an invalid code.
        if (statusInfo.add_mode < 1) {
            showInvalidCode();
        } else {
            // Unlisted positive modes reach the default branch; for example, add_mode 5 opens the
            // update-app dialog.
            switch (statusInfo.add_mode) {
                // 绑桥接器
                case 1003:
                    startRepeaterAdd();
                    break;
                // 接入平台
                case 1002:
                    startPlatformDeviceAdd();
                    break;
                // Zink连接
                case 1001:
                    startZinkAdd();
                    break;

                // 先关闭提示音，处于配网模式
                case 1:
                    // Uses the field this.statusInfo; the shown callers pass that same object as
                    // the parameter.
                    showOrHideFragment(TurnOffSilentFragment.newInstance(this.statusInfo), true);
                    break;

                // 连接手机wifi
                case 2:
                    showOrHideFragment(ConnectPhoneTipFragment.newInstance(this.statusInfo), true);
                    break;

                // 连接手机热点 配网
                case 3:
                    showOrHideFragment(DeviceAddStepFactory.create(this.statusInfo), true);
                    break;

                // 低功耗蓝牙配网
                case 4:
                    startBluetoothAdd();
                    break;
                default:
                    showUpdateAppDialog();
                    break;
            }
        }
    }

    private void startBluetoothAdd() {
        // Bluetooth Low Energy APIs exist from Android 4.3 (API 18), so older devices only get a
        // toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            showOrHideFragment(BleEntryFragment.newInstance(), true);
        } else {
            ResourceHelper.showShortToastRes(R.string.txt_adddev_type_bluetooth_not_support_bluetooth);
        }
    }

    private void startZinkAdd() {
        // Starts from a fresh StatusInfo, so fields filled from the scan are not passed on.
        StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
        statusInfo.isZink = true;
        showOrHideFragment(DeviceCountFragment.newInstance(statusInfo), true);
    }

    private void startPlatformDeviceAdd() {

        deviceListLoader = new DeviceBindManager();
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        deviceListLoader.queryDevicesBasic(new DeviceBindManager.DeviceListListener() {
            @Override
            public void onDevicesResult(final List<AddDevInfo> addDevInfos) {
                // The dialog is dismissed and a screen opened only while the fragment is still
                // active.
                if (isStateActive()) {
                    dialog.dismiss();

                    StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
                    statusInfo.is_new_platform_dev = true;
                    // With no devices returned, the power-up step opens; otherwise the device list
                    // is passed to the IPC list screen.
                    if (TextUtil.isListEmpty(addDevInfos)) {
                        showOrHideFragment(PowerUpFragment.newInstance(statusInfo), true);
                    } else {
                        showOrHideFragment(AddIpcListFragment.newInstance(statusInfo, (ArrayList<AddDevInfo>) addDevInfos), true);
                    }
                }
            }
        });
    }

    private void startRepeaterAdd() {
        loadRepeaters();
    }

    protected void showInvalidCode() {
        // The pause, show, sleep, resume sequence stops the camera in QrScanFragment while the
        // alert appears; the calling thread then blocks for 500 ms before scanning restarts.
        onPause();
        if (invalidCodeDialog == null || !invalidCodeDialog.isShowing())
            invalidCodeDialog = DialogUtils.showResAlert(activity, R.string.invalid_code, R.string.ok);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    private void showUpdateAppDialog() {
        onPause();
        if (updateDialog == null || !updateDialog.isShowing()) {
            // Only the positive button acts, opening the store page; cancel just closes the
            // dialog.
            updateDialog = DialogUtils.showResDialog(activity, R.string.txt_update_app_title, R.string.txt_update_app_content,
                    R.string.cancel, R.string.txt_update_now, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                openMarket();
                            }
                        }
                    });
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    private void openMarket() {
        // A market scheme link with this app's own package id opens its store listing.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starts the store in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Repeater */
    private void loadRepeaters() {
        // If DeviceManager.getInstance() returns null, no query is made and nothing else follows.
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.getAllDevices(new DeviceManager.DevicesResultCallback() {
                @Override
                public void onResult(List<DeviceItem> deviceItems) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    // A new list is built on each load, replacing any earlier one.
                    repeaterList = new ArrayList<>();
                    if (!TextUtil.isListEmpty(deviceItems)) {

                        for (DeviceItem item : deviceItems) {
                            // Only devices the user owns whose type is 15, 16 or 30 count here.
                            if (item.isOwned() && (item.type() == 15 || item.type() == 16 || item.type() == 30))
                                repeaterList.add(item);
                        }
                    }
                    // checkRepeaters opens fragments and dialogs, so it is posted through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // checkRepeaters opens fragments and dialogs, so it runs on the UI
                            // thread.
                            checkRepeaters();
                        }
                    });
                }
            });
        }
    }

    private void checkRepeaters() {
        // 判断当前用户下是否有编码器
        if (!TextUtil.isListEmpty(repeaterList)) {
            if (repeaterList.size() == 1) {
                DeviceItem repeaterItem = repeaterList.get(0);
                // With one match, type 30 starts the replace flow with its passive device count (0
                // when that list is null), and types 15 or 16 start configuration. Two or more
                // open a list to choose from, and none shows the beam-required alert.
                if (repeaterItem.type() == 30)
                    startOldDeviceReplace(repeaterItem.passive_device != null ? repeaterItem.passive_device.size() : 0);
                else
                    startRepeaterConfig();
            } else {
                startRepeaterConfirm();
            }
        } else {
            // 当前用户无编码器
            showBeamRequired();
        }
    }

    private void startOldDeviceReplace(int oldDeviceChannel) {
        // Each repeater screen gets a fresh StatusInfo that carries the filtered repeater list.
        StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
        statusInfo.repeaterList = repeaterList;
        statusInfo.oldDeviceChannel = oldDeviceChannel;
        showOrHideFragment(RepeaterCountFragment.newInstance(statusInfo), true);
    }

    private void startRepeaterConfig() {
        StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
        statusInfo.repeaterList = repeaterList;
        showOrHideFragment(IpcCountFragment.newInstance(statusInfo), true);
    }

    private void startRepeaterConfirm() {
        StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
        statusInfo.repeaterList = repeaterList;
        showOrHideFragment(RepeaterListFragment.newInstance(statusInfo), true);
    }

    protected void showBeamRequired() {
        // Follows the same pause, show if not already showing, sleep 500 ms, resume sequence as
        // showInvalidCode.
        onPause();
        if (beamDialog == null || !beamDialog.isShowing())
            beamDialog = DialogUtils.showResAlert(activity, R.string.txt_adddev_type_automatic_need_beam, R.string.ok);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the loader from startPlatformDeviceAdd and drops it when the view goes away.
        if (deviceListLoader != null) {
            deviceListLoader.reset();
            deviceListLoader = null;
        }
    }
}

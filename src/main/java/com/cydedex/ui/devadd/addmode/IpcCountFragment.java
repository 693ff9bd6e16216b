/*
 * Lets the user choose how many cameras to add, from 1 to 255, and passes that count on to the
 * repeater step. When the count is more than one, submitting first runs two server lookups in
 * parallel: one over the old device list and one over devices still being added. A match in either
 * lookup lowers the count by one. The first callback that finds a match calls addRepeaters, or the
 * second callback to finish does so when neither matches, and searchFinished limits each search to
 * one such call. addRepeaters writes the count into the shared statusInfo, queries count info for
 * each repeater, and opens SearchDeviceFragment on the first success.
 */
package com.cydedex.ui.devadd.addmode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDevBaseFragment implements View.OnClickListener {

    protected View submitButton;
    protected View plusButton;
    protected View minusButton;
    protected TextView countText;

    /**
     * Count shown in tv_count. The buttons keep it within 1..255, and a lookup match may lower it
     * by one before addRepeaters reads it.
     */
    private int deviceCount = 1;
    /**
     * Kept so dismissLoading can close the current spinner; null means none is held.
     */
    private Dialog loadingDialog = null;
    /**
     * Set when the old-device lookup finds a new NVR. The other callback reads it so the count is
     * lowered only once.
     */
    private boolean foundNvr = false;
    private boolean foundAddingDevice = false;
    private boolean firstSearchDone = false;
    private boolean secondSearchDone = false;
    /**
     * Stops both callbacks from launching addRepeaters for the same search.
     */
    private boolean searchFinished = false;
    /**
     * Once a count query succeeds this stays true, so later responses from other repeaters do not
     * open SearchDeviceFragment again.
     */
    private boolean addRequested = false;


    /**
     * Puts the shared StatusInfo into the arguments under "status_info", the key every fragment in
     * this flow uses for it.
     */
    public static IpcCountFragment newInstance(StatusInfo originStatusInfo) {
        Logger.trace();
        IpcCountFragment fragment = new IpcCountFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", originStatusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.title_add_device_mode_one_key);
        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countText = (TextView) findView(R.id.tv_count);
        countText.setText(deviceCount + "");
        submitButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_minus:
                // Minus stops at 1 and plus at 255, so tapping plus at 255 leaves both the count
                // and the text unchanged.
                if (1 < deviceCount) {
                    deviceCount--;
                    countText.setText(deviceCount + "");
                }
                break;
            case R.id.iv_plus:
                if (255 > deviceCount) {
                    deviceCount++;
                    countText.setText(deviceCount + "");
                }
                break;
            case R.id.btn_submit:
                // Taps are ignored once the fragment is no longer active.
                if (isStateActive()) {
                    // The chosen count is saved first because the lookups may decrement
                    // deviceCount, and addRepeaters later restores it from here.
                    statusInfo.totalDeviceCount = deviceCount;
                    // A count of 1 cannot be lowered by a lookup, so the repeater step starts at
                    // once.
                    if (deviceCount > 1) {
                        searchDevices();
                    } else {
                        addRepeaters();
                    }
                }
                break;
        }
    }

    protected void searchDevices() {
        // Flags are reset so that a repeated submit evaluates a fresh pair of lookups.
        foundNvr = false;
        foundAddingDevice = false;
        firstSearchDone = false;
        secondSearchDone = false;
        searchFinished = false;
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);

        DeviceApi.fetchOldDeviceList(
                0,
                300,
                1,
                new DeviceApi.DeviceListCallback() {
                    @Override
                    public void onDeviceListResult(int responseCode, List<DeviceItem> deviceList, int total) {
                        // A response that arrives after the fragment is inactive changes nothing.
                        if (!isStateActive()) {
                            return;
                        }
                        if (ErrorCodes.isSuccessCode(responseCode) && !TextUtil.isListEmpty(deviceList)) {
                            for (DeviceItem item : deviceList) {
                                // Only the first entry that is both new and an NVR counts; the
                                // loop stops there.
                                if (item.isNewDevice() && item.isNvr()) {
                                    // The count is decremented only if the other lookup has not
                                    // already done so, and never below 1. For example, a count of
                                    // 3 with matches in both lookups becomes 2, not 1.
                                    if (!foundAddingDevice) {
                                        if (deviceCount > 1) {
                                            deviceCount--;
                                        }
                                    }
                                    foundNvr = true;
                                    break;
                                }
                            }
                        }
                        firstSearchDone = true;
                        // Finishes early on any match; with no match it waits until both lookups
                        // are done. Each callback sets its own done flag before this check, so the
                        // second one to return passes it unless searchFinished is already set.
                        if ((foundNvr || foundAddingDevice || (firstSearchDone && secondSearchDone)) && !searchFinished) {
                            searchFinished = true;
                            dismissLoading();
                            addRepeaters();
                        }
                    }
                });

        DeviceApi.queryAddingDevices(true, new HttpCallbacks.ModelListWithIntCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int responseCode, List<AddingDeviceItem> resultList, int total) {
                if (!isStateActive()) {
                    return;
                }
                if (ErrorCodes.isSuccessCode(responseCode) && !TextUtil.isListEmpty(resultList)) {
                    for (AddingDeviceItem item : resultList) {
                        // Mirrors the NVR check above for the in-progress list, taking the first
                        // entry whose device_type is 1.
                        if (item.device_type == 1) {
                            if (!foundNvr) {
                                if (deviceCount > 1) {
                                    deviceCount--;
                                }
                            }
                            foundAddingDevice = true;
                            break;
                        }
                    }
                }
                secondSearchDone = true;
                if ((foundNvr || foundAddingDevice || (firstSearchDone && secondSearchDone)) && !searchFinished) {
                    searchFinished = true;
                    dismissLoading();
                    addRepeaters();
                }
            }
        });

    }

    protected void addRepeaters() {
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);
        // The possibly lowered count goes to the server as the wireless device count.
        statusInfo.wirelessDeviceCount = deviceCount;
        // Restores the user's choice so that a later submit starts from it again.
        deviceCount = statusInfo.totalDeviceCount;
        // Sends one query per repeater. is_new_platform_dev is overwritten on each pass, so each
        // request uses its own repeater's flag, and the field ends up holding the last repeater's
        // value.
        for (int i = 0; i < statusInfo.repeaterList.size(); i++) {
            DeviceItem item = statusInfo.repeaterList.get(i);
            statusInfo.is_new_platform_dev = item.isNewPlatformDevice();
            DeviceApi.queryDeviceCountInfo(statusInfo.is_new_platform_dev, statusInfo.wirelessDeviceCount, item.physical_id,
                    new HttpCallbacks.ModelListWithStringCallback<JsonItem>() {
                        @Override
                        public void onResult(int responseCode, List<JsonItem> resultList, String caps) {
                            if (!isStateActive()) {
                                return;
                            }
                            // Every response calls dismissLoading, but only the first closes the
                            // dialog, because dismissLoading nulls the reference.
                            dismissLoading();
                            if (ErrorCodes.isSuccessCode(responseCode)) {
                                // addRequested is never reset in this class.
                                if (!addRequested) {
                                    addRequested = true;
                                    showOrHideFragment(SearchDeviceFragment.newInstance(statusInfo), true);
                                }
                            } else {
                                // Each failed repeater query shows its own toast.
                                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                            }
                        }
                    }
            );
        }

    }

    /**
     * Does nothing when no dialog is held, so both lookup callbacks and every repeater response
     * can call it.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


}

/*
 * Lets the user pick how many devices to add (1 to 255), then chooses the next page of the add
 * flow. On submit, the chosen number goes to statusInfo.totalDeviceCount. A Beam add or a count of
 * 1 moves on at once. Otherwise the code first asks DeviceApi for devices being added. Unless the
 * brand is custom, it then fetches the old-platform device list. Each lookup can lower deviceCount
 * by one before goToNextPage runs. goToNextPage records the possibly lowered count as
 * wirelessDeviceCount and restores deviceCount to the total. A receiver for
 * BrandConfig.oldTokenInvalidAction closes the loading dialog; it is registered in initViews and
 * removed in onDestroy.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class DeviceCountFragment extends AddDevBaseFragment implements View.OnClickListener {

    protected View ivMinus;
    protected View ivPlus;
    protected TextView countView;
    protected View btnSubmit;
    /**
     * The plus and minus buttons keep this in 1..255. queryAddingDevices may lower it for a while,
     * and goToNextPage resets it to totalDeviceCount.
     */
    private int deviceCount = 1;
    private Dialog loadingDialog = null;
    /**
     * hasNvrDevice and hasTypeOneDevice let only one of the two lookups subtract from deviceCount.
     */
    private boolean hasNvrDevice = false;
    private boolean hasTypeOneDevice = false;
    private boolean oldListLoaded = false;
    private boolean firstListLoaded = false;
    /**
     * Set once the old-list callback has navigated, so later callbacks for the same query do not
     * navigate again.
     */
    private boolean navigated = false;

    public static DeviceCountFragment newInstance(StatusInfo statusInfo) {
        Logger.trace();
        DeviceCountFragment fragment = new DeviceCountFragment();
        Bundle b = new Bundle();
        b.putSerializable("status_info", statusInfo);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Log.d("zinkflow", "ZinkIPCound Fragment");
        View root = inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
        return root;
    }


    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_type_zink_connection);
        btnSubmit = findView(R.id.btn_submit);
        ivPlus = findView(R.id.iv_plus);
        ivMinus = findView(R.id.iv_minus);
        countView = findView(R.id.tv_count);
        countView.setText("" + deviceCount);
        countView.setTextColor(getColorValue(R.color.color_accent));

        btnSubmit.setOnClickListener(this);
        ivPlus.setOnClickListener(this);
        ivMinus.setOnClickListener(this);
        IntentFilter wifiFilter = new IntentFilter();
        // The priority only changes delivery order when this action is sent as an ordered
        // broadcast.
        wifiFilter.setPriority(1000000);
        wifiFilter.addAction(BrandConfig.oldTokenInvalidAction);
        // Registered on the activity from getActivity(); onDestroy unregisters through
        // getActivity() as well.
        getActivity().registerReceiver(wifiReceiver, wifiFilter);
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BrandConfig.oldTokenInvalidAction)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only dismisses the dialog and leaves the field set, so a later
                        // dismissLoading calls dismiss on the same dialog again.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void initData(Bundle savedInstanceState) {
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_plus:
                // Upper bound: further presses at 255 are ignored.
                if (deviceCount < 255) {
                    deviceCount++;
                    countView.setText("" + deviceCount);
                }
                break;

            case R.id.iv_minus:
                // Lower bound: the count never goes below 1.
                if (1 < deviceCount) {
                    deviceCount--;
                    countView.setText("" + deviceCount);
                }
                break;

            case R.id.btn_submit:
                // The total is saved before any lookup lowers deviceCount, and goToNextPage
                // restores deviceCount from it. Example: the user picks 3 and this is not a Beam
                // add, so queryAddingDevices runs. A pick of 1 goes straight to goToNextPage.
                statusInfo.totalDeviceCount = deviceCount;
                if (statusInfo.isAddBeam) {
                    goToNextPage();
                } else {
                    if (deviceCount > 1) {
                        queryAddingDevices();
                    } else {
                        goToNextPage();
                    }
                }
                break;
        }
    }

    protected void queryAddingDevices() {
        // All flags are reset so each submit starts a fresh decision.
        hasNvrDevice = false;
        hasTypeOneDevice = false;
        oldListLoaded = false;
        firstListLoaded = false;
        navigated = false;
        // The dialog can be cancelled by the user, but the callbacks below still run and act only
        // when isStateActive() is true.
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);
        DeviceApi.queryAddingDevices(true, new HttpCallbacks.ModelListWithIntCallback<AddingDeviceItem>() {

            @Override
            public void onResult(int result, List<AddingDeviceItem> items, int next_id) {
                if (isStateActive()) {
                    if (ErrorCodes.isSuccessCode(result) && !TextUtil.isListEmpty(items)) {
                        for (AddingDeviceItem deviceItem : items) {
                            // The first item with device_type 1 ends the scan, so this loop
                            // subtracts at most once and never below 1. Example: total 3 with one
                            // such item gives deviceCount 2.
                            if (deviceItem.device_type == 1) {
                                if (!hasNvrDevice && deviceCount > 1) {
                                    deviceCount--;
                                }
                                hasTypeOneDevice = true;
                                break;
                            }
                        }
                    }
                    firstListLoaded = true;
                    // Custom brands skip the old-platform list and navigate as soon as the first
                    // list returns.
                    if (BrandConfig.isCustomBrand()) {
                        goToNextPage();
                    } else {
                        DeviceApi.fetchOldDeviceList(0, 300, 1, new DeviceApi.DeviceListCallback() {

                            @Override
                            public void onDeviceListResult(int result, List<DeviceItem> items, int next_id) {
                                if (isStateActive()) {
                                    Logger.debug("------getOldPlatformDeviceList----result:" + result);
                                    if (ErrorCodes.isSuccessCode(result) && !TextUtil.isListEmpty(items)) {
                                        for (DeviceItem oldItem : items) {
                                            // Only a new NVR counts, and only if no type-1 adding
                                            // device has already reduced the count. Example: after
                                            // the type-1 match lowered 3 to 2, finding a new NVR
                                            // here sets hasNvrDevice but keeps 2.
                                            if (oldItem.isNewDevice() && oldItem.isNvr()) {
                                                if (!hasTypeOneDevice && deviceCount > 1) {
                                                    deviceCount--;
                                                }
                                                hasNvrDevice = true;
                                                break;
                                            }
                                        }
                                    }
                                    oldListLoaded = true;
                                    Logger.debug("------getAddingDevices--------");
                                    // firstListLoaded was set before this request was made and
                                    // oldListLoaded was set just above, so an active callback
                                    // reaches navigation; navigated limits this to one call per
                                    // query.
                                    if ((hasNvrDevice || hasTypeOneDevice || (oldListLoaded && firstListLoaded))) {
                                        if (!navigated) {
                                            navigated = true;
                                            goToNextPage();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

    }


    protected void goToNextPage() {
        dismissLoading();
        // Example: total 3 lowered to 2 gives wirelessDeviceCount 2, and deviceCount goes back to
        // 3, the number countView still shows.
        statusInfo.wirelessDeviceCount = deviceCount;
        deviceCount = statusInfo.totalDeviceCount;

        // If the phone is already on Wi-Fi that isConnectedToApWifi accepts, the join page is
        // skipped and the flow goes straight to Wi-Fi input.
        if (isConnectedToApWifi()) {
            showOrHideFragment(ZinkWifiInputFragment.newInstance(statusInfo), true);
        } else {
            showOrHideFragment(WifiConnectFragment.newInstance(statusInfo), true);
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so repeated calls, such as a second goToNextPage, do nothing.
            loadingDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wifiReceiver != null) {
            getActivity().unregisterReceiver(wifiReceiver);
        }
    }
}

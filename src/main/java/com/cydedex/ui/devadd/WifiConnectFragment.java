/*
 * Runs Wi-Fi provisioning through SmartLink with the SSID and password from the previous page, and
 * waits for devices to report back. initData starts SmartLink and a one-shot timer of 100000 ms
 * (100 s). Both SmartLink's result and the timer lead to checkFoundDevices, which keeps waiting,
 * moves to NameDevicesFragment with the devices found, or counts a failure. A second failure,
 * counted in statusInfo.wifiTryTimes, leads to WifiConnectFailedFragment; a first failure offers a
 * retry from WifiConfigFragment. Callbacks act only while the fragment is active.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.IconSets;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.AnimateImage;
import com.evdavel.wifi.SmartLink;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDevBaseFragment {

    private String ssid;
    private String password;

    private TextView foundTipView;
    private AnimateImage animateImage;

    private TimerScheduler deviceFinder;

    /**
     * Set only from a successful SmartLink result; null until then, which checkFoundDevices treats
     * as empty.
     */
    private ArrayList<AddDevInfo> foundDevices;

    public static WifiConnectFragment newInstance(StatusInfo statusInfo, String ssid, String password) {
        Logger.logEntry();

        WifiConnectFragment fragment = new WifiConnectFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bundle.putString("ssid", ssid);
        bundle.putString("pwd", password);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read under the same keys that newInstance wrote.
        ssid = getStringArg("ssid");
        password = getStringArg("pwd");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect, null);
    }

    @Override
    protected void initViews() {
        if (statusInfo.isWireless()) {
            setTitleRes(R.string.title_adddev_add_wireless);

        } else if (statusInfo.isSmartKit()) {
            setTitleRes(R.string.title_adddev_add_smart_kit);

        } else if (statusInfo.isAccessory()) {
            setTitleRes(R.string.title_adddev_add_accessory);
        }

        foundTipView = (TextView) findView(R.id.tv_device_found);

        animateImage = (AnimateImage) findView(R.id.piv_content);
        animateImage.setImageResources(IconSets.ICON_SET_A);
        animateImage.startAnimation(750);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        deviceFinder = new TimerScheduler();
        // The timer bounds the whole wait; it calls checkFoundDevices with timeout true even if
        // SmartLink never answers.
        deviceFinder.scheduleOnce(timerListener, 100000);

        SmartLink.start(ssid, password, smartLinkListener);
    }

    @Override
    public void onDestroy() {
        // SmartLink.stop also runs here, so leaving the page ends provisioning whether or not it
        // finished.
        deviceFinder = null;

        SmartLink.stop();
        animateImage.stopAnimation();

        super.onDestroy();
    }

    final TimerScheduler.TimerListener timerListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int timerId) {
            if (isStateActive()) {
                checkFoundDevices(true);
            }
        }
    };

    /**
     * SmartLink 配网结果回调
     */
    final SmartLink.OnRespondListener smartLinkListener = new SmartLink.OnRespondListener() {
        @Override
        public void onResult(int result, List<AddDevInfo> deviceList) {
            if (isStateActive()) {
                if(ErrorCodes.isSuccessCode(result)) {
                    foundDevices = (ArrayList<AddDevInfo>) deviceList;
                    checkFoundDevices(false);

                } else {
                    // A failed SmartLink result is handled like the timeout: with no devices it
                    // counts a failure, and with devices from an earlier success it proceeds with
                    // those.
                    checkFoundDevices(true);
                }
            }
        }

    };

    protected void onConfigFailed() {
        // The counter is kept in statusInfo, which is passed on to the next page. Example: the
        // first failure raises it to 1 and shows the retry alert; the second raises it to 2 and
        // opens the failed page.
        statusInfo.wifiTryTimes ++;

        if (2 <= statusInfo.wifiTryTimes) {
            statusInfo.errorCode = StatusInfo.ERR_WIFI_FAIL;
            showOrHideFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);

        } else {
            DialogUtils.showResAlertFull(activity, R.string.dlg_adddev_wifi_config_failed, R.string.try_again, false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button returns to WifiConfigFragment; no other
                            // choice is handled here.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                showOrHideFragment(WifiConfigFragment.newInstance(statusInfo), true);
                            }
                        }
                    });
        }
    }

    /**
     * 检查已发现的设备，超时或已发现全部设备时停止配网
     */
    protected void checkFoundDevices(boolean timeout) {
        // Without devices and before the timeout nothing happens, and SmartLink and the timer keep
        // running.
        if (TextUtil.isListEmpty(foundDevices)) {
            if (timeout) {
                SmartLink.stop();
                deviceFinder.cancel(timerListener);
                onConfigFailed();
            }

        } else {
            String tipPattern = getString(R.string.txt_adddev_device_found_tip, foundDevices.size());
            // With one device, the phrase "devices are" in the formatted tip, if present, becomes
            // "device is"; text without that phrase is shown unchanged.
            String stipText = (foundDevices.size() <= 1) ? tipPattern.replace("devices are", "device is") : tipPattern;
            foundTipView.setText(stipText);

            // Moves on once totalDeviceCount is reached or the time is up; otherwise it returns
            // and keeps waiting with SmartLink and the timer still running. Example: with
            // totalDeviceCount 3 and 2 found it waits, and at the timeout the 2 found go to the
            // naming step.
            if (timeout || (statusInfo.totalDeviceCount <= foundDevices.size())) {
                SmartLink.stop();
                deviceFinder.cancel(timerListener);
            } else {
                return;
            }

            showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, foundDevices), true);
        }
    }

}

/*
 * Waits for devices to answer after the QR code step, showing an animation and a found-devices
 * tip. initData starts a 100-second one-shot timer and the Ezlink search, and both the search
 * result and the timer feed onSearchDone. That method either waits for more devices, moves to the
 * naming screen with the found list, or counts a failed try. onDestroy stops the search and the
 * animation.
 */
package com.cydedex.ui.devadd.setup;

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
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.NameDevicesFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;
import com.evdavel.wifi.Ezlink;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDevBaseFragment {
    
    private TextView foundText;
    private AnimateImage animateImage;

    private TimerScheduler timer;

    /**
     * Holds the latest device list from a successful search result; it stays null until one
     * arrives.
     */
    private ArrayList<AddDevInfo> foundDevices;
    
    public static WifiConnectFragment newInstance(StatusInfo statusInfo) {
        
        Logger.logCall();
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect, null);
    }
    @Override
    protected void initViews() {
        
        foundText = (TextView) findView(R.id.tv_device_found);
        animateImage = (AnimateImage) findView(R.id.piv_content);
        animateImage.setImageResources(IconSets.ICON_SET_A);
        animateImage.startAnimation(750L);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        
        timer = new TimerScheduler();
        // Fires after 100000 ms, that is 100 seconds, after which the search counts as timed out.
        timer.scheduleOnce(timerCallback, 100000L);
        Ezlink.start(respondListener);
    }

    @Override
    public void onDestroy() {
        
        timer = null;
        Ezlink.stop();
        animateImage.stopAnimation();
        super.onDestroy();
    }
    
    final TimerScheduler.TimerListener timerCallback = new TimerScheduler.TimerListener() {
        
        @Override
        public void onTimer(int id) {

            // Both callbacks act only while isStateActive() returns true, so a late timer or
            // result does nothing otherwise.
            if (isStateActive()) {
                WifiConnectFragment.this.onSearchDone(true);
            }
        }
    };
    
    final Ezlink.OnRespondListener respondListener = new Ezlink.OnRespondListener() {
        
        @Override
        public void onResult(int err, List<AddDevInfo> list) {
            if (isStateActive()) {
                // A success code stores the list and checks whether enough devices have been
                // found; any other code is handled the same as a timeout.
                if (ErrorCodes.isSuccessCode(err)) {
                    
                    foundDevices = (ArrayList<AddDevInfo>) list;
                    WifiConnectFragment.this.onSearchDone(false);
                }else {
                    
                    WifiConnectFragment.this.onSearchDone(true);
                }
            }
        }
    };
    
    protected void retryWifiConfig() {
        
        // Counts failed tries on the shared status info, which is passed along to the retry
        // screens. A failure that raises the counter only to 1 gets a retry dialog, and once it
        // reaches 2 the failed screen is shown instead.
        ++statusInfo.wifiTryTimes;
        if (2 <= statusInfo.wifiTryTimes)
        {
            statusInfo.errorCode = StatusInfo.ERR_WIFI_FAIL;
            showOrHideFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
        }else 
        {
            DialogUtils.showResConfirmCancelable(activity, R.string.dlg_adddev_wifi_config_failed, R.string.cancel,
                                                 R.string.try_again, false, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        
                        // Try again goes back to the Wi-Fi form with a count of 1; cancel closes
                        // the activity.
                        showOrHideFragment(WifiConfigFragment.newInstance(statusInfo, 1), true);
                    }else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        
                        getActivity().finish();
                    }
                }
            });
        }
    }

    protected void onSearchDone(boolean isTimeout) {
        
        // An empty list with no timeout leaves the search running. At timeout, the search and the
        // timer are stopped before a retry.
        if (TextUtil.isListEmpty(foundDevices)) {
            if (isTimeout) {
                Ezlink.stop();
                timer.cancel(timerCallback);
                retryWifiConfig();
            }
        }else 
        {
            // The tip is formatted with the number found and changed to the singular wording when
            // there is one device.
            String tip = getString(R.string.txt_adddev_device_found_tip, foundDevices.size());
            if (foundDevices.size() <= 1) {
                
                tip = tip.replace("devices are", "device is");
            }
            
            foundText.setText(tip);
            // Moves on when the timer has fired or the found count reaches the target set on the
            // count screen. For example, with totalDeviceCount 3, finding 2 devices updates the
            // tip and keeps waiting, while finding 3 opens the naming screen.
            if (isTimeout || statusInfo.totalDeviceCount <= foundDevices.size()) {
                Ezlink.stop();
                timer.cancel(timerCallback);

                showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, foundDevices), true);
            }
        }
    }
}

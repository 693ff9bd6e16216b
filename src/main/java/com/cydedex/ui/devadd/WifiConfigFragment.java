/*
 * Shows the Wi-Fi network the phone is on, takes its password and hands both to
 * WifiConnectFragment. initData reads the current connection once. An RSSI broadcast receiver,
 * registered in onStart and removed in onStop, repeats that read while the page is visible.
 * refreshWifiInfo fills the SSID field, clears the password when the network changes and shows the
 * Wi-Fi dialog when no network is connected. submitWifiConfig is reached from the button or the
 * keyboard's done action, and moves on only if an SSID is shown.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

/**
 * 输入WiFi信息页面
 */
@SuppressLint("ValidFragment")
public class WifiConfigFragment extends AddDevBaseFragment  {

    protected EditText passwordInput;
    protected TextView wifiNameView;
    protected View submitButton;

    protected WifiInfo currentWifi;
    /**
     * The SSID last written to the view; comparing against it keeps the typed password across
     * broadcasts for the same network. Null while disconnected.
     */
    private String lastSsid = null;

    public static WifiConfigFragment newInstance(StatusInfo statusInfo) {
        Logger.logEntry();

        WifiConfigFragment fragment = new WifiConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_config, null);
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


        wifiNameView = (TextView) findView(R.id.tv_wifi_name);
        passwordInput = (EditText) findView(R.id.tv_wifi_password);
        // The typeface is set after the input type, so sans-serif is the face the masked field
        // ends up with.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitWifiConfig();
                }
                // Returning false lets the editor's default handling for the action run as well.
                return false;
            }
        });

        submitButton = findView(R.id.btn_submit);
        submitButton.setEnabled(true);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWifiConfig();
            }
        });
    }

    /**
     * The password may be empty; only an empty SSID blocks the move to WifiConnectFragment.
     */
    protected void submitWifiConfig() {
        //verify wifi
        String ssid = wifiNameView.getText().toString();
        String pwd = passwordInput.getText().toString();
        if (!TextUtils.isEmpty(ssid)) {
            showOrHideFragment(WifiConnectFragment.newInstance(statusInfo, ssid, pwd), true);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        refreshWifiInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION); 
        // Registered here and removed in onStop, so the two calls must stay paired; unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        activity.registerReceiver(rssiReceiver, intentFilter);
    }
    
    @Override
    public void onStop() {
        activity.unregisterReceiver(rssiReceiver);
        super.onStop();
    }

    final BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                refreshWifiInfo();
            }
        }
    };

    protected void refreshWifiInfo() {
        currentWifi = TextUtil.getWifiInfo(activity);

        String newSsid = null;
        if (null != currentWifi) { // 连接了路由器
            newSsid = currentWifi.getSSID();
            // The system reports this placeholder when the SSID cannot be read, and it is treated
            // like no connection.
            if ("<unknown ssid>".equals(newSsid)) {
                newSsid = null;
            } else if (!TextUtils.isEmpty(newSsid) && newSsid.length() > 1
                    && newSsid.startsWith("\"") && newSsid.endsWith("\"")) {
                //wifi ssid is between double quotes
                newSsid = newSsid.substring(1, newSsid.length() - 1);
            }
        }

        if (newSsid != null) {
            // Only a change of network rewrites the name and clears the password, so repeated
            // signal updates on one network do not wipe what the user typed.
            if (!newSsid.equals(lastSsid)) {
                lastSsid = newSsid;
                wifiNameView.setText(lastSsid);
                passwordInput.setText(null);
            }

        } else { // 没有连接路由器
            // Runs on each refresh that finds no network, so every such refresh shows the Wi-Fi
            // dialog again.
            lastSsid = null;
            wifiNameView.setText(lastSsid);
            showWifiDialog(false);
        }
    }

}

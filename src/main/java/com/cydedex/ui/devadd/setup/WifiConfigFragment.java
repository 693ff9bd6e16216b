/*
 * Shows a form where the user confirms the current Wi-Fi network and types its password before the
 * QR code is made. initData fills the SSID label from the connected network, and every
 * signal-strength broadcast fills it again; the receiver is registered in onStart and removed in
 * onStop. Submitting, by the next button or the keyboard done action, passes the SSID, the
 * password and the device count from the arguments to QrCodeFragment.
 */
package com.cydedex.ui.devadd.setup;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.SoftKeyboardObserver;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class WifiConfigFragment extends AddDevBaseFragment {
    
    protected View nextButton;
    protected EditText passwordEdit;
    protected TextView ssidText;
    private ScrollView scrollView;
    
    protected WifiInfo wifiInfo;
    /**
     * Holds the SSID last shown in the label, or null when no network is known. Each refresh
     * compares against it, so only a real network change clears the password.
     */
    private String lastSsid;
    
    private int deviceCount;
    
    public static WifiConfigFragment newInstance(StatusInfo statusInfo, int count) {
        
        Logger.logCall();
        WifiConfigFragment fragment = new WifiConfigFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        args.putInt("extra_device_count", count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The default of 1 covers callers that pass no count.
        deviceCount = getIntArg("extra_device_count", 1);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        
        return inflater.inflate(R.layout.devadd_fragment_wifi_config_ezlink, null);
    }
    @Override
    protected void initViews() {
        
        setTitleRes(R.string.title_ezlink);
        scrollView = (ScrollView) findView(R.id.scroll_view);
        ssidText = (TextView) findView(R.id.tv_wifi_name);
        passwordEdit = (EditText) findView(R.id.tv_wifi_password);
        // The password variation masks the typed text and also switches the field to a monospace
        // font, which the next line replaces with sans-serif.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    submitConfig();
                }
                // Returning false leaves the action unconsumed, so the default handling for the
                // key still runs after submitting.
                return false;
            }
        });
        nextButton = findView(R.id.tv_next);
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                submitConfig();
            }
        });
        
        // When the keyboard opens, the scroll view jumps to its bottom so the lower part of the
        // form stays visible above the keyboard.
        SoftKeyboardObserver.observeKeyboard(getActivity(), new SoftKeyboardObserver.KeyboardListener() {
            
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
            
            @Override
            public void onKeyboardHidden(int keyboardHeight) {}
        });
    }
    
    protected void submitConfig() {
        
        String ssid = ssidText.getText().toString();
        String pwd = passwordEdit.getText().toString();
        // An empty SSID label means no network is known, so nothing happens; an empty password is
        // accepted.
        if (!TextUtils.isEmpty(ssid)) {
            showOrHideFragment(QrCodeFragment.newInstance(statusInfo, ssid, pwd, deviceCount), true);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        
        refreshWifi();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Must stay paired with onStop, because unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        activity.registerReceiver(wifiReceiver, filter);
    }
    
    @Override
    public void onStop() {
        activity.unregisterReceiver(wifiReceiver);
        super.onStop();
    }
    
    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // RSSI changes arrive again and again while connected, and each one makes the form
            // read the network again.
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                refreshWifi();
            }
        }
    };
    
    protected void refreshWifi() {
        
        wifiInfo = TextUtil.getWifiInfo(activity);
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // The platform reports "<unknown ssid>" when the name is not available, and that case
            // is handled the same as no connection. A quoted name such as "Home" in quotes becomes
            // Home, and the length check keeps a lone quote character from being cut.
            if ("<unknown ssid>".equals(ssid)) {
                ssid = null;
            } else if (!TextUtils.isEmpty(ssid) && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // strip the surrounding quotes of the SSID
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        
        if (ssid != null) {
            // The same SSID arriving again leaves the label and the typed password alone. A
            // different SSID shows the new name and clears the password, since that password was
            // typed for the old network.
            if (!ssid.equals(lastSsid)) {
                lastSsid = ssid;
                ssidText.setText(lastSsid);
                passwordEdit.setText(null);
            }
            
        }else {
            
            // With no network the label is emptied and showWifiDialog(false) is called.
            lastSsid = null;
            ssidText.setText(lastSsid);
            showWifiDialog(false);
        }
    }
}

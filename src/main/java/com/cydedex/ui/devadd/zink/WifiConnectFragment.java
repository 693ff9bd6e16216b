/*
 * Sets the access point name from the flow: Beam adds use "\"AP_ZMD\"", others use "\"ZMD_SAP\""
 * with ssidType 1. Several routes lead to ZinkWifiInputFragment. A Runnable re-posted every 2
 * seconds between onResume and onPause compares the current SSID. The submit button opens the
 * Wi-Fi panel on API 29 and up, or tries to add and enable the network itself on older versions. A
 * click made while already on the access point sets shouldFinish, so the next onStart, onResume or
 * onPause navigates. The broadcast receiver lives from onStart to onStop.
 */
package com.cydedex.ui.devadd.zink;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.List;

/**
 * Guides the user to join the device access point. Once the phone's current SSID matches, it moves
 * on to ZinkWifiInputFragment.
 */
@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDevBaseFragment implements View.OnClickListener {
    /**
     * Holds the registered receiver, or null while none is registered.
     */
    private BroadcastReceiver wifiStateReceiver = null;

    /**
     * Only connectToSsid sets this; onWifiConnected checks it.
     */
    private boolean connected = false;
    /**
     * Set by the submit button; checkWifiInfo only shows toasts or sets shouldFinish when it is
     * true.
     */
    private boolean userClicked = false;
    /**
     * A pending navigation; navigateToNextPage clears it.
     */
    private boolean shouldFinish = false;

    private String ssid = "";
    /**
     * 1 marks the non-Beam access point and selects which toast checkWifiInfo shows; onStop sets
     * it back to 0.
     */
    private int ssidType = 0;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    Handler handler = new Handler();
    Runnable checkRunnable;
    int checkIntervalMs = 2000; // check every 2 seconds


    public static WifiConnectFragment newInstance(StatusInfo statusInfo) {
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle b = new Bundle();

        b.putSerializable("status_info", statusInfo);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Log.d("zinkflow", "ZinkwifiConfigFragment");
        View root = inflater.inflate(R.layout.devadd_fragment_softapp_connecting, null);
        return root;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_type_zink_connection);
        TextView step1tv = findView(R.id.tvadddev_standard_step1_standard);
        TextView subTitle2 = findView(R.id.tv_adddev_standard_ap_not_appear_to_wait);
        ImageView wifiImage = findView(R.id.iv_adddev_standard_step1_standard);
        TextView step2tv = findView(R.id.mesharemessage);
        Log.d("zinkflow", "ssid is 1 " + ssid.toString());
        if (BrandConfig.isCustomBrand()) {
            View instruction = findView(R.id.tv_adddev_standard_read_instruction_tip);
            instruction.setVisibility(View.GONE);
        }
        if (statusInfo.isAddBeam) {
            setTitleText("Add Beam");
            // The name includes double quotes because WifiInfo.getSSID returns UTF-8 network names
            // wrapped in quotes, and WifiConfiguration.SSID expects the same form, so plain equals
            // comparisons work.
            ssid = "\"AP_ZMD\"";
            Log.d("zinkflow", "ssid is 2" + ssid.toString());
            step2tv.setText(R.string.txt_addev_zink_step2_zink_improvement2);
            step1tv.setText(R.string.txt_adddev_zink_step1_beam);
            subTitle2.setText(R.string.txt_adddev_zink_beam_ap_not_appear_to_wait);
            wifiImage.setImageResource(R.drawable.adddev_standard_step1_beam);
        } else {
            ssid = "\"ZMD_SAP\"";
            step2tv.setText(R.string.txt_addev_zink_step2_zink_improvement);
            ssidType = 1;
            step1tv.setText(R.string.txt_adddev_zink_step1_zink);
            subTitle2.setText(R.string.txt_adddev_zink_zink_ap_not_appear_to_wait);
            wifiImage.setImageResource(R.drawable.adddev_standard_step1_standard);
        }
        LoadingBtn gotoWifiSettingBtn = findView(R.id.btn_submit);
        gotoWifiSettingBtn.setText(R.string.text_softap_goto_wifi_setting);
        gotoWifiSettingBtn.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    private void registerWifiReceiver() {
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);

        // A new receiver object is made on each start, and the field lets unregisterWifiReceiver
        // release exactly that instance.
        wifiStateReceiver = new WifiRssiReceiver();
        activity.registerReceiver(wifiStateReceiver, wifiFilter);
    }

    private void unregisterWifiReceiver() {
        if (wifiStateReceiver != null) {
            activity.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        registerWifiReceiver();
        // Carries out a navigation that a click flagged before the page was stopped.
        if (shouldFinish) {
            navigateToNextPage();
        }
        Log.d("zinkflow", "registerBroadcastReceiver on start");

    }

    @Override
    public void onResume() {
        Log.d("zinkflow", "registerBroadcastReceiver on resume");
        Log.d("zinkflow onresumevalid is ", String.valueOf(userClicked));

        // The first check runs 2000 ms after resume; the Runnable then re-posts itself, giving a
        // check every checkIntervalMs. It is kept in checkRunnable so onPause can remove it, and
        // each onResume replaces it with a new one.
        handler.postDelayed(checkRunnable = new Runnable() {
            @Override
            public void run() {
               proceedIfConnected();
                handler.postDelayed(this, checkIntervalMs);
            }
        }, checkIntervalMs);
        if (shouldFinish) {
            navigateToNextPage();
        }

        super.onResume();

    }

    @Override
    public void onPause() {
        Log.d("zinkflow", "registerBroadcastReceiver on pause");
        // Stops the polling loop; without this it would keep calling getActivity() and navigating
        // while the page is not in the foreground.
        handler.removeCallbacks(checkRunnable);
        if (shouldFinish) {
            navigateToNextPage();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterWifiReceiver();
        ssidType = 0;
        Log.d("zinkflow", "registerBroadcastReceiver on stop");

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                userClicked = true;
                checkWifiInfo();
                break;
        }
    }

    private void connectToSsid()
    {
        // Builds an open-network configuration: key management NONE, with the WEP40 group cipher
        // bit set.
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = ssid;
        conf.wepTxKeyIndex = 0;
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        WifiManager wifiManager = (WifiManager)activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.addNetwork(conf);
        // The connection info is read before the Wi-Fi picker starts, so every later comparison
        // with i uses the network that was active at this moment.
        WifiInfo i = wifiManager.getConnectionInfo();
        String mac = i.getMacAddress();
        Intent connection_setup = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        startActivity(connection_setup);

        if(i.getSSID().trim().equals(ssid)) {
            Log.d("zinkflow", "in connecting equals zmdsap");
            navigateToNextPage();
        }

        // Reading configured networks needs fine location permission. Without it, the code
        // requests the permission with request code 1 and does nothing more, so the user has to
        // tap again.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list == null) {
                return;
            }
            // Each configured network before the match is disabled. The match is enabled with
            // disableOthers set to true, a reconnect is requested, and the loop stops.
            for( WifiConfiguration wifiItem : list)
            {
                if(wifiItem.SSID != null && wifiItem.SSID.equals(ssid))
                {
                    wifiManager.disconnect();
                    boolean enabled = wifiManager.enableNetwork(wifiItem.networkId, true);
                    wifiManager.reconnect();
                    Log.d("zinkflow", "enabled = "+enabled);
                    Log.d("zinkflow", "wifi ssd = "+i.getSSID().trim()+" i ssd"+wifiItem.SSID);
                    // connected becomes true only if the network was enabled and the earlier
                    // snapshot i already showed this SSID, meaning the phone was on the access
                    // point when the button was pressed.
                    if(enabled && i.getSSID().trim().equals(wifiItem.SSID)) {
                        connected = true;
                        Log.d("zinkflow inconnectingvali ", String.valueOf(connected));
                        onWifiConnected();
                        Log.d("zinkflow", "in if enabled");
                    }
                    break;
                } else {
                    wifiManager.disableNetwork(wifiItem.networkId);
                }
            }
            if (i.getSSID().trim().equals(conf.SSID)){
                return;
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Log.d("zinkflow", "requesting persmission");
        }
    }

    private void onWifiConnected(){
        Log.d("zinkflow ingotonextpage", String.valueOf(connected));
        if (connected){
            navigateToNextPage();
        }
    }
    protected void checkWifiInfo() {

        // From API 29 the user joins the network through the settings panel, and this branch only
        // checks the current state.
        if (Build.VERSION.SDK_INT >= 29) {
            Log.d("zinkflow", "incheckwifiinfo buildversionif");
            Intent connection_setup = new Intent(Settings.Panel.ACTION_WIFI);
            startActivityForResult(connection_setup, 545);

            WifiManager mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Read right after starting the panel, so this reflects the network before the user
            // picks one.
            WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
            Logger.info("wifistate", "9.0----wifiinfo:" + wifiinfo.getSSID());
            if (wifiinfo != null) {
                Logger.info("wifistate", "9.0----wifiinfo:" + wifiinfo.getSSID().trim().equals("ZMD_SAP"));
                if(!wifiinfo.getSSID().trim().equals(ssid)){
                    if (userClicked){
                        if (ssidType == 1){
                            ResourceHelper.showShortToastRes(R.string.txt_adddev_type_zink_notconnect_zap);
                        }
                        else {
                            ResourceHelper.showShortToastRes(R.string.txt_adddev_type_zink_notconnect_zap2);
                        }
                    }
                } if (wifiinfo.getSSID().trim().equals(ssid)){
                    if (userClicked){
                        shouldFinish = true;
                    }
                }
                // This step uses isConnectedToApWifi instead of comparing with ssid.
                proceedIfWifiOk();
            }
        } else {
            connectToSsid();
            Log.d("zinkflow", "else connectingcheckifno");
            // The toast shows ssid with its surrounding quotes.
            Toast.makeText(activity, "Trying to connect to "+ssid, Toast.LENGTH_SHORT).show();
        }

    }

    public class WifiRssiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only RSSI_CHANGED_ACTION intents lead to proceedIfWifiOk; any other action is
            // ignored.
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                proceedIfWifiOk();
            }
        }
    }

    /**
     * Called by the polling Runnable; it navigates on every tick where the SSID matches and,
     * unlike navigateToNextPage, leaves shouldFinish as it is.
     */
    public void proceedIfConnected(){
        WifiManager mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        if (wifiinfo.getSSID().trim().equals(ssid)){
            showOrHideFragment(ZinkWifiInputFragment.newInstance(statusInfo), true);
        }
    }
    public void  navigateToNextPage(){
        Log.d("zinkflow", "gotopages");
        // Cleared first so the lifecycle callbacks that check shouldFinish do not navigate again.
        shouldFinish = false;
        showOrHideFragment(ZinkWifiInputFragment.newInstance(statusInfo), true);
    }

    private void proceedIfWifiOk() {

        if (isConnectedToApWifi()) {
            Log.d("zinkflow", "gotowifiinputfragment");
            showOrHideFragment(ZinkWifiInputFragment.newInstance(statusInfo), true);
        }
        else{
            Log.d("zinkflow", "not possible");
        }
    }
}

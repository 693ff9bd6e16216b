/*
 * Shows a waiting page with a button that opens the system Wi-Fi panel, and leaves the page when
 * the network state allows it. Each check reads mobile and Wi-Fi state from ConnectivityManager.
 * If either network is connected but the Wi-Fi link is not one that isConnectedToApWifi accepts,
 * it switches to ZinkWifiConnectFragment. Checks run from initViews, from every onResume, and from
 * each connectivity broadcast received between onStart and onStop.
 */
package com.cydedex.ui.devadd.zink;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class ConnectingFragment extends AddDevBaseFragment implements View.OnClickListener {
    protected TextView contentText;


    /**
     * Stores statusInfo in the arguments under "status_info", the same key the other fragments'
     * newInstance methods in this package use.
     */
    public static ConnectingFragment newInstance(StatusInfo statusInfo) {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle b = new Bundle();

        b.putSerializable("status_info", statusInfo);
        fragment.setArguments(b);
        return fragment;
    }
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Log.d("zinkflow", "ZinkwifiConfigFragment 2");
        // Inflating with a null parent means the layout_ attributes on the XML root are not
        // applied.
        View root = inflater.inflate(R.layout.devadd_fragment_softapp_connecting2, null);
        return root;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_devtype_zink);
        contentText = findView(R.id.tv_content);
        LoadingBtn gotoWifiSettingBtn = findView(R.id.btn_submit);
        gotoWifiSettingBtn.setText(R.string.text_softap_goto_wifi_setting);
        gotoWifiSettingBtn.setOnClickListener(this);


        // checkNetwork shows the connect page depending on the current network.
        checkNetwork();

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    private void registerConnectivityReceiver() {
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered through CydedexApp.currentContext() rather than the hosting activity, and
        // unregisterConnectivityReceiver goes through the same call, so both must resolve to the
        // context that holds the registration.
        CydedexApp.currentContext().registerReceiver(connectivityReceiver, wifiFilter);
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            CydedexApp.currentContext().unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so broadcasts only trigger checks while the fragment is started.
        registerConnectivityReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks each time the page returns to the foreground, for example after the Wi-Fi
        // panel closes.
        checkNetwork();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterConnectivityReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Settings.Panel.ACTION_WIFI exists from API 29 and shows the system Wi-Fi panel,
                // where the user can pick the device's access point.
                Intent connection_setup = new Intent(Settings.Panel.ACTION_WIFI);
                startActivityForResult(connection_setup, 545);
                break;
        }
    }

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkState();
        }
    };

    protected void checkNetwork() {
        checkNetworkState();
    }

    private void checkNetworkState() {
        // getNetworkInfo can return null for a network type the device lacks, so both results are
        // null-checked before use.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Nothing happens when neither network is connected. Example: mobile data on and Wi-Fi off
        // gives mobileInfo connected and wifiInfo not connected, so the else branch below opens
        // ZinkWifiConnectFragment.
        if ((mobileInfo != null && mobileInfo.isConnected()) || (wifiInfo != null && wifiInfo.isConnected())) {
            if (wifiInfo != null && wifiInfo.isConnected() &&  isConnectedToApWifi()) {
                // already on the device access point, stay on this page
            } else {
                showOrHideFragment(ZinkWifiConnectFragment.newInstance(statusInfo), true);
            }
        }

    }
}

/*
 * Network step of the QR-code Wi-Fi setup: shows the phone's current Wi-Fi name and lets the user
 * continue to QrWifiPasswordFragment or open the system Wi-Fi settings to switch networks. The
 * name is read only through a fine-location permission request, made when data is initialized and
 * again on every RSSI broadcast. The receiver for those broadcasts is registered only between
 * onStart and onStop. The 5 GHz warnings are hidden only when statusInfo.is_support_5G is 1, and a
 * spoken prompt plays each time the fragment starts.
 */
package com.cydedex.ui.devadd.qrcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.permission.PermissionCallback;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.support.util.LocationHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class QrWifiSsidFragment extends AddDevBaseFragment {

    private MediaPlayer mediaPlayer;
    private TextView currentWifiText;
    private View nextButton;
    private TextView noSupport5gText;
    private TextView noSupport5gHint;
    private TextView changeWifiText;
    private String currentSsid ;
    private WifiInfo wifiInfo;

    public static QrWifiSsidFragment newInstance(StatusInfo originStatusInfo) {
        Logger.trace();
        QrWifiSsidFragment fragment = new QrWifiSsidFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", originStatusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_wifi_config_ssid, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_type_qr_title);

        currentWifiText = (TextView) findView(R.id.tv_current_wifi);
        nextButton = findView(R.id.btn_next);
        noSupport5gText = (TextView) findView(R.id.tv_5g_no_support);
        noSupport5gHint = (TextView) findView(R.id.dev_add_qr_wifi_no_5g);
        changeWifiText = (TextView) findView(R.id.tv_change);

        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPasswordPage();
            }
        });
        changeWifiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
    }
    /**
     * Checks the label rather than currentSsid; refreshWifiSsid keeps the two in step, so the page
     * advances only while a name is shown. Passing null leaves the password page's field empty.
     */
    protected void goToPasswordPage() {
        if (!TextUtils.isEmpty(currentWifiText.getText().toString())) {
            showOrHideFragment(QrWifiPasswordFragment.newInstance(statusInfo,null),true);
        }
    }
    @Override
    protected void initData(Bundle savedInstanceState) {
        if (null != immersionBar) {
            immersionBar.keyboardEnable(true, 16)
                    .init();
        }
        // Any value other than 1, including 0, shows both warnings.
        noSupport5gText.setVisibility(statusInfo.is_support_5G == 1 ? View.GONE : View.VISIBLE);
        noSupport5gHint.setVisibility(statusInfo.is_support_5G == 1 ? View.GONE : View.VISIBLE);
        // The initial name arrives only through the permission callback, not from a direct read.
        checkLocationPermission();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        activity.registerReceiver(wifiRssiReceiver, filter);

        // Because onStop releases and nulls the player, a new one is created and the prompt
        // replays on each start.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(activity, R.raw.qrcode_v2_ssid);
            mediaPlayer.setVolume(0.8f, 0.8f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
        }
    }

    @Override
    public void onStop() {
        activity.unregisterReceiver(wifiRssiReceiver);
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    //监听wifi信号变化
    final BroadcastReceiver wifiRssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                // Every RSSI change goes through the permission request again instead of reading
                // the name directly.
                checkLocationPermission();
            }
        }
    };
    protected void checkLocationPermission() {
        // Request code 200 labels this request; the callbacks below do not check it.
        PermissionRequest.from(this)
                .setRequestCode(200)
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .setCallback(new PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        // If permission is granted but location services are off, no read happens.
                        // The label keeps its previous value and only a toast is shown.
                        if (LocationHelper.getInstance(getContext()).isLocationEnabled()) {
                            refreshWifiSsid();
                        } else {
                            showToast("to get the wifi name please turn location on,then try again!");
                        }
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {
                        // A denial still attempts a read, which may find no name and then show the
                        // Wi-Fi dialog, before the toast appears.
                        refreshWifiSsid();
                        showToast(getResources().getString(R.string.need_current_wifi));
                    }
                })
                .request();
    }
    private void refreshWifiSsid() {
        wifiInfo = TextUtil.getWifiInfo(activity);
        String ssid = null;
        if (null != wifiInfo) {
            ssid = wifiInfo.getSSID();
            // "<unknown ssid>" counts as no network, and a quoted name such as "\"Home\"" becomes
            // Home.
            if ("<unknown ssid>".equals(ssid)) {
                ssid = null;
            } else if (!TextUtils.isEmpty(ssid) && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // drop the surrounding quotes
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        if (null != ssid) {
            // An unchanged name skips the label update. Unlike the password page, nothing else is
            // cleared.
            if (!ssid.equals(currentSsid)) {
                currentSsid = ssid;
                currentWifiText.setText(currentSsid);
            }
        } else {
            // No name clears the label, which also blocks goToPasswordPage, and calls
            // showWifiDialog(false).
            currentSsid = null;
            currentWifiText.setText(currentSsid);
            showWifiDialog(false);
        }
    }


}

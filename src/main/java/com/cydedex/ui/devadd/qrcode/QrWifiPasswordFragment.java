/*
 * Password step of the QR-code Wi-Fi setup: shows the phone's current network name, takes its
 * password and opens QrCodeFragment with both. The name is read when data is initialized and again
 * on every RSSI broadcast; the receiver is registered in onStart and unregistered in onStop. A
 * spoken prompt plays each time the fragment starts. A keyboard listener posts delayed messages to
 * the handler, which scrolls the form to the bottom, and the handler can also wait for the
 * keyboard to close before moving on.
 */
package com.cydedex.ui.devadd.qrcode;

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
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.immersionbar.KeyboardListener;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class QrWifiPasswordFragment extends AddDevBaseFragment {

    private MediaPlayer mediaPlayer;
    private TextView currentWifiText;
    private InputEditTextView passwordInput;
    private ScrollView scrollView;
    private View nextButton;
    /**
     * Handler message codes: scrollMessage scrolls the form down, and keyboardCheckMessage polls
     * the keyboard state.
     */
    private int scrollMessage = 0x01;
    private int keyboardCheckMessage = 0x02;
    private String currentSsid ;
    private WifiInfo wifiInfo;
    /**
     * Static, so the last keyboard state is shared by every instance of this fragment.
     */
    private static boolean keyboardVisible = false;

    /**
     * The second argument is stored under "extra_password", and initViews types it into the
     * password field. A null or empty value leaves the field blank.
     */
    public static QrWifiPasswordFragment newInstance(StatusInfo originStatusInfo, String ssid) {
        Logger.trace();
        QrWifiPasswordFragment fragment = new QrWifiPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", originStatusInfo);
        if (!TextUtils.isEmpty(ssid))
            bundle.putString("extra_password", ssid);
        Log.d("Corwin", "getinstance pressed");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_wifi_config_pwd, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_type_qr_title);

        scrollView = (ScrollView) findView(R.id.scroll_view);
        currentWifiText = (TextView) findView(R.id.tv_current_wifi);
        passwordInput = (InputEditTextView) findView(R.id.input_password);
        nextButton = findView(R.id.btn_next);
        // Enabled from the start, but a tap does nothing until the watcher below attaches a click
        // listener.
        nextButton.setEnabled(true);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The first edit that passes this check attaches the listener that calls
                // goToNextStep. The listener is not removed if the text is cleared later.
                if (!passwordInput.getEditText().toString().isEmpty()) {
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToNextStep();
                        }
                    });
                }


            }
        });
        String getPassword = getStringArg("extra_password");
        // refreshWifiInfo clears this prefill whenever it finds a name different from currentSsid.
        // Because currentSsid starts as null, the first name it finds also clears the field.
        if (!TextUtils.isEmpty(getPassword)) {
            passwordInput.setText(getPassword);
        }
    }


    /**
     * Nothing happens until a network name is known. Once one is, the raw field text, possibly
     * empty, is passed to QrCodeFragment.
     */
    private void goToNextStep() {
        String pwd = passwordInput.getText().toString();
        if (!TextUtils.isEmpty(currentSsid)) {
            showOrHideFragment(QrCodeFragment.newInstance(statusInfo, currentSsid, pwd), true);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        if (null != immersionBar) {
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new KeyboardListener() {
                        @Override
                        public void onKeyboardChanged(boolean isVisible, int heightDiff) {
                            keyboardVisible = isVisible;
                            // Only the keyboard opening triggers a scroll, 200 ms later; hiding it
                            // just records the state.
                            if (isVisible) {
                                handler.sendEmptyMessageDelayed(scrollMessage, 200);
                            }
                        }
                    })
                    .init();
        }

        refreshWifiInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Paired with the unregister in onStop, so updates arrive only while the fragment is
        // started.
        activity.registerReceiver(wifiRssiReceiver, filter);
        
        // onStop releases and nulls the player, so the prompt plays again each time the fragment
        // starts.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(activity, R.raw.qrcode_v2_wifi_pwd);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending scroll or keyboard-check messages so none of them runs after the fragment
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler=null;
    }

    //监听wifi信号变化
    final BroadcastReceiver wifiRssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                refreshWifiInfo();
            }
        }
    };

    protected void refreshWifiInfo() {
        wifiInfo = TextUtil.getWifiInfo(activity);
        String ssid = null;
        if (null != wifiInfo) {
            ssid = wifiInfo.getSSID();
            // "<unknown ssid>" is treated as no network, and a quoted name such as "\"Home\""
            // becomes Home.
            if ("<unknown ssid>".equals(ssid)) {
                ssid = null;
            } else if (!TextUtils.isEmpty(ssid) && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // drop the surrounding quotes
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        if (null != ssid) {
            // An unchanged name leaves the typed password alone. A new name replaces the label and
            // clears the password.
            if (!ssid.equals(currentSsid)) {
                currentSsid = ssid;
                currentWifiText.setText(currentSsid);
                passwordInput.setText(null);
            }
        } else {
            // With no name the label is cleared and showWifiDialog(false) is called on each such
            // refresh, including every RSSI broadcast.
            currentSsid = null;
            currentWifiText.setText(currentSsid);
            showWifiDialog(false);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // keyboardCheckMessage reposts itself every 100 ms while the keyboard is visible, and
            // calls goToNextStep once it is hidden.
            if (msg.what == scrollMessage) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if (msg.what == keyboardCheckMessage) {
                if (!keyboardVisible) {
                    goToNextStep();
                } else {
                    handler.sendEmptyMessageDelayed(keyboardCheckMessage, 100);
                }
            }
        }
    };
}

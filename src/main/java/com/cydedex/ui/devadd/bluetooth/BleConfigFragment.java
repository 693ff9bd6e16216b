/*
 * Collects the Wi-Fi SSID and password and sends them to a BLE device through the shared
 * BleManager, then waits for the device to join the network. Pressing next sends a header command.
 * The BleStateListener callbacks answer DATA_SYNC_SUCCED with the credentials, and answer
 * DATA_INFO_SUCCED by starting the activity's polling and swapping the input form for a waiting
 * tip. Event-bus messages end the flow: one plays a timeout tip and restores the form, the other
 * plays a success tip once and opens the device naming screen. The keyboard flag, a delayed
 * Handler and one MediaPlayer are the state these steps share.
 */
package com.cydedex.ui.devadd.bluetooth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.immersionbar.KeyboardListener;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.qrcode.DeviceNameFragment;

/**
 *
 * Nordic蓝牙配网
 *
 */
public class BleConfigFragment extends AddDevBaseFragment implements View.OnClickListener, BleStateListener{

    /**
     * Static, so every instance shares it. Only the keyboard listener set up in initData writes
     * it, and onClick and the retry handler read it before submitting.
     */
    private static boolean keyboardShown = false;
    private View nextButton, wifiInfoInput, waitConnectTipView;
    private MediaPlayer mediaPlayer;
    private InputEditTextView ssidInput, passwordInput;
    private Dialog loadingDialog;
    /**
     * Guards the success tip so that repeated 325 messages play it and open the naming screen only
     * once per fragment instance.
     */
    private boolean successTipPlayed = false;
    private String ssid;
    private String password;

    /**
     * Stores the StatusInfo under "status_info", and initViews reads it back with the same key, so
     * the two keys must match.
     */
    public static BleConfigFragment newInstance(StatusInfo statusInfo) {
        BleConfigFragment bleNameFragment = new BleConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bleNameFragment.setArguments(bundle);
        return bleNameFragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_ble_cfg, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);

        statusInfo = (StatusInfo) getSerializableArg("status_info");

        wifiInfoInput = findView(R.id.ll_wifi_info_input);
        nextButton = findView(R.id.tv_next);
        ssidInput = (InputEditTextView) findView(R.id.mEt_ssid);
        passwordInput = (InputEditTextView) findView(R.id.mEt_pwd);
        nextButton.setOnClickListener(this);

        waitConnectTipView = findView(R.id.tv_wait_connect_to_wifi_tip);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if(immersionBar!= null){
            // SOFT_INPUT_ADJUST_RESIZE shrinks the layout above the keyboard. The listener sets
            // keyboardShown back to false when the keyboard closes, and that is what lets a
            // pending retry submit.
            immersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE).
                    setOnKeyboardListener(new KeyboardListener() {
                        @Override
                        public void onKeyboardChanged(boolean isPopup, int keyboardHeight) {
                            keyboardShown = isPopup;

                            if(isPopup){
                                handler.sendEmptyMessageDelayed(msgKeyboardShown, 200);
                            }

                        }
                    }).init();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_next) {

            // With the keyboard up, it is hidden first and msgRetryConnect re-checks every 100 ms.
            // If the listener reports the keyboard closed after 250 ms, the checks at 100 and 200
            // ms reschedule and the one at 300 ms submits.
            if(!keyboardShown){
                submitWifiInfo();
            }else{
                hideKeyboard();
                handler.sendEmptyMessageDelayed(msgRetryConnect, 100);
            }

        }
    }

    /**
     * Keeps the trimmed SSID and password in fields because onSyncEvent sends them again via
     * sendData after DATA_SYNC_SUCCED. Input that is only spaces becomes an empty string.
     */
    private void submitWifiInfo(){
        loadingDialog = DialogUtils.showLoadingDialog(activity);

        ssid = ssidInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();

        // Only the header goes out here. The credentials follow in onSyncEvent once the device
        // answers with DATA_SYNC_SUCCED.
        sendRequest(BleCommandBuilder.buildHeaderCommand(ssid, password));
    }

    /**
     * Hands the command unchanged to the BleManager singleton.
     */
    public void sendRequest(BleCommand request) {
        BleManager.getInstance().sendCommand(request);
    }

    /**
     * Message codes for the Handler below, compared against msg.what.
     */
    private int msgKeyboardShown = 1;
    private int msgRetryConnect = 2;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what == msgKeyboardShown){
            }else if(msg.what == msgRetryConnect){
                // Keeps rescheduling itself every 100 ms while keyboardShown stays true, so the
                // submit happens once, right after the keyboard closes.
                if(!keyboardShown){
                    submitWifiInfo();
                }else{
                    handler.sendEmptyMessageDelayed(msgRetryConnect, 100);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume but removed only in onDestroy, so callbacks can also arrive
        // while the fragment is paused.
        BleManager.getInstance().addListener(this);
    }

    @Override
    public void onConnectEvent(BleManager.BleEvent type) {

    }

    @Override
    public void onErrorEvent(BleManager.BleEvent type) {

    }

    @Override
    public void onSyncEvent(BleManager.BleEvent type) {
        // Any other event type falls through without action.
        switch(type){
            case DATA_SYNC_SUCCED:
                BleManager.getInstance().sendData(ssid, password);
                break;
            case DATA_INFO_SUCCED:
                showWaitConnectTip(); //显示等待配网提示
                break;
        }
    }

    public void showWaitConnectTip(){
        // These callbacks come from BleManager, so the dialog and view changes are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                ((AddDeviceActivity) getActivity()).startPollingPendingDevices();

                wifiInfoInput.setVisibility(View.GONE);
                waitConnectTipView.setVisibility(View.VISIBLE);


            }
        });
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        switch(event.what) {

            case 339:// 绑定设备超时
                // Plays qrcode_v2_timed_out with no completion listener. The alert's OK button
                // brings back the input form so the user can submit again.
                playVoiceTip("timed_out", null);
                DialogUtils.showResAlertWithListener(activity, R.string.txt_adddev_type_bluetooth_wait_device_connect_to_wifi_timeout, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                wifiInfoInput.setVisibility(View.VISIBLE);
                                waitConnectTipView.setVisibility(View.GONE);
                            }
                        });
                break;

            case 325:// 轮询获取设备
                if(!successTipPlayed){
                    successTipPlayed = true;
                    Logger.info("EVENT_MSG_GETTED_ADDING_DEVS---isReceiveSuccessMsg");
                    // The naming screen opens only when the tip finishes playing. If
                    // raw/qrcode_v2_scan_ok does not exist, playVoiceTip returns early and this
                    // listener is never attached.
                    playVoiceTip("scan_ok", new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Logger.info("EVENT_MSG_GETTED_ADDING_DEVS---isReceiveSuccessMsg---playVoiceTips");
                            // Passes on the StatusInfo that came through this flow, together with
                            // the device that the hosting activity reports as unbound.
                            showOrHideFragment(DeviceNameFragment.newInstance(statusInfo, ((AddDeviceActivity)getActivity()).getUnboundDevice()), true);
                        }
                    });
                }

                break;
        }
    }

    // 播放提示语
    private void playVoiceTip(String fileName, MediaPlayer.OnCompletionListener onCompletionListener) {
        // For fileName "timed_out" the resource looked up is raw/qrcode_v2_timed_out.
        String name = "qrcode_v2_" + fileName;
        int resId = getRawResourceId(name);
        // getIdentifier returns 0 when no such resource exists, so nothing plays and no completion
        // listener is set.
        if (resId <= 0) {
            return;
        }
        // Only one player is held at a time: a tip still playing is stopped and released before
        // the next one is created.
        if(null != mediaPlayer){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = MediaPlayer.create(activity, resId);
        // 0.8f on both channels plays at 80% of the stream volume.
        mediaPlayer.setVolume(0.8f, 0.8f);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });

        if (null != onCompletionListener) {
            mediaPlayer.setOnCompletionListener(onCompletionListener);
        }
    }

    private int getRawResourceId(String name) {
        Resources res = getResources();
        // Looks the name up in the raw folder of the package name taken from CydedexApp.
        int resId = res.getIdentifier(name, "raw",
                CydedexApp.getInstance().getPackageName());
        return resId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with addListener in onResume. The player is also released here so a tip stops
        // when the screen goes away.
        BleManager.getInstance().removeListener(this);
        if(null != mediaPlayer){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the password field's window token to close the keyboard.
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(),0);
    }
}

/*
 * Shows a QR code carrying Wi-Fi credentials and the user id for a device's camera to scan, and
 * drives that step with sounds and event-bus messages. onCreate reads the SSID and password from
 * the arguments, and initViews starts encoding them on a background task. initData sets the
 * distance tips, plays the scan prompt, sets screen brightness and asks the activity to start
 * discovery. Messages 323 and 324 play a timeout sound, and 325 plays a success sound once before
 * moving on to naming the device. One MediaPlayer field serves every sound and is released before
 * each replacement, on leaving for the password screen, and in onDestroy.
 */
package com.cydedex.ui.devadd.qrcode;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.fragment.BrowserLauncher;

/**
 * Show qrcode
 */
public class QrCodeFragment extends AddDevBaseFragment implements View.OnClickListener {

    private ImageView qrCodeView;
    private TextView tipView;
    private TextView bottomTipView;
    private TextView checkPwdView;

    private String wifiSsid;
    private String wifiPassword;

    private MediaPlayer mediaPlayer;

    /**
     * Guards message 325 so the success sound and the move to DeviceNameFragment happen at most
     * once, even if the message repeats.
     */
    private boolean scanSucceeded = false;
    private Dialog waitDialog = null;

    // dismisses the waiting dialog when the token-invalid broadcast arrives
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BrandConfig.oldTokenInvalidAction)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                    }
                });
            }
        }
    };

    public static QrCodeFragment newInstance(StatusInfo info, String ssid, String pwd) {
        
        Logger.trace();
        
        QrCodeFragment fragment = new QrCodeFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        // These keys must match the getStringArg calls in onCreate.
        args.putString("extra_wifi_ssid", ssid);
        args.putString("extra_wifi_pwd", pwd);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Read in onCreate so both are set before initViews builds the QR text from them.
        wifiSsid = getStringArg("extra_wifi_ssid");
        wifiPassword = getStringArg("extra_wifi_pwd");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_generate, null);
    }

    @Override
    protected void initViews() {

        qrCodeView = (ImageView)findView(R.id.iv_qrcode);
        tipView = (TextView)findView(R.id.tv_tips);
        bottomTipView = (TextView)findView(R.id.tv_tips_bottom);
        checkPwdView = (TextView)findView(R.id.tv_check_wifi_pwd);

        // Runs after the views are found because the task's result is written into qrCodeView.
        startQrGeneration();

        checkPwdView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        setTitleRes(R.string.txt_home_add_device);
        if (immersionBar != null) {
            immersionBar.keyboardEnable(false).init();
        }

        // A distance of -1 means unset and falls back to 8. showDistanceTips multiplies the value
        // by 2.54 to get a centimetre figure.
        showDistanceTips(statusInfo.distance != -1 ? statusInfo.distance : 8);

        // Plays the raw resource qrcode_v2_scan if it exists, with no completion action.
        playSound("scan", null);

        setScreenBrightness();

        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000000);

        filter.addAction(BrandConfig.oldTokenInvalidAction);

        AddDeviceActivity activity = (AddDeviceActivity)getActivity();
        activity.startDiscovery();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        String help = getString(R.string.help);
        SpannableString styledHelp = new SpannableString(help);
        // use accent color
        ForegroundColorSpan span = new ForegroundColorSpan(ResourceHelper.getColor(R.color.color_accent));
        styledHelp.setSpan(span, 0, help.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!BrandConfig.isCustomBrand()) {
            // Item id 14 is the one onOptionsItemSelected checks to open the video support URL.
            // Custom brands get no help item at all.
            menu.add(Menu.NONE, 14, Menu.NONE, styledHelp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        if (item.getItemId() == 14) {
            BrowserLauncher.openUrl(activity, BrandConfig.videoSupportUrl);
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Play qrcode scanner widget related audio file.
     */
    private void playSound(String name, MediaPlayer.OnCompletionListener listener) {

        // The sound is looked up by name at runtime. A missing raw resource gives id 0, so the
        // call does nothing and any current player keeps playing.
        int id = getRawResourceId("qrcode_v2_" + name);
        if (id > 0) {
            // Only one player is kept: the previous one is stopped and released before a new one
            // replaces it.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = MediaPlayer.create(activity, id);
            mediaPlayer.setVolume(.8f, .8f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            if (listener != null) {
                // This completion listener is what lets the scan_ok sound chain into the naming
                // screen in onEventBusMessage.
                mediaPlayer.setOnCompletionListener(listener);
            }
        }
    }

    private int getRawResourceId(String raw) {

        return getResources().getIdentifier(raw,"raw", CydedexApp.getInstance().getPackageName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Encodes the text off the UI thread and shows the result on it. A null or recycled bitmap
     * leaves the image view unchanged.
     */
    private class QrBitmapTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {

            return createQrBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            showQrBitmap(bitmap);
        }

        protected Bitmap createQrBitmap(String... text) {
            Bitmap qrBitmap;

            // Only the first parameter is encoded, into a 600 by 600 bitmap.
            qrBitmap =  com.google.zxing.encoding.EncodingHandler.createQRCode(text[0], 600, 600, null);

            return qrBitmap;
        }

        protected void showQrBitmap(Bitmap result) {
            if (result == null || result.isRecycled()) {
                return;
            }
            qrCodeView.setImageBitmap(result);
        }
    }

    /**
     * The payload is four newline-separated lines: "1", the SSID, the password and the account's
     * user id, with no trailing newline. For example, SSID home and password abc give
     * "1\nhome\nabc\n" followed by the id. A null SSID or password is appended as the text "null".
     */
    private void startQrGeneration() {

        StringBuilder sb = new StringBuilder();
        sb.append("1" + "\n");
        sb.append(wifiSsid + "\n");
        sb.append(wifiPassword + "\n");
        sb.append(AccountManager2.getUserId());

        new QrBitmapTask().execute(sb.toString());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_check_wifi_pwd: { // check wifi password

                AddDeviceActivity activity = (AddDeviceActivity)getActivity();
                // Timers and sound are stopped before switching to the password screen, which
                // receives the same password that was encoded.
                activity.stopTimers();

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                showOrHideFragment(QrWifiPasswordFragment.newInstance(statusInfo, wifiPassword), true);

            } break;
        }
    }

    @Override
    protected boolean needsEventBus() {

        // Opts into event-bus delivery, which onEventBusMessage relies on for messages 323, 324
        // and 325.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);

        if (msg.what == 323) {
            playSound("timed_out", null);
            // Only message 323 also reveals the password-check link; 324 plays the sound alone.
            checkPwdView.setVisibility(View.VISIBLE);

        } else if (msg.what == 324) {
            playSound("timed_out", null);

        } else if (msg.what == 325) {
            if (!scanSucceeded) {
                scanSucceeded = true;
                // The naming screen is shown only after this sound finishes, through the
                // completion listener, and it receives the activity's unbound device.
                playSound("scan_ok", new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        AddDeviceActivity activity = (AddDeviceActivity)getActivity();

                        showOrHideFragment(DeviceNameFragment.newInstance(statusInfo, activity.getUnboundDevice()), true);
                    }
                });
            }
        }
    }

    private void showDistanceTips(int dis) {

        // The product is truncated, so 8 gives 20.32, cut to 20.
        int cmDis = (int)(dis*2.54);
        tipView.setText(String.format(getString(R.string.txt_qrcode_distance_to_camera), dis, cmDis));

        // Chinese text passes the centimetre value first and the other value second. Other
        // languages pass them in the reverse order into the same format string.
        if (TextUtil.isChineseLanguage()) {
            bottomTipView.setText(String.format(getString(R.string.dev_add_qr_code_scan_tips), cmDis, dis));
        } else {
            bottomTipView.setText(String.format(getString(R.string.dev_add_qr_code_scan_tips), dis, cmDis));
        }
    }
    private void setScreenBrightness() {

        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Brightness is a percentage, so 75 becomes 0.75. A value of -1 means unset and falls back
        // to 0.6. The change is set on this activity's window only.
        if (statusInfo.brightness != -1) {
            layoutParams.screenBrightness = statusInfo.brightness/100.0f;
        } else {
            layoutParams.screenBrightness = .6f;
        }
        window.setAttributes(layoutParams);
    }
}

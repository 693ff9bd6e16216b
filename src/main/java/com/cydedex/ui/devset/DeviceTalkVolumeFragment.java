/*
 * Lets the user set a device's volume and try two-way talk on the same screen.
 * loadVolumeFromServer fills the seek bar from a server query, and each seek bar change is sent
 * straight back. For type 31 the value goes through the hub binding, otherwise as a device
 * parameter. Talk runs through the player built in createPlayer: startTalk asks the player to open
 * talk, and only when onComplete reports event 8 as successful does startAudioSending start an
 * AudioRecorder whose buffers go to the player. stopTalk undoes all of this and is called from
 * many places, so it must work when no talk is active.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.IconSets;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.SeekBarView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.ui.media.playback.PlayerFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DeviceTalkVolumeFragment extends PlayerFragment implements View.OnClickListener {

    /**
     * True from a started talk request until stopTalk, including the wait for the player's event
     * 8; onComplete checks it before starting audio capture.
     */
    private boolean isTalking = false;

    private ImageView wave1, wave2;

    private Dialog loadingDialog;

    /**
     * Recorder feeding microphone data to the player; non-null only between startAudioSending and
     * stopTalk.
     */
    private AudioRecorder talker;

    private SeekBarView volumeSeekBar;
    private TextView tipText;
    private AnimateImage talkButton;

    /**
     * Created once in initViews and reused each time talk audio starts.
     */
    private WaveAnimationListener animationListener;

    /**
     * Packs the device under "device_item", the argument key the player base class is given.
     */
    public static DeviceTalkVolumeFragment newInstance(DeviceItem device) {
        Logger.debug("item = " + device.toJsonObj().toString());
        DeviceTalkVolumeFragment fragment = new DeviceTalkVolumeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_device_volume, container, false);
    }

    /**
     * No play view is created; the player is used only for talk and event callbacks.
     */
    @Override
    protected AbsPlayView createPlayView(View root) {
        return null;
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        VideoPlayer player;
        // The player type follows the device type, and the chosen player receives the talk
        // commands and reports events to onComplete.
        switch (deviceItem.type()) {
            case 1:
                // Saved state wins over the arguments so the same channel is used after
                // recreation; with neither, channelIndex keeps its current value.
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }

                DeviceItem hub = getChannelDevice(channelIndex);
                // If a channel device exists it is played directly on channel 0; otherwise the
                // parent device is opened on channelIndex.
                if (hub != null) {
                    player = new DevicePlayer(hub, 0, 0);
                } else {
                    player = new DevicePlayer(deviceItem, 0, channelIndex);
                }
                break;

            case 3:
            case 8:
                player = new DbellPlayer(deviceItem);
                ((DbellPlayer)player).setSoundEnabled(false);
                break;

            case 65535:
                // Type 65535 plays whatever getCurrentDevice returns instead of deviceItem.
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;

            default:
                player = new DevicePlayer(deviceItem, 0, 0);
                break;
        }

        return player;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.dev_setting_volume_upper);

        volumeSeekBar = (SeekBarView) findView(R.id.seekbar_volume);
        volumeSeekBar.setOnValueChangedListener(volumeChangeListener);
        // Volume starts at 1, so the seek bar cannot set zero.
        volumeSeekBar.setMinValue(1);

        // talk views
        tipText = (TextView) findView(R.id.tv_talk_tip);
        talkButton = (AnimateImage) findView(R.id.btn_talk);
        wave1 = (ImageView) findView(R.id.iv_talking_wave1);
        wave2 = (ImageView) findView(R.id.iv_talking_wave2);
        // Talk stays disabled until the player reports through onComplete that it is ready.
        setTalkUiEnabled(false);
        loadVolumeFromServer();

        animationListener = new WaveAnimationListener();

        // Devices with the extend27 feature talk by tap to toggle; others by press and hold.
        // Without intercom no listener is attached at all.
        if (isSupportIntercom()) {
            if (isSupportExtend27()) {
                tipText.setText(R.string.txt_talkback_click_talk);
                talkButton.setOnClickListener(this);
            } else {
                tipText.setText(R.string.txt_talkback_hold_talk);
                talkButton.setOnTouchListener(talkTouchListener);
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadVolumeFromServer() {
        loadingDialog = DialogUtils.showLoadingDialog(getContext());
        final String deviceId = deviceItem.physical_id;
        // A type 31 device is queried through its hub, because its volume is stored on the hub's
        // access entry for it.
        final String physicalId = deviceItem.type() == 31 ? deviceItem.hub_id : deviceId;
        DeviceApi.queryDevicesByIds(physicalId, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int err, JSONObject data) {
                loadingDialog.dismiss();
                // On a failed request the seek bar is left untouched and only an error toast is
                // shown.
                if (!ErrorCodes.isSuccessCode(err)) {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                    return;
                }

                try {
                    JSONArray array = data.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        // Only entries with no "gid", or with gid 0, update the device; entries
                        // belonging to a group are skipped.
                        boolean haveGroup = json.has("gid") && json.getInt("gid") != 0;
                        boolean bSingle = !haveGroup;
                        if (deviceItem.type() == 31) {
                            DeviceItem hub = DeviceItem.createFromJson(json);
                            AccessItem item = hub.getAccessItem(deviceItem.physical_id);
                            deviceItem.device_volume = item.device_volume;
                        } else if (bSingle) {
                            DeviceItem device = DeviceItem.createFromJson(json);
                            updateDeviceInfo(device);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (deviceItem != null) {
                    volumeSeekBar.setValue(deviceItem.device_volume);
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    // Builds the JSON array that sets the volume of this device on its hub
    private String buildVolumeJson(int volume) {
        // Builds a one-element array holding physical_id and device_volume; if building the object
        // throws, the error is printed and an empty array string is returned.
        JSONArray array = new JSONArray();
        try {
            JSONObject json = new JSONObject();
            json.put("physical_id", deviceItem.physical_id);
            json.put("device_volume", volume);
            array.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array.toString();
    }

    /**
     * Each change sends a request right away with a loading dialog; success and failure both end
     * with a toast and close the dialog.
     */
    private SeekBarView.OnValueChangedListener volumeChangeListener = new SeekBarView.OnValueChangedListener() {
        @Override
        public void onValueChanged(int value) {
            loadingDialog = DialogUtils.showLoadingDialog(activity);
            // Type 31 devices have no volume parameter of their own, so the value is written
            // through their hub binding.
            if (deviceItem.device_type == 31) {
                DeviceApi.bindDevicesToHubItem(deviceItem, buildVolumeJson(value), new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int err) {
                        loadingDialog.dismiss();
                        if (ErrorCodes.isSuccessCode(err)) {
                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(err));
                        }
                    }
                });

            } else {
                DeviceApi.setDeviceIntParam(deviceItem, "device_volume", value, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int err) {
                        loadingDialog.dismiss();
                        if (ErrorCodes.isSuccessCode(err)) {
                            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(err));
                        }
                    }
                });
            }
        }
    };

    private View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A disabled button returns false, so the touch is not consumed and no talk starts.
            if (!v.isEnabled()) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    stopTalk();
                    break;

                case MotionEvent.ACTION_DOWN:
                    startTalk();
                    break;
            }

            // Returning true on ACTION_DOWN is what keeps the gesture's later events coming, so
            // releasing or cancelling the press reaches stopTalk.
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the last accepted one are ignored, for example a second tap 300 ms
        // later does nothing.
        if (v.getId() == R.id.btn_talk &&
                (System.currentTimeMillis() - lastTime) >= 500) {
            lastTime = System.currentTimeMillis();
            toggleTalk();
        }
    }

    protected void toggleTalk() {
        if (isTalking) {
            stopTalk();
        } else {
            startTalk();
        }
    }

    /**
     * Only asks the player to open talk; recording starts later in startAudioSending, on success
     * event 8.
     */
    private void startTalk() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            // Without permission 16 a request is made and nothing changes, so the user must press
            // again after granting.
            if (!PermissionUtils.hasPermissions(getContext(), 16)) {
                PermissionUtils.requestFragmentPermissionsForFlags(this, 16, 0);
                return;
            }
            player.startTalk();
            isTalking = true;
            tipText.setText(R.string.txt_talkback_initiating);
            talkButton.setSelected(true);
        }
    }

    /**
     * The UI is reset first, then the recorder is stopped and released, then the player is told to
     * stop.
     */
    private void stopTalk() {
        isTalking = false;
        talkButton.setSelected(false);
        if (isSupportExtend27()) {
            tipText.setText(R.string.txt_talkback_click_talk);
        } else {
            tipText.setText(R.string.txt_talkback_hold_talk);
        }

        if (talkButton != null && talkButton.isRunning()) {
            talkButton.stopAnimation(true);
        }

        updateTalkerState(false);

        if (talker != null) {
            talker.release();
        }

        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.stopTalk();
        }

        // Clearing the reference makes later calls to stopTalk and updateTalkerState harmless.
        talker = null;
    }

    /**
     * Starts or stops the current recorder; with no recorder it does nothing.
     */
    private void updateTalkerState(boolean on) {
        if (talker != null && on) {
            talker.start();
        } else if (talker != null && !on) {
            talker.stop();
        }
    }

    private void startAudioSending() {
        Logger.trace();
        tipText.setText(R.string.txt_talkback_talking);
        talkButton.setImageResources(IconSets.ICON_SET_D);
        talkButton.setOnAnimationListener(animationListener);
        talkButton.startAnimation(280, true);

        final DevicePlayer player = (DevicePlayer) getPlayer();

        // Any earlier recorder is released so that only one ever captures audio.
        if (talker != null) {
            talker.release();
        }

        // Every recorded buffer is forwarded unchanged to the player captured above.
        talker = new AudioRecorder(new AudioRecorder.RecordDataListener() {
            @Override
            public void onRecordData(byte[] data, int length) {
                player.sendTalkData(data, length);
            }
        });

        updateTalkerState(true);
    }

    @Override
    public void onComplete(int event, boolean result, String msg) {
        super.onComplete(event, result, msg);
        // Events arriving after the fragment stopped being active are ignored, apart from what the
        // base class does.
        if (!isStateActive()) {
            return;
        }

        Logger.info("code = " + event);
        switch (event) {
            case 1:
            case 33:
                // Events 1 and 33 only act on failure, turning talk off.
                if (!result) {
                    setTalkUiEnabled(result);
                    updateTalkButtonEnabled();
                }
                break;

                case 2:
                    if (result) {
                        setTalkUiEnabled(false);
                        updateTalkButtonEnabled();
                    }
                    break;

                case 8:
                    if (result) {
                        // Audio starts only if the user is still talking; a press released while
                        // event 8 was pending leaves isTalking false.
                        if (isTalking) {
                            startAudioSending();
                        }
                    } else {
                        ResourceHelper.showShortToastRes(R.string.open_talking_failed);
                    }
                    // The button is enabled again whatever event 8 reports.
                    talkButton.setEnabled(true);
                    break;

                case 9:
                    if (result) {
                        stopTalk();
                    }
                    break;

                case 10:
                    if (!result) {
                        stopTalk();
                        // This device message is swapped for a localized tip; any other message is
                        // shown as received.
                        if (msg.equalsIgnoreCase("Talk is not enable")) {
                            msg = getResources().getString(R.string.tip_play_talk_switch_not_turnon);
                        }
                        ResourceHelper.showShortToast(msg);
                    }
                    break;

                // Event 16 decides if talk is available; on success sound is closed so only talk
                // audio is used.
                case 16:
                    setTalkUiEnabled(result);
                    if (result) {
                        getPlayer().closeSound();
                        updateTalkButtonEnabled();
                    }
                    break;
        }
    }

    /**
     * Only disables the button, for play states 1 and 6; it never enables it.
     */
    private void updateTalkButtonEnabled() {
        int playState = ((DevicePlayer)getPlayer()).getPlayState();
        if (playState == 1 || playState == 6) {
            talkButton.setEnabled(false);
        }
    }

    /**
     * With intercom the tip and button follow the flag, and any running talk is stopped each time;
     * without it talk stays hidden and disabled.
     */
    protected void setTalkUiEnabled(boolean enabled) {
        Logger.trace();
        if (isSupportIntercom()) {
            tipText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            talkButton.setEnabled(enabled);
            stopTalk();
        } else {
            tipText.setVisibility(View.INVISIBLE);
            talkButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        // Stops talk before the base teardown so the recorder is released and the player told to
        // stop.
        stopTalk();
        super.onDestroy();
    }

    @Override
    public void setupPlayer() {

    }

    /**
     * Two pulsing wave images run while the talk button animates; the second uses a delayed pulse
     * so they alternate.
     */
    private class WaveAnimationListener implements AnimateImage.OnAnimationStatusListener {

        @Override
        public void onAnimationStart() {
            wave1.setVisibility(View.VISIBLE);
            wave2.setVisibility(View.VISIBLE);
            wave1.startAnimation(AnimationHelper.createPulse());
            wave2.startAnimation(AnimationHelper.createDelayedPulse());
        }

        @Override public void onAnimationStop() {
            wave1.setVisibility(View.GONE);
            wave2.setVisibility(View.GONE);
            // Both waves are started together, so checking the first is enough to clear both.
            if (wave1.getAnimation() != null) {
                wave1.clearAnimation();
                wave2.clearAnimation();
            }
        }
    }
}

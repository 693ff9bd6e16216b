/*
 * Controls a two-layer curtain, a main curtain and a sheer, through a ClientCore device handle,
 * and shows each layer's motion as a sequence of frame images. A click sends a JSON command and
 * records which operation is pending for that layer. ClientCore events arrive on channelObserver,
 * are posted through handler to the activity's thread, and are dispatched by handleEvent. A
 * successful operation starts a looping frame animation and two timers: a repeating heartbeat that
 * sends operation 10, and a one-shot status task that ends the animations after 20 seconds. Status
 * replies go to applyStatus, which sets each layer's resting frame and stops everything once both
 * layers report status 0.
 */
package com.cydedex.ui.sensor.curtain;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimerScheduler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CurtainSettingActivity extends BaseActivity2 implements View.OnClickListener {

    private ImageView curtainImage;
    private ImageView sheerImage;
    private ImageView curtainOpenButton;
    private ImageView curtainStopButton;
    private ImageView curtainCloseButton;
    private ImageView sheerOpenButton;
    private ImageView sheerStopButton;
    private ImageView sheerCloseButton;
    private ObjectAnimator curtainAnimator;
    private ObjectAnimator sheerAnimator;
    // Last requested operation: 100 = open, 101 = close, 102 = stop, -1 = none
    private int curtainOperation = -1;
    /**
     * Uses the same codes as curtainOperation, but for the sheer layer; it is reset to -1 once a
     * status reply or the status task reports the sheer at 0.
     */
    private int sheerOperation = -1;
    private String deviceId;
    private int deviceType;
    /**
     * -1 means no handle exists; onDestroy releases the handle only when this is not -1.
     */
    private int deviceHandle = -1;
    /**
     * Shown on every click and dismissed by the next event of any code.
     */
    private Dialog loadingDialog = null;
    /**
     * Both status fields stay -1 until the first status reply; 0 is the value on which applyStatus
     * and statusTask treat a layer as finished.
     */
    private int screenStatus = -1;
    private int curtainStatus = -1;
    /**
     * Both timers are created lazily by restartTimers and set back to null by applyStatus once
     * both layers settle.
     */
    private TimerScheduler heartbeatTimer = null;
    private TimerScheduler statusTimer = null;
    /**
     * Only channel events are used: each one is forwarded to handler as message 101, with the
     * event code in arg1 and the text in obj. The raw, video, audio, RGB and time callbacks ignore
     * their data.
     */
    ChannelObserver channelObserver = new ChannelObserver() {
        @Override
        public void OnChannelEvent(int evenCode, String evenMessage, int param2) {
            Logger.log("mSimpleChannelObserver OnChannelEvent===code=" + evenCode + ",content=" + evenMessage);
            Message msg = handler.obtainMessage();
            msg.obj = evenMessage;
            msg.what = 101;
            msg.arg1 = evenCode;
            handler.sendMessage(msg);
        }

        @Override
        public void OnRawData(byte[] bytes, int param2, int param3) {
        }

        @Override
        public void OnVideoData(byte[] bytes, byte[] bytes1, byte[] bytes2, int param4, int param5, int param6) {
        }

        @Override
        public void OnAudioData(byte[] bytes, int param2) {
        }

        @Override
        public void OnRGBData(int[] ints, int param2, int param3, int param4) {
        }

        @Override
        public void OnAbsoluteTime(int param1) {
        }
    };
    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so
     * handleEvent and all of its view changes run there. arg1 is used as an index into
     * ZEventCode.values(), so the code from ClientCore must match the enum's declaration order,
     * and a code outside that range throws ArrayIndexOutOfBoundsException.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 101) {
                handleEvent(ZEventCode.values()[msg.arg1], (String) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_curtain_setting);
        mImmersionBar.statusBarColor(R.color.transparent).init();
        setTitle(R.string.title_device_list_functon_curtain);
        // Views and listeners are set up before connectDevice registers the observer, so events
        // that arrive early find their views already bound.
        bindViews();
        setClickListeners();
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("extra_device_id");
        deviceType = intent.getIntExtra("extra_device_type", -1);
        connectDevice();
    }

    private void bindViews() {
        curtainImage = (ImageView) findViewById(R.id.iv_curtain_curtain);
        sheerImage = (ImageView) findViewById(R.id.iv_curtain_sheer);
        curtainOpenButton = (ImageView) findViewById(R.id.iv_curtain_open);
        curtainStopButton = (ImageView) findViewById(R.id.iv_curtain_stop);
        curtainCloseButton = (ImageView) findViewById(R.id.iv_curtain_close);
        sheerOpenButton = (ImageView) findViewById(R.id.iv_sheer_open);
        sheerStopButton = (ImageView) findViewById(R.id.iv_sheer_stop);
        sheerCloseButton = (ImageView) findViewById(R.id.iv_sheer_close);
        // These initial frames are shown until the first status reply or animation replaces them.
        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_4);
        sheerImage.setImageResource(R.drawable.anim_curtain_sheer_6);
    }

    private void setClickListeners() {
        curtainOpenButton.setOnClickListener(this);
        curtainStopButton.setOnClickListener(this);
        curtainCloseButton.setOnClickListener(this);
        sheerOpenButton.setOnClickListener(this);
        sheerStopButton.setOnClickListener(this);
        sheerCloseButton.setOnClickListener(this);
    }

    public void connectDevice() {
        createDeviceHandle();
    }

    private void createDeviceHandle() {
        deviceHandle = -1;
        Logger.log("mDeviceId=" + deviceId);
        // Registers channelObserver with the new handle, so every later event for this device
        // reaches handleEvent. Every RemoteOperation uses this same handle.
        deviceHandle = ClientCore.CreateDeviceHandle(0, deviceId, 0, channelObserver, 3, 0);
    }

    @Override
    public void onClick(View v) {
        // The loading dialog is shown before the switch, so any click opens it. It closes only
        // when handleEvent receives the next event, and touches outside it do not cancel it.
        loadingDialog = DialogUtils.showLoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);

        // Each case records the pending operation for its layer and then sends operation 11 with
        // the command from buildCurtainCommand. The recorded code later picks the animation
        // direction in restartTimers and the resting frame in applyStatus.
        switch (v.getId()) {
            case R.id.iv_curtain_open:
                curtainOperation = 100;
                ClientCore.RemoteOperation(11, deviceHandle, buildCurtainCommand(1, 1));
                break;
            case R.id.iv_curtain_stop:
                // Stopping the curtain cancels its animation at once instead of waiting for the
                // device reply.
                stopAnimation("Curtain");
                curtainOperation = 102;
                ClientCore.RemoteOperation(11, deviceHandle, buildCurtainCommand(0, 1));
                break;
            case R.id.iv_curtain_close:
                curtainOperation = 101;
                ClientCore.RemoteOperation(11, deviceHandle, buildCurtainCommand(2, 1));
                break;
            case R.id.iv_sheer_open:
                sheerOperation = 100;
                ClientCore.RemoteOperation(11, deviceHandle, buildCurtainCommand(1, 2));
                break;
            case R.id.iv_sheer_stop:
                sheerOperation = 102;
                ClientCore.RemoteOperation(11, deviceHandle, buildCurtainCommand(0, 2));
                break;
            case R.id.iv_sheer_close:
                // Any running sheer animation is cancelled before the close is sent; restartTimers
                // starts the closing animation once the reply succeeds.
                stopAnimation("Sheer");
                sheerOperation = 101;
                ClientCore.RemoteOperation(11, deviceHandle, buildCurtainCommand(2, 2));
                break;
            default:
                break;
        }
    }

    /**
     * op_type 1 opens, 2 closes and 0 stops; is_curtain 1 targets the curtain and 2 targets the
     * sheer. For example, the sheer close button sends {"op_type":2,"is_curtain":2}. If a put
     * throws, the exception is logged and the object is returned as far as it was built.
     */
    private String buildCurtainCommand(int operation, int type) {
        JSONObject object = new JSONObject();
        try {
            object.put("op_type", operation);
            object.put("is_curtain", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private void handleEvent(ZEventCode wParam, String content) {
        Logger.log("onEventCallback:nCode-" + wParam + "====content:" + content);
        // Any event closes the loading dialog, including codes that reach the default branch.
        dismissLoadingDialog();
        switch (wParam) {
            case Z_GET_CURTAIN_OK:
                if (content != null) {
                    applyStatus(content);
                }
                break;
            case Z_GET_CURTAIN_FAILED:
                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                break;
            case Z_OPERATE_CURTAIN_OK:
                ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                // On success the pending codes start the animations and polling. On failure only a
                // toast is shown, and the pending codes stay set until a later status reply clears
                // them.
                restartTimers(content);
                break;
            case Z_OPERATE_CURTAIN_FAILED:
                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                break;
            default:
                break;
        }
    }

    private void applyStatus(String content) {
        // Both keys must be present in content as integer strings; if either one is missing or not
        // numeric, parseInt throws.
        HashMap<String, String> map = JsonUtils.jsonToMap(content, new String[]{"curtain_status", "screen_status"});
        String cStatus = map.get("curtain_status");
        String sStatus = map.get("screen_status");
        curtainStatus = Integer.parseInt(cStatus);
        screenStatus = Integer.parseInt(sStatus);
        Logger.log("mCurtainStatus=" + curtainStatus + ",mScreenStatus=" + screenStatus);
        // A layer at status 0 gets a resting frame chosen by its last operation: an open shows
        // frame 1 and a close shows frame 7, which are the last drawn frames of the opening and
        // closing animations. The code is then reset to -1, so later status-0 replies do not
        // redraw, and a pending stop (102) leaves the current frame as it is.
        switch (curtainStatus) {
            case 0:
                if (curtainOperation == 100) {
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                } else if (curtainOperation == 101) {
                    curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
                }
                curtainOperation = -1;
                break;
            default:
                break;
        }
        switch (screenStatus) {
            case 0:
                if (sheerOperation == 100) {
                    sheerImage.setImageResource(R.drawable.anim_curtain_sheer_1);
                } else if (sheerOperation == 101) {
                    sheerImage.setImageResource(R.drawable.anim_curtain_sheer_7);
                }
                sheerOperation = -1;
                break;
            default:
                break;
        }
        // Polling ends only when both layers report 0. Both timers are cancelled and set to null,
        // so the next successful operation creates fresh ones, and both animations stop.
        if (screenStatus == 0 && curtainStatus == 0) {
            if (statusTimer != null) {
                statusTimer.cancelAll();
                statusTimer = null;
            }
            if (heartbeatTimer != null) {
                heartbeatTimer.cancelAll();
                heartbeatTimer = null;
            }
            stopAnimation("Curtain");
            stopAnimation("Sheer");
        }
    }

    /**
     * Called after each successful operation reply. For each layer, a pending 100 runs animation
     * type 0 (opening), 101 runs type 1 (closing), 102 stops the animation, and -1 leaves the
     * layer untouched.
     */
    private void restartTimers(String content) {
        if (curtainOperation != -1) {
            switch (curtainOperation) {
                case 100:
                    startAnimation("Curtain", 0);
                    break;
                case 101:
                    startAnimation("Curtain", 1);
                    break;
                case 102:
                    stopAnimation("Curtain");
                    break;
                default:
                    break;
            }
        }
        if (sheerOperation != -1) {
            switch (sheerOperation) {
                case 100:
                    startAnimation("Sheer", 0);
                    break;
                case 101:
                    startAnimation("Sheer", 1);
                    break;
                case 102:
                    stopAnimation("Sheer");
                    break;
                default:
                    break;
            }
        }
        // An existing timer is cancelled before it is rescheduled, so back-to-back operations
        // never leave two heartbeat loops or two status tasks running.
        if (heartbeatTimer == null) {
            heartbeatTimer = new TimerScheduler();
        } else {
            heartbeatTimer.cancelAll();
        }
        heartbeatTimer.scheduleRepeating(heartbeatTask, 1000L, 2000L);

        if (statusTimer == null) {
            statusTimer = new TimerScheduler();
        } else {
            statusTimer.cancelAll();
        }
        // Because this is rescheduled on every successful operation, each new command restarts the
        // full 20000 ms wait.
        statusTimer.scheduleOnce(statusTask, 20000L);
    }

    /**
     * Sends operation 10 with no payload on each tick of heartbeatTimer.
     */
    TimerScheduler.TimerListener heartbeatTask = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int id) {
            ClientCore.RemoteOperation(10, deviceHandle, null);
        }
    };
    /**
     * A fallback once the wait ends: it stops both animations and the heartbeat, then sets resting
     * frames from the last known statuses, as applyStatus does. It leaves heartbeatTimer non-null,
     * so restartTimers cancels and reuses that same instance.
     */
    TimerScheduler.TimerListener statusTask = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int id) {
            stopAnimation("Curtain");
            stopAnimation("Sheer");
            if (heartbeatTimer != null) {
                heartbeatTimer.cancelAll();
            }
            // If a layer's last status is still -1 or not 0, its image keeps whatever frame the
            // animation was showing when it was cancelled.
            switch (curtainStatus) {
                case 0:
                    if (curtainOperation == 100) {
                        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_1);
                    } else if (curtainOperation == 101) {
                        curtainImage.setImageResource(R.drawable.anim_curtain_curtain_7);
                    }
                    break;
                default:
                    break;
            }
            switch (screenStatus) {
                case 0:
                    if (sheerOperation == 100) {
                        sheerImage.setImageResource(R.drawable.anim_curtain_sheer_1);
                    } else if (sheerOperation == 101) {
                        sheerImage.setImageResource(R.drawable.anim_curtain_sheer_7);
                    }
                    sheerOperation = -1;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Type 0 animates values from 7 down to 0, and type 1 from 1 up to 8. setFrameImage only draws
     * 1 to 7, so the end values 0 and 8 leave the previous frame showing. For example, opening
     * shows frames 7, 6, …, 1 and holds frame 1 while the value passes 0. Each pass lasts 2500 ms,
     * and a repeat count of -1 (ObjectAnimator.INFINITE) loops until stopAnimation cancels it.
     */
    public void startAnimation(String imageName, final int type) {
        int startValue = 0;
        int endValue = 0;
        if (type == 0) {
            startValue = 7;
            endValue = 0;
        } else {
            startValue = 1;
            endValue = 8;
        }
        if (imageName.equals("Curtain")) {
            // Cancels any earlier animator for this layer, so only one animation runs on each
            // image.
            stopAnimation("Curtain");
            // The custom Property sends each animated int to setFrameImage. Its getter returns
            // null, so the animator relies on the explicit start and end values given below.
            curtainAnimator = ObjectAnimator.ofInt(curtainImage, new Property<ImageView, Integer>(Integer.class, "Curtain") {
                @Override
                public Integer get(ImageView object) {
                    return getFrame(object);
                }

                @Override
                public void set(ImageView object, Integer value) {
                    setFrame(object, value);
                }

                public Integer getFrame(ImageView v) {
                    return null;
                }

                public void setFrame(ImageView v, Integer index) {
                    setFrameImage(v, index, "Curtain");
                }

            }, new int[]{startValue, endValue});
            curtainAnimator.setDuration(2500);
            curtainAnimator.setRepeatCount(-1);
            curtainAnimator.start();
        } else if (imageName.equals("Sheer")) {
            stopAnimation("Sheer");
            sheerAnimator = ObjectAnimator.ofInt(sheerImage, new Property<ImageView, Integer>(Integer.class, "Sheer") {
                @Override
                public Integer get(ImageView object) {
                    return getFrame(object);
                }

                @Override
                public void set(ImageView object, Integer value) {
                    setFrame(object, value);
                }

                public Integer getFrame(ImageView v) {
                    return null;
                }

                public void setFrame(ImageView v, Integer index) {
                    setFrameImage(v, index, "Sheer");
                }

            }, new int[]{startValue, endValue});
            sheerAnimator.setDuration(2500);
            sheerAnimator.setRepeatCount(-1);
            sheerAnimator.start();
        }
    }

    /**
     * Maps a frame index to the matching drawable for the named layer. Any name other than
     * "Curtain" or "Sheer", or any index outside 1 to 7, leaves the image unchanged.
     */
    private void setFrameImage(ImageView v, Integer index, String imageName) {
        switch (index) {
            case 1:
                if (imageName.equals("Curtain")) {
                    v.setImageResource(R.drawable.anim_curtain_curtain_1);
                } else if (imageName.equals("Sheer")) {
                    v.setImageResource(R.drawable.anim_curtain_sheer_1);
                }
                break;
            case 2:
                if (imageName.equals("Curtain")) {
                    v.setImageResource(R.drawable.anim_curtain_curtain_2);
                } else if (imageName.equals("Sheer")) {
                    v.setImageResource(R.drawable.anim_curtain_sheer_2);
                }
                break;
            case 3:
                if (imageName.equals("Curtain")) {
                    v.setImageResource(R.drawable.anim_curtain_curtain_3);
                } else if (imageName.equals("Sheer")) {
                    v.setImageResource(R.drawable.anim_curtain_sheer_3);
                }
                break;
            case 4:
                if (imageName.equals("Curtain")) {
                    v.setImageResource(R.drawable.anim_curtain_curtain_4);
                } else if (imageName.equals("Sheer")) {
                    v.setImageResource(R.drawable.anim_curtain_sheer_4);
                }
                break;
            case 5:
                if (imageName.equals("Curtain")) {
                    v.setImageResource(R.drawable.anim_curtain_curtain_5);
                } else if (imageName.equals("Sheer")) {
                    v.setImageResource(R.drawable.anim_curtain_sheer_5);
                }
                break;
            case 6:
                if (imageName.equals("Curtain")) {
                    v.setImageResource(R.drawable.anim_curtain_curtain_6);
                } else if (imageName.equals("Sheer")) {
                    v.setImageResource(R.drawable.anim_curtain_sheer_6);
                }
                break;
            case 7:
                if (imageName.equals("Curtain")) {
                    v.setImageResource(R.drawable.anim_curtain_curtain_7);
                } else if (imageName.equals("Sheer")) {
                    v.setImageResource(R.drawable.anim_curtain_sheer_7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the animator and drops it, so a later start builds a new one; the image stays on its
     * current frame. Names other than the two layers change nothing.
     */
    public void stopAnimation(String imageName) {
        if (imageName.equals("Curtain")) {
            if (curtainAnimator != null) {
                curtainAnimator.cancel();
                curtainAnimator = null;
            }
            return;
        }
        if (imageName.equals("Sheer")) {
            if (sheerAnimator != null) {
                sheerAnimator.cancel();
                sheerAnimator = null;
            }
            return;
        }
    }

    private void dismissLoadingDialog() {
        // Covers an event that arrives before any click has created the dialog, and a dialog that
        // is already dismissed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued event messages are dropped so handleEvent cannot touch views after destroy.
        // Animations and timers are then stopped so no heartbeat keeps using the handle, and the
        // handle is released only if one was created.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stopAnimation("Curtain");
        stopAnimation("Sheer");
        if (heartbeatTimer != null) {
            heartbeatTimer.cancelAll();
        }
        if (statusTimer != null) {
            statusTimer.cancelAll();
        }
        if (deviceHandle != -1) {
            ClientCore.DestroyHandle(deviceHandle);
        }
    }
}

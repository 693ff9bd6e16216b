/*
 * A process-wide singleton that drives one incoming doorbell call. initData opens a device handle
 * through CallingEngine, fetches the device's voice messages, and starts a repeating 30-second
 * timer that publishes state 5. acceptCall, refuseCall, hangUp and sendVoiceMessage forward to the
 * handle and publish numbered states to a single CallStateListener. Ringing and vibration follow
 * bits of a stored preference and stop on accept, refuse and missed call. setDeviceItem has to
 * come before initData, which reads the device's physical id. Native channel events pass through
 * the engine's Handler, so handleEvent runs on the thread that created the engine.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;

import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.VoiceMessageRequest;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.NoVoiceMsgPopupWnd;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.transfer.TransferCallback;

import java.util.List;

/**
 * 负责呼叫引擎相关初始化和接听挂断功能.
 */
public class CallingController {

    /**
     * Created lazily by getInstance. release only drops this reference and does not stop the
     * engine, the timer or the ringing.
     */
    private static CallingController instance;

    private CallingEngine callingEngine;

    private CallStateListener callStateListener;

    private DeviceItem deviceItem;

    /**
     * Repeating call timer. While it is non-null, initData does not schedule another one.
     */
    private TimerScheduler timer;

    /**
     * Result code of the last voice-message query. It stays -1 until a reply arrives.
     */
    private int lastResultCode = -1;
    /**
     * Stays null after a failed query. Because fetchVoiceMessages only queries while it is null, a
     * successful list is fetched once for the singleton's lifetime.
     */
    private List<VoiceMessage> voiceMessages;

    private Vibrator vibrator;
    /**
     * Vibration pattern of no delay, 1000 ms on and 1000 ms off. startVibrateAndRing repeats it
     * from index 0 until cancel is called.
     */
    public static final long[] VIBRATE_PATTERN = {0, 1000, 1000};
    private MediaPlayer ringtonePlayer;
    private Context context;

    private ActionListSheet actionSheet;

    /**
     * Last state published to the listener. It starts at 0.
     */
    private int callState = 0;

    private CallingController() {
        // The context is captured once, when the singleton is created, and is then used for the
        // vibrator, the ringtone and the broadcasts.
        context = CydedexApp.currentContext();
    }

    public static CallingController getInstance() {
        // Double-checked creation under the class lock, so concurrent first calls build only one
        // instance.
        if (instance == null) {
            synchronized (CallingController.class) {
                if (instance == null) {
                    instance = new CallingController();
                }
            }
        }
        return instance;
    }

    public void acceptCall() {
        log("acceptCall()");
        // The state is published before the ringing stops and the engine answers. Only the timeout
        // timer is cancelled, and the engine stays open for the call.
        updateCallState(2);

        stopVibrateAndRing();
        if (callingEngine != null) {
            callingEngine.answerCall();
        }
        clearTimer();
    }

    public void refuseCall() {
        log("refuseCall()");
        updateCallState(4);
        stopVibrateAndRing();
        if (callingEngine != null) {
            callingEngine.refuseCall();
        }
        // Refusing also broadcasts the stop action and releases both the engine and the timer
        // through stopCalling.
        stopCalling();
    }

    public void hangUp() {
        log("hangUp()");
        updateCallState(4);
        if (callingEngine != null) {
            callingEngine.hangUp();
        }
        // Releases only the engine. It does not broadcast the stop action, cancel the timer or
        // stop the ringing.
        clearEngine();
    }


    /**
     * 保存响铃未及时接听的通话为“未接来电”
     */
    public void saveMissedCallAlarm() {
        // Stores a new PushAlarmInfo of type 10 under a single preference key, replacing any
        // earlier value, then ends ringing and calling as a refusal does.
        PushAlarmInfo alarmInfo = new PushAlarmInfo();
        alarmInfo.alarm_type = 10;
        UserPrefs.putString("key_alarm_info", alarmInfo.toString());
        stopVibrateAndRing();
        stopCalling();
    }


    /**
     * 发送语音消息给设备
     *
     * @param pos 语音消息索引值
     */
    public void sendVoiceMessage(int pos) {
        // Indexes past the end of the list are ignored. voiceMessages must be non-null here, which
        // holds when the sheet built its indexes from it.
        if (pos < voiceMessages.size()) {
            VoiceMessage msg = voiceMessages.get(pos);
            if (callingEngine != null) {
                callingEngine.playVoice(msg.id);
            }
            // State 3 is published even when no engine exists and nothing was played.
            updateCallState(3);
        }
    }


    /**
     * 显示语音留言列表
     *
     * @param activity 当前界面
     * @param fm       用于显示列表的FragmentManager
     */
    public void showVoiceMessageSheet(Activity activity, FragmentManager fm) {
        Logger.trace();
        // There are three outcomes. A successful, non-empty list opens a sheet of message names
        // whose tapped index goes back to sendVoiceMessage. A successful, empty list shows a
        // popup. Any other result code shows nothing.
        if (ErrorCodes.isSuccessCode(lastResultCode) && !TextUtil.isListEmpty(voiceMessages)) {
            String[] items = new String[voiceMessages.size()];
            for (int i = 0; i < voiceMessages.size(); i++) {
                items[i] = voiceMessages.get(i).name;
            }
            actionSheet = new ActionListSheet.Builder(activity, fm)
                    .setListener(new ActionListSheet.ActionSheetListener() {
                        @Override
                        public void onOtherButtonClick(int index) {
                            sendVoiceMessage(index);
                        }

                        @Override
                        public void onDismiss(boolean isCancel) {
                        }
                    }).setCancelableOnTouchOutside(true).setOtherButtonTitles(items).show();
        } else if (ErrorCodes.isSuccessCode(lastResultCode) && TextUtil.isListEmpty(voiceMessages)) {
            NoVoiceMsgPopupWnd noVoiceMsgWnd = new NoVoiceMsgPopupWnd(activity, activity.getWindow().getDecorView());
            noVoiceMsgWnd.show();
        }
    }

    public void updateCallState(int callState) {
        log("updateCallState() -- callState = " + callState);
        this.callState = callState;
        if (callStateListener != null) {
            callStateListener.onCallStateChanged(this.callState);
        }
    }

    public boolean startVibrateAndRing() {
        log("startVibrateAndRing()");
        boolean started = false;

        // bit 2: vibrate, bit 1: ring
        int alertAction = UserPrefs.getInt("notification_alert_action", -1);
        // Bit 2 starts looped vibration and bit 1 starts a looped ringtone, so 3 does both and 0
        // does neither. The default of -1 has every bit set, so both start when the preference was
        // never saved. The null checks keep repeated calls from restarting either one.
        if (vibrator == null && (alertAction & 2) != 0) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }

        if (ringtonePlayer == null && (alertAction & 1) != 0) {
            try {
                ringtonePlayer = MediaPlayer.create(context, R.raw.sound_calling);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.start();
                // Only a started ringtone makes the method return true. Vibration alone returns
                // false.
                started = true;
            } catch (IllegalStateException e) {
                log("error of startVibrateAndRing()");
            }
        }
        return started;
    }

    public void stopVibrateAndRing() {
        log("stopVibrateAndRing()");

        // Clearing both fields lets a later startVibrateAndRing start them again.
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

    }

    public int getCallState() {
        return callState;
    }

    public void setCallStateListener(CallStateListener listener) {
        log("setCallStateListener()");
        callStateListener = listener;
        // The new listener hears the current state right away. Only one listener is held, so
        // setting another replaces the first, and the argument must be non-null.
        callStateListener.onCallStateChanged(callState);
    }

    public void removeCallStateListener(CallStateListener listener) {
        // Removes the listener only if it is the one currently held, so an old listener cannot
        // clear a newer one.
        if (callStateListener != null) {
            if (callStateListener == listener) {
                callStateListener = null;
            }
        }
    }

    private void log(String text) {
        Logger.info("CameraCallController -- " + text);
    }

    public void initData() {
        log("initData()");
        initCallingEngine();
        fetchVoiceMessages();
        if (timer == null) {
            timer = new TimerScheduler();
            // Fires every 30,000 ms, and each tick publishes state 5. Only clearTimer stops it.
            timer.scheduleRepeating(new CallingTimeoutListener(1), 30 * 1000);
        }
    }

    public void stopCalling() {
        log("stopCalling()");
        // Announces the end of the call through a broadcast before the engine and the timer are
        // released.
        Intent intent = new Intent(BrandConfig.callingStoppedAction);
        context.sendBroadcast(intent);
        clear();
    }

    private void clear() {
        log("clear()");
        clearEngine();
        clearTimer();
    }

    private void clearEngine() {
        log("clearEngine()");
        if (callingEngine != null) {
            callingEngine.release();
            callingEngine = null;
        }
    }

    private void clearTimer() {
        log("clearTimer()");
        if (timer != null) {
            timer.cancelAll();
            timer = null;
        }
    }

    public static void release() {
        if (instance != null) {
            instance = null;
        }
    }

    public interface CallStateListener {
        void onCallStateChanged(int callState);
    }

    private class CallingTimeoutListener implements TimerScheduler.TimerListener {

        private int timerEvent;

        public CallingTimeoutListener(int timerEvent) {
            this.timerEvent = timerEvent;
        }

        @Override
        public void onTimer(int count) {
            // Only event 1 is handled, and the tick count is not used.
            switch (timerEvent) {
                case 1:
                    updateCallState(5);
                    break;
            }

        }

    }

    public void setDeviceItem(DeviceItem item) {
        this.deviceItem = item;
    }

    private void fetchVoiceMessages() {
        log("getVoiceMsgList()");
        if (voiceMessages == null) {
            // Reads deviceItem.physical_id, so setDeviceItem must run first. The reply always sets
            // lastResultCode but stores the list only on success.
            VoiceMessageRequest.queryVoiceMessages(deviceItem.physical_id, new HttpCallbacks.ModelListCallback<VoiceMessage>() {
                @Override
                public void onResult(int result_code, List<VoiceMessage> result) {
                    lastResultCode = result_code;
                    if (ErrorCodes.isSuccessCode(result_code))
                        voiceMessages = result;
                }
            });
        }
    }

    private void initCallingEngine() {
        log("initCallingEngine()");

        if (callingEngine == null) {
            // start creates the handle synchronously. The callback given here ignores every
            // notification.
            callingEngine = new CallingEngine(deviceItem.physical_id);
            callingEngine.start(new TransferCallback() {
                @Override
                public void onProgress(int mediaType, int offset) {

                }

                @Override
                public void onMessage(int nMsgId, String strMsg) {

                }

                @Override
                public void onComplete(int retId, boolean result, String nErrorId) {

                }
            });
        }

    }

    /**
     * Wraps one native device handle, where -1 means no handle. Every call forwarded to the native
     * side is skipped while the handle is -1. Of the ChannelObserver callbacks, only channel
     * events are acted on.
     */
    private class CallingEngine implements ChannelObserver {


        /**
         * 与设备通讯的句柄
         */
        protected int handle = -1;

        /**
         * 回调
         */
        protected TransferCallback callback = null;

        /**
         * 设备唯一id
         */
        protected final String physicalId;


        /**
         * 事件通知的消息处理
         */
        @SuppressLint("HandlerLeak")
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 carries the event code in arg1 and the data string in obj. The code
                // indexes ZEventCode.values(), so it must fall within the enum's range.
                switch (msg.what) {
                    case 1:
                        String result = (String) msg.obj;
                        int nEventCode = msg.arg1;
                        ZEventCode eCode = ZEventCode.values()[nEventCode];
                        handleEvent(eCode, result);
                        break;
                }

            }
        };


        public CallingEngine(String physicalId) {
            this.physicalId = physicalId;
        }

        /**
         * 创建句柄并通知回调
         */
        public void start(TransferCallback callback) {
            this.callback = callback;
            // createHandle returns -1 on failure. start then reports this as onComplete(0, false,
            // "").
            handle = createHandle();
            if (null != this.callback) {
                this.callback.onComplete(0, handle != -1, "");
            }
        }

        /**
         * 释放资源
         */
        public void release() {
            destroyHandle();
        }


        public void playVoice(String strMessageId) {
            if (handle != -1) {
                ClientCore.PlayVoice(handle, strMessageId);
            }
        }

        public void answerCall() {
            if (handle != -1) {
                ClientCore.AnswerCall(handle);
            }
        }

        public void refuseCall() {
            if (handle != -1) {
                ClientCore.RefuseCall(handle);
            }
        }

        public void hangUp() {
            if (handle != -1) {
                ClientCore.HangUp(handle);
            }
        }


        /**
         * 创建和设备通讯的句柄
         *
         * @return 句柄，-1表示失败
         */
        protected int createHandle() {
            // The platform flag is 0 for new-platform devices and 1 otherwise. This engine is
            // registered as the observer that receives channel events.
            return ClientCore.CreateDeviceHandle(deviceItem.isNewPlatformDevice() ? 0 : 1, physicalId, 0, this, 0, 0);
        }

        /**
         * 销毁句柄
         */
        protected void destroyHandle() {
            // Resetting the handle to -1 makes a second release do nothing on the native side. The
            // callback hears onComplete(1, true, "") only when a handle was actually destroyed.
            if (handle != -1) {
                ClientCore.DestroyHandle(handle);
                handle = -1;
                if (null != callback) {
                    callback.onComplete(1, true, "");
                }
            }

            if (handler != null) {
                // Drops queued events so handleEvent does not run after release.
                handler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * 处理设备事件
         */
        protected void handleEvent(ZEventCode eCode, String strData) {

            // Answer results report onComplete code 5, refuse results code 6, hang-up success code
            // 6 and hang-up failure code 7. On failure, the "reason" field of the event JSON
            // becomes the error text. Any other event is ignored.
            switch (eCode) {
                case Z_ANSWER_CALL_OK:
                    if (null != callback) {
                        callback.onComplete(5, true, "");
                    }
                    break;
                case Z_ANSWER_CALL_FAILED: {
                    if (null != callback) {
                        String strErrorString = JsonUtils.getJsonString(strData, "reason");
                        callback.onComplete(5, false, strErrorString);
                    }
                }
                break;

                case Z_REFUSE_CALL_OK:
                    if (null != callback) {
                        callback.onComplete(6, true, "");
                    }
                    break;
                case Z_REFUSE_CALL_FAILED: {
                    if (null != callback) {
                        String strErrorString = JsonUtils.getJsonString(strData, "reason");
                        callback.onComplete(6, false, strErrorString);
                    }
                }
                break;
                case Z_HANGUP_OK:
                    if (null != callback) {
                        callback.onComplete(6, true, "");
                    }
                    break;
                case Z_HANGUP_FAILED: {
                    if (null != callback) {
                        String strErrorString = JsonUtils.getJsonString(strData, "reason");
                        callback.onComplete(7, false, strErrorString);
                    }
                }
                break;
            }
        }

        // ======================= 回调函数 start ===============================================

        @Override
        public void OnRawData(byte[] data, int nOffset, int nSize) {
            // nothing to do
        }

        @Override
        public void OnVideoData(byte[] data, byte[] uv, byte[] pUData, int nWidth, int nHeight, int offset) {
            // nothing to do
        }

        @Override
        public void OnRGBData(int[] rgb, int nWidth, int nHeight, int nTimestamp) {
            // nothing to do
        }

        @Override
        public void OnAudioData(byte[] pcm, int nSize) {
            // nothing to do
        }

        @Override
        public void OnAbsoluteTime(int nTime) {
            // nothing to do
        }

        @Override
        public void OnChannelEvent(int nEventCode, String strData, int handle) {
            // Events are posted to the handler instead of being handled inline, so they are
            // processed in arrival order on the handler's thread.
            Message msg = handler.obtainMessage(1, strData);
            msg.arg1 = nEventCode;
            handler.sendMessage(msg);
        }
        // ======================= 回调函数 end ===============================================
    }
}

/*
 * Abstract base for a native-backed video channel. Subclasses create the native handle for a
 * stream type and supply error and stream hooks, while this class tracks play, audio and record
 * state and relays results to a TransferListener. Commands such as pause, openSound or startRecord
 * check the current state, call ClientCore with the handle, move to an intermediate state and
 * report it through onProgress. The matching native event then completes the transition in
 * handleEvent. Channel events are reposted to eventHandler, whereas decoded video and audio
 * callbacks go to the listener on the calling thread, and a static registry maps live handles to
 * their players.
 */
package com.cydedex.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.draralia.ChannelObserver;
import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.transfer.TransferListener;

import java.io.Serializable;
import java.util.HashMap;

/***************************************
 * 视频播放的基类。<br>
 * 
 * 封装并扩展底层的视频播放器。<br>
 * 
 * 开始，暂停，恢复，关闭<br>
 * 声音控制，录像控制<br>
 **************************************/
@SuppressLint("HandlerLeak")
public abstract class VideoPlayer implements ConnectionClassManager.ConnectionClassStateChangeListener, ChannelObserver {
    // play state definition
    public static final int IDLE_PLAY = 0;
    /**
     * BUFFER_PLAY is entered from START_PLAY by a start-OK event or a raw or YUV frame; pause acts
     * only in BUFFER_PLAY and resume only in PAUSE_PLAY.
     */
    public static final int START_PLAY = 1;
    public static final int STOP_PLAY = 2;
    public static final int BUFFER_PLAY = 3;
    public static final int PAUSE_PLAY = 4;
    public static final int PAUSING_PLAY = 5;
    public static final int RESUME_PLAY = 6;

    /**
     * Settings for configureStream; the defaults are the normal stream type and a 25 000 ms
     * timeout.
     */
    static class StreamParams implements Serializable {
        private static final long serialVersionUID = 1L;
        /** 流类型 */
        public int streamType = STREAM_NORMAL;
        /** 超时时间 */
        public int timeout = 25 * 1000;

        public StreamParams() {}

        public StreamParams(int streamType) {
            this.streamType = streamType;
        }
    }

    // audio state definition
    public static final int AUDIO_CLOSED = 0;
    /**
     * Audio moves CLOSED to OPENING to OPENED through openSound and the open-OK event, and OPENED
     * to CLOSING to CLOSED through closeSound and close-OK; a failed open returns to CLOSED.
     */
    public static final int AUDIO_OPENING = 1;
    public static final int AUDIO_CLOSING = 2;
    public static final int AUDIO_OPENED = 3;

    // record state definition
    public static final int RECORD_STOPED = 0;
    /**
     * Recording goes STOPED to STARTING to STARTED through startRecord and start-OK, and
     * stopRecord moves STARTED to STOPING. The record OK, failed and broken events set STOPED from
     * any state.
     */
    public static final int RECORD_STARTING = 1;
    public static final int RECORD_STOPING = 2;
    public static final int RECORD_STARTED = 3;

    // callback code definition: onComplete
    private static final int TRANS_CALLBACK_PLAY_START_OK = 1;
    /**
     * These codes belong to onComplete; onProgress and onMessage use their own numbering, so 1
     * means play started, play state or play broken depending on which method receives it.
     */
    private static final int TRANS_CALLBACK_PLAY_STOP_OK = 2;
    private static final int TRANS_CALLBACK_AUDIO_OPEN_OK = 6;
    private static final int TRANS_CALLBACK_AUDIO_CLOSE_OK = 7;
    private static final int TRANS_CALLBACK_ENCODING_OK = 13;
    private static final int TRANS_CALLBACK_ENCODING_FINISH = 14;
    private static final int TRANS_CALLBACK_CREATE_HANDLE_OK = 15;
    private static final int TRANS_CALLBACK_SHOW_UI = 16;
    private static final int TRANS_CALLBACK_DESTROY_HANDLE_OK = 17;
    // callback code definition: onProgress
    private static final int TRANS_CALLBACK_PLAY_STATE = 1;
    private static final int TRANS_CALLBACK_AUDIO_STATE = 2;
    private static final int TRANS_CALLBACK_RECORD_STATE = 16;
    // callback code definition: onMessage
    private static final int TRANS_CALLBACK_PLAY_BROKEN = 1;
    private static final int TRANS_CALLBACK_PLAY_FINISH = 2;
    private static final int TRANS_CALLBACK_ENCODING_BROKEN = 3;

    /**
     * These strings are passed as the third onComplete argument for handle creation, handle
     * destruction and the first-frame notice.
     */
    private static final String METHOD_FROM_VP_CREATE_HANDLE = "j_create_device_handle";
    private static final String METHOD_FROM_VP_DESTROY_HANDLE = "j_from_VideoPlayer_onDestroy";
    private static final String METHOD_FROM_NATIVE_FIRST_FRAME = "j_receive_first_video_frame";

    // handle message definition
    private static final int MSG_CHANNEL_EVENT = 1;
    /**
     * Posted once per playback session when the first YUV frame arrives, so the show-UI completion
     * reaches the listener on eventHandler's thread.
     */
    private static final int MSG_HASDATA_IND = 2;
    /**
     * Shared by all instances, the map gets an entry only when createHandle returns something
     * other than -1, and cleanup removes it.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, VideoPlayer> playerRegistry = new HashMap<Integer, VideoPlayer>();
    // stream type definition
    public static final int STREAM_NORMAL = 0; // normal stream type

    /**
     * A value of -1 means no native handle; every command except stop checks it before calling
     * ClientCore.
     */
    protected int handle = -1;
    /**
     * Holds the last frame size reported to the listener. A change triggers onError with the new
     * size, and destroy-OK resets both to 0, so the next frame reports its size again.
     */
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected int playState = IDLE_PLAY;
    protected int audioState = AUDIO_CLOSED;
    private int recordState = RECORD_STOPED;
    //在播放中用于保存当前连接方式
    protected int connType = -1;
    /**
     * Set by setObserver or initWithHandle and cleared by the destroy-OK event; after that, frames
     * and events are no longer forwarded.
     */
    protected TransferListener callback = null;
    //标记是否已收到第一帧数据
    protected boolean firstFrameReceived = false;

    //前端带宽检测相关变量
    private DeviceBandwidthSampler bandwidthSampler;
    /**
     * Obtained on handle creation; this player registers as the manager's quality listener and is
     * removed in cleanup.
     */
    private ConnectionClassManager connectionManager;

    private long lastSampleTime = 0;
    private double lastBandwidth = 0;

    public void putAudioState(Bundle bundle) {
        bundle.putInt("audio_state", audioState);
    }

    public void addExtras(Bundle bundle) {
        // do nothing here
    }

    /**
     * Same as initWithHandle with STREAM_NORMAL: creates the handle, registers for quality
     * changes, records the player under a valid handle, then sends the create-handle completion.
     */
    public void setObserver(TransferListener callback) {
        Logger.logCall();
        this.callback = callback;
        handle = createHandle(STREAM_NORMAL);
        connectionManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();
        connectionManager.register(this);
        if (handle != -1) {
            playerRegistry.put(handle, this);
        }
        if (this.callback != null) {
            this.callback.onComplete(TRANS_CALLBACK_CREATE_HANDLE_OK, true, METHOD_FROM_VP_CREATE_HANDLE);
        }
    }

    /**
     * The given stream type goes to the subclass's createHandle; the registry entry is skipped
     * when it returns -1.
     */
    public void initWithHandle(TransferListener callback, int streamType) {
        Logger.logCall();
        this.callback = callback;
        handle = createHandle(streamType);
        connectionManager = ConnectionClassManager.getInstance();
        bandwidthSampler = DeviceBandwidthSampler.getInstance();
        connectionManager.register(this);
        if (handle != -1) {
            playerRegistry.put(handle, this);
        }
        if(this.callback != null){
            this.callback.onComplete(TRANS_CALLBACK_CREATE_HANDLE_OK, true, METHOD_FROM_VP_CREATE_HANDLE);
        }
    }

    public void destroy() {
        cleanup();
    }

    /**
     * Recording and playback are stopped while handle is still set, since stopRecord does nothing
     * once handle is -1. The handle is then destroyed, unregistered and reset, and messages
     * already queued on eventHandler are dropped.
     */
    protected void cleanup() {
        if (connectionManager != null) {
            connectionManager.remove(this);
        }
        stopRecord();
        stop();
        if (handle != -1) {
            ClientCore.DestroyHandle(handle);
            playerRegistry.remove(handle);
            handle = -1;
            if (callback != null) {
                callback.onComplete(TRANS_CALLBACK_DESTROY_HANDLE_OK, false, METHOD_FROM_VP_DESTROY_HANDLE);
            }
        }
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Does not use this player's handle; the first argument is 1 when vaapi is true, otherwise 0.
     */
    public void setDecodeMode(boolean vaapi, int frameBase) {
        ClientCore.SetDecodeMode(vaapi ? 1 : 0, frameBase);
    }

    /**
     * A return of -1 is treated as no handle: the player is not registered and the guarded
     * commands do nothing.
     */
    protected abstract int createHandle(int streamType);

    /**
     * 处理开始播放失败，由子类实现。
     * 
     * @param event
     * @param data
     */
    protected abstract void onPlayError(ZEventCode event, String data);

    protected abstract void configureStream(StreamParams stream);

    /**
     * Acts only while buffering; PAUSING_PLAY is set and reported before the core confirms.
     */
    public void pause() {
        if (handle != -1 && playState == BUFFER_PLAY) {
            playState = PAUSING_PLAY;
            ClientCore.PausePlay(handle);
            if (callback != null) {
                callback.onProgress(TRANS_CALLBACK_PLAY_STATE, playState);
            }
        }
    }

    /**
     * Acts only from PAUSE_PLAY; RESUME_PLAY is reported through onProgress right after the core
     * call, without waiting for a confirming event.
     */
    public void resume() {
        if (handle != -1 && playState == PAUSE_PLAY) {
            playState = RESUME_PLAY;
            ClientCore.ResumePlay(handle);
            if (callback != null) {
                callback.onProgress(TRANS_CALLBACK_PLAY_STATE, playState);
            }
        }
    }

    /**
     * Runs in every state: it always calls StopPlay, sets STOP_PLAY and reports it, which is the
     * state Z_STOP_PLAY_OK needs before it moves to IDLE_PLAY.
     */
    public void stop() {
        ClientCore.StopPlay(handle);
        playState = STOP_PLAY;
        if (callback != null) {
            callback.onProgress(TRANS_CALLBACK_PLAY_STATE, playState);
        }
    }

    /**
     * Allowed only while buffering with audio fully closed, so a second call during OPENING is
     * ignored until the open-OK or open-failed event.
     */
    public void openSound() {
        if (handle != -1 && playState == BUFFER_PLAY && audioState == AUDIO_CLOSED) {
            ClientCore.OpenSound(handle);
            audioState = AUDIO_OPENING;
            if (callback != null) {
                callback.onProgress(TRANS_CALLBACK_AUDIO_STATE, audioState);
            }
        }
    }

    public void closeSound() {
        if (handle != -1 && playState == BUFFER_PLAY && audioState == AUDIO_OPENED) {
            ClientCore.CloseSound(handle);
            audioState = AUDIO_CLOSING;
            if (callback != null) {
                callback.onProgress(TRANS_CALLBACK_AUDIO_STATE, audioState);
            }
        }
    }

    public int getRecordState() {
        return recordState;
    }

    /**
     * Ignored unless the stream is buffering and no recording is starting, running or stopping.
     */
    public void startRecord(String filename) {
        if (handle != -1 && playState == BUFFER_PLAY && recordState == RECORD_STOPED) {
            ClientCore.StartRecord(handle, filename, 0);
            recordState = RECORD_STARTING;
            if (callback != null) {
                callback.onProgress(TRANS_CALLBACK_RECORD_STATE, recordState);
            }
        }
    }

    /**
     * No playState check here, so cleanup can stop a recording in any play state; a recording
     * still STARTING is not stopped.
     */
    public void stopRecord() {
        if (handle != -1 && recordState == RECORD_STARTED) {
            ClientCore.StopRecord(handle);
            recordState = RECORD_STOPING;
            if (callback != null) {
                callback.onProgress(TRANS_CALLBACK_RECORD_STATE, recordState);
            }
        }
    }

    /**
     * 获取当前播放状态。
     */
    public int getPlayState() {
        return playState;
    }

    public int getAudioState() {
        return audioState;
    }

    /**
     * Posts an EventMessage with the raw code before normalizing, so subscribers also see
     * unexpected codes; 0 to 4 pass through, and anything else, e.g. 7, gives -1.
     */
    protected int normalizeConnType(int nCode) {
        Logger.logInfo("连接方式：nCode = " + nCode);
        PermissionEventBus.post(new EventMessage(22, nCode));
        switch (nCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return nCode;
            default:
                return -1;
        }
    }

    /**
     * Completes transitions begun by the command methods and forwards results. Most cases ignore
     * events that do not match the expected state, so stale or repeated native events leave the
     * state alone. It runs on eventHandler's thread before the subclass hooks in handleMessage.
     */
    protected void handleEvent(ZEventCode e, String param) {
        switch (e) {
        case Z_START_PLAY_OK: {// start play ok
            // Start-OK is accepted from START_PLAY or BUFFER_PLAY, because a frame may already
            // have moved the state. A late OK after stop leaves STOP_PLAY unchanged.
            if (playState != START_PLAY && playState != BUFFER_PLAY) {
                break;
            }
            playState = BUFFER_PLAY;
            //当前播放连接方式
            String desc = JsonUtils.getJsonString(param, "desc");
            connType = normalizeConnType(JsonUtils.getJsonInt(param, "conn_type"));
            if (callback != null) {
                callback.onComplete(TRANS_CALLBACK_PLAY_START_OK, true, desc);
            }
            break;
        }
        case Z_START_PLAY_FAILED:// start play failed
            if (playState != START_PLAY && playState != BUFFER_PLAY) {
                break;
            }
            // A failure reuses the start completion code with success false and the JSON reason.
            playState = IDLE_PLAY;
            connType = -1;
            if (callback != null) {
                String reason = JsonUtils.getJsonString(param, "reason");
                callback.onComplete(TRANS_CALLBACK_PLAY_START_OK, false, reason);
            }
            break;
        case Z_PLAY_BROKEN:// play connection broken
            // Only a buffering stream counts as broken. It drops back to START_PLAY, so the next
            // frame callback moves it straight to BUFFER_PLAY again.
            if (playState == BUFFER_PLAY) {
                playState = START_PLAY;
                connType = -1;
                if (callback != null) {
                    String reason = JsonUtils.getJsonString(param, "reason");
                    callback.onMessage(TRANS_CALLBACK_PLAY_BROKEN, reason);
                }
            }
            break;
            // Finish is accepted in any play state.
            case Z_PLAY_FINISH:
                playState = IDLE_PLAY;
                connType = -1;
                if(callback != null){
                    String desc = JsonUtils.getJsonString(param, "desc");
                    callback.onMessage(TRANS_CALLBACK_PLAY_FINISH, desc);
                }
                break;
        case Z_STOP_PLAY_OK:// stop play ok
            // Only completes a stop that set STOP_PLAY; a stop-OK in any other state is ignored.
            if (playState == STOP_PLAY) {
                playState = IDLE_PLAY;
                if (callback != null) {
                    String desc = JsonUtils.getJsonString(param, "desc");
                    callback.onComplete(TRANS_CALLBACK_PLAY_STOP_OK, true, desc);
                }
            }
            break;
        case Z_OPEN_SOUND_OK:// open sound ok
            if (audioState == AUDIO_OPENING) {
                audioState = AUDIO_OPENED;
                if (callback != null) {
                    callback.onComplete(TRANS_CALLBACK_AUDIO_OPEN_OK, true, param);
                }
            }
            break;
        case Z_OPEN_SOUND_FAILED:// open sound failed
            if (audioState == AUDIO_OPENING) {
                audioState = AUDIO_CLOSED;
                if (callback != null) {
                    String reason = JsonUtils.getJsonString(param, "reason");
                    callback.onComplete(TRANS_CALLBACK_AUDIO_OPEN_OK, false, reason);
                }
            }
            break;
        case Z_CLOSE_SOUND_OK:// close sound ok
            if (audioState == AUDIO_CLOSING) {
                audioState = AUDIO_CLOSED;
                if (callback != null) {
                    callback.onComplete(TRANS_CALLBACK_AUDIO_CLOSE_OK, true, param);
                }
            }
            break;
        case Z_START_RECORD_OK:
            if (recordState == RECORD_STARTING) {
                recordState = RECORD_STARTED;
                if (callback != null) {
                    callback.onComplete(TRANS_CALLBACK_ENCODING_OK, true, param);
                }
            }
            break;
        case Z_START_RECORD_FAILED:
            if (recordState == RECORD_STARTING) {
                recordState = RECORD_STOPED;
                if (callback != null) {
                    String reason = JsonUtils.getJsonString(param, "reason");
                    callback.onComplete(TRANS_CALLBACK_ENCODING_OK, false, reason);
                }
            }
            break;
        // The record-end events reset recordState without a state check; RECORD_OK and
        // RECORD_FAILED share the finish code, with success true or false.
        case Z_RECORD_BROKEN:
            recordState = RECORD_STOPED;
            if (callback != null) {
                String reason = JsonUtils.getJsonString(param, "reason");
                callback.onMessage(TRANS_CALLBACK_ENCODING_BROKEN, reason);
            }
            break;
        case Z_RECORD_OK:
            recordState = RECORD_STOPED;
            if (callback != null) {
                String desc = JsonUtils.getJsonString(param, "desc");
                callback.onComplete(TRANS_CALLBACK_ENCODING_FINISH, true, desc);
            }
            break;
        case Z_RECORD_FAILED:
            recordState = RECORD_STOPED;
            if (callback != null) {
                String desc = JsonUtils.getJsonString(param, "desc");
                callback.onComplete(TRANS_CALLBACK_ENCODING_FINISH, false, desc);
            }
            break;
        // Resets all media state and drops the listener right after notifying it, so later frames
        // and events are not forwarded.
        case Z_DESTROY_HANDLE_OK:
            videoWidth = 0;
            videoHeight = 0;
            playState = IDLE_PLAY;
            audioState = AUDIO_CLOSED;
            connType = -1;
            if(callback != null){
                callback.onComplete(TRANS_CALLBACK_DESTROY_HANDLE_OK, true, "");
                callback = null;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void OnRawData(byte[] bytes, int width, int height) {
        // A raw frame counts as proof that playback started, so START_PLAY becomes BUFFER_PLAY
        // before forwarding; frames in any other state are dropped.
        if (playState == START_PLAY) {
            playState = BUFFER_PLAY;
        }
        if (playState == BUFFER_PLAY && callback != null) {
            // 向回调传递在底层解码的数据
            callback.onDataRange(bytes, width, height);
        }
    }

    @Override
    public void OnVideoData(byte[] yData, byte[] uData, byte[] vData, int width, int height, int timeStamp) {
        if (playState == START_PLAY) {
            playState = BUFFER_PLAY;
        }
        if (playState == BUFFER_PLAY && callback != null) {
            // 向回调传递在底层解码的数据
            if (videoWidth != width || videoHeight != height) {
                videoWidth = width;
                videoHeight = height;
                // 视频尺寸变化时通知回调
                callback.onError(width, height);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The notice is posted instead of calling the listener directly, so it arrives on
            // eventHandler's thread; arg1 carries the show-UI code that handleMessage passes to
            // onComplete.
            if (!firstFrameReceived) {
                Logger.logDebug("receive first frame data");
                firstFrameReceived = true;
                Message message = eventHandler.obtainMessage(MSG_HASDATA_IND, METHOD_FROM_NATIVE_FIRST_FRAME);
                message.arg1 = TRANS_CALLBACK_SHOW_UI;
                eventHandler.sendMessage(message);
            }
            callback.onEncryptedData(yData, uData, vData, timeStamp);
        }
    }

    @Override
    public void OnRGBData(int[] argb_data, int width, int height, int timeStamp) {
        // Unlike the YUV path, RGB frames neither promote START_PLAY nor trigger the first-frame
        // notice.
        if (playState == BUFFER_PLAY && callback != null) {
            if (videoWidth != width || videoHeight != height) {
                videoWidth = width;
                videoHeight = height;
                callback.onError(width, height);
            }
            callback.onIndexes(argb_data, timeStamp);
        }
    }

    @Override
    public void OnAudioData(byte[] data, int len) {
        // Audio is forwarded only once the open-OK event has set AUDIO_OPENED, not during OPENING.
        if (playState == BUFFER_PLAY && callback != null && audioState == AUDIO_OPENED) {
            // 超过音频包长度的数据丢弃
            if (len <= 320) {
                callback.onData(data, len);
            }
        }
    }

    @Override
    public void OnAbsoluteTime(int time) {
        // Reading the listener once into a local means a clear of callback between the check and
        // the call cannot turn into a call on null.
        TransferListener cb = callback;
        if (cb != null) {
            cb.onStart(time);
        }
    }

    /**
     * 通道内事件回调，转交事件Handler处理。
     */
    @Override
    public void OnChannelEvent(int nCode, String content, int handle) {
        Logger.logDebug("code = " + nCode + " -- content = " + content);
        // The event code travels in arg1 and the content in obj; the handle argument is not used,
        // because the player already holds its own.
        Message message = eventHandler.obtainMessage(MSG_CHANNEL_EVENT, content);
        message.arg1 = nCode;
        eventHandler.sendMessage(message);
    }

    // handle the event from native
    final Handler eventHandler = new Handler() {

        // The no-argument Handler binds to the Looper of the thread that constructed the player,
        // so that thread must have one, and every channel event and first-frame notice runs there.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHANNEL_EVENT) {
                String content = (String)msg.obj;
                // arg1 is used as an ordinal into ZEventCode.
                ZEventCode event = ZEventCode.values()[msg.arg1];
                handleEvent(event, content);
                switch (event) {
                case Z_START_PLAY_FAILED:
                    // onPlayError runs after handleEvent, so when the failure was accepted the
                    // subclass already sees IDLE_PLAY and connType -1.
                    onPlayError(event, content);
                    firstFrameReceived = false;
                    break;
                case Z_PLAY_BROKEN:
                case Z_PLAY_FINISH:
                case Z_STOP_PLAY_OK:
                case Z_RESUME_PLAY_FAILED: {
                    // These events end or interrupt the stream, so the next frame after a restart
                    // produces a fresh first-frame notice.
                    firstFrameReceived = false;
                    break;
                }
                default:
                    break;
                }
            } else if (msg.what == MSG_HASDATA_IND) {
                String desc = (String)msg.obj;
                callback.onComplete(msg.arg1, true, desc);
            }
            // arg1 is tested whatever msg.what is. For channel events it holds the raw event code,
            // and for the first-frame message it is 16, so only channel events with 24 to 27 start
            // or stop sampling. Stopping also resets the quality manager.
            Logger.logDebug("args = " + msg.arg1);
            // 按事件码启停带宽采样
            if (msg.arg1 == 24) {
                bandwidthSampler.startSampling();
            } else if (msg.arg1 == 25 || msg.arg1 == 26 || msg.arg1 == 27) {
            	bandwidthSampler.stopSampling();
                connectionManager.reset();
            }
        }
    };

    @Override
    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
        // Quality changes are only logged here.
        Logger.logDebug("bandwidthstate:" + bandwidthState.toString());
    }

}

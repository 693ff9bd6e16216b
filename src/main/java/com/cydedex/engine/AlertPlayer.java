/*
 * Plays back the video attached to an alarm through a native alert-play handle. createHandle uses
 * the alarm's local video path when it has one, then creates the handle and applies the alarm's
 * AES key inside a device-load callback. startAlert starts playback from a given time through
 * configureStream. handleEvent maps native events to playState, audioState and callback reports.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.JsonUtils;

/** 报警视频播放类 */
public class AlertPlayer extends VideoPlayer {
    /** 报警信息 */
    private AlarmItem alarmItem;

    /** 播放路径(报警项带本地视频路径时使用该路径) */
    private String videoFilePath = "";

	/**
	 * Set only inside the device callback, so it stays -1 until that callback runs.
	 */
	private int playHandle = -1;
    /** 构造报警视频的播放类 */
    public AlertPlayer(AlarmItem alarm) {
        alarmItem = alarm;
    }

    /** 创建播放句柄 */
    @Override
    protected int createHandle(int streamType) {
        // The alarm's own local path overrides a path set earlier with setVideoFilePath; an empty
        // local path keeps the earlier one.
        if (!TextUtils.isEmpty(alarmItem.locale_video_file_path)) {
            videoFilePath = alarmItem.locale_video_file_path;
        }

        // createHandle returns playHandle as it stands when loadDevice returns, so the result is
        // -1 if onDevice has not run yet.
        DeviceManager.getInstance().loadDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {

            @Override
            public void onDevice(DeviceItem device) {
                if (device != null && device.isExtendValid(24, false)) {
                }
				playHandle = ClientCore.CreateAlertPlayHandle(0, videoFilePath, AlertPlayer.this, 0);

				if (!TextUtils.isEmpty(alarmItem.aes_key)) {
					ClientCore.SetParams(playHandle, String.format("{\"aes_key\":\"%s\"}", alarmItem.aes_key));
				}
			}
        });

        return playHandle;
    }

    /** 播放状态变化时，存取状态到出入的bundle中方法(可以继承复写) */
    @Override
    public void putAudioState(Bundle bundle) {
        // The alarm goes into the bundle under "field_alarm" before the base class adds its own
        // state.
        bundle.putSerializable("field_alarm", alarmItem);
        super.putAudioState(bundle);
    }

    /** 设置自定义视频文件路径 */
    public void setVideoFilePath(String path) {
        // configureStream reads this field on each start, so a path set later still changes what
        // StartAlertPlay opens.
        videoFilePath = path;
    }

    /** 开始播放外层暴露接口 */
    public void startAlert(String starttime) {
        // The call is ignored without a handle, and also unless the player is stopped, idle or
        // paused.
        if (handle != -1 && (playState == STOP_PLAY ||
            playState == IDLE_PLAY || playState == PAUSE_PLAY)) {
            // 配置播放器
            configureStream(new PlaybackParams(starttime));

            // Listeners see START_PLAY before the native Z_START_PLAY_OK confirms it.
            playState = START_PLAY;
            if (callback != null) callback.onProgress(1, playState);
        }
    }

    /** 子类重写具体播放功能 */
    @Override
    protected void configureStream(StreamParams params) {
        PlaybackParams playparams = (PlaybackParams) params;
        ClientCore.StartAlertPlay(handle, videoFilePath, playparams.starttime);
    }

    /** 播放配置参数 */
    class PlaybackParams extends StreamParams {
        private static final long serialVersionUID = 1L;

        /** 开始展示时间点 */
        public String starttime = "";

        /** 构造播放参数 */
        public PlaybackParams(String starttime) {
            this.starttime = starttime;
        }
    }

    /** 子类重写错误返回后的功能处理方法 */
    @Override
    protected void onPlayError(ZEventCode code, String data) {
    }

    /** 处理播放事件回调 */
    @Override
    protected void handleEvent(ZEventCode event, String msg) {
        switch (event) {
            case Z_START_PLAY_OK:
                super.handleEvent(event, msg);
                openSound();
                break;
            case Z_PAUSE_PLAY_OK:
                // The state moves only if a pause was pending; the listener gets result type 3
                // either way.
                if (playState == PAUSING_PLAY)
                    playState = PAUSE_PLAY;
                if (callback != null) callback.onComplete(3, true, msg);

                break;
            case Z_RESUME_PLAY_OK:
                if (playState == RESUME_PLAY)
                    playState = BUFFER_PLAY;
                if (callback != null) callback.onComplete(4, true, msg);
                break;
            // A failed resume falls back to paused and passes on only the "reason" field of the
            // message.
            case Z_RESUME_PLAY_FAILED:
                if (playState == RESUME_PLAY)
                    playState = PAUSE_PLAY;
                if (callback != null) {
                    String reason = JsonUtils.getJsonString(msg, "reason");
                    callback.onComplete(4, false, reason);
                }
                break;
            case Z_PLAY_FINISH:
                // Finishing resets the player to idle with audio closed, which lets startAlert
                // start again.
                playState = IDLE_PLAY;
                audioState = AUDIO_CLOSED;
                if (callback != null) callback.onMessage(2, msg);
                break;
            default:
                super.handleEvent(event, msg);
                break;
        }
    }
}

/*
 * Plays a recorded segment of a device's footage in time-range mode through a device handle.
 * createHandle opens the handle for the device and channel and sets the AES key and the flash_back
 * flag. startTimeRange marks the player as starting and, when a handle exists, configureStream
 * sends the file path, start and end times in seconds and the device's time-zone offset to
 * StartFastCloudPlay2. handleEvent updates playState and audioState from pause, resume and finish
 * events and reports them to the callback.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** 服务器端快进播放V2 */
public class FastCloudNewPlayer extends VideoPlayer {
    /** 设备信息及通道号 */
    private DeviceItem deviceItem;
    private int channel;

    /** 播放mp4路径 */
    private String filePath = "";

    /** 构造服务器端快进播放V2 */
    public FastCloudNewPlayer(DeviceItem device, int channel, String path) {
        deviceItem = device;
        this.channel = channel;
        filePath = path;
    }

    /** 创建播放句柄 */
    @Override
    protected int createHandle(int streamType) {
		// The decoder type is 1 when extend flag 24 is valid on the device, otherwise 0, including
		// when there is no device.
		int decodeType = (deviceItem != null && deviceItem.isExtendValid(24, false)) ? 1 : 0;
        // The first argument is 0 for a missing or new-platform device and 1 otherwise; a null
        // device also passes a null physical id.
        int playHandle = ClientCore.CreateDeviceHandle((deviceItem == null || deviceItem.isNewPlatformDevice()) ? 0 : 1,
                deviceItem == null ? null : deviceItem.physical_id, channel, this,
                5,
				decodeType);

        if (deviceItem != null && !TextUtils.isEmpty(deviceItem.aes_key)) {
            ClientCore.SetParams(playHandle, String.format("{\"aes_key\":\"%s\"}", deviceItem.aes_key));
        }

        // flash_back is set to 1 on every handle, after the optional AES key.
        ClientCore.SetParams(playHandle, String.format("{\"flash_back\":%d}", 1));
        return playHandle;
    }

    /** 播放状态变化时，存取状态到出入的bundle中方法(可以继承复写) */
    @Override
    public void putAudioState(Bundle bundle) {
        super.putAudioState(bundle);
    }

    /** 设置开始播放的条件参数(时间戳) */
    public void startTimeRange(long startTime, long endTime) {
        // 设置播放状态
        playState = START_PLAY;
        // Listeners get START_PLAY even when no handle exists yet and nothing gets configured.
        if (callback != null) callback.onProgress(1, playState);
        // 配置播放器
        if (handle != -1) {
            configureStream(new TimeRangeParams(startTime, endTime));
        }
    }

    /** 开始播放 */
    @Override
    protected void configureStream(StreamParams params) {
        TimeRangeParams timeRangeParams = (TimeRangeParams) params;

        JSONObject json = new JSONObject();
        try {
            // Milliseconds become whole seconds by integer division and are sent as strings; for
            // example, 90500 becomes "90".
            String start_time = timeRangeParams.startTime / 1000 + "";
            String end_time = timeRangeParams.endTime / 1000 + "";
            json.put("file_path", filePath);
            json.put("start_time", start_time);
            json.put("end_time", end_time);
            // The timezone is the device's offset in seconds, or 0 without a device.
            json.put("timezone", deviceItem == null ? 0 : deviceItem.offset_seconds);

            Logger.debug("timeout = " + timeRangeParams.timeout + " -- params = " + json.toString());
            // timeout comes from the inherited StreamParams; a JSONException skips the start
            // entirely.
            ClientCore.StartFastCloudPlay2(handle, timeRangeParams.timeout, json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 时间范围播放配置参数 */
    class TimeRangeParams extends StreamParams {
        private static final long serialVersionUID = 1L;

        /** 开始，结束时间戳为数字 */
        public long startTime, endTime;

        public TimeRangeParams(long start, long end) {
            startTime = start;
            endTime = end;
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
            // Unlike AlertPlayer, this player opens no sound after a successful start.
            case Z_START_PLAY_OK:
                super.handleEvent(event, msg);
                break;
            case Z_PAUSE_PLAY_OK:
                if (playState == PAUSING_PLAY)
                    playState = PAUSE_PLAY;
                if (callback != null) callback.onComplete(3, true, msg);

                break;
            case Z_RESUME_PLAY_OK:
                if (playState == RESUME_PLAY)
                    playState = BUFFER_PLAY;
                if (callback != null) callback.onComplete(4, true, msg);
                break;
            case Z_RESUME_PLAY_FAILED:
                // A failed resume falls back to paused and reports only the "reason" field.
                if (playState == RESUME_PLAY)
                    playState = PAUSE_PLAY;
                if (callback != null) {
                    String reason = JsonUtils.getJsonString(msg, "reason");
                    callback.onComplete(4, false, reason);
                }
                break;
            case Z_PLAY_FINISH:
                // Finishing returns the player to idle with audio closed.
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

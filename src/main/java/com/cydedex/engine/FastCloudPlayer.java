/*
 * Plays a device's recordings from a CVR server in time-range mode through a fast-cloud play
 * handle. createHandle opens the handle on filePath and sets the AES key and the flash_back flag.
 * startTimeRange marks the player as starting, builds the CVR playback URL once and, when a handle
 * exists, hands the URL and times to configureStream, which sends them as JSON to
 * StartFastCloudPlay. handleEvent turns pause, resume and finish events into state changes and
 * callback reports.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.api.CloudRequest;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** 服务器端快进播放 */
public class FastCloudPlayer extends VideoPlayer {

    /** 设备基本信息 */
    private DeviceItem deviceItem;

    /** 通道信息 */
    private int channel;

    /** 播放本地视频路径 */
    private String filePath = "";

    /** 获取cvr的返回地址 */
    private String cvrAddress = null;

    /** 构造服务器端快进播放 */
    public FastCloudPlayer(DeviceItem device, int channel, String data) {
        deviceItem = device;
        this.channel = channel;
        // data is kept as filePath and used only when the handle is created.
        filePath = data;
    }

    /** 创建播放句柄 */
    @Override
    protected int createHandle(int streamType) {
        // Unlike FastCloudNewPlayer, the handle depends only on filePath; deviceItem must be
        // non-null here because its aes_key is read next.
        int playHandle = ClientCore.CreateFastCloudPlayHandle(0, filePath, this, 0);

        if (!TextUtils.isEmpty(deviceItem.aes_key)) {
            ClientCore.SetParams(playHandle, String.format("{\"aes_key\":\"%s\"}", deviceItem.aes_key));
        }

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
        playState = START_PLAY;
        // Listeners see START_PLAY even when no handle exists and nothing gets started.
        if (callback != null) callback.onProgress(1, playState);

        // 获取CVR的访问地址
        if (TextUtils.isEmpty(cvrAddress)) {
            // The URL is built once and cached in cvrAddress for later calls; an empty result is
            // rebuilt on the next call.
            cvrAddress = CloudRequest.buildPlaybackUrl(deviceItem.cvr_addr, deviceItem.physical_id, 0);
        }
        if (handle != -1) {
            configureStream(new ServerTimeRangeParams(cvrAddress, startTime, endTime));
        }
    }

    /** 开始播放 */
    @Override
    protected void configureStream(StreamParams params) {
        // 处理参数
        ServerTimeRangeParams timeRangeParams = (ServerTimeRangeParams) params;
        JSONObject json = new JSONObject();
        try {
            // The millisecond timestamps are formatted as UTC by TimeUtil, unlike the seconds that
            // FastCloudNewPlayer sends.
            String start_time = TimeUtil.formatMillisUtc(timeRangeParams.startTime);
            String end_time = TimeUtil.formatMillisUtc(timeRangeParams.endTime);
            json.put("server_url", timeRangeParams.serverUrl);
            json.put("start_time", start_time);
            json.put("end_time", end_time);
            // encrypt and speed are fixed for every request.
            json.put("encrypt", 1);
            json.put("speed", 2700);

            Logger.debug("timeout = " + timeRangeParams.timeout + " -- params = " + json.toString());
            // On a JSONException nothing is started, and the player stays in START_PLAY.
            ClientCore.StartFastCloudPlay(handle, timeRangeParams.timeout, json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 时间范围播放配置参数 */
    class ServerTimeRangeParams extends StreamParams {
        private static final long serialVersionUID = 1L;
        /** 开始，结束时间戳为数字 */
        public long startTime, endTime;

        /**
         * Holds the CVR URL captured when the params were built.
         */
        public String serverUrl = "";

        public ServerTimeRangeParams(String url, long start, long end) {
            serverUrl = url;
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
            case Z_START_PLAY_OK:
                super.handleEvent(event, msg);
                break;
            case Z_PAUSE_PLAY_OK:
                // The pause state only changes if a pause was pending; result type 3 is reported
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
                // Finishing resets the player to idle with audio closed and reports message type
                // 2.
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

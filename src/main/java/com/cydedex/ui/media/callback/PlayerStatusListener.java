/*
 * Extends TransferCallback with player-side events: raw status codes, player messages by id,
 * configuration changes, device and player switches, playback setup, PlayerStatus updates,
 * visibility changes and a start signal. PlayerStatus lists the states that onStatusUpdate can
 * carry. These run from setup and date changes through playing, pausing and stopping, to offline,
 * camera, wake-up and cloud-record failures, alert show and hide, codec-specific starts, and
 * paired on/off toggles.
 */
package com.cydedex.ui.media.callback;

import android.content.res.Configuration;
import android.os.Message;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.transfer.TransferCallback;
import com.cydedex.ui.media.playback.PlayerFragment;

public interface PlayerStatusListener extends TransferCallback {
    enum PlayerStatus {
        STATUS_INITIAL,
        STATUS_INIT_DATE,
        STATUS_CHANGE_DATE,
        STATUS_REFRESH_DEV_INFO,
        STATUS_UPDATE_DEV_INFO,
        STATUS_START_PLAY,
        STATUS_DO_PLAYING,
        STATUS_DO_WAKE_UP,
        STATUS_PAUSE_PLAYING,
        STATUS_RESUME_PLAYING,
        STATUS_STOP_PLAYING,
        STATUS_PLAY_FINISHED,
        STATUS_DRAG_TIME,
        STATUS_CHANGE_STREAM,
        STATUS_OFFLINE,
        STATUS_PERMISSION_LIMITED,
        STATUS_CAMERA_OFF,
        STATUS_CAMERA_OPENING,
        STATUS_CAMERA_OPEN_FAILED,
        STATUS_CONNECTION_BROKEN,
        STATUS_CONNECTED_TIME_OUT,
        STATUS_PLAY_FAILED,
        STATUS_WAKE_UP_FAILED,
        STATUS_SLEEP,
        STATUS_RECORD_BROKEN,
        STATUS_NO_RECORD,
        STATUS_GET_RECORD_FAILED,
        STATUS_NOT_SUB_CLOUD_SERVICE,
        STATUS_SUB_CLOUD_SERVICE_EXPIRED,
        STATUS_NO_RECORD_CLOUD,
        STATUS_NO_RECORD_CLOUD_NOW,
        STATUS_NETWORK_UNAVAILABLE,
        STATUS_SHOW_ALERT_VIEW,
        STATUS_HIDE_ALERT_VIEW,
        STATUS_START_PLAY_H264,
        STATUS_START_PLAY_H265,
        STATUS_START_CRUISE_ON,
        STATUS_START_CRUISE_OFF,
        STATUS_START_CRUISE_TRACE_ON,
        STATUS_START_CRUISE_TRACE_OFF,
        STATUS_START_CRUISE_PRIVATE_OFF,
        STATUS_START_CRUISE_PRIVATE_ON,
        STATUS_ALARM_ON,
        STATUS_ALARM_OFF,
        STATUS_PET_ON,
        STATUS_PET_OFF,
    }

    void onStatusCode(int status_code);

    void onPlayerMessage(int msg_id, Message msg);

    void onScreenConfigChanged(Configuration newConfig);

    void onDeviceChanged(DeviceItem item);

    void onPlayerChanged(DevicePlayer player);

    /**
     * Delivers the PlayerFragment, its DevicePlayer and a PlayerMessageListener together in one
     * call.
     */
    void onPlaybackSetup(PlayerFragment fragment, DevicePlayer player, PlayerMessageListener callback);

    /**
     * PlayerCallback.onPlayerStatusChanged carries the same enum, with a slot position added.
     */
    void onStatusUpdate(PlayerStatus status);

    void onVisibilityChanged(int vis);

    void onStart();
}

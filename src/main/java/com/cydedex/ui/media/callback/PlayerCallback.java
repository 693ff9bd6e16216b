/*
 * Event callbacks for a player slot: status, progress by type and time, play results with a
 * description, an attached DevicePlayer, PlayerStatus changes, and record or stream changes.
 */
package com.cydedex.ui.media.callback;

import com.cydedex.engine.DevicePlayer;

/**
 * Every method takes the slot position as its first argument.
 */
public interface PlayerCallback {

    void onStatusChanged(int position);

    void onProgressChanged(int position, int type, int time);

    void onPlayResult(int position, int type, boolean result, String desc);

    void onPlayerAttached(int position, DevicePlayer player);

    void onPlayerStatusChanged(int position, PlayerStatusListener.PlayerStatus status);

    void onRecordChanged(int position);

    void onStreamChanged(int position);
}

package com.cydedex.ui.media.callback;

import com.cydedex.engine.DevicePlayer;

/**
 * Apart from onStatusChanged, every method takes associationType as its first argument.
 */
public interface PlayerCallback {

    void onStatusChanged(int visibility);

    void onProgressChanged(int associationType, int type, int time);

    void onPlayResult(int associationType, int objectId, boolean erroCode, String desc);

    void onPlayerAttached(int associationType, DevicePlayer player);

    void onPlayerStatusChanged(int associationType, PlayerStatusListener.PlayerStatus status);

    void onRecordChanged(int associationType);

    void onStreamChanged(int associationType);
}

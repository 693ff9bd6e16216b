/*
 * Relays each PlayerStatusListener callback to every registered listener in the order the
 * listeners were added, so one source can feed several observers. Besides forwarding, it remembers
 * the last status passed to onStatusUpdate and returns it from getStatus. Several callbacks are
 * also logged before they are forwarded. release empties and drops the list, after which
 * dispatching does nothing.
 */
package com.cydedex.ui.media.view;

import android.content.res.Configuration;
import android.os.Message;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.util.ArrayList;
import java.util.List;

public class MediaEventDispatcher implements PlayerStatusListener {

    /**
     * Holds STATUS_INITIAL until the first onStatusUpdate and is overwritten by each later one.
     */
    private PlayerStatusListener.PlayerStatus status = PlayerStatusListener.PlayerStatus.STATUS_INITIAL;
    /**
     * Duplicates are kept, so a listener added twice receives each event twice. The list becomes
     * null after release.
     */
    private List<PlayerStatusListener> listeners = new ArrayList<PlayerStatusListener>();

    /**
     * Null listeners are ignored. This must not be called after release, because the list is then
     * null.
     */
    public void addListener(PlayerStatusListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void onPlaybackSetup(PlayerFragment player, DevicePlayer provider, PlayerMessageListener msgListener) {
        // The null check means events arriving after release are dropped silently. The same guard
        // precedes every forwarding loop in this class.
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onPlaybackSetup(player, provider, msgListener);
            }
        }
    }

    @Override
    public void onStatusUpdate(PlayerStatus status) {
        Logger.debug("status = " + status);
        // The status is stored before forwarding, so a listener that calls getStatus during the
        // callback already sees the new value.
        this.status = status;
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onStatusUpdate(status);
            }
        }
    }

    @Override
    public void onStatusCode(int code) {
        Logger.debug("call state = " + code);
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onStatusCode(code);
            }
        }
    }

    @Override
    public void onScreenConfigChanged(Configuration newConfig) {
        Logger.debug("newConfig.orientation = " + newConfig.orientation);
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onScreenConfigChanged(newConfig);
            }
        }
    }

    /**
     * Clears before nulling, so listeners held elsewhere through this list are no longer reached
     * from it.
     */
    public void release() {
        if (listeners != null && listeners.size() > 0) {
            listeners.clear();
        }
        listeners = null;
    }

    @Override
    public void onComplete(int seq, boolean bError, String content) {
        Logger.debug("code = " + seq);
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onComplete(seq, bError, content);
            }
        }
    }

    @Override
    public void onMessage(int code, String content) {
        Logger.debug("code = " + code + " -- content = " + content);
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onMessage(code, content);
            }
        }
    }

    @Override
    public void onProgress(int percent, int speed) {
        Logger.debug("flag = " + percent + " -- state = " + speed);
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onProgress(percent, speed);
            }
        }
    }

    @Override
    public void onPlayerChanged(DevicePlayer newPlayer) {
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onPlayerChanged(newPlayer);
            }
        }
    }

    @Override
    public void onDeviceChanged(DeviceItem newItem) {
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onDeviceChanged(newItem);
            }
        }
    }

    @Override
    public void onStart() {
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onStart();
            }
        }
    }

    @Override
    public void onPlayerMessage(int index, Message msg) {
        Logger.debug("itemType = " + index);
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onPlayerMessage(index, msg);
            }
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        Logger.debug("selectedChannel = " + visibility);
        if (listeners != null && listeners.size() > 0) {
            for (PlayerStatusListener item : listeners) {
                item.onVisibilityChanged(visibility);
            }
        }
    }

    /**
     * Still returns the last status after release, because release does not touch this field.
     */
    public PlayerStatus getStatus() {
        return status;
    }
}

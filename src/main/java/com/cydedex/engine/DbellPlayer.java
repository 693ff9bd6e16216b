/*
 * Device player for a video doorbell that, unless disabled, opens the sound once on the first
 * successful start and reports AUDIO_OPENING as progress type 2.
 */
package com.cydedex.engine;

import com.draralia.ClientCore;
import com.draralia.ZEventCode;
import com.cydedex.data.device.DeviceItem;

/** 可视门铃播放器 */
public class DbellPlayer extends DevicePlayer {
    /** 是否尚未自动打开声音 */
    protected boolean soundPending = true;
    /** 是否自动播放声音 */
    protected boolean soundEnabled = true;

    /** 可视门铃视频播放器 */
    public DbellPlayer(DeviceItem device) {
        this(device, 0);
    }

    /** 构造可视门铃视频播放器 */
    public DbellPlayer(DeviceItem device, int type) {
        super(device, type);
    }

    /** 是否打开声音 */
    public void setSoundEnabled(boolean enabled) {
        // This is checked at each start until sound has been opened once. Disabling it keeps
        // soundPending true, so a later start can still open the sound.
        soundEnabled = enabled;
    }

    /** 处理播放事件回调 */
    @Override
    protected void handleEvent(ZEventCode event, String msg) {
        switch (event) {
            case Z_START_PLAY_OK:
                super.handleEvent(event, msg);
                // The base handling runs first. Nothing here sets soundPending back, so sound is
                // opened at most once.
                if (soundPending && soundEnabled) {
                    soundPending = false;
                    ClientCore.OpenSound(handle);
                    audioState = AUDIO_OPENING;

                    if (callback != null) callback.onProgress(2, audioState);
                }
                break;
            default:
                super.handleEvent(event, msg);
                break;
        }
    }
}

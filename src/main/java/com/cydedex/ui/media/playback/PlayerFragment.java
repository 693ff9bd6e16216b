/*
 * Provides the shared base for player screens. It holds the DeviceItem read from the "device_item"
 * argument and a selected channelIndex, resolves the effective device for group, NVR and hub
 * setups, and answers capability questions from that device. Player switching goes through
 * doAdjustPlayer, which destroys the current DevicePlayer and builds a new one from a bundle
 * carrying its audio state, play type and channel. An OrientationLock sensor listener, created in
 * onStart while autoPlay is true and disabled in onStop, rotates the activity, and back or home in
 * landscape toggles it. A lazily created TimerScheduler runs repeating and one-shot timer tasks
 * and is dropped when the view is destroyed.
 */
package com.cydedex.ui.media.playback;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.OrientationEventListener;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.util.TimerScheduler.TimerListener;

public abstract class PlayerFragment extends BaseMediaFragment implements TimerListener {

    /**
     * Wraps a MediaItem whose second constructor argument is always 1, with the video path set
     * separately; the thumbnail starts null.
     */
    public static class MediaRecord {

        public Bitmap thumbnail = null;

        public MediaItem mediaItem = null;

        public MediaRecord(String uri, String video, String time, String deviceId, int type, int snap_id, String interval_id) {
            mediaItem = new MediaItem(uri, 1, time, deviceId, type, snap_id, interval_id);
            mediaItem.setVideo(video);
        }

        public MediaRecord(String uri, String video, String time, String deviceId, int type, int snap_id, String interval_id, int channel) {
            mediaItem = new MediaItem(uri, 1, time, deviceId, type, snap_id, interval_id, channel);
            mediaItem.setVideo(video);
        }

        public void setMediaType(int type) {
            mediaItem.setType(type);
        }
    }

    /**
     * Sensor-driven rotation with manual override. locked true means landscape was requested.
     * After toggleOrientation, pendingChange together with allowPortrait or allowLandscape keeps
     * the sensor from undoing the manual choice until the device is physically turned to match it.
     */
    public static final class OrientationLock extends OrientationEventListener {

        private boolean locked = false;
        private boolean pendingChange = false;
        private Activity activity;

        private boolean allowPortrait = true;
        private boolean allowLandscape = true;

        public OrientationLock(Activity act) {

            super(act);

            activity = act;
        }

        /**
         * Example from portrait (locked false): landscape is requested, locked becomes true and
         * allowPortrait false. While the phone is still upright, the portrait branch sees pending
         * with !locked and allowPortrait both false and does nothing. Once the phone is turned
         * sideways, the landscape branch clears pending and restores allowPortrait, so normal
         * rotation resumes.
         */
        public void toggleOrientation() {

            pendingChange = true;

            if (!locked) {
                try {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } catch (Exception e) {
                }

                locked = true;
                allowPortrait = false;
            } else {
                try {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch (Exception e) {
                }
                locked = false;
                allowLandscape = false;
            }

        }

        @Override
        public void onOrientationChanged(int mode) {

            // A result of -1 (sensor values in the gaps between bands, or ORIENTATION_UNKNOWN,
            // which is -1) matches no case, so the current orientation is kept.
            int category = getRotationCategory(mode);
            switch (category) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE://landscape
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    if (pendingChange) {            // wait for user action.
                        if (locked || allowLandscape) {
                            allowPortrait = true;
                            pendingChange = false;
                            locked = true;
                        }
                    } else if (!locked) {
                        try {
                            activity.setRequestedOrientation(category == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        locked = true;
                        pendingChange = false;
                    }
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT://portrait
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    if (pendingChange) {           // wait for user action.
                        if (!locked || allowPortrait) {
                            allowLandscape = true;
                            pendingChange = false;
                            locked = false;
                        }
                    } else if (locked) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        locked = false;
                        pendingChange = false;
                    }
                    break;
            }
        }

        /**
         * Maps degrees into bands: 0–30 or 330 and up is portrait, 150–210 reverse portrait,
         * 240–300 landscape, 60–120 reverse landscape; for example, 45 or 220 returns -1, leaving
         * a dead zone between bands.
         */
        private int getRotationCategory(int degree) {

            if (0 <= degree && degree <= 30 || 330 <= degree) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (150 <= degree && degree <= 210) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (240 <= degree && degree <= 300) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (60 <= degree && degree <= 120) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }

            return -1;
        }

    }

    /**
     * Replaced in onStart and enableOrientationLock, disabled in onStop, and set to null in
     * onDestroyView.
     */
    protected OrientationLock orientationLock = null;

    /**
     * Gates lock creation in onStart; disableOrientationLock clears it, so a later restart leaves
     * sensor rotation off until enableOrientationLock is called.
     */
    private boolean autoPlay = true;

    /**
     * Selects the active channel: a list index for groups and a channel id for NVRs in
     * getCurrentDevice.
     */
    public int channelIndex = 0;
    /**
     * Channel of the last player created by replacePlayer or createNewPlayer, compared in
     * doAdjustPlayer.
     */
    public int channel = 0;
    public long lastTime = 0;

    public DeviceItem deviceItem = null;
    public AlarmItem alarmItem = null;

    protected TimerScheduler timerHelper = null;

    public abstract void setupPlayer();

    /**
     * 获取当前有效Device的播放类型
     *
     * @return int
     */
    public int getPlayType() {
        // Returns 0 when there is no DevicePlayer, so isLivePlay is true in that case as well.
        if (videoPlayer != null && videoPlayer instanceof DevicePlayer) {
            DevicePlayer devicePlayer = (DevicePlayer) videoPlayer;
            return devicePlayer.getPlayType();
        }
        return 0;
    }


    /**
     * 获取当前播放设备的channel ID
     *
     * @return
     */
    public int getChannel() {
        if (videoPlayer != null && videoPlayer instanceof DevicePlayer) {
            DevicePlayer devicePlayer = (DevicePlayer) videoPlayer;
            return devicePlayer.getChannel();
        }
        return 0;
    }

    public boolean isLivePlay() {
        return getPlayType() == 0;
    }

    /**
     * 验证当前播放设备是否是在线状态
     */
    public boolean isDeviceOnline() {
        // Uses isDeviceon, not the isOnline check that isChannelOffline uses.
        DeviceItem deviceItem = getCurrentDevice();
        if (deviceItem.isDeviceon()) {
            return true;
        }
        return false;


    }

    public boolean isPlaybackType() {
        return getPlayType() == 2;
    }

    public boolean isCloudPlayType() {
        return getPlayType() == 4;
    }

    public boolean isDevicePlayType() {
        return getPlayType() == 1;
    }

    /**
     * adjust current device player;
     *
     * @param channel 如果小于0，则不重新创建播放器
     * @param type
     */
    public boolean adjustPlayer(int channel, int type) {
        return doAdjustPlayer(getPlayType(), channel, type);
    }

    public boolean switchPlayType(int channel) {
        // Keeps the current play type and uses type 0, so a player is recreated only when the
        // channel differs.
        return doAdjustPlayer(getPlayType(), channel, 0);
    }

    private boolean doAdjustPlayer(int playType, int newChannel, int type) {
        Logger.debug("adjustPlayer---- play_type:" + playType + "  newChannel:" + newChannel + " type:" + type);

        boolean create = false;

        // A negative channel, no player, or a player that is not a DevicePlayer all return false
        // without touching the player.
        if (newChannel >= 0 && videoPlayer != null) {
            if (videoPlayer instanceof DevicePlayer) {
                DevicePlayer devicePlayer = (DevicePlayer) videoPlayer;

                Logger.debug("adjustPlayer---- player.getPlayType():" + devicePlayer.getPlayType() + "  getChannel():" + getChannel() + " mOldChannel:" + this.channel);

                // Both callers pass getPlayType(), which here equals the player's own type, so
                // with type 0 only a channel change triggers recreation. Example: stored channel
                // 0, player channel 0: newChannel 2 recreates, newChannel 0 returns false. Any
                // non-zero type always recreates.
                if (type == 0) {
                    if (devicePlayer.getPlayType() != playType
                            || getChannel() != newChannel
                            || this.channel != newChannel) {
                        create = createNewPlayer(playType, newChannel, type);
                    }
                } else {
                    create = createNewPlayer(playType, newChannel, type);
                }
            }
        }
        return create;
    }

    /**
     * 替换播放器
     *
     * @param newPlayType
     * @param newChannel
     * @return
     */
    protected boolean replacePlayer(int newPlayType, int newChannel) {
        // Casts without a type check, so videoPlayer must be a DevicePlayer. The audio state read
        // from the old player goes into the same bundle as play_type and dev_channel, and that
        // bundle both creates the new player and is added to it as extras.
        DevicePlayer devicePlayer = (DevicePlayer) videoPlayer;
        devicePlayer.destroy();

        Bundle params = new Bundle();
        devicePlayer.putAudioState(params);        // save audio state

        params.putInt("play_type", newPlayType);
        params.putInt("dev_channel", newChannel);
        videoPlayer = createPlayer(params);
        videoPlayer.addExtras(params);
        videoPlayer.setObserver(this);


        this.channel = newChannel;
        return true;
    }

    protected boolean createNewPlayer(int playType, int channel, int type) {
        Logger.debug("createNewPlayer---channel:" + channel + " type:" + type);

        // Same cast requirement as replacePlayer: videoPlayer must be a DevicePlayer.
        DevicePlayer devicePlayer = (DevicePlayer) videoPlayer;
        devicePlayer.destroy();        // free previous session.

        Bundle params = new Bundle();
        devicePlayer.putAudioState(params);        // save audio state

        params.putInt("play_type", playType);
        params.putInt("dev_channel", channel);
        videoPlayer = createPlayer(params);
        videoPlayer.addExtras(params);
        // Same as replacePlayer, except that the player starts through initWithHandle with the given
        // type.
        videoPlayer.initWithHandle(this, type);

        this.channel = channel;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Set from the arguments by factories such as CallFragment.newInstance3; most methods
        // below dereference it.
        deviceItem = (DeviceItem) getSerializableArg("device_item");

    }

    @Override
    public void onStart() {
        super.onStart();

        if (autoPlay) {
            // The previous listener is disabled before it is replaced so that two sensor listeners
            // never drive the activity at once.
            if (orientationLock != null) orientationLock.disable();

            orientationLock = new OrientationLock(getActivity());
            orientationLock.enable();
        }
    }

    @Override
    public void onStop() {
        if (orientationLock != null) orientationLock.disable();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        orientationLock = null;
        releaseTimer();

        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // In portrait, back is handled normally; in landscape, the press is consumed and the lock
        // toggled, and true is returned even when no lock exists.
        if (ResourceHelper.isPortrait()) {
            return super.onBackPressed();
        }
        // landscape, toggle orientation.
        if (orientationLock != null) {
            orientationLock.toggleOrientation();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is routed through onBackPressed so it rotates out of landscape instead of
        // leaving, and it is always consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void toggleOrientationLock() {
        if (orientationLock != null) {
            orientationLock.toggleOrientation();
        }
    }

    /**
     * The lock object is kept but disabled; enableOrientationLock discards it and registers a
     * fresh listener.
     */
    public void disableOrientationLock() {
        setAutoPlay(false);
        if (orientationLock != null) {
            orientationLock.disable();
        }
    }

    public void enableOrientationLock() {
        setAutoPlay(true);
        if (orientationLock != null) {
            orientationLock.disable();
        }
        orientationLock = new OrientationLock(getActivity());
        orientationLock.enable();
    }

    public void setAutoPlay(boolean auto) {
        this.autoPlay = auto;
    }

    /**
     * The scheduler is created on first use by this method or scheduleTimerTask; after
     * releaseTimer a new one is created on the next call.
     */
    public void addTimerTask(TimerListener listener, long interval) {
        if (timerHelper == null) {
            timerHelper = new TimerScheduler();
        }
        timerHelper.scheduleRepeating(listener, interval);
    }

    public void scheduleTimerTask(TimerListener listener, long delay) {
        if (timerHelper == null) {
            timerHelper = new TimerScheduler();
        }
        timerHelper.scheduleOnce(listener, delay);
    }

    public void removeTimerTask(TimerListener listener) {
        if (timerHelper != null) {
            timerHelper.cancel(listener);
        }
    }

    protected void releaseTimer() {
        if (timerHelper != null) {
            timerHelper.cancelAll();
            timerHelper = null;
        }
    }

    /**
     * Empty by default; listeners passed to the scheduler are notified instead.
     */
    @Override
    public void onTimer(int reason) {

    }

    /**
     * 获取通道对应的设备
     *
     * @param channel_id 通道id
     * @return
     */
    protected DeviceItem getChannelDevice(int channel_id) {
        // Only NVRs resolve channels: the first passive entry with the given channel_id supplies a
        // physical_id, which DeviceManager looks up. Returns null when the device is not an NVR,
        // no entry matches, the id is empty, or the manager does not know the device.
        if (deviceItem != null && deviceItem.isNvr() && deviceItem.passive_device != null) {
            String physical_id = "";
            for (AccessItem item : deviceItem.passive_device) {
                if (item.channel_id == channel_id) {
                    physical_id = item.physical_id;
                    break;
                }
            }

            if (!TextUtils.isEmpty(physical_id)) {
                DeviceItem item = DeviceManager.getInstance().getDevice(physical_id);
                if (item != null) {
                    return item;
                }
            }
        }
        return null;
    }

    public void updateDeviceInfo(DeviceItem sel_item) {
        if (sel_item != null) {
            // Merges the given data into the device resolved for channelIndex, which may be a
            // channel device rather than deviceItem itself.
            DeviceItem currentDevice = getCurrentDevice();
            currentDevice.updateSomeInfo(sel_item);
        }
    }

    /**
     * Resolution order: a group with channelIndex in range gives that channel's device; an NVR
     * gives its channel device, or itself if that is unknown; anything else gives deviceItem.
     * Example: a group with 4 channels and channelIndex 4 fails the range check and falls through.
     * Returns null only when deviceItem is null.
     */
    public DeviceItem getCurrentDevice() {
        DeviceItem item = null;
        if (deviceItem != null) {
            if (deviceItem.isGroup() && channelIndex < deviceItem.channelCount()) {
                item = deviceItem.getDevice(channelIndex);
            } else if (deviceItem.isNvr()) {
                item = getChannelDevice(channelIndex);
                if (item == null) {
                    item = deviceItem;
                }
            } else {
                item = deviceItem;
            }
        }
        return item;
    }

    /**
     * Returns the channel_id under which the hub lists this device, matching physical_id without
     * regard to case. The loop does not stop at the first match, so the last matching entry wins.
     * Returns -1 when there is no hub_id, the hub is unknown, or no entry matches.
     */
    public int getHubChannelId(DeviceItem device) {
        if (!TextUtils.isEmpty(device.hub_id)) {
            DeviceItem hub = DeviceManager.getInstance().getDevice(device.hub_id);
            if (hub != null && hub.passive_device != null) {
                int targetChannelId = -1;
                for (int i = 0; i < hub.passive_device.size(); i++) {
                    if (device.physical_id.equalsIgnoreCase(hub.passive_device.get(i).physical_id)) {
                        targetChannelId = hub.passive_device.get(i).channel_id;
                    }
                }
                return targetChannelId;
            }
        }
        return -1;
    }

    /**
     * Returns the hub only when the hub's passive list contains the device; otherwise null.
     */
    public DeviceItem getHubDevice(DeviceItem device) {
        if (!TextUtils.isEmpty(device.hub_id)) {
            DeviceItem hub = DeviceManager.getInstance().getDevice(device.hub_id);
            int targetChannelId = -1;
            if (hub != null && hub.passive_device != null) {
                for (int i = 0; i < hub.passive_device.size(); i++) {
                    if (device.physical_id.equalsIgnoreCase(hub.passive_device.get(i).physical_id)) {
                        targetChannelId = hub.passive_device.get(i).channel_id;
                    }
                }
            }
            return (targetChannelId != -1) ? hub : null;
        }
        return null;
    }


    /**
     * For type 30, channelIndex is used as a position in passive_device, not as a channel id.
     */
    public int getBacklight() {
        DeviceItem item = getCurrentDevice();
        if(item.type() == 30) {
            return item.passive_device.get(channelIndex).device_backlight;
        }else {
            return item.device_backlight;
        }
    }

    public void setBacklight(int backlight) {
        DeviceItem item = getCurrentDevice();
        if(item.type() == 30) {
            item.passive_device.get(channelIndex).device_backlight = backlight;
        }else {
            item.device_backlight = backlight;
        }
    }

    /**
     * 是否支持子码流
     */
    public boolean isSupportSubStream() {
        if (deviceItem != null) {
            // This passes in every case except device play type on an NVR. Type 14 then never
            // qualifies, and extend 11 or 16 enables it.
            if (!isDevicePlayType() || (isDevicePlayType() && !deviceItem.isNvr())) {
                DeviceItem currentDevice = getCurrentDevice();
                if (currentDevice.type() == 14) {
                    return false;
                }
                if(currentDevice.isExtendValid(11, false) || currentDevice.isExtendValid(16, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否支持双向音频
     */
    public boolean isSupportIntercom() {
        if (deviceItem != null) {
            DeviceItem currentDevice = getCurrentDevice();
            // Example: for a group whose current channel is type 14 the first check fails.
            // Otherwise the current device must have at most one channel or be type 30, must not
            // be type 14, and then extend 11 decides.
            if (!deviceItem.isGroup() || currentDevice.type() != 14) {
                if (currentDevice.channelCount() <= 1 || currentDevice.type() == 30) {
                    if (currentDevice.type() != 14) {
                        return currentDevice.isExtendValid(11, false);
                    }
                }
            }
        }
        return false;
    }

    public boolean isSupportExtend27() {
        DeviceItem deviceItem = getCurrentDevice();
        if (deviceItem != null) {
            return deviceItem.isExtendValid(27, false);
        } else {
            return false;
        }
    }

    /**
     * 是否是多通道设备
     *
     * @return 是否是多通道设备
     */
    public boolean isMultiChannel() {
        // device_type 65535 always counts as multi-channel; any other value needs more than one
        // channel.
        if (deviceItem.device_type != 65535) {
            if (deviceItem != null && 1 < deviceItem.channelCount()) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean canPlayback() {
        DeviceItem item = getCurrentDevice();
        // Type 14 devices have support_cvr forced to 1 on the resolved device object, so they
        // depend only on ownership or the "pb" permission.
        if(item.type() == 14) {
            item.support_cvr = 1;
        }
        if (item != null && item.support_cvr > 0) {
            return item.isOwned() || item.hasPermission("pb");
        } else {
            deviceItem.hasPermission("pb");
            return false;
        }
    }

    public boolean canPlaybackControl() {
        DeviceItem item = getCurrentDevice();
        // Unshared devices, or shared ones with "pb", qualify. Types 1 and 2 then always allow
        // control; other types need both "pb" and extend 17 on the current device, so an unshared
        // device without "pb" of another type gets false.
        if (!deviceItem.isShared() || deviceItem.hasPermission("pb")) {
            switch (deviceItem.type()) {
                case 1:
                case 2:
                    return true;
                default:
                    return deviceItem.hasPermission("pb") && item.isExtendValid(17, false);
            }
        }
        return false;
    }

    /**
     * 1 by default, 2 when the root device is type 30, and -1 when there is no device or the
     * current device fails extend 3 (checked with default true).
     */
    public int getPlayerMode() {
        int mode = 1;
        if (deviceItem != null) {
            if (deviceItem.type() == 30) {
                mode = 2;
            } else {
                DeviceItem item = getCurrentDevice();
                if (!item.isExtendValid(3, true)) {
                    mode = -1;
                }
            }
        } else {
            mode = -1;
        }
        return mode;
    }

    /**
     * 是否是宽屏门铃
     *
     * @return 是否是宽屏设备
     */
    public boolean isDoorbellWideScreen(DeviceItem deviceItem) {
        // Only types 3 and 8 can return true.
        if (deviceItem.type() == 3 || deviceItem.type() == 8) {
            if (deviceItem.isSimpleDbell()) {
                DeviceItem bindDevice = deviceItem.getBindDevice();
                if (bindDevice != null) {
                    //简版单品网关门铃根据绑定设备是否是宽屏来判断
                    return bindDevice.isWideScreen();
                } else {
                    //如果绑定设备为空则默认为非宽屏
                    return false;
                }
            } else {
                return deviceItem.isWideScreen();
            }
        }
        return false;
    }

    public boolean is9x16Device() {
        DeviceItem item = getCurrentDevice();
        return item.is_9vs16_Device();
    }

    public boolean isFullScreenEnabled() {
        // True when full-screen play is supported, or for a type 6 device that is not wide-screen;
        // false when there is no device.
        return deviceItem != null && (deviceItem.isSupportFullScreenPlay() || (deviceItem.type() == 6 && !deviceItem.isWideScreen()));
    }

    @Override
    protected void setMuted(boolean muted) {
        if (deviceItem != null) {
            // The parent receives true for devices not on the new platform and false otherwise;
            // nothing happens when deviceItem is null.
            boolean state = !getCurrentDevice().isNewPlatformDevice();
            super.setMuted(state);
        }
    }

    /**
     * Builds a standalone device for an NVR channel: id, type, key and descriptive fields come
     * from the matching passive entry, while online, status and capacity fields are copied from
     * the NVR itself. Returns null when there is no match.
     */
    public DeviceItem buildChannelDevice(int channel_id) {
        if (deviceItem != null && deviceItem.isNvr() && deviceItem.passive_device != null) {
            for (AccessItem item : deviceItem.passive_device) {
                if (item.channel_id == channel_id) {
                    DeviceItem dev = DeviceItem.newInstance(item.physical_id, item.device_type);
                    dev.aes_key = item.aes_key;
                    dev.device_online = deviceItem.device_online;
                    dev.device_on = deviceItem.device_on;
                    dev.device_status = deviceItem.device_status;
                    dev.device_extend_capacity = deviceItem.device_extend_capacity;
                    dev.device_supply_capacity = deviceItem.device_supply_capacity;
                    dev.device_name = item.device_name;
                    dev.device_model = item.device_model;
                    dev.hub_id = item.hub_id;
                    dev.time_zone = item.time_zone;
                    dev.device_version = item.device_version;
                    dev.frame_rate = item.frame_rate;
                    dev.device_channel = item.device_channel;
                    return dev;
                }
            }
        }
        return null;
    }

    public boolean isChannelOffline() {
        DeviceItem currentDevice = null;

        // In device play type, a group channel or a device_type 0 root device that its hub lists
        // reports the hub's online state; otherwise the device's own state is used.
        if (isDevicePlayType()) {
            if (deviceItem.isGroup()) {
                currentDevice = getCurrentDevice();

                DeviceItem hubDevice = getHubDevice(currentDevice);
                int hubChannelId = getHubChannelId(currentDevice);

                return hubDevice != null && hubChannelId != -1 ? !hubDevice.isOnline() : !currentDevice.isOnline();
            } else if (deviceItem.device_type == 0) {
                DeviceItem hubDevice = getHubDevice(deviceItem);
                int hubChannelId = getHubChannelId(deviceItem);

                return hubDevice != null && hubChannelId != -1 ? !hubDevice.isOnline() : !deviceItem.isOnline();
            } else {
                return !deviceItem.isOnline();
            }
        } else {
            // For other play types the group channel, the NVR channel (built from the passive
            // entry if unresolved) or the root device decides; false is returned when there is
            // nothing to check.
            if (deviceItem != null) {
                if (deviceItem.isGroup()) {
                    currentDevice = getCurrentDevice();
                } else if (deviceItem.isNvr()) {
                    if (deviceItem != null && deviceItem.isNvr()) {
                        currentDevice = getCurrentDevice();
                        if (currentDevice == null) {
                            currentDevice = buildChannelDevice(channelIndex);
                        }
                    }
                } else {
                    currentDevice = deviceItem;
                }

                if (currentDevice != null) {
                    return !currentDevice.isOnline();
                }
            }
            return false;
        }
    }

    public interface Callback {
        void onDone();
    }

    /**
     * Finds the physical_id for the channel, then asks DeviceManager to load that device. The
     * callback copies support_cvr into the first passive entry with the same physical_id and then
     * calls onDone, even when the loaded device is null. Returns loadDevice's result; for a
     * non-NVR or an unmatched channel it returns false and the callback is never invoked.
     */
    public boolean refreshChannelCvr(int channel_id, final Callback callback) {
        if (deviceItem != null && deviceItem.isNvr()) {
            String physical_id = null;
            for (AccessItem item : deviceItem.passive_device) {
                if (item.channel_id == channel_id) {
                    physical_id = item.physical_id;
                    break;
                }
            }

            if (!TextUtil.isStringEmpty(physical_id)) {
                return DeviceManager.getInstance().loadDevice(physical_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem device) {
                        for (AccessItem item : deviceItem.passive_device) {
                            if (device != null && device.physical_id.equals(item.physical_id)) {
                                item.support_cvr = device.support_cvr;
                                break;
                            }
                        }
                        if (callback != null) callback.onDone();
                    }
                });
            }

        }
        return false;
    }


}

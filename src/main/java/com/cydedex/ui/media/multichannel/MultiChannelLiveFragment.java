/*
 * Plays one live channel as a cell in a multi-channel grid. It picks a player type from the device
 * type and drives playback through a status machine: lifecycle callbacks and player results call
 * changeStatus, which filters each status in shouldChangeStatus, reports it to the
 * MediaEventDispatcher and to the host PlayerCallback (tagged with this cell's position), and then
 * acts on it. Refreshing device info starts playback at once and, in parallel, queries the device
 * state (handleDeviceInfo may then stop the player) and checks for firmware upgrades. The upgrade
 * check fills pendingDevices, and selectDevice shows one prompt at a time. Event-bus messages 310
 * and 311 and the dialog buttons remove entries, and playback restarts once the list runs empty.
 */
package com.cydedex.ui.media.multichannel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.IgnoredUpgradeStore;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.callback.PlayerCallback;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.callback.PlayerStatusListener.PlayerStatus;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.MediaLauncher;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.cydedex.ui.media.view.MediaEventDispatcher;
import com.cydedex.ui.media.view.SimpleCameraPlayView;
import com.cydedex.ui.media.view.SimpleCameraStatusView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each player, view and call callback is forwarded with this cell's position, so one host
 * PlayerCallback can serve several fragments and tell them apart.
 */
@SuppressLint("ValidFragment")
public class MultiChannelLiveFragment extends PlayerFragment implements View.OnClickListener, PlayerMessageListener, SimpleCameraPlayView.DoubleTapListener, CallingController.CallStateListener {

    /**
     * Used only as the log tag.
     */
    private final String TAG = "SimpleCameraPlayLiveFragment";

    /**
     * Ids whose upgrade prompt should not be shown again. selectDevice reads it; the first dialog
     * button and event 310 add to it.
     */
    private IgnoredUpgradeStore hiddenDevices;//隐藏升级更新

    private SimpleCameraStatusView statusView;

    /**
     * Hidden in initData and again on configuration changes in multi-channel mode; setupPlayer
     * toggles it.
     */
    private VisibilityListenerFrameLayout gridContainer;

    /**
     * Created in initData. onDestroy, onConfigurationChanged and onHiddenChanged call it without a
     * null check, so they rely on initData having run first.
     */
    private MediaEventDispatcher playController;

    /**
     * Host callback set through setPlayerCallback; every call passes position so the host knows
     * which cell reported.
     */
    private PlayerCallback listener;

    /**
     * Created only for type 30 devices in createPlayer; onStop sends it a channel op and onDestroy
     * destroys and clears it.
     */
    private DeviceAccSetEngine repeaterEngine = null;

    private SimpleCameraPlayView playView;

    /**
     * False until the first STATUS_REFRESH_DEV_INFO, so onResume fetches device info at least once
     * before it ever resumes directly.
     */
    private boolean needRefresh = false;
    private final DeviceManager deviceManager = DeviceManager.getInstance();

    /**
     * Devices reported by the upgrade check. Entries are removed as each prompt is answered, and
     * refreshDevices restarts playback only once the list is empty.
     */
    private List<DeviceItem> pendingDevices;
    /**
     * The upgrade dialog currently shown; set to null on dismissal so later handlers neither
     * dismiss it twice nor act on a closed dialog.
     */
    private Dialog dialog;
    /**
     * Index of this cell in the host grid; setPlayerCallback sets it, and initViews then replaces
     * it with the argument value.
     */
    private int position = 0;

    private static final String ARG_DEVICE = "device_item";
    private static final String ARG_CURRENT_POSITION = "extra_current_position";
    private static final String ARG_CHANNEL = "dev_channel";

    /**
     * Last status pushed to playController; shouldChangeStatus compares against lastStatus
     * instead.
     */
    private PlayerStatusListener.PlayerStatus currentStatus = PlayerStatusListener.PlayerStatus.STATUS_INITIAL;

    /**
     * Channel and position are stored as boxed Integers, which is why createPlayer and initViews
     * can read them back with getInt.
     */
    public static MultiChannelLiveFragment newInstance(final DeviceItem camera, final int channelIndex, int position) {
        final MultiChannelLiveFragment f = new MultiChannelLiveFragment();
        final Bundle b = new Bundle();
        b.putSerializable(ARG_DEVICE, camera);
        b.putSerializable(ARG_CURRENT_POSITION, position);
        b.putSerializable(ARG_CHANNEL, channelIndex);
        f.setArguments(b);
        return f;
    }

    /**
     * Always zero for this fragment.
     */
    public int getChannelOffset() {
        return 0;
    }

    /**
     * Returns the associated {@link DevicePlayer}.
     */
    @Override
    public VideoPlayer getPlayer() {
        return getDevicePlayer();
    }

    /**
     * Returns the {@link DevicePlayer} associated with this fragment.
     */
    public DevicePlayer getDevicePlayer() {
        // The cast holds because every branch of createPlayer builds a DevicePlayer or a subclass
        // of it.
        return (DevicePlayer) super.getPlayer();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Auto-play is switched on before the layout is inflated.
        setAutoPlay(true);
        return inflater.inflate(R.layout.media_fragment_play_live_simple, container, false);
    }

    @Override
    protected AbsPlayView createPlayView(View view) {
        // Returns the render surface inside the SimpleCameraPlayView, so playView must already be
        // set by initViews when this runs.
        return playView.getPlayView();
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        DevicePlayer player;

        // A channel saved with the instance state wins over the argument, and the argument falls
        // back to the current channelIndex when missing.
        if (savedInstanceState != null) {
            channelIndex = savedInstanceState.getInt(ARG_CHANNEL);
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt(ARG_CHANNEL, channelIndex);
        }

        // The type code selects the player: 3 and 8 use dedicated player classes (8 also gets the
        // bound device), and 1, 65535 and 30 are logged as NVR, group and repeater. Every other
        // type plays the device itself on channel 0.
        switch (deviceItem.type()) {
            case 3:
                player = new DbellPlayer(deviceItem);
                break;
            case 8:
                player = new SbellPlayer(deviceItem, deviceItem.getBindDevice());
                break;
            case 1:
                Logger.d(TAG, "--DEV_TYPE_Nvr--");
                // If the NVR channel maps to its own device item, that device is opened on channel
                // 0; otherwise the NVR itself is opened on channelIndex.
                DeviceItem device = getChannelDevice(channelIndex);
                if (device != null) {
                    player = new DevicePlayer(device, 0, 0);
                } else {
                    player = new DevicePlayer(deviceItem, 0, channelIndex);
                }
                break;
            case 65535:
                Logger.d(TAG, "--DEV_TYPE_Group--");
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            case 30:
                Logger.d(TAG, "--DEV_TYPE_REPEATER_IPC--");
                player = new DevicePlayer(deviceItem, 0, channelIndex);
                // Only repeater devices get this engine, which reports back to this fragment as
                // observer.
                repeaterEngine = new DeviceAccSetEngine(deviceItem.physical_id);
                repeaterEngine.setObserver(this);
                break;
            default:
                Logger.d(TAG, "--default--");
                player = new DevicePlayer(deviceItem, 0, 0);
                break;
        }

        player.setStreamTypeLocked(true);

        // When refreshDevices later calls replacePlayer, the dispatcher and the host learn about
        // the new instance here. On the first creation either of them may still be null.
        if (playController != null) {
            playController.onPlayerChanged(player);
        }
        if (listener != null) {
            listener.onPlayerAttached(position, player);

        }
        return player;
    }

    @Override
    protected void initViews() {
        gridContainer = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);

        statusView = (SimpleCameraStatusView) findView(R.id.status_view);

        playView = (SimpleCameraPlayView) findView(R.id.camera_play_view);
        playView.setFlSelectedViewClickListener(this);
        playView.setFlSelectedViewDoubleTapListener(this);

        statusView.setIsInMultiScreen(true);//根据是否是多通道界面判断
        statusView.setSmallTextSize(true);

        // Reading the argument overwrites any position set earlier by setPlayerCallback. Position 0
        // starts out selected.
        position = getArguments().getInt(ARG_CURRENT_POSITION, 0);
        if (position == 0) {
            playView.setFlSelectedViewSeleted(true);
        }

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // playController exists from here on. Both views are registered before onPlaybackSetup, so
        // they receive the first status.
        hiddenDevices = IgnoredUpgradeStore.getInstance();
        playController = new MediaEventDispatcher();
        playController.addListener(statusView);
        if (playView != null) {
            playController.addListener(playView);
        }
        playController.onPlaybackSetup(this, getDevicePlayer(), this);
        // Lets the host refresh the cell at this position once the device is known.
        if (listener != null && deviceItem != null) {
            listener.onStatusChanged(position);
        }
        gridContainer.setVisibility(View.GONE);
        // On a fresh fragment lastStatus is null, so INITIAL passes the filter through its last
        // branch and becomes lastStatus.
        changeStatus(PlayerStatusListener.PlayerStatus.STATUS_INITIAL);
    }

    /**
     * Only the highlight changes; playback is not affected.
     */
    public void setSelectedState(boolean selected) {
        if (playView != null) {
            playView.setFlSelectedViewSeleted(selected);
        }
    }

    /**
     * Must be called before the fragment is attached for listener to be used in createPlayer and
     * initData. The position stored here is replaced by the argument in initViews.
     */
    public void setPlayerCallback(int position, PlayerCallback callback) {
        listener = callback;
        this.position = position;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play view and the status view adjust their layout to the current orientation every
        // time the fragment becomes visible.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        playView.setScreenState(isPortrait);
        statusView.onScreenConfigChanged(getResources().getConfiguration());
    }

    @Override
    public void onResume() {
        super.onResume();
        // needRefresh becomes true after the first REFRESH_DEV_INFO, so the first resume always
        // fetches device info. Later ones resume directly unless the channel is offline.
        if (needRefresh && !isChannelOffline()) {
            changeStatus(PlayerStatusListener.PlayerStatus.STATUS_RESUME_PLAYING);
        } else {
            changeStatus(PlayerStatusListener.PlayerStatus.STATUS_REFRESH_DEV_INFO);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the player unless shouldChangeStatus blocks the pause because the cell is already
        // offline, off or restricted.
        changeStatus(PlayerStatusListener.PlayerStatus.STATUS_PAUSE_PLAYING);
    }

    /**
     * Player timestamp callback; the preference key_is_hide_time_stamp suppresses the on-screen
     * time.
     */
    @Override
    public void onStart(int timeStamp) {
        super.onStart(timeStamp);
        if (playView != null && !GlobalPrefs.getBoolean("key_is_hide_time_stamp", false)) {
            playView.setAbsoluteTime(timeStamp);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (repeaterEngine != null) {
            // Sends op type 3 for this channel through the repeater engine whenever the fragment
            // stops.
            repeaterEngine.sendOpTypeChannel(3, channelIndex);
        }
    }

    @Override
    public void onDestroy() {
        // The dispatcher is released, a panorama view's sensor is freed and the repeater engine is
        // destroyed before super.onDestroy runs.
        playController.release();
        if (playerView instanceof YuvPlayView) {//用户使用全景模式，释放感应器
            ((YuvPlayView) playerView).releaseSensor();
        }
        if (repeaterEngine != null) {
            repeaterEngine.destroy();
            repeaterEngine = null;
        }
        super.onDestroy();
    }


    /**
     * Filters statuses before changeStatus acts on them. Pause, resume and timeout are dropped
     * while the last status is camera off, permission limited, offline or open failed, or network
     * unavailable with the network preference false. PERMISSION_LIMITED is pushed to the
     * dispatcher here and returns false, so the host is not told and nothing is played. After it,
     * only REFRESH_DEV_INFO passes. Example: lastStatus NETWORK_UNAVAILABLE with the preference
     * now true lets PAUSE_PLAYING through and records it.
     */
    private boolean shouldChangeStatus(PlayerStatusListener.PlayerStatus newStatus) {
        // The connectivity flag is read from global preferences, not queried from the system.
        boolean network = GlobalPrefs.getBoolean("key_network_available", false);
        Logger.d(TAG, "mOldStatus = " + lastStatus + " -- newStatus = " + newStatus + " -- network = " + network);
        boolean shouldChange = true;
        if (newStatus == PlayerStatusListener.PlayerStatus.STATUS_PAUSE_PLAYING ||
                newStatus == PlayerStatusListener.PlayerStatus.STATUS_RESUME_PLAYING ||
                newStatus == PlayerStatusListener.PlayerStatus.STATUS_CONNECTED_TIME_OUT) {
            if ((lastStatus == PlayerStatusListener.PlayerStatus.STATUS_CAMERA_OFF ||
                    lastStatus == PlayerStatusListener.PlayerStatus.STATUS_PERMISSION_LIMITED ||
                    lastStatus == PlayerStatusListener.PlayerStatus.STATUS_OFFLINE ||
                    lastStatus == PlayerStatusListener.PlayerStatus.STATUS_CAMERA_OPEN_FAILED) ||
                    ((lastStatus == PlayerStatusListener.PlayerStatus.STATUS_NETWORK_UNAVAILABLE) && !network)) {
                shouldChange = false;
            } else {
                // Only accepted statuses are recorded, so a blocked pause keeps the earlier
                // blocking status in place.
                lastStatus = newStatus;
            }
        } else if (newStatus == PlayerStatusListener.PlayerStatus.STATUS_PERMISSION_LIMITED) {
            // This status is shown even though the method returns false, because that return stops
            // changeStatus from updating the views itself.
            playController.onStatusUpdate(newStatus);
            currentStatus = newStatus;
            lastStatus = newStatus;
            shouldChange = false;
        } else if (lastStatus == PlayerStatusListener.PlayerStatus.STATUS_PERMISSION_LIMITED && newStatus != PlayerStatusListener.PlayerStatus.STATUS_REFRESH_DEV_INFO) {
            shouldChange = false;
        } else {
            lastStatus = newStatus;
        }

        return shouldChange;
    }

    /**
     * Null until the first status; shouldChangeStatus treats null as "no blocking status".
     */
    private PlayerStatusListener.PlayerStatus lastStatus;

    /**
     * Entry point for every state change. It filters, reports to the dispatcher and the host, then
     * acts. It recurses: REFRESH_DEV_INFO first goes through START_PLAY, so playback begins before
     * the device query returns, and handleDeviceInfo may stop it again.
     */
    public void changeStatus(PlayerStatusListener.PlayerStatus newStatus) {
        if (!shouldChangeStatus(newStatus)) {
            return;
        }
        if (playController != null) {
            playController.onStatusUpdate(newStatus);
            currentStatus = newStatus;
        }
        if (listener != null) {
            listener.onPlayerStatusChanged(position, newStatus);
        }

        switch (newStatus) {

            case STATUS_REFRESH_DEV_INFO://切换到当前界面，获取设备信息

                Logger.d(TAG, "--STATUS_REFRESH_DEV_INFO--");

                // From now on onResume may resume directly instead of refreshing.
                needRefresh = true;

                changeStatus(PlayerStatusListener.PlayerStatus.STATUS_START_PLAY);

                // Groups and NVRs always run the upgrade check, and also query live state when the
                // current device is on the new platform. Other devices run either the new-platform
                // query or the upgrade check, not both.
                if (deviceItem.isGroup() || deviceItem.isNvr()) {
                    requestDeviceList();
                    DeviceItem currentDevice = getCurrentDevice();
                    if (currentDevice.isNewPlatformDevice()) {
                        DeviceApi.queryDevicesByIds(currentDevice.physical_id, new HttpRequestManager.ResultCallback() {
                            @Override
                            public void onHttpResult(int id, JSONObject result) {
                                handleDeviceInfo(id, result);
                            }
                        });
                    }
                } else {
                    DeviceItem currentDevice = getCurrentDevice();
                    if (currentDevice.isNewPlatformDevice()) {
                        DeviceApi.queryDevicesByIds(currentDevice.physical_id, new HttpRequestManager.ResultCallback() {
                            @Override
                            public void onHttpResult(int id, JSONObject result) {
                                handleDeviceInfo(id, result);
                            }
                        });
                    } else {
                        requestDeviceList();
                    }
                }


                break;
            case STATUS_START_PLAY://开始播放
                // When the device's extend flag 24 is set, playback uses stream 2; otherwise it
                // uses the primary stream.
                if (deviceItem.isExtendValid(24, false)) {
                    Logger.d(TAG, "--STATUS_START_PLAY--2");
                    startPlayingWithStream(channelIndex, 2);
                } else {
                    Logger.d(TAG, "--STATUS_START_PLAY--1");
                    startPlaying(channelIndex);
                }
                break;
            case STATUS_RESUME_PLAYING://恢复播放
                if (deviceItem.isExtendValid(24, false)) {
                    Logger.d(TAG, "--STATUS_RESUME_PLAYING--2");
                    startPlayingWithStream(channelIndex, 2);
                } else {
                    Logger.d(TAG, "--STATUS_RESUME_PLAYING--1");
                    startPlaying(channelIndex);
                }
                break;

            // Leaving the screen stops the stream; the player object is kept for a later resume.
            case STATUS_PAUSE_PLAYING://离开界面，释放资源
                Logger.d(TAG, "--STATUS_PAUSE_PLAYING--");
                DevicePlayer player = getDevicePlayer();
                if (player != null) {
                    player.stop();
                }
                break;
        }
    }

    @Override
    public void onCallStateChanged(int state) {
        if (playController != null) {
            playController.onStatusCode(state);
        }
    }

    /**
     * Start playing using the primary stream.
     */
    public void startPlaying(int channelIndex) {
        if (!canPlay()) {
            return;
        }

        playView.onVisibilityChanged(channelIndex);
        switchPlayType(channelIndex);

        DevicePlayer currentPlayer = getDevicePlayer();
        if (currentPlayer != null) {
            currentPlayer.playLive(0);
        }

    }

    /**
     * Start playing with the given stream.
     *
     * @param streamType The stream to display
     */
    public void startPlayingWithStream(int channelIndex, int streamType) {
        if (!canPlay()) {
            return;
        }

        playView.onVisibilityChanged(channelIndex);
        adjustPlayer(channelIndex, streamType);

        DevicePlayer currentPlayer = getDevicePlayer();
        if (currentPlayer != null) {
            if (streamType == 2) {
                currentPlayer.playLive(2);
            } else {
                currentPlayer.playLive(0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dispatcher relays the new configuration to its registered views.
        playController.onScreenConfigChanged(newConfig);
        if (isMultiChannel()) {// 多通道界面下隐藏网格列表
            gridContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The dispatcher is restarted before the superclass handles the change, whether the
        // fragment was hidden or shown.
        playController.onStart();
        super.onHiddenChanged(hidden);
    }

    /**
     * Shows CAMERA_OPENING, then asks the device manager to switch the current device on. On
     * success the local item is marked on, and live playback restarts only in live mode. On
     * failure CAMERA_OPEN_FAILED is posted, which blocks pause, resume and timeout statuses until
     * another status replaces it.
     */
    private void openCamera() {
        changeStatus(PlayerStatusListener.PlayerStatus.STATUS_CAMERA_OPENING);
        if (deviceManager != null) {
            deviceManager.turnOn(getCurrentDevice(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    if (ErrorCodes.isSuccessCode(code)) {
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isLivePlay()) {//仅在实时画面时才重新播放
                            startPlaying(channelIndex);
                        }
                    } else {
                        changeStatus(PlayerStatusListener.PlayerStatus.STATUS_CAMERA_OPEN_FAILED);
                        ResourceHelper.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    @Override
    public void onEncryptedData(byte[] nType, byte[] nSize, byte[] timestamp, int time_stamp) {
        super.onEncryptedData(nType, nSize, timestamp, time_stamp);
        if (playView != null) {
            playView.setRecordTime(time_stamp);
        }
    }

    @Override
    public void onComplete(int type, boolean result, String message) {
        if (!isStateActive()) {
            return;
        }
        if (playController != null) {
            playController.onComplete(type, result, message);
        }
        if (listener != null) {
            listener.onPlayResult(position, type, result, message);
        }
        switch (type) {
            case 2:
                if (result) {
                    changeStatus(PlayerStatusListener.PlayerStatus.STATUS_STOP_PLAYING);
                }
                break;
            case 16:
                if (result) {
                    changeStatus(PlayerStatusListener.PlayerStatus.STATUS_DO_PLAYING);
                }
                break;
            case 1:
            case 33:
                if (!result) {
                    // Only the exact message "Device is offline" (any letter case) counts as
                    // offline; any other failure text, or none, is shown as a timeout.
                    if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Device is offline")) {
                        changeStatus(PlayerStatusListener.PlayerStatus.STATUS_OFFLINE);
                    } else {//其他错误都提示连接超时
                        changeStatus(PlayerStatusListener.PlayerStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
                break;
        }
    }

    @Override
    public void onMessage(int msgId, String param) {
        if (!isStateActive()) {
            return;
        }
        if (playController != null) {
            playController.onMessage(msgId, param);
        }
    }

    @Override
    public void onProgress(int nStatus, int nValue) {
        if (isStateActive() && playController != null) {
            playController.onProgress(nStatus, nValue);
        }
        if (listener != null) {
            listener.onProgressChanged(position, nStatus, nValue);
        }
    }

    @Override
    public void onEvent(int event) {
        onMessage(event, (Message) null);
    }

    @Override
    public void onMessage(int what, Message msg) {

        if (playController != null) {
            playController.onPlayerMessage(what, msg);
        }

        Intent intent = null;
        switch (what) {
            case 2:
                toggleAudio();
                break;
            case 32:
                openCamera();
                break;
            case 8:
                if (orientationLock != null) {
                    orientationLock.toggleOrientation();
                }
                break;
            case 1048576:
                // Devices whose type is neither 1 nor 2 open playback mode 2 and finish this
                // activity. Otherwise, if playback control is allowed, mode 1 opens on top without
                // finishing.
                if (canPlayback() && deviceItem.type() != 1 && deviceItem.type() != 2) {
                    MediaLauncher.launch(getActivity(), deviceItem, channelIndex, 2, 0L);
                    finishActivity();
                } else if (canPlaybackControl()) {
                    MediaLauncher.launch(getActivity(), deviceItem, channelIndex, 1, 0L);
                }
                break;
            case 524288:
                if (canPlay()) {
                    // The status to handle is carried in msg.obj, which must hold a PlayerStatus.
                    handleStatus((PlayerStatus) msg.obj);
                }
                break;
            case 4:
                Logger.d(TAG, "--ITEM_STREAM--");
                DevicePlayer player = getDevicePlayer();
                // For this player type the stream is switched on its sub-player rather than on the
                // wrapper.
                if (player instanceof SbellPlayer) {
                    player = ((SbellPlayer) player).getSubPlayer();
                }
                if (player != null) {
                    int currentType = player.getMediaType();
                    // Cycles the stream. From 2, type 1 devices go to 0, and others go to 1 when
                    // the current device supports full-screen play and to 0 when it does not. Any
                    // other stream goes to 2. Example: a full-screen-capable camera on 2 goes to
                    // 1, and the next tap returns it to 2.
                    switch (currentType) {
                        case 2: {
                            Logger.d(TAG, "--STREAM_TYPE_HD--");
                            if (deviceItem.type() == 1) {
                                Logger.d(TAG, "--DEV_TYPE_Nvr--");
                                player.changeStream(0);
                            } else if (deviceItem.type() != 1) {
                                Logger.d(TAG, "-not-DEV_TYPE_Nvr--");
                                if (getCurrentDevice().isSupportFullScreenPlay()) {
                                    player.changeStream(1);
                                } else {
                                    player.changeStream(0);
                                }
                            }

                            break;
                        }
                        default:
                            player.changeStream(2);
                            break;
                    }
                    // Reports the switch to the views and the host; it is not posted when there is
                    // no player.
                    changeStatus(PlayerStatusListener.PlayerStatus.STATUS_CHANGE_STREAM);
                }
                break;
            case 1:
                intent = new Intent(activity, ShareDeviceActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
                break;
        }
    }


    @Override
    public void onData(byte[] data, int length) {
        super.onData(data, length);

    }

    /**
     * True when there is no device or the user owns it. Otherwise an NVR checks its own rights and
     * other devices check the current device (a group member or channel). A failed check also
     * posts PERMISSION_LIMITED as a side effect.
     */
    public boolean canPlay() {
        return deviceItem == null || deviceItem.isOwned() || (deviceItem.isNvr() ? checkPermission(deviceItem) != 0
                : (checkPermission(getCurrentDevice()) != 0));
    }

    /**
     * Returns 1 when the device is owned or grants "rb", else 0 after posting PERMISSION_LIMITED.
     */
    public int checkPermission(DeviceItem device) {
        int result = 0;
        if (device.isOwned() || device.hasPermission("rb")) {
            result++;
        } else {
            changeStatus(PlayerStatusListener.PlayerStatus.STATUS_PERMISSION_LIMITED);
        }
        return result;
    }

    /**
     * On success, a group updates every entry without a "gid" key, and any other device updates
     * from the first entry. The current device is then checked for offline, camera off and shared
     * video off, in that order. A failed request becomes NETWORK_UNAVAILABLE or PLAY_FAILED.
     * UPDATE_DEV_INFO always follows, but after PERMISSION_LIMITED the filter drops it.
     */
    private void handleDeviceInfo(int id, JSONObject json) {

        boolean isSuccessCode = ErrorCodes.isSuccessCode(id);
        if (isSuccessCode) {
            try {
                if (deviceItem.isGroup()) {
                    JSONArray datas = json.getJSONArray("data");
                    for (int index = 0; index < datas.length(); index++) {
                        JSONObject data = datas.getJSONObject(index);
                        if (!data.has("gid")) {
                            DeviceItem device = DeviceItem.createFromJson(data);
                            updateDeviceInfo(device);
                        }
                    }
                } else {
                    JSONArray devices = json.getJSONArray("data");
                    // An empty data array makes getJSONObject throw, which takes the PLAY_FAILED
                    // path.
                    DeviceItem device = DeviceItem.createFromJson(devices.getJSONObject(0));
                    updateDeviceInfo(device);
                }
            } catch (JSONException ignore) {
                // After a parse failure the state checks below still run against the device as it
                // was before.
                stopPlayer();
                changeStatus(PlayerStatusListener.PlayerStatus.STATUS_PLAY_FAILED);
            }

            DeviceItem currentDevice = getCurrentDevice();
            if (!currentDevice.isOnline()) {
                stopPlayer();
                changeStatus(PlayerStatusListener.PlayerStatus.STATUS_OFFLINE);
            } else if (!currentDevice.isDeviceon()) {
                stopPlayer();
                changeStatus(PlayerStatusListener.PlayerStatus.STATUS_CAMERA_OFF);
            } else if (currentDevice.isSharedVideoOff()) {
                stopPlayer();
                changeStatus(PlayerStatusListener.PlayerStatus.STATUS_PERMISSION_LIMITED);
            }

        } else {
            if (ErrorCodes.isNetworkUnavailable(id)) {
                stopPlayer();
                changeStatus(PlayerStatusListener.PlayerStatus.STATUS_NETWORK_UNAVAILABLE);
            } else {
                stopPlayer();
                changeStatus(PlayerStatusListener.PlayerStatus.STATUS_PLAY_FAILED);
            }
        }
        // Example: shared video off posts PERMISSION_LIMITED, which sets lastStatus, so this
        // UPDATE_DEV_INFO is then swallowed by shouldChangeStatus.
        changeStatus(PlayerStatusListener.PlayerStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Stops without changing status; callers post the matching status themselves.
     */
    private void stopPlayer() {
        DevicePlayer player = getDevicePlayer();
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_selected:
                if (listener != null) {
                    listener.onStreamChanged(position);
                }
                break;
        }
    }

    @Override
    public void onDoubleTap() {
        if (listener != null) {
            listener.onRecordChanged(position);
        }
    }

    //--------------------------多屏与单屏切换时不黑屏---------------------------
    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    public void setupPlayer() {
        if (gridContainer != null) {
            gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 请求DeviceList
     */


    private boolean requestDeviceList() {
        return deviceManager != null && deviceManager.checkDeviceUpgrade(deviceItem, true, new DeviceManager.DeviceListCallback() {
            @Override
            public void onDevices(int code, List<DeviceItem> devices) {
                if (ErrorCodes.isSuccessCode(code) && !TextUtil.isListEmpty(devices) && devices.size() > 0) {
                    pendingDevices = devices;
                    selectDevice(true);
                }
            }
        });
    }

    /**
     * Shows at most one dialog before returning or breaking, except for plain devices (see below).
     * An NVR's own entry is checked first. For groups, true restricts prompts to the device now
     * playing; false accepts any member. For NVR channels, the second loop accepts any listed
     * channel whatever the flag. Ids in hiddenDevices are always skipped.
     */
    private void selectDevice(boolean shouldSelectCurrentDevice) {

        boolean shouldFinish = false;

        // An NVR that needs an upgrade is prompted before any of its channels, and the method
        // returns at once.
        if (deviceItem.isNvr()) {//先检查NVR本身
            for (DeviceItem device : pendingDevices) {
                if (device.physical_id.equals(deviceItem.physical_id)) {
                    if (!hiddenDevices.isIgnored(device.physical_id)) {
                        showUpdateDialog(device);
                        return;
                    }
                }
            }
        }
        for (DeviceItem device : pendingDevices) {
            if (deviceItem.isGroup()) {
                List<DeviceItem> values = deviceItem.devices;
                if (shouldSelectCurrentDevice) {
                    //隐藏掉的设备不再弹出来
                    for (int i = 0; i < values.size(); i++) { //所有group设备是否需要升级
                        if (device.physical_id.equals(values.get(i).physical_id) && !hiddenDevices.isIgnored(device.physical_id)) { //当前设备存在于升级列表中
                            if (device.physical_id.equals(getCurrentDevice().physical_id)) {//正在播放的也需要提示升级
                                showUpdateDialog(device);
                                shouldFinish = true;
                                break;
                            }
                        }
                    }
                    //显示升级提示后跳出循环
                    if (shouldFinish) {
                        break;
                    }
                }
                for (int i = 0; i < values.size(); i++) { //所有group设备是否需要升级
                    if (device.physical_id.equals(values.get(i).physical_id) && !hiddenDevices.isIgnored(device.physical_id)) { //当前设备存在于升级列表中
                        if (!shouldSelectCurrentDevice) {
                            showUpdateDialog(device);
                            shouldFinish = true;
                            break;
                        }
                        if (device.physical_id.equals(getCurrentDevice().physical_id)) {//正在播放的也需要提示升级
                            showUpdateDialog(device);
                            shouldFinish = true;
                            break;
                        }
                    }
                }
            } else if (deviceItem.type() == 1 && deviceItem.passive_device != null) {
                List<AccessItem> list = deviceItem.passive_device;
                if (shouldSelectCurrentDevice) {//隐藏掉的设备不再弹出来
                    for (int i = 0; i < list.size(); i++) { //所有通道设备是否需要升级
                        if (device.physical_id.equals(list.get(i).physical_id) && !hiddenDevices.isIgnored(device.physical_id)) { //当前设备存在于升级列表中
                            if (device.physical_id.equals(getCurrentDevice().physical_id)) {
                                showUpdateDialog(device);
                                shouldFinish = true;
                                //显示升级提示后直接跳出循环
                                break;
                            }
                        }
                    }
                    //显示升级提示后跳出循环
                    if (shouldFinish) {
                        break;
                    }
                }
                for (int i = 0; i < list.size(); i++) { //所有通道设备是否需要升级
                    if (device.physical_id.equals(list.get(i).physical_id) && !hiddenDevices.isIgnored(device.physical_id)) { //当前设备存在于升级列表中
                        showUpdateDialog(device);
                        shouldFinish = true;
                        //显示升级提示后直接跳出循环
                        break;
                    }
                }
            } else {
                // shouldFinish stays false here, so the outer loop keeps scanning the remaining
                // pending devices.
                if (device.physical_id.equals(deviceItem.physical_id) && !hiddenDevices.isIgnored(device.physical_id)) {
                    showUpdateDialog(device);
                }
            }
            if (shouldFinish) {
                break;
            }
        }
    }

    /**
     * Shown only while the fragment is active, and the dialog field is overwritten by each new
     * one. The first listener marks the device ignored, drops it from pendingDevices and prompts
     * for the next one. The second listener starts the upgrade; on success it closes the dialog
     * and opens the upgrade screen, and on failure it shows the error and leaves the dialog open.
     */
    private void showUpdateDialog(final DeviceItem device) {
        if (isStateActive()) {
            dialog = DialogUtils.showForceUpgradeTwoButtonsDialog(activity, device, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Guards against a second click after the dialog was already closed.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                        hiddenDevices.addIgnored(device.physical_id);
                        if (pendingDevices != null && pendingDevices.size() > 0) {
                            for (int index = 0; index < pendingDevices.size(); index++) {
                                DeviceItem temp = pendingDevices.get(index);
                                if (temp.physical_id.equals(device.physical_id)) {
                                    pendingDevices.remove(index);
                                    break;
                                }
                            }
                        }
                        // Chains to the next pending device, now accepting any member rather than
                        // only the one playing.
                        if (!TextUtil.isListEmpty(pendingDevices)) {
                            selectDevice(false);
                        }
                    }

                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (deviceManager != null) {
                        deviceManager.upgradeDevice(device, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int code) {
                                if (ErrorCodes.isSuccessCode(code)) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                    openUpgradeActivity(device);
                                } else {
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The device goes to the upgrade screen under the key "device_item".
     */
    private void openUpgradeActivity(DeviceItem device) {
        Intent intent = new Intent(activity, UpdateDeviceActivity.class);
        intent.putExtra("device_item", device);
        startActivity(intent);
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        int what = event.what;
        switch (what) {
            case 310: //升级
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // With nothing pending, no local item is updated and no refresh or replay happens.
                if (pendingDevices == null || pendingDevices.size() <= 0) {//不再显示更新信息
                    return;
                } else {
                    final DeviceItem newDevice = (DeviceItem) event.obj;
                    for (int i = 0; i < pendingDevices.size(); i++) {
                        DeviceItem myDevice = pendingDevices.get(i);
                        if (myDevice.physical_id.equals(newDevice.physical_id)) {
                            pendingDevices.remove(i);
                            hiddenDevices.addIgnored(newDevice.physical_id);
                            break;
                        }
                    }

                    if (deviceItem.isGroup()) {
                        List<DeviceItem> items = deviceItem.devices;
                        for (int i = 0; i < items.size(); i++) {
                            DeviceItem myDevice = items.get(i);
                            if (myDevice.physical_id.equals(newDevice.physical_id)) {//查找到匹配的ID
                                myDevice.last_version = newDevice.last_version;
                                myDevice.update_url = newDevice.update_url;
                                myDevice.update_state = newDevice.update_state;
                                myDevice.silence_upgrade = newDevice.silence_upgrade;
                                myDevice.device_supply_capacity |= 0x40000000L;
                                if (deviceManager != null) {
                                    deviceManager.saveDevice(myDevice, -1, null);
                                }
                                break;
                            }
                        }
                        // Runs after the save call; refreshDevices prompts for the next pending
                        // device or replays.
                        refreshDevices(PlayerStatus.STATUS_REFRESH_DEV_INFO);
                    } else if (deviceItem.isNvr()) {
                        if (deviceItem.physical_id.equals(newDevice.physical_id)) {
                            deviceItem.last_version = newDevice.last_version;
                            deviceItem.update_url = newDevice.update_url;
                            deviceItem.update_state = newDevice.update_state;
                            deviceItem.silence_upgrade = newDevice.silence_upgrade;
                            deviceItem.device_supply_capacity |= 0x40000000L;
                            if (deviceManager != null) {
                                deviceManager.saveDevice(deviceItem, -1, null);
                            }
                        } else {
                            if (deviceItem.passive_device != null) {
                                List<AccessItem> items = deviceItem.passive_device;
                                for (AccessItem myDevice : items) {
                                    if (myDevice.physical_id.equals(newDevice.physical_id)) {//查找到匹配的ID
                                        if (deviceManager != null) {
                                            // The channel's item is loaded and saved
                                            // asynchronously, and the refresh below does not wait
                                            // for it.
                                            deviceManager.loadDevice(myDevice.physical_id, new DeviceManager.DeviceCallback() {
                                                @Override
                                                public void onDevice(DeviceItem value) {
                                                    if (value != null) {
                                                        value.last_version = newDevice.last_version;
                                                        value.update_url = newDevice.update_url;
                                                        value.update_state = newDevice.update_state;
                                                        value.silence_upgrade = newDevice.silence_upgrade;
                                                        value.device_supply_capacity |= 0x40000000L;
                                                        deviceManager.saveDevice(value, -1, null);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        refreshDevices(PlayerStatus.STATUS_REFRESH_DEV_INFO);
                    } else {
                        if (deviceManager != null) {
                            deviceManager.loadDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
                                @Override
                                public void onDevice(DeviceItem value) {
                                    if (value != null) {
                                        // The fragment's own item is replaced by the loaded copy.
                                        // The refresh runs only inside this callback, so with no
                                        // device manager nothing is refreshed.
                                        deviceItem = value;
                                        deviceItem.device_supply_capacity |= 0x40000000L;
                                        deviceManager.saveDevice(deviceItem, -1, null);
                                    }
                                    refreshDevices(PlayerStatus.STATUS_REFRESH_DEV_INFO);
                                }
                            });
                        }
                    }
                }
                break;
            case 311: //不升级
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (pendingDevices != null && pendingDevices.size() > 0) {
                    DeviceItem newDevice = (DeviceItem) event.obj;
                    for (int i = 0; i < pendingDevices.size(); i++) {
                        DeviceItem myDevice = pendingDevices.get(i);
                        if (myDevice.physical_id.equals(newDevice.physical_id)) {
                            pendingDevices.remove(i);
                            break;
                        }
                    }
                }
                // Unlike 310, the refused device is not added to hiddenDevices, so a later check
                // can prompt for it again.
                refreshDevices(PlayerStatus.STATUS_START_PLAY);
                break;
        }
    }

    /**
     * While devices remain in pendingDevices, the next prompt is shown and playback waits. Once
     * the list is empty, the player is rebuilt and the given status is posted. Example: two
     * pending devices and event 310 for one leaves one, so its prompt appears; after the second
     * answer the list is empty and playback restarts.
     */
    private void refreshDevices(PlayerStatus status) {
        if (!TextUtil.isListEmpty(pendingDevices)) {
            selectDevice(false);
        } else {
            replacePlayer(getPlayType(), channelIndex);
            changeStatus(status);
        }
    }

    /**
     * Handles a retry request from the views: offline, restricted or switched-off cells refresh
     * device info, no network opens Wi-Fi settings, and any other status starts playback again.
     */
    private void handleStatus(PlayerStatus status) {
        switch (status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                changeStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            default:
                changeStatus(PlayerStatus.STATUS_START_PLAY);
                break;
        }
    }
}

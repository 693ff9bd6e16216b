/*
 * Drives recorded-video playback for a camera screen by turning player callbacks and timeline
 * drags into one play status shared with a set of overlay views. initData registers the status,
 * media, play and time-axis views with a MediaEventDispatcher and then sets the initial status,
 * which asks the subclass to prepare and, on success, load its data. Player messages and
 * completion codes go first to the dispatcher and then through setPlayStatus, resumePlay or a
 * main-thread handler that scrolls both time axes and debounces seeks. Multi-channel devices get a
 * two-column channel grid whose selection rebuilds the timeline for the chosen channel. Subclasses
 * supply date handling, seeking and which statuses to ignore.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydedex.R;
import com.cydedex.api.OperationReporter;
import com.cydedex.common.SimpleDate;
import com.cydedex.manager.AccountManager2;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.playback.PlaybackHost;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraPlaybackMediaView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaEventDispatcher;

import java.util.Calendar;

import org.json.JSONObject;

public abstract class BasePlaybackFragment extends PlayerFragment implements PlayerMessageListener {
    protected VisibilityListenerFrameLayout scrollGridFrame;
    protected RecyclerView scrollGridView;
    /**
     * Built only for multi-channel devices; otherwise it stays null.
     */
    private MultiCameraAdapter adapter;
    protected CameraStatusView statusView;
    protected CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    protected CameraPlayView playView;
    protected CameraPlaybackMediaView portMediaView;
    protected CameraPlaybackMediaView landMediaView;

    protected CameraPlaybackTimeView portTimeView;
    protected CameraPlaybackTimeView landTimeView;

    /**
     * Fans status, player, message and lifecycle events out to every registered view; it is null
     * until initData(Bundle), so methods that can run before then check it for null.
     */
    protected MediaEventDispatcher overlayController;

    protected int currentChannel;
    /**
     * Read only in resumePlay when the player is in state 4: true forces a stop and a fresh stream
     * instead of a plain resume, and every restart path in resumePlay sets it back to false.
     */
    protected boolean needRestart = false;
    /**
     * Playback offset in milliseconds, set either from a dragged time minus the device's
     * offset_seconds or from the time axis begin time in handleStatusAction.
     */
    protected long timeOffset = 0;
    /**
     * Only picks the operation type sent by reportPlayStatus: above zero reports type 3, otherwise
     * 4; player construction uses getPlayMode() instead.
     */
    public int playMode = 0;

    protected abstract void seekTo(long time);

    protected abstract void onDateSelected(SimpleDate date);

    /**
     * Returning true makes setPlayStatus report the status but skip storing it, notifying the
     * dispatcher and acting on it.
     */
    protected abstract boolean isStatusIgnored(PlayerStatusListener.PlayerStatus playStatus);

    /**
     * Invoked whenever the status becomes STATUS_INIT_DATE, either right after a successful
     * prepareInitial or after a dragged time is applied by the handler.
     */
    protected abstract void initData();

    public abstract void updateFrameTime(int frameTime);

    public abstract void setDate(SimpleDate date);

    protected abstract long getPlaybackTime();

    /**
     * Returning true lets STATUS_INITIAL advance straight to STATUS_INIT_DATE; false leaves the
     * status at STATUS_INITIAL.
     */
    protected abstract boolean prepareInitial(boolean forceRefresh);

    /**
     * Chooses the player source in createPlayer: mode 1 can route through a hub device, and for
     * NVRs modes 2 and 4 try a per-channel device.
     */
    protected abstract int getPlayMode();

    protected Dialog dialog = null;
    /**
     * Last status that passed isStatusIgnored; starts at STATUS_INITIAL.
     */
    protected PlayerStatusListener.PlayerStatus playStatus = PlayerStatusListener.PlayerStatus.STATUS_INITIAL;
    private FirebaseAnalytics analytics;

    @Override
    protected AbsPlayView createPlayView(View view) {
        return createYuvPlayView(view);
    }


    // 1-3: move the time axes, 4: apply a dragged time, 5: restart playing
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // obj carries the target time as a boxed long; both portrait and landscape axes
                // are scrolled so either orientation shows the same position.
                long startTime = (long) msg.obj;
                portTimeView.scrollToTime(startTime);
                landTimeView.scrollToTime(startTime);
            } else if (msg.what == 2) {
                long startTime = (long) msg.obj;
                portTimeView.scrollToTime(startTime);
                landTimeView.scrollToTime(startTime);
                // The same time is applied again 300 ms later through case 3, giving the axes a
                // second scroll after the drag settles.
                Message msgDelay = handler.obtainMessage(3, msg.obj);
                handler.sendMessageDelayed(msgDelay, 300);
            } else if (msg.what == 3) {
                long startTime = (long) msg.obj;
                portTimeView.scrollToTime(startTime);
                landTimeView.scrollToTime(startTime);
            } else if (msg.what == 4)

            {
                long startTime = (long) msg.obj;

                // arg1 is copied from the originating drag message; any value other than 1 just
                // resumes from the current axis position.
                if (msg.arg1 != 1) {
                    resumePlay();
                    return;
                } else {
                    portTimeView.setSectionByOfftime(null);
                    landTimeView.setSectionByOfftime(null);
                    // Example: startTime 10,800,000 ms with offset_seconds 3600 gives timeOffset
                    // 10,800,000 − 3,600,000 = 7,200,000.
                    timeOffset = startTime - deviceItem.offset_seconds * 1000L;
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_INIT_DATE);
                    // Set after STATUS_INIT_DATE so the alert status replaces it whenever either
                    // axis shows its alert view.
                    if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()) {
                        setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_SHOW_ALERT_VIEW);
                    }
                }

            } else if (msg.what == 5) {
                resumePlay();
            } else if (msg.what == 6) {
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // analytics is used only by the string onMessage to log broken playback or recording.
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    protected YuvPlayView createYuvPlayView(View root) {
        // Depends on playView already having been found by initViews, since the YUV surface is
        // taken from it.
        return (YuvPlayView) playView.getPlayView();
    }

    @Override
    protected void initViews() {
        scrollGridFrame = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
        scrollGridView = (RecyclerView) findView(R.id.scroll_grid_view_multi_row);
        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
        portMediaView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_port);
        landMediaView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_land);
        statusView = (CameraStatusView) findView(R.id.camera_status_view);
        playView = (CameraPlayView) findView(R.id.camera_play_view);

        portTimeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_port);
        // Only the portrait axis hides its time indicator and shows a play button; the landscape
        // axis keeps its defaults.
        portTimeView.showTimeIndicator(false);
        portTimeView.showPlayButton();
        landTimeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_land);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Listeners are registered before the first setPlayStatus below, so every view receives
        // the STATUS_INITIAL update.
        overlayController = new MediaEventDispatcher();
        overlayController.addListener(freeCloudExpiringView);
        overlayController.addListener(portMediaView);
        overlayController.addListener(landMediaView);
        overlayController.addListener(statusView);
        overlayController.addListener(playView);
        overlayController.addListener(portTimeView);
        overlayController.addListener(landTimeView);
        // Passes this fragment both as host and as message listener, together with the current
        // player.
        overlayController.onPlaybackSetup(this, (DevicePlayer) getPlayer(), this);
        initChannelGrid();
        // Starts the chain: STATUS_INITIAL calls prepareInitial(true) and, on success, moves on to
        // STATUS_INIT_DATE.
        setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_INITIAL);
    }

    private void initChannelGrid() {
        // Single-channel devices never build the grid and keep it hidden.
        if (isMultiChannel()) {
            adapter = new MultiCameraAdapter(getActivity(), deviceItem);
            adapter.setOnItemClickListener(new MultiCameraAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Tapping the channel that is already selected only closes the grid.
                    if (channelIndex != position) {
                        channelIndex = position;
                        overlayController.onVisibilityChanged(channelIndex);
                        // Ranges and the date are reset before switchPlayType, so the timeline for
                        // the new channel starts on today.
                        portTimeView.setRange(BasePlaybackFragment.this);
                        landTimeView.setRange(BasePlaybackFragment.this);
                        setToday();
                        switchPlayType(channelIndex);
                        FragmentActivity activity = getActivity();
                        if (activity instanceof CameraPlayActivity) {
                            ((CameraPlayActivity) activity).setChannel(channelIndex);
                        }
                        scrollGridFrame.setVisibility(View.GONE);
                        // A false return from refreshChannelCvr means no callback will come, so
                        // the status is reset at once; otherwise onDone resets it later.
                        if (!refreshChannelCvr(channelIndex, new Callback() {
                            @Override
                            public void onDone() {
                                // The callback can arrive after the fragment has left its active
                                // state, in which case nothing is touched.
                                if (!isStateActive()) {
                                    return;
                                }
                                // Turning the options menu off and on again makes it rebuilt for
                                // the new channel.
                                setHasOptionsMenu(false);
                                setHasOptionsMenu(true);
                                // Cloud playback runs prepareInitial(true) before the reset, and
                                // the reset reaches it once more through STATUS_INITIAL unless
                                // that status is ignored.
                                if (BasePlaybackFragment.this instanceof CameraPlayCloudFragment) {
                                    prepareInitial(true);
                                    resetToInitial();
                                } else {
                                    resetToInitial();
                                }
                            }
                        })) {
                            resetToInitial();
                        }

                    } else {
                        scrollGridFrame.setVisibility(View.GONE);
                    }
                }

                private void resetToInitial() {
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_INITIAL);
                    setHasOptionsMenu(false);
                    setHasOptionsMenu(true);
                }
            });
            scrollGridView.setAdapter(adapter);
            // Two columns of channel tiles; the grid starts hidden and is opened by setupPlayer.
            scrollGridView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            scrollGridView.setItemAnimator(new DefaultItemAnimator());
            scrollGridFrame.setVisibility(View.GONE);
            // One listener both mirrors the grid's visibility into the title arrow and closes the
            // grid on taps on the frame or the list view itself.
            ScrollGridListener listener = new ScrollGridListener();
            scrollGridFrame.setVisibilityListener(listener);
            scrollGridFrame.setOnClickListener(listener);
            scrollGridView.setOnClickListener(listener);

            ((CameraPlayActivity)(getActivity())).setChannel(channelIndex);
        } else {
            if (scrollGridView != null)
                scrollGridFrame.setVisibility(View.GONE);
        }
    }

    private void setToday() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, so 1 is added: January gives MONTH 0 and is passed as 1.
        SimpleDate dateStamp = SimpleDate.fromYMD(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        // The date is applied only when fromYMD returns one.
        if (dateStamp != null) {
            setDate(dateStamp);
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        // A saved instance state wins over the fragment arguments; with neither, channelIndex
        // keeps its current value.
        if (savedInstanceState != null) {
            channelIndex = savedInstanceState.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", 0);
        }
        DevicePlayer init_player = null;
        // Groups play their current member device; other devices branch on NVR, device_type 0 and
        // everything else.
        if (deviceItem.isGroup()) {
            DeviceItem device = getCurrentDevice();
            // In mode 1 the stream comes from the hub and its channel when both lookups succeed
            // (channel not -1), otherwise from the device itself on channel 0.
            if (this.getPlayMode() == 1) {
                DeviceItem hubDevice = getHubDevice(device);
                int channel = getHubChannelId(device);
                if (hubDevice != null && channel != -1) {
                    init_player = new DevicePlayer(hubDevice, this.getPlayMode(), channel);
                } else {
                    init_player = new DevicePlayer(device, this.getPlayMode(), 0);
                }
            } else {


                init_player = new DevicePlayer(device, this.getPlayMode(), 0);
                // overlayController is created in initData, so it can still be null when the
                // player is created.
                if (overlayController != null) {
                    overlayController.onDeviceChanged(device);
                }
            }
        } else if (deviceItem.isNvr()) {
            // An NVR in mode 1 plays its own channel given by channelIndex.
            if (this.getPlayMode() == 1) {
                init_player = new DevicePlayer(deviceItem, this.getPlayMode(), channelIndex);
            } else if (this.getPlayMode() == 2) {
                // Modes 2 and 4 prefer the channel's own device on channel 0 and fall back to the
                // NVR with channelIndex; the dispatcher is told which device was chosen when it
                // exists.
                DeviceItem device = getChannelDevice(channelIndex);

                if (device != null) {
                    init_player = new DevicePlayer(device, this.getPlayMode(), 0);
                    if (overlayController != null) {
                        overlayController.onDeviceChanged(device);
                    }
                } else {
                    init_player = new DevicePlayer(deviceItem, this.getPlayMode(), channelIndex);
                    if (overlayController != null) {
                        overlayController.onDeviceChanged(deviceItem);
                    }
                }

            } else if (this.getPlayMode() == 4) {
                DeviceItem device = getChannelDevice(channelIndex);

                if (device != null) {
                    init_player = new DevicePlayer(device, this.getPlayMode(), 0);
                    if (overlayController != null) {
                        overlayController.onDeviceChanged(device);
                    }
                } else {
                    init_player = new DevicePlayer(deviceItem, this.getPlayMode(), channelIndex);
                    if (overlayController != null) {
                        overlayController.onDeviceChanged(deviceItem);
                    }
                }
            }
        } else if (deviceItem.device_type == 0) {
            // Same hub routing as for group members, applied to the device itself.
            if (this.getPlayMode() == 1) {
                DeviceItem hubDevice = getHubDevice(deviceItem);
                int channel = getHubChannelId(deviceItem);
                if (hubDevice != null && channel != -1) {
                    init_player = new DevicePlayer(hubDevice, this.getPlayMode(), channel);
                } else {
                    init_player = new DevicePlayer(deviceItem, this.getPlayMode(), 0);
                }
            } else {
                init_player = new DevicePlayer(deviceItem, this.getPlayMode(), 0);
                if (overlayController != null) {
                    overlayController.onDeviceChanged(deviceItem);
                }
            }
        } else {
            init_player = new DevicePlayer(deviceItem, this.getPlayMode(), 0);
            if (overlayController != null) {
                overlayController.onDeviceChanged(deviceItem);
            }
        }
        // The dispatcher learns the new player only when it already exists; initData passes the
        // player again through onPlaybackSetup.
        if (overlayController != null) {
            overlayController.onPlayerChanged(init_player);
        }
        return init_player;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Syncs the overlays with the orientation current at start, and the grid always starts
        // closed.
        overlayController.onScreenConfigChanged(getResources().getConfiguration());
        scrollGridFrame.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        overlayController.onScreenConfigChanged(newConfig);
        // The grid is closed on rotation for multi-channel devices only.
        if (isMultiChannel()) {
            scrollGridFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // State 0 skips the pause; any other state goes through STATUS_PAUSE_PLAYING, which calls
        // pausePlayback unless the subclass ignores it.
        if (videoPlayer != null) {
            if (videoPlayer.getPlayState() != 0)
                setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_PAUSE_PLAYING);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayController != null) {
            overlayController.release();
        }
        if (handler != null) {
            // Clears pending time-axis, seek and restart messages so none of them runs after the
            // fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        if (playView != null)
            playView.unregisterEventBus();
    }

    public void setPlayStatus(PlayerStatusListener.PlayerStatus playStatus) {
        // Reporting comes first and happens even for statuses the subclass ignores.
        reportPlayStatus(playStatus);
        if (!isStatusIgnored(playStatus)) {
            this.playStatus = playStatus;

            // The dispatcher sees the new status before the fragment acts on it, so when
            // preparation succeeds the views get STATUS_INITIAL and then STATUS_INIT_DATE.
            if (overlayController != null) {
                overlayController.onStatusUpdate(playStatus);
            }
            switch (playStatus) {
                case STATUS_INITIAL:
                    Logger.debug("initial()");
                    // Recursive call: a successful preparation immediately re-enters setPlayStatus
                    // with STATUS_INIT_DATE.
                    if (prepareInitial(true)) {
                        setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_INIT_DATE);
                    }
                    break;
                case STATUS_INIT_DATE:
                    Logger.debug("init data");
                    initData();
                    break;
                case STATUS_RESUME_PLAYING:
                    resumePlayback();
                    break;
                case STATUS_PAUSE_PLAYING:
                    pausePlayback();
                    break;
                default:
                    break;
            }
        }
    }

    private void reportPlayStatus(PlayerStatusListener.PlayerStatus playStatus) {
        int opType;
        if (playMode > 0) {
            opType = 3;
        } else {
            opType = 4;
        }

        // The eight listed statuses send a "failed" report and STATUS_DO_PLAYING sends "ok"; every
        // other status sends nothing.
        if (playStatus == PlayerStatusListener.PlayerStatus.STATUS_CAMERA_OFF
                || playStatus == PlayerStatusListener.PlayerStatus.STATUS_CAMERA_OPEN_FAILED
                || playStatus == PlayerStatusListener.PlayerStatus.STATUS_CONNECTION_BROKEN
                || playStatus == PlayerStatusListener.PlayerStatus.STATUS_OFFLINE
                || playStatus == PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW
                || playStatus == PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD_CLOUD
                || playStatus == PlayerStatusListener.PlayerStatus.STATUS_CONNECTED_TIME_OUT
                || playStatus == PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD) {
            // Time is sent in whole seconds since the epoch; the result is only logged.
            OperationReporter.reportOperation(
                    deviceItem.physical_id,
                    opType,
                    System.currentTimeMillis() / 1000L,
                    "failed",
                    new HttpRequestManager.ResultCallback() {
                        @Override
                        public void onHttpResult(int result, JSONObject entity) {
                            Logger.log("op_report",
                                    "HOME_CLICK_LIVE_VIDEO result:" + result);
                        }
                    });
        } else if (playStatus == PlayerStatusListener.PlayerStatus.STATUS_DO_PLAYING) {
            OperationReporter.reportOperation(deviceItem.physical_id,
                    opType,
                    System.currentTimeMillis() / 1000L,
                    "ok",
                    new HttpRequestManager.ResultCallback() {
                        @Override
                        public void onHttpResult(int result, JSONObject entity) {
                            Logger.log("op_report", "HOME_CLICK_LIVE_VIDEO result:" + result);
                        }
                    });
        }
    }

    @Override
    public void onDataRange(byte[] data, int len, int frame_time) {
        super.onDataRange(data, len, frame_time);
    }

    @Override
    public void onEncryptedData(byte[] y_data, byte[] u_data, byte[] v_data, int frame_time) {
        super.onEncryptedData(y_data, u_data, v_data, frame_time);
        Logger.debug("----frame_time:" + frame_time);

        // Each decoded frame moves both time axes, the play view's clock and the subclass's own
        // frame time.
        portTimeView.seekTo(frame_time);
        landTimeView.seekTo(frame_time);
        playView.setPlayTime(frame_time);
        updateFrameTime(frame_time);
    }

    @Override
    public void onStart(int frame_time) {
        super.onStart(frame_time);
        // The start callback turns on on-screen display for both media views and, if present, the
        // portrait axis's alert view.
        portMediaView.setOSDState(true);
        landMediaView.setOSDState(true);
        if (portTimeView.getmAlertView() != null) {
            portTimeView.getmAlertView().setNeedOsd(true);
        }
        Logger.log("cydedex", "have osd:  frame_time:" + frame_time);
    }

    @Override
    public void onIndexes(int[] frame_info, int frame_rate) {
        super.onIndexes(frame_info, frame_rate);
        portTimeView.seekTo(frame_rate);
        landTimeView.seekTo(frame_rate);
    }

    private class ScrollGridListener implements View.OnClickListener, VisibilityListenerFrameLayout.VisibilityListener {
        /**
         * The title arrow is shown exactly while the grid is visible.
         */
        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).setTitleArrow(visibility == View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Only taps on the frame or the list view itself close the grid; taps on tiles go to
            // the adapter's click listener.
            if (v.getId() == R.id.fl_scroll_grid_view_multi_row
                    || v.getId() == R.id.scroll_grid_view_multi_row)
                scrollGridFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEvent(int what) {
        // Events without a payload are forwarded with a null message.
        onMessage(what, (Message) null);
    }

    @Override
    public void onMessage(int what, Message message) {
        Logger.debug("itemType = " + what);
        // Messages arriving while the fragment is not active are dropped, for the dispatcher too.
        if (!isStateActive()) {
            return;
        }
        if (overlayController != null) {
            // The dispatcher always sees the message before the fragment's own handling.
            overlayController.onPlayerMessage(what, message);
        }
        switch (what) {
            case 524288:
                // The status to act on travels in message.obj; without ownership or the "pb"
                // right, checkPermission switches to STATUS_PERMISSION_LIMITED instead.
                if (checkPermission())
                    handleStatusAction((PlayerStatusListener.PlayerStatus) message.obj);
                break;
            case 128:
                resumePlay();
                break;
            case 4096:
                if (is9x16Device()) {
                    // For 9x16 devices the host activity is told the video is expanded when the
                    // passed message's what is 0.
                    boolean expanded = message.what == 0;

                    ((PlaybackHost) getActivity()).onVideoHeightChanged(expanded);
                }
                break;
            case 256: {
                // The axes scroll to the new time at once; for cloud sources with no record at
                // that time the status becomes STATUS_NO_RECORD_CLOUD_NOW and no seek is queued.
                Message msg = handler.obtainMessage(1, message.obj);
                handler.sendMessage(msg);
                boolean isCloud = (((DevicePlayer) getPlayer()).isCloudRecord() || ((DevicePlayer) getPlayer()).isAppCloudPlayback());
                if (isCloud && !((DevicePlayer) getPlayer()).hasRecordAt((long) message.obj)) {
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW);
                    Logger.debug("--STATUS_NO_RECORD_CLOUD_NOW--");
                } else {
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_DRAG_TIME);
                    // Any pending apply-time message is dropped and a new one posted immediately,
                    // keeping arg1 so the handler can choose between resuming and reloading.
                    handler.removeMessages(4);
                    Message msgDelay = new Message();
                    msgDelay.what = 4;
                    msgDelay.obj = message.obj;
                    msgDelay.arg1 = message.arg1;
                    handler.sendMessage(msgDelay);
                }
                break;
            }

            case 268435456: {
                boolean isCloudPlayback = (((DevicePlayer) getPlayer()).isCloudRecord() || ((DevicePlayer) getPlayer()).isAppCloudPlayback());
                // Cloud times are first snapped by snapToMainRecord, and the snapped value is used
                // for both scrolling and seeking.
                if (isCloudPlayback) {
                    message.obj = ((DevicePlayer) getPlayer()).snapToMainRecord((long) message.obj);
                }
                Message drag_msg = handler.obtainMessage(2, message.obj);
                handler.sendMessage(drag_msg);
                // The no-record check is skipped when the device's if_cvr equals 2.
                if (isCloudPlayback && !((DevicePlayer) getPlayer()).hasRecordAt((long) message.obj) && deviceItem.if_cvr != 2) {
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW);
                    Logger.debug("--STATUS_NO_RECORD_CLOUD_NOW--");
                } else {
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_DRAG_TIME);

                    // Removing the pending message before posting a new one 1000 ms later
                    // debounces dragging: with drags at 0, 400 and 900 ms only the last is
                    // applied, at 1900 ms.
                    handler.removeMessages(4);
                    Message msgDelay = new Message();
                    msgDelay.what = 4;
                    msgDelay.obj = message.obj;
                    msgDelay.arg1 = message.arg1;
                    handler.sendMessageDelayed(msgDelay, 1000);
                }
                break;
            }
        }
    }

    public boolean checkPermission() {
        DeviceItem device = deviceItem;
        if (deviceItem != null && deviceItem.isGroup()) {
            device = getCurrentDevice();
        }

        // For a group, rights are checked on its current member device rather than on the group.
        if (device.isOwned() || device.hasPermission("pb")) {
            return true;
        } else {
            setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_PERMISSION_LIMITED);
            return false;
        }
    }

    private void resumePlay() {
        DevicePlayer mPlayer = (DevicePlayer) getPlayer();
        Logger.debug("player.getVideoState() = " + mPlayer.getPlayState() + " -- mIsNeedRestart = " + needRestart);
        // States 0 and 2 start a fresh stream, state 1 stops the running stream first, state 3
        // only sets the pause status, and state 4 resumes unless needRestart asks for a full
        // restart; other states do nothing.
        switch (mPlayer.getPlayState()) {
            case 0:
            case 2:
                // The status changes before seeking and starting, and the position is read from
                // the portrait time axis.
                setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_START_PLAY);
                mPlayer.seek(portTimeView.getTimeAxisView().getCurrTime());
                startStream();
                needRestart = false;
                break;
            case 1:
                mPlayer.stop();
                setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_START_PLAY);
                mPlayer.seek(portTimeView.getTimeAxisView().getCurrTime());
                startStream();
                needRestart = false;
                break;
            case 3:
                setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_PAUSE_PLAYING);
                break;
            case 4:
                if (needRestart) {
                    mPlayer.stop();
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_START_PLAY);
                    mPlayer.seek(portTimeView.getTimeAxisView().getCurrTime());
                    startStream();
                    needRestart = false;
                } else {
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_RESUME_PLAYING);
                }
                break;
        }
    }

    /**
     * Shared by the timeout path of onComplete and the broken-stream path of the string onMessage;
     * opCode 16 resets it to 0.
     */
    private int retryCount = 0;

    @Override
    public void onComplete(int opCode, boolean success, String info) {
        Logger.info("code = " + opCode + " -- ok = " + success + " -- content = " + info);
        if (!isStateActive()) {
            return;
        }
        if (overlayController != null) {
            overlayController.onComplete(opCode, success, info);
        }
        switch (opCode) {
            case 1:
                if (!success) {
                    // The failure text is compared ignoring case; any other text, or an empty one,
                    // leaves the status unchanged.
                    if (!TextUtils.isEmpty(info) && info.equalsIgnoreCase("Device is offline")) {//设备离线
                        setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_OFFLINE);
                    } else if (!TextUtils.isEmpty(info) && info.equalsIgnoreCase("No find record")) {//无录像
                        setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_NO_RECORD);
                    } else if (!TextUtils.isEmpty(info) && info.equalsIgnoreCase("Final timeout")) {
                        // Up to three timeouts trigger a restart through handler message 5: counts
                        // 0, 1 and 2 each restart and raise it, and the timeout after that reports
                        // STATUS_CONNECTED_TIME_OUT.
                        if (retryCount < 3) {
                            handler.sendEmptyMessage(5);
                            retryCount++;
                        } else {
                            setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_CONNECTED_TIME_OUT);
                        }
                    } else if (!TextUtils.isEmpty(info) && info.equalsIgnoreCase("Not login access server")) {
                        setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_PLAY_FAILED);
                    }
                }
                break;
            case 3:
                // Success moves to pause; failure shows info as a short toast and keeps the
                // status.
                if (success) {
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_PAUSE_PLAYING);
                } else {
                    ResourceHelper.showShortToast(info);
                }
                break;
            case 4:
                if (success) {
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_DO_PLAYING);
                } else {
                    ResourceHelper.showShortToast(info);
                }
                break;
            case 16:
                // Reset on every opCode 16 result, so a later failure gets three retries again.
                retryCount = 0;
                if (success)
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_DO_PLAYING);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(int opCode, String info) {
        if (!isStateActive()) {
            return;
        }
        if (overlayController != null) {
            overlayController.onMessage(opCode, info);
        }
        switch(opCode) {
            case 1:
            case 4: {
                // Shares the retry budget with the timeout path in onComplete; after three retries
                // an analytics event is logged and the status becomes STATUS_CONNECTION_BROKEN.
                if (retryCount < 3) {
                    handler.sendEmptyMessage(5);
                    retryCount++;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("user", AccountManager2.getAccountName());
                    bundle.putLong("time", System.currentTimeMillis());
                    bundle.putString("probelom", "MSG_PLAY_BROKEN");
                    analytics.logEvent("CloudBackOnReceiveMsg", bundle);
                    setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_CONNECTION_BROKEN);
                }
                break;
            }
            case 2:
                setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_PLAY_FINISHED);
                break;
            case 3: {
                // Recording failures are logged and reported without any retry.
                Bundle bundle = new Bundle();
                bundle.putString("user", AccountManager2.getAccountName());
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putString("probelom", "MSG_RECORD_BROKEN");
                analytics.logEvent("CloudBackOnReceiveMsg", bundle);
                setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_RECORD_BROKEN);
                break;
            }
        }
    }

    @Override
    public void onProgress(int code, int progress) {
        // Progress goes only to the dispatcher.
        if (overlayController != null) {
            overlayController.onProgress(code, progress);
        }

    }

    @Override
    public void setupPlayer() {
        if (scrollGridFrame != null) {
            // Toggles the channel grid; the null check lets it run before initViews.
            scrollGridFrame.setVisibility(scrollGridFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open grid and consumes the event; otherwise the parent decides.
        if (scrollGridFrame != null && scrollGridFrame.getVisibility() == View.VISIBLE) {
            scrollGridFrame.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    private void handleStatusAction(PlayerStatusListener.PlayerStatus status) {
        switch (status) {

            case STATUS_NO_RECORD:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_NO_RECORD_CLOUD_NOW:
                // Example: axis begin 86,400,000 ms with offset_seconds 28,800 gives timeOffset
                // 57,600,000, after which playback reinitialises from STATUS_INITIAL.
                timeOffset = portTimeView.getTimeAxisView().getBeginTime();
                timeOffset -= getCurrentDevice().offset_seconds * 1000L;
                setPlayStatus(PlayerStatusListener.PlayerStatus.STATUS_INITIAL);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                // Opens the system Wi-Fi settings screen.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            default:
                // Any other status retries through handler message 5, which calls resumePlay.
                handler.sendEmptyMessage(5);
                break;
        }
    }
}

/*
 * A playback control bar that combines play, audio and fullscreen buttons, a scrollable time axis
 * and an alert list panel, and keeps them in step with a device player or an alert player. Setup
 * goes through onPlaybackSetup (mode 0, device player) or bindAlert (mode 1, alert player); each
 * sets the axis range from the current device and installs a new TimeAxisListener for drag, change
 * and zoom events. Player status, message and completion callbacks enable, disable and re-icon the
 * buttons and lock or unlock axis dragging. User drags and alert taps become delayed or immediate
 * handler messages that forward seek requests to the PlayerMessageListener. In the other
 * direction, seekTo moves the axis to the playback position unless the shared touching flag says
 * the user is holding it.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.callback.PlayerStatusListener.PlayerStatus;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.util.List;
import java.util.SimpleTimeZone;

public class CameraPlaybackTimeView extends LinearLayout implements OnClickListener, PlayerStatusListener {
    /**
     * A finished drag is forwarded only after this delay, so a new touch within the window cancels
     * it through removeMessages in onTouchStart.
     */
    private final int dragDelayMs = 500; // 拖动结果延迟500ms
    /**
     * Used only when the bar is not embedded and the screen is in landscape, to hide the whole bar
     * after this delay.
     */
    private final int hideDelayMs = 2500; // 2.5秒隐藏
    private ImageView           playButton;
    private ImageView           audioButton;
    private ImageView           fullscreenButton;
    private TimeAxisView        timeAxisView;
    private View                alertContainer;
    private CameraPlaybackAlertView alertView;
    private TextView categoryText;
    /**
     * Last second passed on by seekTo; used to drop repeated values and one-second backward steps.
     */
    private int                 lastPosition = 0;
    /**
     * Set by a touch or zoom start and cleared when the drag or zoom finishes. While it is true,
     * position updates do not scroll the axis, and the non-embedded bar ignores visibility changes
     * from message 4096.
     */
    private boolean             touching = false;
    private long                offsetTime = 0;
    /**
     * Read from index 0 of the CameraPlaybackTimeView styleable and defaults to true. It picks
     * portrait or landscape visibility, auto-hide and alert panel behaviour.
     */
    private boolean             embedded = true;
    /**
     * 0 routes axis drags to devicePlayer and playback; 1, set by bindAlert, routes them to
     * alertPlayer.
     */
    private int                 mode = 0;

    private PlayerFragment playback;
    private DevicePlayer           devicePlayer;
    private AlertPlayer alertPlayer;

    /**
     * Receives the play and category click events and the delayed seek messages from the handler.
     */
    private PlayerMessageListener  playbackCallback;
    private TimerScheduler     ticker;
    private TimeAxisListener   timeAxisListener;

    public CameraPlaybackTimeView(Context context) {
        this(context, null);
    }

    public CameraPlaybackTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this LinearLayout before any findViewById call, since the children
     * exist only after that. The TypedArray is recycled right after embedded is read. All four
     * clickable children share this view as their listener, and onClick tells them apart by id.
     */
    public CameraPlaybackTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.media_view_playback_time, this);
        playButton          = (ImageView)findViewById(R.id.iv_play);
        audioButton         = (ImageView)findViewById(R.id.iv_audio);
        fullscreenButton    = (ImageView)findViewById(R.id.iv_enter_fullscreen);
        timeAxisView        = (TimeAxisView)findViewById(R.id.time_axis_view);
        alertContainer      = findViewById(R.id.camera_alert_container);
        alertView           = (CameraPlaybackAlertView)findViewById(R.id.play_alert_view);
        categoryText = (TextView) findViewById(R.id.tv_catory);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPlaybackTimeView);
        embedded = a.getBoolean(0, embedded);
        a.recycle();
        
        playButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        categoryText.setOnClickListener(this);
    }

    /**
     * GONE removes the category label from the layout entirely, not just from view.
     */
    public void setCateryVisble(boolean visble) {
        if (null != categoryText) {
            categoryText.setVisibility(visble ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPlaybackSetup(PlayerFragment playback, DevicePlayer player, PlayerMessageListener callback) {
        this.playback = playback;
        devicePlayer = player;
        playbackCallback = callback;

        setRange(playback);
        timeAxisListener = new TimeAxisListener();
        timeAxisView.setOnTimeDragListener(timeAxisListener);
        timeAxisView.setOnTimeChangeListener(timeAxisListener);
        timeAxisView.setOnTouchZoomListener(timeAxisListener);
        alertContainer.setVisibility(GONE);
        timeAxisView.removeClipTimeRegion();
        alertView.setupDevice(this.playback.getCurrentDevice(), embedded, 0, null);

        alertView.setOnItemClickListener(new AlertClickListener());

        if (!embedded) {
            setVisibleItems(INDEX_PLAY);
        }
        if (devicePlayer.isAppCloudPlayback() || devicePlayer.isCloudRecord() || devicePlayer.isRemotePlayback()) {
            audioButton.setVisibility(View.GONE);
            fullscreenButton.setVisibility(View.GONE);
        }
    }

    /**
     * Switches axis drags to the alert player. Only playbackCallback and alertPlayer are stored
     * here; the playback argument is used only to set the axis range.
     */
    public void bindAlert(final PlayerFragment playback, AlertPlayer player, PlayerMessageListener callback) {
        this.mode = 1;
        playbackCallback = callback;
        alertPlayer = player;

        setRange(playback);
        timeAxisListener = new TimeAxisListener();
        timeAxisView.setOnTimeDragListener(timeAxisListener);
        timeAxisView.setOnTimeChangeListener(timeAxisListener);
        timeAxisView.setOnTouchZoomListener(timeAxisListener);
    }

    public void hideControls() {
        playButton.setVisibility(View.GONE);
        audioButton.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.GONE);
    }
    public CameraPlaybackAlertView getmAlertView(){
        return alertView;
    }

    public void showTimeIndicator(boolean show) {
        timeAxisView.showTimeIndicator(show);
    }
    public void showPlayButton(){
        playButton.setVisibility(View.VISIBLE);
    }
    public void setRange(PlayerFragment playback) {
        // Current time shifted by the device offset, e.g. offset_seconds 3600 adds 3,600,000 ms.
        long current = System.currentTimeMillis() + 1000L * playback.getCurrentDevice().offset_seconds;
        // The zero-offset GMT zone keeps SimpleDate from adding a further zone shift on top of
        // offset_seconds.
        SimpleDate range = new SimpleDate(current,new SimpleTimeZone(0, "GMT"));
        // The range's end millis is passed as the second argument, and the axis then scrolls to
        // the range's begin.
        timeAxisView.setTimeRange(range, range.getEndMillis());
        timeAxisView.scrollToTime(range.getBeginMillis());
    }

    /**
     * A scrollTo of 0 means keep the current scroll position.
     */
    public void setTimeRange(SimpleDate timeFrom, long timeLen, long scrollTo) {
        timeAxisView.setTimeRange(timeFrom, timeLen);
        if (scrollTo != 0) {
           timeAxisView.scrollToTime(scrollTo);
        }
    }

    /**
     * Bit flags for the item methods, combined with OR; e.g. INDEX_PLAY | INDEX_AUDIO is 0x82. No
     * button here is tied to INDEX_RECORD, so it changes nothing in these methods.
     */
    private static final int INDEX_PLAY = 0x80/*128*/;
    private static final int INDEX_AUDIO = 0x02;
    private static final int INDEX_RECORD = 0x04;
    private static final int INDEX_FULLSCREEN = 0x08;

    // handler message codes
    private static final int HANDLER_MESSAGE_SET_POSITION = 1;
    /**
     * Codes are distinct because removeMessages by code cancels only pending messages of that
     * kind.
     */
    private static final int HANDLER_MESSAGE_DRAG_TIME = 2;
    private static final int HANDLER_MESSAGE_SEEK_TO = 3;
    private static final int MSG_CONTROL_HIDE = 6;

    /**
     * Unset bits give INVISIBLE, which keeps the space in the layout, unlike GONE. For example,
     * INDEX_PLAY alone shows play and hides audio and fullscreen.
     */
    public void setVisibleItems(int flag) {
        playButton.setVisibility((flag & INDEX_PLAY) != 0 ? View.VISIBLE : View.INVISIBLE);
        audioButton.setVisibility((flag & INDEX_AUDIO) != 0 ? View.VISIBLE : View.INVISIBLE);
        fullscreenButton.setVisibility((flag & INDEX_FULLSCREEN) != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void setItemsVisibility(int flag, int visibility) {
    }

    /**
     * The audio button can only be enabled when playback supports a sub stream; otherwise it is
     * forced off even when enabled is true. The audio bit therefore needs playback to be set.
     */
    public void setItemsEnable(int flag, boolean enabled) {
        if ((flag & INDEX_PLAY) != 0) {
            playButton.setEnabled(enabled);
        }
        if ((flag & INDEX_AUDIO) != 0) {
            if(playback.isSupportSubStream()){
                audioButton.setEnabled(enabled);
            } else {
                audioButton.setEnabled(false);
            }
        }
        if ((flag & INDEX_FULLSCREEN) != 0) {
            fullscreenButton.setEnabled(enabled);
        }
    }

    public void setItemsSelected(int flag, boolean selected) {
        if ((flag & INDEX_PLAY) != 0) {
            playButton.setSelected(selected);
        }
        if ((flag & INDEX_AUDIO) != 0) {
            audioButton.setSelected(selected);
        }
        if ((flag & INDEX_FULLSCREEN) != 0) {
            fullscreenButton.setSelected(selected);
        }
    }

    public void setItemsImageRes(int flag, int resId) {
        if ((flag & INDEX_PLAY) != 0) {
            playButton.setImageResource(resId);
        }
        if ((flag & INDEX_AUDIO) != 0) {
            audioButton.setImageResource(resId);
        }
        if ((flag & INDEX_FULLSCREEN) != 0) {
            fullscreenButton.setImageResource(resId);
        }
    }

    @Override
    public void onClick(View v) {
        // Play and category forward fixed event codes to playbackCallback, while audio and
        // fullscreen call playback directly. Other ids are ignored.
        switch(v.getId()){
            case R.id.iv_play:
                playbackCallback.onEvent(128);
                break;
            case R.id.iv_audio:
                playback.toggleAudio();
                break;
            case R.id.iv_enter_fullscreen:
                playback.toggleOrientationLock();
                break;
            case R.id.tv_catory:
                Logger.debug("dev", "--tv_catory--");
                playbackCallback.onEvent(16777217);
                break;
        }
    }

    public void setDragEnabled(boolean enabled) {
        timeAxisView.setDragEnabled(enabled);
    }

    @Override
    public void onStatusUpdate(PlayerStatus status) {
        // Maps each status to button enablement, the play icon and axis dragging. While playing or
        // paused, dragging is allowed only when getRecordState() returns 0.
        switch (status) {
            case STATUS_INITIAL:
            case STATUS_INIT_DATE:
                setItemsEnable(INDEX_PLAY | INDEX_AUDIO, false);
                timeAxisView.setDragEnabled(false);
                break;

            case STATUS_CHANGE_DATE:
                setItemsEnable(INDEX_PLAY | INDEX_AUDIO, false);
                timeAxisView.setDragEnabled(false);
                break;

            case STATUS_START_PLAY:
                setItemsEnable(INDEX_PLAY | INDEX_AUDIO, false);
                timeAxisView.setDragEnabled(true);
                break;

            case STATUS_DO_PLAYING:
                setItemsEnable(INDEX_PLAY | INDEX_AUDIO, true);
                timeAxisView.setDragEnabled(devicePlayer.getRecordState() == 0);
                setItemsImageRes(INDEX_PLAY, R.drawable.icon_play_pause);
                break;
            case STATUS_PAUSE_PLAYING:
            case STATUS_DRAG_TIME:
                setItemsEnable(INDEX_AUDIO, false);
                setItemsEnable(INDEX_PLAY, true);
                setItemsImageRes(INDEX_PLAY, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(devicePlayer.getRecordState() == 0);
                break;
            // The play button's enabled state is left unchanged here. Dragging is only switched
            // on, never off.
            case STATUS_RESUME_PLAYING:

                setItemsEnable(INDEX_AUDIO, true);
                setItemsImageRes(INDEX_PLAY, R.drawable.icon_play_pause);
                if (devicePlayer.getRecordState() == 0) {
                    timeAxisView.setDragEnabled(true);
                }
                break;

            case STATUS_STOP_PLAYING:
                break;

            // These failure statuses disable the buttons but leave the axis draggable, while
            // offline and permission-limited below lock it.
            case STATUS_CAMERA_OFF:
            case STATUS_NO_RECORD:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_PLAY_FAILED:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_SLEEP:
            case STATUS_CAMERA_OPEN_FAILED:
                setItemsEnable(INDEX_PLAY | INDEX_AUDIO | INDEX_RECORD, false);
                setItemsImageRes(INDEX_PLAY, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(true);
                break;

            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
                setItemsEnable(INDEX_PLAY | INDEX_AUDIO, false);
                setItemsImageRes(INDEX_PLAY, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(false);
                break;
            case STATUS_SHOW_ALERT_VIEW:
                // The alert panel follows these statuses only in the embedded bar.
                if(embedded){
                    setAlertVisibility(true);
                }
                break;
            case STATUS_HIDE_ALERT_VIEW:
                if(embedded){
                    setAlertVisibility(false);
                }
                break;
            case STATUS_NO_RECORD_CLOUD_NOW:
                setItemsEnable(INDEX_PLAY | INDEX_AUDIO | INDEX_RECORD, false);
                setItemsImageRes(INDEX_PLAY, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(true);
                break;
            // Any status not listed falls back to everything disabled and dragging locked.
            default:
                setItemsEnable(INDEX_PLAY | INDEX_AUDIO | INDEX_RECORD, false);
                setItemsImageRes(INDEX_PLAY, R.drawable.icon_play_play);
                timeAxisView.setDragEnabled(false);
                break;
        }
    }

    @Override
    public void onStatusCode(int code) {
    }

    @Override
    public void onScreenConfigChanged(Configuration config) {
        // In portrait the play button is hidden. The embedded bar shows only in portrait, and the
        // non-embedded bar only in landscape.
        boolean isPort = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        playButton.setVisibility(isPort ? View.GONE : View.VISIBLE);
        if(embedded){
            setVisibility(isPort ? View.VISIBLE : View.GONE);
        } else {
            setVisibility(isPort ? View.GONE : View.VISIBLE);
        }
        // Any pending hide is cancelled first and re-armed only for the non-embedded landscape
        // bar, so it disappears 2.5 s after rotating.
        handler.removeMessages(MSG_CONTROL_HIDE);
        if (!embedded && !isPort) {
            handler.sendEmptyMessageDelayed(MSG_CONTROL_HIDE, hideDelayMs);
        }
    }

    @Override
    public void onPlayerChanged(DevicePlayer newPlayer) {
        this.devicePlayer = newPlayer;
    }

    @Override
    public void onDeviceChanged(DeviceItem newDev) {
        alertView.setUpdateDeviceItem(newDev);
    }

    @Override
    public void onStart() {
        // Clears state left from a previous session: cancels the ticker, drops every pending
        // handler message (delayed seeks and hide included), detaches both alert click listeners
        // and resets the alert view.
        if (ticker != null) {
            ticker.cancelAll();
            ticker = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (alertView != null) {
            alertView.setOnItemClickListener(null);
            alertView.setNewOnItemClickListener(null);
            alertView.reset();
        }
    }

    @Override
    public void onPlayerMessage(int msg, Message msgBody) {
        switch (msg) {
            // Cancels the auto-hide. The embedded bar toggles only for 9x16 devices. The
            // non-embedded bar in landscape, when not touched, passes msgBody.what straight to
            // setVisibility as a visibility value.
            case 4096:
                handler.removeMessages(MSG_CONTROL_HIDE);
                if (embedded) {
                    if(playback.is9x16Device()){
                        toggleVisibility();
                    }
                } else if (!ResourceHelper.isPortrait() && !touching) {
                    setVisibility(msgBody.what);
                }
                break;
        }
    }

    @Override
    public void onVisibilityChanged(int currentVisibility) {
        // Passes null to the axis in place of a section list.
        setSectionByOfftime(null);
    }

    @Override
    public void onComplete(int what, boolean success, String text) {
        switch (what) {
            // Codes 6 and 7 mark the audio button selected when getAudioState() returns 3, or show
            // the text as a toast on failure.
            case 6:
            case 7:
                if (success) {
                    setItemsSelected(INDEX_AUDIO, devicePlayer.getAudioState() == 3);
                } else {
                    ResourceHelper.showShortToast(text);
                }
                break;
            // Code 13 locks dragging only on success, while 14 unlocks it whatever the result.
            case 13:
                if (success) timeAxisView.setDragEnabled(false);
                break;

            case 14:
                timeAxisView.setDragEnabled(true);
                break;
        }
    }

    @Override
    public void onMessage(int what, String text) {
        switch (what) {
            case 1:
                timeAxisView.setDragEnabled(true);
                setItemsEnable(INDEX_AUDIO, false);
                break;

            case 2:
                timeAxisView.setDragEnabled(true);
                setItemsEnable(INDEX_AUDIO, false);
                break;
        }
    }

    @Override
    public void onProgress(int param1, int param2) {
    }

    public void refreshAlertView() {
        if (alertView != null) {
            alertView.refresh();
        }
    }



    /**
     * The axis is always made visible. When the panel is shown, alerts are requested for the begin
     * millis of a SimpleDate built from the axis's current time.
     */
    public void setAlertVisibility(boolean isShow) {
        timeAxisView.setVisibility(View.VISIBLE);

        alertContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);

        if (isShow) {
            final SimpleDate date = new SimpleDate(timeAxisView.getCurrTime(),new SimpleTimeZone(0, "GMT"));
            Logger.debug("CameraPlaybackTimeView","--setAlertVisibility--");
            alertView.requestByTime(date.getBeginMillis());
        }
    }

    public void setAlertVisibility(boolean isShow,String aiType) {
        if(embedded && !playback.getCurrentDevice().isNarrowScreenDevice()) {
            timeAxisView.setVisibility(View.VISIBLE);
        }else {
            timeAxisView.setVisibility(View.VISIBLE);
        }

        alertContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);

        if (isShow) {
            final SimpleDate date = new SimpleDate(timeAxisView.getCurrTime(),new SimpleTimeZone(0, "GMT"));
            Logger.debug("CameraPlaybackTimeView","--setAlertVisibility--" + "aiType:" + aiType);
            // A null aiType or "-" both load alarms with an empty type.
            if (aiType!=null && !aiType.equals("-")){
                alertView.loadAlarmsByAiType(true,aiType);
            }else {
                alertView.loadAlarmsByAiType(true, "");
            }
        }
    }

    public boolean getAlertVisibility() {
        return alertContainer.getVisibility() == VISIBLE;
    }

    public void seekTo(int newSecond) {
        // -1 and an unchanged second are ignored. A step back of exactly one second is dropped
        // too: last 10 and new 9 is skipped, but new 8 is sent. lastPosition changes only when a
        // message is sent.
        if (lastPosition != newSecond && newSecond != -1) {
            // ignore a step of exactly one second backwards
            if (newSecond >= lastPosition || lastPosition - newSecond != 1) {
                // Removing any queued position first means only the newest one is applied.
                handler.removeMessages(HANDLER_MESSAGE_SET_POSITION);
                Message msg = handler.obtainMessage(HANDLER_MESSAGE_SET_POSITION);
                msg.arg1 = newSecond;
                lastPosition = newSecond;
                handler.sendMessage(msg);
            }
        }
    }

    public TimeAxisView getTimeAxisView() {
        return timeAxisView;
    }

    public void setOffSetTime(long offsetTime) {
        this.offsetTime = offsetTime;
    }

    public void setSectionByOfftime(List<List<TimeSliceItem>> times) {
        timeAxisView.setSectionByOfftime(times);
    }

    public void scrollToTime(long timestamp) {
        timeAxisView.scrollToTime(timestamp);
    }

    /**
     * One instance handles all axis gestures. zooming separates pinch scrolls from drags, and
     * touchTime lets onDragFinish spot a touch that ended where it started.
     */
    private class TimeAxisListener implements TimeAxisView.OnTimeDragListener, TimeAxisView.OnTimeChangeListener,TimeAxisView.OnTimeZoomListener {
        private boolean     zooming = false;
        private long touchTime = 0;

        @Override
        public void onScroll(long timestamp, int progress) {
            Logger.trace("onScroll = " + progress);
            if (touching&&!zooming) {
                if (mode == 0) {
                    devicePlayer.stop();
                    playback.startStream();
                } else {
                    alertPlayer.stop();
                }
            }
        }

        @Override
        public void onTouchStart(long timestamp) {
            Logger.trace("onTouchStart = " + timestamp);
            touching = true;
            touchTime = timestamp;
            handler.removeMessages(MSG_CONTROL_HIDE);
            handler.removeMessages(HANDLER_MESSAGE_DRAG_TIME);
        }

        @Override
        public void onDragFinish(long newTime) {
            if (!embedded && !ResourceHelper.isPortrait()) {
                handler.sendEmptyMessageDelayed(MSG_CONTROL_HIDE, hideDelayMs);
            }
            Logger.trace("newTime = " + newTime);
            if(touchTime != newTime) {
                if(mode != 0) {
                    switch (alertPlayer.getPlayState()) {
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 6:
                            Message message = handler.obtainMessage(HANDLER_MESSAGE_DRAG_TIME, newTime);
                            message.arg1 = 0;
                            handler.sendMessageDelayed(message, dragDelayMs);
                            break;
                    }
                } else {
                    switch (devicePlayer.getPlayState()) {
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 6:
                            Message message = handler.obtainMessage(HANDLER_MESSAGE_DRAG_TIME, newTime);
                            message.arg1 = 0;
                            handler.sendMessageDelayed(message, dragDelayMs);
                            break;
                    }
                }
            }
            touchTime = 0;
            touching = false;
        }

        @Override
        public void onZoomStart() {
            touching = true;
            zooming = true;
        }

        @Override
        public void onZoomFinish() {
            touchTime = 0;
            touching = false;
            zooming = false;
        }
    }

    /**
     * Turns a tap on an alert timestamp into an immediate seek for the device player.
     */
    private class AlertClickListener implements CameraPlaybackAlertView.OnTimestampClickListener {

        @Override
        public void onTimestampClick(long timestamp) {
            // Only in player states 0, 1, 3, 4 or 6 is the player stopped and the stream
            // restarted. Any queued seek is then replaced by one carrying the tapped timestamp as
            // obj.
            switch (devicePlayer.getPlayState()) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 6:
                    devicePlayer.stop();
                    playback.startStream();
                    handler.removeMessages(HANDLER_MESSAGE_SEEK_TO);
                    Message msg = handler.obtainMessage(HANDLER_MESSAGE_SEEK_TO, timestamp);
                    handler.sendMessage(msg);
                    break;
            }
        }
    }

    /**
     * The no-argument Handler is bound to the Looper of the thread that builds this view, so these
     * cases run on that thread in queue order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONTROL_HIDE:
                    setVisibility(GONE);
                    break;
                case HANDLER_MESSAGE_SET_POSITION:
                    // Skipped while the user holds the axis. Cloud records ask the player for the
                    // next record time at the given millis; other sources scroll to the axis begin
                    // plus seconds × 1000, e.g. begin B and arg1 90 give B + 90000.
                    if (!touching) {
                        if (devicePlayer.isCloudRecord()) {
                            timeAxisView.scrollToTime(devicePlayer.nextRecordTime(msg.arg1*1000));
                        } else if (devicePlayer.isAppCloudPlayback()){
                            timeAxisView.scrollToTime(timeAxisView.getBeginTime() + msg.arg1*1000);
                        } else {
                            timeAxisView.scrollToTime(timeAxisView.getBeginTime() + msg.arg1*1000);
                        }
                    }
                    break;

                case HANDLER_MESSAGE_DRAG_TIME:
                    // Forwards the drag with newTime in obj and arg1 0 under code 256.
                    playbackCallback.onMessage(256, msg);
                    break;

                case HANDLER_MESSAGE_SEEK_TO:
                    // Forwards the tapped alert timestamp in obj under this code.
                    playbackCallback.onMessage(268435456, msg);
                    break;
            }
        }
    };

    public void toggleVisibility() {
        // INVISIBLE counts as not visible, so it becomes VISIBLE.
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }
}

/*
 * Shows a status overlay on a camera player: a progress spinner, a status icon and message, a
 * camera switch, and a subscribe link. onPlaybackSetup must run before any status update or click,
 * because those paths read playerState and playControl. onStatusUpdate maps each PlayerStatus to a
 * DisplayMode and to icon and text resources, then applies them through setStatus. It also stores
 * the status as the view tag and hides the whole view once STATUS_DO_PLAYING arrives. Clicks are
 * forwarded to the PlayerMessageListener as numeric codes. In multi-screen mode, orientation
 * changes shrink the text and reset the placeholder aspect ratios.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.playback.PlayerFragment;

public class SimpleCameraStatusView extends LinearLayout implements View.OnClickListener, PlayerStatusListener {

    /**
     * Each mode chooses which children are shown. LOADING adds the spinner, SWITCH adds the switch
     * container, and both subscribe modes show the subscribe text while hiding the icon.
     */
    private enum DisplayMode {
        NORMAL, LOADING, SWITCH, SUBSCRIBE, EXPIRED_SUBSCRIBE
    }

    private View switchContainer;

    private TextView subscribeText;

    private TextView statusInfo;
    private ImageView statusIcon;
    private TextView switchInfo;
    private LoadingSwitch itemSwitch;
    private YuvImgView yuvPlaceholder1;
    private YuvImgView yuvPlaceholder2;
    private ProgressBar progressBar;

    private LinearLayout statusContainer;

    private Context context;

    /**
     * These two fields are assigned only in onPlaybackSetup and stay null until then. The SWITCH
     * mode, several statuses and onClick dereference them.
     */
    private PlayerFragment playerState;
    private PlayerMessageListener playControl;

    /**
     * isPortrait holds the last orientation seen in onScreenConfigChanged. isInMultiScreen decides
     * whether that change resizes anything.
     */
    private boolean isPortrait = false;
    private boolean isInMultiScreen = false;

    /**
     * getTextSize returns the size from the layout in pixels, not in sp.
     */
    private float textSize;

    public SimpleCameraStatusView(Context context) {
        this(context, null);
    }

    public SimpleCameraStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleCameraStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        // Passing this as the root attaches the inflated children, so the findViewById calls below
        // resolve against them.
        inflate(context, R.layout.media_view_camera_status_multi, this);

        statusContainer = (LinearLayout) findViewById(R.id.ll_status_container);
        statusIcon = (ImageView) findViewById(R.id.status_iv);
        statusInfo = (TextView) findViewById(R.id.status_tv_info);

        subscribeText = (TextView) findViewById(R.id.txt_subscribe);

        switchContainer = findViewById(R.id.item_switch_container);
        itemSwitch = (LoadingSwitch) findViewById(R.id.item_switch);
        yuvPlaceholder1 = (YuvImgView) findViewById(R.id.yuv_placeholder_1);
        yuvPlaceholder2 = (YuvImgView) findViewById(R.id.yuv_placeholder_2);

        switchInfo = (TextView) findViewById(R.id.item_switch_info);
        progressBar = (ProgressBar) findViewById(R.id.status_progressbar);

        textSize = statusInfo.getTextSize();

        statusIcon.setOnClickListener(this);
        itemSwitch.setOnClickListener(this);
        subscribeText.setOnClickListener(this);
    }

    /**
     * Only positive ids are applied. Passing -1 keeps the current icon image and hides statusInfo.
     * For example, NORMAL with icon_play_paused and -1 shows the pause icon with no message.
     */
    private void setStatus(DisplayMode mode, int res, int strId) {
        // The view is made visible first, which undoes the GONE set by STATUS_DO_PLAYING.
        setVisibility(VISIBLE);

        switch (mode) {
            case LOADING:
                progressBar.setVisibility(VISIBLE);
                statusIcon.setVisibility(VISIBLE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(GONE);

                if (res > 0) {
                    statusIcon.setImageResource(res);
                }
                if (strId > 0) {
                    statusInfo.setVisibility(VISIBLE);
                    statusInfo.setText(strId);
                } else {
                    statusInfo.setVisibility(GONE);
                }
                break;

            case SWITCH:
                progressBar.setVisibility(GONE);
                statusIcon.setVisibility(VISIBLE);
                switchContainer.setVisibility(VISIBLE);
                // The container shows for everyone, but the switch itself appears only when the
                // device is owned.
                itemSwitch.setVisibility(playerState.deviceItem.isOwned() ? VISIBLE : GONE);
                subscribeText.setVisibility(GONE);
                if (res > 0) {
                    statusIcon.setImageResource(res);
                }
                if (strId > 0) {
                    statusInfo.setVisibility(VISIBLE);
                    statusInfo.setText(strId);
                } else {
                    statusInfo.setVisibility(GONE);
                }
                break;

            case NORMAL:
                progressBar.setVisibility(GONE);
                statusIcon.setVisibility(VISIBLE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(GONE);
                if (res > 0) {
                    statusIcon.setImageResource(res);
                }
                if (strId > 0) {
                    statusInfo.setVisibility(VISIBLE);
                    statusInfo.setText(strId);
                } else {
                    statusInfo.setVisibility(GONE);
                }
                break;
            case SUBSCRIBE:
            case EXPIRED_SUBSCRIBE:
                progressBar.setVisibility(GONE);
                statusIcon.setVisibility(GONE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(VISIBLE);
                // The image is updated even though the icon is hidden here, so it stays if a later
                // mode passes no icon.
                if (res > 0) {
                    statusIcon.setImageResource(res);
                }
                if (strId > 0) {
                    statusInfo.setVisibility(VISIBLE);
                    statusInfo.setText(strId);
                } else {
                    statusInfo.setVisibility(GONE);
                }
                // Only the expired case replaces the subscribe text. Plain SUBSCRIBE keeps
                // whatever text the layout or an earlier call left.
                if (mode == DisplayMode.EXPIRED_SUBSCRIBE) {
                    subscribeText.setText(R.string.go_to_subscribe);
                }
                break;
        }
    }

    @Override
    public void onPlaybackSetup(PlayerFragment playerStat, DevicePlayer player, PlayerMessageListener controller) {
        playerState = playerStat;
        playControl = controller;
    }

    @Override
    public void onClick(View v) {
        // Each clickable child maps to a fixed code sent to playControl. The icon sends a message
        // whose obj is the status last stored as the tag, so the receiver can tell which state was
        // tapped.
        if (v.getId() == R.id.item_switch) {
            playControl.onEvent(32);
        } else if (v.getId() == R.id.status_iv) {
            // Icon taps are ignored while the channel is offline.
            if (!playerState.isChannelOffline()) {
                Message msg = new Message();
                msg.obj = getTag();
                playControl.onMessage(524288, msg);
            }
        } else if (v.getId() == R.id.txt_subscribe) {
            playControl.onEvent(262144);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPlayerMessage(int msgType, Message msg) {
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    @Override
    public void onStatusUpdate(PlayerStatus status) {
        // The tag is set before the switch, so it records every status, including ones that leave
        // the display unchanged.
        setTag(status);
        switch (status) {
            // All of these setup and start statuses share the same loading screen.
            case STATUS_INITIAL:
            case STATUS_INIT_DATE:
            case STATUS_CHANGE_DATE:
            case STATUS_REFRESH_DEV_INFO:
            case STATUS_START_PLAY:
            case STATUS_DO_WAKE_UP:
                setStatus(DisplayMode.LOADING, R.drawable.icon_secure, R.string.txt_video_loading);
                break;
            case STATUS_PAUSE_PLAYING:
                // Pausing updates the overlay only in non-live playback. In live play, the current
                // display stays as it is.
                if (!playerState.isLivePlay()) {
                    setStatus(DisplayMode.NORMAL, R.drawable.icon_play_paused, -1);
                }
                break;
            case STATUS_RESUME_PLAYING:
                // Resuming a live stream with the device offline shows the switch screen. Every
                // other resume waits with a loading message.
                if (playerState.isLivePlay() && !playerState.isDeviceOnline()) {
                    setStatus(DisplayMode.SWITCH, R.drawable.play_status_turnoff, -1);
                } else {
                    setStatus(DisplayMode.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
                }
                break;
            case STATUS_DO_PLAYING:
                // Only the overlay is hidden here. The next setStatus call shows it again.
                setVisibility(GONE);
                break;
            case STATUS_CHANGE_STREAM:
                setStatus(DisplayMode.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
                break;

            case STATUS_CAMERA_OFF:
                if (playerState.isLivePlay()) {
                    setStatus(DisplayMode.SWITCH, R.drawable.play_status_turnoff, -1);
                }
                break;

            case STATUS_CAMERA_OPENING:
                // This state is shown only when the play type is 0. The switch is set to state 2
                // before the switch screen appears.
                if (playerState.getPlayType() == 0) {
                    itemSwitch.setState(2);
                    setStatus(DisplayMode.SWITCH, R.drawable.play_status_turnoff, -1);
                }
                break;

            case STATUS_CAMERA_OPEN_FAILED:
                // Unlike opening, failure sets state 3 regardless of play type.
                itemSwitch.setState(3);
                setStatus(DisplayMode.SWITCH, R.drawable.play_status_turnoff, -1);
                break;

            case STATUS_OFFLINE:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_offline, R.string.txt_play_status_offline);
                break;

            case STATUS_PERMISSION_LIMITED:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_failed, R.string.txt_play_status_limited);
                break;

            case STATUS_CONNECTION_BROKEN:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_connect_broken);
                break;

            case STATUS_CONNECTED_TIME_OUT:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_retry, R.string.tip_play_connection_timeout);
                break;

            case STATUS_PLAY_FAILED:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_retry, R.string.txt_video_play_failed);
                break;

            case STATUS_WAKE_UP_FAILED:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_wake_up_failed);
                break;

            case STATUS_SLEEP:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_sleep);
                break;
            case STATUS_NO_RECORD:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_failed, R.string.tip_sdplay_no_record);
                break;

            case STATUS_GET_RECORD_FAILED:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_failed, R.string.txt_get_record_list_failed);
                break;

            // Both cloud-service cases show the subscribe link instead of the icon.
            case STATUS_NOT_SUB_CLOUD_SERVICE:
                setStatus(DisplayMode.SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service);
                break;

            case STATUS_SUB_CLOUD_SERVICE_EXPIRED:
                setStatus(DisplayMode.EXPIRED_SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_subscribe_cloud_service_expired);
                break;

            case STATUS_NO_RECORD_CLOUD:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist_in_the_day);
                break;

            case STATUS_NO_RECORD_CLOUD_NOW:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist);
                break;

            case STATUS_NETWORK_UNAVAILABLE:
                setStatus(DisplayMode.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
                break;

            // Statuses not listed leave the display as it was, apart from the tag.
            default:
                break;
        }
    }

    @Override
    public void onDeviceChanged(DeviceItem item) {

    }

    @Override
    public void onStatusCode(int code) {
        // Every code reaches the default branch, so this call does not change the view.
        switch (code) {
            default:
                break;
        }
    }

    @Override
    public void onScreenConfigChanged(Configuration newConfig) {
        // The orientation is always recorded, but text and ratios are only adjusted while in
        // multi-screen mode.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        if (isInMultiScreen) {
            setSmallTextSize(isPortrait);
        }
    }

    @Override
    public void onPlayerChanged(DevicePlayer player) {
    }

    @Override
    public void onProgress(int max, int progress) {
    }

    @Override
    public void onComplete(int type, boolean success, String result) {
    }

    @Override
    public void onMessage(int type, String msg) {
    }


    public void setItemsVisibility(int id, int visibility) {
    }

    public void setItemsEnable(int id, boolean enable) {
    }

    public void setItemsSelected(int id, boolean selected) {
    }

    public void setItemsImageRes(int id, int resId) {
    }

    /**
     * This only affects later orientation changes. The current sizes are not reapplied here.
     */
    public void setIsInMultiScreen(boolean isInMultiScreen) {
        this.isInMultiScreen = isInMultiScreen;
    }

    /**
     * Both branches set the text to 10 sp. Portrait uses a fixed 16:9 placeholder ratio. Landscape
     * reads the screen's width over height at call time, so 2340x1080 gives about 2.17.
     */
    public void setSmallTextSize(boolean isPortrait) {
        if (isPortrait) {
            statusInfo.setTextSize(10);
            subscribeText.setTextSize(10);

            yuvPlaceholder1.setViewRatio(16f / 9);
            yuvPlaceholder2.setViewRatio(16f / 9);
        } else {
            statusInfo.setTextSize(10);
            subscribeText.setTextSize(10);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            float ratio = 1f * dm.widthPixels / dm.heightPixels;
            yuvPlaceholder1.setViewRatio(ratio);
            yuvPlaceholder2.setViewRatio(ratio);
        }
    }
}

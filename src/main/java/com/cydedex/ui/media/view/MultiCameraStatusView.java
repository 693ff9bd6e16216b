/*
 * Status overlay drawn over one camera tile in a multi-camera layout. onStatusUpdate turns each
 * player status into one of five display states. Each state shows or hides the spinner, status
 * icon and text, the camera on/off switch and a subscribe link. The overlay hides itself only once
 * playing starts. onPlaybackSetup must supply the player fragment and controller first, because
 * status handling and clicks both use them. Taps send numeric events, or a message carrying the
 * last status, to that controller. Orientation changes resize the text and placeholder ratios only
 * while multi-screen mode is on.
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

/**
 * 多画面显示的状态界面
 */
public class MultiCameraStatusView extends LinearLayout implements View.OnClickListener, PlayerStatusListener {

    /**
     * NORMAL shows the icon and optional text. SWITCH adds the on/off switch. LOADING adds the
     * spinner. SUBSCRIBE and EXPIRED_SUBSCRIBE hide the icon and show the subscribe link.
     */
    private enum DisplayState {
        NORMAL,
        LOADING,
        SWITCH,
        SUBSCRIBE,
        EXPIRED_SUBSCRIBE
    }

    private LinearLayout statusContainer;

    private ImageView statusImage;

    private TextView statusInfo;

    private ProgressBar progressBar;

    private TextView subscribeText;

    private View switchContainer;

    private LoadingSwitch itemSwitch;

    private TextView switchInfo;

    /**
     * Both placeholders get their aspect ratio from setSmallTextSize.
     */
    private YuvImgView placeholder1;

    private YuvImgView placeholder2;

    private Context context;

    private PlayerFragment playerInfo;

    /**
     * Starts false and is updated by each onScreenConfigChanged call.
     */
    private boolean isPortrait = false;

    /**
     * False until setIsInMultiScreen(true) is called. Until then, orientation changes leave the
     * text size and ratios alone.
     */
    private boolean isInMultiScreen = false;

    private float defaultTextSize;

    /**
     * Receives every tap action. It is null until onPlaybackSetup runs.
     */
    private PlayerMessageListener playController;

    public MultiCameraStatusView(Context context) {
        this(context, null);
    }

    public MultiCameraStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiCameraStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Attaches the layout to this view. Every findViewById below depends on this inflate
        // having run first.
        inflate(context, R.layout.view_camera_status_multi, this);
        statusContainer = (LinearLayout) findViewById(R.id.ll_status_container);
        statusImage = (ImageView) findViewById(R.id.status_iv);
        statusInfo = (TextView) findViewById(R.id.status_tv_info);
        subscribeText = (TextView) findViewById(R.id.txt_subscribe);
        switchContainer = findViewById(R.id.item_switch_container);
        itemSwitch = (LoadingSwitch) findViewById(R.id.item_switch);
        placeholder1 = (YuvImgView) findViewById(R.id.yuv_placeholder_1);
        placeholder2 = (YuvImgView) findViewById(R.id.yuv_placeholder_2);
        switchInfo = (TextView) findViewById(R.id.item_switch_info);
        progressBar = (ProgressBar) findViewById(R.id.status_progressbar);

        defaultTextSize = statusInfo.getTextSize();

        statusImage.setOnClickListener(this);
        itemSwitch.setOnClickListener(this);
        subscribeText.setOnClickListener(this);
    }

    /**
     * An imgId of 0 or less keeps the current icon. A stateId of 0 or less hides the text, which
     * is why callers pass -1. Example: (SWITCH, play_status_turnoff, -1) shows the off icon and
     * the switch with no text.
     */
    private void applyState(DisplayState state, int imgId, int stateId) {
        // Every state makes the overlay visible. Only STATUS_DO_PLAYING hides it.
        setVisibility(View.VISIBLE);
        switch (state) {
            case NORMAL:
                progressBar.setVisibility(View.GONE);
                statusImage.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(View.GONE);
                subscribeText.setVisibility(View.GONE);

                if (imgId > 0) {
                    statusImage.setImageResource(imgId);
                }
                if (stateId > 0) {
                    statusInfo.setVisibility(View.VISIBLE);
                    statusInfo.setText(stateId);
                } else {
                    statusInfo.setVisibility(View.GONE);
                }
                break;

            case SWITCH:
                progressBar.setVisibility(View.GONE);
                statusImage.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(View.VISIBLE);
                // Only the owner gets the on/off switch. This reads playerInfo, so onPlaybackSetup
                // must have run first.
                itemSwitch.setVisibility(playerInfo.deviceItem.isOwned() ? View.VISIBLE : View.GONE);
                subscribeText.setVisibility(View.GONE);

                if (imgId > 0) {
                    statusImage.setImageResource(imgId);
                }
                if (stateId > 0) {
                    statusInfo.setVisibility(View.VISIBLE);
                    statusInfo.setText(stateId);
                } else {
                    statusInfo.setVisibility(View.GONE);
                }
                break;

            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                statusImage.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(View.GONE);
                subscribeText.setVisibility(View.GONE);

                if (imgId > 0) {
                    statusImage.setImageResource(imgId);
                }
                if (stateId > 0) {
                    statusInfo.setVisibility(View.VISIBLE);
                    statusInfo.setText(stateId);
                } else {
                    statusInfo.setVisibility(View.GONE);
                }
                break;

            case SUBSCRIBE:
            case EXPIRED_SUBSCRIBE:
                progressBar.setVisibility(View.GONE);
                // The icon is hidden, but it is still set below when imgId > 0, so the next
                // visible state shows that icon unless it sets its own.
                statusImage.setVisibility(View.GONE);
                switchContainer.setVisibility(View.GONE);
                subscribeText.setVisibility(View.VISIBLE);

                if (imgId > 0) {
                    statusImage.setImageResource(imgId);
                }
                if (stateId > 0) {
                    statusInfo.setVisibility(View.VISIBLE);
                    statusInfo.setText(stateId);
                } else {
                    statusInfo.setVisibility(View.GONE);
                }

                // Only the expired case sets this text. A later SUBSCRIBE keeps whatever text the
                // link already has, for example go_to_subscribe left over from an expired status.
                if (state == DisplayState.EXPIRED_SUBSCRIBE) {
                    subscribeText.setText(R.string.go_to_subscribe);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPlayerChanged(DevicePlayer player) {
    }

    @Override
    public void onPlaybackSetup(PlayerFragment playerInfo, DevicePlayer player, PlayerMessageListener playController) {
        // Must run before onStatusUpdate or any click, because both dereference playerInfo and
        // playController.
        this.playerInfo = playerInfo;
        this.playController = playController;
    }

    @Override
    public void onStatusUpdate(PlayerStatus event) {
        // Stores the latest status so that a tap on the status icon can send it as message.obj.
        setTag(event);
        switch (event) {
            case STATUS_DO_PLAYING:
                setVisibility(View.GONE);
                break;

            case STATUS_OFFLINE:
                applyState(DisplayState.NORMAL, R.drawable.play_status_offline, R.string.txt_play_status_offline);
                break;

            case STATUS_CAMERA_OFF:
                // Shown only in live play; otherwise the previous state stays on screen.
                if (playerInfo.isLivePlay()) {
                    applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
                }
                break;

            case STATUS_CAMERA_OPENING:
                // Only play type 0 reacts to the camera opening.
                if (playerInfo.getPlayType() == 0) {
                    // The switch state is set before applyState makes the switch container
                    // visible, so the switch appears already in its new state.
                    itemSwitch.setState(2);
                    applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
                }
                break;

            case STATUS_CAMERA_OPEN_FAILED:
                // Set for every play type, unlike the opening case above.
                itemSwitch.setState(3);
                applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
                break;

            case STATUS_START_PLAY:
            case STATUS_DO_WAKE_UP:
            case STATUS_REFRESH_DEV_INFO:
            // These five statuses and STATUS_INITIAL all look the same: secure icon, spinner and
            // the video-loading text.
            case STATUS_INIT_DATE:
            case STATUS_CHANGE_DATE:
                applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_video_loading);
                break;

            case STATUS_INITIAL:
                applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_video_loading);
                break;

            case STATUS_PAUSE_PLAYING:
                // The pause icon is suppressed in live play, so the camera-off switch stays
                // visible.
                if (!playerInfo.isLivePlay()) {
                    applyState(DisplayState.NORMAL, R.drawable.icon_play_paused, -1);
                }
                break;

            // Resume and stream change use the wait-loading text instead of the video-loading
            // text.
            case STATUS_RESUME_PLAYING:
                applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
                break;

            // The paused icon appears here in every play type, unlike STATUS_PAUSE_PLAYING, which
            // skips it in live play.
            case STATUS_DRAG_TIME:
                applyState(DisplayState.NORMAL, R.drawable.icon_play_paused, -1);
                break;

            case STATUS_CHANGE_STREAM:
                applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
                break;

            case STATUS_CONNECTION_BROKEN:
                applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_connect_broken);
                break;

            case STATUS_CONNECTED_TIME_OUT:
                applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_play_connection_timeout);
                break;

            case STATUS_PLAY_FAILED:
                applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_video_play_failed);
                break;

            case STATUS_WAKE_UP_FAILED:
                applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_wake_up_failed);
                break;

            case STATUS_SLEEP:
                applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_sleep);
                break;

            case STATUS_NO_RECORD:
                applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.tip_sdplay_no_record);
                break;

            case STATUS_GET_RECORD_FAILED:
                applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.txt_get_record_list_failed);
                break;

            case STATUS_NOT_SUB_CLOUD_SERVICE:
                applyState(DisplayState.SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service);
                break;

            case STATUS_SUB_CLOUD_SERVICE_EXPIRED:
                applyState(DisplayState.EXPIRED_SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_subscribe_cloud_service_expired);
                break;

            case STATUS_NO_RECORD_CLOUD:
                applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist_in_the_day);
                break;

            case STATUS_NO_RECORD_CLOUD_NOW:
                applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist);
                break;

            case STATUS_PERMISSION_LIMITED:
                applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.txt_play_status_limited);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
                break;

            // Any unlisted status changes only the tag, so the overlay keeps its last look.
            default:
                break;
        }
    }

    /**
     * This and the following listener callbacks do nothing. The overlay responds only to
     * onPlaybackSetup, onStatusUpdate and onScreenConfigChanged.
     */
    @Override
    public void onComplete(int status, boolean requester, String info) {
    }

    @Override
    public void onPlayerMessage(int msg, Message info) {
    }

    @Override
    public void onVisibilityChanged(int ret) {
    }

    @Override
    public void onStatusCode(int action) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDeviceChanged(DeviceItem item) {
    }

    @Override
    public void onMessage(int what, String info) {

    }

    @Override
    public void onProgress(int postion, int duration) {
    }

    /**
     * These flag-based setters have empty bodies, so calling them changes nothing on this view.
     */
    public void setItemsVisibility(int flags, int visibility) {
    }

    public void setItemsEnable(int flags, boolean enable) {
    }

    public void setItemsSelected(int flags, boolean selected) {

    }

    public void setItemsImageRes(int flags, int imgResId) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_switch:
                // The switch is visible only to the owner, so only owners can send event 32.
                playController.onEvent(32);
                break;

            case R.id.status_iv:
                // Taps are ignored while the channel is offline, so no message is sent.
                if (playerInfo.isChannelOffline()) {
                    break;
                }
                // message.obj holds the PlayerStatus stored by setTag. It is null if no status has
                // arrived yet.
                Message message = new Message();
                message.obj = getTag();
                playController.onMessage(524288, message);
                break;

            case R.id.txt_subscribe:
                // Sent whether the link reads as not subscribed or as expired. The controller gets
                // the same event 262144 in both cases.
                playController.onEvent(262144);
                break;
            default:
                break;
        }
    }

    // 计算文字大小
    public void setSmallTextSize(boolean isPortrait) {
        // Text is set to 10 in both orientations. Portrait uses a fixed 16:9 ratio, 1920/1080 ≈
        // 1.78. Landscape uses the screen's own width/height, for example 2340/1080 ≈ 2.17.
        if (isPortrait) {
            statusInfo.setTextSize(10);
            subscribeText.setTextSize(10);
            placeholder1.setViewRatio(1920f / 1080);
            placeholder2.setViewRatio(1920f / 1080);
        } else {
            statusInfo.setTextSize(10);
            subscribeText.setTextSize(10);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float dmRatio = ((float) dm.widthPixels) / dm.heightPixels;
            placeholder1.setViewRatio(dmRatio);
            placeholder2.setViewRatio(dmRatio);
        }
    }

    @Override
    public void onScreenConfigChanged(Configuration conf) {
        // Any orientation other than portrait counts as not portrait.
        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        // Orientation is always recorded, but sizes are applied only in multi-screen mode. Turning
        // that mode on does not resize anything until the next configuration change.
        if (isInMultiScreen) {
            setSmallTextSize(isPortrait);
        }
    }

    public void setIsInMultiScreen(boolean isMulti) {
        this.isInMultiScreen = isMulti;
    }
}

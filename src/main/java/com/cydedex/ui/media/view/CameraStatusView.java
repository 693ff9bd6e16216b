/*
 * Shows an overlay on a video player that turns each player status into an icon, a message, a
 * loading spinner, a camera on/off switch or a subscribe/upgrade button. onPlaybackSetup has to
 * run first, because it stores the player fragment and callback that status handling and clicks
 * read. onStatusUpdate maps each status to a DisplayState plus a drawable and a string id, then
 * hands them to applyState, which sets which child views are visible. Taps are forwarded to the
 * callback as numeric events or messages. Orientation and the multi-screen flag decide when the
 * text size is reset.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.animation.Rotation3DAnimation;
import com.cydedex.ui.media.LocalPlaybackFragment;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.playback.PlayerFragment;

/**
 * Description: 视频播放状态浮层界面
 * 
 */

public class CameraStatusView extends LinearLayout implements View.OnClickListener, PlayerStatusListener {
	/**
	 * Layout modes for applyState; each mode fixes which of the progress bar, icon, switch
	 * container and subscribe button are visible.
	 */
	private enum DisplayState {
		NORMAL, LOADING, SWITCH, SUBSCRIBE, EXPIRED_SUBSCRIBE, UPGRADE
	}

	/**
	 * Player fragment from onPlaybackSetup; its play type, online state and deviceItem pick the
	 * state shown.
	 */
	private PlayerFragment cameraInfo;
	private PlayerMessageListener callback;

	private LinearLayout statusContainer;
	private ImageView statusIcon;
	private TextView statusInfo;
	private TextView subscribeText;

	private LinearLayout switchContainer;
	private LoadingSwitch itemSwitch;
	private TextView switchInfo;
	private ProgressBar progressBar;

	/**
	 * Last mode applied; it is null until the first applyState call, and it lets a repeated
	 * LOADING request be skipped.
	 */
	private DisplayState displayState;
	/** 横竖屏切换 */
	private boolean portrait = false;
	/** 是否处于多方格 */
	private boolean inMultiScreen = false;
	/** 当前控件字体大小 */
	private float textSize;
	private Context context;

	public CameraStatusView(Context context) {
		this(context, null);
	}

	public CameraStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// Inflates into this view itself, so the findViewById lookups below find the layout's
		// children.
		inflate(context, R.layout.media_view_camera_status, this);
		this.statusContainer = (LinearLayout) findViewById(R.id.ll_status_container);

		this.statusIcon = (ImageView) findViewById(R.id.status_iv);
		this.statusInfo = (TextView) findViewById(R.id.status_tv_info);
		this.subscribeText = (TextView) findViewById(R.id.txt_subscribe);

		this.switchContainer = (LinearLayout) findViewById(R.id.item_switch_container);
		this.itemSwitch = (LoadingSwitch) findViewById(R.id.item_switch);
		this.switchInfo = (TextView) findViewById(R.id.item_switch_info);
		this.progressBar = (ProgressBar) findViewById(R.id.status_progressbar);
		// Records the inflated status text size in pixels before any later setSmallTextSize call
		// changes it.
		this.textSize = this.statusInfo.getTextSize();

		// These three children are the only ones that route taps into onClick.
		statusIcon.setOnClickListener(this);
		this.itemSwitch.setOnClickListener(this);
		this.subscribeText.setOnClickListener(this);
	}

	@Override
	public void onPlaybackSetup(PlayerFragment fragment, DevicePlayer player, PlayerMessageListener callback) {
		this.cameraInfo = fragment;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// A switch tap sends event 32, an icon tap sends message 524288 and a subscribe tap sends
		// event 262144.
		if (v.getId() == R.id.item_switch) {
			callback.onEvent(32);
		} else if (v.getId() == R.id.status_iv) {
			// An icon tap acts only for playback or cloud play, or when the channel is not
			// offline; local playback also needs the selected time to be in its date list.
			if (cameraInfo.isPlaybackType() || cameraInfo.isCloudPlayType() || !cameraInfo.isChannelOffline()) {
				if (cameraInfo instanceof LocalPlaybackFragment && !((LocalPlaybackFragment) cameraInfo).isTimeInDateList()) {
					return;
				}
				Message msg = new Message();
				// The tag is the last PlayerStatus stored by onStatusUpdate, so the handler
				// receives the status that was on screen when the icon was tapped.
				msg.obj = this.getTag();
				callback.onMessage(524288, msg);
			}
		} else if (v.getId() == R.id.txt_subscribe) {
			callback.onEvent(262144);
		}
	}

	@Override
	public void onStatusUpdate(PlayerStatus status) {
		// The tag is set before the network check, so a status is recorded even when it is not
		// shown.
		setTag(status);
		// With no network, any status is replaced by the retry icon and the network-unavailable
		// text.
		if (!TextUtil.isNetworkAvailable(getContext())) {
			applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
			return;
		}
		switch (status) {
		// Every status in this group forces the overlay visible and shows the spinner with the
		// loading text.
		case STATUS_INITIAL:
		case STATUS_INIT_DATE:
		case STATUS_CHANGE_DATE:
		case STATUS_REFRESH_DEV_INFO:
		case STATUS_START_PLAY:
		case STATUS_DO_WAKE_UP:
			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}
			applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_video_loading);
			break;
		case STATUS_PAUSE_PLAYING:
			// Pausing live play leaves the overlay as it is; only other play types show the paused
			// icon.
			if (!cameraInfo.isLivePlay()) {
				applyState(DisplayState.NORMAL, R.drawable.icon_play_paused, -1);
			}
			break;
		case STATUS_RESUME_PLAYING:
			// Resuming live play on an offline device shows the camera switch instead of a loading
			// spinner.
			if (cameraInfo.isLivePlay() && !cameraInfo.isDeviceOnline()) {
				applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
			} else {
				setVisibility(View.VISIBLE);
				applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
			}
			break;
		case STATUS_DO_PLAYING:
			// Hides the whole overlay; the next applyState call makes it visible again.
			setVisibility(View.GONE);
			break;
		case STATUS_CHANGE_STREAM:
			// applyState skips LOADING when LOADING is already shown. Resetting to NORMAL first
			// forces the wait-loading text through and restarts the rotation.
			displayState = DisplayState.NORMAL;
			applyState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
			break;
		case STATUS_CAMERA_OFF:
			if (cameraInfo.isLivePlay()) {
				applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
			}
			break;
		case STATUS_CAMERA_OPENING:
			// Only play type 0 updates the switch to state 2 and shows it; other play types leave
			// the overlay unchanged.
			if (cameraInfo.getPlayType() == 0) {
				itemSwitch.setState(2);
				applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
			}
			break;
		case STATUS_CAMERA_OPEN_FAILED:
			// Unlike the opening case, this one applies for every play type.
			itemSwitch.setState(3);
			applyState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
			break;
		case STATUS_OFFLINE:
			applyState(DisplayState.NORMAL, R.drawable.play_status_offline, R.string.txt_play_status_offline);
			break;
		case STATUS_PERMISSION_LIMITED:
			applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.txt_play_status_limited);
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
			// An if_cvr value of 2 selects the UPGRADE layout with its upgrade button; any other
			// value shows the plain no-record message.
			if (cameraInfo.deviceItem.if_cvr == 2) {
				applyState(DisplayState.UPGRADE, R.drawable.play_status_failed, R.string.cloud_record_not_exist_upgrade);
			} else {
				applyState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist);
			}
			break;
		case STATUS_NETWORK_UNAVAILABLE:
			applyState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
			break;
		case STATUS_PLAY_FINISHED:
			applyState(DisplayState.NORMAL, R.drawable.icon_play_paused, -1);
			break;
		}
	}

	@Override
	public void onStatusCode(int errCode) {
		// No error code is handled; every value returns at once.
		switch (errCode) {
		default:
			return;
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPlayerMessage(int what, Message msg) {
	}

	@Override
	public void onScreenConfigChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			portrait = true;
		} else {
			portrait = false;
		}
		// The portrait flag is always updated, but text is resized only while in multi-screen.
		if (inMultiScreen) {
			setSmallTextSize(portrait);
		}
	}

	@Override
	public void onPlayerChanged(DevicePlayer player) {
	}

	@Override
	public void onDeviceChanged(DeviceItem deviceItem) {
	}

	@Override
	public void onVisibilityChanged(int visibility) {
	}

	private void applyState(DisplayState state, int statusRedId, int statusInfoResId) {
		// Skips only when both the current and the requested state are LOADING. LOADING then
		// LOADING keeps the first text, while NORMAL then NORMAL reapplies the new icon and text.
		if (this.displayState != state || this.displayState != DisplayState.LOADING) {
			this.displayState = state;
			setVisibility(VISIBLE);
			switch (state) {
			// These states hide the icon, but a positive drawable id is still set on it.
			case EXPIRED_SUBSCRIBE:
			case UPGRADE:
			case SUBSCRIBE:
				progressBar.setVisibility(GONE);
				statusIcon.setVisibility(GONE);
				switchContainer.setVisibility(GONE);
				subscribeText.setVisibility(VISIBLE);
				// Callers pass -1 for "no resource": the icon keeps its previous image and the
				// message is hidden.
				if (statusRedId > 0) {
					statusIcon.setImageResource(statusRedId);
				}
				if (statusInfoResId > 0) {
					statusInfo.setVisibility(VISIBLE);
					statusInfo.setText(statusInfoResId);
				} else {
					statusInfo.setVisibility(GONE);
				}
				// SUBSCRIBE does not set the button text, so it keeps whatever text the button
				// already has.
				if (state == DisplayState.EXPIRED_SUBSCRIBE) {
					subscribeText.setText(R.string.go_to_subscribe);
				}
				if (state == DisplayState.UPGRADE) {
					subscribeText.setText(R.string.go_to_upgrade);
				}
				break;
			case LOADING:
				progressBar.setVisibility(VISIBLE);
				statusIcon.setVisibility(VISIBLE);
				switchContainer.setVisibility(GONE);
				subscribeText.setVisibility(GONE);
				if (statusRedId > 0) {
					statusIcon.setImageResource(statusRedId);
				}
				if (statusInfoResId > 0) {
					statusInfo.setVisibility(VISIBLE);
					statusInfo.setText(statusInfoResId);
				} else {
					statusInfo.setVisibility(GONE);
				}
				break;
			case NORMAL:
				progressBar.setVisibility(GONE);
				statusIcon.setVisibility(VISIBLE);
				switchContainer.setVisibility(GONE);
				subscribeText.setVisibility(GONE);
				if (statusRedId > 0) {
					statusIcon.setImageResource(statusRedId);
				}
				if (statusInfoResId > 0) {
					statusInfo.setVisibility(VISIBLE);
					statusInfo.setText(statusInfoResId);
				} else {
					statusInfo.setVisibility(GONE);
				}
				break;
			case SWITCH:
				progressBar.setVisibility(GONE);
				statusIcon.setVisibility(VISIBLE);
				switchContainer.setVisibility(VISIBLE);
				// The container is shown in every SWITCH case, but the switch itself only appears
				// for a device the user owns.
				itemSwitch.setVisibility(cameraInfo.deviceItem.isOwned() ? VISIBLE : GONE);
				subscribeText.setVisibility(GONE);
				if (statusRedId > 0) {
					statusIcon.setImageResource(statusRedId);
				}
				if (statusInfoResId > 0) {
					statusInfo.setVisibility(VISIBLE);
					statusInfo.setText(statusInfoResId);
				} else {
					statusInfo.setVisibility(GONE);
				}
				break;
			}

			// A repeat count of -1 makes the 3D rotation loop until a non-LOADING state clears it.
			if (state == DisplayState.LOADING) {
				Rotation3DAnimation animation = new Rotation3DAnimation();
				animation.setRepeatCount(-1);
				statusIcon.startAnimation(animation);
			} else if (statusIcon.getAnimation() != null) {
				statusIcon.clearAnimation();
			}
		}

	}

	@Override
	public void onProgress(int seconds, int total) {
	}

	@Override
	public void onMessage(int level, String info) {
	}

	@Override
	public void onComplete(int msgType, boolean success, String info) {
		switch (msgType) {
		// Only a successful message of type 5 hides the overlay; other types and failures change
		// nothing.
		case 5:
			if (success) {
				setVisibility(GONE);
			}
			break;
		}
	}

	/**
	 * These item setters have empty bodies and change no view.
	 */
	public void setItemsVisibility(int position, int visibility) {
	}

	public void setItemsEnable(int position, boolean enable) {
	}

	public void setItemsSelected(int position, boolean selected) {
	}

	public void setItemsImageRes(int position, int resId) {
	}

	/**
	 * Only stores the flag; the text is resized on the next configuration change.
	 */
	public void setIsInMultiScreen(boolean inScreen) {
		this.inMultiScreen = inScreen;
	}

	/**
	 * 设置字体的大小（界面状态变化后）
	 * 
	 * @param large
	 *            大的字体
	 */
	public void setSmallTextSize(boolean large) {
		// Both branches set 10 sp on the status and subscribe text, so the result does not depend
		// on large.
		if (large) {
			statusInfo.setTextSize(10);
			subscribeText.setTextSize(10);
		} else {
			statusInfo.setTextSize(10);
			subscribeText.setTextSize(10);
		}
	}

}

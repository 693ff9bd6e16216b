/*
 * Builds a video overlay view: a YUV player surface with a snapshot image on top, plus PTZ arrows,
 * play, audio and fullscreen icons, record and absolute time labels, a talk tip, a hang-up icon
 * and a battery badge. A PlayerFragment drives it through the PlayerStatusListener callbacks, and
 * onPlaybackSetup must run first because most later callbacks use the fragment, player and message
 * listener it stores. Player states and numeric codes become enabled, selected and visibility
 * changes, and taps go back to the listener as numeric events. A private Handler runs the delayed
 * work, such as PTZ stop commands, auto-hiding icons, the snapshot animation and time text
 * updates. The constructor registers with EventBus, and unregisterEventBus is the matching
 * release.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.ImageCache;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.BatteryStatusImageView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.PlayImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlaybackHost;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for all of its own icons, the status listener for one player
 * fragment, and a TimerListener whose onTimer does nothing; the hiding timer work goes through
 * hideTimerCallback instead.
 */
public class CameraPlayView extends FrameLayout implements View.OnClickListener, TimerScheduler.TimerListener, PlayerStatusListener {
    /**
     * Called from the gesture detector that setFlSelectedViewDoubleTapListener attaches to the
     * selection frame, once per detected double tap.
     */
    public static interface DoubleTapListener {
        void onDoubleTap();
    }
    /**
     * Called when the single-to-multi icon is clicked; the listener is stored by setSingleScreen
     * and the click is ignored while it is null.
     */
    public static interface SingleToMultiListener {
        void onSingleToMulti();
    }

    /**
     * Stays null until onPlaybackSetup. Some methods check it, but setItemsEnable with the audio
     * bit, setScreenState and the first line of setBatteryInfo use it directly, so those must run
     * after setup.
     */
    private PlayerFragment deviceController;
	/**
	 * Written only by setDirection. A value of 0 means no PTZ (see hasPtz), and each bit decides
	 * which arrow pair gets touch listeners, enable changes and visibility changes.
	 */
	private int ptzDirectionFlags; // 1: 水平方向, 2: 垂直方向
	private YuvPlayView playView;
    private PlayImgView playImageView;
	private ImageView exitFullscreenIcon;
	private ImageView singleToMultiIcon;
	private TextView recordTimeText;
    private final TextView absoluteTimeText;
	private BatteryStatusImageView batteryView;

	private View directionContainer;
	private View leftArrow;
    private View topArrow;
    private View rightArrow;
    private View bottomArrow;

    private SimpleDraweeView smallSnapImage;
    private TextView talkTipText;
    private ImageView hangUpIcon;

    private View selectedFrame;
    private RelativeLayout firstFullHint;

    private ImageView playIcon;
    private ImageView audioIcon;
    private ImageView enterFullscreenIcon;
    private TextView timeIndicatorText;

    private ImageView prevIcon;
    private ImageView nextIcon;

    /**
     * Replaced by onPlayerChanged, so PTZ moves, talk and record queries always go to the latest
     * player.
     */
    private DevicePlayer player;
    /**
     * Receives the overlay visibility requests as onMessage(4096, ...) and the button taps as
     * onEvent codes; this view sends the codes but never reads them back.
     */
    private PlayerMessageListener playController;
    /**
     * Counts the elapsed recording seconds shown in recordTimeText; it is null whenever the player
     * is not recording.
     */
    private TimeOfDay recordTimer;
    /**
     * The play time when recording began, or -1 when unset. For example, with a base of 100 and a
     * play time of 130, the label shows 30 seconds.
     */
    private int recordBaseTime = -1;
    /**
     * The last play time accepted by setPlayTime; refreshRecordTime copies it into recordBaseTime
     * when a recording starts.
     */
    private int lastPlayTime = -1;
	/**
	 * Set by setSingleScreen. It makes the single-to-multi icon visible in landscape, lets a
	 * single tap on the selection frame toggle overlays, and picks the x32 talk tip margin.
	 */
	private boolean singleScreen = false;
    private DoubleTapListener doubleTapListener;
    /**
     * Read with singleScreen in onSingleTapUp; when either is true, a single tap on the selection
     * frame runs toggleTalkTip.
     */
    private boolean tapToToggle = false;
    /**
     * The last snapshot or recording result delivered through onPlayerMessage; tapping the small
     * snapshot opens it, and nothing opens while it is null.
     */
    private MediaItem mediaItem;
    private SingleToMultiListener singleToMultiListener;

    /**
     * Read from styled attribute index 1; only when it is true does the selection frame get this
     * view as its click listener.
     */
    private boolean selectableEnabled;
    /**
     * Default 16:9, replaced by styled attribute index 0 when present, and passed to playView at
     * the end of the constructor.
     */
    private float viewRatio = 16.0f / 9; // w/h
    private AbsPlayView.ScaleType scaleType = AbsPlayView.ScaleType.FIT_XY;

	/**
	 * Handles what codes on the thread that built the view: 1 sends a PTZ stop after 10 ms, 2
	 * auto-toggles the fullscreen icons, 3 starts the snapshot animation, 4 hides the snapshot, 5
	 * updates the record time, 6 updates the absolute time, and 7 hides the play controls.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					// Direction 0 is the stop code. canMoveFrame queues this message after a drag,
					// so the camera moves only for the delay chosen there.
					scheduleMove(0, 10);
					break;
				case 2:
                    toggleExitFullscreen();
                    // Reports the icon visibility after the toggle, and arg1 -1 marks the report
                    // as coming from the auto-hide. The 4096 branch of onPlayerMessage checks for
                    // -1 so it does not schedule another hide.
                    Message message = new Message();
                    message.what = exitFullscreenIcon.getVisibility();
                    message.arg1 = -1;
                    playController.onMessage(4096, message);
					break;
                case 3:
                    animateSnapToPlayView();
                    break;
                case 4:
                    smallSnapImage.setVisibility(View.GONE);
                    break;
                case 5:
                    updateRecordTime(msg);
                    break;
                case 6:
                    updateAbsoluteTime(msg);
                    break;
                case 7:
                    hidePlayControls();
                    break;
			}
		}
	};

    /**
     * Milliseconds before a stop is sent after a horizontal drag (x direction) in canMoveFrame.
     */
    static final int INTERVAL_OR = 800; // 水平刷新间隔
    /**
     * Milliseconds before a stop is sent after a vertical drag (the isDataLineX case) in
     * canMoveFrame.
     */
    static final int INTERVAL_OA = 266; // 垂直刷新间隔
    /**
     * Milliseconds of delay for each queued PTZ move command.
     */
    static final int INTERVAL_MRM = 6; // 移动刷新间隔
	/**
	 * Auto-hide delay for the fullscreen icons and the PTZ arrows; the first arrow hide after
	 * STATUS_INITIAL adds 1000 ms, for 3.5 s in all.
	 */
	private final int hideDelayMs = 2500;

    private Context context;
	/**
	 * Reads styled attributes by index (0 ratio, 1 selectable, 2 scale type ordinal), inflates the
	 * layout into this frame, binds child views, wires click listeners, pushes ratio and scale
	 * type into playView, and registers with EventBus.
	 */
	public CameraPlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CameraPlayView);
        viewRatio = styled.getFloat(0, viewRatio);
        int scaleType = styled.getInt(2, this.scaleType.ordinal());
        selectableEnabled = styled.getBoolean(1, false);
        // The stored integer is used as an ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        this.scaleType = AbsPlayView.ScaleType.values()[scaleType];
        // The TypedArray has to be recycled once read; all three values are already copied into
        // fields.
        styled.recycle();

		this.context = context;
		// Passing this as the root attaches the layout's views as children, which is why the
		// findViewById calls below find them.
		View.inflate(context, R.layout.media_view_camera_play, this);
		playView = (YuvPlayView) findViewById(R.id.yuv_play_view);
        playImageView = (PlayImgView) findViewById(R.id.yuv_play_image);
		exitFullscreenIcon = (ImageView) findViewById(R.id.iv_exit_fullscreen);
		singleToMultiIcon = (ImageView) findViewById(R.id.iv_single_to_multi);
		recordTimeText = (TextView) findViewById(R.id.tv_record_time);
        absoluteTimeText = (TextView) findViewById(R.id.tv_absolute_time);
		batteryView = (BatteryStatusImageView) findViewById(R.id.iv_battery_level);

		directionContainer = findViewById(R.id.fl_direction_container);
		leftArrow = findViewById(R.id.iv_direction_left);
		topArrow = findViewById(R.id.iv_direction_top);
		rightArrow = findViewById(R.id.iv_direction_right);
		bottomArrow = findViewById(R.id.iv_direction_bottom);

        smallSnapImage = (SimpleDraweeView) findViewById(R.id.iv_small_snap_image);
        talkTipText = (TextView) findViewById(R.id.tv_talk_tip);
        hangUpIcon = (ImageView) findViewById(R.id.iv_calling_hang_up);

        selectedFrame = findViewById(R.id.fl_selected);
        firstFullHint = (RelativeLayout) findViewById(R.id.frist_full);

        playIcon = (ImageView) findViewById(R.id.iv_play);
        audioIcon = (ImageView) findViewById(R.id.iv_audio);
        enterFullscreenIcon = (ImageView) findViewById(R.id.iv_enter_fullscreen);
        timeIndicatorText = (TextView) findViewById(R.id.tv_time_indicator);

        prevIcon = (ImageView) findViewById(R.id.iv_play_pre);
        nextIcon = (ImageView) findViewById(R.id.iv_play_next);

		playView.setOnClickListener(this);
        playImageView.setOnClickListener(this);
		exitFullscreenIcon.setOnClickListener(this);
		singleToMultiIcon.setOnClickListener(this);

        smallSnapImage.setOnClickListener(this);
        hangUpIcon.setOnClickListener(this);
        firstFullHint.setOnClickListener(this);
        nextIcon.setOnClickListener(this);
        prevIcon.setOnClickListener(this);

        playIcon.setOnClickListener(this);
        audioIcon.setOnClickListener(this);
        enterFullscreenIcon.setOnClickListener(this);

        // Without the selectable attribute the selection frame takes no clicks, though
        // setFlSelectedViewDoubleTapListener can still attach a touch listener to it.
        if (selectableEnabled)
            selectedFrame.setOnClickListener(this);

        playView.setViewRatio(viewRatio);
        playView.setScaleType(this.scaleType);

        // Each instance registers once here; unregisterEventBus must be called when the view is
        // discarded, or the bus keeps a reference to it.
        EventBus.getDefault().register(this);
	}

	public CameraPlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraPlayView(Context context) {
		this(context, null);
	}

    @Override
    public void onPlaybackSetup(PlayerFragment deviceController, DevicePlayer player, PlayerMessageListener playController) {
		this.deviceController = deviceController;
		this.player = player;
        this.playController = playController;

        final DeviceItem device = this.deviceController.getCurrentDevice();

        // 支持应用云且正在播放应用云的设备，显示上一段下一段按纽
        if (device.if_cvr == 2 && this.player.isAppCloudPlayback()) {
            prevIcon.setVisibility(VISIBLE);
            nextIcon.setVisibility(VISIBLE);
        }
        // Runs before the drag listener below so that ptzDirectionFlags and the arrow touch
        // listeners match this device.
        setDirection(device);

        // For doorbells and PTZ devices, a drag on the video becomes a short camera move: one move
        // command, then a stop queued through handler message 1.
        if (playView != null && (isDoorbellDevice(device) || isPtzSupported(device))) {
            playView.setPlayViewMoveListener(new AbsPlayView.PlayViewMoveListener() {
                @Override
                public void canMoveFrame(float x, float y, boolean isDataLineX) {
                    // A user who is not the owner and has no "rotation" permission gets a toast,
                    // and nothing is sent.
                    if (device.is_owner != 1 && !device.hasPermission("rotation")) {
                        ResourceHelper.showShortToastRes(R.string.permission_not_granted);
                    } else {
                        // A vertical drag uses direction 3 for positive y and 4 otherwise
                        // (toDirectionCode's top and bottom codes), then stops after 266 ms. A
                        // horizontal drag with x=12 sends code 1, the left-arrow code, then stops
                        // after 800 ms.
                        if (isDataLineX) {
                            scheduleMove(y > 0 ? 3 : 4, INTERVAL_MRM);
                            handler.sendEmptyMessageDelayed(1, INTERVAL_OA);
                        } else {
                            scheduleMove(x > 0 ? 1 : 2, INTERVAL_MRM);
                            handler.sendEmptyMessageDelayed(1, INTERVAL_OR);
                        }
                    }
                }
            });
        }

        // The first-fullscreen hint stays visible until clicked, and the click stores false under
        // the same preference key.
        if (device.isSupportFullScreenPlay() && GlobalPrefs.getBoolean("key_first_full_show", true))
            firstFullHint.setVisibility(View.VISIBLE);

        // Devices without fullscreen play get a fixed snapshot ratio: 0.5625 (9/16) with FIT_XY
        // and pinch scaling off for 9x16 devices, or 1.7777778 (16/9) fitted to the start
        // otherwise.
        if (!device.isSupportFullScreenPlay()) {
            if (this.deviceController != null && this.deviceController.is9x16Device()) {
                playImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                playImageView.getHierarchy().setPlaceholderImage(R.drawable.default_device, ScalingUtils.ScaleType.FIT_XY);
                playImageView.setAspectRatio(0.5625f);
                playView.setScaleEnabled(false);
            } else {
                playImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                playImageView.getHierarchy().setPlaceholderImage(R.drawable.default_device, ScalingUtils.ScaleType.FIT_START);
                playImageView.setAspectRatio(1.7777778f);
                playImageView.setYuvScaleType(AbsPlayView.ScaleType.FIT_X);
            }
        }
        if (this.deviceController != null) {
            playView.doseNeedDefaultScaled(this.deviceController.getCurrentDevice().isSupportFullScreenPlay());

            // Cached snapshots load into the large and small image views only while the device is
            // on; otherwise the placeholder stays.
            if (this.deviceController.getCurrentDevice().isDeviceon()) {
                ImageCache.getInstance().showDeviceImage(playImageView,
                        this.deviceController.deviceItem,
                        this.deviceController.channelIndex);
                ImageCache.getInstance().showDeviceImage(smallSnapImage,
                        this.deviceController.deviceItem,
                        this.deviceController.channelIndex);
            }
            // Starts with the portrait snapshot placement; setScreenState changes it when
            // orientation changes.
            setIvSmallSnapGravity(true);
        }
	}

    /**
     * 设置PlayView上组件的可见性
     * 可进行组合操作, 如 (0x1000 | 0x2000) 表示两者的组合
     * 目前支持对以下几个部分的可见性进行设置:
     * 
     * 截图, <em>0x1000</em>;
     * 对讲提示, <em>0x200000</em>;
     * 云台方向控制, <em>0x2000</em>;
     * 
     * @param itemFlags 需要操作的组件标识
     * @param flagVisible 可见性
     */
    public void setItemsVisibility(int itemFlags, int flagVisible) {
        // Each bit works on its own, so one call can change several parts. For example, (0x1000 |
        // 0x2000) with GONE hides the snapshot and goes through the PTZ logic below.
        if ((itemFlags & 0x1000) != 0) {
        	playImageView.setVisibility(flagVisible);
        }
        if ((itemFlags & 0x200000) != 0) {
            talkTipText.setVisibility(flagVisible);
        }
        if ((itemFlags & 0x2000) != 0) {
            // The PTZ branch ignores flagVisible unless the player is live and the talk state is
            // neither 1 nor 3; otherwise the whole arrow container is hidden.
            if (player.isLive() && player.getTalkState() != 1
                    && player.getTalkState() != 3) {
            	// The container is made visible even when the arrows are being hidden, so the
            	// arrows' own visibility decides what the user sees.
            	directionContainer.setVisibility(View.VISIBLE);
            	// In portrait a VISIBLE request works as a toggle: arrows that are already visible
            	// are set GONE, and hidden ones are shown. In landscape, and for GONE or
            	// INVISIBLE, the value is applied as given.
            	if ((ptzDirectionFlags & 1) != 0) {
                    if (ResourceHelper.isPortrait()) {
                        if (flagVisible == VISIBLE) {
                            if (leftArrow.getVisibility() == VISIBLE) {
                                leftArrow.setVisibility(flagVisible == VISIBLE ? View.GONE : flagVisible);
                                rightArrow.setVisibility(flagVisible == VISIBLE ? View.GONE : flagVisible);
                            } else {
                                leftArrow.setVisibility(flagVisible);
                                rightArrow.setVisibility(flagVisible);
                            }
                        } else {
                            leftArrow.setVisibility(flagVisible);
                            rightArrow.setVisibility(flagVisible);
                        }
                    } else {
                        leftArrow.setVisibility(flagVisible);
                        rightArrow.setVisibility(flagVisible);
                    }
            	}
            	// Same portrait toggle rule as the horizontal pair, applied to the top and bottom
            	// arrows.
            	if ((ptzDirectionFlags & 2) != 0) {
                    if (ResourceHelper.isPortrait()) {
                        if (flagVisible == VISIBLE) {
                            if (topArrow.getVisibility() == VISIBLE) {
                                topArrow.setVisibility(flagVisible == VISIBLE ? View.GONE : flagVisible);
                                bottomArrow.setVisibility(flagVisible == VISIBLE ? View.GONE : flagVisible);
                            } else {
                                topArrow.setVisibility(flagVisible);
                                bottomArrow.setVisibility(flagVisible);
                            }
                        } else {
                            topArrow.setVisibility(flagVisible);
                            bottomArrow.setVisibility(flagVisible);
                        }
                    } else {
                        topArrow.setVisibility(flagVisible);
                        bottomArrow.setVisibility(flagVisible);
                    }
            	}
            } else {
            	directionContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same bit layout as setItemsVisibility plus 0x80 play, 2 audio and 8
     * enter-fullscreen; arrows change only for the axes set in ptzDirectionFlags.
     */
    public void setItemsEnable(int itemFlags, boolean isEnable) {
        if ((itemFlags & 0x2000) != 0) {
            if ((ptzDirectionFlags & 1) != 0) {
                leftArrow.setEnabled(isEnable);
                rightArrow.setEnabled(isEnable);
            }
            if ((ptzDirectionFlags & 2) != 0) {
                topArrow.setEnabled(isEnable);
                bottomArrow.setEnabled(isEnable);
            }
        }
        if ((itemFlags & 0x80) != 0) {
            playIcon.setEnabled(isEnable);
        }
        if ((itemFlags & 2) != 0) {
            // The audio icon can be enabled only when the controller supports a sub stream;
            // otherwise any request leaves it disabled.
            if (deviceController.isSupportSubStream()) {
                audioIcon.setEnabled(isEnable);
            } else {
                audioIcon.setEnabled(false);
            }
        }
        if ((itemFlags & 8) != 0) {
            enterFullscreenIcon.setEnabled(isEnable);
        }
    }

    /**
     * Marks the play, audio or fullscreen icon as selected using the same bits; onComplete uses
     * bit 2 to show the audio state.
     */
    public void setItemsSelected(int itemFlags, boolean isSelected) {
        if ((itemFlags & 0x80) != 0) {
            playIcon.setSelected(isSelected);
        }
        if ((itemFlags & 2) != 0) {
            audioIcon.setSelected(isSelected);
        }
        if ((itemFlags & 8) != 0) {
            enterFullscreenIcon.setSelected(isSelected);
        }
    }

    /**
     * Sets one drawable on every icon whose bit is set, so callers normally pass a single bit,
     * such as 0x80 for the play/pause image.
     */
    public void setItemsImageRes(int itemFlags, int resId) {
        if ((itemFlags & 0x80) != 0) {
            playIcon.setImageResource(resId);
        }
        if ((itemFlags & 2) != 0) {
            audioIcon.setImageResource(resId);
        }
        if ((itemFlags & 8) != 0) {
            enterFullscreenIcon.setImageResource(resId);
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.yuv_play_image:
            case R.id.yuv_play_view:
                // Tapping the video or the snapshot asks for an overlay visibility change through
                // toggleTalkTip.
                toggleTalkTip();
                break;
			case R.id.iv_exit_fullscreen:
			    if (deviceController != null)
			        deviceController.toggleOrientationLock();
				break;
            case R.id.iv_play:
                // The play icon sends event 128, the same value as its 0x80 item bit.
                playController.onEvent(128);
                break;
            case R.id.iv_audio: {
                deviceController.toggleAudio();
                break;
            }
            case R.id.iv_enter_fullscreen: {
                deviceController.toggleOrientationLock();
                break;
            }

            case R.id.iv_small_snap_image: {
                if (mediaItem != null) {
                    // Opens the last captured media item on its own; a tap before any capture does
                    // nothing.
                    MediaBrowseActivity.startSingle(context, mediaItem, 0);
                }
                break;
            }
            case R.id.iv_calling_hang_up: {
                CallingController controller = CallingController.getInstance();
                if (controller != null) {
                    // Hangs up only when the calling controller reports call state 2; in other
                    // states the tap does nothing.
                    if (controller.getCallState() == 2) {
                        controller.hangUp();
                    }
                }
                break;
            }
			case R.id.iv_single_to_multi: {
                if (singleToMultiListener != null) singleToMultiListener.onSingleToMulti();
				break;
			}

            case R.id.iv_play_next: {
                // Next and previous send numeric events that the playback listener handles; these
                // icons are only made visible for app-cloud playback in onPlaybackSetup.
                playController.onEvent(16777220);
                break;
            }

            case R.id.iv_play_pre: {
                playController.onEvent(16777218);
                break;
            }

            case R.id.frist_full: {
                // Saving false means onPlaybackSetup will not show the hint again.
                GlobalPrefs.putBoolean("key_first_full_show", false);
                firstFullHint.setVisibility(View.GONE);
                break;
            }
		}
	}

    @Override
    public void onStatusUpdate(PlayerStatus playStatus) {
        switch (playStatus) {
            case STATUS_INITIAL:
                setItemsEnable(0x2000, false);
                // The arrows start disabled but visible, and hideTimerCallback hides them after
                // 3.5 s; it hides them only in portrait live play while the controller is playing.
                if (hasPtz()) {
                    setItemsVisibility(0x2000, View.VISIBLE);
                    // PTZ操作不是必须的，3.5s后自动隐藏
                    if (deviceController != null)
                        deviceController.scheduleTimerTask(hideTimerCallback, hideDelayMs + 1000);
                }
                break;
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
                setItemsEnable(0x2000, false);

                // On any failure state, a recording still in progress (state 3) is stopped so the
                // record time does not keep counting.
                if (player.getRecordState() == 3) {
                    player.stopRecord();
                }
                break;
            case STATUS_START_PLAY:
                // 暂时不可选择播放和音频按纽
                setItemsEnable(0x80 | 2, false);
                break;
            case STATUS_DO_PLAYING:
                // 解码数据开始, 可以进行选择操作
                setItemsEnable(0x80 | 2, true);
                // 播放状态隐藏
                setItemsVisibility(0x1000, View.GONE);
                // 播放成功时显示, 播放过程中的通讯层/播放层错误会隐藏
                setItemsEnable(0x2000, true);
                refreshRecordTime();

                // For app-cloud, cloud or remote playback, the play icon shows pause, and in
                // portrait the controls appear and hide again after 3 s through message 7.
                if (player.isAppCloudPlayback() || player.isCloudRecord() || player.isRemotePlayback()) {
                    setItemsEnable(0x80 | 2, true);
                    setItemsImageRes(0x80, R.drawable.icon_play_pause);
                    if (ResourceHelper.isPortrait()) {
                        showPlayControls();
                        handler.sendEmptyMessageDelayed(7, 3000);
                    }
                }
                break;
            case STATUS_PAUSE_PLAYING:
                // 暂停时不可选择音频
                setItemsEnable(2, false);
                // Play stays enabled while paused so the user can resume, and it shows the play
                // image until STATUS_RESUME_PLAYING.
                setItemsEnable(0x80, true);
                setItemsImageRes(0x80, R.drawable.icon_play_play);
                break;
            case STATUS_RESUME_PLAYING:
                // 进行中可选择音频
                setItemsEnable(2, true);
                setItemsImageRes(0x80, R.drawable.icon_play_pause);
                Log.d("andy", "-----STATUS_RESUME_PLAYING------");
                break;
            case STATUS_STOP_PLAYING:
                // 关闭PTZ
                setItemsEnable(0x2000, false);
                refreshRecordTime();
                break;
        }
    }
    @Override
    public void onStatusCode(int statusCode) {
        switch (statusCode) {
            case 0:
                talkTipText.setVisibility(View.GONE);
                hangUpIcon.setVisibility(View.GONE);

                if (deviceController != null) {
                    DeviceItem deviceItem = deviceController.getCurrentDevice();
                    // Scaling stays off for type 6 without a wide screen and for types 3 or 8
                    // without a wide doorbell screen; every other device may zoom.
                    if ((deviceItem.type() == 6
                            && !deviceItem.isWideScreen())
                            || ((deviceItem.type() == 3
                            || deviceItem.type() == 8)
                            && !deviceItem.isDoorbellWideScreen())) {
                        playView.setScaleEnabled(false);
                    } else {
                        playView.setScaleEnabled(true);
                    }
                }
                break;
            case 1:
                talkTipText.setVisibility(View.GONE);
                hangUpIcon.setVisibility(View.GONE);
                playView.setScaleEnabled(false);
                break;
            case 2:
                talkTipText.setVisibility(View.GONE);
                hangUpIcon.setVisibility(View.VISIBLE);
                playView.setScaleEnabled(false);
                break;
            // Codes 3 and 5 leave the talk tip as it was; only the hang-up icon and scaling
            // change.
            case 3:
            case 5:
                hangUpIcon.setVisibility(View.GONE);
                playView.setScaleEnabled(false);
                break;
            case 4:
                talkTipText.setVisibility(View.GONE);
                hangUpIcon.setVisibility(View.GONE);
                playView.setScaleEnabled(false);
                break;
        }
    }

    @Override
    public void onScreenConfigChanged(Configuration changeConfig) {
        // Any configuration change is reduced to portrait or not; square or undefined orientations
        // count as landscape.
        setScreenState(changeConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPlayerChanged(DevicePlayer player) {
        this.player = player;
    }

    @Override
    public void onDeviceChanged(DeviceItem deviceItem) {

    }

    @Override
    public void onStart() {
        // Releases the play view's sensor each time the fragment starts.
        if (playView != null)
            playView.releaseSensor();
    }

    @Override
    public void onPlayerMessage(int what, Message msg) {
        switch (what) {
            case 512:
            case 1024: {
                smallSnapImage.setVisibility(View.VISIBLE);
                // obj must hold the MediaItem; it is kept so a tap on the thumbnail can open it.
                mediaItem = (MediaItem) msg.obj;
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(mediaItem.mPicture), smallSnapImage);
                // Removing any queued message 3 first leaves one animation start pending, even
                // when results arrive quickly.
                handler.removeMessages(3);
                handler.sendEmptyMessage(3);
                break;
            }
            // msg.what carries the requested visibility. Clearing message 2 first stops an earlier
            // auto-hide from undoing this request.
            case 4096: {
                handler.removeMessages(2);
                if (ResourceHelper.isPortrait()) {
                    exitFullscreenIcon.setVisibility(View.GONE);
                    singleToMultiIcon.setVisibility(View.GONE);
                    // In portrait with playback types, each request shows the controls again and
                    // restarts their 3 s hide timer.
                    if (player.isAppCloudPlayback() || player.isCloudRecord() || player.isRemotePlayback()) {
                        handler.removeMessages(7);
                        showPlayControls();
                        handler.sendEmptyMessageDelayed(7, 3000);
                    }
                } else {
                    // In landscape the arrows take the opposite of the icons. A VISIBLE request
                    // without arg1 -1 schedules message 2, which flips the icons back after 2.5 s.
                    setItemsVisibility(0x2000, msg.what == View.GONE ? View.VISIBLE : View.GONE);
                    exitFullscreenIcon.setVisibility(msg.what);
                    singleToMultiIcon.setVisibility(singleScreen ? msg.what : View.GONE);
                    hidePlayControls();
                    timeIndicatorText.setVisibility(View.GONE);
                    if (msg.what == View.VISIBLE && msg.arg1 != -1)
                        handler.sendEmptyMessageDelayed(2, hideDelayMs);
                }
                if (deviceController != null) {
                    if (deviceController.isLivePlay()) {
                        // During live play the arrows again take the opposite of msg.what, and on
                        // 9x16 devices the talk tip takes msg.what directly.
                        setItemsVisibility(0x2000, msg.what != View.VISIBLE ? View.VISIBLE : View.GONE);
                        if (deviceController.is9x16Device()) {
                            setItemsVisibility(0x200000, msg.what);
                        }
                    }
                }
                break;
            }
            case 0x200000: {
                updateTalkTip(msg);
                break;
            }
        }
    }

    @Override
    public void onComplete(int op, boolean ret, String info) {
        switch (op) {
            case 6:
            case 7: {
                if (ret) {
                    setItemsSelected(2, player.getAudioState() == 3);
                } else {
                    ResourceHelper.showShortToast(info);
                }
                break;
            }
            case 13: {
                if (ret) {
                    refreshRecordTime();
                }
                break;
            }
            case 14: {
                refreshRecordTime();
                break;
            }

            case 17: {
                if (!ret) {
                    // Resets every piece of record state, so the next refreshRecordTime with
                    // record state 3 starts counting from scratch.
                    recordTimeText.setText(R.string.txt_player_init_recording_time);
                    recordTimeText.setVisibility(View.GONE);
                    recordTimer = null;
                    recordBaseTime = -1;
                }
                break;
            }
        }
    }

    @Override
    public void onMessage(int status, String info) {
        switch (status) {
            case 1:
                refreshRecordTime();
                break;
            case 2:
                refreshRecordTime();
                break;
            case 3:
                refreshRecordTime();
                break;
        }
    }

    @Override
    public void onProgress(int total, int current) {

    }

    public AbsPlayView getPlayView() {
        return playView;
    }

    public SimpleDraweeView getPlayImageView() {
        return playImageView;
    }

	/**
	 * Works out which PTZ arrows a device gets. Doorbells move only horizontally, other PTZ
	 * devices move on both axes, and devices without PTZ get flags 0 and no visible arrows.
	 */
	public void setDirection(DeviceItem deviceItem) {
        Logger.debug("item.type() = " + deviceItem.type() + " -- isSupportPtz(item) = " + isPtzSupported(deviceItem));
        if (isPtzSupported(deviceItem)) {
            if (isDoorbellDevice(deviceItem)) {
                ptzDirectionFlags = 1;
                topArrow.setVisibility(View.GONE);
                bottomArrow.setVisibility(View.GONE);
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                ptzDirectionFlags = 1 | 2;
                leftArrow.setVisibility(View.VISIBLE);
                topArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.VISIBLE);
            }
            // A new listener is set each call, so every arrow in use gets its own fresh auto-move
            // timer; arrows outside the flags keep any listener they had before.
            setPtzTouchListener(new PtzTouchListener());
        } else {
            ptzDirectionFlags = 0;
            if (leftArrow != null)
                leftArrow.setVisibility(View.GONE);
            if (topArrow != null)
                topArrow.setVisibility(View.GONE);
            if (rightArrow != null)
                rightArrow.setVisibility(View.GONE);
            if (bottomArrow != null)
                bottomArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Turns presses on an arrow into PTZ commands. When playView can still pan a zoomed frame in
     * that direction, it scrolls the frame instead of moving the camera.
     */
    private class PtzTouchListener implements OnTouchListener {
        /**
         * Owned by this listener, so cancelAll on release stops only the repeating moves this
         * listener started.
         */
        private TimerScheduler autoMoveTimer = new TimerScheduler();
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // On release or cancel: stop frame scrolling, queue a stop (direction 0)
                        // after 12 ms, which also drops queued moves, and cancel the repeating
                        // timer.
                        playView.cancelAutoScroll();
                        scheduleMove(0, 12);
                        autoMoveTimer.cancelAll();
                        v.setPressed(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While the finger moves, scrolling continues, or for non-doorbells
                        // another move is queued; doorbells rely on the single move sent at press
                        // time.
                        if (playView.checkNeedMove(toDirection(v.getId()))) {
                            playView.sendAutoScrollMsg(toDirection(v.getId()));
                        } else if (!isDoorbellDevice(deviceController.getCurrentDevice())) {
                            scheduleMove(toDirectionCode(v.getId()), INTERVAL_MRM);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        DeviceItem item = deviceController.getCurrentDevice();
                        if (playView.checkNeedMove(toDirection(v.getId()))) {
                            playView.sendAutoScrollMsg(toDirection(v.getId()));
                        } else {
                            // Types 7 and 14 get one move per press; other devices get a repeating
                            // timer that queues a move on each tick until release.
                            if (item.isOwned() || item.hasPermission("rotation")) {
                                DeviceItem item1 = deviceController.getCurrentDevice();
                                if (item1 != null && (item1.type() == 7 || item1.type() == 14)) {
                                    scheduleMove(toDirectionCode(v.getId()), INTERVAL_MRM);
                                } else {
                                    autoMoveTimer.scheduleRepeating(new TimerScheduler.TimerListener() {
                                        @Override
                                        public void onTimer(int id) {
                                            scheduleMove(toDirectionCode(v.getId()), INTERVAL_MRM);
                                        }
                                    }, INTERVAL_MRM, 300);
                                }
                            } else {
                                ResourceHelper.showShortToastRes(R.string.permission_not_granted);
                            }
                        }
                        // The pressed state is set by hand because this listener consumes the
                        // touch and the arrow's own press handling does not run.
                        v.setPressed(true);
                        break;
                }
            } catch (Exception e) {
            }
            // Always returns true, even after an exception, so the arrow keeps getting MOVE and UP
            // events for the gesture.
            return true;
        }
	}


    @Override
    public void onTimer(int timerID) {
    }

	/**
	 * Attaches the listener only to the arrows whose axis bit is set in ptzDirectionFlags.
	 */
	public void setPtzTouchListener(OnTouchListener listner) {
		if ((ptzDirectionFlags & 1) != 0) {
			leftArrow.setOnTouchListener(listner);
			rightArrow.setOnTouchListener(listner);
		}
		if ((ptzDirectionFlags & 2) != 0) {
			topArrow.setOnTouchListener(listner);
			bottomArrow.setOnTouchListener(listner);
		}
	}

	private boolean hasPtz() {
		return ptzDirectionFlags != 0;
	}

	/**
	 * Maps an arrow id to a scroll direction; any other id gives NULL.
	 */
	private AbsPlayView.Direction toDirection(int ptzResId) {
        AbsPlayView.Direction result = AbsPlayView.Direction.NULL;
		switch (ptzResId) {
			case R.id.iv_direction_left:
				result = AbsPlayView.Direction.LEFT;
				break;
			case R.id.iv_direction_top:
				result = AbsPlayView.Direction.UP;
				break;
			case R.id.iv_direction_right:
				result = AbsPlayView.Direction.RIGHT;
				break;
			case R.id.iv_direction_bottom:
				result = AbsPlayView.Direction.DOWN;
				break;
		}
		return result;
	}

	/**
	 * Left 1, right 2, top 3, bottom 4. Any other id gives 0, which scheduleMove treats as a stop.
	 */
	private int toDirectionCode(int ptzResId) {
		int result = 0;
		switch (ptzResId) {
			case R.id.iv_direction_left:
				result = 1;
				break;
			case R.id.iv_direction_top:
				result = 3;
				break;
			case R.id.iv_direction_right:
				result = 2;
				break;
			case R.id.iv_direction_bottom:
				result = 4;
				break;
		}
		return result;
	}

    /**
     * Leaves timeIndicatorText alone, unlike showPlayControls; the landscape 4096 branch hides it
     * separately.
     */
    private void hidePlayControls() {
        playIcon.setVisibility(View.GONE);
        audioIcon.setVisibility(View.GONE);
        enterFullscreenIcon.setVisibility(View.GONE);
    }

    private void showPlayControls() {
        playIcon.setVisibility(View.VISIBLE);
        audioIcon.setVisibility(View.VISIBLE);
        enterFullscreenIcon.setVisibility(View.VISIBLE);
        timeIndicatorText.setVisibility(View.VISIBLE);
    }

	/**
	 * Posts a ptzConfig command after delay ms and tracks it in pendingTasks. A stop (direction 0)
	 * first removes every queued move, so moves queued by a held arrow cannot run after release.
	 */
	protected void scheduleMove(final int direction, int delay) {
        // 停止时取消所有未执行的转动任务
        if ((direction == 0) && pendingTasks.size() > 0) {
            for (Runnable runnable : pendingTasks)
                handler.removeCallbacks(runnable);
            pendingTasks.clear();
        }

        Runnable ptzTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each task removes itself from the list when it runs, so pendingTasks holds
                    // only commands that have not run yet.
                    pendingTasks.remove(this);
                    player.ptzConfig(direction, 0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        pendingTasks.add(ptzTask);
		handler.postDelayed(ptzTask, delay);
	}

    /**
     * Posted but not yet run PTZ tasks; only scheduleMove adds to it or clears it.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * Sets the timer to exactly the elapsed seconds. With base 100, a timer at 25 and arg1 130,
     * newSeconds is 30, so 5 seconds are added.
     */
    private void updateRecordTime(Message msg) {
        if (recordTimeText.getVisibility() == View.VISIBLE) {
            if (recordTimer != null && recordBaseTime != -1) {
                int newSeconds = msg.arg1 - recordBaseTime;
                recordTimer.addSeconds(newSeconds - recordTimer.getSeconds());
                recordTimeText.setText(recordTimer.toString());
            }
        }
    }

    /**
     * arg1 is in seconds; multiplying by 1000L makes it a long first so the millisecond value
     * cannot overflow an int before formatting.
     */
    private void updateAbsoluteTime(Message msg) {
        if (absoluteTimeText.getVisibility() != View.VISIBLE) {
            absoluteTimeText.setVisibility(View.VISIBLE);
        }
        absoluteTimeText.setText(TimeUtil.formatTimeUtcMillis("yyyy-MM-dd HH:mm:ss", msg.arg1 * 1000L));
    }

    /**
     * The user must own the device or have "rotation" permission, type 1 is always excluded, and
     * types 2, 7 and 14 or extension flag 9 qualify.
     */
    public static boolean isPtzSupported(DeviceItem item) {
        return (item.isOwned() || item.hasPermission("rotation")) && item.type() != 1 && (
                item.type() == 2 || item.type() == 7 || item.type() == 14 ||
                        item.isExtendValid(9, false));
    }

    public static boolean isDoorbellDevice(DeviceItem item) {
        return item.type() == 7 || item.type() == 14;
    }

    /**
     * Hides the PTZ arrows only in portrait live play, and only while the controller is playing.
     */
    final TimerScheduler.TimerListener hideTimerCallback = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int timerId) {
            if (deviceController != null) {
                if (deviceController.isPlaying() && deviceController.isLivePlay() &&
                        context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    setItemsVisibility(0x2000, View.GONE);
            }
        }
    };

    /**
     * Flips the exit-fullscreen icon. The single-to-multi icon follows it only on single screen,
     * and in live PTZ play the arrows take the opposite state.
     */
    private void toggleExitFullscreen() {
        boolean showExitFullscreen = exitFullscreenIcon.getVisibility() == View.VISIBLE;
        exitFullscreenIcon.setVisibility(showExitFullscreen ? View.GONE : View.VISIBLE);
        singleToMultiIcon.setVisibility((singleScreen && !showExitFullscreen) ? View.VISIBLE : View.GONE);
        if (deviceController.isLivePlay() && hasPtz())
            setItemsVisibility(0x2000, showExitFullscreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides the overlay visibility a tap should request and sends it as message 4096. Nothing is
     * sent while the calling controller reports a non-zero call state.
     */
    private void toggleTalkTip() {
        if (CallingController.getInstance().getCallState() != 0)
            return;
        if (deviceController != null) {
            Message message = new Message();
            if (deviceController.is9x16Device()) {
                FragmentActivity activity = deviceController.getActivity();
                if (activity != null && activity instanceof PlaybackHost) {
                    // On 9x16 devices, a fullscreen host asks to hide and any other host asks to
                    // show.
                    message.what = ((PlaybackHost) activity).isFullscreen() ? View.GONE : View.VISIBLE;
                } else {
                    message.what = View.VISIBLE;
                }
            } else {
                if (ResourceHelper.isPortrait()) {
                    if (deviceController.isLivePlay() && hasPtz()) {
                        // In portrait live PTZ play the request flips the arrow container; for
                        // example, a visible container gives GONE. Other portrait cases always ask
                        // for VISIBLE.
                        message.what = directionContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                    } else {
                        message.what = View.VISIBLE;
                    }
                } else {
                    message.what = exitFullscreenIcon.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                }
            }
            playController.onMessage(4096, message);
        }
    }

    /**
     * Lays out the overlays for the new orientation. It sets default scaling, icon visibility,
     * auto-hide timers, the arrow margin, snapshot gravity and the talk tip's position.
     */
    private void setScreenState(boolean isPort) {
        Log.d("andy", "--------setScreenState-------------isPort:" + isPort);
        // Default scaling applies in landscape and for fullscreen-capable devices in portrait.
        playView.doseNeedDefaultScaled(deviceController.getCurrentDevice().isSupportFullScreenPlay() || !isPort);

        exitFullscreenIcon.setVisibility(isPort ? View.GONE : View.VISIBLE);

        if (deviceController.isCloudPlayType() ||
                deviceController.isPlaybackType() ||
                deviceController.isDevicePlayType())
            timeIndicatorText.setVisibility(isPort ? View.VISIBLE : View.GONE);

        singleToMultiIcon.setVisibility(
                (singleScreen && !isPort) ? View.VISIBLE : View.GONE); // landscape, single
        playView.setFullscreen(!isPort);

        // In portrait, live PTZ arrows hide after 2.5 s; in landscape they are hidden at once.
        if (deviceController.isLivePlay() && hasPtz()) {
            if (isPort) {
                deviceController.scheduleTimerTask(hideTimerCallback, hideDelayMs);
            } else
                setItemsVisibility(0x2000, View.GONE);
        }
        // Any pending icon auto-hide is dropped first, so only landscape gets a fresh 2.5 s hide
        // timer.
        handler.removeMessages(2);
        if (!isPort) {
            handler.sendEmptyMessageDelayed(2, hideDelayMs);
        }

        setBottomDirectionMargin(isPort);
        setIvSmallSnapGravity(isPort);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) talkTipText.getLayoutParams();

        if (isPort) {
            boolean isThreeRing = deviceController.getCurrentDevice().is180IpcCam();
            // Half the navigation bar height is added to the tip's bottom margin, plus a dimension
            // chosen by device kind: 9x16, 180-degree camera, single screen, or default.
            int navigationBarHeight = ResourceHelper.hasNavigationBar() ? ResourceHelper.getNavigationBarHeight() / 2 : 0;
            if (deviceController.is9x16Device()) {
                layoutParams.bottomMargin = navigationBarHeight + ResourceHelper.getAppResources().getDimensionPixelOffset(R.dimen.x72);
            } else if (isThreeRing) {
                layoutParams.bottomMargin = navigationBarHeight + ResourceHelper.getAppResources().getDimensionPixelOffset(R.dimen.angle_radius_margin);
            } else if (singleScreen) {
                layoutParams.bottomMargin = navigationBarHeight + ResourceHelper.getAppResources().getDimensionPixelOffset(R.dimen.x32);
            } else {
                layoutParams.bottomMargin = navigationBarHeight + ResourceHelper.getAppResources().getDimensionPixelOffset(R.dimen.x8);
            }
            // During call state 1 the tip stays invisible; otherwise it shows only when the
            // controller supports intercom.
            if (CallingController.getInstance().getCallState() == 1) {
                talkTipText.setVisibility(View.INVISIBLE);
            } else {
                talkTipText.setVisibility(deviceController.isSupportIntercom() ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            // In landscape the tip sits half the screen height above the bottom and starts
            // invisible.
            layoutParams.bottomMargin = DisplayUtils.getScreenHeight(getContext()) / 2;
            talkTipText.setVisibility(View.INVISIBLE);
        }
        talkTipText.setLayoutParams(layoutParams);
    }

    /**
     * Player mode 1 shows the device's own battery, mode 2 shows the battery of the passive device
     * whose channel_id equals cameraId, and any other mode hides the badge.
     */
    public void setBatteryInfo(int cameraId) {
        int playMode = deviceController.getPlayerMode();
        if (playMode == 1) {
            DeviceItem deviceItem = deviceController.getCurrentDevice();
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setChargingLevelAndStatus(deviceItem.getBatteryLevel(), deviceItem.isCharging());
            // The low-battery dialog shows when the level's value is at or above LOW's value, and
            // it can show again on every call.
            if (deviceItem.getBatteryLevel().value() >= BatteryLevel.LOW.value()) {
                DialogUtils.showMessageDialog(context, getResources().getString(R.string.tips_batter_low, deviceItem.getDeviceName()), R.string.ok);
            }
            batteryView.setBatteryLevel(deviceItem.battery_level);
        } else if (deviceController != null && deviceController.getPlayerMode() == 2) {
            batteryView.setVisibility(View.VISIBLE);
            AccessItem accessItem = null;
            if (deviceController.deviceItem.passive_device != null && deviceController.deviceItem.passive_device.size() > 0) {
                for (int index = 0; index < deviceController.deviceItem.passive_device.size(); index++) {
                    AccessItem candidate = deviceController.deviceItem.passive_device.get(index);
                    if (candidate.channel_id == cameraId) {
                        accessItem = candidate;
                        break;
                    }
                }
            }
            // With no matching passive device the badge is made visible but keeps its previous
            // state.
            if (accessItem != null) {
                batteryView.setChargingLevelAndStatus(BatteryLevel.valueOf(accessItem.battery_level), false);
                batteryView.setBatteryLevel(accessItem.battery_level);
                // For passive devices the dialog needs exactly LOW or EMPTY and an online parent
                // device.
                if ((accessItem.battery_level == BatteryLevel.LOW.value() || accessItem.battery_level == BatteryLevel.EMPTY.value()) && deviceController.getCurrentDevice().isOnline()) {
                    DialogUtils.showMessageDialog(context, getResources().getString(R.string.tips_batter_low, accessItem.device_name), R.string.ok);
                }
            }
        } else {
            batteryView.setVisibility(View.GONE);
        }
    }


	@Override
	public void onVisibilityChanged(int cameraId) {
        playView.resetScale();
        if (deviceController != null) {
        	playImageView.setImageBitmap(null);
        	setItemsVisibility(0x1000, View.VISIBLE);
            if (deviceController.getCurrentDevice().isDeviceon()) {
                ImageCache.showImage(playImageView,
                        deviceController.deviceItem,
                        cameraId);
            }
        	setDirection(deviceController.getCurrentDevice());
        }
        setBatteryInfo(cameraId);
	}

    private void refreshRecordTime() {
        // A SbellPlayer's record state is read from its sub player; any other player is read
        // directly.
        DevicePlayer player = this.player instanceof SbellPlayer ? ((SbellPlayer) this.player).getSubPlayer() : this.player;
        if (player != null) {
        	// When recording (state 3) starts, the base becomes the last play time. With
        	// lastPlayTime 200 and a later setPlayTime(215), the label reads 15 seconds.
        	if (player.getRecordState() == 3) {
                if (recordTimer == null)
        			recordTimer = new TimeOfDay();
        		if (recordBaseTime == -1)
        			recordBaseTime = lastPlayTime;
        		recordTimeText.setVisibility(View.VISIBLE);
        	} else {
            	recordTimeText.setText(R.string.txt_player_init_recording_time);
            	recordTimeText.setVisibility(View.GONE);
            	recordTimer = null;
                recordBaseTime = -1;
            }
        }
    }

    /**
     * Jumps the thumbnail (duration 0) so it covers the play image: it scales by the width ratio
     * and moves center to center. For example, 1080 over 270 gives scale 4; then
     * animateSnapFadeOut runs.
     */
    private void animateSnapToPlayView() {
        ViewPropertyAnimator.animate(smallSnapImage).cancel();
        float startSnapScale = ((float) playImageView.getWidth() / smallSnapImage.getWidth());
        int[] piLoc = new int[2];
        playImageView.getLocationOnScreen(piLoc);
        int[] sniLoc = new int[2];
        smallSnapImage.getLocationOnScreen(sniLoc);
        // The offset between the two top-left corners plus half the size difference lines up the
        // centers, which suits scaling around the view's center.
        int gapX = piLoc[0] - sniLoc[0]
                + (playImageView.getWidth() - smallSnapImage.getWidth()) / 2;
        int gapY = piLoc[1] - sniLoc[1]
                + (playImageView.getHeight() - smallSnapImage.getHeight()) / 2;
        ViewPropertyAnimator.animate(smallSnapImage).setDuration(0).scaleX(startSnapScale)
                .scaleY(startSnapScale).translationX(gapX).translationY(gapY)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateSnapFadeOut();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
        });
    }
    /**
     * Over one second, returns the thumbnail to its own size and place with an accelerating curve,
     * then hides it 1.5 s later through message 4.
     */
    private void animateSnapFadeOut() {
        ViewPropertyAnimator.animate(smallSnapImage).setDuration(1000).scaleX(1).scaleY(1)
                .translationX(0).translationY(0)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                handler.removeMessages(4);
                handler.sendEmptyMessageDelayed(4, 1500);
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
    }

    /**
     * In portrait the thumbnail sits at the top left (x60 top margin on 9x16 devices, x8
     * otherwise); in landscape it sits at the right with x24 top and x96 right margins.
     */
    private void setIvSmallSnapGravity(boolean isPort){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) smallSnapImage.getLayoutParams();
        if (isPort) {
            if (deviceController != null && deviceController.is9x16Device()) {
                layoutParams.gravity = Gravity.TOP;
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x60);
                layoutParams.rightMargin = 0;
            } else {
                layoutParams.gravity = Gravity.TOP;
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                layoutParams.rightMargin = 0;
            }
        }else{
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.leftMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
            layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x96);
        }
        smallSnapImage.setLayoutParams(layoutParams);
    }

    /**
     * msg.what is a bit field: 1 applies arg1 as visibility (portrait, or while talking), 2 sets
     * non-empty text from obj, 4 forces visible, and 8 hides in landscape. Bit 8 runs last, so it
     * wins over 4.
     */
    public void updateTalkTip(Message msg){
        if ((msg.what & 1) != 0) {
            if(ResourceHelper.isPortrait() || player.getTalkState() != 0){
                talkTipText.setVisibility(msg.arg1);
            } else{
                talkTipText.setVisibility(View.INVISIBLE);
            }
        }
        if ((msg.what & 2) != 0) {
            String str = (String) msg.obj;
            if (!TextUtils.isEmpty(str)) {
                talkTipText.setText(str);
            }
        }
        if ((msg.what & 4) != 0) {
            talkTipText.setVisibility(View.VISIBLE);
        }
        if ((msg.what & 8) != 0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                talkTipText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Repeated values and -1 are ignored. If play time goes back before the base, the base moves
     * back too: base 100 and a seek to 80 make the base 80, so elapsed time is never negative.
     */
    public void setPlayTime(int playTime) {
        if (lastPlayTime != playTime && playTime != -1) {
            Message timeMsg = handler.obtainMessage(5);
            timeMsg.arg1 = playTime;
            lastPlayTime = playTime;
            if (timeMsg.arg1 < recordBaseTime)
                recordBaseTime = timeMsg.arg1;
            handler.sendMessage(timeMsg);
        }
    }

    /**
     * playTime is in seconds; the label is updated through handler message 6.
     */
    public void requestAbsoluteTime(int playTime) {
        Message timeMsg = handler.obtainMessage(6);
        timeMsg.arg1 = playTime;
        handler.sendMessage(timeMsg);
    }

    public void hideAbsoluteTime() {
        if (absoluteTimeText != null)
            absoluteTimeText.setVisibility(View.GONE);
    }

    /**
     * Routes touches on the selection frame through a GestureDetector. A double tap calls the
     * listener, and a single tap toggles overlays only when tapToToggle or singleScreen is set.
     */
    public void setFlSelectedViewDoubleTapListener(final DoubleTapListener listener) {
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.onDoubleTap();
                return true;
            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (tapToToggle || singleScreen) {
                    toggleTalkTip();
                    return true;
                }
                return false;
            }
        });
        selectedFrame.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Affects the single-to-multi icon in landscape, the talk tip margin in portrait, and
     * single-tap handling on the selection frame.
     */
    public void setSingleScreen(boolean singleScreen, SingleToMultiListener listener) {
        this.singleScreen = singleScreen;
        this.singleToMultiListener = listener;
    }

    private void setBottomDirectionMargin(boolean isPort) {
        if (bottomArrow != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomArrow.getLayoutParams();
            // The bottom arrow is raised by x48 in portrait and sits at the edge in landscape.
            layoutParams.bottomMargin = isPort ? getResources().getDimensionPixelSize(R.dimen.x48) : 0;
            bottomArrow.setLayoutParams(layoutParams);
        }
    }

    /**
     * Runs on the main thread; event 405 carries a preformatted time string in obj for the time
     * indicator, and other events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBus(EventMessage eventMsg) {
        if (eventMsg != null) {
            switch (eventMsg.what) {
                case 405: {
                    String utcTime = (String) eventMsg.obj;
                    timeIndicatorText.setText(utcTime);
                    break;
                }
            }
        }
    }

    /**
     * Pairs with the registration in the constructor; after this the view no longer receives time
     * indicator updates.
     */
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }
}

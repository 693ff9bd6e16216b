/*
 * Shows a device's live or recorded video in a YuvPlayView over a snapshot image, and overlays PTZ
 * direction arrows, record and absolute time labels, a battery icon, an intercom tip and a hang-up
 * button. A PlayerFragment drives it through PlayerStatusListener callbacks. onPlaybackSetup must
 * run first, because it stores the presenter, player and message listener that most other methods
 * dereference. Arrow presses and drags on the video become ptzConfig commands, which
 * scheduleAction posts on the view's Handler and tracks in pendingTasks so that a stop command can
 * drop queued moves. The same Handler also runs timed UI work: hiding controls, the snapshot
 * fly-in and fade-out, and time label updates. ptzMode is set by setDirection from the device type
 * and the user's rights, and it decides which arrow pairs the show, enable and touch methods act
 * on.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.cydedex.manager.ImageCache;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.BatteryStatusImageView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.util.ArrayList;

public class SimpleCameraPlayView extends FrameLayout implements View.OnClickListener, PlayerStatusListener {
	
	/**
	 * Codes for the Handler built in the constructor; each code routes to one UI step or PTZ step.
	 */
	private static final int MSG_AUTO_SCROLL = 1;
	private static final int MSG_HIDE_CONTROLS = 2;
	private static final int MSG_SMALL_SNAP_FADE_IN = 3;
	private static final int MSG_SMALL_SNAP_FADE_OUT = 4;
	private static final int MSG_RECORD_TIME = 5;
	private static final int MSG_ABSOLUTE_TIME = 6;

	/**
	 * Milliseconds before the arrows or landscape controls hide; STATUS_INITIAL waits this plus
	 * 1000 ms, so 3500 ms.
	 */
	private final int autoHideDelay = 2500;

	private Context context;
	private YuvPlayView yuvPlayView;
	private SimpleDraweeView playImage;

	private ImageView exitFullscreenButton;
	private ImageView multiScreenButton;
	private TextView recordTimeText;
	private TextView absoluteTimeText;
	private BatteryStatusImageView batteryView;
	private View directionContainer;
	private View directionLeft;
	private View directionTop;
	private View directionRight;
	private View directionBottom;
	private SimpleDraweeView smallSnapImage;
	private TextView talkTipText;
	private ImageView hangUpButton;

	private MediaItem selectedMedia;
	private TimeOfDay recordTimer;
	/**
	 * Value of recordTime when recording was first seen as active; -1 means unset, and
	 * updateRecordTime then does nothing. The elapsed time shown is the incoming time minus this
	 * offset.
	 */
	private int recordOffset = -1;
	/**
	 * Last time value accepted by setRecordTime; it stays -1 until the first non -1 value arrives.
	 */
	private int recordTime = -1;

	private PlayerFragment presenter;
	private DevicePlayer devicePlayer;
	private PlayerMessageListener playViewCallback;
	private SingleScreenListener singleScreenListener;

	private Handler handler;
	/**
	 * Runnables queued by scheduleAction that have not run yet. Each one removes itself when it
	 * runs, and an action 0 call cancels and clears all that remain.
	 */
	private ArrayList<Runnable> pendingTasks;
	/**
	 * Bit mask of arrow pairs: the horizontal bit is left/right and the vertical bit is
	 * top/bottom, so 3 means all four arrows.
	 */
	private int ptzMode = PTZ_MODE_NONE;
	private static final int PTZ_MODE_NONE = 0;
	private static final int PTZ_MODE_HORIZONTAL = 1;
	private static final int PTZ_MODE_VERTICAL = 1 << 1;

	private boolean singleScreen = false;
	private boolean isDisabled = false;
	/**
	 * Default 16:9 width-to-height ratio, used unless styleable index 0 overrides it;
	 * setScreenState later replaces it.
	 */
	private float aspectRatio = 1.7777778f;
	private AbsPlayView.ScaleType scaleType = AbsPlayView.ScaleType.FIT_XY;
	private View selectedFrame;
	/**
	 * Once set, player message 512 no longer shows the small snapshot.
	 */
	private boolean hasClickListener = false;

	public interface SingleScreenListener {
		void onMultiScreenClick();
	}

	public interface DoubleTapListener {
		void onDoubleTap();
	}

	public SimpleCameraPlayView(Context context) {
		this(context, null);
	}

	public SimpleCameraPlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public SimpleCameraPlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The no-argument Handler binds to the constructing thread's Looper, so every PTZ runnable
		// and UI message below runs there, one at a time and in posting order.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_AUTO_SCROLL:
						// Sends stop (action 0) after 10 ms, which also cancels queued move
						// commands. A drag on the video therefore moves the camera only until the
						// 266 or 800 ms delay set in onPlaybackSetup runs out.
						scheduleAction(0, 10);
						break;
					case MSG_HIDE_CONTROLS:
						Logger.trace();
						toggleControls();
						break;
					case MSG_SMALL_SNAP_FADE_IN:
						animateSmallSnapToMain();
						break;
					case MSG_SMALL_SNAP_FADE_OUT:
						smallSnapImage.setVisibility(View.GONE);
						break;
					case MSG_RECORD_TIME:
						updateRecordTime(msg);
						break;
					case MSG_ABSOLUTE_TIME:
						updateAbsoluteTime(msg);
						break;
				}
			}
		};

		pendingTasks = new ArrayList<Runnable>();

		// Index 0 holds the ratio and index 2 holds a ScaleType ordinal; an ordinal outside the
		// enum throws ArrayIndexOutOfBoundsException. The array is recycled once both values are
		// read.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CameraPlayView);
		aspectRatio = array.getFloat(0, aspectRatio);

		int scaleTypOindex = array.getInt(2, scaleType.ordinal());
		scaleType = AbsPlayView.ScaleType.values()[scaleTypOindex];
		array.recycle();

		this.context = context;

		// Must come before every findViewById below, since they look up views from this inflated
		// layout.
		View.inflate(context, R.layout.media_view_camera_play_simple, this);
		yuvPlayView = (YuvPlayView) findViewById(R.id.yuv_play_view);
		playImage = (SimpleDraweeView) findViewById(R.id.yuv_play_image);

		exitFullscreenButton = (ImageView) findViewById(R.id.iv_exit_fullscreen);
		multiScreenButton = (ImageView) findViewById(R.id.iv_multi_screen);
		recordTimeText = (TextView) findViewById(R.id.tv_record_time);
		absoluteTimeText = (TextView) findViewById(R.id.tv_absolute_time);
		batteryView = (BatteryStatusImageView) findViewById(R.id.iv_battery_level);
		directionContainer = findViewById(R.id.fl_direction_container);
		directionLeft = findViewById(R.id.iv_direction_left);
		directionTop = findViewById(R.id.iv_direction_top);
		directionRight = findViewById(R.id.iv_direction_right);
		directionBottom = findViewById(R.id.iv_direction_bottom);
		smallSnapImage = (SimpleDraweeView) findViewById(R.id.iv_small_snap_image);
		talkTipText = (TextView) findViewById(R.id.tv_talk_tip);
		hangUpButton = (ImageView) findViewById(R.id.iv_calling_hang_up);
		selectedFrame = findViewById(R.id.fl_selected);

		yuvPlayView.setOnClickListener(this);
		playImage.setOnClickListener(this);
		exitFullscreenButton.setOnClickListener(this);
		multiScreenButton.setOnClickListener(this);
		smallSnapImage.setOnClickListener(this);
		hangUpButton.setOnClickListener(this);

		// Applies the attribute values at once; setScreenState sets the ratio again and forces
		// FIT_XY.
		yuvPlayView.setViewRatio(aspectRatio);
		yuvPlayView.setScaleType(scaleType);

	}

	@Override
	public void onPlaybackSetup(PlayerFragment presenter, DevicePlayer player, PlayerMessageListener listener) {
		this.presenter = presenter;
		this.devicePlayer = player;
		this.playViewCallback = listener;

		final DeviceItem deviceItem = presenter.getCurrentDevice();
		setDirection(deviceItem);
		// Types 7 and 14 (isSimplePtz) get the drag listener even when isPtzSupported returns
		// false.
		if (yuvPlayView != null && (isSimplePtz(deviceItem) || isPtzSupported(deviceItem))) {
			yuvPlayView.setPlayViewMoveListener(new AbsPlayView.PlayViewMoveListener() {

				@Override
				public void canMoveFrame(float x, float y, boolean isSimpleDevice) {
					// Checked on every drag: without the owner flag (1) or the rotation
					// permission, the user sees a toast and no command is sent.
					if (deviceItem.is_owner != 1 && !deviceItem.hasPermission("rotation")) {
						ResourceHelper.showShortToastRes(R.string.permission_not_granted);
						return;
					}
					// Simple devices use the vertical drag sign to choose action 3 or 4, the
					// indices directionIndexFromId gives top and bottom. Other devices use the
					// horizontal sign to choose 1 (left) or 2 (right).
					if (isSimpleDevice) {
						scheduleAction((y > 0) ? 3 : 4, 6);
						handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 266);
					} else {
						scheduleAction((x > 0) ? 1 : 2, 6);
						handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 800);
					}
				}
			});
		}
		// Tells the play view whether this device supports full-screen play, which decides its
		// default scaling.
		yuvPlayView.doseNeedDefaultScaled(presenter.getCurrentDevice().isSupportFullScreenPlay());
		ImageCache imageCache = ImageCache.getInstance();
		// The main placeholder and the small snapshot both start with the cached image for the
		// current channel.
		imageCache.showDeviceImage(playImage, presenter.deviceItem, presenter.channelIndex);
		imageCache.showDeviceImage(smallSnapImage, presenter.deviceItem, presenter.channelIndex);
		// Setup assumes portrait; onScreenConfigChanged moves the snapshot when orientation
		// changes.
		setIvSmallSnapGravity(true);
	}

	/**
	 * Group bit 0x1000 (4096) is the placeholder image and 0x2000 (8192) is the arrow group. The
	 * arrow container shows only during live play when talk state is neither 1 nor 3; otherwise it
	 * is hidden whatever visibility was asked. Only the pairs set in ptzMode change. For example,
	 * with ptzMode 1 and a request for 8192 VISIBLE, left and right show while top and bottom keep
	 * their state.
	 */
	public void setItemsVisibility(int group, int visibility) {
		if ((group & 0x1000) != 0) {
			playImage.setVisibility(visibility);
		}
		if ((group & 0x2000) != 0) {
			if (devicePlayer.isLive() && devicePlayer.getTalkState() != 1 && devicePlayer.getTalkState() != 3) {
				directionContainer.setVisibility(VISIBLE);
				if ((ptzMode & PTZ_MODE_HORIZONTAL) != 0) {
					directionLeft.setVisibility(visibility);
					directionRight.setVisibility(visibility);
				}
				if ((ptzMode & PTZ_MODE_VERTICAL) != 0) {
					directionTop.setVisibility(visibility);
					directionBottom.setVisibility(visibility);
				}
			} else {
				directionContainer.setVisibility(GONE);
			}
		}
	}

	/**
	 * Only the arrow bit 0x2000 has an effect, and only on the pairs set in ptzMode.
	 */
	public void setItemsEnable(int group, boolean enabled) {
		if ((group & 0x2000) != 0) {
			if ((ptzMode & PTZ_MODE_HORIZONTAL) != 0) {
				directionLeft.setEnabled(enabled);
				directionRight.setEnabled(enabled);
			}
			if ((ptzMode & PTZ_MODE_VERTICAL) != 0) {
				directionTop.setEnabled(enabled);
				directionBottom.setEnabled(enabled);
			}
		}
	}

	public void setItemsSelected(int group, boolean selected) {

	}

	public void setItemsImageRes(int group, int resId) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.yuv_play_view:
			case R.id.yuv_play_image:
				toggleControls();
				break;
			case R.id.iv_exit_fullscreen:
				presenter.toggleOrientationLock();
				break;
			case R.id.iv_small_snap_image:
				if (selectedMedia != null) {
					MediaBrowseActivity.startSingle(context, selectedMedia, 0);
				}
				break;
			case R.id.iv_calling_hang_up:
				CallingController ctl = CallingController.getInstance();
				if (ctl != null && ctl.getCallState() == 2) {
					ctl.hangUp();
				}
				break;
			case R.id.iv_multi_screen:
				if (singleScreenListener != null) {
					singleScreenListener.onMultiScreenClick();
				}
				break;
		}
	}

	@Override
	public void onStatusUpdate(PlayerStatus status) {
		switch (status) {
			case STATUS_INITIAL:
				setItemsEnable(8192, false);
				if (hasPtzControls()) {
					setItemsVisibility(8192, VISIBLE);
					presenter.scheduleTimerTask(autoHideListener, autoHideDelay + 1000);
				}
				break;
			case STATUS_OFFLINE:
			case STATUS_CAMERA_OFF:
			case STATUS_CONNECTED_TIME_OUT:
			case STATUS_CONNECTION_BROKEN:
			case STATUS_PERMISSION_LIMITED:
				setItemsEnable(8192, false);
				if (devicePlayer.getRecordState() == 3) {
					devicePlayer.stopRecord();
				}
				break;
			case STATUS_START_PLAY:
				setItemsEnable(8192, false);
				break;
			case STATUS_DO_PLAYING:
				setItemsVisibility(4096, GONE);
				setItemsEnable(8192, true);
				refreshRecordState();
				break;
			case STATUS_STOP_PLAYING:
				setItemsEnable(8192, false);
				refreshRecordState();
				break;

			default:
				break;
		}
	}

	@Override
	public void onStatusCode(int status) {
		switch (status) {
			case 0:
				talkTipText.setVisibility(GONE);
				hangUpButton.setVisibility(GONE);
				yuvPlayView.setScaleEnabled(true);
				break;
			case 1:
				talkTipText.setVisibility(GONE);
				hangUpButton.setVisibility(GONE);
				yuvPlayView.setScaleEnabled(false);
				break;
			case 2:
				talkTipText.setVisibility(GONE);
				hangUpButton.setVisibility(VISIBLE);
				yuvPlayView.setScaleEnabled(false);
				break;
			case 3:
				hangUpButton.setVisibility(GONE);
				yuvPlayView.setScaleEnabled(false);
				break;
			case 4:
				talkTipText.setVisibility(GONE);
				hangUpButton.setVisibility(GONE);
				yuvPlayView.setScaleEnabled(false);
				break;
			case 5:
				hangUpButton.setVisibility(GONE);
				yuvPlayView.setScaleEnabled(false);
				break;
			default:
				break;
		}
	}

	@Override
	public void onScreenConfigChanged(Configuration config) {
		setScreenState(config.orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	public void onPlayerChanged(DevicePlayer player) {
		this.devicePlayer = player;
	}

	@Override
	public void onDeviceChanged(DeviceItem device) {
	}

	@Override
	public void onStart() {
		if (yuvPlayView != null) {
			yuvPlayView.releaseSensor();
		}
	}

	@Override
	public void onPlayerMessage(int what, Message msg) {
		switch (what) {
			case 512:
				if (hasClickListener) {
					return;
				}
				// falls through: show the snapshot
			case 1024:
				smallSnapImage.setVisibility(VISIBLE);
				selectedMedia = (MediaItem) msg.obj;
				ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(selectedMedia.mPicture), smallSnapImage);

				// Drops any queued fly-in first, so each message starts exactly one animation.
				handler.removeMessages(MSG_SMALL_SNAP_FADE_IN);
				handler.sendEmptyMessage(MSG_SMALL_SNAP_FADE_IN);
				break;
			case 33554432:
				Logger.trace();
				if (devicePlayer.getRecordState() == 3) {
					devicePlayer.stopRecord();
				}
				break;
		}

	}

	@Override
	public void onComplete(int event, boolean result, String info) {
		switch (event) {
			case 13:
				if (result) {
					refreshRecordState();
				}
				break;
			case 14:
				refreshRecordState();
				break;
			case 17:
				if (!result) {
					recordTimeText.setText(R.string.txt_player_init_recording_time);
					recordTimeText.setVisibility(GONE);
					recordTimer = null;
					recordOffset = -1;
				}
				break;
		}
	}

	@Override
	public void onMessage(int type, String message) {
		switch (type) {
			case 1:
				refreshRecordState();
				break;
			case 2:
				refreshRecordState();
				break;
			case 3:
				refreshRecordState();
				break;
		}
	}

	@Override
	public void onProgress(int sub, int progress) {
	}

	public AbsPlayView getPlayView() {
		return yuvPlayView;
	}

	public void setDirection(DeviceItem data) {
		// Calls data.type() first, so a null device throws here before any arrow changes.
		Logger.debug("item.type() = " + data.type() + " -- isSupportPtz(item) = " + isPtzSupported(data));
		if (isPtzSupported(data)) {
			// Simple types 7 and 14 get left/right only; other PTZ devices get all four arrows. A
			// new PtzTouchListener, with its own scheduler, replaces the one from any earlier
			// call.
			if (isSimplePtz(data)) {
				ptzMode = PTZ_MODE_HORIZONTAL;
				directionTop.setVisibility(View.GONE);
				directionBottom.setVisibility(View.GONE);
				directionLeft.setVisibility(View.VISIBLE);
				directionRight.setVisibility(View.VISIBLE);
			} else {
				ptzMode = PTZ_MODE_HORIZONTAL | PTZ_MODE_VERTICAL;
				directionLeft.setVisibility(View.VISIBLE);
				directionTop.setVisibility(View.VISIBLE);
				directionRight.setVisibility(View.VISIBLE);
				directionBottom.setVisibility(View.VISIBLE);
			}

			setPtzTouchListener(new PtzTouchListener());
		} else {
			// Without PTZ the mode is 0, so hasPtzControls is false and the show, enable and touch
			// methods skip every arrow.
			ptzMode = PTZ_MODE_NONE;
			if (directionLeft != null)
				directionLeft.setVisibility(GONE);
			if (directionTop != null)
				directionTop.setVisibility(GONE);
			if (directionRight != null)
				directionRight.setVisibility(GONE);
			if (directionBottom != null)
				directionBottom.setVisibility(GONE);
		}
	}

	private boolean hasPtzControls() {
		return ptzMode != PTZ_MODE_NONE;
	}

	/**
	 * Reads ptzMode, so it must run after ptzMode is set; pairs outside the mode keep their old
	 * listener.
	 */
	public void setPtzTouchListener(OnTouchListener listener) {
		if ((ptzMode & PTZ_MODE_HORIZONTAL) != 0) {
			directionLeft.setOnTouchListener(listener);
			directionRight.setOnTouchListener(listener);
		}
		if ((ptzMode & PTZ_MODE_VERTICAL) != 0) {
			directionTop.setOnTouchListener(listener);
			directionBottom.setOnTouchListener(listener);
		}
	}

	/**
	 * Maps arrow ids to the play view's Direction; any other id gives NULL.
	 */
	private AbsPlayView.Direction directionFromId(int id) {
		AbsPlayView.Direction dir = AbsPlayView.Direction.NULL;
		switch (id) {
			case R.id.iv_direction_left:
				dir = AbsPlayView.Direction.LEFT;
				break;
			case R.id.iv_direction_top:
				dir = AbsPlayView.Direction.UP;
				break;
			case R.id.iv_direction_right:
				dir = AbsPlayView.Direction.RIGHT;
				break;
			case R.id.iv_direction_bottom:
				dir = AbsPlayView.Direction.DOWN;
				break;
		}
		return dir;
	}

	/**
	 * PTZ command indices: left 1, right 2, top 3, bottom 4. Any other id gives 0, which
	 * scheduleAction treats as stop and uses to cancel queued moves.
	 */
	private int directionIndexFromId(int id) {
		int index = 0;
		switch (id) {
			case R.id.iv_direction_left:
				index = 1;
				break;
			case R.id.iv_direction_top:
				index = 3;
				break;
			case R.id.iv_direction_right:
				index = 2;
				break;
			case R.id.iv_direction_bottom:
				index = 4;
				break;
		}
		return index;
	}

	/**
	 * Turns presses on an arrow into PTZ commands; its scheduler repeats commands while a
	 * non-simple device's arrow is held.
	 */
	private class PtzTouchListener implements OnTouchListener {

		private TimerScheduler scheduler = new TimerScheduler();

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			try {
				switch (event.getAction()) {
					// Release or cancel stops the play view's own scroll, sends stop after 12 ms
					// and cancels the repeat.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						yuvPlayView.cancelAutoScroll();
						scheduleAction(0, 12);
						scheduler.cancelAll();
						v.setPressed(false);
						break;
					case MotionEvent.ACTION_DOWN: {
						DeviceItem deviceItem = presenter.getCurrentDevice();
						// When checkNeedMove allows it, the play view handles the press itself
						// through sendAutoScrollMsg and no camera command is sent.
						if (yuvPlayView.checkNeedMove(directionFromId(v.getId()))) {
							yuvPlayView.sendAutoScrollMsg(directionFromId(v.getId()));
						}
						else if (!deviceItem.isOwned() && !deviceItem.hasPermission("rotation")) {
							ResourceHelper.showShortToastRes(R.string.permission_not_granted);
						} 
						else {
							DeviceItem device = null;
							device = presenter.getCurrentDevice();
							if (device != null) {
								// Types 7 and 14 get a single command 6 ms out. Other devices, and
								// the case with no current device, get a repeating scheduler task
								// that sends the same command until release cancels it.
								if (device.type() == 7 || device.type() == 14) {
									scheduleAction(directionIndexFromId(v.getId()), 6);
								} else {
									scheduler.scheduleRepeating(new TimerScheduler.TimerListener() {

										@Override
										public void onTimer(int delay) {
											scheduleAction(directionIndexFromId(v.getId()), 6);
										}
									}, 6, 300);
								}
							} else {
								scheduler.scheduleRepeating(new TimerScheduler.TimerListener() {

									@Override
									public void onTimer(int delay) {
										scheduleAction(directionIndexFromId(v.getId()), 6);
									}
								}, 6, 300);
							}
						}
						// The arrow shows pressed even when permission was refused; release clears
						// it.
						v.setPressed(true);
						break;
					}
					case MotionEvent.ACTION_MOVE:
						if (yuvPlayView.checkNeedMove(directionFromId(v.getId()))) {
							yuvPlayView.sendAutoScrollMsg(directionFromId(v.getId()));
						} else if (!CameraPlayView.isDoorbellDevice(presenter.getCurrentDevice())) {
							// Each move event queues another command 6 ms out, except for types
							// 7 and 14, which move one step per press.
							scheduleAction(directionIndexFromId(v.getId()), 6);
						}
						break;
				}
			} catch (Exception e) {
			}
			return true;
		}

	}

	/**
	 * Action 0 is stop: it cancels every still-queued command before queuing itself, so no earlier
	 * move runs after it. For example, pressing left on type 7 posts action 1 at 6 ms, and
	 * releasing posts action 0 at 12 ms, cancelling action 1 if it has not run yet.
	 */
	protected void scheduleAction(final int action, final int delay) {
		if (action == 0 && pendingTasks.size() > 0) {
			for (Runnable task : pendingTasks) {
				handler.removeCallbacks(task);
			}
			pendingTasks.clear();
		}
		Runnable worker = new Runnable() {

			@Override
			public void run() {
				try {
					// Removes itself before calling ptzConfig, so pendingTasks holds only commands
					// that have not run; a failed call is printed and dropped.
					pendingTasks.remove(this);
					devicePlayer.ptzConfig(action, 0, 0, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		pendingTasks.add(worker);
		handler.postDelayed(worker, delay);
	}

	/**
	 * Runs only while recording is tracked. seconds = arg1 - recordOffset, and adding the gap from
	 * the timer's current value sets the timer to it. With offset 100 and arg1 145 the target is
	 * 45, so a timer at 40 gets +5.
	 */
	private void updateRecordTime(Message msg) {
		if (recordTimer != null && recordOffset != -1) {
			int seconds = msg.arg1 - recordOffset;
			recordTimer.addSeconds(seconds - recordTimer.getSeconds());
			recordTimeText.setText(recordTimer.toString());
		}
	}

	/**
	 * Shows the label on first use. arg1 holds seconds; multiplying by 1000L gives milliseconds in
	 * long arithmetic and avoids int overflow.
	 */
	private void updateAbsoluteTime(Message msg) {
		if (absoluteTimeText.getVisibility() != View.VISIBLE) {
			absoluteTimeText.setVisibility(View.VISIBLE);
		}

		String time = TimeUtil.formatTimeUtcMillis("yyyy-MM-dd HH:mm:ss", msg.arg1 * 1000L);
		absoluteTimeText.setText(time);
	}

	/**
	 * Requires ownership or the rotation permission. Type 1 never qualifies, and types 2, 7 and 14
	 * always do. Other types depend on extended flag 9, which defaults to false.
	 */
	public static boolean isPtzSupported(final DeviceItem item) {
		boolean ptz = false;
		if (item.isOwned() || item.hasPermission("rotation")) {
			switch (item.type()) {
				case 1:
					break;

				case 2:
				case 7:
				case 14:
					ptz = true;
					break;

				default:
					ptz = item.isExtendValid(9, false);
					break;
			}
		}
		return ptz;

	}

	/**
	 * True only for types 7 and 14, which move one step per press and only on the horizontal pair.
	 */
	public static boolean isSimplePtz(final DeviceItem item) {
		boolean simple = false;
		switch (item.type()) {
			case 7:
			case 14:
				simple = true;
				break;
			default:
				simple = false;
		}
		return simple;
	}

	/**
	 * Cancels the pending hide message and the auto-hide timer, then reports event 4096 to the
	 * listener. In landscape the arrows follow the exit-fullscreen button's visibility, and then
	 * that button and the multi-screen button hide. In portrait live play the arrows flip: they
	 * show when both left and top are hidden.
	 */
	private void toggleControls() {
		handler.removeMessages(MSG_HIDE_CONTROLS);
		presenter.removeTimerTask(autoHideListener);
		playViewCallback.onEvent(4096);
		boolean isLandScape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandScape) {
			Logger.trace();
			boolean ptzVisible = exitFullscreenButton.getVisibility() == View.VISIBLE;
			setItemsVisibility(8192, ptzVisible ? VISIBLE : GONE);
			exitFullscreenButton.setVisibility(GONE);
			multiScreenButton.setVisibility(GONE);
		} else if (presenter.isLivePlay()) {
			boolean ptzVisible = (directionLeft.getVisibility() == VISIBLE) || (directionTop.getVisibility() == View.VISIBLE);
			setItemsVisibility(8192, ptzVisible ? GONE : VISIBLE);
		}
	}

	/**
	 * Portrait uses 16:9. Landscape uses the display's width over height, so 2340x1080 gives about
	 * 2.17. In portrait with live PTZ the arrows hide after 2500 ms; in landscape they hide at
	 * once and MSG_HIDE_CONTROLS toggles controls after 2500 ms.
	 */
	public void setScreenState(boolean isPortrait) {
		Logger.trace();
		exitFullscreenButton.setVisibility(GONE);
		multiScreenButton.setVisibility(GONE);
		if (isPortrait) {
			aspectRatio = 1.7777778f;
			yuvPlayView.setViewRatio(aspectRatio);
			playImage.setAspectRatio(aspectRatio);
		} else {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			aspectRatio = dm.widthPixels * 1.0f / dm.heightPixels;
			yuvPlayView.setViewRatio(aspectRatio);
			playImage.setAspectRatio(aspectRatio);
		}
		yuvPlayView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
		yuvPlayView.setIsInMultiScreen(!isPortrait);
		yuvPlayView.setFullscreen(!isPortrait);
		if (presenter.isLivePlay() && hasPtzControls()) {
			if (isPortrait) {
				presenter.scheduleTimerTask(autoHideListener, autoHideDelay);
			} else {
				setItemsVisibility(8192, GONE);
			}
		}
		if (!isPortrait) {
			Logger.trace();
			handler.removeMessages(MSG_HIDE_CONTROLS);
			handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, autoHideDelay);
		}
		setIvSmallSnapGravity(isPortrait);
		// The talk tip shows only in portrait, when intercom is supported and call state is not 1.
		// INVISIBLE keeps its layout space.
		if (isPortrait) {
			if (CallingController.getInstance().getCallState() == 1) {
				talkTipText.setVisibility(INVISIBLE);
			} else {
				talkTipText.setVisibility(presenter.isSupportIntercom() ? VISIBLE : INVISIBLE);
			}
		} else {
			talkTipText.setVisibility(INVISIBLE);
		}

	}

	/**
	 * Mode 1 uses the current device's level and charging state. Mode 2 reads the passive device
	 * at channel, so a channel outside that list throws. Other modes hide the icon. A low level
	 * opens a dialog on every call, in mode 2 only while the device is online.
	 */
	public void setBatteryInfo(int channel) {
		if (presenter.getPlayerMode() == 1) {
			DeviceItem item = presenter.getCurrentDevice();
			batteryView.setVisibility(View.VISIBLE);
			batteryView.setChargingLevelAndStatus(item.getBatteryLevel(), item.isCharging());
			if (item.getBatteryLevel() == BatteryLevel.LOW) {
				DialogUtils.showMessageDialog(context, getResources().getString(R.string.tips_batter_low, item.getDeviceName()), R.string.ok);
			}
			batteryView.setBatteryLevel(item.battery_level);
		} else if (presenter.getPlayerMode() == 2) {
			batteryView.setVisibility(View.VISIBLE);
			AccessItem item = presenter.deviceItem.passive_device.get(channel);
			batteryView.setBatteryLevel(item.battery_level);
			batteryView.setChargingLevelAndStatus(BatteryLevel.valueOf(item.battery_level), false);
			if ((item.battery_level == BatteryLevel.LOW.value()) && (presenter.getCurrentDevice().isOnline())) {
				DialogUtils.showMessageDialog(context, getResources().getString(R.string.tips_batter_low, item.device_name), R.string.ok);
			}
		} else {
			batteryView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onVisibilityChanged(int currentItem) {
		yuvPlayView.resetScale();
		playImage.setVisibility(VISIBLE);
		ImageCache.getInstance().showDeviceImage(playImage, presenter.deviceItem, currentItem);
		setDirection(presenter.getCurrentDevice());
		setBatteryInfo(currentItem);

	}

	private void refreshRecordState() {
		DevicePlayer player = null;
		// For an SbellPlayer the record state comes from its sub player; a null player leaves the
		// label unchanged.
		if (devicePlayer instanceof SbellPlayer) {
			player = ((SbellPlayer) devicePlayer).getSubPlayer();
		} else {
			player = devicePlayer;
		}
		if (player != null) {
			// Record state 3 means recording. The offset is fixed once, from the last recordTime;
			// if no time has arrived yet it stays -1 and updateRecordTime waits for a later
			// refresh.
			if (player.getRecordState() == 3) {
				if (recordTimer == null) {
					recordTimer = new TimeOfDay();
				}
				if (recordOffset == -1) {
					recordOffset = recordTime;
				}
				recordTimeText.setVisibility(VISIBLE);
			} else {
				recordTimeText.setText(R.string.txt_player_init_recording_time);
				recordTimeText.setVisibility(GONE);
				recordTimer = null;
				recordOffset = -1;
			}
		}
	}

	private void animateSmallSnapToMain() {
		com.nineoldandroids.view.ViewPropertyAnimator.animate(smallSnapImage).cancel();
		// Scale that makes the snapshot as wide as the main image; 1080 over 270 gives 4.
		float scale = (float) playImage.getWidth() / smallSnapImage.getWidth();
		int[] mainLocation = new int[2];
		playImage.getLocationOnScreen(mainLocation);
		int[] snapLocation = new int[2];
		smallSnapImage.getLocationOnScreen(snapLocation);
		// offset that centres the snapshot over the main image
		int offsetX = mainLocation[0] - snapLocation[0] + (playImage.getWidth() - smallSnapImage.getWidth()) / 2;
		int offsetY = mainLocation[1] - snapLocation[1] + (playImage.getHeight() - smallSnapImage.getHeight()) / 2;
		// Zero-length step that jumps the snapshot over the main image; its end starts the
		// fade-out.
		com.nineoldandroids.view.ViewPropertyAnimator.animate(smallSnapImage).setDuration(0L)
				.scaleX(scale).scaleY(scale)
				.translationX(offsetX).translationY(offsetY)
				.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
						animateSmallSnapFadeOut();
					}

					@Override
					public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
					}
				});

	}

	/**
	 * Shrinks the snapshot back to its own size and place over 1 s with acceleration.
	 * MSG_SMALL_SNAP_FADE_OUT then hides it 1.5 s later, and removing any queued hide first keeps
	 * that delay counted from the latest animation.
	 */
	private void animateSmallSnapFadeOut() {
		com.nineoldandroids.view.ViewPropertyAnimator.animate(smallSnapImage).setDuration(1000L)
				.scaleX(1f).scaleY(1f)
				.translationX(0f)
				.translationY(0f)
				.setInterpolator(new AccelerateInterpolator())
				.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

					}

					@Override
					public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
						handler.removeMessages(MSG_SMALL_SNAP_FADE_OUT);
						handler.sendEmptyMessageDelayed(MSG_SMALL_SNAP_FADE_OUT, 1500);
					}

					@Override
					public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
					}

					@Override
					public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
					}
				});
	}

	/**
	 * Portrait places the snapshot at the top-left when the presenter has full screen enabled and
	 * at the bottom-left otherwise; landscape places it right-aligned near the top.
	 */
	private void setIvSmallSnapGravity(boolean isPortrait) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) smallSnapImage.getLayoutParams();
		if (isPortrait) {
			if (presenter.isFullScreenEnabled()) {
				lp.gravity = Gravity.TOP;
				lp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
				lp.bottomMargin = 0;
				lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
				lp.rightMargin = 0;
			} else {
				lp.gravity = Gravity.BOTTOM;
				lp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
				lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
				lp.topMargin = 0;
				lp.rightMargin = 0;
			}
		} else {
			lp.gravity = Gravity.RIGHT;
			lp.leftMargin = 0;
			lp.bottomMargin = 0;
			lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
			lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x96);
		}
		smallSnapImage.setLayoutParams(lp);
	}

	/**
	 * Ignores repeats and -1. Posting the value makes updateRecordTime run on the Handler's
	 * thread.
	 */
	public void setRecordTime(int time) {
		if (recordTime == time) {
			return;
		}
		if (time != -1) {
			Message msg = handler.obtainMessage(MSG_RECORD_TIME);
			msg.arg1 = time;
			recordTime = time;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Not deduplicated: every call posts a label update.
	 */
	public void setAbsoluteTime(int time) {
		Message msg = handler.obtainMessage(MSG_ABSOLUTE_TIME);
		msg.arg1 = time;
		handler.sendMessage(msg);

	}

	/**
	 * Also sets hasClickListener, which stops message 512 from showing the snapshot.
	 */
	public void setFlSelectedViewClickListener(OnClickListener onClickListener) {
		selectedFrame.setOnClickListener(onClickListener);
		hasClickListener = true;
	}

	/**
	 * The detector acts only on double taps; the touch listener passes through whatever it
	 * returns.
	 */
	public void setFlSelectedViewDoubleTapListener(final DoubleTapListener listener) {
		final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent motionEvent) {

				if (listener != null) {
					listener.onDoubleTap();
				}
				return true;
			}
		});
		selectedFrame.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	public void setFlSelectedViewSeleted(boolean selected) {
		selectedFrame.setSelected(selected);
	}

	/**
	 * The listener is called when the multi-screen button is clicked.
	 */
	public void setSingleScreen(boolean single, SingleScreenListener listener) {
		this.singleScreen = single;
		singleScreenListener = listener;
	}

	/**
	 * Presenter timer task, queued by STATUS_INITIAL and portrait setScreenState and removed by
	 * toggleControls.
	 */
	final TimerScheduler.TimerListener autoHideListener = new TimerScheduler.TimerListener() {

		@Override
		public void onTimer(int msg) {
			// The arrows hide only while playing, during live play, in portrait.
			if (presenter.isPlaying() && presenter.isLivePlay() && (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
				setItemsVisibility(8192, View.GONE);
			}
		}
	};
}

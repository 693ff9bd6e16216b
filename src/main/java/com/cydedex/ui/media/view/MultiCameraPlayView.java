/*
 * Wraps a camera stream view in a FrameLayout and lays overlays on top of it: pan/tilt direction
 * arrows, a record-time label, an absolute-time label, a battery indicator, a snapshot thumbnail
 * that animates in and out, and doorbell call controls. A PlayerFragment binds it through
 * onPlaybackSetup, which stores the fragment, the DevicePlayer and the message listener that most
 * later methods dereference, so it must run before status, click or touch events arrive. Status,
 * message and completion callbacks enable or hide the arrows and start or reset the recording
 * timer. Arrow presses and drags on the play view end in postDelayedAction, which calls
 * devicePlayer.ptzConfig, and a mode-0 call is queued after each gesture. Timed UI work goes
 * through one Handler, so time updates posted from setRecordBaseTime and postAbsoluteTime are
 * applied on that handler's thread.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.BatteryStatusImageView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.VfmPlayView;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class MultiCameraPlayView extends FrameLayout implements View.OnClickListener, ImageCache.SnapshotListener, PlayerStatusListener{

	/**
	 * Bit masks passed as itemType to setItemsVisibility and setItemsEnable; ITEM_ON_VIEW selects
	 * the placeholder image, ITEM_ON_CONTROLLER selects the direction arrows, and both can be ORed
	 * into one call.
	 */
	private static final int ITEM_ON_VIEW=0x1000;
	private static final int ITEM_ON_CONTROLLER=0x2000;

	/**
	 * Bits stored in ptzFlags that say which arrow pairs the current device has; setDirection sets
	 * them and every arrow method checks them before touching a pair.
	 */
	private static final int FLAG_LEFT_RIGHT=1;
	private static final int FLAG_UP_BOTTOM=2;

	/**
	 * Mode codes handed to devicePlayer.ptzConfig through postDelayedAction; directionIndex
	 * returns 0 for an unknown view, and 0 is also the mode queued on release and after drags.
	 */
	private static final int FRAME_MOVE_LEFT=1;
	private static final int FRAME_MOVE_RIGHT=2;
	private static final int FRAME_MOVE_UP=3;
	private static final int FRAME_MOVE_DOWN=4;

	/**
	 * Fired by the GestureDetector that setFlSelectedViewDoubleTapListener installs on the
	 * selection overlay.
	 */
	public static interface DoubleTapListener{
		public void onDoubleTap();
	}
	/*
	 * 多屏状态视图元素
	 */
	private SimpleDraweeView yuvPlayImage;
	//属性
	
    private float viewRatio=1.F*16/9;
    /**
     * Read from styled attribute 1 as an ordinal of AbsPlayView.ScaleType, so the XML value must
     * be a valid index into values().
     */
    private AbsPlayView.ScaleType scaleType=AbsPlayView.ScaleType.FIT_XY;
	
	//指定当前使用的播放view
	private int playViewType=0;
	/*
	 * 多屏播放
	 */
	//组件
	private YuvPlayView yuvPlayView;
	private VfmPlayView vfmPlayView;
	private SimpleDraweeView smallSnapImage;
	/**
	 * Runnables posted by postDelayedAction that have not run yet; each removes itself when it
	 * runs, and a mode-0 call cancels and clears all that remain.
	 */
	private ArrayList<Runnable> pendingTasks=new ArrayList<Runnable>();
	
	/*
	 * 控制状态
	 */
	private int recordBaseTime=-1;
	/**
	 * Last timestamp accepted by setRecordBaseTime; it filters repeats and becomes recordBaseTime
	 * when playback state 3 is first seen.
	 */
	private int lastRecordTime=-1;
	
	private boolean singleScreen=false;//是否为单屏播放
	
	private boolean unusedFlag=false;
	/**
	 * Set once a click listener is put on the selection overlay; from then on onSnapReady ignores
	 * reason 512.
	 */
	private boolean hasSelectedListener=false;
	/*
	 * 控件
	 */
	private Context context;
	private FrameLayout blurContainer;
	private YuvImgView blurImage;
	private ImageView exitFullscreenView;
	private ImageView multiScreenView;
	private TextView recordTimeText;
	private final TextView absoluteTimeText;
	private BatteryStatusImageView batteryView;
	private View directionContainer;
	private View leftArrow;
	private View topArrow;
	private View rightArrow;
	private View bottomArrow;
	private TextView talkTipText;
	private ImageView hangUpView;

	public MultiCameraPlayView(Context context) {
		this(context, null);
	}

	public MultiCameraPlayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads the CameraPlayView attributes by index (0 ratio, 1 scale type ordinal, 2 play view
	 * type), inflates the layout, looks up every child and routes clicks to onClick. The arrows
	 * get no listener here; setDirection attaches touch listeners later.
	 */
	public MultiCameraPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray array=context.obtainStyledAttributes(attrs, R.styleable.CameraPlayView);
		viewRatio=array.getFloat(0, viewRatio);
		int scaleTypeIndex=array.getInt(1, scaleType.ordinal());
		playViewType=array.getInt(2, playViewType);
		scaleType=AbsPlayView.ScaleType.values()[scaleTypeIndex];
		// The TypedArray must be recycled only after all three values are read, since it can't be
		// used afterwards.
		array.recycle();
		this.context=context;
		View.inflate(context, R.layout.view_camera_play_simple, this);
		yuvPlayView=(YuvPlayView)findViewById(R.id.yuv_play_view);
		vfmPlayView=(VfmPlayView)findViewById(R.id.vfm_play_view);
		// Only the selected play view is visible; the other stays GONE and receives no ratio or
		// scale settings below.
		yuvPlayView.setVisibility(playViewType==0?View.VISIBLE:View.GONE);
		vfmPlayView.setVisibility(playViewType==1?View.VISIBLE:View.GONE);
		blurContainer=(FrameLayout)findViewById(R.id.fl_container_blur);
		blurImage=(YuvImgView)findViewById(R.id.iv_blur);
		yuvPlayImage=(SimpleDraweeView)findViewById(R.id.yuv_play_image);
		exitFullscreenView=(ImageView)findViewById(R.id.iv_exit_fullscreen);
		multiScreenView=(ImageView)findViewById(R.id.iv_multi_screen);
		recordTimeText=(TextView)findViewById(R.id.tv_record_time);
		absoluteTimeText=(TextView)findViewById(R.id.tv_absolute_time);
		batteryView=(BatteryStatusImageView)findViewById(R.id.iv_battery_level);
		directionContainer=findViewById(R.id.fl_direction_container);
		leftArrow=findViewById(R.id.iv_direction_left);
		topArrow=findViewById(R.id.iv_direction_top);
		rightArrow=findViewById(R.id.iv_direction_right);
		bottomArrow=findViewById(R.id.iv_direction_bottom);
		smallSnapImage=(SimpleDraweeView)findViewById(R.id.iv_small_snap_image);
		talkTipText=(TextView)findViewById(R.id.tv_talk_tip);
		hangUpView=(ImageView)findViewById(R.id.iv_calling_hang_up);
		selectedView=findViewById(R.id.fl_selected);
		yuvPlayView.setOnClickListener(this);
		yuvPlayImage.setOnClickListener(this);
		exitFullscreenView.setOnClickListener(this);
		multiScreenView.setOnClickListener(this);
		smallSnapImage.setOnClickListener(this);
		hangUpView.setOnClickListener(this);
		yuvPlayView.setViewRatio(viewRatio);
		yuvPlayView.setScaleType(scaleType);
		// The blur layer starts hidden, and no method in this class shows it again.
		blurContainer.setVisibility(View.GONE);
	}

	/**
	 * Maps an arrow's view id to the Direction used for digital panning inside a zoomed picture;
	 * any other id gives Direction.NULL.
	 */
	private AbsPlayView.Direction directionOf(int viewId){
		AbsPlayView.Direction direction=AbsPlayView.Direction.NULL;
		switch(viewId){
		case R.id.iv_direction_left:
			direction=AbsPlayView.Direction.LEFT;
			break;
		case R.id.iv_direction_top:
			direction=AbsPlayView.Direction.UP;
			break;
		case R.id.iv_direction_right:
			direction=AbsPlayView.Direction.RIGHT;
			break;
		case R.id.iv_direction_bottom:
			direction=AbsPlayView.Direction.DOWN;
			break;
		}
		return direction;
	}
	/**
	 * Maps an arrow's view id to the FRAME_MOVE code sent to the camera; any other id gives 0.
	 */
	private int directionIndex(int viewId){
		int index=0;
		switch(viewId){
		case R.id.iv_direction_left:
			index=FRAME_MOVE_LEFT;
			break;
		case R.id.iv_direction_top:
			index=FRAME_MOVE_UP;
			break;
		case R.id.iv_direction_right:
			index=FRAME_MOVE_RIGHT;
			break;
		case R.id.iv_direction_bottom:
			index=FRAME_MOVE_DOWN;
			break;
		}
		return index;
	}
	
	/*
	 * 时间戳
	 * 通过msg.arg1更新时间戳
	 */
	private void updateRecordTime(Message msg){
		// Elapsed seconds are the current timestamp minus the base, and only the gap from the
		// timer's current value is added. Example: base 1000, arg1 1075 gives 75; if the timer
		// holds 70, 5 is added. Nothing happens before updateRecordingState has created the timer
		// and set the base.
		if(recordTimer!=null && recordBaseTime!=-1){
			int recordSeconds=msg.arg1-recordBaseTime;
			recordTimer.addSeconds(recordSeconds-recordTimer.getSeconds());
			recordTimeText.setText(recordTimer.toString());
		}
	}
	/**
	 * Created when the player is found in state 3 and set back to null whenever it leaves that
	 * state or event 17 fails.
	 */
	private TimeOfDay recordTimer;
	/**
	 * Schedules ptzConfig(mode,0,0,null) on the handler after delay milliseconds. A mode-0 call
	 * first removes every queued move that has not run, so a release cancels late moves and then
	 * queues itself. Exceptions from ptzConfig are printed and never reach the handler loop.
	 */
	protected void postDelayedAction(final int mode,int delay){
		if(mode==0 && pendingTasks.size()>0){
			for (Runnable runnable : pendingTasks) {
				handler.removeCallbacks(runnable);
			}
			pendingTasks.clear();
		}
		Runnable run=new Runnable() {
			@Override
			public void run() {
				try{
					pendingTasks.remove(this);
					devicePlayer.ptzConfig(mode,0,0,null);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};
		pendingTasks.add(run);
		handler.postDelayed(run,delay);
	}
	/**
	 * Shows the label on first use and formats the timestamp; arg1 is in seconds and is multiplied
	 * by 1000L so the product is a long (for example 1,700,000,000 s would overflow an int in
	 * milliseconds).
	 */
	private void updateAbsoluteTime(Message msg){
		if(absoluteTimeText.getVisibility()!=View.VISIBLE){
			absoluteTimeText.setVisibility(View.VISIBLE);
		}
		final long ts=msg.arg1*1000L;
		absoluteTimeText.setText(TimeUtil.formatTimeUtcMillis("yyyy-MM-dd HH:mm:ss",ts));
	}

	/*
	 * UI动画
	 */
	private void animateSmallSnapIn(){
		//把iv_small_snap_image缩放，并且移动到yuv_play_image一样的位置上去
		ViewPropertyAnimator
			.animate(smallSnapImage)
			.cancel();

		// After any running animation on the thumbnail is cancelled, the scale is the width ratio
		// applied to both axes; a 1080 px wide main image and a 270 px thumbnail give 4.0.
		float scaleRatio=1.F*yuvPlayImage.getWidth()/smallSnapImage.getWidth();
		
		// Both positions are read in screen coordinates so the offset works even though the two
		// views sit at different depths in the layout.
		int snapLocation[]=new int[2];
		yuvPlayImage.getLocationOnScreen(snapLocation);
		
		int smallSnapLocation[]=new int[2];
		smallSnapImage.getLocationOnScreen(smallSnapLocation);
		
		//在移动时，原点是方块移动前的位置，中心点和目标的中心点重合
		int translateX=snapLocation[0]-smallSnapLocation[0]+(yuvPlayImage.getWidth()-smallSnapImage.getWidth())/2;
		// Scaling pivots on the view centre, so the shift is the gap between left (or top) edges
		// plus half the size difference. Example: target at x 0 and 1080 wide, thumbnail at x 40
		// and 270 wide, gives 0-40+405=365.
		int translateY=snapLocation[1]-smallSnapLocation[1]+(yuvPlayImage.getHeight()-smallSnapImage.getHeight())/2;
		
		// A zero duration makes the thumbnail jump at once over the main image; its end callback
		// then starts animateSmallSnapOut, which shrinks it back.
		ViewPropertyAnimator
			.animate(smallSnapImage)
			.setDuration(0L)
			.scaleX(scaleRatio)
			.scaleY(scaleRatio)
			.translationX(translateX)
			.translationY(translateY)
			.setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				animateSmallSnapOut();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
	}
	/**
	 * Returns the thumbnail to its own size and place over 1 s, speeding up as it goes, then
	 * schedules the hide message.
	 */
	private void animateSmallSnapOut(){
		ViewPropertyAnimator
			.animate(smallSnapImage)
			.setDuration(1000L)
			.scaleX(1.F)
			.scaleY(1.F)
			.translationX(0.F)
			.translationY(0.F)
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
				// Removing the earlier message restarts the 1.5 s countdown, so an older hide
				// can't remove the thumbnail of a newer snapshot.
				handler.removeMessages(HD_MSG_HIDE_SMALL_SNAP);
				handler.sendEmptyMessageDelayed(HD_MSG_HIDE_SMALL_SNAP,1500);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
	}
	/**
	 * Message codes for handler; every timed UI change in this view passes through one of them.
	 */
	final private static int HD_MSG_POST_PLAYER_ACTION=1;
	final private static int HD_MSG_REFRESH_CONTROLS=2;
	final private static int HD_MSG_ANIMATE_SMALL_SNAP=3;
	final private static int HD_MSG_HIDE_SMALL_SNAP=4;
	final private static int HD_MSG_UPDATE_RECORD_TIME=5;
	final private static int HD_MSG_UPDATE_ABSOLUTE_TIME=6;
	/**
	 * A Handler built without a Looper uses the one of the thread that creates the view. The hide
	 * case also clears mediaItem, so a tap after the thumbnail is gone opens nothing.
	 */
	private Handler handler=new Handler(){
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HD_MSG_POST_PLAYER_ACTION:
				// Sent by the drag listener 266 ms or 800 ms after a move, so each swipe becomes
				// one move followed by mode 0 about 10 ms later.
				postDelayedAction(0,10);
				break;
			case HD_MSG_REFRESH_CONTROLS:
				refreshControls();
				break;
			case HD_MSG_ANIMATE_SMALL_SNAP:
				animateSmallSnapIn();
				break;
			case HD_MSG_HIDE_SMALL_SNAP:
				smallSnapImage.setVisibility(View.GONE);
				mediaItem=null;
				break;
			case HD_MSG_UPDATE_RECORD_TIME:
				updateRecordTime(msg);
				break;
			case HD_MSG_UPDATE_ABSOLUTE_TIME:
				updateAbsoluteTime(msg);
				break;
			}
		}
	};
	
	/**
	 * Touch handler for the arrow views; one instance is created per setDirection call and shared
	 * by all its arrows, so its timer is shared too and cancelAll on release stops repeats for
	 * every arrow.
	 */
	private class PtzTouchListener implements View.OnTouchListener{
		private TimerScheduler timer = new TimerScheduler();
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			try{
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					{
						
						// A press first pans inside a zoomed picture when checkNeedMove allows it;
						// otherwise the camera is moved only if the device is owned or has the
						// rotation permission, else a toast is shown.
						DeviceItem device = playViewController.getCurrentDevice();
		                if (yuvPlayView.checkNeedMove(directionOf(v.getId())))
						{
							yuvPlayView.sendAutoScrollMsg(directionOf(v.getId()));
						} 
						else if(device.isOwned() || device.hasPermission("rotation")) 
						{
							DeviceItem item = playViewController.getCurrentDevice();
							// Types 7 and 14, the ones isDoorbellDevice treats as doorbells, get
							// one move per press; other types get repeated moves from
							// TimerScheduler, with 6 and 300 as its timing arguments, until
							// release.
							if (item != null && (item.type() == 7 || item.type() == 14) ){
								//一次上下左右
								postDelayedAction(directionIndex(v.getId()),6);
							}else{
								//长按不停移动
								timer.scheduleRepeating(new TimerScheduler.TimerListener() {
									@Override
									public void onTimer(int timerId) {
										postDelayedAction(directionIndex(v.getId()),6);
									}
								},6,300);
							}
						}
						else
						{
							ResourceHelper.showShortToastRes(R.string.permission_not_granted);
						}
						// The pressed state is set even when permission is refused, so the arrow
						// still shows feedback until release.
						v.setPressed(true);
					}
					break;
					case MotionEvent.ACTION_MOVE:
					{
                        if (yuvPlayView.checkNeedMove(directionOf(v.getId())))
						{
							yuvPlayView.sendAutoScrollMsg(directionOf(v.getId()));
						} else if (!isDoorbellDevice(playViewController.getCurrentDevice())) {
							// For types that repeat, every move event queues another command, so
							// dragging on an arrow keeps sending moves.
							postDelayedAction(directionIndex(v.getId()),6);
						}
                        break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					{
						// Release or cancel stops digital scrolling, queues mode 0 after 12 ms
						// (which also drops queued moves), stops the repeat timer and clears the
						// pressed state.
						yuvPlayView.cancelAutoScroll();
						postDelayedAction(0,12);
						timer.cancelAll();
						v.setPressed(false);
					}
					break;
				}
			}catch(Exception ex){
				
			}
			// Any exception above is swallowed, and every event is reported as consumed,
			// ACTION_DOWN included, which keeps the MOVE and UP events of the gesture coming to
			// this listener.
			return true;
		}
	}
	
	//刷新放大状态下屏幕上的控件
	private void refreshControls(){
		// A tap cancels any pending refresh and the auto-hide timer before deciding, and event
		// 4096 is passed to the status listener. Landscape is treated as full screen: the arrows
		// follow whether the exit button was visible, then both buttons are hidden.
		handler.removeMessages(HD_MSG_REFRESH_CONTROLS);
		playViewController.removeTimerTask(hideCallback);
		playerStatusController.onEvent(4096);
		final boolean isFullScreen=context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
		if(isFullScreen){
			boolean enable=exitFullscreenView.getVisibility()==View.VISIBLE;
			setItemsVisibility(ITEM_ON_CONTROLLER,enable?View.VISIBLE:View.GONE);
			exitFullscreenView.setVisibility(View.GONE);
			multiScreenView.setVisibility(View.GONE);
		}else{
			if(playViewController.isLivePlay()){
			// In portrait, and only in live play, this toggles: if the left or top arrow is
			// visible, the arrows are hidden, otherwise they are shown.
			boolean leftVisibility=leftArrow.getVisibility()==View.VISIBLE;
			boolean topVisibility=topArrow.getVisibility()==View.VISIBLE;
			boolean shown=leftVisibility||topVisibility;
				setItemsVisibility(ITEM_ON_CONTROLLER,shown?View.GONE:View.VISIBLE);
			}
		}
	}
	/**
	 * For an SbellPlayer the state comes from its sub-player. In state 3 the timer is created and
	 * the base is fixed once from lastRecordTime; in any other state the label, timer and base are
	 * reset so the next playback starts from zero. Example: lastRecordTime 500 on entry, a later
	 * arg1 of 530 shows 30 s. A null player changes nothing.
	 */
	private void updateRecordingState()  {
		DevicePlayer player = null;
		if (devicePlayer instanceof SbellPlayer){
			player = ((SbellPlayer)devicePlayer).getSubPlayer();
		}else{
			player = devicePlayer;
		}
		if(player!=null) {
			// 3: 录像回放中
			if (player.getPlayState()== 3) {
				if (recordTimer == null) {
					recordTimer = new TimeOfDay();
				}
				if (recordBaseTime == -1) {
					recordBaseTime = lastRecordTime;
				}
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
     * Needs ownership or the rotation permission first; then types 2, 7 and 14 always support PTZ,
     * type 1 never does, and any other type depends on isExtendValid(9,false).
     */
    public static boolean isPtzSupported(DeviceItem device) {
    	boolean flag =device.isOwned() || device.hasPermission("rotation");
    	if(flag==false){
    		return false;
    	}
    	
    	boolean supportPtz=true;
    	switch (device.type()) {
		case 2:
		case 7:
		case 14:
			supportPtz=true;
			break;
		case 1:
			supportPtz=false;
			break;
		default:
			supportPtz = device.isExtendValid(9,false);
			break;
		}
    	return supportPtz;
    }

    /**
     * Called when the shown channel changes: resets zoom, shows that channel's placeholder image,
     * and works out the arrows and battery again for the current device and channel.
     */
    @Override
    public void onVisibilityChanged(int newChannel) {
    	yuvPlayView.resetScale();
        yuvPlayImage.setVisibility(View.VISIBLE);
    	ImageCache manager=ImageCache.getInstance();
        manager.showDeviceImage(
yuvPlayImage,playViewController.deviceItem,newChannel);

        setDirection(playViewController.getCurrentDevice());
        setBatteryInfo(newChannel);
    }
    
    /**
     * In portrait the thumbnail sits top-left when full-screen play is enabled and bottom-left
     * otherwise; in landscape it sits top-right, and each branch resets the margins it doesn't use
     * to 0.
     */
    private void setIvSmallSnapGravity(boolean isVertical){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) smallSnapImage.getLayoutParams();
        if (isVertical){
            if(playViewController.isFullScreenEnabled()){
                lp.gravity  = Gravity.TOP;
                lp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                lp.bottomMargin = 0;
                lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                lp.rightMargin = 0;
            }else{
                lp.gravity  = Gravity.BOTTOM;
                lp.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                lp.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                lp.topMargin = 0;
                lp.rightMargin = 0;
            }
        }else{
            lp.gravity  = Gravity.RIGHT;
            lp.leftMargin = 0;
            lp.bottomMargin = 0;
            lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
            lp.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x96);
        }

        smallSnapImage.setLayoutParams(lp);
    }

	/**
	 * devicePlayer, playViewController and playerStatusController are set by onPlaybackSetup
	 * (devicePlayer also by onPlayerChanged) and are used without null checks afterwards.
	 */
	private DevicePlayer devicePlayer;
	private PlayerFragment playViewController;
	private PlayerMessageListener playerStatusController;
	
	/**
	 * FLAG_LEFT_RIGHT and FLAG_UP_BOTTOM bits for the current device; 0 means no arrows. Only
	 * setDirection writes it.
	 */
	private int ptzFlags=0;
    // Play View Controller Listener
    @Override
    public void onPlayerChanged(DevicePlayer player) {
    	// Replaces the player used for ptzConfig and state checks; the arrows are not recomputed
    	// here.
    	devicePlayer=player;
    }
    
    /**
     * Binds the controllers and sets the arrows for the current device. Doorbells get the drag
     * listener even without permission, so the listener checks permission itself, using the device
     * captured at setup. A vertical drag with y>0 moves up and a horizontal one with x>0 moves
     * left. Finally the placeholder and thumbnail images are loaded and the thumbnail is placed
     * for portrait.
     */
    @Override
	public void onPlaybackSetup(PlayerFragment playViewController,DevicePlayer devicePlayer, PlayerMessageListener playerStatusController) {
    	this.playViewController=playViewController;
    	this.devicePlayer=devicePlayer;
    	this.playerStatusController=playerStatusController;
    	final DeviceItem device=this.playViewController.getCurrentDevice();
    	setDirection(device);
    	if(yuvPlayView!=null && (isDoorbellDevice(device) || isPtzSupported(device))){
    		yuvPlayView.setPlayViewMoveListener(new AbsPlayView.PlayViewMoveListener() {
				
				@Override
				public void canMoveFrame(float x, float y, boolean isVertical) {
					if(device.is_owner == 1 || device.hasPermission("rotation")){
						if(isVertical){
							postDelayedAction(y>0?FRAME_MOVE_UP:FRAME_MOVE_DOWN,6);
							handler.sendEmptyMessageDelayed(HD_MSG_POST_PLAYER_ACTION, 266);
						}else{
							postDelayedAction(x>0?FRAME_MOVE_LEFT:FRAME_MOVE_RIGHT,6);
							handler.sendEmptyMessageDelayed(HD_MSG_POST_PLAYER_ACTION, 800);
						}
					}
					else
					{
						ResourceHelper.showShortToastRes(R.string.permission_not_granted); 
					}
				}
			});
    	}
    	yuvPlayView.doseNeedDefaultScaled(this.playViewController.getCurrentDevice().isSupportFullScreenPlay());
		ImageCache manager=ImageCache.getInstance();
		manager.showDeviceImage(
yuvPlayImage,this.playViewController.deviceItem,this.playViewController.channelIndex);
		manager.showDeviceImage(
smallSnapImage,this.playViewController.deviceItem,this.playViewController.channelIndex);
        setIvSmallSnapGravity(true);
	}    
    
    /**
     * Playing hides the placeholder, enables the arrows and checks recording. Initial disables
     * them and, if the device has arrows, shows them and hides them after 3500 ms. Error states
     * disable them and stop record playback (state 3). Start disables them. Stop disables them and
     * resets the timer through updateRecordingState.
     */
    @Override
    public void onStatusUpdate(PlayerStatus status) {
		switch(status){
		case STATUS_DO_PLAYING:
			setItemsVisibility(ITEM_ON_VIEW, View.GONE);
			setItemsEnable(ITEM_ON_CONTROLLER, true);
			updateRecordingState();
			break;
		case STATUS_INITIAL:
			setItemsEnable(ITEM_ON_CONTROLLER, false);
			if(hasDirectionControls()){
				setItemsVisibility(ITEM_ON_CONTROLLER, View.VISIBLE);
				playViewController.scheduleTimerTask(hideCallback, autoHideDelay+1000);
			}
			break;
        case STATUS_PERMISSION_LIMITED:
		case STATUS_OFFLINE:
		case STATUS_CAMERA_OFF:
		case STATUS_CONNECTED_TIME_OUT:
		case STATUS_CONNECTION_BROKEN:
			setItemsEnable(ITEM_ON_CONTROLLER, false);
			// 3: 录像回放中
			if (devicePlayer.getPlayState() == 3) {
				devicePlayer.stop();
			}
			break;
		case STATUS_START_PLAY:
			this.setItemsEnable(ITEM_ON_CONTROLLER, false);
			break;
		case STATUS_STOP_PLAYING:
			setItemsEnable(ITEM_ON_CONTROLLER, false);
			updateRecordingState();
			break;
		}
	}
	
	/**
	 * 无细分功能的门铃，不具备左右上下的图像，只支持左右移动
	 * @param item
	 * @return
	 */
	public static boolean isDoorbellDevice(DeviceItem item){
		// Only types 7 and 14 count as doorbells; the same pair always passes isPtzSupported's
		// type check and gets single-step moves in PtzTouchListener.
		boolean isDoorbell;
		switch (item.type()) {
		case 7:
		case 14:
			isDoorbell=true;
			break;
		default:
			isDoorbell=false;
			break;
		}
		return isDoorbell;
	}

	/**
	 * True once setDirection has given the device at least one arrow pair.
	 */
	private boolean hasDirectionControls(){
		return ptzFlags!=0;
	}
	
	/**
	 * Only portrait takes the vertical layout; landscape and an undefined orientation both take
	 * the full-screen path.
	 */
	@Override
	public void onScreenConfigChanged(Configuration configuration){
		
		setScreenState(configuration.orientation==Configuration.ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Milliseconds before auto-hide in portrait and before the delayed refresh in landscape; the
	 * initial status waits 1000 ms longer.
	 */
	private final int autoHideDelay=2500;
	
	/**
	 * Scheduled through playViewController's timer; refreshControls removes it, so a tap cancels
	 * any pending hide.
	 */
	final TimerScheduler.TimerListener hideCallback=new TimerScheduler.TimerListener() {
		@Override
		public void onTimer(int timerId) {
			// Hides the arrows only while playing, in live play and in portrait. In landscape they are
			// handled by refreshControls.
			if(playViewController.isPlaying() && playViewController.isLivePlay()){
				final boolean isPortrait=context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT;
                if(isPortrait){
                    setItemsVisibility(ITEM_ON_CONTROLLER, View.GONE);
                }
			}
		}
	};
	
	/**
	 * Attaches the listener only to pairs present in ptzFlags; a pair not present keeps whatever
	 * listener it had before.
	 */
	public void setPtzTouchListener(View.OnTouchListener listener){
		//方向按钮事件
		if((ptzFlags & FLAG_LEFT_RIGHT)!=0){
			leftArrow.setOnTouchListener(listener);
			rightArrow.setOnTouchListener(listener);
		}
		if((ptzFlags & FLAG_UP_BOTTOM)!=0){
			topArrow.setOnTouchListener(listener);
			bottomArrow.setOnTouchListener(listener);
		}
	}
	
	@Override
	public void onDeviceChanged(DeviceItem device) {
	}

	@Override
	public void onPlayerMessage(int reason,Message msg) {
		// Snapshot messages arriving here share the reason filter in onSnapReady.
		onSnapReady(reason, msg);
	}

	@Override
	public void onSnapReady(int reason,Message msg) {
		// Reason 1024 always shows the thumbnail; 512 does so only while no selection click
		// listener is set; every other reason is ignored. msg.obj must be a MediaItem. Removing
		// any pending animate message means back-to-back snapshots start one animation.
		switch(reason){
		case 512:
			if(hasSelectedListener){
				return;
			}
			break;
		case 1024:
			break;
		default:
			return;
		}
		smallSnapImage.setVisibility(View.VISIBLE);
		mediaItem=(MediaItem)msg.obj;
		String url= ImageUrlHelper.getImageUrl(mediaItem.mPicture);
        ImageLoader.setViewImage(url,smallSnapImage);
		handler.removeMessages(HD_MSG_ANIMATE_SMALL_SNAP);
		handler.sendEmptyMessage(HD_MSG_ANIMATE_SMALL_SNAP);
	}

	@Override
	public void onStart(){
		// Releases the play view's sensor whenever the hosting lifecycle starts.
		if(yuvPlayView!=null){
			yuvPlayView.releaseSensor();
		}
	}
	
	@Override
	public void onBlurBitmap(int reason,String md5,Bitmap bitmap){
		// The bitmap is only logged, never shown.
		if(bitmap!=null){
			Logger.debug("set blur bitmap");
		}
	}
		
	@Override
	public void onMessage(int state,String url) {
		// States 1, 2 and 3 each check the recording state again; other states are ignored.
		switch (state) {
		case 1:
			updateRecordingState();
			break;
		case 2:
			updateRecordingState();
			break;
		case 3:
			updateRecordingState();
			break;
		}
	}
	@Override
	public void onComplete(int event, boolean success, String desc) {
		// Event 13 checks recording only on success, 14 always does, and a failed 17 clears the
		// timer the same way the non-playback branch of updateRecordingState does.
		switch (event) {
		case 13:
			if(success){
				updateRecordingState();
			}
			break;
		case 14:
			updateRecordingState();
			break;
		case 17:
			if(!success){
				recordTimeText.setText(R.string.txt_player_init_recording_time);
				recordTimeText.setVisibility(View.GONE);
				recordTimer = null;
				recordBaseTime = -1;
			}
			break;
		}
	}
	@Override
	public void onProgress(int reason,int arg1) {
		
	}

    /**
     * Snapshot last shown in the thumbnail; set by onSnapReady, cleared when the thumbnail hides,
     * and opened by a thumbnail tap.
     */
    private MediaItem mediaItem;
	//-----------------------------------------
	//----方向按钮控制---------------------------------
	//-----------------------------------------
	public void setItemsEnable(int itemType,boolean enabled){
		// Only the ITEM_ON_CONTROLLER bit has an effect; ITEM_ON_VIEW is ignored, and pairs not
		// present in ptzFlags are left alone.
		if((itemType & ITEM_ON_CONTROLLER)!=0){
			//方向按钮事件
			if((ptzFlags & FLAG_LEFT_RIGHT)!=0){
				leftArrow.setEnabled(enabled);
				rightArrow.setEnabled(enabled);
			}
			if((ptzFlags & FLAG_UP_BOTTOM)!=0){
				topArrow.setEnabled(enabled);
				bottomArrow.setEnabled(enabled);
			}
		}
	}
	@Override
	public void onStatusCode(int playMode){
		// Mode 0 is the only one that allows pinch zoom; every other listed mode turns it off. The
		// hang-up button shows only in mode 2, modes 3 and 5 leave the talk tip as it is, and
		// unlisted values change nothing.
		switch (playMode) {
		case 0:
			talkTipText.setVisibility(View.GONE);
			hangUpView.setVisibility(View.GONE);
			yuvPlayView.setScaleEnabled(true);
			break;
		case 1:
			talkTipText.setVisibility(View.GONE);
			hangUpView.setVisibility(View.GONE);
			//设置当前的放大回弹策略
			yuvPlayView.setScaleEnabled(false);
			break;
		case 2:
			talkTipText.setVisibility(View.GONE);
			hangUpView.setVisibility(View.VISIBLE);
			//设置当前的放大回弹策略
			yuvPlayView.setScaleEnabled(false);
			break;
		case 3:
			hangUpView.setVisibility(View.GONE);
			//设置当前的放大回弹策略
			yuvPlayView.setScaleEnabled(false);
			break;
		case 4:
			talkTipText.setVisibility(View.GONE);
			hangUpView.setVisibility(View.GONE);
			//设置当前的放大回弹策略
			yuvPlayView.setScaleEnabled(false);
			break;
		case 5:
			hangUpView.setVisibility(View.GONE);
			//设置当前的放大回弹策略
			yuvPlayView.setScaleEnabled(false);
			break;
		}
	}
	public void setItemsSelected(int itemType,boolean selected){
	}

	public void setFlSelectedViewSeleted(boolean seleted){
		selectedView.setSelected(seleted);
	}
	public void setItemsImageRes(int itemType,int imageRes){
		
	}
	public void setItemsVisibility(int itemType,int visibility){
		// Both bits can be set in one call, for example ITEM_ON_VIEW|ITEM_ON_CONTROLLER with GONE
		// hides the placeholder and the arrows together.
		if((itemType & ITEM_ON_VIEW)!=0){
			yuvPlayImage.setVisibility(visibility);
		}
		if((itemType & ITEM_ON_CONTROLLER)!=0){
			// Arrows appear only during live play while the talk state is neither 1 nor 3.
			// Otherwise the whole container is hidden, whatever visibility was requested.
			// devicePlayer must already be bound.
			if(devicePlayer.isLive() && devicePlayer.getTalkState()!=1 && devicePlayer.getTalkState()!=3){
				directionContainer.setVisibility(View.VISIBLE);
				//方向按钮事件
				if((ptzFlags & FLAG_LEFT_RIGHT)!=0){
					leftArrow.setVisibility(visibility);
					rightArrow.setVisibility(visibility);
				}
				if((ptzFlags & FLAG_UP_BOTTOM)!=0){
					topArrow.setVisibility(visibility);
					bottomArrow.setVisibility(visibility);
				}
			}else{
				directionContainer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Doorbells get left/right only and other PTZ devices get all four arrows, with a new
	 * PtzTouchListener replacing the old one. Without PTZ, ptzFlags becomes 0 and the arrows are
	 * hidden, but listeners set earlier stay attached.
	 */
	public void setDirection(DeviceItem device){
		 Logger.debug("item.type() = " + device.type() + " -- isSupportPtz(item) = " + isPtzSupported(device));
	        if (isPtzSupported(device)) {
	            // 门铃只支持左右移动
	        	if(isDoorbellDevice(device)){
	        		ptzFlags = FLAG_LEFT_RIGHT;
	        		topArrow.setVisibility(View.GONE);
	        		bottomArrow.setVisibility(View.GONE);
	        		leftArrow.setVisibility(View.VISIBLE);
	        		rightArrow.setVisibility(View.VISIBLE);
	        	}else{
	        		ptzFlags = FLAG_UP_BOTTOM | FLAG_LEFT_RIGHT;
	        		leftArrow.setVisibility(View.VISIBLE);
	        		topArrow.setVisibility(View.VISIBLE);
	        		rightArrow.setVisibility(View.VISIBLE);
	        		bottomArrow.setVisibility(View.VISIBLE);
	        	}
	            setPtzTouchListener(new PtzTouchListener());
	        }else{
	        	ptzFlags=0;
	        	//将所有按钮隐藏
	        	if(leftArrow!=null){
	        		leftArrow.setVisibility(View.GONE);
	        	}
	        	if(topArrow!=null){
	        		topArrow.setVisibility(View.GONE);
	        	}
	        	if(rightArrow!=null){
	        		rightArrow.setVisibility(View.GONE);
	        	}
	        	if(bottomArrow!=null){
	        		bottomArrow.setVisibility(View.GONE);
	        	}
	        }
	}
	
	public void setRecordBaseTime(int startPlayTimestamp){
		// Ignores -1 and repeats of the last value, records the timestamp before sending, and
		// leaves the elapsed-time math to updateRecordTime on the handler's thread.
		if(lastRecordTime!=startPlayTimestamp&&startPlayTimestamp!=-1){
			final Message msg=handler.obtainMessage(HD_MSG_UPDATE_RECORD_TIME);
			msg.arg1=startPlayTimestamp;
			lastRecordTime=startPlayTimestamp;
			handler.sendMessage(msg);
		}
	}
	/**
	 * Returns the view chosen by the play view type attribute.
	 */
	public AbsPlayView getPlayView() {
		return playViewType==0 ? yuvPlayView:vfmPlayView;
	}
	public void postAbsoluteTime(int timestamp){
		// The timestamp is in seconds; updateAbsoluteTime converts it to milliseconds on the
		// handler's thread.
		final Message msg=handler.obtainMessage(HD_MSG_UPDATE_ABSOLUTE_TIME);
		msg.arg1=timestamp;
		handler.sendMessage(msg);
	}
	
//------------------Click Handler----------------------------------------------	
	@Override
	public void onClick(View v) {
		// A tap on the picture or placeholder toggles the controls; the exit button toggles the
		// orientation lock; the thumbnail opens the media browser only while mediaItem is set;
		// hang-up acts only when the call state is 2; the multi-screen button calls the listener
		// if one was set.
		switch (v.getId()) {
		case R.id.yuv_play_view:
		case R.id.yuv_play_image:
			refreshControls();
			break;
		case R.id.iv_exit_fullscreen:
			playViewController.toggleOrientationLock();
			break;
		case R.id.iv_small_snap_image:
			if(mediaItem!=null){
				MediaBrowseActivity.startSingle(context,mediaItem,0);
			}
			break;
		case R.id.iv_calling_hang_up:
			CallingController callingController=CallingController.getInstance();
			if(callingController!=null){
				if(callingController.getCallState()==2){
					callingController.hangUp();
				}
			}
			break;
		case R.id.iv_multi_screen:
			if(singleScreenListener!=null) singleScreenListener.onMultiScreenClick();
			break;
		}
	}
	
	/**
	 * Selection overlay found in the constructor; click and double-tap listeners are attached to
	 * it from outside.
	 */
	private View selectedView;
	public void setFlSelectedViewClickListener(View.OnClickListener onClickListener)
	{
		// Registering a click listener also makes onSnapReady ignore reason 512 from now on.
		selectedView.setOnClickListener(onClickListener);
		hasSelectedListener=true;
	}
	public void setFlSelectedViewDoubleTapListener(final DoubleTapListener listener)
	{
		final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
			/**
			 * Notified when a double-tap occurs.
			 * 
			 * @param e
			 *            The down motion event of the first tap of the
			 *            double-tap.
			 * @return true if the event is consumed, else false
			 */
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if(listener!=null){
					listener.onDoubleTap();
				}
				return true;
			}

		};
		// The touch listener hands every event to the detector and returns its result, so the
		// double-tap callback fires from the overlay's own touches.
		final GestureDetector gestureDetector=new GestureDetector(context,gestureListener);
		selectedView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	/**
	 * Hides both buttons, then sets the ratio: 16/9 in portrait, screen width over height in
	 * landscape (2340x1080 gives about 2.17). In live play with arrows, portrait schedules the
	 * auto-hide and landscape hides them at once; landscape also queues a refresh after 2500 ms.
	 * The talk tip shows only in portrait, when the call state isn't 1 and intercom is supported;
	 * INVISIBLE keeps its space in the layout.
	 */
	public void setScreenState(boolean isVertical){
		exitFullscreenView.setVisibility(View.GONE);
		multiScreenView.setVisibility(View.GONE);

		if(isVertical){
			//竖屏时使用16:9比例
			viewRatio=1.F*16/9;
			yuvPlayView.setViewRatio(viewRatio);
            yuvPlayImage.setAspectRatio(viewRatio);
		}else{
			//全屏时使用屏幕宽高
			DisplayMetrics dm=getResources().getDisplayMetrics();
			viewRatio=1.F*dm.widthPixels/dm.heightPixels;
			yuvPlayView.setViewRatio(viewRatio);
            yuvPlayImage.setAspectRatio(viewRatio);
		}
		yuvPlayView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
		yuvPlayView.setIsInMultiScreen(!isVertical);
		yuvPlayView.setFullscreen(!isVertical);
		if(playViewController.isLivePlay()){
			if(hasDirectionControls()){
				if(isVertical){
					playViewController.scheduleTimerTask(hideCallback,autoHideDelay);
				}else{
					setItemsVisibility(ITEM_ON_CONTROLLER, View.GONE);
				}
			}
		}
		
		if(!isVertical){
			handler.sendEmptyMessageDelayed(HD_MSG_REFRESH_CONTROLS,autoHideDelay);
		}

        setIvSmallSnapGravity(isVertical);
        if (isVertical) {
            if (CallingController.getInstance().getCallState() == 1) {
                talkTipText.setVisibility(View.INVISIBLE);
            }else {
                talkTipText.setVisibility(playViewController.isSupportIntercom() ? View.VISIBLE : View.INVISIBLE);
            }
		}else {
			talkTipText.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Player mode 1 reads the current device's battery, mode 2 reads the passive device at the
	 * channel index (which must be in range for passive_device), and other modes hide the
	 * indicator. A low level brings up an alert each time this runs, which includes every channel
	 * change.
	 */
	public void setBatteryInfo(int channel){
		//门铃显示电池
		if(playViewController.getPlayerMode()==1){
			DeviceItem item= playViewController.getCurrentDevice();
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setChargingLevelAndStatus(item.getBatteryLevel(), item.isCharging());
            if(item.getBatteryLevel()==BatteryLevel.LOW){
            	DialogUtils.showResAlertWithListener(context, R.string.tips_batter_low, R.string.ok, null);
            }
			batteryView.setBatteryLevel(item.battery_level);
		}else if(playViewController.getPlayerMode()==2){
			batteryView.setVisibility(View.VISIBLE);
			final AccessItem item =playViewController.deviceItem.passive_device.get(channel);
			batteryView.setBatteryLevel(item.battery_level);
			batteryView.setChargingLevelAndStatus(BatteryLevel.valueOf(item.battery_level), false);
            if(item.battery_level==BatteryLevel.LOW.value()){
                DialogUtils.showResAlertWithListener(context, R.string.tips_batter_low, R.string.ok, null);
            }
		}else{
			batteryView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the flag and the listener; the listener is what the multi-screen button calls.
	 */
	public void setSingleScreen(boolean singleScreen,SingleScreenListener singleScreenListener){
		this.singleScreen=singleScreen;
		this.singleScreenListener=singleScreenListener;
	}
	
	/**
	 * Notified when the multi-screen button is tapped.
	 */
	public static interface SingleScreenListener{
		public void onMultiScreenClick();
	}
	private SingleScreenListener singleScreenListener;
}

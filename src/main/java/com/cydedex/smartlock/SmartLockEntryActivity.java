/*
 * Runs a smart-lock screen where the user drags a circle from its top rest spot toward a bottom
 * target to switch the lock, sends the command through DeviceAccSetEngine, and shows the reported
 * state. Replies from the engine arrive in handleResult, which updates lockStatus and calls
 * setUiState, the one place that maps numbered states to view visibility, text and animations.
 * Drags move the circle's topMargin between topLimit and bottomLimit, which onWindowFocusChanged
 * computes, and a release near the bottom leads through animateToBottom to toggleLock. Three
 * CountDownTimers handle the status query, the loading mask and the command timeout, while a
 * background Timer refreshes the latest alarm entry every 4 seconds.
 */
package com.cydedex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.AccountManager2;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerprintListResponse;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.util.VibratorHelper;
import com.cydedex.support.widget.smartlock.CircularProgress;
import com.cydedex.ui.activity.StandardActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as both touch and click listener on the circle, so onTouch decides whether a
 * gesture drags the circle or falls through to onClick.
 */
public class SmartLockEntryActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{
	private RelativeLayout rootLayout;
	private RelativeLayout progressLayout;
	private RelativeLayout dotLayout;
	private RelativeLayout maskLayout;
	private LinearLayout infoLayout;
	private TextView lockText;
	private CircularProgress circularProgress;
	private ImageView progressImage;
	private TextView titleMainText;
	private TextView lockedTitleText;
	private TextView subtitleText;
	private TextView alertText;
	private TextView historyText;
	private ImageView topImage;

	private RelativeLayout topCircleLayout;
	private RelativeLayout bottomLayout;
    private TextView lastStatusText;
    private TextView lastTimeText;
	
	/**
	 * Target device read from the intent extra and replaced by event 415. Its physical_id and
	 * hub_id are put into every request.
	 */
	private DeviceItem deviceItem;
	
	/**
	 * Pixel sizes used to turn the circle's topMargin into the raw screen Y of its centre, which
	 * is the coordinate MotionEvent.getRawY reports.
	 */
	private int statusBarHeight=0;
	private int actionBarHeight=0;
	private int screenHeight=0;
	private int circleTopMargin=0;
	/**
	 * Margins read from the layout before any drag, so animations can restore the circle to its
	 * original top position.
	 */
	private int bottomMargin=0;
	/**
	 * Raw-screen Y limits for the circle's centre. currentTop holds the clamped centre from the
	 * last move or finished animation, and ACTION_UP compares it with bottomLimit.
	 */
	private int topLimit=0;
	private int currentTop=0;
	private int bottomLimit=0;
	private int circleHalfHeight=0;
	private DeviceAccSetEngine accSetEngine;
	
	/**
	 * -1 means no status is known yet, and dragging is then blocked. Otherwise it holds 0 or 1 as
	 * parsed from a status reply or from a command reply's lock_switch.
	 */
	private int lockStatus=-1;
	/**
	 * hasStatusLoaded becomes true once any get reply arrives. commandReceived is cleared before
	 * each command and set by a reply carrying lock_switch 0 or 1. waitingForResult is true from
	 * the start of a command's countdown until it finishes, and it blocks state 10.
	 */
	private boolean hasStatusLoaded=false;
	private boolean commandReceived=false;
	private boolean waitingForResult=false;
	
	private CountDownTimer timeoutTimer;
	private CountDownTimer queryTimer;
	private CountDownTimer maskTimer;
	
	/**
	 * Distance between the finger's raw Y and the circle's topMargin at ACTION_DOWN, so the circle
	 * keeps the grab point instead of jumping under the finger.
	 */
	private int touchOffset;
	
	/**
	 * Both values are in dp and are converted per use. thresholdDp is the width of the vibration
	 * zones near each limit, and swipeDistanceDp is how far above bottomLimit a release still
	 * counts as reaching the bottom.
	 */
	private int thresholdDp=20;
	private int swipeDistanceDp=50;
	private int pollCount=0;
	
	/**
	 * java.util.Timer runs its task on its own background thread, not on the UI thread.
	 */
	Timer pollTimer;
    TimerTask pollTask;
    
	/**
	 * Message 0 comes from each tick of the command countdown and counts toward a failure reset at
	 * 800 counts. Message 1 starts the fall-to-bottom animation after a delay.
	 */
	private Handler uiHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {

			if (msg.what==0) {
				// The failure path runs only once per count, on the tick where pollCount reaches
				// exactly 800. It runs only when no lock_switch reply has arrived, and it resets
				// the view to state 0 and then state 5.
				if (pollCount<800) {
					pollCount++;
					if (pollCount==800) {
						if (!commandReceived) {
							showToast(getString(R.string.tip_operation_failed));
							setUiState(0);		
							setUiState(5);
						}
					}
				}
			}else if (msg.what==1) {
				animateToBottom();			
			}
		};
		
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Item id 5 is the key that onOptionsItemSelected matches to open settings.
		 menu.add(0, 5, 0, "")
        .setIcon(R.drawable.menu_icon_setting_white)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled=true;
		// Opens the settings fragment inside StandardActivity and passes along the current device.
		if (item.getItemId() == 5) {
			Intent intent=new Intent(this, StandardActivity.class);
			intent.putExtra("extra_fragment", SmartLockSettingFragment.class);
			intent.putExtra("device_item", deviceItem);
			startActivity(intent);		
		}else {
			handled=super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_smart_lock);
		setTitle(R.string.txt_smartlock_unlock_title);
		
		// The device must be present here: initAccSetEngine and every request dereference it
		// without a null check.
		deviceItem=(DeviceItem) getSerializeFromExtra("device_item");
		
		statusBarHeight = ResourceHelper.getStatusBarHeight();
		actionBarHeight = (int) getResources().getDimension(R.dimen.action_bar_height);
		
		circularProgress = (CircularProgress) findViewById(R.id.mCricleProgress);
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		progressLayout=(RelativeLayout) findViewById(R.id.mRl_progress);
		dotLayout=(RelativeLayout) findViewById(R.id.mRl_dot);
		maskLayout=(RelativeLayout) findViewById(R.id.mRl_mask);
		infoLayout=(LinearLayout) findViewById(R.id.mLl_info);
		lockText=(TextView) findViewById(R.id.mTv_lock);
		progressImage=(ImageView) findViewById(R.id.mIv_progress);
		titleMainText = (TextView) findViewById(R.id.mTv_title_0);
		lockedTitleText = (TextView) findViewById(R.id.mTv_title_1);
		subtitleText = (TextView) findViewById(R.id.mTv_title_2);
		alertText = (TextView) findViewById(R.id.mTv_alert);
		historyText = (TextView) findViewById(R.id.mTv_history);
		topImage = (ImageView) findViewById(R.id.mIv_top);
		topCircleLayout=(RelativeLayout) findViewById(R.id.mCricle_top);
		bottomLayout = (RelativeLayout) findViewById(R.id.mIv_bottom);
		
		lastStatusText=(TextView) findViewById(R.id.mTv_laststatus);
		lastTimeText=(TextView)findViewById(R.id.mTv_lastTime);
		
		// Read before any drag changes the params, so these are the layout's original margins.
		circleTopMargin=((RelativeLayout.LayoutParams) topCircleLayout.getLayoutParams()).topMargin;
		bottomMargin=((RelativeLayout.LayoutParams) bottomLayout.getLayoutParams()).bottomMargin;
		
		screenHeight = DisplayUtils.getScreenHeight(this);
		
		topCircleLayout.setOnTouchListener(this);
		topCircleLayout.setOnClickListener(this);
		alertText.setOnClickListener(this);
		historyText.setOnClickListener(this);
		
		// The engine must exist before startStatusQuery, because that timer's first tick fires at
		// start and calls requestLockStatus right away.
		initAccSetEngine();
		
		startStatusQuery();
		startMaskTimer();
		
		startPolling();
	}

	private void initAccSetEngine() {
		// The callback forwards every engine reply, for both get and set, into handleResult.
		accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
		accSetEngine.setCallback(new DeviceAccSetEngine.OperateCallback() {				
			@Override
			public void onOperateResult(int method, boolean isSuccess, String body) {
				SmartLockEntryActivity.this.handleResult(method, isSuccess, body);
			}
		});
	}
	
	public void handleResult(int method,boolean isSuccess,String body){
		
		// Failure descriptions are checked first and skip the op_type parsing. A failed set
		// triggers a fresh status query, and a failed get counts as loaded, so state 10 can show
		// the failure text.
		String desc = JsonUtils.getJsonString(body, "desc");
        Logger.log("jni", "jni返回  --------   "+body);
        if (!TextUtils.isEmpty(desc)&&desc.contentEquals("common set failed")) {
			requestLockStatus();
			setUiState(10);
		}else if(!TextUtils.isEmpty(desc)&&desc.contentEquals("common get failed")){
			hasStatusLoaded=true;
			maskLayout.setVisibility(View.GONE);
			setUiState(10);
		}else {
			// A successful get also hides the loading mask, and then falls through to the op_type
			// handling below.
			if (!TextUtils.isEmpty(desc)&&desc.contentEquals("common get ok")) {
				hasStatusLoaded=true;
				maskLayout.setVisibility(View.GONE);
			}
		
		if (isSuccess) {
			
			// op_type 2 is the status reply. Its result_data is itself a JSON string that has to
			// be parsed again. If any of that parsing fails, lockStatus stays as it was and no UI
			// update happens.
			int op_type=JsonUtils.getJsonInt(body, "op_type");
			switch (op_type) {
			case 2:
				try {
					String result_data=JsonUtils.getJsonString(body, "result_data");
					lockStatus = Integer.parseInt(JsonUtils.getJsonString(result_data, "current_lock_status"));
				    setUiState(10); 
                 
				} catch (Exception e) {
				}
				
				break;
			case 8:
				// op_type 8 is the command reply. Values other than 0 and 1 leave lockStatus and
				// commandReceived unchanged. Example: a reply with lock_switch 1 sets lockStatus
				// to 1 and shows state 9.
				int lock_switch = Integer.parseInt(JsonUtils.getJsonString(body,"lock_switch"));
				if (lock_switch==0) {
					lockStatus=0;
					commandReceived=true;
				}else if(lock_switch==1){
					lockStatus=1;
					commandReceived=true;
				}
				
				// States 8 and 9 are set directly here, so they replace the spinner even though
				// waitingForResult is still true.
				if (commandReceived&&lockStatus==0) {
					setUiState(8);
					Logger.log("pic", "-----------------"+" 8  001");
					Logger.log("jni", "---------------------------------开锁返回===");
				}else if(commandReceived&&lockStatus==1) {
					setUiState(9);
					Logger.log("pic", "-----------------"+" 9  001");
					Logger.log("jni", "---------------------------------关锁返回===");
				}
				
				// Event 308 is posted 5 seconds after every command reply, whatever value it
				// carried.
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						PermissionEventBus.post(new EventMessage(308));
						
					}
				}, 5*1000);
				
				break;

			default:
				break;
			}
			
		}

		}
	}
	
	public void toggleLock(){
		
			// With no known status, a swipe only asks for the status again and sends no command.
			if (lockStatus==-1) {
				requestLockStatus();
			}else {
				
				// Starts the spinner and the timeout before the request goes out. commandReceived
				// is cleared so only a reply to this command can end it.
				startTimeoutCountdown();
				commandReceived=false;
				JSONObject topObject = new JSONObject();
				JSONObject secondObject = new JSONObject();
				
				try {
					secondObject.put("passive_id",deviceItem.physical_id);
					secondObject.put("user_id", AccountManager2.getLoginInfo().userId()
);
					
					// Sends the opposite of the current status: lockStatus 0 sends lock_switch 1,
					// and lockStatus 1 sends 0.
					if (lockStatus==0) {
						secondObject.put("lock_switch", 1);
						Logger.log("jni", "-----------------------------------------------"+" 开锁");
					}else if(lockStatus==1){
						Logger.log("jni", "-----------------------------------------------"+" 关锁");
						secondObject.put("lock_switch", 0);
					}
				
					topObject.put("op_type", 8);
					// request_data is put in as a string holding the inner JSON, not as a nested
					// object, so it matches how handleResult reads result_data back.
					topObject.put("request_data", secondObject.toString());
					
					accSetEngine.setCommonDevice(topObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
	}
	
	public void requestLockStatus(){
		
		JSONObject topObject = new JSONObject();
		JSONObject secondObject = new JSONObject();
		
		try {
			secondObject.put("passive_id",deviceItem.physical_id);
			
			// Status requests carry only the device id. The answer comes back through handleResult
			// as op_type 2.
			topObject.put("op_type", 2);
			topObject.put("request_data", secondObject.toString());
			
			accSetEngine.getCommonDevice(topObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Measured heights exist only after layout, so the limits are worked out here rather than
		// at creation, and again each time focus returns.
		if (hasFocus) {

			int topRelativeViewHeight = topCircleLayout.getMeasuredHeight();
			int bottomRelativeViewHeight=bottomLayout.getMeasuredHeight();
			// Example: status bar 24, action bar 56, top margin 40 and a 200 px circle give
			// topLimit 24+56+40+100 = 220. A 1920 px screen with bottom margin 60 and a 200 px
			// bottom view gives bottomLimit 1920-60-100 = 1760.
			topLimit = statusBarHeight + actionBarHeight + circleTopMargin + topRelativeViewHeight/2;
			bottomLimit = screenHeight - bottomMargin - bottomRelativeViewHeight/2;
			circleHalfHeight=topRelativeViewHeight/2;
			
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		int event_y = (int) event.getRawY();
		boolean handled=false;
		// While the status is unknown the circle cannot be dragged. A release counts as a click,
		// which re-queries the status, and the mask is shown. Returning false leaves the event to
		// the view's own handling.
		if (lockStatus==-1) {
			topCircleLayout.requestDisallowInterceptTouchEvent(true);
			if (event.getAction()==MotionEvent.ACTION_UP) {
				topCircleLayout.performClick();
			}
			maskLayout.setVisibility(View.VISIBLE);
			
		}else {
			
			topCircleLayout.requestDisallowInterceptTouchEvent(false);
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
	
					setUiState(1);
					// Example: a finger at raw Y 300 on a circle with topMargin 40 gives
					// touchOffset 260, so later moves keep that gap.
					touchOffset = event_y - ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin;
					
					break;
				case MotionEvent.ACTION_UP:
	
					// Exact equality happens only when the last move was clamped at bottomLimit. A
					// release within swipeDistanceDp of the bottom snaps back and then falls too,
					// while anything higher animates back to the top. Example at density 3: a 50
					// dp swipe distance is 150 px, so currentTop 1700 with bottomLimit 1760 snaps
					// back.
					if (currentTop == bottomLimit) {
						uiHandler.sendEmptyMessageDelayed(1, 200);
					} else if (bottomLimit - currentTop > ResourceHelper.dpToPx(this, swipeDistanceDp)) {
						animateToTop();
					} else {
						animateSnapBack();
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
	
					break;
				case MotionEvent.ACTION_POINTER_UP:
	
					break;
				case MotionEvent.ACTION_MOVE:
	
					RelativeLayout.LayoutParams pm = (RelativeLayout.LayoutParams) view.getLayoutParams();
					pm.topMargin = event_y - touchOffset;
					// Converts the new topMargin into the raw-screen centre, the same frame as
					// topLimit and bottomLimit. Example with the numbers above: topMargin 40 gives
					// 40+100+24+56 = 220, which is exactly topLimit.
					int currentTopMargin = event_y - touchOffset + circleHalfHeight + statusBarHeight + actionBarHeight;
					
					// Clamps the circle so its centre never goes above topLimit.
					if (currentTopMargin < topLimit) {
						pm.topMargin = topLimit - circleHalfHeight - actionBarHeight - statusBarHeight;
					}
	
					// Three zones decide the feedback. Within thresholdDp of the top there is no
					// vibration. The middle shows state 2 with no vibration. Within thresholdDp of
					// the bottom it shows state 3 and vibrates.
					if (currentTopMargin < topLimit + ResourceHelper.dpToPx(this, thresholdDp)) {
						VibratorHelper.getInstance(this);
						VibratorHelper.stopVibration();				
					} else if (currentTopMargin < bottomLimit - ResourceHelper.dpToPx(this, thresholdDp)) {
						
						this.setUiState(2);
						VibratorHelper.getInstance(this);
						VibratorHelper.stopVibration();				
					} else {
						
						this.setUiState(3);
						VibratorHelper.getInstance(this);
						VibratorHelper.startVibration();					
					}
	
					// The bottom clamp comes after the zone checks, so a drag past the bottom
					// still counts as being in the vibrating zone.
					if (currentTopMargin > bottomLimit) {
						pm.topMargin = bottomLimit - circleHalfHeight - actionBarHeight - statusBarHeight;
					}
	
					// Stores the clamped centre for ACTION_UP and the release animations to
					// measure from.
					currentTop=pm.topMargin +circleHalfHeight + actionBarHeight + statusBarHeight;
					
					view.setLayoutParams(pm);
					break;
	
			}
			rootLayout.invalidate();
			
			handled=true;
		}
		
		return handled;
	}
	
	/*
	 * 0是初始状态 1是执行上移动画 2是在顶部时 3是在底部时 4是转圈的时候 5是上移动画执行完成之后 6下落动画执行完成之后
	 * 7是回弹时 8是锁上   9 是解锁   10是异常状态  
	 */
	public void setUiState(int state){
		
		// Most states only toggle visibility and text. States 1, 5 and 6 also start or clear
		// animations, and state 10 routes to 8 or 9 when the status is known.
		switch (state) {
		case 0:
			Logger.log("vvv", "-----------------------------------------------"+"000");
			infoLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
			
			
			titleMainText.setVisibility(View.GONE);
			lockedTitleText.setVisibility(View.VISIBLE);
			subtitleText.setVisibility(View.VISIBLE);

			dotLayout.setVisibility(View.INVISIBLE);
			
			
			// Unknown and 0 share the same texts as state 8, and 1 uses the texts of state 9.
			if (lockStatus==-1) {
				lockedTitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type1));
				subtitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type7));
			}else if(lockStatus==0){
				lockedTitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type1));
				subtitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type7));
			}else if (lockStatus==1) {
				lockedTitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type3));
				subtitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type5));
			}
			
			break;
		case 1:
			Logger.log("vvv", "-----------------------------------------------"+"001"+"    "+lockStatus);
			infoLayout.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			
			
			titleMainText.setVisibility(View.VISIBLE);
			lockedTitleText.setVisibility(View.INVISIBLE);
			subtitleText.setVisibility(View.INVISIBLE);
			
			dotLayout.setVisibility(View.VISIBLE);
			
			titleMainText.setText(lockStatus==0?ResourceHelper.getString(R.string.txt_smartlock_title_type8):ResourceHelper.getString(R.string.txt_smartlock_title_type6));
			topImage.setVisibility(View.INVISIBLE);
			
			dotLayout.setVisibility(View.VISIBLE);
			
			// Each guard checks only that an animation of that type is attached to the view. With
			// fillAfter it stays attached until states 5 or 6 clear it, so repeated ACTION_DOWNs
			// do not restart the shrink or the fades.
			if (!isScaleAnimating(topCircleLayout)) {
				// Shrinks the circle to 80% around its centre while it is held.
				ScaleAnimation animation=new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(200);
				animation.setFillAfter(true);
				topCircleLayout.setAnimation(animation);
			}

			
			if (!isAlphaAnimating(bottomLayout)) {
				Logger.log("lock", "执行动画--------------"+"001");
				AlphaAnimation animation=new AlphaAnimation(0, 1);
				animation.setDuration(600);
				animation.setFillAfter(true);
				bottomLayout.setAnimation(animation);
			}

			
			if (!isAlphaAnimating(infoLayout)) {
				Logger.log("lock", "执行动画--------------"+"002");
				AlphaAnimation animation=new AlphaAnimation(1, 0);
				animation.setDuration(600);
				animation.setFillAfter(true);
				infoLayout.setAnimation(animation);
			}
			
			break;
		case 2:
			Logger.log("vvv", "-----------------------------------------------"+"002");
			dotLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.INVISIBLE);

			bottomLayout.setVisibility(View.VISIBLE);
			lockText.setVisibility(View.VISIBLE);
			
			titleMainText.setVisibility(View.VISIBLE);
			lockedTitleText.setVisibility(View.GONE);
			subtitleText.setVisibility(View.GONE);
			
			titleMainText.setText(lockStatus==0?ResourceHelper.getString(R.string.txt_smartlock_title_type8):ResourceHelper.getString(R.string.txt_smartlock_title_type6));
			
			break;
		case 3:
			Logger.log("vvv", "-----------------------------------------------"+"003");
			dotLayout.setVisibility(View.INVISIBLE);
			infoLayout.setVisibility(View.INVISIBLE);
			
			bottomLayout.setVisibility(View.VISIBLE);
			lockText.setVisibility(View.INVISIBLE);
			
			break;
		case 4:			
			Logger.log("vvv", "-----------------------------------------------"+"004");
			
			// Spinner phase of a command: the circle is GONE until a reply brings in state 8 or 9,
			// or until state 5 restores it.
			circularProgress.setVisibility(View.VISIBLE);
			topCircleLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
			dotLayout.setVisibility(View.INVISIBLE);
			
			titleMainText.setVisibility(View.VISIBLE);
			titleMainText.setText(lockStatus==0?ResourceHelper.getString(R.string.txt_smartlock_title_type4):ResourceHelper.getString(R.string.txt_smartlock_title_type2));
			lockedTitleText.setVisibility(View.GONE);
			subtitleText.setVisibility(View.GONE);
			
			break;
		case 5:
			Logger.log("vvv", "-----------------------------------------------"+"005");

			topCircleLayout.setVisibility(View.VISIBLE);
			
			topCircleLayout.setScaleX(1f);
			topCircleLayout.setScaleY(1f);
			topCircleLayout.clearAnimation();
			
			progressLayout.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
			dotLayout.setVisibility(View.INVISIBLE);
			infoLayout.setVisibility(View.VISIBLE);
			
			// Puts the circle back at its top rest spot. With the formula in onWindowFocusChanged,
			// this margin works out to circleTopMargin. Example: 220-100-24-56 = 40.
			RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams) topCircleLayout.getLayoutParams();
			param.topMargin=topLimit-circleHalfHeight-statusBarHeight-actionBarHeight;
			topCircleLayout.setLayoutParams(param);
			
			rootLayout.invalidate();

			
			break;
		case 6:
			Logger.log("vvv", "-----------------------------------------------"+"006");
			
			// Crossfades the bottom target out and the info block in over 300 ms. The delayed
			// runnable below then clears both animations once they end, which also lets the state
			// 1 fades run again on the next drag.
			bottomLayout.clearAnimation();
			
			Logger.log("lock", "执行动画--------------"+"003");
			AlphaAnimation animation=new AlphaAnimation(1.0f, 0);
			animation.setDuration(300);
			animation.setFillAfter(true);
			bottomLayout.setAnimation(animation);
			
			infoLayout.setVisibility(View.VISIBLE);

			infoLayout.clearAnimation();
			
			Logger.log("lock", "执行动画--------------"+"004");
			AlphaAnimation infoAnimation=new AlphaAnimation(0, 1.0f);
			infoAnimation.setDuration(300);
			infoAnimation.setFillAfter(true);
			infoLayout.setAnimation(infoAnimation);
			
			uiHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					bottomLayout.clearAnimation();
					infoLayout.clearAnimation();
					bottomLayout.setVisibility(View.INVISIBLE);
				}
			}, 300);

			
			titleMainText.setVisibility(View.GONE);
			lockedTitleText.setVisibility(View.VISIBLE);
			subtitleText.setVisibility(View.VISIBLE);
			dotLayout.setVisibility(View.INVISIBLE);
			topImage.setVisibility(View.VISIBLE);
			
			// Undoes the state 1 shrink by resetting the scale and dropping the attached
			// ScaleAnimation.
			topCircleLayout.setScaleX(1f);
			topCircleLayout.setScaleY(1f);
			topCircleLayout.clearAnimation();
			
			break;
		case 7:
			Logger.log("vvv", "-----------------------------------------------"+"007");
			
			bottomLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.INVISIBLE);
			
			break;
		case 8:
			Logger.log("vvv", "-----------------------------------------------"+"008");
			// State 8 always shows the locked icon and texts, and state 9 the unlocked ones,
			// whatever lockStatus holds.
			topImage.setImageResource(R.drawable.icon_smartlock_status_locked);
			Logger.log("pic", "-----------------"+" lock");
			
			progressLayout.setVisibility(View.GONE);
			topCircleLayout.setVisibility(View.VISIBLE);
			
			titleMainText.setVisibility(View.GONE);
			lockedTitleText.setVisibility(View.VISIBLE);
			subtitleText.setVisibility(View.VISIBLE);
			lockedTitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type1));
			subtitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type7));
			
			break;
		case 9:
			Logger.log("vvv", "-----------------------------------------------"+"009");
			topImage.setImageResource(R.drawable.icon_smartlock_status_unlock);
			Logger.log("pic", "-----------------"+" unlock");
			progressLayout.setVisibility(View.GONE);
			topCircleLayout.setVisibility(View.VISIBLE);
			
			titleMainText.setVisibility(View.GONE);
			lockedTitleText.setVisibility(View.VISIBLE);
			subtitleText.setVisibility(View.VISIBLE);
			lockedTitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type3));
			subtitleText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type5));
		
			break;
		case 10:
			
			Logger.log("vvv", "-----------------------------------------------"+"010"+"    "+waitingForResult);
			
			// Does nothing while a command countdown runs, so periodic status replies do not
			// replace the spinner.
			if (!waitingForResult) {
				
				if (lockStatus==-1) {
					titleMainText.setVisibility(View.VISIBLE);
					lockedTitleText.setVisibility(View.GONE);
					subtitleText.setVisibility(View.GONE);
					
					// The failure text is shown only after a get reply has arrived. Before that,
					// only the icon changes.
					if (hasStatusLoaded) {
						titleMainText.setText(ResourceHelper.getString(R.string.txt_smartlock_title_type0));
					}
					topImage.setImageResource(R.drawable.icon_smartlock_rotate);
					Logger.log("pic", "-----------------"+" failed");
				}else if(lockStatus==0){
					setUiState(8);
					Logger.log("pic", "-----------------"+" 8  002");	
					
				}else if (lockStatus==1) {				
					setUiState(9);
					Logger.log("pic", "-----------------"+" 9  002");
				}
			}			
			break;

		default:
			break;
		}
		

	}
	
	public void startTimeoutCountdown(){
		
		// Cancels any earlier countdown first, so only one timeout runs at a time. pollCount
		// restarts at 0 for each command.
		waitingForResult=true;
		pollCount=0;
		setUiState(4);
		VibratorHelper.getInstance(this);
        VibratorHelper.stopVibration();
		
		if (timeoutTimer!=null) {
			timeoutTimer.cancel();
			timeoutTimer=null;
		}
		
		// Lasts 12 seconds with a tick every 100 ms. Each tick posts message 0 to uiHandler, and
		// onFinish lifts the waitingForResult block and shows whatever status is known.
		timeoutTimer=new CountDownTimer(12*1000, 100) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				uiHandler.sendEmptyMessage(0);
			}
			
			@Override
			public void onFinish() {
				waitingForResult=false;
				setUiState(10);
			}
		};
		
		timeoutTimer.start();
	}
	
	public void startStatusQuery(){
		
		// The null check keeps repeated calls from starting a second query loop.
		if (queryTimer==null) {
			
			// Integer.MAX_VALUE ms is about 24.8 days, so the loop in effect runs until onDestroy
			// cancels it. A query goes out when the timer starts and then every 5 seconds.
			queryTimer=new CountDownTimer(Integer.MAX_VALUE, 5*1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {

					Logger.log("jni", "------------------------------------------------------------------------------------------------------------------------------  查询");
					requestLockStatus();
				}
				
				@Override
				public void onFinish() {
					
				}
			};
			queryTimer.start();
		}
		
	}
	
	public void startMaskTimer(){
		
		maskTimer=new CountDownTimer(Integer.MAX_VALUE, 5*1000) {
			
			// tickCount lives in the anonymous timer. Its first tick comes at start and its second
			// about 5 seconds later, and that second tick hides the mask if no get reply already
			// did.
			int tickCount = 0;

			@Override
			public void onTick(long millisUntilFinished) {
				tickCount++;
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (tickCount==2) {
							maskLayout.setVisibility(View.GONE);
						}
						
						// While the status is still unknown, every tick refreshes the failure look
						// of state 10.
						if (lockStatus==-1) {
							setUiState(10);
						}
					}
				});
			}
			
			@Override
			public void onFinish() {
				
			}
		};
		maskTimer.start();
	}
	
	public void animateToTop(){		
		VibratorHelper.getInstance(this);
        VibratorHelper.stopVibration();
        
        // Example: currentTop 1000 with topLimit 220 slides the circle up 780 px over 200 ms.
        int disWithTop=currentTop-topLimit;
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                -disWithTop);
        
        ta.setDuration(200);
        ta.setFillAfter(true);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            	
            	// The translation is only visual. At the end the real margin is set to the
            	// original top and the animation is cleared, so fillAfter does not add the offset
            	// a second time.
            	RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams) topCircleLayout.getLayoutParams();
            	param.topMargin=circleTopMargin;
                topCircleLayout.setLayoutParams(param);
                
                setUiState(6);
                
                currentTop=topLimit;
                topCircleLayout.clearAnimation();
            }
        });
        topCircleLayout.startAnimation(ta);
		
	}
	
	public void animateToBottom(){
		VibratorHelper.getInstance(this);
        VibratorHelper.stopVibration();
        
		// Starts from the bottom-clamped position and slides the full track back to the top over
		// 300 ms, for example 1760-220 = 1540 px.
		int disWithCircleTop=bottomLimit-topLimit;
		
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                -disWithCircleTop);	
        ta.setDuration(300);
        ta.setFillAfter(true);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            	
            	RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams) topCircleLayout.getLayoutParams();
            	param.topMargin=circleTopMargin;
                topCircleLayout.setLayoutParams(param);
                
                // State 6 restores the resting look first. toggleLock then switches to the spinner
                // through state 4, so this order leaves the spinner showing.
                setUiState(6);
                
                currentTop=topLimit;
                topCircleLayout.clearAnimation();
                toggleLock();
                
            }
        });
        topCircleLayout.startAnimation(ta);
	}
	
	
	public void animateSnapBack(){
		
		dotLayout.setVisibility(View.INVISIBLE);
		
        // Slides the circle down the remaining gap over 100 ms, then fixes its margin at the
        // bottom spot. After 200 ms, message 1 runs animateToBottom, so a near-miss release still
        // ends in a toggle.
        int disWithBottom=bottomLimit-currentTop;
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                disWithBottom);
        
        ta.setDuration(100);
        ta.setFillAfter(true);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            	topCircleLayout.clearAnimation();
            	RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams) topCircleLayout.getLayoutParams();
            	currentTop=topLimit;
            	param.topMargin=bottomLimit-circleHalfHeight-actionBarHeight-statusBarHeight;
                topCircleLayout.setLayoutParams(param);
                uiHandler.sendEmptyMessageDelayed(1, 200);
                
                setUiState(7);
            }
        });
        topCircleLayout.startAnimation(ta);
		
	}
	
	
	
	public boolean isScaleAnimating(View view){
		
		boolean isAnimating=false;
		
		// Reports only that a ScaleAnimation is attached, not whether it is still running.
		if ( (view.getAnimation()!=null) && (view.getAnimation() instanceof ScaleAnimation)) {
			isAnimating=true;
		}
		
		return isAnimating;
	}
	
	public boolean isAlphaAnimating(View view){
		
		boolean isAnimating=false;
		
		// The same check as isScaleAnimating, for AlphaAnimation.
		if ( (view.getAnimation()!=null) && (view.getAnimation() instanceof AlphaAnimation)) {
			isAnimating=true;
		}
		
		return isAnimating;
	}
	
	@Override
	public void onClick(View view) {
		
		switch(view.getId()){
			case R.id.mCricle_top:
				
				// Tapping the circle clears the known status, so dragging stays blocked until the
				// next status reply sets it again.
				lockStatus=-1;
				requestLockStatus(); 
				
				break;
			case R.id.mTv_alert:
				
				// Opens the alert screen for the current device.
				Intent intent=new Intent(this, SmartLockAlertActivity.class);
				intent.putExtra("device_item", deviceItem);
				startActivity(intent);
				
				
				break;
			default:
				break;
		}
		
		
	}
	
	public void startPolling(){
        
		// looping refresh.
		
		if (pollTimer==null) {
			// Existing timer and task are reused. After stopPolling sets both to null, the next
			// call builds new ones.
			pollTimer=new Timer();
		}
		
		if (pollTask==null) {
			pollTask = new  TimerTask() {
    			@Override
    			public void run() {    				
    				refreshLastAlarm();
    			}
    		};
		}
        // The first refresh runs after 2 seconds, then every 4 seconds, on the Timer thread.
        pollTimer.schedule(pollTask,2*1000, 4*1000);
    }
    
    public void stopPolling(){
    	// Cancelling both and then setting them to null lets startPolling schedule a fresh task
    	// later. Exceptions here are swallowed.
    	try {
    		if (pollTask!=null) {
            	pollTask.cancel();
            }
            
            if (pollTimer!=null) {
            	pollTimer.cancel();
            }
            pollTask=null;
            pollTimer=null;
		} catch (Exception e) {
		}
		
    }
	
	private void refreshLastAlarm(){
		  // Loads fingerprints first so the alarm entry can be labelled by finger name. If that
		  // load fails, no alarm query is made and the labels stay unchanged.
		  FingerprintRepository.getInstance().loadFingerprints(deviceItem, new FingerprintRepository.LoadCallback() {
	            @Override
	            public void onResult(boolean success, List<FingerprintListResponse.FingerprintInfo> fingerprints) {
	                if (success) {
	                	 AlarmManagerHelper.getInstance().queryAlarms(deviceItem.hub_id, deviceItem.physical_id, null, "", 0L, new AlarmManagerHelper.AlarmListCallback() {
	                         @Override
	                         public void onAlarmsResult(int code, List<AlarmItem> list, int totalCount) {
	                        	  try {
	                        		  // A failed code or an empty list hides the time line. The
	                        		  // status line keeps its previous text.
	                        		  if (ErrorCodes.isSuccessCode(code)) {									
		                            		if (list==null||list.isEmpty()) {
										    	lastTimeText.setVisibility(View.GONE);
											}else {
												// Only the first entry of the returned list is
												// shown. Types 38 and 39 set the status text, and
												// any other type leaves it unchanged.
												AlarmItem alarmItem=list.get(0);
												
												switch (alarmItem.type) {
												case 38:
													lastStatusText.setText(R.string.txt_smartlock_last_unlock);
													break;
												case 39:
													lastStatusText.setText(R.string.txt_smartlock_last_locked);
													break;

												}
												
												String fingerName="";
												
												if (!TextUtils.isEmpty(alarmItem.finger_id)&&fingerprints!=null&&!fingerprints.isEmpty()) {
													fingerName=findFingerName(alarmItem,fingerprints);
												}
												
												String from_username=alarmItem.from_username;
												
												// Label priority is finger name, then the sending
												// user's name, then the time alone. "hh:mm:ss a" is
												// 12-hour time with an AM/PM marker, for example
												// "03:15:42 PM by <name>".
												if (!TextUtils.isEmpty(fingerName)) {
													lastTimeText.setText(TimeUtil.formatTimeUtcMillis("hh:mm:ss a", alarmItem.create_time)+" by "+fingerName);
												}else if (!TextUtils.isEmpty(from_username)) {
													lastTimeText.setText(TimeUtil.formatTimeUtcMillis("hh:mm:ss a", alarmItem.create_time)+" by "+from_username);
												}else {
													lastTimeText.setText(TimeUtil.formatTimeUtcMillis("hh:mm:ss a", alarmItem.create_time));
												}					
												
												lastTimeText.setVisibility(View.VISIBLE);
											}			
									}else {
										lastTimeText.setVisibility(View.GONE);
									}
								} catch (Exception e) {
								}		                        	 
	                         }
	                     });
	                }
	            }
	        });
	}
	
	public String findFingerName(AlarmItem alarmItem,List<FingerprintListResponse.FingerprintInfo> listfinger){
		String fingerName="";
		// Scans the whole list with no early exit, so if ids repeat, the last match wins. If
		// nothing matches, the result is an empty string.
		for (FingerprintListResponse.FingerprintInfo fingerprintInfo : listfinger) {
				
			if (fingerprintInfo.getFinger_id().contentEquals(alarmItem.finger_id)) {
				fingerName=fingerprintInfo.getFinger_name();
			}			
		}
		return fingerName;
	}
	
	@Override
    protected boolean isBindEventBusHere() {
        // Returning true makes the base class deliver bus events to onEventComming.
        return true;
    }
	
	@Override
	protected void onEventComming(EventMessage eventMessage) {
		super.onEventComming(eventMessage);
		switch (eventMessage.what) {
		case 415:
			// Replaces the device used by later requests and by the alarm polling.
			deviceItem=(DeviceItem)eventMessage.obj;
			break;
		case 101:
			
			String physical_id=(String) eventMessage.obj;
			// Closes this screen when event 101 names this device, comparing ids
			// case-insensitively.
			if (deviceItem.physical_id.equalsIgnoreCase(physical_id)) {
				finish();
			}
			break;

		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels all three countdowns so no tick reaches views or the engine after destruction.
		if (timeoutTimer!=null) {
			timeoutTimer.cancel();
			timeoutTimer=null;
		}
		
		if (queryTimer!=null) {
			queryTimer.cancel();
			queryTimer=null;
		}
		
		if (maskTimer!=null) {
			maskTimer.cancel();
			maskTimer=null;
		}
		
		VibratorHelper.getInstance(this);
		VibratorHelper.stopVibration();
		// Removes pending message 0 and 1 and the delayed state 6 runnable before the handler is
		// set to null.
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler=null;
		
		// Stops the background alarm polling last, after the UI-thread work has been torn down.
		stopPolling();
		
	}

	
}

/*
 * Drives a smart lock screen: it queries the lock's access record, shows locked or unlocked as an
 * icon, and unlocks when the user slides the sliding view. An unlock sends lock state 0 through
 * the engine and opens a waiting dialog backed by two timers: a poll that re-queries the record
 * every two seconds until it reports unlocked, and a one-shot timeout after 120 seconds that
 * resets the screen to locked. Once unlocked, a one-second timer counts down and relocks the
 * screen locally. The timers, accessItem and pendingAction are shared by these callbacks, and
 * onDestroy cancels all three timers.
 */
package com.cydedex.ui.devset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks.ModelListCallback;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.widget.statusbar.StatusBarHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.util.TimerScheduler.TimerListener;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.SlidingLockView;
import com.cydedex.ui.event.SmartLockFakeLogActivity;

import java.util.List;

public class SmartLockActivity extends BaseActivity implements 
		DeviceAccSetEngine.OperateCallback, SlidingLockView.OnLockListener {

	// 等待开门过程显示的dialog
	private ProgressBar progressBar;
	/**
	 * Built once by showUnlockDialog and reused; its cancel listener and progress bar come from
	 * that first build.
	 */
	private AlertDialog dialog;
	private String deviceId;

	/**
	 * Two minutes; besides the timeout, timeoutMillis/2000 gives 60, the number of two-second poll
	 * periods, which scales the progress bar.
	 */
	private final int timeoutMillis = 120*1000; 
	/**
	 * Each timer is created lazily, and cancelAll is called before every reschedule so earlier
	 * schedules on that timer stop.
	 */
	private TimerScheduler timeoutTimer;
	private TimerScheduler pollTimer;
	private TimerScheduler autoLockTimer;

	// 锁的状态的标记，0开锁，1上锁
	private AccessItem accessItem;
	private DeviceAccSetEngine accessSetEngine;

	// view
	private SlidingLockView slidingLockView;
	private RelativeLayout container;
	private ImageView waveImageView;
	private ImageView waveImageView2;
	private ImageView lockImageView;

	private String hubId;
	private int deviceType;
	private int hubType;
	// 下一步操作
	private int pendingAction = -1;

    /**
     * Shown when the slider reports unlock and dismissed by the next onOperateResult; nulling it
     * makes a second dismiss do nothing.
     */
    private Dialog loadingDialog = null;
    
    private TimerScheduler.TimerListener timeoutCallback = new TimerListener() {
		
		// Fires when no unlocked state arrived within the timeout: it fills the bar, marks the
		// cached record locked, resets the slider to locked and touchable, and stops polling.
		@Override
		public void onTimer(int millis) {
			if (progressBar != null) {
				progressBar.setProgress(100);
			}
			Logger.debug("hello===========" + millis);
			if (accessItem != null) {
				accessItem.locked = 1;
			}
			dialog.dismiss();
			slidingLockView.setUnlocked(false);
			slidingLockView.setTouchable(true);
			pollTimer.cancelAll();
			updateLockIcon();
		}
	};
	
	private TimerListener pollCallback = new TimerListener() {
		
		@Override
		public void onTimer(int millis) {
			Logger.debug("hello=====times=" + millis);
			if (progressBar != null) {
				// Example: with onTimer given 30, 100 * 30 / 60 + 0.5 = 50.5, which the cast
				// truncates to 50.
				progressBar.setProgress((int)(100.f * millis/(timeoutMillis/2000)+0.5));
			}
			DeviceApi.queryPassiveAccess(hubId, hubType,
					deviceId, -1, new ModelListCallback<AccessItem>() {
				
				@Override
				public void onResult(int errCode, List<AccessItem> datas) {
					// Failed or empty responses are ignored and the next poll tries again; only
					// the first record is used.
					if (ErrorCodes.isSuccess(errCode) && datas != null && datas.size() > 0) {
						accessItem = datas.get(0);
						// Unlocked: stopping both timers prevents further polls and a later
						// timeout relocking the screen. Reusing autoLockTimer with cancelAll
						// restarts any running countdown from the start.
						if (accessItem.locked == 0) {
							updateLockIcon();
							dialog.dismiss();
							timeoutTimer.cancelAll();
							pollTimer.cancelAll();
							if (autoLockTimer == null) {
								autoLockTimer = new TimerScheduler();
							} else {
								autoLockTimer.cancelAll();
							}
							ResourceHelper.showShortToastRes(R.string.activity_smart_lock_unlock_tips);
							// No initial delay, then once per second.
							autoLockTimer.scheduleRepeating(autoLockCallback, 0, 1000);
						}
					}
				}
			});
		}
	};
	
	private TimerListener autoLockCallback  = new TimerListener() {
		
		@Override
		public void onTimer(int millis) {
			Logger.debug("hello===========" + millis);
			// Values below 21 show a countdown of 21 minus the value, so 5 shows 16; from 21 on,
			// the screen relocks and the timer stops.
			if (millis < 21) {
				slidingLockView.setShowAutoLockText(true, 21 - millis);
			} else {
				// accessItem is non-null here, since this timer starts only after a poll has
				// assigned it.
				accessItem.locked = 1;
				slidingLockView.setUnlocked(false);
				slidingLockView.setTouchable(true);
				updateLockIcon();
				autoLockTimer.cancelAll();
			}
		}
	};
	
	private void stopWaveAnimation() {
		waveImageView.clearAnimation();
		waveImageView2.clearAnimation();
	}
	
	/**
	 * Same as createWaveAnimation but starting 500 ms later, so the second ring trails the first
	 * by a third of its 1500 ms cycle; both scale from 1 to 3.5 about the view's centre while
	 * fading out, repeating forever.
	 */
	private AnimationSet createDelayedWaveAnimation() {
		Animation scaleAnimation = new ScaleAnimation(1f, 3.5f, 1f, 3.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		Animation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setDuration(1500);
		scaleAnimation.setDuration(1500);
		scaleAnimation.setStartOffset(500);
		alphaAnimation.setStartOffset(500);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		return animationSet;
	}
	
	private AnimationSet createWaveAnimation() {
		Animation scaleAnimation = new ScaleAnimation(1f, 3.5f, 1f, 3.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		Animation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setDuration(1500);
		scaleAnimation.setDuration(1500);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		return animationSet;
	}
	
	private void initViews() {
		setTitle(R.string.title_smart_lock);
		waveImageView = (ImageView)findViewById(R.id.iv_smart_lock_wave);
		waveImageView2 = (ImageView)findViewById(R.id.iv_smart_lock_wave2);
		lockImageView = (ImageView)findViewById(R.id.iv_lock);
		container = (RelativeLayout)findViewById(R.id.rl_container);
		// 滑动view
		slidingLockView = (SlidingLockView)findViewById(R.id.sliding_lock_view);
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	/**
	 * The waves start and the slider is enabled before the reply arrives. An error shows a toast
	 * and leaves accessItem as it was, and an empty result closes the screen.
	 */
	private void fetchAccessItem() {
		startWaveAnimation();
		slidingLockView.setTouchable(true);
		DeviceApi.queryPassiveAccess(hubId, hubType,
				deviceId, deviceType, new ModelListCallback<AccessItem>() {
			@Override
			public void onResult(int errCode, List<AccessItem> datas) {
				if (ErrorCodes.isSuccess(errCode)) {
					if (datas != null && datas.size() > 0) {
						accessItem = datas.get(0);
						updateLockIcon();
					} else {
						// 没有指定的accessItem
						finish();
					}
				} else {
					ResourceHelper.showShortToastRes(R.string.errcode_100100107);
				}
			}
		});
	}
	
	private void startWaveAnimation() {
		waveImageView.startAnimation(createWaveAnimation());
		waveImageView2.startAnimation(createDelayedWaveAnimation());
		createDelayedWaveAnimation();
	}

	/**
	 *  显示等待锁开锁的Dialog
	 */
	private void showUnlockDialog() {

		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SmartLockActivity.this);
			View dialogContentView = LayoutInflater.from(SmartLockActivity.this).inflate(R.layout.dlg_smart_lock_wait_and_cancel, null);
			TextView cancel = (TextView)dialogContentView.findViewById(R.id.tv_cancel);
			progressBar = (ProgressBar)dialogContentView.findViewById(R.id.progress_bar);
			builder.setView(dialogContentView);
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//手动取消开锁，设置锁状态为上锁状态给设备端
					accessSetEngine.setLockState(1, deviceId);
					if (accessItem != null) {
						accessItem.locked = 1;
					}
					dialog.dismiss();
					slidingLockView.setUnlocked(false);
					slidingLockView.setTouchable(true);
					if (pollTimer != null) {
						pollTimer.cancelAll();
					}
					if (timeoutTimer != null) {
						timeoutTimer.cancelAll();
					}
					updateLockIcon();
				}
			});

		}
		progressBar.setProgress(0);
		progressBar.setMax(100);
		dialog.show();
		// Clearing pendingAction here means a later successful onOperateResult with cmd 30 does not
		// reopen the dialog.
		pendingAction = -1;
		if (timeoutTimer == null) {
			timeoutTimer = new TimerScheduler();
		} else {
			timeoutTimer.cancelAll();
		}
		// The timeout fires once after 120 s; polling begins after 1 s and repeats every 2 s.
		timeoutTimer.scheduleOnce(timeoutCallback, timeoutMillis);
		if (pollTimer == null) {
			pollTimer = new TimerScheduler();
		} else {
			pollTimer.cancelAll();
		}
		pollTimer.scheduleRepeating(pollCallback, 1000, 2000);
	}

	private void setLockListener() {
		// set unlock listener
		slidingLockView.setOnLocklistener(this);
	}

	/**
	 * Without a record the icon shows locked; only locked == 0 shows unlocked.
	 */
	private void updateLockIcon() {
		if (accessItem != null && accessItem.locked == 0) {
			lockImageView.setImageResource(R.drawable.icon_smart_lock_unlocked);
		} else {
			lockImageView.setImageResource(R.drawable.icon_smart_lock_locked);
		}
	}

	private void initAccessEngine() {
		accessSetEngine = new DeviceAccSetEngine(hubId);
		accessSetEngine.setCallback(this);
	}

	@Override
	public void onOperateResult(int cmd, boolean success, String message) {
		// The loading dialog closes on every result. For cmd 30 a success opens the waiting dialog
		// only while pendingAction is still 0, and a failure shows a toast.
		dismissLoadingDialog();
		switch (cmd) {
		case 30:
			if (success) {
				if (pendingAction == 0) {
					showUnlockDialog();
				}
			} else {
				ResourceHelper.showShortToastRes(R.string.errcode_100100107);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_smart_lock);

		Intent intent = getIntent();
		if (intent != null) {
			deviceId = intent.getStringExtra("extra_device_id");
			hubId = intent.getStringExtra("hub_id");
			// Missing extras fall back to device type 29 and hub type -1.
			deviceType = intent.getIntExtra("device_type", 29);
			hubType = intent.getIntExtra("hub_type", -1);
		} else {
			finish();
		}
		initViews();
		setLockListener();
		initAccessEngine();
		fetchAccessItem();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 6 is the one made visible in onPrepareOptionsMenu and handled in
		// onOptionsItemSelected, which opens the lock log screen.
		MenuItem item = menu.add(0, 6, 0, getString(R.string.title_events_logs));
		item.setIcon(R.drawable.menu_icon_lock_log).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopWaveAnimation();
		// Cancelling the timers stops their callbacks from touching views and dialogs after the
		// activity is gone.
		if (autoLockTimer != null) {
			autoLockTimer.cancelAll();
		}
		if (pollTimer != null) {
			pollTimer.cancelAll();
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancelAll();
		}
		if (accessSetEngine != null) {
			accessSetEngine.destroy();
			accessSetEngine = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 6) {
			ResourceHelper.showShortToast("lock log");
			Intent intent = new Intent(SmartLockActivity.this, SmartLockFakeLogActivity.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(6).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A slide to unlock shows the loading dialog, blocks the slider and shows the unlocked icon
	 * before any reply, then sends state 0 and opens the waiting dialog at once. A slide back only
	 * changes the icon; no command is sent.
	 */
	@Override
	public void onResult(View view, boolean isUnLocked) {
		Logger.debug( "isUnLocked === " + isUnLocked);
		if (isUnLocked) {
            loadingDialog = DialogUtils.showLoadingDialog(mContext);
			slidingLockView.setTouchable(false);
			lockImageView.setImageResource(R.drawable.icon_smart_lock_unlocked);
			pendingAction = 0;
			accessSetEngine.setLockState(0, deviceId);
			showUnlockDialog();
		} else {
			lockImageView.setImageResource(R.drawable.icon_smart_lock_locked);
		}
	}

	@Override
	protected void onTintStatusBar() {
		if (mStatusBarHelper == null) {
			mStatusBarHelper = new StatusBarHelper(this, 1, 2);
		}

		mStatusBarHelper.setTranslucent(false);
		mStatusBarHelper.setBarColor(Color.TRANSPARENT);
		mToolbar.setBackgroundColor(Color.TRANSPARENT);
	}
}

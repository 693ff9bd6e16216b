/*
 * Base activity for playback screens. It holds the device being viewed and the fragment shown in
 * the content container. onCreate resolves the device before the base onCreate runs: first from
 * saved state, then from a discovery item, then from the device_item extra. onSaveInstanceState
 * stores the device for recreation. Subclasses share the fragment swaps, back handling,
 * full-screen and action bar state, forced logout and channel labels defined here.
 */
package com.cydedex.ui.media.playback;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.media.doorbell.CallingController;

import org.json.JSONObject;

public abstract class PlaybackHost extends BaseActivity {
	/**
	 * 当前接收到的设备信息
	 */
	protected DeviceItem deviceItem = null;

	/**
	 * 当前显示的fragment
	 */
	protected Fragment currentFragment = null;

	@Override
	protected void getBundleExtras(Bundle bundle) {
		super.getBundleExtras(bundle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen is turned on and kept on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//优先从savedInstanceState中取设备信息
		if (savedInstanceState != null && savedInstanceState.containsKey("device_item")) {
			deviceItem = (DeviceItem) savedInstanceState.getSerializable("device_item");
		} else {
			Intent intent = getIntent();
			if (intent != null && intent.hasExtra("discovery_item")) {
				// A discovered public device becomes a DeviceItem built from its physical id, with
				// its name, time zone and image copied over.
				PublicDeviceItem discoveryItem = (PublicDeviceItem) intent.getSerializableExtra("discovery_item");
				deviceItem = DeviceItem.newInstance(discoveryItem.physical_id, 0);
				deviceItem.device_name = discoveryItem.device_name;
				deviceItem.time_zone = discoveryItem.time_zone;
				deviceItem.image_url = discoveryItem.getImageUrl();
			} else {
				deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
			}
		}
		//完成基类的初始化
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only the device is saved; on recreation, onCreate reads it back before looking at the
	 * intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//保存设备信息
		outState.putSerializable("device_item", deviceItem);
	}

	@Override
	public void onBackPressed() {
		// A BaseMediaFragment that returns true from onBackPressed consumes the key. A false
		// result, or any other fragment, falls back to the default behavior.
		Fragment fragment = getCurrentFragment();
		if (fragment != null && fragment instanceof BaseMediaFragment) {
			if (!((BaseMediaFragment) fragment).onBackPressed()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 切换当前显示的fragment
	 * 
	 * @param fragment
	 */
	protected void switchFragment(Fragment fragment) {
		// Null, or the fragment already shown, is ignored. commitAllowingStateLoss lets the swap
		// run even after state was saved, at the cost of it being lost on restore.
		if (fragment != null && currentFragment != fragment) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.fragment_content, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commitAllowingStateLoss();
			currentFragment = fragment;
		}
	}

	/**
	 * Puts the fragment in R.id.fragment_content even when it is already currentFragment, as
	 * callers that assign currentFragment first expect.
	 */
	protected void showFragment(Fragment fragment) {
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_content, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commitAllowingStateLoss();
			currentFragment = fragment;
		}
	}

	@SuppressWarnings("unchecked") 
	public <T extends Fragment> T getCurrentFragment() {
		// Unchecked cast to whatever type the caller expects.
		return currentFragment != null ? (T) currentFragment: null;
	}

	public void setControlsVisible(boolean visible) {
		// While the calling controller reports call state 1 or 2, showing the controls only keeps
		// the window full screen and leaves the action bar as it is. Hiding always hides the bar
		// and goes full screen.
		if (visible) {
			CallingController controller = CallingController.getInstance();
			if (controller.getCallState() == 1 || controller.getCallState() == 2) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getSupportActionBar().show();
				// Only the bits in the mask change, so this call clears FLAG_FULLSCREEN.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else {
			getSupportActionBar().hide();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Fullscreen means the controls, action bar included, are hidden.
	 */
	public boolean isFullscreen() {
		return !isActionBarShowing();
	}

	public void setFullScreen(boolean fullScreen) {
		setControlsVisible(!fullScreen);
	}

	/**
	 * A tall video expanded to the whole height leaves no room for the controls.
	 */
	public void onVideoHeightChanged(boolean expanded) {
		setControlsVisible(!expanded);
	}

	public void showForceOfflineDialog() {
		// The account is marked logged out before the dialog appears. The positive button tries to
		// log in again, and any other button logs out.
		AccountManager2.markLoggedOut(this);
		DialogUtils.showResConfirm(PlaybackHost.this, R.string.title_dlg_force_offline, R.string.txt_logout, R.string.txt_login_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					verifyLogin();
				} else {
					logout();
				}
			}
		});
	}

	protected void logout() {
		// The fragment's player is released before the background service is stopped and the start
		// screen is opened; setPackage limits the stop request to this app.
		if (currentFragment instanceof BaseMediaFragment) ((BaseMediaFragment) currentFragment).release();
		Intent intent = new Intent(BrandConfig.serviceAction);
		intent.setPackage(getPackageName());
		stopService(intent);
		Intent intent2 = new Intent(PlaybackHost.this, StartActivity.class);
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent2);
	}

	protected void verifyLogin() {
		AccountManager2.refreshLogin(new AccountManager2.JsonCallback() {
			@Override
			public void onJsonResult(int cmdId, JSONObject result) {
				// On a failure the user is asked again, while the screen is still open.
				if (!ErrorCodes.isSuccessCode(cmdId) && !isFinishing()) showForceOfflineDialog();
			}
		});
	}

	@Override
	protected ActivityTransition.TransitionMode getOverridePendingTransitionMode () {
		return ActivityTransition.TransitionMode.FADE;
	}

	public boolean isActionBarShowing() {
		return getSupportActionBar().isShowing();
	}

	public void setActionBarShowing(boolean show) {
		if (show) {
			getSupportActionBar().show();
		} else {
			getSupportActionBar().hide();
		}
	}

	protected String getChannelName(String nickName, int channel) {
		StringBuilder sb = new StringBuilder();
		// channel is zero-based and shown one higher, padded to two digits: 0 gives CH01, 8 gives
		// CH09, 9 gives CH10. A nickname is appended in parentheses, as in CH01(Door).
		sb.append(channel < 9 ? "CH0" : "CH");
		sb.append(String.valueOf(channel + 1));
		if (!TextUtils.isEmpty(nickName)) {
			sb.append("(");
			sb.append(nickName);
			sb.append(")");
		}
		return sb.toString();
	}
}

/*
 * Hosts camera playback and switches between live, local, cloud and alert-item playback fragments
 * plus two cloud pages, all chosen by an integer play type held in playType. setPlayType builds
 * the fragment for a type and swaps it in; the options menu, the back key and the toolbar title
 * all read playType and currentChannel to decide what to show. For devices not on the new
 * platform, playback starts only after the old-platform server connects: a loading dialog, a
 * ServerEventObserver and a polling Handler wait for that. Device-change listeners and event-bus
 * messages replace the shown device or its members and then refresh the title and menu.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.api.CloudRequest;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformUserManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.cloud.CloudLeadOpenFragment;
import com.cydedex.ui.cloud.CloudReopenFragment;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.DeviceSettingNvrFragment;
import com.cydedex.ui.devset.shared.ShareSettingFragment;
import com.cydedex.ui.media.playback.MediaLauncher;
import com.cydedex.ui.media.playback.PlaybackHost;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.util.ArrayList;
import java.util.List;

public class CameraPlayActivity extends PlaybackHost
{
	/**
	 * Current play type as set by setPlayType: 0 live, 1 local, 2 cloud, 3 and 4 cloud pages, 5
	 * alert-item playback; menu, subtitle and back handling all branch on it.
	 */
	protected int playType = 0;

	/**
	 * Index of the shown channel or group member; passed to fragments as dev_channel and used to
	 * match passive devices by channel_id.
	 */
	protected int currentChannel = 0;

	private DeviceManager deviceManager;

	/**
	 * When true, back in portrait returns to live view from another player instead of closing; it
	 * becomes false once a non-live type is requested on launch.
	 */
	private boolean backToLive = true;

	/**
	 * Read from the launch intent and forwarded only to the cloud playback fragment.
	 */
	private int jumpFromMain = 0;

	/**
	 * Page shown for types 3 and 4; it is kept apart from playFragment because it is no player.
	 */
	private Fragment cloudFragment;
	/**
	 * Player reached by the toolbar title click; for types 3 and 4 it keeps the last player rather
	 * than the cloud page.
	 */
	private PlayerFragment playFragment;

	/**
	 * Registered only while waiting for the old-platform connection, and removed in onDestroy.
	 */
	private CameraPlayActivity.ServerEventObserver serverObserver;
	/**
	 * Non-cancelable loading dialog shown while the old-platform connection and login are pending.
	 */
	private Dialog loadingDialog;

	// 当用户停留的当前设备,群组或者NVR模式下有效
	private DeviceItem currentDevice;
	/**
	 * Alarm item from the launch intent, read only when the requested type is 5 and handed to that
	 * fragment.
	 */
	private AlarmItem alarmItem;

	@Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
		// Type 3 takes the standard layout before any device test; otherwise type-6 devices that
		// are not wide-screen and type-3 or type-8 devices that are not doorbell wide-screen get
		// the dbell_10 layout with a gradient toolbar.
		int type = getIntent().getIntExtra("play_type", 0);

		if (type == 3) {
			setContentView(R.layout.activity_container);
		} else if ((deviceItem.type() == 6 && !deviceItem.isWideScreen()) || ((deviceItem.type() == 3 || deviceItem.type() == 8) && !deviceItem.isDoorbellWideScreen())) {
			setContentView(R.layout.activity_container_dbell_10);
			mToolbar.setBackgroundResource(R.drawable.gradient);
		} else {
			setContentView(R.layout.activity_container);
		}

		// The listener added here keeps currentDevice in step with group member updates; onDestroy
		// removes it.
		deviceManager = DeviceManager.getInstance();
		if (deviceManager != null) {
			deviceManager.addListener(deviceListener);
		}
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("device_channel")) {
				currentChannel = intent.getIntExtra("device_channel", 0);
			}
			if (intent.hasExtra("extra_back_to_live")) {
				backToLive = intent.getBooleanExtra("extra_back_to_live", backToLive);
			}
			if (intent.hasExtra("extra_jump_from_main")) {
				jumpFromMain = intent.getIntExtra("extra_jump_from_main", 0);
				Logger.debug("op_report", "iFromMain:" + jumpFromMain);
			}

		}

		// currentDevice is set only when the channel indexes a real member; otherwise it stays
		// null, the title falls back to the group name and both playback-support checks return
		// false.
		if (deviceItem.isGroup() && deviceItem.devices != null && deviceItem.devices.size() > currentChannel) {
			currentDevice = deviceItem.devices.get(currentChannel);
		}

		updateTitle();

		int requestedType = 0;
		if (getIntent() != null && getIntent().hasExtra("play_type")) {
			requestedType = getIntent().getIntExtra("play_type", 0);
		}

		if (requestedType == 5 && getIntent() != null && getIntent().hasExtra("extra_play_alert_item")) {
			alarmItem = (AlarmItem) getIntent().getSerializableExtra("extra_play_alert_item");
		}

		// Controls start visible only in portrait, matching what onConfigurationChanged does on
		// later rotations.
		setControlsVisible(ResourceHelper.isPortrait());

		// Old-platform devices cannot play until the old server is connected, so the first
		// fragment is deferred to the observer or the login handler instead of being shown now.
		if (deviceItem != null && !deviceItem.isNewPlatformDevice() && (OldPlatformServerEngine.getInstance() == null || !OldPlatformServerEngine.getInstance().isConnected())) {
			loadingDialog = DialogUtils.showLoadingDialogCancelable(this, false);
			loadingDialog.setCancelable(false);
			// The observer keeps the requested type, so a successful connection opens that type
			// rather than live view.
			serverObserver = new CameraPlayActivity.ServerEventObserver(requestedType);
			if (OldPlatformServerEngine.getInstance() != null) {
				OldPlatformServerEngine.getInstance().addObserver(serverObserver);
			}
			// If autoLogin returns false the activity closes at once; on a success code the
			// handler begins polling after one second, and on failure only the dialog is
			// dismissed.
			if (!OldPlatformUserManager.autoLogin(new OldPlatformUserManager.LoginResultCallback() {
				@Override
				public void onResult(int errCode) {
					if (ErrorCodes.isSuccessCode(errCode)) {
						handler.sendEmptyMessageDelayed(1, 1000);
					} else {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					}
				}
			})) {
				finish();
			}
		} else {
			// Launching directly into a non-live type, e.g. cloud (2), makes back close the
			// activity instead of falling back to live.
			if (requestedType != 0) backToLive = false;
			setPlayType(requestedType);
		}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setControlsVisible(false);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			setControlsVisible(true);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Landscape back goes to the superclass handling; portrait applies the play-type rules
		// below.
		if (!ResourceHelper.isPortrait()) {
			super.onBackPressed();
		} else {
			Fragment fragment = getCurrentFragment();
			if (backToLive && fragment != null && !(fragment instanceof LivePlayFragment)) {
				// The cloud pages close the activity; other non-live players return to live view
				// with setPlayType(0).
				if (playType == 3 || playType == 4) {
					finish();
				} else {
					setPlayType(0);
				}
			} else {
				finish();
			}
		}
	}

	public void setPlayType(int type) {
		Logger.log("playType = " + type + " -- mCurrentSelectedIndex = " + currentChannel);
		playType = type;

		// Cloud pages (3 and 4) are not player fragments. Keeping the player that is already shown
		// lets the toolbar title click still reach it; a cloud page shown now is no player.
		if ((type == 3 || type == 4) && getCurrentFragment() instanceof PlayerFragment) {
			// Only a player already on screen is kept, so the title click still reaches it while a
			// cloud page is shown.
			playFragment = (PlayerFragment) getCurrentFragment();
		}

		switch (type) {
			case 5:
				// Type 5 reuses the cloud play_type value 2 in its arguments and adds the alarm
				// item and an optional start time.
				playFragment = PlaybackCapable.newInstance(deviceItem);
				playFragment.getArguments().putInt("play_type", 2);
				playFragment.getArguments().putSerializable("extra_play_alert_item", alarmItem);
				if (getIntent() != null && getIntent().hasExtra("start_time")) {
					playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
				}
				break;
			case 2:
				playFragment = CameraPlayCloudFragment.newInstance(deviceItem);
				playFragment.getArguments().putInt("play_type", 2);
				playFragment.getArguments().putInt("extra_jump_from_main", jumpFromMain);
				playFragment.getArguments().putInt("cloud_play_type", getIntent().getIntExtra("cloud_play_type", 0));
				if (getIntent() != null && getIntent().hasExtra("start_time")) {
					playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
				}
				break;
			case 3:
				// Type 3 starts on the open-cloud page and queries cloud status at once;
				// checkCloudStatus may move to type 4 when the reply comes back.
				cloudFragment = CloudLeadOpenFragment.newInstance(deviceItem);
				Logger.info("eeee","切换到     --------------      1");
				checkCloudStatus(deviceItem);
				break;
			case 4:
				cloudFragment = CloudReopenFragment.newInstance(deviceItem);
				Logger.info("eeee","切换到     --------------      2");
				break;
			case 1:
				playFragment = LocalPlaybackFragment.newInstance(deviceItem);
				playFragment.getArguments().putInt("play_type", 1);
				break;
			default:
				// New-platform NVRs and groups are handed to MediaLauncher with the current
				// channel and this activity finishes; the return skips the fragment switch and
				// title update below.
				if (deviceItem.isNvr() && deviceItem.isNewPlatformDevice()
					|| deviceItem.isGroup() && deviceItem.isNewPlatformDevice()) {
					MediaLauncher.launch(this, deviceItem, this.currentChannel, 0, 0L);
					finish();
					return;
				}
				playFragment = LivePlayFragment.newInstance(deviceItem);
				playFragment.getArguments().putInt("play_type", 0);
				playFragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state",0));
				break;
		}

		
		// Every player fragment gets the current channel before being swapped in; cloud pages get
		// no channel argument.
		if (type != 3 && type != 4) {
			playFragment.getArguments().putInt("dev_channel", currentChannel);

			switchFragment(playFragment);
		} else {
			switchFragment(cloudFragment);
		}
		
		updateTitle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_camera_play, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem localPlayItem = menu.findItem(R.id.menu_item_play_local);
		MenuItem cloudPlayItem = menu.findItem(R.id.menu_item_play_cloud);
		MenuItem settingItem = menu.findItem(R.id.item_menu_setting);

		// Menu rules per type: settings only in live view, and the other source is offered when
		// supported; e.g. in local playback (1) only the cloud item can appear, and only if
		// isCloudPlaybackSupported is true.
		if (playType == 3) {
			settingItem.setVisible(false);
			localPlayItem.setVisible(isLocalPlaybackSupported());
			cloudPlayItem.setVisible(false);
		} else if (playType == 4) {
			settingItem.setVisible(false);
			localPlayItem.setVisible(false);
			cloudPlayItem.setVisible(isCloudPlaybackSupported());
		} else if (playType == 0) {
			settingItem.setVisible(true);
			localPlayItem.setVisible(false);
			cloudPlayItem.setVisible(false);
		} else if (playType == 1) {
			settingItem.setVisible(false);
			localPlayItem.setVisible(false);
			cloudPlayItem.setVisible(isCloudPlaybackSupported());
		} else if (playType == 2) {
			settingItem.setVisible(false);
			localPlayItem.setVisible(isLocalPlaybackSupported());
			cloudPlayItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_item_play_local:
				// Choosing the source already shown does nothing, so the fragment is not rebuilt.
				if (playType != 1) {
					setPlayType(1);
				}
				return true;
			case R.id.menu_item_play_cloud:
				if (playType != 2) {
					setPlayType(2);
				}
				return true;
			case R.id.item_menu_setting:
				Intent i = new Intent(mContext, StandardActivity.class);

				// Owned groups, NVRs with passive devices and type-30 devices use the NVR settings
				// page with the selected channel; other owned devices pass only the physical id;
				// devices not owned open the share settings page.
				if (deviceItem.isOwned()) {
					if (deviceItem.isGroup() || (deviceItem.isNvr() && !TextUtil.isListEmpty(deviceItem.passive_device)) || deviceItem.type() == 30) {
						i.putExtra("extra_fragment", DeviceSettingNvrFragment.class);
						i.putExtra("device_item", deviceItem);
						i.putExtra("extra_selected_channel", currentChannel);
					} else {
						i.putExtra("extra_fragment", DeviceSettingFragment.class);
						i.putExtra("extra_physical_id", deviceItem.physical_id);
					}
				} else {
					i.putExtra("extra_fragment", ShareSettingFragment.class);
					i.putExtra("device_item", deviceItem);
				}
				// The activity is started from mContext, and this flag lets that work when
				// mContext is not an activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(i);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (deviceManager != null) {
			deviceManager.removeListener(deviceListener);
		}
		if (serverObserver != null && OldPlatformServerEngine.getInstance() != null) {
			OldPlatformServerEngine.getInstance().removeObserver(serverObserver);
		}
	}

	private boolean isLocalPlaybackSupported() {
		Logger.trace();

		DeviceItem device = null;
		// For a group the answer is for the shown member; a null member, or a non-group of type 3
		// or 8, gives false.
		if (deviceItem.isGroup()) {
			device = currentDevice;
		} else {
			if (deviceItem.type() == 3 || deviceItem.type() == 8) {
				return false;
			} else {
				device = deviceItem;
			}
		}

		if (device == null) {
			return false;
		}

		switch (device.type()) {
			case 1:
			case 2:
				return true;
			default:
				// Types 1 and 2 always qualify; other types need hub_type 1 or a valid extend flag
				// 17.
				if (device.hub_type == 1) { return true; }

				return device.isExtendValid(17, false);
		}
	}

	private boolean isCloudPlaybackSupported() {
		DeviceItem device = null;
		if (deviceItem.isGroup()) {
			device = currentDevice;
		} else if (deviceItem.isNvr() && deviceItem.passive_device != null) {
			// 针对NVR流程
			boolean isSupported = false;

			// For an NVR, cloud playback is offered if any child device known to DeviceManager has
			// capacity 2 and support_cvr above zero; if none does, the NVR itself is checked
			// below.
			for (AccessItem accessItem : deviceItem.passive_device) {
				DeviceItem item = DeviceManager.getInstance().getDevice(accessItem.physical_id);
				if (item != null && item.isFuncCapacityValid(2)) {
					if (item.support_cvr > 0) {
						isSupported = true;
						break;
					}
				}
			}

			if (isSupported) {
				return true;
			} else {
				device = deviceItem;
			}
		} else {
			device = deviceItem;
		}

		if (device == null) {
			return false;
		}

		// A device that has capacity 2 and support_cvr above zero qualifies if owned; a shared one
		// also needs the "pb" permission.
		if (device.isFuncCapacityValid(2)) {
			if (device.support_cvr > 0) {
				return device.isOwned() ? true : device.hasPermission("pb");
			}
		}

		return false;
	}

	// 当前看的是设备还是通道
	public void setChannel(int channel) {
		// The channel is stored before the range check, so an out-of-range group index still
		// changes currentChannel while currentDevice stays as it was.
		if (currentChannel != channel) {
			currentChannel = channel;
		}

		if (deviceItem.isGroup()) {
			if (channel < 0 || channel >= deviceItem.channelCount()) { return; }

			DeviceItem device = deviceItem.getDevice(channel);
			// Title and menu are refreshed only when the group member really changed; NVRs and
			// type-30 devices with channel_id -1 refresh every time.
			if (device != null && currentDevice != device) {
				currentDevice = device;
				updateTitle();
				supportInvalidateOptionsMenu();
			}
		} else if (deviceItem.isNvr()) {
			updateTitle();
			supportInvalidateOptionsMenu();
		} else if (deviceItem.type() == 30 && deviceItem.channel_id == -1) {
			updateTitle();
			supportInvalidateOptionsMenu();
		}
	}

	private final void updateTitle() {
		// A one-element array lets the asynchronous callback below write the title from inside the
		// anonymous class.
		final String[] titleHolder = {""};

		if (deviceItem.isGroup()) {
			if (currentDevice != null) {
				titleHolder[0] = currentDevice.device_name;
			} else {
				titleHolder[0] = deviceItem.device_name;
			}

			updateToolbar(titleHolder[0], true);
		} else if (deviceItem.isNvr()) {
			if (deviceManager == null) {
				deviceManager = DeviceManager.getInstance();
			}

			if (deviceManager != null) {
				// 查询子连接设备的ID
				List<String> id = null;
				// Physical ids of all passive devices are gathered; with none, id stays null and
				// the title is set right away from an empty name.
				for (int i = 0; deviceItem.passive_device != null && i < deviceItem.passive_device.size(); i++) {
					AccessItem item = deviceItem.passive_device.get(i);
					if (id == null) {
						id = new ArrayList<>();
					}
					id.add(item.physical_id);

				}
				if (deviceManager != null && id != null) {
					deviceManager.queryDevicesByIds(id , new DeviceManager.DevicesResultCallback() {
						@Override
						public void onResult(List<DeviceItem> deviceItems) {
							// The name comes from the queried device whose id matches the passive
							// device on currentChannel; currentChannel is read when the callback
							// runs, not when the query started.
							for (AccessItem passitem : deviceItem.passive_device) {

								if (passitem.channel_id == currentChannel) {
									for (int i = 0; deviceItems != null && i < deviceItems.size(); i++) {
										DeviceItem deviceItem = deviceItems.get(i);
										if (deviceItem != null && deviceItem.physical_id.equals(passitem.physical_id)) {
											titleHolder[0] = deviceItem.device_name;
											break;
										}
									}
								}
							}

							updateToolbar(getChannelName(titleHolder[0], currentChannel), true);
						}
					});
				} else {
					updateToolbar(getChannelName(titleHolder[0], currentChannel), true);
				}

			}

		} else if (deviceItem.type() == 30) {
			// A type-30 device with channel_id -1 shows a channel name built from an empty string
			// and is clickable only with more than one channel.
			if (deviceItem.channel_id == -1) {
				updateToolbar(getChannelName(titleHolder[0], currentChannel), deviceItem.channelCount() > 1);
			} else {
				// 根据通道ID找出对应通道名称
				if (deviceItem.passive_device != null) {
					for (int i = 0; i < deviceItem.passive_device.size(); i++) {
						AccessItem item = deviceItem.passive_device.get(i);
						// The first passive device on currentChannel gives the title; if none
						// matches, the toolbar is left unchanged.
						if (item.channel_id == currentChannel) {
							updateToolbar(item.device_name, deviceItem.passive_device.size() > 1);
							return;
						}
					}
				} else {
					updateToolbar(deviceItem.real_name, false);
				}

			}
		} else {
			updateToolbar(deviceItem.getDeviceName(), false);
		}

	}

	private void updateToolbar(final String name, boolean clickable) {
		// Clickable titles go in the custom container with a down arrow, and a tap runs
		// setupPlayer on the current player; plain titles use the standard toolbar title.
		if (clickable) {
			setTitle("");

			View toolbarCustomview = mToolbar.findViewById(R.id.common_toolbar_custom_container);
			toolbarCustomview.setVisibility(View.VISIBLE);
			toolbarCustomview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (playFragment != null) {
						playFragment.setupPlayer();
					}
				}
			});

			TextView textView = (TextView) toolbarCustomview.findViewById(R.id.common_toolbar_title);

			Drawable drawableRight = getResources().getDrawable(R.drawable.icon_angle_down);
			drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
			textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
			textView.setCompoundDrawables(null, null, drawableRight, null);
			textView.setText(name);

			TextView sub = (TextView) toolbarCustomview.findViewById(R.id.common_toolbar_sub_title);
			// Types 2, 3 and 4 all show the cloud subtitle; type 5 has no case, so the previous
			// subtitle stays.
			switch (playType) {
				case 1:
					sub.setText(R.string.txt_play_sdcard);
					break;
				case 2:
					sub.setText(R.string.txt_play_cloud);
					break;
				case 0:
					sub.setText(R.string.txt_play_live);
					break;
				case 3:
					sub.setText(R.string.txt_play_cloud);
					break;
				case 4:
					sub.setText(R.string.txt_play_cloud);
					break;
			}

		} else {
			setTitle(name);
			if (mToolbar != null) {
				// The subtitle colour is set before each subtitle, so it applies whatever the
				// type.
				mToolbar.setSubtitleTextColor(getResources().getColor(R.color.base_toolbar_subtitle_color));
				switch (playType) {
					case 1:
						mToolbar.setSubtitle(R.string.txt_play_sdcard);
						break;
					case 2:
						mToolbar.setSubtitle(R.string.txt_play_cloud);
						break;
					case 0:
						mToolbar.setSubtitle(R.string.txt_play_live);
						break;
					case 3:
						mToolbar.setSubtitle(R.string.txt_play_cloud);
						break;
					case 4:
						mToolbar.setSubtitle(R.string.txt_play_cloud);
						break;
				}

			}
		}
	}

	/**
	 * Swaps the arrow on the custom title between up and down, using the same bounds and padding
	 * as updateToolbar.
	 */
	public void setTitleArrow(boolean isArrowUp) {
		TextView textView = (TextView) mToolbar.findViewById(R.id.common_toolbar_title);

		Drawable drawableRight = null;

		if (isArrowUp) {
			drawableRight = getResources().getDrawable(R.drawable.icon_angle_up);
		} else {
			drawableRight = getResources().getDrawable(R.drawable.icon_angle_down);
		}

		drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
		textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.x4));
		textView.setCompoundDrawables(null, null, drawableRight, null);

	}

	private DeviceManager.DeviceChangeListener deviceListener = new DeviceManager.DeviceChangeListener() {

		@Override
		public void onDeviceChanged(String physicalId, int channelId, DeviceItem device) {
			// Only group members are tracked: when the changed id matches the shown member,
			// ignoring case, the member is replaced both in the group at currentChannel and in
			// currentDevice.
			if (deviceItem.isGroup() && !TextUtils.isEmpty(physicalId) && (currentDevice != null && physicalId.equalsIgnoreCase(currentDevice.physical_id))) {
				deviceItem.setDevice(currentChannel, device);
				currentDevice = device;
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 polls once per second until the old-platform engine instance exists, then
			// dismisses the dialog and opens live view unless the fragment manager is already
			// destroyed.
			if (msg.what == 1) {
				if (OldPlatformServerEngine.getInstance() == null) {
					handler.sendEmptyMessageDelayed(1, 1000);
				} else {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}

					if (!getSupportFragmentManager().isDestroyed()) {
						setPlayType(0);
					}
				}
			}
		}
	};

	@Override
	protected boolean isBindEventBusHere() {

		return true;
	}

	@Override
	protected void onEventComming(EventMessage eventMessage) {

		// Event 8 carries an updated device: a matching top-level id replaces deviceItem whole, a
		// matching group member is replaced in place, and a matching passive device only copies
		// its name to real_name for type 30.
		if (eventMessage.what == 8 && eventMessage.obj != null) {

			DeviceItem dItem = (DeviceItem) eventMessage.obj;
			if(deviceItem.physical_id.equals(dItem.physical_id)){
				deviceItem = (DeviceItem) eventMessage.obj;
			}else{
				if (deviceItem.isGroup() && deviceItem.devices != null) {
					for (int i = 0; i < deviceItem.devices.size(); i++) {
						if (deviceItem.devices.get(i).physical_id.equals(dItem.physical_id)) {
							deviceItem.devices.set(i,dItem);
							break;
						}
					}
				} else if (!TextUtil.isListEmpty(deviceItem.passive_device)) {

					for (int i = 0; i < deviceItem.passive_device.size(); i++) {
						if (deviceItem.passive_device.get(i).physical_id.equals(dItem.physical_id)) {
							if (deviceItem.type() == 30) {
								deviceItem.real_name = dItem.device_name;
							}
							break;
						}
					}
				}

			}

			updateTitle();
			supportInvalidateOptionsMenu();
		} else if (eventMessage.what == 401) {
			currentChannel = eventMessage.arg1;
			updateTitle();
		}

	}

	protected class ServerEventObserver implements GlobalObserver.OnServerObserver {

		/**
		 * Holds the type requested at launch; it is separate from the activity's own playType
		 * field.
		 */
		private int playType;

		public ServerEventObserver(int playType) {
			super();
			this.playType = playType;
		}

		@Override
		public void onEvent(ZEventCode event, String msg) {
			// On connect the dialog closes and the requested type opens; on failure the dialog
			// closes, a toast shows and the activity finishes; a broken connection shows the toast
			// and finishes.
			if (event == ZEventCode.Z_CONN_ACC_SRV_OK) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				setPlayType(playType);
			} else if (event == ZEventCode.Z_CONN_ACC_SRV_FAILED) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				ResourceHelper.showShortToastRes(R.string.txt_connect_failed);
				finish();
			} else if (event == ZEventCode.Z_CONN_ACC_SRV_BROKEN) {
				ResourceHelper.showShortToastRes(R.string.txt_connect_failed);
				finish();
			}
		}

	}

	private boolean checkCloudStatus(DeviceItem item) {
		// The returned value is ignored by setPlayType; what matters is the callback, which reads
		// only the first cloud record.
		return CloudRequest.queryCloudDevices(item.physical_id, new CloudRequest.CloudDeviceCallback() {
			@Override
			public void onResult(int code, List<CloudDeviceItem> lstDevices, String msg) {
				if (lstDevices != null && lstDevices.size() > 0) {
					CloudDeviceItem deviceItem = lstDevices.get(0);
					// Status 2 or 7 switches to the reopen page on the UI thread, but only if the
					// user is still on type 3 and the fragment manager is alive.
					if (deviceItem.status == 2 || deviceItem.status == 7) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (playType == 3 && !getSupportFragmentManager().isDestroyed()) {
									setPlayType(4);
								}
							}
						});
					}
				}
			}
		});
	}
}

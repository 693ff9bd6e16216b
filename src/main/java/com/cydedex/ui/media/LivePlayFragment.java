/*
 * Drives the live-view screen of a device. It picks and builds a player from the device type and
 * binds the camera views. Player callbacks, lifecycle steps and bus events all feed updateStatus,
 * which filters each status, reports playback failure or success, passes the status to the views
 * through a MediaEventDispatcher and then acts on it. Views must be found in initViews before
 * createPlayView runs, and initData builds the dispatcher that later calls rely on. Refreshing
 * device info queries the server and checks for pending firmware upgrades, which are offered one
 * at a time in dialogs whose answers return as bus events 310 and 311.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.OperationReporter;
import com.cydedex.data.IgnoredUpgradeStore;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.DeviceManager.DeviceCallback;
import com.cydedex.manager.DeviceManager.DeviceListCallback;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.event.AlarmNavigator;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener.PlayerStatus;
import com.cydedex.ui.media.playback.PlaybackHost;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaEventDispatcher;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * deviceItem, channelIndex, activity, playerView, videoPlayer and orientationLock are inherited
 * from PlayerFragment; getCurrentDevice() is consulted separately from deviceItem for per-device
 * checks such as power, online state and full-screen support.
 */
@SuppressLint("ValidFragment")
public class LivePlayFragment extends PlayerFragment implements PlayerMessageListener
{
	private int selectedChannel = -1;
	/**
	 * Set the first time a REFRESH_DEV_INFO status passes the filter; until then onResume asks for
	 * a refresh instead of resuming playback.
	 */
	private boolean devInfoLoaded = false;
    private final DeviceManager deviceManager = DeviceManager.getInstance();

	private VisibilityListenerFrameLayout gridLayout;
	private MultiCameraAdapter deviceAdapter;
	protected MediaEventDispatcher viewManager;
	private RecyclerView recyclerView;
	private CameraStatusView statusView;
	protected CameraPlayView playView;
	private CameraPlayFreeCloudExpiringView freeCloudView;
	protected CameraCallingView callingView;
	private CameraActionBarView actionBarView;
	private CameraLiveMediaView portMediaView;
	private CameraLiveMediaView landMediaView;

	private IgnoredUpgradeStore ignoredUpgradeStore;
	/**
	 * Devices with an available upgrade, filled by loadDeviceList and shrunk as each dialog is
	 * answered; while it is non-empty, reloadDevice offers the next dialog instead of rebuilding
	 * the player.
	 */
	private List<DeviceItem> pendingDevices;
	/**
	 * The upgrade dialog currently shown, or null; the click listeners and bus events dismiss it
	 * and reset it to null.
	 */
	private Dialog dialog;
	/**
	 * Created again on each createPlayer call for deviceItem's physical id; onStop sends it a
	 * channel operation and onDestroy destroys it.
	 */
	private DeviceAccSetEngine accSetEngine;
	private DeviceAccSetEngine.OperateCallback accSetListener;

	/**
	 * Screen mode last passed to onStart(int), starting at 0.
	 */
	private int lastScreenMode = 0;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		Logger.trace();
		// Devices with a 9:16 aspect get their own layout; the same check drives the scale type,
		// ratio and portrait lock in createPlayView.
		return is9x16Device()
				? inflater.inflate(R.layout.media_fragment_play_live_dbell_10, container, false)
				: inflater.inflate(R.layout.media_fragment_play_live, container, false);
	}

	@Override
	protected AbsPlayView createPlayView(View view) {
		Logger.trace();
		// Needs playView, which initViews assigns. The views must be bound before this runs.
		YuvPlayView tempYuvPlayView = (YuvPlayView) playView.getPlayView();
		if (is9x16Device()) {
			tempYuvPlayView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
			// 0.5625 is 9 / 16, the width-to-height ratio that matches that layout; autoplay is
			// then turned off and the activity pinned to portrait.
			tempYuvPlayView.setViewRatio(0.5625f);
			setAutoPlay(false);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		return tempYuvPlayView;
	}

	@Override
	protected VideoPlayer createPlayer(Bundle savedInstanceState) {
		DevicePlayer player = null;
		// The player class follows the device type: types 1, 2 and 30 use the channel index, type
		// 3 gets a DbellPlayer, type 8 an SbellPlayer paired with its bound device, type 65535
		// plays getCurrentDevice(), and any other type plays deviceItem on channel 0.
		switch (deviceItem.type()) {
			case 1:
			case 2:
				// A saved state wins over the arguments, and the arguments' default is the current
				// channelIndex, so arguments from newInstance, which hold no channel, leave it
				// unchanged.
				if (savedInstanceState != null) {
					channelIndex = savedInstanceState.getInt("dev_channel");
				}else if (getArguments() != null) {
					channelIndex = getArguments().getInt("dev_channel", channelIndex);
				}
				// When the channel has its own DeviceItem, that device is played as channel 0;
				// otherwise the parent device is played with the channel index.
				DeviceItem channelDevice = getChannelDevice(channelIndex);
				if (null != channelDevice) {
					player =  new DevicePlayer(channelDevice, 0, 0);
				} else {
					player = new DevicePlayer(deviceItem, 0, channelIndex);
				}
				break;
			
			case 30:
				if (savedInstanceState != null) {
					channelIndex = savedInstanceState.getInt("dev_channel");
				}else if (getArguments() != null) {
					channelIndex = getArguments().getInt("dev_channel", channelIndex);
				}
				// Type 30 always plays the parent device with the channel index, with no lookup of
				// a channel device.
				player = new DevicePlayer(deviceItem, 0, channelIndex);
				break;


			case 3:
				player = new DbellPlayer(deviceItem);
				break;

			case 8:
				player = new SbellPlayer(deviceItem, deviceItem.getBindDevice());
				break;

			case 65535:
				player = new DevicePlayer(getCurrentDevice(), 0, 0);
				break;


			default:
				player = new DevicePlayer(deviceItem, 0, 0);
				break;
		}
		// The engine and its callback are made again on every call; results reach onComplete only
		// while the fragment state is active.
		accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
		accSetListener = new DeviceAccSetEngine.OperateCallback() {

			@Override
			public void onOperateResult(int what, boolean success, String desc) {
				if (isStateActive())
				{
					onComplete(what, success, desc);
				}
			}
		};
		accSetEngine.setCallback(accSetListener);
		// viewManager is created in initData, so a player built before that is not announced
		// to the views here.
		if (null != viewManager) {
			viewManager.onPlayerChanged(player);
		}
		return player;
	}

	@Override
	protected void initViews() {
		Logger.trace();
		gridLayout = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
		recyclerView = (RecyclerView) findView(R.id.scroll_grid_view_multi_row);
		freeCloudView = (CameraPlayFreeCloudExpiringView)findView(R.id.camera_play_free_cloud_expiring_view);
		portMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_port);
		landMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);
		actionBarView = (CameraActionBarView)findView(R.id.camera_action_view);
		statusView = (CameraStatusView) findView(R.id.status_view);
		playView = (CameraPlayView) findView(R.id.camera_play_view);
		callingView = (CameraCallingView) findView(R.id.camera_calling_view);

		if (is9x16Device()) {
			portMediaView.setBackgroundResource(R.drawable.gradient_reverse);
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
        ignoredUpgradeStore = IgnoredUpgradeStore.getInstance();
        // Each bound view listens to the dispatcher, so one status or message call reaches all of
        // them; the play and calling views are added only when found in the layout.
        viewManager = new MediaEventDispatcher();
        viewManager.addListener(freeCloudView);
        viewManager.addListener(actionBarView);
        viewManager.addListener(statusView);
        viewManager.addListener(portMediaView);
        viewManager.addListener(landMediaView);

        if (null != playView) {
            viewManager.addListener(playView);
        }
        if (null != callingView) {
            viewManager.addListener(callingView);
        }

		// The cast holds for every branch of createPlayer, which builds a DevicePlayer or one of
		// its subclasses.
		viewManager.onPlaybackSetup(this, (DevicePlayer) getPlayer(), this);
        // Subclass hook, run after the dispatcher is ready and before the channel grid is set up.
        onPostInit(savedInstanceState);
        
        if (isMultiChannel()) {
        	deviceAdapter = new MultiCameraAdapter(getActivity(), deviceItem);
        	deviceAdapter.setOnItemClickListener(new MultiCameraAdapter.ItemClickListener()
			{
				@Override
				public void onItemClick(View v, int position)
				{
					// Tapping the channel already shown does nothing.
					if (channelIndex != position)
					{
						channelIndex = position;
						FragmentActivity activity = getActivity();
						if (activity instanceof CameraPlayActivity)
						{
							((CameraPlayActivity) activity).setChannel(position);
						}
						// apply the capacities of the selected passive sensor
						if(deviceItem.type() == 30
								&& deviceItem.passive_device != null
								&& channelIndex < deviceItem.passive_device.size()) {
							// The size check guards the lookup; bit 0 of the sensor's
							// device_capacity decides whether capability bits on the parent are
							// set or flipped.
							AccessItem accessItem = deviceItem.passive_device.get(channelIndex);
							if (accessItem != null) {
								deviceItem.battery_level = accessItem.battery_level;
								// With bit 0 set, 0x800 (bit 11) and 0x10000 (bit 16) are ORed
								// into device_extend_capacity and 0x80 (bit 7) into
								// device_supply_capacity.
								if ((accessItem.device_capacity & 0x01) != 0 ) {
									deviceItem.device_extend_capacity |= 0x800L;
									deviceItem.device_extend_capacity |= 0x10000L;
									deviceItem.device_supply_capacity |= 0x80L;
								} else {
									// Otherwise each of the same bit positions, 11, 16 and 7, goes
									// to flipBit only when isExtendValid reports it, so a bit the
									// parent lacks is left alone.
									if (deviceItem.isExtendValid(11, false)) {
										deviceItem.device_extend_capacity = TextUtil.flipBit(  deviceItem.device_extend_capacity, 11, 16*4);
									}
									if (deviceItem.isExtendValid(16, false)) {
										deviceItem.device_extend_capacity = TextUtil.flipBit(deviceItem.device_extend_capacity, 16, 16*4);
									}
                                    if (deviceItem.isExtendValid(7, true)) {
										deviceItem.device_supply_capacity = TextUtil.flipBit((int) deviceItem.device_supply_capacity, 7, 16 * 4);
                                    }
								}
							}
						}
						// Groups and NVRs refresh device info first, and that refresh starts
						// playback itself; other devices start playing at once.
						PlayerStatus status = PlayerStatus.STATUS_START_PLAY;
						if (deviceItem.isGroup() || deviceItem.isNvr()) {
							status = PlayerStatus.STATUS_REFRESH_DEV_INFO;
						}
						updateStatus(status);


						// The grid closes and the chosen position is broadcast as bus event 401.
						gridLayout.setVisibility(View.GONE);
						PermissionEventBus.post(new EventMessage(401, position));
					}
				}
			});
        	recyclerView.setAdapter(deviceAdapter);
    		recyclerView.setLayoutManager(new GridLayoutManager(getContext(),  2));
    		recyclerView.setItemAnimator(new DefaultItemAnimator());
    		// The grid starts hidden; its listener keeps the title arrow and orientation lock in
    		// step with its visibility and closes it on a background tap.
    		gridLayout.setVisibility(View.GONE);
    		GridViewListener viewListener = new GridViewListener();
    		gridLayout.setVisibilityListener(viewListener);
    		gridLayout.setOnClickListener(viewListener);
    		// The host is cast to CameraPlayActivity and given the starting channel.
    		CameraPlayActivity parentActivity = ((CameraPlayActivity) getActivity());
			parentActivity.setChannel(channelIndex);
		} else {
			if (null != gridLayout) {
				gridLayout.setVisibility(View.GONE);
			}
		}

        // INITIAL also goes through the filter, which records it as mOldStatus when nothing blocks
        // it.
        updateStatus(PlayerStatus.STATUS_INITIAL);
    }

	protected void onPostInit(Bundle savedInstanceState) {}
	
	@Override
	public void onStart() {
		super.onStart();
        // The dispatcher gets the current configuration at each start so the portrait and
        // landscape views match the orientation.
        viewManager.onScreenConfigChanged(getResources().getConfiguration());
	}

	@Override
	public void onResume() {
		super.onResume();
        // The first resume, or any resume while the channel is offline, refreshes device info;
        // later resumes restart playback on channelIndex.
        if (devInfoLoaded && !isChannelOffline()) {
            updateStatus(PlayerStatus.STATUS_RESUME_PLAYING);
        }
        else {
        	updateStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		// Pause passes through filterStatus, which drops it while the last status is an error such
		// as CAMERA_OFF, so that error status is kept.
		updateStatus(PlayerStatus.STATUS_PAUSE_PLAYING);
	}

	@Override
	public void onStart(int screenMode) {
		super.onStart(screenMode);
		// Only a change of screen mode is recorded.
		if (screenMode != lastScreenMode) {
			lastScreenMode = screenMode;
			if (playView != null) {
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (accSetEngine != null) {
			// Operation type 3 is sent for the current channel each time the fragment stops.
			accSetEngine.sendOpTypeChannel(3, channelIndex);
		}
    }

	@Override
	public void onDestroy() {
        // Teardown order: views first, then the YUV view's sensor, the subclass hook and the
        // engine, with the superclass last.
        viewManager.release();
		if (playerView instanceof YuvPlayView) {
			((YuvPlayView) playerView).releaseSensor();
		}
		onReleaseHook();
		if (accSetEngine != null)
        {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        super.onDestroy();
    }
	protected void onReleaseHook(){}

	/**
	 * Central status entry point: filter, report, notify the views, then act. It recurses
	 * (REFRESH_DEV_INFO issues START_PLAY) and is re-entered from network callbacks, so each call
	 * goes through the filter again.
	 */
	public void updateStatus(final PlayerStatus newStatus) {
        Logger.debug("updateStatus status:" + newStatus);

        // filtering status
        if (filterStatus(newStatus)) {
            // A dropped status is neither reported nor passed to the views; PERMISSION_LIMITED is
            // the one status the filter passes to the views itself.
            return;
        }

        // 上报播放状态
        if (newStatus == PlayerStatus.STATUS_CAMERA_OFF
            || newStatus == PlayerStatus.STATUS_CAMERA_OPEN_FAILED
            || newStatus == PlayerStatus.STATUS_CONNECTION_BROKEN
            || newStatus == PlayerStatus.STATUS_OFFLINE
            || newStatus == PlayerStatus.STATUS_CONNECTED_TIME_OUT)
        {
            // Failure statuses report operation 2 with the current Unix time in seconds and
            // "failed"; DO_PLAYING reports the same with "ok". Each reply is only logged.
            OperationReporter.reportOperation(deviceItem.physical_id, 2,
                    System.currentTimeMillis() / 1000, "failed", new HttpRequestManager.ResultCallback() {
                        @Override
                        public void onHttpResult(int result, JSONObject json) {
                            Logger.print("op_report", "HOME_CLICK_LIVE_VIDEO result:" + result);
                        }
                    });
        }
        else if (newStatus == PlayerStatus.STATUS_DO_PLAYING) {
            OperationReporter.reportOperation(deviceItem.physical_id, 2,
                    System.currentTimeMillis() / 1000, "ok", new HttpRequestManager.ResultCallback() {
                        @Override
                        public void onHttpResult(int result, JSONObject json) {
                            Logger.print("op_report", "HOME_CLICK_LIVE_VIDEO result:" + result);
                        }
                    });
        }

		if (viewManager != null) {
            viewManager.onStatusUpdate(newStatus);
        }

        switch (newStatus) {
			case STATUS_REFRESH_DEV_INFO:
				// Marked loaded before anything else so later resumes play directly; playback
				// starts before the device query is sent, not after its reply.
				devInfoLoaded = true;
				updateStatus(PlayerStatus.STATUS_START_PLAY);
                // Groups and NVRs always check for upgrades and also query new-platform devices;
                // single devices query the server when new-platform and otherwise only check for
                // upgrades.
                if (deviceItem.isGroup() || deviceItem.isNvr()) {
                    loadDeviceList();
                    DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceApi.queryDevicesByIds(dev.physical_id, new HttpRequestManager.ResultCallback() {
                            @Override
                            public void onHttpResult(int result, JSONObject json) {
                                handleDeviceInfo(result,json);
                            }
                        });
                    }
                }
                else {
                    DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceApi.queryDevicesByIds(dev.physical_id, new HttpRequestManager.ResultCallback() {
                            @Override
                            public void onHttpResult(int result, JSONObject json) {
                                handleDeviceInfo(result,json);
                            }
                        });
                    } else {
                        loadDeviceList();
                    }
                }
				break;

			case STATUS_START_PLAY://开始播放
				Logger.debug("STATUS_START_PLAY -- mCurrChannel = " + channelIndex);
				startPlay(channelIndex);
				break;
				
			// The H264 and H265 statuses are only logged here; the views still got them through
			// onStatusUpdate above.
			case STATUS_START_PLAY_H264:
				Logger.debug("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
				break;
				
			case STATUS_START_PLAY_H265:
				Logger.debug("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
				break;
                
			case STATUS_PAUSE_PLAYING:
				// Pause stops the player but keeps it, so RESUME_PLAYING can start it again on the
				// same channel.
				DevicePlayer player = (DevicePlayer)getPlayer();
				if (null != player) {
					player.stop();
				}
				break;
			case STATUS_RESUME_PLAYING:
				startPlay(channelIndex);
				break;

			default:
				break;
		}
    }
	
    private void startPlay(int channel) {
    	// Without play permission nothing starts, and checkPermission has already posted
    	// PERMISSION_LIMITED.
    	if (hasPlayPermission()) {
            playView.onVisibilityChanged(channel);
    		switchPlayType(channel);

    		DevicePlayer player = (DevicePlayer)getPlayer();
    		if (null != player) {
    			// The playLive argument follows the player's media type: 0 becomes 1 when
    			// full-screen play is supported, 1 falls back to 0 on type 1 devices or without
    			// full-screen support, and any other known type is used as is.
    			int mediatype = player.getMediaType();
    			Logger.debug("---------startPlay-----mediaType:" + mediatype);
    			Logger.debug("---------startPlay----device type:" + deviceItem.type());
    			if (mediatype != -1) {
    				if (mediatype == 0) {
    					if (getCurrentDevice().isSupportFullScreenPlay()) {
                            player.playLive(1);
    					} else {
    						player.playLive(mediatype);
    					}
        			}
    				else if (mediatype == 1) {
            			if (getCurrentDevice().isSupportFullScreenPlay() && deviceItem.type() != 1) {
            				player.playLive(mediatype);
        				} else {
    						player.playLive(0);
    					}
					} else {
    					player.playLive(mediatype);
    				}
    			}
    			else {
    				// For media type -1: type 1 plays 0, type 30 plays 2, and other devices play 2
    				// if extend bit 24 is valid, else 1 with full-screen support, else 0. Example:
    				// a type 3 device without bit 24 but with full-screen support plays 1.
    				if (deviceItem.type() == 1) {
    					player.playLive(0);
    				}
    				else if (deviceItem.type() == 30) {
    					player.playLive(2);
    				}else if (deviceItem.type() != 1) {
    					DeviceItem dev = getCurrentDevice();
    					if (deviceItem.isExtendValid(24, false)) {
							Logger.trace();
							player.playLive(2);
						}
    					else if (dev.isSupportFullScreenPlay()) {
    						player.playLive(1);
        				} else {
    						player.playLive(0);
    					}
				    }
  			    }
    		}
    	}
    }
  
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The dispatcher relays the new orientation, and on multi-channel devices the channel grid
		// is closed.
		viewManager.onScreenConfigChanged(newConfig);

		if (isMultiChannel())
		{
			gridLayout.setVisibility(View.GONE);
		}
		// carry the talk state over to the view of the new orientation
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landMediaView.setTalking(portMediaView.getTalking());
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			portMediaView.setTalking(landMediaView.getTalking());
		}
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The dispatcher is started again before the superclass handles the change, on both hide
        // and show.
        viewManager.onStart();
        super.onHiddenChanged(hidden);
    }

	private void openCamera()
	{
		// The opening status is posted before the turn-on request; on success the cached device is
		// marked on and, in live mode, playback restarts; on failure OPEN_FAILED is posted and a
		// toast shown.
		updateStatus(PlayerStatus.STATUS_CAMERA_OPENING);
		
    	if (null != deviceManager)
    	{
        	deviceManager.turnOn(getCurrentDevice(), new HttpCallbacks.ResultCallback() {
    			
    			@Override
    			public void onResult(int result) {
					if (ErrorCodes.isSuccessCode(result)) {
						// The local copy is updated to match the server's new state without
						// another query.
						getCurrentDevice().device_on = 1;
						getCurrentDevice().device_status = 1;
						
						if (isLivePlay()) {
							startPlay(channelIndex);
						}
					}else{
						updateStatus(PlayerStatus.STATUS_CAMERA_OPEN_FAILED);
						ResourceHelper.showShortToastRes(R.string.tip_play_failed_on_camera);
					}
    			}
    		});
    	}
	}

    /**
     * @return true if has permission
     */
    public boolean hasPlayPermission() {
        // A null or owned device may play; otherwise an NVR is checked itself, other devices
        // through getCurrentDevice(), and only a non-zero code allows play.
        return deviceItem == null || deviceItem.isOwned() || (deviceItem.isNvr()
                ? checkPermission(deviceItem)
                : checkPermission(getCurrentDevice())) != 0;
    }

    public int checkPermission(DeviceItem device) {
		// Returns 1 when the device is owned or holds the "rb" permission, else 0 after posting
		// PERMISSION_LIMITED.
		int code = 1;
		if (!device.isOwned() && !device.hasPermission("rb")) {
            code = 0;
            updateStatus(PlayerStatus.STATUS_PERMISSION_LIMITED);
        }
        return code;
    }

	@Override
	public void onEncryptedData(final byte[] y, final byte[] u, final byte[] v, int width) {
		super.onEncryptedData(y, u, v, width);
        if (null != playView) {
            // The fourth argument is passed to the play view as its play time.
            playView.setPlayTime(width);
        }
    }

	@Override
	public void onComplete(int what, boolean success, String desc) {
		Logger.info("code = " + what + " -- ok = " + success + " -- content = " + desc);
		// Results are ignored while the fragment state is inactive. The dispatcher sees each
		// active result, then codes map: 16 with success to DO_PLAYING, 2 with success to
		// STOP_PLAYING, and a failed 1 or 33 to OFFLINE or CONNECTED_TIME_OUT.
		if (isStateActive()) {
            if (viewManager != null) {
                viewManager.onComplete(what, success, desc);
            }
			switch (what) {
				case 16:
					if (success) {
						updateStatus(PlayerStatus.STATUS_DO_PLAYING);
					}
					break;
		
				case 2:
					if (success) {
						updateStatus(PlayerStatus.STATUS_STOP_PLAYING);
					}
					break;
					
				case 1:
				case 33:
					if (!success) {
						// Only the text "Device is offline", compared without case, counts as
						// offline; any other or empty description is treated as a timeout.
						if (!TextUtils.isEmpty(desc) && desc.equalsIgnoreCase("Device is offline")) {
							updateStatus(PlayerStatus.STATUS_OFFLINE);
						} else {
							updateStatus(PlayerStatus.STATUS_CONNECTED_TIME_OUT);
						}
					}
					break;
			}
		}
	}
	
    @Override
    public void onMessage(int code, String content) {
        // Text messages and progress reach the views only while the fragment state is active.
        if (isStateActive() && viewManager != null) {
            viewManager.onMessage(code, content);
        }
	}

	@Override
	public void onProgress(int type, int status) {
        if (isStateActive() && viewManager != null) {
            viewManager.onProgress(type, status);
        }
    }

    @Override
    public void onEvent(int event) {
        // Events take the same path as messages, with a null Message.
        onMessage(event, (Message) null);
    }

	@Override
    public void onMessage(int what, Message msg) {
		// The dispatcher sees each message first; the switch then acts on the codes the fragment
		// handles itself.
		Logger.debug("111111111111111111113>"+what);
        if (viewManager != null) {
            viewManager.onPlayerMessage(what, msg);
        }

        switch (what) {
		case 32:
			openCamera();
			break;
			
		case 4:
			// For an SbellPlayer the stream change goes to its sub-player.
			DevicePlayer player = (DevicePlayer)getPlayer();
			if (player instanceof SbellPlayer) {
				player = ((SbellPlayer) player).getSubPlayer();
			}
			if (null != player) {
				// In either branch the stream toggles the same way: from media type 2 it moves to
				// 0 on type 1 devices, else to 1 or 0 by full-screen support; from any other type
				// it moves to 2. STATUS_CHANGE_STREAM follows.
				if (deviceItem.isExtendValid(24, false)) {
                         switch (player.getMediaType())
                        {
                            case 2:
                                // 隐藏绝对时间标
                                if(playView!=null){
                                    playView.hideAbsoluteTime();
                                }
                                if (deviceItem.type() == 1) {
                                    player.changeStream(0);
                                }
                                else if (deviceItem.type() != 1) {
                                    if (getCurrentDevice().isSupportFullScreenPlay()) {
                                        player.changeStream(1);
                                    } else {
                                        player.changeStream(0);
                                    }
                                }
                                break;
                            default:
                                player.changeStream(2);
                                break;
                        }
					updateStatus(PlayerStatus.STATUS_CHANGE_STREAM);

				}else {
                    switch (player.getMediaType())
                    {
                        case 2:
                            // 隐藏绝对时间标
                            if(playView!=null){
                                playView.hideAbsoluteTime();
                            }
                            if (deviceItem.type() == 1) {
                                player.changeStream(0);
                            }
                            else if (deviceItem.type() != 1) {
                                if (getCurrentDevice().isSupportFullScreenPlay()) {
                                    player.changeStream(1);
                                } else {
                                    player.changeStream(0);
                                }
                            }
                            break;

                        default:
                            player.changeStream(2);
                            break;
                    }
                    updateStatus(PlayerStatus.STATUS_CHANGE_STREAM);
                }
			}
			break;
		
		case 8:
            if (orientationLock != null)
                orientationLock.toggleOrientation();
            break;

		case 524288:
			// 524288 carries a PlayerStatus in msg.obj, which handleErrorStatus turns into a retry
			// action.
			handleErrorStatus((PlayerStatus) msg.obj);
			break;
			
		case 1048576:
            // Type 30 opens the passive-device detail for the channel; otherwise the host switches
            // to play type 2 when playback is allowed and the type is neither 1 nor 2, or to play
            // type 1 when playback control is allowed.
            if (deviceItem.type() == 30) {
            	AlarmNavigator.openPassiveDetail(activity, deviceItem, channelIndex);
			} else if (canPlayback() && deviceItem.type() != 1 && deviceItem.type() != 2) {
				((CameraPlayActivity) getActivity()).setPlayType(2);
			}  else if (canPlaybackControl()) {
				((CameraPlayActivity) getActivity()).setPlayType(1);
			}
			break;

		case 67108864:
			stopPlayer();
			break;

		case 1:
            // Opens device sharing for deviceItem, keyed by its physical id.
            Intent intent = new Intent(activity, ShareDeviceActivity.class);
            intent.putExtra("extra_device_id", deviceItem.physical_id);
            startActivity(intent);
            break;

		case 2:
			toggleAudio();
			break;

		case 4096:
			if (is9x16Device()) {
				((PlaybackHost) getActivity()).setControlsVisible(msg.what == 0);
			}
			break;
		default:
			break;
		}
    }

	@Override
	public void onData(byte[] data, int len) {
		super.onData(data, len);
		// Each audio buffer goes to both the portrait and landscape media views.
		portMediaView.setAudioPlayData(data, len);
		landMediaView.setAudioPlayData(data, len);
	}

    private void handleDeviceInfo(int ret, JSONObject json) {
        // On success the "data" array updates the cached devices: for a group, each entry without
        // a "gid" key; otherwise only the first entry. A parse error stops playback with
        // PLAY_FAILED, but the current device is still checked.
        if (ErrorCodes.isSuccessCode(ret)) {
            try {
                if (deviceItem.isGroup()) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i=0; i<data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        if (!item.has("gid")) {
                            DeviceItem di = DeviceItem.createFromJson(item);
                            updateDeviceInfo(di);
                        }
                    }
                } else {
                    JSONArray data = json.getJSONArray("data");
                    updateDeviceInfo(DeviceItem.createFromJson(data.getJSONObject(0)));
                }
            }
            catch (JSONException e) {
                stopPlayer();
                updateStatus(PlayerStatus.STATUS_PLAY_FAILED);
            }
            DeviceItem dev = getCurrentDevice();
            // Checked in order (offline, powered off, shared video off); the first match stops the
            // player and posts its status, and an online, powered, shared device keeps playing.
            if (!dev.isOnline()) {
                stopPlayer();
                updateStatus(PlayerStatus.STATUS_OFFLINE);
            } else if (!dev.isDeviceon()) {
                stopPlayer();
                updateStatus(PlayerStatus.STATUS_CAMERA_OFF);
            } else if (dev.isSharedVideoOff()) {
                stopPlayer();
                updateStatus(PlayerStatus.STATUS_PERMISSION_LIMITED);
            }

        } else if (ErrorCodes.isNetworkUnavailable(ret)) {
            stopPlayer();
            updateStatus(PlayerStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlayer();
            updateStatus(PlayerStatus.STATUS_PLAY_FAILED);
        }

        // UPDATE_DEV_INFO is posted on every path, after any error status.
        updateStatus(PlayerStatus.STATUS_UPDATE_DEV_INFO);
    }

    private void stopPlayer() {
        DevicePlayer player = (DevicePlayer)getPlayer();
        if (null != player) {
            player.stop();
        }
    }

    @Override
    protected boolean needsEventBus() {
        // Returning true subscribes the fragment so onEventBusMessage receives the upgrade
        // answers.
        return true;
    }

	@Override
	protected void onEventBusMessage(EventMessage event) {
		// 310 and 311 answer the upgrade dialog for event.obj, a DeviceItem. Both dismiss the
		// dialog and, when devices are pending, drop the picked one from pendingDevices; only 310
		// also stores it as ignored and copies its upgrade fields.
		switch (event.what) {
			case 310: {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				if (pendingDevices != null && pendingDevices.size() > 0) {
					DeviceItem picked = (DeviceItem) event.obj;
					for (int i = 0; i < pendingDevices.size(); i++) {
						if (pendingDevices.get(i).physical_id.equals(picked.physical_id)) {
							pendingDevices.remove(i);
							ignoredUpgradeStore.addIgnored(picked.physical_id);
							break;
						}
					}
					// Group: the matching member takes the version, URL, state and silence fields
					// plus bit 0x40000000 of device_supply_capacity, and is saved before the
					// reload.
					if (deviceItem.isGroup()) {
						for (int i=0; i< deviceItem.devices.size(); i++) {
							DeviceItem inner = deviceItem.devices.get(i);
							if (inner.physical_id.equals(picked.physical_id)) {
								inner.last_version = picked.last_version;
								inner.update_url = picked.update_url;
								inner.update_state = picked.update_state;
								inner.silence_upgrade = picked.silence_upgrade;
								inner.device_supply_capacity |= 0x40000000L;
                                if (deviceManager != null) {
                                    deviceManager.saveDevice(inner, -1, null);
                                }
								break;
							}
						}
						reloadDevice(PlayerStatus.STATUS_REFRESH_DEV_INFO);
					} else if (deviceItem.isNvr()) {
                        // NVR: the NVR itself, or a freshly loaded copy of a matching passive
                        // device, takes the same fields and bit and is saved.
                        if (deviceItem.physical_id.equals(picked.physical_id)) {
                            deviceItem.last_version = picked.last_version;
                            deviceItem.update_url = picked.update_url;
                            deviceItem.update_state = picked.update_state;
                            deviceItem.silence_upgrade = picked.silence_upgrade;
                            deviceItem.device_supply_capacity |= 0x40000000L;
                            if (deviceManager != null) {
                                deviceManager.saveDevice(deviceItem, -1, null);
                            }
                        } else if (deviceItem.passive_device != null) {
							for (AccessItem access : deviceItem.passive_device) {
								if (access.physical_id.equals(picked.physical_id)) {
                                    if (deviceManager != null) {
                                        deviceManager.loadDevice(access.physical_id, new DeviceCallback() {
                                            @Override
                                            public void onDevice(DeviceItem result) {
                                                if (result != null) {
                                                    result.last_version = picked.last_version;
                                                    result.update_url = picked.update_url;
                                                    result.update_state = picked.update_state;
                                                    result.silence_upgrade = picked.silence_upgrade;
                                                    result.device_supply_capacity |= 0x40000000L;
                                                    deviceManager.saveDevice(result, -1, null);
                                                }
                                            }
                                        });
                                    }
									break;
								}
							}
						}
						reloadDevice(PlayerStatus.STATUS_REFRESH_DEV_INFO);
					} else {
                        if (deviceManager != null) {
                            // Single device: it is reloaded from the manager and replaces
                            // deviceItem, and the reload waits for this callback.
                            deviceManager.loadDevice(deviceItem.physical_id, new DeviceCallback() {
                                @Override
                                public void onDevice(DeviceItem result) {
                                    if (result != null) {
                                        deviceItem = result;
                                        deviceItem.device_supply_capacity |= 0x40000000L;
                                        deviceManager.saveDevice(deviceItem, -1, null);
                                    }
                                    reloadDevice(PlayerStatus.STATUS_REFRESH_DEV_INFO);
                                }
                            });
                        }
					}
				}
			} break;

			case 311: {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				if (pendingDevices != null && pendingDevices.size() > 0) {
					DeviceItem picked = (DeviceItem) event.obj;
					for (int i = 0; i < pendingDevices.size(); i++) {
						if (pendingDevices.get(i).physical_id.equals(picked.physical_id)) {
							pendingDevices.remove(i);
							break;
						}
					}
				}
				// 311 reloads with START_PLAY whether or not a device was pending.
				reloadDevice(PlayerStatus.STATUS_START_PLAY);
			} break;

			default: break;
		}
	}

	private void reloadDevice(PlayerStatus status) {
        // While upgrades remain, the next dialog is offered with current=false and the player is
        // not rebuilt; otherwise the player is replaced for the current play type and channel,
        // then the status is posted.
        if (!TextUtil.isListEmpty(pendingDevices)) {
            selectPendingDevice(false);
        } else {
            replacePlayer(getPlayType(), channelIndex);
            updateStatus(status);
        }
	}

	private void handleErrorStatus(PlayerStatus status) {
		// OFFLINE, PERMISSION_LIMITED and CAMERA_OFF retry through a device refresh;
		// NETWORK_UNAVAILABLE opens Wi-Fi settings; any other status refreshes when the device is
		// off and otherwise starts play.
		switch (status) {
			case STATUS_OFFLINE:
			case STATUS_PERMISSION_LIMITED:
			case STATUS_CAMERA_OFF: {
				updateStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
			} break;

            case STATUS_NETWORK_UNAVAILABLE:
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                break;

			default: {
				if (!getCurrentDevice().isDeviceon()) {
					updateStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
				} else {
					updateStatus(PlayerStatus.STATUS_START_PLAY);
				}
			} break;
		}
	}

    /**
     * Last status that passed the filter, or PERMISSION_LIMITED, which is recorded even though it
     * is filtered; null at first.
     */
    private PlayerStatus mOldStatus;
    /**
     * Returns true to drop the status. Pause, resume and timeout are dropped while the last status
     * is CAMERA_OFF, PERMISSION_LIMITED, OFFLINE, CAMERA_OPEN_FAILED, or NETWORK_UNAVAILABLE with
     * "key_network_available" false. Example: last OFFLINE, new RESUME_PLAYING returns true and
     * OFFLINE stays.
     */
    private boolean filterStatus(PlayerStatus newStatus) {
        boolean ret = true;
        Logger.debug("mOldStatus = " + mOldStatus + " -- newStatus = " + newStatus + " -- network = " + GlobalPrefs.getBoolean("key_network_available", false));

        if (newStatus == PlayerStatus.STATUS_PAUSE_PLAYING || newStatus == PlayerStatus.STATUS_RESUME_PLAYING
            || newStatus == PlayerStatus.STATUS_CONNECTED_TIME_OUT)
        {
            if (mOldStatus == PlayerStatus.STATUS_CAMERA_OFF || mOldStatus == PlayerStatus.STATUS_PERMISSION_LIMITED
                    || mOldStatus == PlayerStatus.STATUS_OFFLINE || mOldStatus == PlayerStatus.STATUS_CAMERA_OPEN_FAILED
                    || (mOldStatus == PlayerStatus.STATUS_NETWORK_UNAVAILABLE && !GlobalPrefs.getBoolean("key_network_available", false)))
            {
                // keep olds
            }
            else {
                mOldStatus = newStatus;
                ret = false;
            }
        }
        else if (newStatus == PlayerStatus.STATUS_PERMISSION_LIMITED) {
            // PERMISSION_LIMITED is shown and recorded here yet still returns true, so
            // updateStatus neither reports it nor runs its switch.
            viewManager.onStatusUpdate(newStatus);
            mOldStatus = newStatus;
        }
        else if (mOldStatus == PlayerStatus.STATUS_PERMISSION_LIMITED && newStatus != PlayerStatus.STATUS_REFRESH_DEV_INFO) {
            // keep olds
        }
        else {
            mOldStatus = newStatus;
            ret = false;
        }
        return ret;
    }

	@Override
	public void setupPlayer() {
		if (gridLayout != null) {
			// Toggles the channel grid; GridViewListener then updates the title arrow and
			// orientation lock.
			gridLayout.setVisibility((gridLayout.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back first closes an open grid and consumes the press.
		if (gridLayout != null && gridLayout.getVisibility() == View.VISIBLE) {
			gridLayout.setVisibility(View.GONE);
			return true;
		}
		return super.onBackPressed();
	}

	// checks which devices need an upgrade
	private boolean loadDeviceList() {
		// Returns the manager's result, or false without a manager. A successful non-empty reply
		// replaces pendingDevices and first offers the device on screen.
		if (deviceManager != null) {
			return deviceManager.checkDeviceUpgrade(deviceItem, true, new DeviceListCallback() {
                @Override
                public void onDevices(int result, List<DeviceItem> models) {
                    if (ErrorCodes.isSuccessCode(result) && !TextUtil.isListEmpty(models) && models.size() > 0) {
                        pendingDevices = models;
                        selectPendingDevice(true);
                    }
                }
            });
		}
		return false;
	}

	private void selectPendingDevice(boolean current) {
		// The NVR's own pending upgrade, if not ignored, is offered before any other device.
		if (deviceItem.isNvr()) {
			for (DeviceItem device : pendingDevices) {
				if (device.physical_id.equals(deviceItem.physical_id)
						&& !ignoredUpgradeStore.isIgnored(device.physical_id)) {
					showDeviceDialog(device);
					return;
				}
			}
		}
		// For groups with current=true only the device on screen may be offered; with false the
		// first non-ignored member in pending order is. Example: group A, B showing B, pending [A,
		// B], current=true: A is skipped and B is offered.
		boolean found = false;
		for (DeviceItem device : pendingDevices) {
			if (deviceItem.isGroup()) {
				List<DeviceItem> devices = deviceItem.devices;
				if (current) {
					for (int i=0; i<devices.size(); i++) {
						if (device.physical_id.equals(devices.get(i).physical_id)
								&& !ignoredUpgradeStore.isIgnored(device.physical_id)
								&& device.physical_id.equals(getCurrentDevice().physical_id)) {
							showDeviceDialog(device);
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
				for (int i=0; i<devices.size(); i++) {
					if (device.physical_id.equals(devices.get(i).physical_id)
							&& !ignoredUpgradeStore.isIgnored(device.physical_id)) {
						if (!current) {
							showDeviceDialog(device);
							found = true;
							break;
						} else if (device.physical_id.equals(getCurrentDevice().physical_id)) {
							showDeviceDialog(device);
							found = true;
							break;
						}
					}
				}
			} else if (deviceItem.type() == 1 && deviceItem.passive_device != null) {
				List<AccessItem> accessItems = deviceItem.passive_device;
				if (current) {
					for (int i=0; i<accessItems.size(); i++) {
						if (device.physical_id.equals(accessItems.get(i).physical_id)
								&& !ignoredUpgradeStore.isIgnored(device.physical_id)
								&& device.physical_id.equals(getCurrentDevice().physical_id)) {
							showDeviceDialog(device);
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
				for (int i=0; i<accessItems.size(); i++) {
					if (device.physical_id.equals(accessItems.get(i).physical_id)
							&& !ignoredUpgradeStore.isIgnored(device.physical_id)) {
						showDeviceDialog(device);
						found = true;
						break;
					}
				}
			} else if (device.physical_id.equals(deviceItem.physical_id)
					&& !ignoredUpgradeStore.isIgnored(device.physical_id)) {
				showDeviceDialog(device);
			}
			if (found) {
                break;
            }
		}
	}

	// 这里弹出设备是否升级的dialog
	private void showDeviceDialog(final DeviceItem device) {
		// Shown only while active, and the result is kept in dialog. The first listener records
		// the device as ignored, drops it from pendingDevices and offers the next; the second
		// requests the upgrade, then closes the dialog and opens UpdateDeviceActivity on success,
		// or shows the error text and leaves the dialog open.
		if (isStateActive())
		{
			dialog = DialogUtils.showForceUpgradeTwoButtonsDialog(activity, device, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Once dialog has been reset to null, a later click does nothing.
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                            ignoredUpgradeStore.addIgnored(device.physical_id);
                            if (pendingDevices != null && pendingDevices.size() > 0) {
                                for (int i=0; i<pendingDevices.size(); i++) {
                                    if (pendingDevices.get(i).physical_id.equals(device.physical_id)) {
                                        pendingDevices.remove(i);
                                        break;
                                    }
                                }
                            }
                            if (!TextUtil.isListEmpty(pendingDevices)) {
                                selectPendingDevice(false);
                            }
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        if (deviceManager != null) {
                            deviceManager.upgradeDevice(device, new HttpCallbacks.ResultCallback() {
                                @Override
                                public void onResult(int result) {
                                    if (ErrorCodes.isSuccessCode(result)) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                            dialog = null;
                                        }
                                        openUpdateActivity(device);
                                    }  else {
                                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                                    }
                                }
                            });
                        }
                    }
                });
		}
	}

	private void openUpdateActivity(DeviceItem device) {
		Intent intent = new Intent(activity, UpdateDeviceActivity.class);
		// The device is passed under "device_item".
		intent.putExtra("device_item", device);
		startActivity(intent);
	}

	/**
	 * Height of the portrait media view, or 0 before the views are bound.
	 */
	public int getVideoHeight() {
		if (null != portMediaView) {
			return portMediaView.getHeight();
		}
		return 0;
	}

	/**
	 * Monitoring is the device sound heard through the phone. Talk turns it off so the speaker
	 * does not feed the microphone; audio state 3 means the sound is open.
	 */
	public void setMonitorEnabled(boolean enabled) {
		// Without a player this does nothing; sound is opened or closed only when its state
		// differs from the request.
		if (videoPlayer == null) return;
		if (enabled && videoPlayer.getAudioState() != 3) {
			videoPlayer.openSound();
		} else if (!enabled && videoPlayer.getAudioState() == 3) {
			videoPlayer.closeSound();
		}
	}


    public static LivePlayFragment newInstance(DeviceItem device) {
        LivePlayFragment fragment = new LivePlayFragment();
        // The device goes into the arguments under "device_item"; no channel is set, so
        // createPlayer's argument lookup falls back to channelIndex.
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

	private class GridViewListener implements View.OnClickListener, VisibilityListenerFrameLayout.VisibilityListener {
		/**
		 * While the grid is visible, the host's title arrow shows and the orientation lock is off;
		 * hiding the grid turns the lock back on.
		 */
		@Override
		public void onVisibilityChanged(int visibility) {
			((CameraPlayActivity) getActivity()).setTitleArrow(visibility == View.VISIBLE);
			if (visibility == View.VISIBLE) {
				disableOrientationLock();
			} else {
				enableOrientationLock();
			}
		}

		@Override
		public void onClick(View v) {
			// Only taps on the frame or the list itself close the grid; taps on items go to the
			// adapter's listener.
			if (v.getId() == R.id.fl_scroll_grid_view_multi_row
					|| v.getId() == R.id.scroll_grid_view_multi_row) {
				gridLayout.setVisibility(View.GONE);
			}
		}
	}
}

/*
 * Runs live video for one device channel and passes player events to a set of camera views through
 * one MediaEventDispatcher. createPlayer picks a DevicePlayer from the device type and channel,
 * and initData registers the views with the dispatcher. Lifecycle callbacks and player events
 * become PlayerStatus values for setPlayStatus, which filters them through shouldIgnoreStatus and
 * then starts, pauses or refreshes playback. A refresh queries device info and pending upgrades;
 * devices awaiting upgrade sit in pendingDevices and are prompted one dialog per search. Event-bus
 * messages and dialog buttons remove entries and reload the player.
 */
package com.cydedex.ui.media.multichannel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.IgnoredUpgradeStore;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener.PlayerStatus;
import com.cydedex.ui.media.playback.MediaLauncher;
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
 * Fragment for single camera playback
 */
@SuppressLint("ValidFragment")
public class LiveSingleCameraFragment extends PlayerFragment
	implements PlayerMessageListener, CameraPlayView.DoubleTapListener, CameraPlayView.SingleToMultiListener
{
	private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
	private CameraLiveMediaView portMediaView, landMediaView;
	private CameraActionBarView actionBarView;
	private CameraStatusView statusView;
	private CameraPlayView playView;
	private CameraCallingView callingView;
	/**
	 * Sends status, message, progress and completion events to every view added in initData; it is
	 * null until initData runs, so several callbacks check it first.
	 */
	private MediaEventDispatcher viewManager;
	/**
	 * Created only for device type 30 in createPlayer; onStop sends it a channel operation and
	 * onDestroy destroys and clears it.
	 */
	private DeviceAccSetEngine accSetEngine = null;
	/**
	 * Holds ids of devices whose upgrade prompt was dismissed, so handlePendingDevices skips them.
	 */
	private IgnoredUpgradeStore deviceRecordStore;

	/**
	 * Set once a device-info refresh has started; onResume then resumes play directly instead of
	 * refreshing again, unless the channel is offline.
	 */
	private boolean refreshPending = false;
	/**
	 * The upgrade dialog now shown, if any; set back to null whenever it is dismissed, so a late
	 * button click finds nothing to act on.
	 */
	private Dialog dialog;
	/**
	 * Devices reported as needing an upgrade, filled by loadRelatedDevices; entries are removed as
	 * each prompt is ignored or answered, and reloadWithStatus shows the next prompt before any
	 * reload.
	 */
	private List<DeviceItem> pendingDevices;
	private final DeviceManager deviceManager = DeviceManager.getInstance();
	/**
	 * Last orientation passed to onStart(int); it starts at -1, so the first call always requests
	 * absolute time.
	 */
	private int orientation = -1;
	/**
	 * Last accepted status, read and written only by shouldIgnoreStatus.
	 */
	private PlayerStatus playStatus;

	/**
	 * Stores the device and channel in the arguments; createPlayer reads the channel back when
	 * there is no saved state.
	 */
	public static LiveSingleCameraFragment newInstance(DeviceItem deviceItem, int channel) {
		LiveSingleCameraFragment fragment = new LiveSingleCameraFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", deviceItem);
		args.putSerializable("dev_channel", channel);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.media_fragment_play_live_single, container, false);
	}

	@Override
	protected AbsPlayView createPlayView(View view) {
		// playView must already be bound by initViews.
		return playView.getPlayView();
	}

	@Override
	protected VideoPlayer createPlayer(Bundle savedInstanceState) {
		DevicePlayer player;
		if (savedInstanceState != null) 
		{
			// A restored channel wins over the one in the arguments; if neither is present the
			// field keeps its current value.
			channelIndex = savedInstanceState.getInt("dev_channel");
		}
		else if(getArguments() != null)
		{
			channelIndex = getArguments().getInt("dev_channel", channelIndex);
		}
		switch (deviceItem.type())
		{
			case 1:
				// If channel device exists, create standalone player
				// Otherwise create NVR player
				DeviceItem channelDevice = getChannelDevice(channelIndex);
				if (channelDevice != null) 
				{
					player = new DevicePlayer(channelDevice, 0,0);
				}
				else 
				{
					player = new DevicePlayer(deviceItem, 0,channelIndex);
				}
				break;
			case 30:
				player = new DevicePlayer(deviceItem, 0,channelIndex);
				// This engine exists only for this device type and reports to this fragment; see
				// onStop and onDestroy.
				accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
				accSetEngine.setObserver(this);
				break;
			case 65535:
				// Plays the current device itself at channel 0 rather than a channel of
				// deviceItem.
				player = new DevicePlayer(getCurrentDevice(), 0,0);
				break;
			default:
				player = new DevicePlayer(deviceItem, 0,0);
				break;
		}
		// Views hear of the player only once initData has created viewManager.
		if (viewManager != null) {
			viewManager.onPlayerChanged(player);
		}
		return player;
	}

	@Override
	protected void initViews()
	{
		freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
		portMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_port);
		landMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);
		actionBarView = (CameraActionBarView) findView(R.id.camera_action_view);
		statusView = (CameraStatusView) findView(R.id.status_view);
		playView = (CameraPlayView) findView(R.id.camera_play_view);
		callingView = (CameraCallingView) findView(R.id.camera_calling_view);
		// Registers this fragment for the single-to-multi and double-tap callbacks, which both
		// relaunch with mode 0.
		playView.setSingleScreen(true, this);
		playView.setFlSelectedViewDoubleTapListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		deviceRecordStore = IgnoredUpgradeStore.getInstance();

		viewManager = new MediaEventDispatcher();
		viewManager.addListener(freeCloudExpiringView);
		viewManager.addListener(actionBarView);
		viewManager.addListener(statusView);
		viewManager.addListener(portMediaView);
		viewManager.addListener(landMediaView);
		if (playView != null) 
		{
			viewManager.addListener(playView);
		}
		if (callingView != null) 
		{
			viewManager.addListener(callingView);
		}
		// Comes after every addListener call, so each registered view receives the setup call.
		viewManager.onPlaybackSetup(this, (DevicePlayer) getPlayer(), this);
		// playStatus starts null, so this first status passes shouldIgnoreStatus and reaches the
		// views.
		setPlayStatus(PlayerStatus.STATUS_INITIAL);
		((YuvPlayView)playerView).IsSingleCamera(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Lets views lay out for the current configuration each time the fragment starts.
		viewManager.onScreenConfigChanged(getResources().getConfiguration());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// refreshPending is false on the first resume, so that resume always refreshes device
		// info; later resumes restart play directly while the channel is online.
		if (refreshPending && !isChannelOffline()) 
		{
			setPlayStatus(PlayerStatus.STATUS_RESUME_PLAYING);
		}
		else 
		{
			setPlayStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Goes through the status filter, so a pause is dropped while an error status such as
		// offline is shown.
		setPlayStatus(PlayerStatus.STATUS_PAUSE_PLAYING);
	}

	@Override
	public void onStart(int orientation)
	{
		super.onStart(orientation);
		// Only a real change of orientation asks the play view for absolute time again.
		if (orientation != this.orientation) 
		{
			this.orientation = orientation;
			if (playView != null) 
			{
				playView.requestAbsoluteTime(orientation);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (accSetEngine != null) 
		{
			accSetEngine.sendOpTypeChannel(3, channelIndex);
		}
	}

	@Override
	public void onDestroy()
	{
		// Dispatcher, sensor and engine are released before the superclass teardown runs.
		viewManager.release();
		if (playerView instanceof YuvPlayView) 
		{
			((YuvPlayView) playerView).releaseSensor();
		}
		if (accSetEngine != null) 
		{
			accSetEngine.destroy();
			accSetEngine = null;
		}
		super.onDestroy();
	}

	/**
	 * Applies a new playback status: filtered by shouldIgnoreStatus, forwarded to the views, then
	 * acted on. Some cases call setPlayStatus again, so one call can apply a chain of statuses,
	 * such as REFRESH_DEV_INFO followed at once by START_PLAY.
	 */
	public void setPlayStatus(PlayerStatus status) 
	{
		if (shouldIgnoreStatus(status)) 
		{
			return;
		}
		if (viewManager != null) 
		{
			viewManager.onStatusUpdate(status);
		}
		switch (status) 
		{
			case STATUS_START_PLAY:
				// Devices with extension 24 start on the codec path with stream type 2; others use
				// the media-type mapping in startStandardPlay.
				if(deviceItem.isExtendValid(24,false)){
					startCodecPlay(channelIndex, 2);
				} else {
					startStandardPlay(channelIndex);
				}

				break;
			case STATUS_PAUSE_PLAYING:
				DevicePlayer player = (DevicePlayer) getPlayer();
				if (player != null) 
				{
					player.stop();
				}
				break;
			case STATUS_REFRESH_DEV_INFO:
				// Marks that a refresh ran, then starts play at once; the device-info query below
				// answers later and may stop the player again.
				refreshPending = true;
				setPlayStatus(PlayerStatus.STATUS_START_PLAY);
				// Group and NVR devices always check for upgrades, and also query info when the
				// current device is a new-platform one; other devices do one or the other.
				if (deviceItem.isGroup() || deviceItem.isNvr()) 
				{
					loadRelatedDevices();
					DeviceItem currentDevice = getCurrentDevice();
					if (currentDevice.isNewPlatformDevice())
					{
						DeviceApi.queryDevicesByIds(currentDevice.physical_id, new HttpRequestManager.ResultCallback()
						{
							@Override
							public void onHttpResult(int result, JSONObject json)
							{
								onDeviceInfoResult(result, json);
							}
						});
					}
				}
				else
				{
					DeviceItem currentDevice = getCurrentDevice();
					if(currentDevice.isNewPlatformDevice())
					{
						DeviceApi.queryDevicesByIds(currentDevice.physical_id, new HttpRequestManager.ResultCallback()
						{
							@Override
							public void onHttpResult(int result, JSONObject json)
							{
								onDeviceInfoResult(result, json);
							}
						});
					}
					else
					{
						loadRelatedDevices();
					}
				}
				break;
			case STATUS_START_PLAY_H264:
				Logger.debug("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
				startCodecPlay(channelIndex, 1);
				break;
			case STATUS_START_PLAY_H265:
				Logger.debug("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
				startCodecPlay(channelIndex, 2);
				break;
			case STATUS_RESUME_PLAYING:
				if(deviceItem.isExtendValid(24,false)){
					startCodecPlay(channelIndex, 2);
				} else {
					startStandardPlay(channelIndex);
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Starts live play after the permission check and after switchPlayType picks the player for
	 * the channel. The stream given to playLive follows the player's media type: 0 becomes 1 when
	 * the current device supports full-screen play; 1 falls back to 0 unless full-screen play is
	 * supported and the device type is not 1; any other known type is kept. With media type -1
	 * only device type and full-screen support decide, for example type 1 always plays 0.
	 */
	private void startStandardPlay(int channel) 
	{
		Logger.logMethod();
		if (isPlayAllowed()) 
		{
			playView.onVisibilityChanged(channel);
			switchPlayType(channel);
			DevicePlayer player = (DevicePlayer) getPlayer();
			if (player != null) 
			{
				int streamType = player.getMediaType();
				Logger.debug("---------startPlay-----mediaType:" + streamType);
				Logger.debug("---------startPlay----device type:" + deviceItem.type());
				if (streamType != -1)
				{
					if (streamType == 0) 
					{
						if (getCurrentDevice().isSupportFullScreenPlay()) 
						{
							player.playLive(1);
						}
						else 
						{
							player.playLive(streamType);
						}
					}
					else if (streamType == 1) 
					{
						if (getCurrentDevice().isSupportFullScreenPlay() && deviceItem.type() != 1) 
						{
							player.playLive(streamType);
						}
						else 
						{
							player.playLive(0);
						}
					}
					else 
					{
						player.playLive(streamType);
					}
				}
				else 
				{
					if (deviceItem.type() == 1)
					{
						Logger.debug("-------DEV_TYPE_Nvr---LD-");
						player.playLive(0);
					}
					else if (deviceItem.type() != 1) 
					{
						if (getCurrentDevice().isSupportFullScreenPlay()) 
						{
							player.playLive(1);
						}
						else 
						{
							player.playLive(0);
						}
					}
				}
			}
		}
	}
	/** Starts playback of the given channel with an explicit codec stream type (1: H264, 2: H265). */
	private void startCodecPlay(int channel, int streamType){
		Logger.logMethod();
		if (isPlayAllowed()){
			playView.onVisibilityChanged(channel);
			adjustPlayer(channel, streamType);
			DevicePlayer player = (DevicePlayer) getPlayer();
			if (player != null){
				int getStreamType = player.getMediaType();
				Logger.debug("---------startPlay-----mediaType:" + getStreamType);
				Logger.debug("---------startPlay----device type:" + deviceItem.type());
				// A known media type is swapped: 0 plays stream 2, and any other value plays 0.
				if (getStreamType != -1){
					if (getStreamType == 0) {
						player.playLive(2);
					} else {
						player.playLive(0);
					}
				} else {
					// With media type -1, type 1 and extension-24 devices follow the requested
					// codec, stream type 1 playing 0 and anything else playing 2; type 30 always
					// plays 2; other devices fall back to full-screen support.
					if (deviceItem.type() == 1){
						if (streamType == 1) {
							Logger.debug("---------DEV_TYPE_Nvr-----h264");
							player.playLive(0);
						} else {
							Logger.debug("---------DEV_TYPE_Nvr-----h265");
							player.playLive(2);
						}
					} else if (deviceItem.type() == 30) {
						player.playLive(2);
					} else if (deviceItem.type() != 1) {
						Logger.debug("-------not--DEV_TYPE_Nvr-----");
						DeviceItem dev = getCurrentDevice();
						if (deviceItem.isExtendValid(24,false)) {
							Logger.logMethod();
							if (streamType == 1) {
								player.playLive(0);
							} else {
								player.playLive(2);
							}
						} else {
							if (dev.isSupportFullScreenPlay()) {
								player.playLive(1);
							} else {
								player.playLive(0);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * True when there is no device, the device is owned, or the permission check passes; NVRs are
	 * checked on deviceItem, others on the current device. A failed check also pushes
	 * STATUS_PERMISSION_LIMITED as a side effect.
	 */
	public boolean isPlayAllowed()
	{
		return deviceItem == null || deviceItem.isOwned() || (deviceItem.isNvr() 
			? checkDevicePermission(deviceItem)!=0 : checkDevicePermission(getCurrentDevice())!=0);
	}

	/**
	 * Returns 1 when the device is owned or grants the "rb" permission, else 0 after setting
	 * STATUS_PERMISSION_LIMITED.
	 */
	public int checkDevicePermission(DeviceItem device) 
	{
		int result = 1;
		if (!device.isOwned() && !device.hasPermission("rb")) 
		{
			setPlayStatus(PlayerStatus.STATUS_PERMISSION_LIMITED);
			result = 0;
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		viewManager.onScreenConfigChanged(newConfig);

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Views are restarted before the superclass handles the hidden change.
		viewManager.onStart();
		super.onHiddenChanged(hidden);
	}

	/**
	 * Shows the opening status, then asks the device manager to turn the current device on. On
	 * success the cached device is marked on and live play restarts; on failure the open-failed
	 * status blocks pause, resume and timeout until a refresh.
	 */
	private void openCamera() 
	{
		setPlayStatus(PlayerStatus.STATUS_CAMERA_OPENING);
		if (deviceManager != null) 
		{
			deviceManager.turnOn(getCurrentDevice(), new HttpCallbacks.ResultCallback() 
			{
				@Override
				public void onResult(int result) 
				{
					if (ErrorCodes.isSuccess(result))
					{
						// Both flags are written to the cached current device so it reflects the
						// successful turn-on without another query.
						getCurrentDevice().device_on = 1;
						getCurrentDevice().device_status = 1;
						if (isLivePlay()) 
						{
							startStandardPlay(channelIndex);
						}
					}
					else 
					{
						setPlayStatus(PlayerStatus.STATUS_CAMERA_OPEN_FAILED);
						ResourceHelper.showShortToastRes(R.string.tip_play_failed_on_camera);
					}
				}
			});
		}
	}

	@Override
	public void onEncryptedData(byte[] y, byte[] u, byte[] v, int type) 
	{
		super.onEncryptedData(y, u, v, type);
		if (playView != null) 
		{
			// The value arriving as type is handed to the play view as its play time.
			playView.setPlayTime(type);
		}
	}

	@Override
	public void onComplete(int event, boolean success, String message) 
	{
		// Player callbacks that arrive after the fragment stops being active are dropped entirely.
		if (!isStateActive()) return;

		if (viewManager != null) 
		{
			viewManager.onComplete(event, success, message);
		}
		switch (event) 
		{
			case 1:
			case 33:
				if (!success) 
				{
					// Only the exact text "Device is offline", in any case, counts as offline; any
					// other failure, including an empty message, is shown as a connection timeout.
					if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Device is offline")) 
					{
						setPlayStatus(PlayerStatus.STATUS_OFFLINE);
					}
					else 
					{
						setPlayStatus(PlayerStatus.STATUS_CONNECTED_TIME_OUT);
					}
				}
				break;
			case 2:
				if (success) 
				{
					setPlayStatus(PlayerStatus.STATUS_STOP_PLAYING);
				}
				break;
			case 16:
				if (success) 
				{
					setPlayStatus(PlayerStatus.STATUS_DO_PLAYING);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onMessage(int error, String message) 
	{
		if (!isStateActive()) return;
		if (viewManager != null) 
		{
			viewManager.onMessage(error, message);
		}
	}

	@Override
	public void onProgress(int state, int progress) 
	{
		if (!isStateActive()) return;
		if (viewManager != null) 
		{
			viewManager.onProgress(state, progress);
		}
	}

	@Override
	public void onEvent(int id) {
		// Plain event ids go through the same handler with no Message attached.
		onMessage(id, (Message) null);
	}

	@Override
	public void onMessage(int id, Message message) 
	{
		// Views see every id first; the switch then performs the fragment's own action.
		if (viewManager != null) 
		{
			viewManager.onPlayerMessage(id, message);
		}
		switch (id) 
		{
			case 32:
				openCamera();
				break;
			case 2:
				toggleAudio();
				break;
			case 8:
				if (orientationLock != null)
				{
					orientationLock.toggleOrientation();
				}
				break;
			case 4:
				Logger.debug("--ITEM_STREAM--");
				DevicePlayer player = (DevicePlayer) getPlayer();
				// For an SbellPlayer the stream is read from and changed on its sub-player.
				if (player instanceof SbellPlayer) 
				{
					player = ((SbellPlayer) player).getSubPlayer();
				}
				if (player != null) 
				{
					// Extension-24 devices switch codec by pausing and restarting: media type 2
					// restarts as H264, any other as H265.
					if (deviceItem.isExtendValid(24, false)) 
					{
						setPlayStatus(PlayerStatus.STATUS_PAUSE_PLAYING);
						switch (player.getMediaType()) 
						{
						case 2:
							if (playView != null) 
							{
								playView.hideAbsoluteTime();
							}
							Logger.debug("-----STREAM_TYPE_HD----");
							setPlayStatus(PlayerStatus.STATUS_START_PLAY_H264);
							break;
						default:
							Logger.debug("-----STREAM_TYPE_LD----");
							setPlayStatus(PlayerStatus.STATUS_START_PLAY_H265);
							break;
						}
					} 
					else 
					{
						// Other devices change stream in place: from 2 to 0 for type 1, or to 1 or
						// 0 by full-screen support; from any other media type to 2.
						switch (player.getMediaType()) 
						{
							case 2:
								if (playView != null) 
								{
									playView.hideAbsoluteTime();
								}
								if (deviceItem.type() == 1) 
								{
									player.changeStream(0);
								}
								else {
									if (deviceItem.type() != 1) {
										if (getCurrentDevice().isSupportFullScreenPlay()) {
											player.changeStream(1);
										} else {
											player.changeStream(0);
										}
									}
								}
								break;
							default:
								player.changeStream(2);
								break;
						}
						setPlayStatus(PlayerStatus.STATUS_CHANGE_STREAM);
					}
				}
				break;
			case 1:
				Intent intent = new Intent(activity, ShareDeviceActivity.class);
				intent.putExtra("extra_device_id", deviceItem.physical_id);
				startActivity(intent);
				break;
			case 1048576:
				// Launches with mode 2 when canPlayback allows, otherwise with mode 1 when
				// canPlaybackControl allows, and finishes this screen only after a launch.
				if (canPlayback()) 
				{
					MediaLauncher.launch(getActivity(), deviceItem, channelIndex, 2, 0L);
					finishActivity();
				}
				else if(canPlaybackControl())
				{
					MediaLauncher.launch(getActivity(), deviceItem, channelIndex, 1, 0L);
					finishActivity();
				}
				break;
			case 16777216:
				// Launches mode 0 for the same device and channel without finishing this screen,
				// as onSingleToMulti and onDoubleTap also do.
				MediaLauncher.launch(getActivity(), deviceItem, channelIndex, 0, 0L);
				break;
			case 524288:
				// The message object must hold the PlayerStatus that the view acted on.
				handleStatusAction((PlayerStatus) message.obj);
				break;
			default:
				break;
		}
	}

	@Override
	public void onData(byte[] data, int length)
	{
		super.onData(data, length);
		// Audio data goes to both the portrait and the landscape media view.
		portMediaView.setAudioPlayData(data, length);
		landMediaView.setAudioPlayData(data, length);
	}

	/**
	 * Handles the device-info query. On success the returned devices update cached info (for
	 * groups each entry without a "gid" key, otherwise only the first entry). The current device's
	 * state then picks the status: offline, camera off or shared video off each stop the player.
	 * On failure the player stops with network-unavailable or play-failed. Every path ends with
	 * STATUS_UPDATE_DEV_INFO.
	 */
	private void onDeviceInfoResult(int result, JSONObject json) 
	{
		if (ErrorCodes.isSuccess(result)) 
		{
			try 
			{
				if (deviceItem.isGroup()) 
				{
					JSONArray devices = json.getJSONArray("data");
					for (int i = 0; i < devices.length(); i++) 
					{
						JSONObject obj = devices.getJSONObject(i);
						if (!obj.has("gid")) 
						{
							DeviceItem device = DeviceItem.createFromJson(obj);
							updateDeviceInfo(device);
						}
					}
				}
				else 
				{
					JSONArray devices = json.getJSONArray("data");
					// An empty data array throws JSONException here, which leads to the
					// play-failed status.
					JSONObject obj = devices.getJSONObject(0);
					DeviceItem device = DeviceItem.createFromJson(obj);
					updateDeviceInfo(device);
				}
			}
			catch (JSONException e) 
			{
				// After a parse failure the status checks below still run on the cached current
				// device.
				stopPlayer();
				setPlayStatus(PlayerStatus.STATUS_PLAY_FAILED);
			}
			DeviceItem device = getCurrentDevice();
			if (!device.isOnline()) 
			{
				stopPlayer();
				setPlayStatus(PlayerStatus.STATUS_OFFLINE);
			}
			else if (!device.isDeviceon()) 
			{
				stopPlayer();
				setPlayStatus(PlayerStatus.STATUS_CAMERA_OFF);
			}
			else if (device.isSharedVideoOff()) 
			{
				stopPlayer();
				setPlayStatus(PlayerStatus.STATUS_PERMISSION_LIMITED);
			}
		} 
		else
		{
			if (ErrorCodes.isNetworkUnavailable(result)) 
			{
				stopPlayer();
				setPlayStatus(PlayerStatus.STATUS_NETWORK_UNAVAILABLE);				
			}
			else 
			{
				stopPlayer();
				setPlayStatus(PlayerStatus.STATUS_PLAY_FAILED);
			}
		}
		setPlayStatus(PlayerStatus.STATUS_UPDATE_DEV_INFO);
	}

	private void stopPlayer() 
	{
		DevicePlayer player = (DevicePlayer) getPlayer();
		if (player != null) 
		{
			player.stop();
		}
	}

	@Override
	protected boolean needsEventBus() 
	{
		return true;
	}

	@Override
	protected void onEventBusMessage(EventMessage message) 
	{
		// message.obj holds a DeviceItem. For 310 it is removed from pendingDevices and marked
		// ignored, its upgrade fields are copied into the cached record and saved, then the player
		// reloads; for 311 it is only removed from pendingDevices before reloading straight into
		// play.
		switch (message.what)
		{
			case 310:
				// Any open upgrade dialog is closed first, whether or not the device is pending.
				if (dialog != null) 
				{
					dialog.dismiss();
					dialog = null;
				}
				if (pendingDevices != null && pendingDevices.size() > 0) 
				{
					DeviceItem newdevice = (DeviceItem) message.obj;
					for (int i = 0; i < pendingDevices.size(); i++) 
					{
						if (pendingDevices.get(i).physical_id.equals(newdevice.physical_id)) 
						{
							pendingDevices.remove(i);
							deviceRecordStore.addIgnored(newdevice.physical_id);
							break;
						}
					}
					// Updates go to whichever record holds the device: a group channel, the NVR
					// itself, one of its passive devices, or a freshly loaded copy of a plain
					// device.
					if (deviceItem.isGroup()) 
					{
						for (int j = 0; j < deviceItem.devices.size(); j++) 
						{
							DeviceItem device = deviceItem.devices.get(j);
							if (device.physical_id.equals(newdevice.physical_id)) 
							{
								device.last_version = newdevice.last_version;
								device.update_url = newdevice.update_url;
								device.update_state = newdevice.update_state;
								device.silence_upgrade = newdevice.silence_upgrade;
								// This bit is set before saving, in every branch that saves.
								device.device_supply_capacity |= 0x40000000L;
								if (deviceManager != null) 
								{
									deviceManager.saveDevice(device, -1, null);
								}
								break;
							}
						}
						reloadWithStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
					}
					else if (deviceItem.isNvr()) 
					{
						if (deviceItem.physical_id.equals(newdevice.physical_id)) 
						{
							deviceItem.last_version = newdevice.last_version;
							deviceItem.update_url = newdevice.update_url;
							deviceItem.update_state = newdevice.update_state;
							deviceItem.silence_upgrade = newdevice.silence_upgrade;
							deviceItem.device_supply_capacity |= 0x40000000L;
							if (deviceManager != null) 
							{
								deviceManager.saveDevice(deviceItem, -1, null);
							}
						}
						else if (deviceItem.passive_device != null) 
						{
							for (AccessItem device : deviceItem.passive_device) 
							{
								if (device.physical_id.equals(newdevice.physical_id)) 
								{
									if (deviceManager != null) 
									{
										// Passive devices are AccessItem entries, so the full
										// record is loaded before it is changed and saved.
										deviceManager.loadDevice(device.physical_id, new DeviceManager.DeviceCallback() 
										{
											@Override
											public void onDevice(DeviceItem device)
											{
												if (device != null) 
												{
													device.last_version = newdevice.last_version;
													device.update_url = newdevice.update_url;
													device.update_state = newdevice.update_state;
													device.silence_upgrade = newdevice.silence_upgrade;
													device.device_supply_capacity |= 0x40000000L;
													deviceManager.saveDevice(device, -1, null);
												}
											}
										});
									}
									break;
								}
							}
						}
						reloadWithStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
					}
					else 
					{
						if (deviceManager != null) 
						{
							// The reload waits for the loaded device and runs even when none is
							// returned.
							deviceManager.loadDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() 
							{
								@Override
								public void onDevice(DeviceItem device)
								{
									if (device != null) 
									{
										deviceItem = device;
										deviceItem.device_supply_capacity |= 0x40000000L;
										deviceManager.saveDevice(deviceItem, -1, null);
									}
									reloadWithStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
								}
							});
						}
					}
				}
				break;
			case 311:
				if (dialog != null) 
				{
					dialog.dismiss();
					dialog = null;
				}
				if (pendingDevices != null && pendingDevices.size() > 0) 
				{
					DeviceItem newdevice = (DeviceItem) message.obj;
					for (int i = 0; i < pendingDevices.size(); i++) 
					{
						if (pendingDevices.get(i).physical_id.equals(newdevice.physical_id)) 
						{
							pendingDevices.remove(i);
							break;
						}
					}
				}
				reloadWithStatus(PlayerStatus.STATUS_START_PLAY);
				break;
			default:
				break;
		}
	}

	/**
	 * While devices still await a prompt, the next dialog is shown and the player is not reloaded;
	 * once the list is empty, the player is rebuilt for the current play type and channel and the
	 * status is applied.
	 */
	private void reloadWithStatus(PlayerStatus status) 
	{
		if (!TextUtil.isListEmpty(pendingDevices)) 
		{
			handlePendingDevices(false);
		}
		else 
		{
			replacePlayer(getPlayType(), channelIndex);
			setPlayStatus(status);
		}
	}

	private void handleStatusAction(PlayerStatus status) 
	{
		// Retry for a status shown in a view: offline, permission-limited and camera-off refresh
		// device info; network-unavailable opens the system Wi-Fi settings; anything else starts
		// play.
		switch (status) 
		{
		case STATUS_OFFLINE:
		case STATUS_PERMISSION_LIMITED:
		case STATUS_CAMERA_OFF:
			setPlayStatus(PlayerStatus.STATUS_REFRESH_DEV_INFO);
			break;
		case STATUS_NETWORK_UNAVAILABLE:
			Intent intent = new Intent("android.settings.WIFI_SETTINGS");
			startActivity(intent);
			break;
		default:
			setPlayStatus(PlayerStatus.STATUS_START_PLAY);
			break;
		}
	}

	/** Returns true when the new status must not be applied over the current one. */
	private boolean shouldIgnoreStatus(PlayerStatus status)
	{
		// Example: with playStatus OFFLINE, a new PAUSE_PLAYING fails both halves of the test and
		// is ignored, while START_PLAY passes the first half and is applied.
		boolean ignore = true;
		Logger.debug("mOldStatus = " + playStatus + " -- newStatus = " + status + " -- network = "
				+ GlobalPrefs.getBoolean("key_network_available", false));
		// Pause, resume and timeout are dropped while an error status is shown
		if ((status != PlayerStatus.STATUS_PAUSE_PLAYING
				&& status != PlayerStatus.STATUS_RESUME_PLAYING
				&& status != PlayerStatus.STATUS_CONNECTED_TIME_OUT)
				|| (playStatus != PlayerStatus.STATUS_CAMERA_OFF
				&& playStatus != PlayerStatus.STATUS_PERMISSION_LIMITED
				&& playStatus != PlayerStatus.STATUS_OFFLINE
				&& playStatus != PlayerStatus.STATUS_CAMERA_OPEN_FAILED
				&& (playStatus != PlayerStatus.STATUS_NETWORK_UNAVAILABLE
				|| GlobalPrefs.getBoolean("key_network_available", false))))
		{
			// PERMISSION_LIMITED is sent to the views and recorded here, but ignore stays true, so
			// setPlayStatus returns without acting on it again.
			if (status == PlayerStatus.STATUS_PERMISSION_LIMITED)
			{
				viewManager.onStatusUpdate(status);
				playStatus = status;
			}
			else if (playStatus != PlayerStatus.STATUS_PERMISSION_LIMITED
					|| status == PlayerStatus.STATUS_REFRESH_DEV_INFO)
			{
				// While PERMISSION_LIMITED is current, only REFRESH_DEV_INFO or another
				// PERMISSION_LIMITED can replace it.
				playStatus = status;
				ignore = false;
			}
		}
		return ignore;
	}

	@Override
	public boolean onBackPressed() 
	{
		return super.onBackPressed();
	}

	@Override
	public void setupPlayer() {

	}

	/**
	 * Asks the device manager which devices need upgrading; a successful, non-empty result becomes
	 * pendingDevices, and the search favours the device now playing. Returns the manager's result,
	 * or false when there is no manager.
	 */
	private boolean loadRelatedDevices()
	{
		if (deviceManager != null) 
		{
			return deviceManager.checkDeviceUpgrade(deviceItem, true, new DeviceManager.DeviceListCallback() 
			{
				@Override
				public void onDevices(int result, List<DeviceItem> list) 
				{
					if (ErrorCodes.isSuccess(result) && !TextUtil.isListEmpty(list) && list.size() > 0) 
					{
						pendingDevices = list;
						handlePendingDevices(true);
					}
				}
			});
		}
		return false;
	}

	/**
	 * Searches pendingDevices for a device to prompt that is not ignored. For an NVR the NVR
	 * itself is tried first and ends the search. For groups and NVRs with passive devices,
	 * checkCurrent true tries the device now playing first; with false any matching pending
	 * channel may be prompted.
	 */
	private void handlePendingDevices(boolean checkCurrent)
	{
		boolean isHandle = false;
		if (deviceItem.isNvr()) 
		{
			for (DeviceItem device:pendingDevices)
			{
				if (device.physical_id.equals(deviceItem.physical_id)) 
				{
					if (!deviceRecordStore.isIgnored(device.physical_id))
					{
						showUpgradeDialog(device);
						isHandle = true;
						break;
					}
				}
			}
			if (isHandle)
			{
				return;
			}
		}

		// Each pending device is matched against the channels of whatever kind deviceItem is; the
		// loop stops once a group or passive-device prompt is shown.
		for (DeviceItem device:pendingDevices)
		{
			if (deviceItem.isGroup()) 
			{
				List<DeviceItem> channels = deviceItem.devices;
				if (checkCurrent) 
				{
					for (int j = 0; j < channels.size(); j++) 
					{
						if (device.physical_id.equals(channels.get(j).physical_id)) 
						{
							if (!deviceRecordStore.isIgnored(device.physical_id)) {
								if (device.physical_id.equals(getCurrentDevice().physical_id)) {
									showUpgradeDialog(device);
									isHandle = true;
									break;
								}
							}
						}
					}
					if (isHandle) 
					{
						break;
					}
				}

				for (int j =0; j<channels.size(); j++)
				{
					if (device.physical_id.equals(channels.get(j).physical_id))
					{
						if (!deviceRecordStore.isIgnored(device.physical_id))
						{
							if (!checkCurrent) 
							{
								showUpgradeDialog(device);
								isHandle = true;
								break;
							}
							else 
							{
								if (device.physical_id.equals(getCurrentDevice().physical_id)) 
								{
									showUpgradeDialog(device);
									isHandle = true;
									break;
								}
							}
						}
					}
				}
			} 
			else if (deviceItem.type() == 1 && deviceItem.passive_device !=null)
			{
				List<AccessItem> accessItems = deviceItem.passive_device;
				if (checkCurrent)
				{
					for (int j = 0; j < accessItems.size(); j++) 
					{
						if (device.physical_id.equals(accessItems.get(j).physical_id))
						{
							if (!deviceRecordStore.isIgnored(device.physical_id)) 
							{
								if (device.physical_id.equals(getCurrentDevice().physical_id)) 
								{
									showUpgradeDialog(device);
									isHandle = true;
									break;
								}
							}
						}
					}
					if (isHandle)
					{
						break;
					}
				}
				for (int j = 0; j < accessItems.size(); j++)
				{
					if (device.physical_id.equals(accessItems.get(j).physical_id))
					{
						if (!deviceRecordStore.isIgnored(device.physical_id)) 
						{
							showUpgradeDialog(device);
							isHandle = true;
							break;
						}
					}
				}
			}
			else 
			{
				if (device.physical_id.equals(deviceItem.physical_id)) 
				{
					if (!deviceRecordStore.isIgnored(device.physical_id)) 
					{
						showUpgradeDialog(device);
					}
				}
			}
			if (isHandle)
			{
				break;
			}
		}
	}

	/**
	 * Does nothing when the fragment is inactive, so the device stays in pendingDevices for a
	 * later call.
	 */
	private void showUpgradeDialog(final DeviceItem device)
	{
		if (!isStateActive()) 
		{
			return;
		}

		dialog = DialogUtils.showForceUpgradeTwoButtonsDialog(activity, device, false,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A click after dismissal finds the field null and does nothing.
						if (LiveSingleCameraFragment.this.dialog != null) 
						{
							LiveSingleCameraFragment.this.dialog.dismiss();
							LiveSingleCameraFragment.this.dialog = null;

							deviceRecordStore.addIgnored(device.physical_id);
							if (pendingDevices != null && pendingDevices.size() > 0) 
							{
								for (int i = 0; i < pendingDevices.size(); i++) 
								{
									if (pendingDevices.get(i).physical_id.equals(device.physical_id)) 
									{
										pendingDevices.remove(i);
										break;
									}
								}
							}

							// Ignoring one device moves straight to the next pending prompt
							// without reloading the player.
							if (!TextUtil.isListEmpty(pendingDevices)) 
							{
								handlePendingDevices(false);
							}
						}
					}
				}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (deviceManager != null) 
						{
							// Only success closes the dialog and opens the upgrade screen; on
							// failure a toast appears and the dialog stays open.
							deviceManager.upgradeDevice(device, new HttpCallbacks.ResultCallback() 
							{
								@Override
								public void onResult(int result) {
									if (ErrorCodes.isSuccess(result)) 
									{
										if (LiveSingleCameraFragment.this.dialog != null) 
										{
											LiveSingleCameraFragment.this.dialog.dismiss();
											LiveSingleCameraFragment.this.dialog = null;
										}
										openUpgradeActivity(device);
									}
									else 
									{
										ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
									}
								}
							});
						}
					}
				});
	}

	/**
	 * Passes the device to the upgrade screen in the "device_item" extra.
	 */
	private void openUpgradeActivity(DeviceItem device)
	{
		Intent intent = new Intent(activity, UpdateDeviceActivity.class);
		intent.putExtra("device_item", device);
		startActivity(intent);
	}

	@Override
	public void onSingleToMulti() {
		MediaLauncher.launch(getActivity(), deviceItem, channelIndex, 0, 0L);
	}

	@Override
	public void onDoubleTap() {
		MediaLauncher.launch(getActivity(), deviceItem, channelIndex, 0, 0L);
	}


}

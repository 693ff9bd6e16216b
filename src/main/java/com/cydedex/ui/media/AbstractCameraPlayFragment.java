/*
 * Drives the shared camera playback screen, turning player callbacks into view updates and into a
 * chain of player statuses. Each callback from the player (onMessage, onComplete, onProgress) is
 * first passed to a MediaEventDispatcher that holds seven views, then mapped to a call to
 * setStatus. setStatus reports the status, lets subclasses filter it, and steps through it:
 * STATUS_INITIAL calls prepareDevice, which leads to STATUS_INIT_DATE and initPlayData. Timeline
 * drags go through a Handler that scrolls both time views and later either reloads data or starts
 * playback, with up to three retries on timeouts. initViews must run before initData, because the
 * dispatcher registers the views that initViews looks up.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydedex.R;
import com.cydedex.api.OperationReporter;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.MultiCameraAdapter;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener.PlayerStatus;
import com.cydedex.ui.media.playback.PlaybackHost;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraPlaybackMediaView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.MediaEventDispatcher;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Subclasses supply the date, device preparation, status filter and play-data hooks; this class
 * handles both forms of onMessage, the Message one and the String one.
 */
public abstract class AbstractCameraPlayFragment extends PlayerFragment implements PlayerMessageListener {
	/** play view manager */
	protected MediaEventDispatcher playViewManager;
	/** playback time view for portrait */
	protected CameraPlaybackTimeView portTimeView;
	/**
	 * Landscape twin of portTimeView; every seek and scroll in this class updates both, so the two
	 * axes stay in step.
	 */
	protected CameraPlaybackTimeView landTimeView;
	/**
	 * Registered first with the dispatcher in initData.
	 */
	protected CameraPlayFreeCloudExpiringView freeCloudExpiringView;
	/** media view for portrait */
	protected CameraPlaybackMediaView portMediaView;
	/**
	 * Landscape twin of portMediaView; both get the same dispatcher events.
	 */
	protected CameraPlaybackMediaView landMediaView;
	/** status view */
	protected CameraStatusView statusView;
	/** play view */
	protected CameraPlayView playView;
	/** channel grid of a multi-channel device */
	protected VisibilityListenerFrameLayout scrollGridLayout;
	/**
	 * Given an adapter and a two-column layout only when isMultiChannel is true.
	 */
	protected RecyclerView scrollGridView;
	/**
	 * Stays null for single-channel devices.
	 */
	private MultiCameraAdapter gridAdapter;
	/**
	 * Read from the fragment arguments in onCreate; createPlayer builds its local file path from
	 * this item's video URL.
	 */
	protected AlarmItem alertItem;

	/**
	 * Used only to log broken-stream events in onMessage(int, String).
	 */
	private FirebaseAnalytics analytics;
	/**
	 * Read only by startPlayback in play state 4, where true means stop and restart instead of
	 * resume; every fresh start sets it back to false.
	 */
	protected boolean needRestart = false;

	/**
	 * Returns the view already held by playView, so initViews must have found playView before the
	 * base class calls this.
	 */
	@Override
	protected AbsPlayView createPlayView(View parentView){
		return getYuvPlayView(parentView);
	}

	/**
	 * Start position in milliseconds with the device's offset_seconds removed, e.g. an axis time
	 * of 7,200,000 and an offset of 3600 give 3,600,000.
	 */
	protected long seekTime = 0;

	protected Dialog dialog = null;

	/**
	 * Holds the last status that passed isStatusIgnored; ignored statuses leave it unchanged.
	 */
	protected PlayerStatus status = PlayerStatus.STATUS_INITIAL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		analytics = FirebaseAnalytics.getInstance(getContext());
		// getArguments is dereferenced directly, so the fragment must be created with an arguments
		// Bundle.
		Bundle extra = getArguments();
		if(extra.containsKey("extra_play_alert_item"))
		{
			alertItem = (AlarmItem) extra.getSerializable("extra_play_alert_item");
		}
	}

	protected YuvPlayView getYuvPlayView(View parentView){
		// parentView is not used; the cast requires CameraPlayView to hold a YuvPlayView.
		return (YuvPlayView)playView.getPlayView();
	}

	@Override
	protected void initViews() {
		this.scrollGridLayout = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
		this.scrollGridView = (RecyclerView) findView(R.id.scroll_grid_view_multi_row);
		this.freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
		this.portMediaView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_port);
		this.landMediaView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_land);
		this.statusView = (CameraStatusView) findView(R.id.camera_status_view);
		this.playView = (CameraPlayView) findView(R.id.camera_play_view);
		this.portTimeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_port);
		// The portrait axis starts with its time indicator hidden and its play button shown; the
		// landscape axis keeps its defaults.
		this.portTimeView.showTimeIndicator(false);
		this.portTimeView.showPlayButton();
		this.landTimeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_land);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// All seven listeners are fields assigned in initViews, so they are registered here rather
		// than there.
		playViewManager = new MediaEventDispatcher();
		playViewManager.addListener(freeCloudExpiringView);
		playViewManager.addListener(portMediaView);
		playViewManager.addListener(landMediaView);
		playViewManager.addListener(statusView);
		playViewManager.addListener(playView);
		playViewManager.addListener(portTimeView);
		playViewManager.addListener(landTimeView);

		// Runs after the dispatcher exists, because channel taps call
		// playViewManager.onVisibilityChanged.
		setupGridAdapter();
	}

	/**
	 * Builds the channel grid only for multi-channel devices; otherwise it just hides the grid
	 * layout when one is present.
	 */
	private void setupGridAdapter() {
		if (isMultiChannel()) {
			this.gridAdapter = new MultiCameraAdapter(getActivity(), deviceItem);
			this.gridAdapter.setOnItemClickListener(new MultiCameraAdapter.ItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// Tapping the channel that is already selected only closes the grid.
					if (channelIndex != position) {
						channelIndex = position;
						// channelIndex is updated first so that the dispatcher, setRange and
						// switchPlayType all see the new channel.
						playViewManager.onVisibilityChanged(channelIndex);
						portTimeView.setRange(AbstractCameraPlayFragment.this);
						landTimeView.setRange(AbstractCameraPlayFragment.this);
						// set current date
						applyToday();
						switchPlayType(channelIndex);
						FragmentActivity activity = getActivity();
						if (activity instanceof CameraPlayActivity) {
							CameraPlayActivity fragment = (CameraPlayActivity) activity;
							fragment.setChannel(channelIndex);
						}
						scrollGridLayout.setVisibility(View.GONE);
						// When refreshChannelCvr returns false, the status resets at once; when it
						// returns true, the reset is left to onDone.
						if (!refreshChannelCvr(channelIndex, new PlayerFragment.Callback() {
							@Override
							public void onDone() {
								// onDone may arrive after the fragment has stopped being active,
								// so the reset only runs while it is still active.
								if (isStateActive()) {
									// reset options menu(hide)
									setHasOptionsMenu(false);
									// reset options menu(show)
									setHasOptionsMenu(true);

									if (AbstractCameraPlayFragment.this instanceof PlaybackCapable) {
										// PlaybackCapable subclasses prepare the device here, and
										// resetToInitial's STATUS_INITIAL calls
										// prepareDevice(true) again unless that status is ignored.
										prepareDevice(true);
										resetToInitial();
									} else {

										resetToInitial();
									}
								}
							}
						})) {
							resetToInitial();
						}
					} else {
						scrollGridLayout.setVisibility(View.GONE);
					}
				}

				// STATUS_INITIAL runs prepareDevice and, when it is ready, STATUS_INIT_DATE;
				// switching the options menu off and on again makes the host rebuild it for the
				// new channel.
				private void resetToInitial() {
					setStatus(PlayerStatus.STATUS_INITIAL);
					// reset options menu(hide)
					setHasOptionsMenu(false);
					// reset options menu(show)
					setHasOptionsMenu(true);
				}
			});
			this.scrollGridView.setAdapter(gridAdapter);
			this.scrollGridView.setLayoutManager(new GridLayoutManager(getContext(), 2));
			this.scrollGridView.setItemAnimator(new DefaultItemAnimator());
			// The grid starts hidden and opens only through setupPlayer.
			this.scrollGridLayout.setVisibility(View.GONE);
			// One listener handles both visibility changes, which set the title arrow, and taps on
			// the empty frame or list, which close the grid.
			GridVisibilityListener listener = new GridVisibilityListener();
			this.scrollGridLayout.setVisibilityListener(listener);
			this.scrollGridLayout.setOnClickListener(listener);
			this.scrollGridView.setOnClickListener(listener);
			((CameraPlayActivity) getActivity()).setChannel(channelIndex);
		} else if (scrollGridView != null) {
			// Single-channel layouts that still include the grid keep it hidden.
			this.scrollGridLayout.setVisibility(View.GONE);
		}
	}

	private void applyToday() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March returns 2 and is passed as 3.
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		SimpleDate today = SimpleDate.fromYMD(year, month, date);
		// When fromYMD returns null, no date is set and the previous selection stays.
		if (today != null) {
			setSelectedDate(today);
		}
	}

	public abstract void setSelectedDate(SimpleDate selectedDate);

	/**
	 * Builds an AlertPlayer for alertItem, pointing the item at a local cache file named after the
	 * MD5 of its video URL.
	 */
	@Override
	protected VideoPlayer createPlayer(Bundle savedInstanceState) {
		Logger.debug("dev","----createVideoPlayer----");
		AlarmItem item = alertItem;
		// Hashing the URL means the same URL always maps to the same cached file path.
		String video_md5_name = DigestCipher.md5(item.video_file_url);
		String alertDir = FileCacheHelper.getDirPath("/funlux/video/");
		item.locale_video_file_path = new File(alertDir + video_md5_name).getAbsolutePath();
		item.aes_key = alertItem.aes_key;
		VideoPlayer mAlertPlayer = new AlertPlayer(item);
		Logger.debug("dev","----createVideoPlayer---1-");
		return mAlertPlayer;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pushes the current orientation to every listener so the portrait or landscape views
		// match the screen when the fragment becomes visible.
		playViewManager.onScreenConfigChanged(getResources().getConfiguration());
		scrollGridLayout.setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		playViewManager.onScreenConfigChanged(newConfig);
		if (isMultiChannel()) {
			// A rotation always closes an open channel grid on multi-channel devices.
			scrollGridLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Any play state other than 0 moves the status to STATUS_PAUSE_PLAYING, which calls
		// pausePlayback.
		if (videoPlayer != null && videoPlayer.getPlayState() != 0) {
			setStatus(PlayerStatus.STATUS_PAUSE_PLAYING);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != playViewManager)
			playViewManager.release();
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		// remove all play view event bus
		if (playView != null)
			playView.unregisterEventBus();
	}

	/**update status*/
	public void setStatus(PlayerStatus status) {
		// Reporting happens before the ignore check, so statuses that isStatusIgnored filters out
		// are still reported.
		reportOperation(status);
		if (isStatusIgnored(status))
			return;
		this.status = status;
		if (null != playViewManager) {
			// Listeners get the status before the switch acts on it, e.g. views see STATUS_INITIAL
			// before prepareDevice runs.
			playViewManager.onStatusUpdate(status);
		}
		switch (status) {
			case STATUS_INITIAL:
				Logger.print("initial()");
				boolean ready = prepareDevice(true);
				if (ready) {//准备好后初始化数据
					// A nested call, which itself reports and dispatches STATUS_INIT_DATE before
					// this call returns.
					setStatus(PlayerStatus.STATUS_INIT_DATE);
				}
				break;
			case STATUS_INIT_DATE:
				Logger.print("init data");
				initPlayData();
				break;
			case STATUS_PAUSE_PLAYING:
				pausePlayback();
				break;
			case STATUS_RESUME_PLAYING:
				resumePlayback();
				break;
		}
	}
	
	/**
	 * Sends "failed" for eight error statuses and "ok" for STATUS_DO_PLAYING; other statuses send
	 * nothing. log_type is 4, or 3 when playRetryCount is above zero.
	 */
	private void reportOperation(PlayerStatus status){
		int log_type = 4;
		if(playRetryCount > 0){
			log_type = 3;
		}
		
		if (status == PlayerStatus.STATUS_CAMERA_OFF || status == PlayerStatus.STATUS_CAMERA_OPEN_FAILED
                || status == PlayerStatus.STATUS_CONNECTION_BROKEN || status == PlayerStatus.STATUS_OFFLINE
                || status == PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW || status == PlayerStatus.STATUS_NO_RECORD_CLOUD
                || status == PlayerStatus.STATUS_CONNECTED_TIME_OUT
                || status == PlayerStatus.STATUS_NO_RECORD) {
			// The timestamp is in seconds; the HTTP result is only logged.
			OperationReporter.reportOperation( deviceItem.physical_id, log_type, System.currentTimeMillis()/1000, "failed", new HttpRequestManager.ResultCallback() {

				@Override
				public void onHttpResult(int result, JSONObject json) {
					Logger.debug("op_report", "HOME_CLICK_LIVE_VIDEO result:" + result);
				}
			});
		} else if(status == PlayerStatus.STATUS_DO_PLAYING) {
			OperationReporter.reportOperation( deviceItem.physical_id, log_type, System.currentTimeMillis()/1000, "ok", new HttpRequestManager.ResultCallback() {
				
				@Override
				public void onHttpResult(int result, JSONObject json) {
					Logger.debug("op_report", "HOME_CLICK_LIVE_VIDEO result:" + result);
				}
			});
		}
	}
	
	@Override
	public void onDataRange(byte[] data, int offset, int len) {
		super.onDataRange(data, offset, len);

	}

	@Override
	public void onEncryptedData(byte[] frame, byte[] face, byte[] snap, int timeRef) {
		super.onEncryptedData(frame, face, snap, timeRef);
		// timeRef moves both time axes and the play view clock together.
		portTimeView.seekTo(timeRef);
		landTimeView.seekTo(timeRef);
		playView.setPlayTime(timeRef);
	}

	@Override
	public void onIndexes(int[] section, int seq) {
		super.onIndexes(section, seq);
		// The sequence value is used directly as the time position for both axes.
		portTimeView.seekTo(seq);
		landTimeView.seekTo(seq);
	}

	@Override
	public void onEvent(int event) {
		// Events arrive with a null Message; of the handled codes, only 128 does not read the
		// message.
		onMessage(event, (Message) null);
	}

    @Override
    public void onMessage(int what, Message message) {
		Logger.print("itemType = " + what);
        // Messages that arrive while the fragment is inactive are dropped, including the dispatch
        // to views.
        if (isStateActive()) {
            if (null != playViewManager) {
                playViewManager.onPlayerMessage(what, message);
            }
            switch (what) {
                // message.obj carries a boxed long time. The axes scroll at once through handler
                // message 1; in cloud playback a time with no record stops at
                // STATUS_NO_RECORD_CLOUD_NOW; otherwise any pending message 4 is replaced by one
                // that is sent immediately.
                case 256: {
                    Message moveMessage = handler.obtainMessage(1, message.obj);
                    handler.sendMessage(moveMessage);

                    boolean isPlayNoSnapMsg = ((DevicePlayer) getPlayer()).isCloudRecord()
                            || ((DevicePlayer) getPlayer()).isAppCloudPlayback();
                    if (isPlayNoSnapMsg && ((DevicePlayer) getPlayer()).hasRecordAt((long)message.obj)  == false) {
                        setStatus(PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW);
                        break;
                    }
                    setStatus(PlayerStatus.STATUS_DRAG_TIME);
                    handler.removeMessages(4);
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = message.obj;
                    msg.arg1 = message.arg1;
                    handler.sendMessage(msg);
                    break;
                }

                // Differs from 256: the time is snapped first, the scroll runs twice through
                // handler message 2, and message 4 is delayed by 1000 ms, so repeated drags within
                // a second collapse into one seek.
                case 268435456: {
                    // cloud records: move the time onto a recorded section first
                    boolean isPlayNoSnapMsg = ((DevicePlayer) getPlayer()).isCloudRecord()
                            || ((DevicePlayer) getPlayer()).isAppCloudPlayback();
                    if (isPlayNoSnapMsg) {
                        // The snapped time replaces message.obj, so the scroll, the record check
                        // and message 4 all use it.
                        message.obj = ((DevicePlayer) getPlayer()).snapToMainRecord(((long) message.obj));
                    }
                    Message moveMessage = handler.obtainMessage(2, message.obj);
                    handler.sendMessage(moveMessage);
                    if (isPlayNoSnapMsg && ((DevicePlayer) getPlayer()).hasRecordAt((long)message.obj) == false) {
                        setStatus(PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW);
                        break;
                    }
                    setStatus(PlayerStatus.STATUS_DRAG_TIME);
                    handler.removeMessages(4);
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = message.obj;
                    msg.arg1 = message.arg1;
                    handler.sendMessageDelayed(msg, 1000);
                    break;
                }

                case 4096: {
                    // Tests the inner message's what field, not the outer code: a value of 0
                    // enters full screen.
                    if (is9x16Device()) {
                        ((PlaybackHost) getActivity()).setFullScreen(message.what == 0);
                    }
                    break;
                }

                case 524288: {
                    // message.obj must be a PlayerStatus; without permission,
                    // hasPlaybackPermission sets STATUS_PERMISSION_LIMITED and no action runs.
                    if (hasPlaybackPermission()) {
                        onStatusAction((PlayerStatus) message.obj);
                    }
                    break;
                }
                case 128: {
                    startPlayback();
                    break;
                }
            }
        }
    }
    
    /**
     * Grants playback when the checked device is owned or holds the "pb" permission; a false
     * result also sets STATUS_PERMISSION_LIMITED as a side effect.
     */
    public boolean hasPlaybackPermission() {
        DeviceItem portItem = deviceItem;

        // a group checks the permission of its current device
        if (deviceItem != null && deviceItem.isGroup()) {
            portItem = getCurrentDevice();
        }
        if (portItem.isOwned() || portItem
				.hasPermission("pb")) {
            return true;
        } else {
            setStatus(PlayerStatus.STATUS_PERMISSION_LIMITED);
            return false;
        }
    }

	/**
	 * States 0 and 2 start fresh; 1 stops first and then starts; 3 pauses; 4 resumes, or restarts
	 * when needRestart is set. Any other state does nothing.
	 */
	private void startPlayback() {

		DevicePlayer player = (DevicePlayer) getPlayer();
		Logger.print("player.getVideoState() = " + player.getPlayState() + " -- mIsNeedRestart = " + needRestart);
		switch (player.getPlayState()) {
			case 0:
			case 2: {
				setStatus(PlayerStatus.STATUS_START_PLAY);
				// The seek comes before startStream so the stream opens at the portrait axis time,
				// which the landscape axis mirrors.
				player.seek(portTimeView.getTimeAxisView().getCurrTime());
				startStream();
				needRestart = false;// 关闭重置
				break;
			}
			case 1: {
				player.stop();
				setStatus(PlayerStatus.STATUS_START_PLAY);
				player.seek(portTimeView.getTimeAxisView().getCurrTime());
				startStream();
				needRestart = false;// 关闭重置
				break;
			}
			case 3: {
				setStatus(PlayerStatus.STATUS_PAUSE_PLAYING);
				break;
			}
			case 4: {
				if (needRestart) {
					player.stop();
					setStatus(PlayerStatus.STATUS_START_PLAY);
					player.seek(portTimeView.getTimeAxisView().getCurrTime());
					startStream();
					needRestart = false;// 关闭重置
				} else {
					setStatus(PlayerStatus.STATUS_RESUME_PLAYING);
				}
				break;
			}
		}
	}

	@Override
	public void onComplete(int which, boolean succ, String msg) {
		Logger.info("code = " + which + " -- ok = " + succ + " -- content = " + msg);
		if (isStateActive()) {
			if (null != playViewManager) {
				playViewManager.onComplete(which, succ, msg);
			}
			switch (which) {
				case 1:
				{
					if (!succ) {
						if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Device is offline")) {
							setStatus(PlayerStatus.STATUS_OFFLINE);
						} else if(!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("No find record")){
							setStatus(PlayerStatus.STATUS_NO_RECORD);
						} else if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Final timeout")) {
							// retry a few times before giving up
							if (timeoutCount < 3) {
								handler.sendEmptyMessage(5);
								timeoutCount += 1;
							} else {
								setStatus(PlayerStatus.STATUS_CONNECTED_TIME_OUT);
							}
						} else if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Not login access server")) {
							setStatus(PlayerStatus.STATUS_PLAY_FAILED);
						}
					}
				}
				break;
				case 16:
				{
					// Code 16 clears the timeout counter even when it reports failure.
					timeoutCount = 0;
					if (succ) {
                        setStatus(PlayerStatus.STATUS_DO_PLAYING);
                    }
                    break;
                }
                case 3: {
                    if (succ) {
                        setStatus(PlayerStatus.STATUS_PAUSE_PLAYING);
                    } else {
                        // A failed pause or resume only shows the message and keeps the current
                        // status.
                        ResourceHelper.showShortToast(msg);
                    }
                    break;
                }
                case 4: {
                    if (succ) {
                        setStatus(PlayerStatus.STATUS_DO_PLAYING);
                    } else {
                        ResourceHelper.showShortToast(msg);
                    }
                    break;
                }

            }
        }
    }

    /**
     * Shared by the retry paths in onComplete and in onMessage(int, String), so timeouts from
     * either count toward the same limit of three.
     */
    private int timeoutCount = 0;
	/**
	 * Read here only to choose log_type 3 in reportOperation.
	 */
	public int playRetryCount = 0;

    @Override
    public void onMessage(int whatError, String message) {
        if (isStateActive()) {
            if (null != playViewManager) {
                playViewManager.onMessage(whatError, message);
            }
			switch (whatError){
            case 1:
            case 4: {
                if (timeoutCount < 3){
                    handler.sendEmptyMessage(5);
                    timeoutCount += 1;
                } else {
					Bundle bundle = new Bundle();
					bundle.putString("user", AccountManager2.getAccountName());
					bundle.putLong("time",System.currentTimeMillis());
					bundle.putString("probelom", "MSG_PLAY_BROKEN");
					analytics.logEvent("CloudBackOnReceiveMsg",bundle);
                    setStatus(PlayerStatus.STATUS_CONNECTION_BROKEN);
                }
				break;
			}
            case 2: {
                setStatus(PlayerStatus.STATUS_PLAY_FINISHED);
                break;
            }
                case 3: {
					Bundle bundle = new Bundle();
					bundle.putString("user", AccountManager2.getAccountName());
					bundle.putLong("time",System.currentTimeMillis());
					bundle.putString("probelom", "MSG_RECORD_BROKEN");
					analytics.logEvent("CloudBackOnReceiveMsg",bundle);
                    setStatus(PlayerStatus.STATUS_RECORD_BROKEN);
                    break;
                }

            }
        }
    }

    @Override
    public void onProgress(int current, int duration) {
        // Progress is only forwarded to the views and does not change the status.
        if (null != playViewManager)
            playViewManager.onProgress(current, duration);
    }

    /**
     * The no-record statuses restart from the axis begin time minus the device offset; network
     * unavailable opens the Wi-Fi settings; any other status retries through handler message 5.
     */
    private void onStatusAction(PlayerStatus status) {
        switch (status) {
            case STATUS_NO_RECORD:
            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD_CLOUD: {
                seekTime = portTimeView.getTimeAxisView().getBeginTime();
                // Uses the current device's offset, which for a group can differ from
                // deviceItem's.
                seekTime = seekTime - getCurrentDevice().offset_seconds * 1000L;
                setStatus(PlayerStatus.STATUS_INITIAL);
                break;
            }
            case STATUS_NETWORK_UNAVAILABLE: {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            }
            default: {
                handler.sendEmptyMessage(5);
                break;
            }
        }
    }

    /** toggles the channel grid */
    @Override
    public void setupPlayer() {
        // The null check covers layouts without a grid; the visibility listener keeps the title
        // arrow in sync.
        if (scrollGridLayout != null) {
            scrollGridLayout.setVisibility(scrollGridLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

	@Override
    public boolean onBackPressed() {
        // An open grid takes the back press and closes instead of leaving the screen.
        if (scrollGridLayout != null && scrollGridLayout.getVisibility() == View.VISIBLE) {
            scrollGridLayout.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

	protected abstract void onDateSelected(SimpleDate selectedDate);

	@SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // msg.obj must be a boxed Long, or the cast throws.
                long big = (long) msg.obj;
                portTimeView.scrollToTime(big);
                landTimeView.scrollToTime(big);
            } else if (msg.what == 2) {
                long big = (long) msg.obj;
                portTimeView.scrollToTime(big);
                landTimeView.scrollToTime(big);
                // Scrolls again after 300 ms with the same time through message 3.
                Message message = handler.obtainMessage(3, msg.obj);
                handler.sendMessageDelayed(message, 300);

            } else if (msg.what == 3) {
                long big = (long) msg.obj;
                portTimeView.scrollToTime(big);
                landTimeView.scrollToTime(big);
            } else if (msg.what == 4) {
                long big = (long) msg.obj;
                // arg1 == 1 clears the sections and reloads data at the new time, adding
                // STATUS_SHOW_ALERT_VIEW when either axis shows alerts; any other arg1 starts
                // playback from the axis time.
                if (msg.arg1 == 1) {
                    portTimeView.setSectionByOfftime(null);
                    landTimeView.setSectionByOfftime(null);

                    seekTime = big;
                    seekTime = seekTime - deviceItem.offset_seconds * 1000L;
                    setStatus(PlayerStatus.STATUS_INIT_DATE);
                    if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()) {
                        setStatus(PlayerStatus.STATUS_SHOW_ALERT_VIEW);
                    }
                } else {
                    startPlayback();
                }
            } else if (msg.what == 5) {
                // The retry path used by the timeout handling and by onStatusAction.
                startPlayback();
            }
        }
    };

	protected abstract void seekTo(long time);
	/**
	 * Checked in setStatus after reporting; returning true stops both the state change and the
	 * dispatch.
	 */
	protected abstract boolean isStatusIgnored(PlayerStatus ps);
	/**
	 * Returning true lets STATUS_INITIAL go on to STATUS_INIT_DATE.
	 */
	protected abstract boolean prepareDevice(boolean refresh);
	protected abstract void initPlayData();

    private class GridVisibilityListener implements View.OnClickListener, VisibilityListenerFrameLayout.VisibilityListener {

        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).setTitleArrow(visibility == View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Only taps on the empty frame or list background close the grid; item taps go to the
            // adapter's listener.
            if (v.getId() == R.id.fl_scroll_grid_view_multi_row
                    || v.getId() == R.id.scroll_grid_view_multi_row) {
                AbstractCameraPlayFragment.this.scrollGridLayout.setVisibility(View.GONE);
            }
        }
    }
}

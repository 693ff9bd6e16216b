/*
 * Keeps the app's server connection and alarm handling alive in a background service. Server
 * events arrive through ServerEngine into ServerEventObserver, and handleServerEvent turns them
 * into in-package broadcasts, preference writes and PermissionEventBus messages. The registered
 * receiver routes those broadcasts to call screens, notifications or reconnects. Reconnects go
 * through the handler: message 1 runs tryLogin and message 2 drains pendingRecordTasks one device
 * at a time. The nested services run the foreground-start sequence, and InnerCydedexService's
 * background thread rebinds this service when it stops running and the run_after_exit preference
 * is set.
 */
package com.cydedex.ui.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.BroadcastActions;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.RecordSliceCache;
import com.cydedex.data.ImageItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.engine.ServerEngine;
import com.cydedex.api.CloudRequest;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.service.remote.CoreService;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络服务
 */
public class CydedexService extends Service {

	/**
	 * Fetched lazily by showAlarmNotification and cancelNotifications; onDestroy cancels
	 * everything and clears it, so the next use fetches it again.
	 */
	private NotificationManager notificationManager;

	/**
	 * 本地绑定器
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer instance directly, so callers must run in the same process;
		 * CydedexConnection relies on this cast.
		 */
		public CydedexService getService() {
			return CydedexService.this;
		}
	}

	/**
	 * Set by startServerConnection and cleared by releaseServerEngine, always together with
	 * serverObserver.
	 */
	private ServerEngine serverEngine = null;

	/**
	 * channel is never assigned when queued, so every task queries channel 0.
	 */
	private class RecordTask {
		public String deviceId;
		public int channel;
	}

	final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents without an action are ignored before any string comparison.
			if (TextUtils.isEmpty(action)) return;
			Logger.log("action = " + action);

			if (action.equals(BroadcastActions.ACTION_RECONNECT)) {
				// A negative delay lets scheduleReconnect pick a randomized wait.
				CydedexService.this.scheduleReconnect(-1);
			} else if (action.equals(BroadcastActions.ACTION_PUSH_ALARM)) {
				PushAlarmInfo info = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
				if (info == null) return;
				// Alarm type 28 is forwarded as event 21, and then still goes through the urgency
				// checks below.
				if (info.alarm_type == 28) {
					PermissionEventBus.post(new EventMessage(21, info));
				}

				// Urgent alarms of types 24 and 25 skip the information screen, and they also skip
				// the notification branch.
				if ((info.is_urgent == 1) && info.alarm_type != 24 && info.alarm_type != 25) {
					UserPrefs.putLong("key_urgent_time", info.create_time);
					launchInformationActivity(context, info);
				} else if (info.is_urgent == 2) {
					postCallEvent();
				} else if ((!(CallingController.getInstance().getCallState() == 1 ||
						CallingController.getInstance().getCallState() == 2)) &&
						(info.alarm_type != 24) && (info.alarm_type != 25)
						) {
					CydedexService.this.showAlarmNotification(info);
				}

			} else if (action.equals(BroadcastActions.ACTION_DOORBELL_CALL) || action.equals(BroadcastActions.ACTION_DOORBELL_CALL_BACK)) {
				CydedexService.this.launchDoorbellCall(context, intent);
			} else if (action.equals(BroadcastActions.ACTION_APP_BACKGROUND)) {
				// Visibility is cleared only while no call is active, so a call screen keeps the
				// app marked visible.
				if (CallingController.getInstance().getCallState() == 0)
					CydedexApp.getInstance().setAppVisible(false);
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean available = TextUtil.isNetworkAvailable(CydedexService.this);
				if (available) {
					// Reconnects 200 ms after connectivity returns, much sooner than the
					// randomized delay.
					CydedexService.this.scheduleReconnect(200);
				}
			}
		}
	};

	/**
	 * Replaced on each startServerConnection; the previous one is removed from the engine first,
	 * so at most one observer stays registered.
	 */
	GlobalObserver.OnServerObserver serverObserver = null;

	// 登录重连
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 1 triggers a login retry and what 2 triggers the next queued record request.
			if (msg.what == 1) {
				CydedexService.this.tryLogin();
			} else if (msg.what == 2) {
				Logger.log("MSG_GET_CLOUD_RECORD_LIST");
				CydedexService.this.requestNextRecordList();
			}
		}
	};

	/**
	 * Set from refreshLogin's return value and reset in its callback, which prevents overlapping
	 * refreshes when several delayed retry messages fire.
	 */
	private boolean loginInProgress = false;
	/**
	 * FIFO queue: queueCvrDevices appends to it, and requestNextRecordList removes index 0 for
	 * each request.
	 */
	private ArrayList<RecordTask> pendingRecordTasks = new ArrayList<>();

	@Override
	public void onCreate() {
		Logger.logEntry();
		super.onCreate();
		// Below API 18 only the empty-notification foreground start is done. From 18 to 24 it is
		// followed by InnerService, which calls startForeground with the same id 10000. From 25
		// on, only InnerService is started.
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(10000, new Notification());
		} else {
			if (Build.VERSION.SDK_INT < 25) {
				startForeground(10000, new Notification());
			}
			startService(new Intent(this, InnerService.class));
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.ACTION_RECONNECT);
		filter.addAction(BroadcastActions.ACTION_PUSH_ALARM);
		filter.addAction(BroadcastActions.ACTION_DOORBELL_CALL);
		filter.addAction(BroadcastActions.ACTION_DOORBELL_CALL_BACK);
		filter.addAction(BroadcastActions.ACTION_APP_BACKGROUND);
		filter.addAction(BroadcastActions.ACTION_NEW_MESSAGE);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Only senders holding BrandConfig.broadcastPermission can deliver these actions.
		this.registerReceiver(receiver, filter, BrandConfig.broadcastPermission, null);
		// Registers handleEventBus; onDestroy must unregister it, or the bus keeps a reference to
		// the dead service.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		// The engine is released before the receiver and bus are detached.
		this.releaseServerEngine();

		this.unregisterReceiver(receiver);

		if (notificationManager != null) {
			notificationManager.cancelAll();
			notificationManager = null;
		}
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A valid session with a real start intent connects directly. Without an intent, for
		// example on a sticky restart, a logged-in session does nothing here. When not logged in,
		// the stored login is restored asynchronously, and the service stops itself if that fails.
		if (AccountManager2.isSessionValid() && intent != null) {
			this.startServerConnection();
		} else if (!AccountManager2.isLoggedIn()) {
			this.checkSessionOrStop();
		}

		return Service.START_STICKY;
	}

	private boolean isAppInForeground() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Above API 20, checks whether any process at foreground importance lists this package.
		// Older versions inspect the top activity of the most recent task.
		if (Build.VERSION.SDK_INT > 20) {
			for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					String[] packages = process.pkgList;
					for (String packItem : packages) {
						if (packItem.equals(this.getPackageName())) {
							return true;
						}
					}
				}
			}
		} else {
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (componentInfo.getPackageName().equals(this.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A negative argument chooses the delay. With key_wait_random_second on (the default) it is
	 * 10–2999 ms in the foreground and 1000–14999 ms in the background; with it off it is 10 ms.
	 * For example Math.random() 0.5 in the background gives 7000 + 1000 = 8000 ms. Non-negative
	 * values are used as given.
	 */
	private void scheduleReconnect(long random) {
		if (random < 0) {
			if (GlobalPrefs.getBoolean("key_wait_random_second", true)) {
				if (isAppInForeground())
					random = ((int) (Math.random() * 2990)) + 10;
				else
					random = ((int) (Math.random() * 14000)) + 1000;
			} else {
				random = 10;
			}

		}
		Logger.log("random = " + random);
		// Each call queues another message 1, so retries can pile up; tryLogin's guard and
		// removeMessages(1) on completion keep these from overlapping.
		handler.sendEmptyMessageDelayed(1, random);
	}

	private void queueCvrDevices() {
		Logger.logEntry();

		DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {

			@Override
			public void onResult(List<DeviceItem> items) {
				if (items != null && items.size() > 0) {
					for (DeviceItem item : items) {
						// Queues only devices that both support cloud recording and have it
						// enabled.
						if (item.support_cvr == 1 && item.if_cvr == 1) {
							RecordTask task = new RecordTask();
							task.deviceId = item.physical_id;
							pendingRecordTasks.add(task);
						}
					}
					if (pendingRecordTasks.size() > 0) {
						// Starts the drain loop on the handler thread; it continues through
						// requestNextRecordList's callback.
						handler.sendEmptyMessage(2);
					}
				}
			}
		});
	}

	private void requestNextRecordList() {
		Logger.logEntry();
		if (pendingRecordTasks != null && pendingRecordTasks.size() > 0) {
			// Taking the head keeps requests strictly sequential, with one network call
			// outstanding at a time.
			RecordTask task = pendingRecordTasks.remove(0);
			long currentmillis = System.currentTimeMillis();
			// The query time is the current instant expressed in a GMT zone with zero offset.
			SimpleDate tp = new SimpleDate(currentmillis, new SimpleTimeZone(0, "GMT"));
			CloudRequest.queryRecordList(task.deviceId, task.channel, tp, new CloudRequest.RecordListCallback() {

				@Override
				public void onResult(int code, List<RecordSlice> items, int total) {
					if (ErrorCodes.isSuccess(code) && items != null && items.size() > 0) {
						RecordSliceCache recordManager = RecordSliceCache.getInstance();
						if (recordManager != null) {
							recordManager.replaceSlices(items, null);
						}
					}
					// Re-posts on every result, success or failure, so one bad device does not
					// stall the queue; the loop ends once the list is empty.
					handler.sendEmptyMessage(2);
				}
			});
		}
	}

	/**
	 * 检查session，已登录则连接服务器，否则停止服务
	 */
	protected void checkSessionOrStop() {

		// Runs asynchronously. On success it connects and refreshes the device list with no
		// callback; otherwise the service stops.
		AccountManager2.restoreLoginInfo(new AccountManager2.LoginDoneCallback() {

			@Override
			public void onDone() {
				if (AccountManager2.isSessionValid()) {
					CydedexService.this.startServerConnection();

					DeviceManager deviceManager = DeviceManager.getInstance();
					if (deviceManager != null) {
						deviceManager.getAllDevices(null);
					}
				} else {
					CydedexService.this.stopSelf();
				}
			}
		});
	}


	private void launchDoorbellCall(Context context, Intent intent) {
		// Ids 1 and 2 are cleared before the busy check, so a pending alarm notification is
		// removed even when the call is ignored.
		this.cancelNotifications();

		if ((CallingController.getInstance().getCallState() == 2) ||
				(CallingController.getInstance().getCallState() == 1)) {
			return;
		}

		final PushAlarmInfo alarmInfo = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
		if (alarmInfo == null) return;
		DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {

			@Override
			public void onResult(List<DeviceItem> items) {
				DeviceItem item = null;
				for (DeviceItem item1 : items) {
					// Matches the alarm's dev_id against each device's physical_id and takes the
					// first hit.
					if (alarmInfo.dev_id.equals(item1.physical_id)) {
						item = item1;
						break;
					}
				}

				if (item != null) {
					// The matched device is marked online so the call screen treats it as
					// reachable; this happens even when the alarm is not a call.
					item.device_online = 1;
				}
				if (item != null && alarmInfo.isCalling()) {
					Logger.logEntry();
					Intent intent = new Intent(context, DoorbellCameraPlayActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("device_item", item);
					// Opens the play screen in call state 1, with NEW_TASK because it starts from
					// a service context.
					intent.putExtra("call_state", 1);
					CydedexService.this.startActivity(intent);
				}
			}
		});
	}

	private void launchInformationActivity(Context context, PushAlarmInfo alarmInfo) {
		if (alarmInfo != null) {
			Intent intent = new Intent(context, InformationActivity.class);
			intent.putExtra("alarm_info", alarmInfo);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// CLEAR_TOP with the launcher category brings an existing InformationActivity forward
			// and delivers the new alarm instead of stacking a copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			CydedexService.this.startActivity(intent);
		}
	}

	private void saveSceneMode(String content) {
		try {
			JSONObject object = new JSONObject(content);
			if (object.has("mode")) {
				// Saves the mode only when the payload has a mode field; a parse failure is logged
				// and leaves the stored mode unchanged.
				UserPrefs.putInt("key_current_scene_mode", object.getInt("mode"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void postImageItem(JSONObject msgObj) {
		try {
			ImageItem item = new ImageItem();
			item.physical_id = msgObj.getString("physical_id");
			// Wraps the single URL as a one-element array keyed "1", e.g. [{"1":"<url>"}], so the
			// image_url field holds a JSON array string.
			JSONArray urlArr = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("1", msgObj.getString("image_url"));
			urlArr.put(obj);
			item.image_url = urlArr.toString();
			PermissionEventBus.post(new EventMessage(304, item));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 服务端消息
	private void handleCommonMessage(String content) {
		try {
			JSONObject object = new JSONObject(content);
			int msgType = object.getInt("msg_type");
			// The content field is itself a JSON string, so it is parsed a second time.
			JSONObject msgObj = new JSONObject(object.getString("content"));
			switch (msgType) {
				// Only message type 1 (device image) is acted on; other types are parsed and
				// dropped.
				case 1:
					// 设备图片
					postImageItem(msgObj);
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void postCallEvent() {
		PermissionEventBus.post(new EventMessage(213));
	}

	/**
	 * 释放ServerEngine.
	 */
	private void releaseServerEngine() {
		if (serverEngine != null) {
			// The observer is detached before the static release so no event reaches a
			// half-released engine.
			serverEngine.removeObserver(serverObserver);
			ServerEngine.release();
			serverObserver = null;
			serverEngine = null;
		}
	}

	private void tryLogin() {
		Logger.log("mIsLogining = " + loginInProgress);

		if (!loginInProgress && TextUtil.isNetworkAvailable(CydedexApp.getAppContext())) {
			loginInProgress = AccountManager2.refreshLogin(new AccountManager2.JsonCallback() {

				@Override
				public void onJsonResult(int resultCode, JSONObject response) {
					loginInProgress = false;

					if (ErrorCodes.isSuccess(resultCode)) {
						// Success cancels queued retry messages so no late retry starts a second
						// login.
						handler.removeMessages(1);
						startServerConnection();
					} else if (ErrorCodes.isCode1003(resultCode)) {
						handler.removeMessages(1);
						sendBroadcast(new Intent(BroadcastActions.ACTION_FORCE_OFFLINE));
					} else if (resultCode == 100000003) {
						// do not call scheduleReconnect
						handler.removeMessages(1);
					} else if (ErrorCodes.isSessionInvalid(resultCode)) {
						handler.removeMessages(1);
					} else {
						// Any other failure retries after a fixed 12 seconds instead of a random
						// delay.
						scheduleReconnect(12 * 1000);
					}
				}
			});
		}
	}

	protected void startServerConnection() {

		// Starts the companion service that watches this one, so it exists whenever a connection
		// is made.
		startService(new Intent(CydedexService.this, InnerCydedexService.class));

		if (serverEngine != null && serverObserver != null) {
			serverEngine.removeObserver(serverObserver);
		}

		serverObserver = new ServerEventObserver();
		// The engine is acquired with the current login info, loading it if needed; the fresh
		// observer is attached after the old one was removed above.
		serverEngine = ServerEngine.acquire(AccountManager2.getOrLoadLoginInfo());
		serverEngine.addObserver(serverObserver);
	}

	/**
	 * 处理服务器事件
	 *
	 * @param code 消息类型
	 * @param content 消息内容
	 */
	protected void handleServerEvent(ZEventCode code, String content) {
		Logger.log("code = " + code + " -- content = " + content);
		switch (code) {
			// Both push-alarm cases rebroadcast inside this package. Calls become a doorbell
			// action and are marked incoming on the app; other alarms go to the push-alarm branch
			// of the receiver.
			case Z_RECV_PUSH_ALARM: {
				Intent intent = new Intent();
				intent.setPackage(getPackageName());
				PushAlarmInfo alarmInfo = PushAlarmInfo.createFromString(content);
				if (alarmInfo.isCalling()) {
					intent.setAction(BroadcastActions.ACTION_DOORBELL_CALL);
					CydedexApp.getInstance().markCallIncoming();
				} else {
					intent.setAction(BroadcastActions.ACTION_PUSH_ALARM);
				}
				intent.putExtra("alarm_info", alarmInfo);
				this.sendBroadcast(intent);
				break;
			}
			case Z_RECV_PUSH_ALARM_BACK: {
				Intent intent = new Intent();
				intent.setPackage(getPackageName());
				PushAlarmInfo alarmInfo = PushAlarmInfo.createFromString(content);
				if (alarmInfo.isCalling()) {
					intent.setAction(BroadcastActions.ACTION_DOORBELL_CALL_BACK);
					CydedexApp.getInstance().markCallIncoming();
				} else {
					intent.setAction(BroadcastActions.ACTION_PUSH_ALARM);
				}
				intent.putExtra("alarm_info", alarmInfo);
				this.sendBroadcast(intent);
				break;
			}
			// Connection failures, broken links and invalid tokens all retry through the
			// randomized delay.
			case Z_CONN_ACC_SRV_FAILED:
			case Z_CONN_ACC_SRV_BROKEN:
				this.scheduleReconnect(-1);
				break;
			case Z_CONN_ACC_TOKEN_INVALID:
				this.scheduleReconnect(-1);
				break;
			case Z_RECV_FORCE_OFFLINE:
				this.sendBroadcast(new Intent(BroadcastActions.ACTION_FORCE_OFFLINE));
				break;
			case Z_RECV_SHARE_OPERATE:
				PermissionEventBus.post(new EventMessage(212));
				break;
			case Z_RECV_FRIEND_ADD:
				// The flag is stored before notifying, so screens opened later still see that
				// there is a new friend.
				UserPrefs.putBoolean("has_new_friend", true);
				this.sendBroadcast(new Intent(BroadcastActions.ACTION_NEW_FRIEND));
				PermissionEventBus.post(new EventMessage(309, true));
				break;
			case Z_CHAT_NEW_MSG:
				UserPrefs.putBoolean("has_unread_message", true);
				this.sendBroadcast(new Intent(BroadcastActions.ACTION_NEW_MESSAGE));
				PermissionEventBus.post(new EventMessage(214));
				break;
			case Z_REFRESH_DEVLIST:
				PermissionEventBus.post(new EventMessage(308));
				break;
			case Z_MODE_CHANGE:
				this.saveSceneMode(content);
				break;
			case Z_RECV_COMMON_MSG:
				this.handleCommonMessage(content);
				break;
			default:
				break;
		}
	}

	protected void showAlarmNotification(PushAlarmInfo alarmInfo) {
		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			}
			String contents = alarmInfo.getNotifyDescribe();
			// The alarm is saved even when it has no description and no notification is shown.
			UserPrefs.putString("key_alarm_info", alarmInfo.toString());
			if (!TextUtils.isEmpty(contents)) {

				// Call alarms use id 2 and the rest use id 1; the same value is the PendingIntent
				// request code, so a new alarm of the same kind replaces the earlier notification
				// and its intent.
				int alarmId = 2;
				if (!alarmInfo.isCalling()) {
					alarmId = 0x01;
				}

				Intent intent = new Intent(this, InformationActivity.class);
				intent.putExtra("alarm_info", alarmInfo);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(this, alarmId, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setTicker(alarmInfo.getNotifyTitle()
);
				builder.setSmallIcon(R.drawable.ic_statusbar);
				builder.setContentTitle(alarmInfo.getNotifyTitle()
);
				builder.setContentText(contents);
				builder.setContentIntent(contentIntent);

				Notification statusBarNotification = builder.build();

				statusBarNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				statusBarNotification.defaults = 0;

				// Bitmask: 1 sound, 2 vibrate, 4 lights. The default -1 has all bits set, so all
				// three are on; for example 5 gives sound and lights only.
				int action = UserPrefs.getInt("notification_alert_action", -1);
				if ((action & 0x01) != 0) {
					statusBarNotification.defaults |= Notification.DEFAULT_SOUND;
				}

				if ((action & 0x02) != 0) {
					statusBarNotification.defaults |= Notification.DEFAULT_VIBRATE;
				}

				if ((action & 0x04) != 0) {
					statusBarNotification.defaults |= Notification.DEFAULT_LIGHTS;
					statusBarNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
				}

				// Green LED blinking one second on and one second off; it only shows when bit 4
				// set FLAG_SHOW_LIGHTS.
				statusBarNotification.ledARGB = 0xff00ff00;
				statusBarNotification.ledOnMS = 1000;
				statusBarNotification.ledOffMS = 1000;

				// A notification is built for every alarm, but it is posted only while this
				// preference is true (the default).
				if (UserPrefs.getBoolean("dose_show_notification", true)) {
					notificationManager.notify(alarmId, statusBarNotification);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelNotifications() {
		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			}
			// Ids 2 and 1 match the ids chosen in showAlarmNotification.
			notificationManager.cancel(0x02);
			notificationManager.cancel(0x01);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 服务器主消息响应
	 */
	class ServerEventObserver implements GlobalObserver.OnServerObserver {

		@Override
		public void onEvent(ZEventCode code, String content) {
			// Forwards engine callbacks on whatever thread the engine calls them.
			CydedexService.this.handleServerEvent(code, content);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleEventBus(EventMessage event) {
		if (event == null) return;
		switch (event.what) {
			// Event 305 starts queuing cloud-record requests for recording-enabled devices.
			case 305:
				CydedexService.this.queueCvrDevices();
				break;
			default:break;
		}
	}

	public static class InnerService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			// Calls startForeground with id 10000 below API 25, the same id the starting service
			// used, then stops itself at once.
			if (Build.VERSION.SDK_INT < 25) {
				startForeground(10000, new Notification());
			}
			this.stopSelf();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// It is not restarted if the system kills it.
			return Service.START_NOT_STICKY;
		}
	}

	public static class InnerCydedexService extends Service {

		/**
		 * Non-null only while a bind made by the watch loop is active; it is cleared on unbind.
		 */
		private CydedexConnection connection;

		/**
		 * Set from the binder in onServiceConnected.
		 */
		private CydedexService service;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();

			if (Build.VERSION.SDK_INT < 18) {
				startForeground(10000, new Notification());
			} else {
				if (Build.VERSION.SDK_INT < 25) {
					startForeground(10000, new Notification());
				}
				startService(new Intent(this, InnerService.class));
			}

			// 保活线程：定期向本地端口报到，并在MeshareService不在运行时按设置重新绑定
			Thread keepAliveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							// Waits 10 seconds before each attempt to open the local socket,
							// including after a failure.
							Thread.sleep(10000);

							Socket socket = new Socket("127.0.0.1", 38459);
							OutputStream os = socket.getOutputStream();
							PrintWriter writer = new PrintWriter(os);
							// Writes a line and checks the running services every 30 seconds on
							// one open socket.
							while (true) {
								writer.println("keep alive CydedexService$InnerCydedexService");
								writer.flush();
								ActivityManager am = (ActivityManager) InnerCydedexService.this.getSystemService(Context.ACTIVITY_SERVICE);
								List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
								boolean isServiceRunning = false;
								for (ActivityManager.RunningServiceInfo service : serviceList) {
									// Compares against CydedexService's class name to decide
									// whether it is running.
									if (service.service.getClassName().equals(CydedexService.class.getName())) {
										isServiceRunning = true;
										break;
									}
								}

								if (!isServiceRunning) {
									// If run_after_exit is off, an existing bind is dropped. If it
									// is on, a new auto-create bind starts CydedexService again.
									if (!GlobalPrefs.getBoolean("run_after_exit", false)) {
										if (connection != null) {
											unbindService(connection);
											connection = null;
										}
									} else {
										connection = new CydedexConnection();
										Intent intent = new Intent(InnerCydedexService.this, CydedexService.class);
										bindService(intent, connection, Context.BIND_AUTO_CREATE);
									}
								}
								Thread.sleep(30000);
							}
						} catch (Exception e) {
							Intent stopIntent = new Intent(InnerCydedexService.this, CoreService.class);
							stopService(stopIntent);
							startService(stopIntent);
							e.printStackTrace();
							try {
								Thread.sleep(30000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			});
			keepAliveThread.start();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			return Service.START_STICKY;
		}

		/**
		 * Binds to CydedexService in-process and, on connect, immediately starts its server
		 * connection.
		 */
		public class CydedexConnection implements ServiceConnection {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					// The cast only succeeds in the same process; otherwise the exception is
					// caught and logged.
					LocalBinder binder = (LocalBinder) service;
					if (binder != null) {
						InnerCydedexService.this.service = binder.getService();
						InnerCydedexService.this.service.startServerConnection();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		}
	}
}

/*
 * Runs a sticky foreground service that owns the connection to the access server through the
 * OldPlatformServerEngine singleton. On start it either connects at once with a valid token or
 * first fetches login info. Server events reach handleServerEvent through an EngineObserver
 * registered on the engine. Failed connections and token-invalid broadcasts go through
 * scheduleRetry, which posts message 1 to retryHandler; that runs refreshToken, and a successful
 * refresh calls connectServer again. Connectivity broadcasts refresh the login when the network
 * returns and drop the engine's connection when it goes away.
 */
package com.cydedex.engine.oldplatform;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;

/**
 * 原平台SDK后台服务
 */
public class OldPlatformCydedexService extends Service {
	private NotificationManager notificationManager = null;
	private OldPlatformServerEngine serverEngine = null;
	private GlobalObserver.OnServerObserver serverObserver = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it acts only while the service
	 * exists. A token-invalid broadcast takes the same randomised retry path as a failed
	 * connection. On network loss, getInstance creates the engine if none exists, but its connect
	 * is skipped without network, so the call simply ends in disconnect.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 处理网络与Token变更广播
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				Logger.debug("action = " + action);
				if (action.equals(BrandConfig.oldTokenInvalidAction)) {
					Logger.info("dev", "----ACTION_OLD_TOKENID_INVALID--brocast- ");
					scheduleRetry(-1);
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					if (TextUtil.isNetworkAvailable(OldPlatformCydedexService.this)) {
						OldPlatformUserManager.refreshLogin(null);
					} else {
						OldPlatformServerEngine serverEngine = OldPlatformServerEngine.getInstance();
						if (serverEngine != null) {
							serverEngine.disconnect();
						}
					}
				}
			}
		}
	};

	public OldPlatformCydedexService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.trace();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BrandConfig.oldTokenInvalidAction);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.trace();
		// The service enters the foreground before any connect work, on every start command.
		ResourceHelper.startForegroundCompat(this);
		// A sticky restart delivers a null intent. With a valid token it still connects, since the
		// intent is not read here.
		if (OldPlatformUserManager.isTokenValid()) {
			connectServer();
		} else if (!OldPlatformUserManager.hasUser()) {
			verifyLogin();
		}
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Logger.trace();
		disconnectServer();
		unregisterReceiver(networkReceiver);
		if (notificationManager != null) {
			notificationManager.cancelAll();
			notificationManager = null;
		}
		super.onDestroy();
	}

	/**
	 * createInstance returns the existing engine if there is one and passes loginInfo to connect,
	 * which ignores it while a connect is in flight or established. The old observer is removed
	 * first, so repeated calls leave a single EngineObserver from this service registered. Without
	 * login info nothing changes.
	 */
	protected void connectServer() {
		Logger.trace();
		LoginInfo loginInfo = OldPlatformUserManager.getLoginInfo();
		if (loginInfo != null) {
			if (serverEngine != null && serverObserver != null) {
				serverEngine.removeObserver(serverObserver);
			}
			serverObserver = new EngineObserver();
			serverEngine = OldPlatformServerEngine.createInstance(loginInfo);
			serverEngine.addObserver(serverObserver);
		}
	}

	/**
	 * release also uninitializes ClientCore and clears the singleton, so the next getInstance or
	 * createInstance initializes it again. Nothing happens if connectServer never set both fields.
	 */
	private void disconnectServer() {
		Logger.trace();
		if (serverEngine != null && serverObserver != null) {
			serverEngine.removeObserver(serverObserver);
			OldPlatformServerEngine.release();
			serverEngine = null;
			serverObserver = null;
		}
	}

	protected void handleServerEvent(ZEventCode code, String content) {
		Logger.debug("code = " + code + " -- content = " + content);
		switch (code) {
			case Z_CONN_ACC_SRV_OK:
				retryCount = 0;
				break;
			case Z_DISCONN_ACC_SRV_OK:
				retryCount = 0;
				break;
			case Z_CONN_ACC_SRV_FAILED:
				retryCount = 0;
				scheduleRetry(-1);
				break;
			case Z_CONN_ACC_SRV_BROKEN:
				// This is a post-increment: while retryCount is 0 to 4 the connection is rebuilt
				// at once, giving five direct reconnects. The sixth consecutive break, or any
				// break with an invalid token, falls back to the delayed token refresh. Every
				// other handled event resets the count to 0.
				if (retryCount++ < 5 && OldPlatformUserManager.isTokenValid()) {
					connectServer();
				} else {
					scheduleRetry(-1);
				}
				break;
			case Z_CONN_ACC_TOKEN_INVALID:
				retryCount = 0;
				scheduleRetry(-1);
				break;
			default:
				break;
		}
	}

	protected void verifyLogin() {
		OldPlatformUserManager.fetchLoginInfo(new OldPlatformUserManager.LoginInfoCallback() {
			@Override
			public void onDone() {
				// If the token is still invalid after the fetch, the service stops itself.
				if (OldPlatformUserManager.isTokenValid()) {
					connectServer();
					DeviceManager devMgr = DeviceManager.getInstance();
					if (devMgr != null) {
						devMgr.getAllDevices(null);
					}
				} else {
					stopSelf();
				}
			}
		});
	}

	private class EngineObserver implements GlobalObserver.OnServerObserver {

		@Override
		public void onEvent(ZEventCode code, String content) {
			handleServerEvent(code, content);
		}
	}

	public class LocalBinder extends Binder {
	}

	// 服务器重连相关的状态
	private int retryCount = 0;
	/**
	 * Message 1 runs refreshToken. The handler is built with the no-looper constructor, so it
	 * binds to the looper of the thread that constructs the service.
	 */
	private Handler retryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				refreshToken();
			}
		}
	};
	/**
	 * Set from refreshLogin's return value and cleared in its callback; while it is true, further
	 * retry messages do nothing.
	 */
	private boolean tokenRefreshing = false;

	// 安排一次重试连接
	private void scheduleRetry(long delayMillis) {
		Logger.trace();
		if (delayMillis < 0) {
			// Math.random() is in [0,1), so the cast yields 0 to 2989 and the delay is 10 to 2999
			// ms; for example, 0.5 gives 1495 + 10 = 1505 ms.
			delayMillis = 10 + (int) (Math.random() * 2990); // 10——3000毫秒
		}
		// Pending retries are not removed here, so several can be queued at once.
		retryHandler.sendEmptyMessageDelayed(1, delayMillis);
	}

	private void refreshToken() {
		// 与Token刷新过程互斥
		Logger.trace();
		// Without network the retry is dropped and no new one is scheduled.
		if (!tokenRefreshing && TextUtil.isNetworkAvailable(CydedexApp.currentContext())) {
			tokenRefreshing = OldPlatformUserManager.refreshLogin(new OldPlatformUserManager.LoginResultCallback() {
				@Override
				public void onResult(int resultCode) {
					tokenRefreshing = false;
					// Success, the force-offline code, 100000003 and a session-invalid code each
					// clear queued retries; success reconnects, and the force-offline code also
					// sends a broadcast. Any other code except -3 schedules one more retry after
					// 12 seconds, while -3 ends without scheduling.
					if (ErrorCodes.isSuccessCode(resultCode)) {
						retryHandler.removeMessages(1);
						connectServer();
					} else if (ErrorCodes.isCode1003(resultCode)) {
						retryHandler.removeMessages(1);
						sendBroadcast(new Intent(BrandConfig.oldTokenForceOfflineAction));
					} else if (resultCode == 100000003) {
						retryHandler.removeMessages(1);
						// 停止重试
					} else if (ErrorCodes.isSessionInvalid(resultCode)) {
						retryHandler.removeMessages(1);
					} else if (resultCode != -3) {
						// 刷新失败原因未知，延迟发起一次自动重试
						scheduleRetry(12 * 1000);
					}
				}
			});
		}
	}
}

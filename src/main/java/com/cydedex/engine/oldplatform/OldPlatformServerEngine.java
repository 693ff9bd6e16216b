/*
 * Wraps the ClientCore client as a process-wide singleton that connects to the access server with
 * the current login info and reports connection events to registered observers. createInstance
 * initializes ClientCore once and then connects, while release disconnects, uninitializes and
 * drops the instance. ClientCore delivers events through OnGlobalEvent, which posts them to a
 * handler on the main looper. There the integer code becomes a ZEventCode, serverState is updated
 * and each observer is called. serverState is 0 when idle, 1 after a connect request, 2 after a
 * successful connect and 3 after a failure, break or invalid token.
 */
package com.cydedex.engine.oldplatform;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.InstallationId;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.support.util.AppFlags;
import com.cydedex.support.util.ClientSettings;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class OldPlatformServerEngine implements GlobalObserver {
	private static OldPlatformServerEngine instance = null;
	/**
	 * A HashSet, so adding the same observer twice keeps one entry.
	 */
	private HashSet<OnServerObserver> observers = new HashSet<OnServerObserver>();
	private int serverState = 0;				// 服务器连接状态
	private LoginInfo loginInfo;				// 当前登录信息
	private Handler eventHandler = null;		// 事件回调Handler

	private OldPlatformServerEngine() {
		eventHandler = new EventHandler(CydedexApp.getInstance().getMainLooper());
	}

	public static OldPlatformServerEngine getInstance() {
		// Creating the engine through getInstance also starts a connect when stored login info
		// exists, so a plain lookup can open a connection.
		return (instance == null) ? createInstance(OldPlatformUserManager.getLoginInfo()) : instance;
	}

	public static OldPlatformServerEngine createInstance(LoginInfo loginInfo) {
		if (instance == null) {
			instance = new OldPlatformServerEngine();
			ClientCore.Initialize(1, instance, InstallationId.getInstallationId(CydedexApp.currentContext()), ClientSettings.getSettings());
			ClientCore.SetDecodeMode(1, AppFlags.isSupported() ? 0 : 2);
		}
		if (loginInfo != null) {
			// This runs on every createInstance call, not only the first; connect ignores it while
			// already connecting or connected.
			instance.connect(loginInfo);
		}
		return instance;
	}

	public static void release() {
		if (instance != null) {
			instance.disconnect();
			ClientCore.UnInitialize(1);
			instance = null;
		}
	}

	public void addObserver(OnServerObserver observer) {
		observers.add(observer);
	}

	public void removeObserver(OnServerObserver observer) {
		observers.remove(observer);
	}

	public void clearObservers() {
		observers.clear();
	}

	public boolean isConnected() {
		return (serverState == 2);
	}

	public void connect(LoginInfo loginInfo) {
		Logger.debug("mServerState = " + serverState);
		// Without network nothing happens, and serverState and the stored loginInfo stay
		// unchanged.
		if (TextUtil.isNetworkAvailable(CydedexApp.currentContext())) {
			// Any pending message 2, which reconnects with the stored loginInfo, is dropped first.
			eventHandler.removeMessages(2);
			if (serverState != 1 && serverState != 2) {
				// loginInfo is stored only when a request is actually sent, and message 2
				// reconnects with this stored value.
				this.loginInfo = loginInfo;
				ClientCore.ConnectServer(1, buildConnectParams(loginInfo));
				serverState = 1;
			}
		}
	}

	public void disconnect() {
		if (serverState == 1 || serverState == 2) {
			ClientCore.DisConnectServer(1);
		}
		// State is reset to 0 even after a failure, so the next connect sends a fresh request.
		serverState = 0;
	}

	private String buildConnectParams(LoginInfo loginInfo) {
		int port;
		String addr = loginInfo.mServerAddress;
		// Integer.valueOf throws NumberFormatException for a non-numeric port, before any JSON is
		// built.
		port = Integer.valueOf(loginInfo.mServerPort);
		JSONObject params = new JSONObject();
		try {
			params.put("acc_srv_ip", addr);
			params.put("acc_srv_port", port);
			params.put("token_id", loginInfo.mTokenID);
			params.put("client_id", loginInfo.userId());
			params.put("encrypt_key", loginInfo.user.encrypt_key);
			params.put("encrypt_key_id", loginInfo.user.encrypt_key_id);
			params.put("client_version", ClientCore.GetVersion());
			params.put("client_type", 3);
			params.put("data_type", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put fails, the exception is printed and the partly filled object is still returned.
		return params.toString();
	}

	@Override
	public void OnGlobalEvent(int eventCode, String detail) {
		Bundle bundle = new Bundle();
		bundle.putInt("code", eventCode);
		bundle.putString("content", detail);
		Logger.debug("code = " + eventCode + " -- content = " + detail);
		Message message = eventHandler.obtainMessage(1);
		message.setData(bundle);
		eventHandler.sendMessage(message);
	}

	private class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				connect(loginInfo);
			} else if (msg.what == 1) {
				Bundle bundle = msg.getData();
				int eventCode = bundle.getInt("code");
				String detail = bundle.getString("content");
				// The integer is taken as the ordinal of ZEventCode.
				ZEventCode code = ZEventCode.values()[eventCode];
				switch (code) {
					case Z_CONN_ACC_SRV_OK:
						serverState = 2;
						break;
					case Z_CONN_ACC_SRV_FAILED:
					case Z_CONN_ACC_SRV_BROKEN:
						serverState = 3;
						break;
					case Z_CONN_ACC_TOKEN_INVALID:
						serverState = 3;
						break;
					case Z_DISCONN_ACC_SRV_OK:
						serverState = 0;
						break;
					default:
						break;
				}
				// serverState is updated before observers run, so isConnected already reflects the
				// event inside their callbacks; codes not listed leave the state alone but are
				// still forwarded.
				notifyObservers(code, detail);
			}
		}

		private void notifyObservers(ZEventCode code, String detail) {

			try {
				if (!observers.isEmpty()) {
					// The copy lets observers add or remove themselves during onEvent while the
					// loop runs. An exception from one observer is printed and skips the observers
					// not yet called.
					HashSet<OnServerObserver> tempSet = new HashSet<OnServerObserver>();
					for (OnServerObserver snObserver : observers) {
						tempSet.add(snObserver);
					}
					for (OnServerObserver snObserver : tempSet) {
						snObserver.onEvent(code, detail);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Keeps this client connected to the old platform server and recovers the connection after token,
 * network or link failures. The constructor connects at once when the stored token is valid, or
 * fetches login info first when no user is stored. Broadcasts and server events feed two recovery
 * paths: an immediate connectServer retry for a broken link, and a delayed reconnect through the
 * handler that refreshes the login and then calls connectServer. The retry counter, the
 * reconnecting flag and the pending MSG_RECONNECT messages are shared by both paths, which run
 * through callbacks and the handler.
 */
package com.cydedex.ui.service.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformUserManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OldPlatformReceiver extends BroadcastReceiver
{
	private final String TAG = "OldMeshareReceiver2";

	private Context context;
	private OldPlatformServerEngine platformEngine = null;
	private GlobalObserver.OnServerObserver serverObserver = null;
	/**
	 * Counts consecutive broken-link events; a successful connect or disconnect, a connect failure
	 * or an invalid token resets it to 0.
	 */
	private int retryCount = 0;

	private final int MSG_RECONNECT = 1;
	private final int MSG_STATE_CHECK = 2;
	private final int RECONNECT_DELAY_MS = 12000;

	/**
	 * Delivers the delayed MSG_RECONNECT posted by scheduleReconnect; other message codes are
	 * ignored.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case MSG_RECONNECT:
				reconnect();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Set while a login refresh started by reconnect is in flight, so a second queued
	 * MSG_RECONNECT does not start another refresh; the refresh callback clears it.
	 */
	private boolean reconnecting = false;

	public OldPlatformReceiver(Context c)
	{
		this.context = c;

		// With a valid token the engine starts now; with an invalid token but an existing user
		// nothing happens here, and recovery waits for a broadcast or server event.
		if (OldPlatformUserManager.isTokenValid())
			connectServer();
		else
			if (!OldPlatformUserManager.hasUser())
				requestLoginCallback();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (TextUtils.isEmpty(action))
			return;

		Logger.debug("action = " + action);

		if (action.equals(BrandConfig.oldTokenInvalidAction))
		{
			// A negative delay makes scheduleReconnect pick a random delay.
			scheduleReconnect(-1);
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			if (TextUtil.isNetworkAvailable(context))
			{
				// Regaining network refreshes the login with no callback, so this path does not
				// itself call connectServer.
				OldPlatformUserManager.refreshLogin(null);
			}
			else
			{
				OldPlatformServerEngine se = OldPlatformServerEngine.getInstance();
				if (se != null)
					se.disconnect();
			}
		}
	}

	protected void connectServer()
	{
		Logger.trace();
		LoginInfo info = OldPlatformUserManager.getLoginInfo();
		if (info == null)
			return;

		// Detaches this receiver from the previous engine first, so a replaced engine no longer
		// delivers events here and events are not handled twice.
		if (platformEngine != null && serverObserver != null)
			platformEngine.removeObserver(serverObserver);

		serverObserver = new GlobalObserver.OnServerObserver()
		{
			@Override
			public void onEvent(ZEventCode event, String content)
			{
				onServerEvent(event, content);
			}
		};
		// createInstance receives the current login info, so each call starts from the latest
		// stored token.
		platformEngine = OldPlatformServerEngine.createInstance(info);
		platformEngine.addObserver(serverObserver);
	}

	private void onServerEvent(ZEventCode event, String content)
	{
		Logger.debug("code = " + event + " -- content = " + content);
		EventMessage msg = null;
		switch (event)
		{
		case Z_CONN_ACC_SRV_OK:
			retryCount = 0;
			break;
		case Z_DISCONN_ACC_SRV_OK:
			retryCount = 0;
			break;
		case Z_CONN_ACC_SRV_BROKEN:
			// The post-increment compares the old value: counts 0 to 4 pass, giving five immediate
			// reconnects. The sixth broken event (count 5) and every later one fall back to a
			// delayed reconnect, until a reset case sets the counter to 0.
			if (retryCount++ < 5 && OldPlatformUserManager.isTokenValid())
				connectServer();
			else
				scheduleReconnect(-1);
			break;
		case Z_CONN_ACC_SRV_FAILED:
			retryCount = 0;
			scheduleReconnect(-1);
			break;
		case Z_CONN_ACC_TOKEN_INVALID:
			retryCount = 0;
			scheduleReconnect(-1);
			break;
		case Z_MODE_CHANGE:
			// The mode is stored before event 307 is posted, so listeners handling the event can
			// read the new value from UserPrefs.
			saveSceneMode(content);
			msg = new EventMessage(307);
			PermissionEventBus.post(msg);
			break;
		default:
			break;
		}
	}

	private void saveSceneMode(String object)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(object);
			// Content without a "mode" key leaves the stored mode unchanged; unparsable JSON is
			// only logged.
			if (jsonObject.has("mode"))
				UserPrefs.putInt("key_current_scene_mode", jsonObject.getInt("mode"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Schedules a reconnection to the server.
	 *
	 * @param delay - the delay in milliseconds; a negative value picks a random delay
	 */
	protected void scheduleReconnect(long delay)
	{
		Logger.trace();
		if (delay < 0)
		{
			// Math.random() is in [0, 1), so the cast gives 0 to 2989 and the delay ranges from 10
			// to 2999 ms.
			int random = (int) (Math.random() * 2990) + 10;
			delay = random;
		}
		Logger.debug("random = " + delay);
		handler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
	}

	private void reconnect()
	{
		Logger.trace();
		// Returns early while a refresh is pending, and also when offline; in both cases the
		// message is consumed and nothing is rescheduled.
		if (reconnecting)
			return;

		if (!TextUtil.isNetworkAvailable(CydedexApp.currentContext()))
			return;

		// The boolean returned by refreshLogin becomes the in-flight flag, and the callback resets
		// it when the refresh finishes.
		reconnecting = OldPlatformUserManager.refreshLogin(new OldPlatformUserManager.LoginResultCallback()
		{
			@Override
			public void onResult(int code)
			{
				reconnecting = false;
				if (ErrorCodes.isSuccessCode(code))
				{
					// Each stopping branch removes any queued MSG_RECONNECT, so an older scheduled
					// retry cannot restart the cycle after this outcome.
					handler.removeMessages(MSG_RECONNECT);
					connectServer();
				}
				else if (ErrorCodes.isCode1003(code))
				{
					handler.removeMessages(MSG_RECONNECT);
					// A 1003 result sends the force-offline broadcast through the context given to
					// the constructor.
					OldPlatformReceiver.this.context.sendBroadcast(new Intent(BrandConfig.oldTokenForceOfflineAction));
				}
				else if (code == 100000003)
				{
					handler.removeMessages(MSG_RECONNECT);
				}
				else if (ErrorCodes.isSessionInvalid(code))
				{
					handler.removeMessages(MSG_RECONNECT);
				}
				else if (code != -3)
				{
					// Any other failure except -3 retries after the fixed 12 s delay; -3 ends the
					// cycle without rescheduling.
					scheduleReconnect(RECONNECT_DELAY_MS);
				}
			}
		});
	}

	protected void requestLoginCallback()
	{
		OldPlatformUserManager.fetchLoginInfo(new OldPlatformUserManager.LoginInfoCallback()
		{
			@Override
			public void onDone()
			{
				// The receiver connects and reloads the device list only if the token is valid
				// after the fetch; otherwise it stays idle.
				if (OldPlatformUserManager.isTokenValid())
				{
					OldPlatformReceiver.this.connectServer();
					DeviceManager dm = DeviceManager.getInstance();
					if (dm != null)
						dm.getAllDevices(null);
				}
			}
		});
	}

}

/*
 * Routes app-wide broadcasts by action: network changes, login, logout, user unlock and password
 * rejection. On login it binds the Firebase token to the account and subscribes to a topic named
 * by the user id, then flushes queued HTTP requests. On a rejected password it halts network work,
 * unsubscribes and sends the user to StartActivity, unless a login screen is already on top.
 * Actions that are listed but not handled fall through with no effect.
 */
package com.cydedex.ui.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.FileDownloader;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.RequestManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;

public class CydedexBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug("action = " + action);
		if( action.equals(WifiManager.RSSI_CHANGED_ACTION) ) {
			ServerEngine serverEngine = ServerEngine.getInstance();
			if( serverEngine != null ) {
                // The engine hears about a signal change only when a network is actually usable.
                if( TextUtil.isNetworkAvailable(context))
					serverEngine.onNetworkChanged();
            }
		} else if (action.equals(BrandConfig.loginSuccessAction) ) {
            if(CydedexApp.getInstance().isFcmSupported()) {
				String fcmToken = FirebaseInstanceId.getInstance().getToken();
				// Logs only whether a token exists, masking its value.
				Logger.debug("Bind FCM token = " + (TextUtils.isEmpty(fcmToken) ? "none" : "***"));
				if(!TextUtils.isEmpty(fcmToken)){
					String fcmTopic = AccountManager2.getUserId();
					Logger.debug("FCM topic = " + fcmTopic);
					if(!TextUtils.isEmpty(fcmTopic)){
						FirebaseMessaging.getInstance().subscribeToTopic(fcmTopic);
					}
					// Sends the token to the server; on success the flag
					// key_is_ignore_evdavel_push_msg is stored true, otherwise false.
					AccountManager2.registerDeviceToken(fcmToken, new HttpRequestManager.ResultCallback() {
						@Override
						public void onHttpResult(int errorCode, JSONObject data) {
						Logger.debug("Bind FCM token result: " +
							(ErrorCodes.isSuccessCode(errorCode) ? "SUCCESS" : "Failed"));
						FileCacheHelper.writeLog(FileCacheHelper.getDirPath("/funlux/log/") + "test.txt","Bind FCM token result: " +
								(ErrorCodes.isSuccessCode(errorCode) ? "SUCCESS" : "Failed"));
						UserPrefs.putBoolean("key_is_ignore_evdavel_push_msg",ErrorCodes.isSuccessCode(errorCode));
						}
					});
				}
            }
            // Runs on every login, whether or not FCM is supported or a token was found.
            HttpRequestManager.flushPending();
		} else if (action.equals(BrandConfig.oldLoginSuccessAction) ) {
			// ignored
		} else if (action.equals(BrandConfig.logoutSuccessAction) ) {
			// Clearing run_after_exit makes sendStartBroadcast skip its work until the flag is set
			// again.
			GlobalPrefs.putBoolean("run_after_exit", false);
			HttpRequestManager.clearPending();
		} else if ( action.equals(Intent.ACTION_BOOT_COMPLETED)
			|| action.equals(Intent.ACTION_PACKAGE_ADDED)
			|| action.equals(Intent.ACTION_PACKAGE_REMOVED)
			|| action.equals(Intent.ACTION_MEDIA_MOUNTED)
            || action.equals(Intent.ACTION_SCREEN_OFF)) {
			// ignored
		} else if ( action.equals(Intent.ACTION_USER_PRESENT) ) {
			// Only on versions before Android O.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				sendStartBroadcast(context);
			}
		}
	    else if( action.equals(BrandConfig.invalidPasswordAction) )
		{
			// The redirect is skipped when the user is already at a login screen, avoiding a
			// second copy of it.
			if( !isLoginActivityTop(context) )
			{
				HttpRequestManager.release();
				FileDownloader.stopAll();
				RequestManager.stopAll();

				GlobalPrefs.putBoolean("run_after_exit", false);
				String fcmToken = FirebaseInstanceId.getInstance().getToken();
				if(!TextUtils.isEmpty(fcmToken)){
					Logger.debug("unbind FCM token");
					String fcmTopic = AccountManager2.getUserId();
					if(!TextUtils.isEmpty(fcmTopic)){
						FirebaseMessaging.getInstance().unsubscribeFromTopic(fcmTopic);
					}
				}
				// Reuses the incoming intent, keeping its action and extras; NEW_TASK is needed
				// because a receiver context is not an activity.
				intent.setClass(context, StartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			// Pending requests are dropped whether or not the redirect happened.
			HttpRequestManager.clearPending();
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Caches connectivity in prefs so other code can read it without querying the system.
			GlobalPrefs.putBoolean("key_network_available", TextUtil.isNetworkAvailable(context));
		}
	}

	/**
	 * Matches any top activity whose class name contains "login". For example,
	 * com.cydedex.ui.login.StartActivity matches.
	 */
	private boolean isLoginActivityTop(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for one task, the one in front, and reads its top activity.
		ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;
		return cn.getClassName().contains("login");
	}

	private void sendStartBroadcast(Context context){
		// Defaults to true, so the intent is prepared unless logout or a rejected password has
		// turned the flag off.
		boolean isRunAfterExit = GlobalPrefs.getBoolean("run_after_exit", true);
		if( isRunAfterExit ) {
			Intent mIntent = new Intent(BrandConfig.serviceAction);
			mIntent.setPackage(CydedexApp.getInstance().getPackageName());
			mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
	}
}

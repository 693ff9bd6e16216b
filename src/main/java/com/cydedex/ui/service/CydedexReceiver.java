/*
 * Dispatches broadcasts by action. Wi-Fi signal changes notify the shared server engine, but only
 * if an engine exists and the network is up. App-defined actions start the main or secondary
 * service, or release the engine and stop the main service. Boot, unlock, package, media-mount and
 * connectivity events restart the main service unless the stored "run_after_exit" flag is false.
 * The stop action writes that flag as false, so later system events stop relaunching the service
 * until the flag is set back. Connectivity changes also store the current network availability
 * first.
 */
package com.cydedex.ui.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.cydedex.BroadcastActions;
import com.cydedex.engine.ServerEngine;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

/**
 * CydedexReceiver 接收系统广播
 */
public class CydedexReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("action = " + action);
        if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            ServerEngine engine = ServerEngine.getInstance();
            // getInstance can return null here, so the engine is only notified when one exists and
            // a network is available.
            if (engine != null && TextUtil.isNetworkAvailable(context)) {
                engine.onNetworkChanged();
            }
        } else if (action.equals(BroadcastActions.ACTION_START_SERVICE)) {
            // 启动Meshare Service
            Intent i = new Intent(BroadcastActions.CYDEDEX_SERVICE_ACTION);
            // Restricting the intent to this app's own package makes it explicit, so only this
            // app's service can answer it.
            i.setPackage(context.getPackageName());
            context.startService(i);
        } else if (action.equals(BroadcastActions.ACTION_START_SECONDARY_SERVICE)) {
            // 启动Service
            Intent i = new Intent(BroadcastActions.SECONDARY_SERVICE_ACTION);
            i.setPackage(context.getPackageName());
            context.startService(i);
        } else if (action.equals(BroadcastActions.ACTION_STOP_SERVICE)) {
            // 停止Meshare Service
            ServerEngine.release();
            GlobalPrefs.putBoolean("run_after_exit", false);
            Intent i = new Intent(BroadcastActions.CYDEDEX_SERVICE_ACTION);
            i.setPackage(context.getPackageName());
            context.stopService(i);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_PACKAGE_ADDED)
                || action.equals(Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_MEDIA_MOUNTED)
                || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                GlobalPrefs.putBoolean("key_network_available", TextUtil.isNetworkAvailable(context));
            }
            // Defaults to true, so the service starts on these events until a stop action has
            // stored false.
            if (GlobalPrefs.getBoolean("run_after_exit", true)) {
                //启动Meshare Service
                Intent i = new Intent(BroadcastActions.CYDEDEX_SERVICE_ACTION);
                i.setPackage(context.getPackageName());
                context.startService(i);
            }
        }
    }
}

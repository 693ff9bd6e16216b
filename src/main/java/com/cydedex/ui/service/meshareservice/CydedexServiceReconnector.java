/*
 * Drives re-login and reconnection for the main service. It reacts to account-server events and to
 * token-invalid broadcasts, and calls startServerEngine once a refresh succeeds. checkLoginState
 * restores stored login info at start-up: it starts the engine and loads devices when the session
 * is valid, and otherwise stops the service. Retries, a 30 s login timeout and an
 * exponential-style multiplier share one Handler and a few counters. destroy empties that Handler
 * and resets the singleton, and after that the scheduling methods do nothing.
 */
package com.cydedex.ui.service.meshareservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

import org.json.JSONObject;

/**
 * Drives re-login and reconnect for CydedexService from server events and token broadcasts. All
 * timers go through one Handler, so pending retries and timeouts can be cancelled together.
 */
public class CydedexServiceReconnector implements CydedexService.ServiceDelegate {
    /**
     * Shared instance, reset to null by destroy.
     */
    private static CydedexServiceReconnector instance;

    private final int msgRetry = 1;
    private final int msgLoginTimeout = 2;
    private final int retryDelay = 3000 * 4; // 12s
    
    private boolean isLogining = false;
    /**
     * Built without a Looper argument, so messages are handled on the thread that created this
     * reconnector.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == msgRetry) {
                tryLogin();
            } else if (msg.what == msgLoginTimeout) {
                isLogining = false;
            }
        }
    };
    private int connectRetryCount = 0;
    private int backoffMultiplier = 1;
    private CydedexService service;

    private CydedexServiceReconnector(CydedexService service) {
        this.service = service;
    }

    /**
     * Later calls ignore their argument and return the first instance with the service it was
     * built with.
     */
    protected static  CydedexServiceReconnector getInstance(CydedexService service) {
        synchronized (CydedexServiceReconnector.class) {
            if (instance == null) {
                instance = new CydedexServiceReconnector(service);
            }
        }
        return instance;
    }

    /**
     * Restoring runs through a callback, so the engine starts only after stored login data has
     * been loaded.
     */
    protected void checkLoginState() {
        AccountManager2.restoreLoginInfo(new AccountManager2.LoginDoneCallback() {

            @Override
            public void onDone() {
                if (AccountManager2.isSessionValid()) {
                    service.startServerEngine();
                    // This local shadows the static instance field and holds the DeviceManager
                    // singleton, which may be null.
                    DeviceManager instance = DeviceManager.getInstance();
                    if (instance != null) {
                        instance.getAllDevices(null);
                    }
                } else {
                    service.stopSelf();
                }
            }
        });
    }

    protected void scheduleLogin(int delay) {
        // After destroy the handler is null, and the request is silently ignored.
        if (handler == null) {
            return;
        }
        // The literal 1 is the msgRetry code, so this queues a tryLogin.
        handler.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * Negative delays become 10 to 2999 ms in the foreground, 60000 to 79999 ms in the background
     * with FCM, and 1000 to 14999 ms otherwise, or 10 ms when key_wait_random_second is false.
     */
    protected void scheduleRandomLogin(long delay) {
        if (delay < 0) {
            if (GlobalPrefs.getBoolean("key_wait_random_second", true)) {

                if (CydedexApp.isAppInForeground()) {
                    // Math.random() stays below 1, so the cast yields 0 to 2989, and adding 10
                    // gives 10 to 2999.
                    delay = (int) (Math.random() * 2990) + 10;
                } else if (GlobalPrefs.getBoolean("key_wait_random_second", true) && !CydedexApp.isAppInForeground()
                        && CydedexApp.getInstance().isFcmSupported()) {
                    delay = (int) (Math.random() * 20 * 1000) + 60000;
                } else {
                    delay = (int) (Math.random() * 14 * 1000) + 1000;
                }
            } else {
                delay = 10;
            }

        }
        if (handler == null) {
            return;
        }
        Logger.log("random = " + delay);
        handler.sendEmptyMessageDelayed(msgRetry, delay);
    }

    private void tryLogin() {
        Logger.log("mIsLogining = " + isLogining);
        // While a refresh is in flight or the network is down, the try is dropped without
        // rescheduling.
        if (isLogining || !TextUtil.isNetworkAvailable(CydedexApp.currentContext())) {
            return;
        }
        // This timeout clears isLogining if no response arrives within 30 s.
        handler.sendEmptyMessageDelayed(msgLoginTimeout, 3000 * 10);
        // The in-progress flag takes the boolean returned by refreshLogin.
        isLogining = AccountManager2.refreshLogin(new AccountManager2.JsonCallback() {
            
            @Override
            public void onJsonResult(int rspCode, JSONObject rspJson) {
                // Responses that arrive after destroy are ignored.
                if (handler == null) {
                    return;
                }
                handler.removeMessages(msgLoginTimeout);
                isLogining = false;
                // Every terminal result, whether success, 1003, 100000003 or session-invalid,
                // cancels queued retries. Any other code schedules another try in 12 s.
                if (ErrorCodes.isSuccessCode(rspCode)) {
                    handler.removeMessages(msgRetry);
                    service.startServerEngine();
                } else if (ErrorCodes.isCode1003(rspCode)) {
                    handler.removeMessages(msgRetry);
                    service.sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                } else if (rspCode == 100000003) {
                    handler.removeMessages(msgRetry);
                } else if (ErrorCodes.isSessionInvalid(rspCode)) {
                    handler.removeMessages(msgRetry);
                } else {
                    scheduleRandomLogin(retryDelay);
                }
            }
        });
    }

    /**
     * Multiplier sequence on failures: 1, 4, 16, 64, then 256 exceeds 64 and resets to 1. A
     * success resets it to 1 at once.
     */
    private void updateBackoff(boolean success) {
        if (success) {
            backoffMultiplier = 1;
            return;
        }
        backoffMultiplier = backoffMultiplier * 4;
        if (backoffMultiplier > Math.pow(4, 3)) {
            backoffMultiplier = 1;
        }

    }

    @Override
    public void init() {
        backoffMultiplier = 1;
    }

    @Override
    public void onServerEvent(ZEventCode code, String content) {
        switch (code) {
        case Z_CONN_ACC_SRV_OK:
            connectRetryCount = 0;
            updateBackoff(true);
            break;
        case Z_DISCONN_ACC_SRV_OK:
            connectRetryCount = 0;
            break;
        case Z_CONN_ACC_SRV_FAILED:
            connectRetryCount = 0;
            // The delay uses the current multiplier, so consecutive failures wait 1000, 4000,
            // 16000 and then 64000 ms.
            scheduleLogin(1000 * backoffMultiplier);
            updateBackoff(false);
            break;
        case Z_CONN_ACC_SRV_BROKEN:
            int hostCount = HostConfig.getHostCountOrNegative(HostConfig.HostType.HOST_TYPE_USER_CONNECTION);
            // A count of -1 means the host count is unknown, so 4 attempts are allowed.
            if (hostCount == -1) {
                hostCount = 4;
            }
            // Counts 0 to hostCount-1 restart the engine directly, but only while the session is
            // valid. Past that, or with an invalid session, a random-delay login follows.
            if (connectRetryCount++ < hostCount && AccountManager2.isSessionValid()) {
                service.startServerEngine();
            } else {
                scheduleRandomLogin(-1);
            }
            break;
        case Z_CONN_ACC_TOKEN_INVALID:
            connectRetryCount = 0;
            // A positive delay skips the random wait, so the retry fires after 1 ms.
            scheduleRandomLogin(1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BrandConfig.tokenInvalidAction)) {
            scheduleRandomLogin(1);
        }
    }

    @Override
    public void destroy() {
        // Removing every callback and message cancels retries and timeouts. Clearing instance
        // makes the next getInstance create a new object.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        instance = null;
    }

}

/*
 * Keeps the job service's account-server connection alive by refreshing the login token and
 * reconnecting when server events or token broadcasts report trouble. A single Handler carries two
 * messages: a retry message that runs tryLogin, and a login-timeout message that clears the
 * in-progress flag after 30 s. Connect failures schedule retries whose delay multiplier cycles
 * through 1, 4, 16 and 64. A broken link reconnects directly up to the host count, then falls back
 * to a login after a random delay. A successful refresh calls loadServerEngine; release cancels
 * all pending messages and drops the singleton.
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
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

import org.json.JSONObject;

/**
 * Same re-login and reconnect policy as CydedexServiceReconnector, but for CydeDexJobService,
 * which reconnects through loadServerEngine.
 */
public class CydeDexJobServiceReconnector implements CydeDexJobService.ServiceListener {
    /**
     * Shared instance, created by getInstance and cleared by release.
     */
    private static CydeDexJobServiceReconnector instance;

    private final int msgRetry = 1;
    private final int msgLoginTimeout = 2;
    private final int retryDelay = 3000 * 4; // 12s
    
    private boolean isLogining = false;
    /**
     * The no-argument Handler posts to the Looper of the thread that constructs this object, so
     * retries and timeouts run on that thread.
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
    private CydeDexJobService service;

    private CydeDexJobServiceReconnector(CydeDexJobService service) {
        this.service = service;
    }

    /**
     * The service argument is used only when no instance exists; later calls keep the original
     * service until release clears the instance.
     */
    protected static CydeDexJobServiceReconnector getInstance(CydeDexJobService service) {
        synchronized (CydeDexJobServiceReconnector.class) {
            if (instance == null) {
                instance = new CydeDexJobServiceReconnector(service);
            }
        }
        return instance;
    }
    
    protected void scheduleLogin(int delay) {
        handler.sendEmptyMessageDelayed(msgRetry, delay);
    }

    /**
     * A negative delay is replaced by a random wait chosen from foreground state and FCM support.
     * Zero or positive delays, such as the 12 s retry or the 1 ms token retry, are used unchanged.
     */
    protected void scheduleRandomLogin(long delay) {
        if (delay < 0) {
            if (GlobalPrefs.getBoolean("key_wait_random_second", true)) {

                if (CydedexApp.isAppInForeground()) {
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
        Logger.log("random = " + delay);
        handler.sendEmptyMessageDelayed(msgRetry, delay);
    }

    private void tryLogin() {
        Logger.log("mIsLogining = " + isLogining);
        // The attempt is simply dropped here, with no reschedule, so a later event or timer must
        // start the next try.
        if (isLogining || !TextUtil.isNetworkAvailable(CydedexApp.currentContext())) {
            return;
        }
        // If the callback never arrives, this clears isLogining after 30 s so later retries are
        // not blocked forever.
        handler.sendEmptyMessageDelayed(msgLoginTimeout, 3000 * 10);
        isLogining = AccountManager2.refreshLogin(new AccountManager2.JsonCallback() {
            
            @Override
            public void onJsonResult(int rspCode, JSONObject rspJson) {
                // If release ran before the response arrived, the result is discarded.
                if (handler == null) {
                    return;
                }
                handler.removeMessages(msgLoginTimeout);
                isLogining = false;
                // Success, force-offline, code 100000003 and invalid-session results all cancel
                // queued retries. Only other failures retry, after the fixed 12 s.
                if (ErrorCodes.isSuccessCode(rspCode)) {
                    handler.removeMessages(msgRetry);
                    service.loadServerEngine();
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
     * On each failure the multiplier is multiplied by 4. From 64 it becomes 256, which exceeds 4^3
     * and resets to 1. Successive failures therefore wait 1 s, 4 s, 16 s, 64 s, then 1 s again.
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
    public void onEvent(ZEventCode code, String content) {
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
            // Reads the multiplier before advancing it, so the first failure waits 1000 ms.
            scheduleLogin(1000 * backoffMultiplier);
            updateBackoff(false);
            break;
        case Z_CONN_ACC_SRV_BROKEN:
            int hostCount = HostConfig.getHostCountOrNegative(HostConfig.HostType.HOST_TYPE_USER_CONNECTION);
            // A count of -1 means none is configured, so 4 is used.
            if (hostCount == -1) {
                hostCount = 4;
            }
            // Because of the post-increment, with 4 hosts the broken events at counts 0 to 3
            // reconnect at once and the fifth goes to a random-delay login. The OK, disconnect,
            // failed and token-invalid events reset the count.
            if (connectRetryCount++ < hostCount && AccountManager2.isSessionValid()) {
                service.loadServerEngine();
            } else {
                scheduleRandomLogin(-1);
            }
            break;
        case Z_CONN_ACC_TOKEN_INVALID:
            connectRetryCount = 0;
            scheduleRandomLogin(1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        if (intent.getAction().equals(BrandConfig.tokenInvalidAction)) {
            scheduleRandomLogin(1);
        }
    }

    @Override
    public void init() {
        backoffMultiplier = 1;
    }

    @Override
    public void release() {
        // Cancelling every message stops both pending retries and the timeout. Nulling the
        // instance lets getInstance build a fresh reconnector.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        instance = null;
    }
}

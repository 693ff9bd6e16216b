/*
 * Receives connectivity changes and token-invalid broadcasts, and keeps the account-server
 * connection and its event handling running. With network and a valid session it acquires a
 * ServerEngine and attaches an observer. That observer routes push alarms, chat, friend, share,
 * device-list, mode and common messages to prefs, broadcasts and the permission event bus.
 * Connection events feed the same retry scheme as the service reconnectors: a backoff multiplier,
 * a broken-link counter, and a Handler whose retry messages carry the Context to use. A
 * password-change message tears down networking, unbinds FCM and sends the user to the start
 * screen.
 */
package com.cydedex.ui.service.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.FileDownloader;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.RequestManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.service.PushNotifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields, so counters and the pending login flag persist only as long as
 * this receiver object.
 */
public class RemoteMessageReceiver extends BroadcastReceiver {
    private final String tag = "MeshareReceiver2";
    
    /**
     * The engine last acquired by connectServer; its observers are cleared before a new one is
     * attached.
     */
    private ServerEngine serverEngine;
    private GlobalObserver.OnServerObserver serverObserver;
    /**
     * Counts direct reconnects after broken-link events; the OK, disconnect, failed and
     * token-invalid events reset it.
     */
    private int connectRetryCount = 0;
    /**
     * Retry-delay multiplier for connect failures: 1, 4, 16, 64, then back to 1.
     */
    private int backoffMultiplier = 1;

    private final int msgRetry = 1;
    private final int msgLoginTimeout = 2;
    private final int retryDelay = 3000 * 4; // 12s
    
    /**
     * Bound to the Looper of the constructing thread. Retry messages hold a Context in obj, while
     * timeout messages carry none.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == msgRetry) {
                // The message carries the context the login was scheduled with.
                tryLogin((Context) msg.obj);
            } else if (msg.what == msgLoginTimeout) {
                isLogining = false;
            }
        }
    };
    private boolean isLogining = false;

    /**
     * Connectivity changes connect or disconnect, and token-invalid broadcasts trigger a login 1
     * ms later. Other actions are ignored.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log("action = " + action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (TextUtil.isNetworkAvailable(context)) {
                // With a valid session it connects at once; otherwise it refreshes the login after
                // 200 ms, and success then connects.
                if (AccountManager2.isSessionValid()) {
                    connectServer(context);
                } else {
                    scheduleRandomLogin(context,200);
                }
            } else {
                // Losing network disconnects the shared engine if one exists.
                ServerEngine serverEngine = ServerEngine.getInstance();
                if (serverEngine != null) {
                    serverEngine.disconnect();
                }
            }
        } else if (action.equals(BrandConfig.tokenInvalidAction)) {
            scheduleRandomLogin(context,1);
        }
    }
    
    /**
     * Clearing first keeps a single observer attached even if acquire hands back the same engine.
     * The observer captures this context for later pushes and broadcasts.
     */
    protected  void connectServer(final Context context) {
        if (serverEngine != null) {
            serverEngine.clearObservers();
        }

        serverObserver = new GlobalObserver.OnServerObserver() {
            @Override
            public void onEvent(ZEventCode code, String content) {
                handleServerEvent(context, code, content);
            }
        };
        serverEngine = ServerEngine.acquire(AccountManager2.getOrLoadLoginInfo());
        serverEngine.addObserver(serverObserver);
    }
    
    /**
     * Failure multiplies by 4. Once it passes 4^3, as 64 becomes 256, it resets to 1. Success sets
     * it to 1.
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
    
    /**
     * The context rides in the message so that tryLogin can connect and broadcast with it later.
     */
    protected void scheduleLogin(Context context, int delay) {
        handler.sendMessageDelayed(handler.obtainMessage(msgRetry, context), delay);
    }

    private void handleServerEvent(Context context, ZEventCode code, String content) {
        Logger.log("code = " + code + " -- content = " + content);
        switch (code) {
        // push
        case Z_RECV_PUSH_ALARM:
        case Z_RECV_PUSH_ALARM_BACK:
            // Alarms are shown only when a token id exists and the ignore-push user pref is false.
            if (AccountManager2.getTokenId() != null && !UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false)) {
                PushNotifier.getInstance().showAlarm(context, PushAlarmInfo.createFromString(content));
            }
            break;
        case Z_RECV_FORCE_OFFLINE:
            context.sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
            break;
        case Z_RECV_SHARE_OPERATE:
            PermissionEventBus.post(new EventMessage(212));
            break;
        case Z_RECV_FRIEND_ADD:
            UserPrefs.putBoolean("has_new_friend", true);
            context.sendBroadcast(new Intent(BrandConfig.friendsListChangedAction));
            PermissionEventBus.post(new EventMessage(309, true));
            break;
        case Z_CHAT_NEW_MSG:
            UserPrefs.putBoolean("has_unread_message", true);
            context.sendBroadcast(new Intent(BrandConfig.chatNewMsgAction));
            PermissionEventBus.post(new EventMessage(214));
            break;
        case Z_REFRESH_DEVLIST:
            PermissionEventBus.post(new EventMessage(308));
            break;
        case Z_MODE_CHANGE: // 接收后刷新场景模式
            handleModeChange(content);
            break;
        case Z_RECV_COMMON_MSG: // 通用通知 ZEventCode.Z_RECV_COMMON_MSG
            handleCommonMsg(content, context);
            break;
        case Z_CONN_ACC_SRV_OK:
            connectRetryCount = 0;
            updateBackoff(true);
            break;
        case Z_DISCONN_ACC_SRV_OK:
            connectRetryCount = 0;
            break;
        case Z_CONN_ACC_SRV_FAILED:
            connectRetryCount = 0;
            // The delay uses the multiplier before it advances, so the first failure waits 1 s and
            // the fourth waits 64 s.
            scheduleLogin(context, 1000 * backoffMultiplier);
            updateBackoff(false);
            break;
        case Z_CONN_ACC_SRV_BROKEN:
            int hostCount = HostConfig.getHostCountOrNegative(HostConfig.HostType.HOST_TYPE_USER_CONNECTION);
            // If no host count is configured (-1), 4 is used.
            if (hostCount == -1) {
                hostCount = 4;
            }
            // The post-increment lets counts 0 to hostCount-1 reconnect directly while the session
            // is valid. The next broken event falls back to a random-delay login.
            if (connectRetryCount++ < hostCount && AccountManager2.isSessionValid()) {
                connectServer(context);
            } else {
                scheduleRandomLogin(context, -1);
            }
            break;
        case Z_CONN_ACC_TOKEN_INVALID:
            connectRetryCount = 0;
            scheduleRandomLogin(context,1);
            break;
        default:
            break;
        }
    }
    
    /**
     * Stores the scene mode only when the payload has a mode key. A parse or type error is printed
     * and leaves the stored mode unchanged.
     */
    private void handleModeChange(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has("mode")) {
                UserPrefs.putInt("key_current_scene_mode", jsonObject.getInt("mode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload's content field is itself a JSON string and is parsed before the switch. A
     * message whose content is not a valid object is therefore dropped whatever its type. Unlisted
     * types are ignored.
     */
    private void handleCommonMsg(String content, Context context) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            int type = jsonObject.getInt("msg_type");
            JSONObject jsonObj = new JSONObject(jsonObject.getString("content"));
            switch (type) {
            case 2: { // 用户修改密码
                Logger.log("-----COM_MSG_USER_UPDATE_PADDWD-----");
                final Context mContext = context;
                // A set key_app_reset_pwd flag suppresses the logout for one password-change
                // message. It is cleared right after, so the next such message logs out.
                if(!UserPrefs.getBoolean("key_app_reset_pwd", false)) {
                    Logger.log("-----COM_MSG_USER_UPDATE_PADDWD-----1");
                    unbindFcmThenLogout(mContext);
                }
                UserPrefs.putBoolean("key_app_reset_pwd", false);
                break;
            }
            case 3:
                // Types 3, 5 and 6 forward the parsed content object; type 4 posts no payload.
                PermissionEventBus.post(new EventMessage(314, jsonObj));
                break;
            case 4:
                PermissionEventBus.post(new EventMessage(315));
                break;
            case 5:
                PermissionEventBus.post(new EventMessage(330, jsonObj));
                break;
            case 6:
                PermissionEventBus.post(new EventMessage(326, jsonObj));
                break;
                
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Logs in again after the delay. A negative delay is mapped to 10–2999 ms in the foreground,
     * 60000–79999 ms in the background with FCM, 1000–14999 ms otherwise, or 10 ms when
     * key_wait_random_second is off. A non-negative delay is kept.
     */
    protected void scheduleRandomLogin(final Context context, long delay) {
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
        // The context goes in the message so the later tryLogin uses the caller's context rather
        // than a stored one.
        handler.sendMessageDelayed(handler.obtainMessage(msgRetry, context), delay);
    }
    
    private void tryLogin(final Context context) {
        Logger.log("mIsLogining = " + isLogining);
        // Network availability is checked against CydedexApp.currentContext(), not the message's
        // context. A skipped try is not rescheduled.
        if (isLogining || !TextUtil.isNetworkAvailable(CydedexApp.currentContext())) {
            return;
        }
        // If no response arrives within 30 s, this clears isLogining so later retries can proceed.
        handler.sendEmptyMessageDelayed(msgLoginTimeout, 3000 * 10);
        isLogining = AccountManager2.refreshLogin(new AccountManager2.JsonCallback() {
            
            @Override
            public void onJsonResult(int rspCode, JSONObject rspJson) {
                handler.removeMessages(msgLoginTimeout);
                isLogining = false;
                // Success reconnects with the scheduled context. Code 1003 broadcasts
                // force-offline, and 100000003 or an invalid session just stop retrying. Any other
                // code retries after the fixed 12 s.
                if (ErrorCodes.isSuccessCode(rspCode)) {
                    handler.removeMessages(msgRetry);
                    connectServer(context);
                }
                else if (ErrorCodes.isCode1003(rspCode)) {
                    handler.removeMessages(msgRetry);
                    context.sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                }
                else if (rspCode == 100000003) {
                    handler.removeMessages(msgRetry);
                }
                else if (ErrorCodes.isSessionInvalid(rspCode)) {
                    handler.removeMessages(msgRetry);
                }
                else {
                    scheduleRandomLogin(context,retryDelay);
                }
            }
        });
    }
    
    /**
     * Tears down in order: flags the first data refresh, stops HTTP, downloads and requests, then
     * disconnects both engines and clears their observers. FCM cleanup follows, and finally the
     * start screen.
     */
    private void unbindFcmThenLogout(final Context context) {

        boolean logoutFinished = false;
        UserPrefs.putBoolean("key_frist_refresh_data", true);
        HttpRequestManager.release();
        FileDownloader.stopAll();
        RequestManager.stopAll();
        // Unlike the old-platform engine below, ServerEngine.getInstance() is used here without a
        // null check.
        ServerEngine.getInstance().disconnect();
        ServerEngine.getInstance().clearObservers();
        if (OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().clearObservers();
            OldPlatformServerEngine.getInstance().disconnect();
        }
        // FCM cleanup runs only when FCM is supported and a non-empty token exists: it
        // unsubscribes from the user-id topic and unregisters the token.
        if (CydedexApp.getInstance().isFcmSupported()) {
            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            if (!TextUtils.isEmpty(fcmToken)) {
                Logger.log("unbind FCM token: " + fcmToken);
                String userId = AccountManager2.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(userId);
                }
                boolean unregisterDeviceToken = AccountManager2.unregisterDeviceToken(fcmToken, new HttpRequestManager.ResultCallback() {
                    
                    @Override
                    public void onHttpResult(int rspCode, JSONObject rspJson) {
                        // This runs goToStartActivity whatever rspCode the unregister request
                        // returns.
                        goToStartActivity(context);
                    }
                });
                // When unregisterDeviceToken returns true, the start screen is left to its
                // callback. Otherwise it is opened directly below, so the two paths do not both
                // open it.
                if (unregisterDeviceToken) {
                    logoutFinished = true;
                }
            }
        }
        if (!logoutFinished) {
            goToStartActivity(context);
        }
    }
    
    /**
     * Clears every notification first, then logs out, and opens StartActivity from the logout
     * callback regardless of its result code.
     */
    private void goToStartActivity(final Context context) {
        PushNotifier.getInstance().cancelAllNotifications(context);
        AccountManager2.logout(new AccountManager2.ResultCallback() {

            @Override
            public void onResult(int rspCode) {
                context.startActivity(new Intent(context, StartActivity.class));
            }
        });
    }
    
}

/*
 * Reacts to a new FCM registration token by registering it with the account backend through
 * AccountManager2. It records the outcome in the user preference "key_is_ignore_evdavel_push_msg",
 * and other services read that flag to decide which push channel shows alarms. Each step and its
 * result are also logged and appended to a file.
 */
package com.cydedex.ui.service.fcm;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;

public class FCMIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        final String fcmToken = FirebaseInstanceId.getInstance().getToken();
        // A null or empty token skips registration and leaves the preference unchanged.
        if (!TextUtils.isEmpty(fcmToken)) {
            Logger.info("FCMIDService -- Bind FCM token");
            // Appends the same line to test.txt in the /camapp/log/ directory, next to the normal
            // log.
            FileCacheHelper.writeLog(FileCacheHelper.getDirPath("/camapp/log/") + "test.txt",
                    "FCMIDService -- Bind FCM token");

            // The callback runs after the server answers, and ErrorCodes.isSuccess turns the
            // result ID into the flag stored below.
            AccountManager2.registerDeviceToken(fcmToken, new HttpRequestManager.ResultCallback() {
                @Override
                public void onHttpResult(int resultID, JSONObject resultContent) {
                    // On success the flag becomes true: FCMMessagingService then handles FCM
                    // messages, and CydeDexJobService stops showing server-pushed alarms. On
                    // failure it becomes false and the roles are reversed.
                    Logger.info("FCMIDService -- Bind FCM token result: "
                            + (ErrorCodes.isSuccess(resultID) ? "SUCCESS" : "Failed"));

                    FileCacheHelper.writeLog(FileCacheHelper.getDirPath("/camapp/log/") + "test.txt",
                            "FCMIDService -- Bind FCM token result: "
                                    + (ErrorCodes.isSuccess(resultID) ? "SUCCESS" : "Failed"));

                    // 绑定成功后只显示 FCM 的推送消息
                    UserPrefs.putBoolean("key_is_ignore_evdavel_push_msg", ErrorCodes.isSuccess(resultID));
                }
            });
        }
    }
}

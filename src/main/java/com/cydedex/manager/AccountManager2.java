/*
 * Keeps one process-wide login session in the static currentLoginInfo and sends the account,
 * verification, profile, scene-mode and schedule HTTP requests built around it. Login requests
 * (email, phone, social, or replayed from the stored record) are keyed by account identity in
 * pendingLogins, so overlapping attempts for the same account share one request.
 * LoginResponseHandler then clears the key, rebuilds the session from the reply, copies server
 * flags into GlobalPrefs and UserPrefs, persists, broadcasts, and passes the reply to every
 * waiting callback. The session is written encrypted to the files dir under "LOGIN_INFO2" through
 * AsyncRequest and read back by restoreLoginInfo, autoLogin and getOrLoadLoginInfo. Most other
 * calls first check isSessionValid, attach the token as "tokenid", and return false without
 * sending anything when there is no valid session.
 */
package com.cydedex.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.InstallationId;
import com.cydedex.CydedexApp;
import com.cydedex.api.HttpCallbacks.ParcelableListCallback;
import com.cydedex.api.HttpCallbacks.ParcelableListResultHandler;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.UserInfo;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.engine.oldplatform.OldPlatformUserManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.AsyncRequest;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.ResponseListener;
import com.cydedex.social.SocialUser;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login state and account related requests.
 */
public class AccountManager2 {

    /**
     * Completes one keyed login request. It is stored in pendingLogins under the same key until
     * its reply arrives, and then delivers that single reply to the starting caller and to every
     * caller that joined later.
     */
    static class LoginResponseHandler implements HttpRequestManager.ResultCallback {
        final String key;
        final boolean save;
        /**
         * The starting caller's callback comes from the constructor. Callers that join through
         * joinPendingLogin go into listeners, which stays null until the first of them arrives.
         */
        JsonCallback callback = null;
        ArrayList<JsonCallback> listeners = null;
        /**
         * Null for email and phone logins. For social logins it is handed to the new LoginInfo so
         * the rebuilt session still carries the social identity that findExistingToken and
         * loginWithInfo look for.
         */
        final SocialUser socialUser;

        public LoginResponseHandler(String key, boolean save, SocialUser socialUser, JsonCallback callback) {
            this.key = key;
            this.save = save;
            this.socialUser = socialUser;
            this.callback = callback;
        }

        public LoginResponseHandler(String key, boolean save, JsonCallback callback) {
            this(key, save, null, callback);
        }

        /**
         * Null callbacks are ignored. Duplicates are not filtered out, so a callback added twice
         * is notified twice.
         */
        public void addCallback(JsonCallback callback) {
            if (callback != null) {
                if (listeners == null) {
                    listeners = new ArrayList<JsonCallback>();
                }
                listeners.add(callback);
            }
        }

        @Override
        public void onHttpResult(int result, JSONObject response) {
            try {
                // The key is removed before anything else. A login for the same account issued
                // after this point therefore sends a fresh request instead of joining a handler
                // that has already finished.
                pendingLogins.remove(key);
                if (ErrorCodes.isSuccessCode(result)) {
                    try {
                        // The previous session object is replaced, not updated. If fromJsonObj
                        // throws, the inner finally still runs, so the token is marked valid and
                        // the prefs are written from whichever fields were filled before the
                        // failure.
                        currentLoginInfo = new LoginInfo(socialUser);
                        currentLoginInfo.fromJsonObj(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // This only sets the flag. isSessionValid also needs a non-empty mTokenID,
                        // so a reply without a token still leaves the session invalid.
                        currentLoginInfo.mIsTokenValid = true;
                        // Global, not per-user, state: the logged-out flag is cleared, the
                        // ignored-upgrade value is reset to empty, and the user id is recorded
                        // where it can be read without a session.
                        GlobalPrefs.putBoolean("key_is_log_out", false);
                        GlobalPrefs.putString("key_dev_upgrade_ignore", "");
                        GlobalPrefs.putString("key_user_id", currentLoginInfo.userId());
                        UserPrefs.putInt("key_current_scene_mode", currentLoginInfo.sceneMode);
                        UserPrefs.putString("key_current_scene_mode_name", currentLoginInfo.sceneModeName);
                        UserPrefs.putBoolean("key_force_upgrade", currentLoginInfo.forceUpgrade);
                        UserPrefs.putString("key_srv_maint", currentLoginInfo.srv_maint);
                        UserPrefs.putLong("key_urgent_time", currentLoginInfo.urgent_time);
                        UserPrefs.putInt("key_scene_mode_schedule", currentLoginInfo.mode_schedule);
                        // Activity notices only move forward. Example: stored 5 and server 7
                        // stores 7 and raises key_new_activity; server 5 or lower changes nothing.
                        // The flag is never lowered here.
                        if (currentLoginInfo.propaganda_ver > UserPrefs.getLong("key_new_activity_time", 0L)) {
                            UserPrefs.putLong("key_new_activity_time", currentLoginInfo.propaganda_ver);
                            UserPrefs.putBoolean("key_new_activity", true);
                        }
                        //home main popup
                        int show_home_main_popup_version = currentLoginInfo.mainPopup.version;
                        String show_home_main_popup_url = currentLoginInfo.mainPopup.url;
                        int show_home_main_popup_time = currentLoginInfo.mainPopup.time;
                        // Same forward-only check for the home popup. The stored default is 0, so
                        // on the first login any positive version raises the show flag and records
                        // the url and time.
                        if (show_home_main_popup_version > UserPrefs.getInt("key_show_home_main_popup_version", 0)) {
                            UserPrefs.putBoolean("key_show_home_main_popup", true);
                            UserPrefs.putInt("key_show_home_main_popup_version", show_home_main_popup_version);
                            UserPrefs.putString("key_show_home_main_popup_url", show_home_main_popup_url);
                            UserPrefs.putInt("key_show_home_main_popup_time", show_home_main_popup_time);
                        }
                        //promotion page
                        int promotion_page_version = currentLoginInfo.promotionPage.version;
                        String promotion_page_url = currentLoginInfo.promotionPage.url;
                        String promotion__page_link_url = currentLoginInfo.promotionPage.link;
                        int promotion_page_time = currentLoginInfo.promotionPage.time;
                        // Promotion page follows the same forward-only rule. The image is
                        // requested through Fresco's ImageLoader as soon as a newer version
                        // appears, ahead of the page being shown.
                        if (promotion_page_version > UserPrefs.getInt("key_promotion_page_version", 0)) {
                            UserPrefs.putBoolean("key_promotion_page", true);
                            UserPrefs.putInt("key_promotion_page_version", promotion_page_version);
                            UserPrefs.putString("key_promotion_page_url", promotion_page_url);
                            UserPrefs.putString("key_promotion_page_link_url", promotion__page_link_url);
                            UserPrefs.putInt("key_promotion_page_time", promotion_page_time);
                            ImageLoader.loadImage(ImageUrlHelper.getImageUrl(promotion_page_url), null);
                        }
                        //unread message
                        int unRead = currentLoginInfo.unReadMsg.messages;
                        // The unread count is overwritten on every successful login, not compared.
                        UserPrefs.getPrefs().putInt("key_unread_msg_number", unRead);

                        int main_ad_version = currentLoginInfo.mMainBotad.version;
                        String main_ad_url = currentLoginInfo.mMainBotad.url;
                        String main_ad_link = currentLoginInfo.mMainBotad.link;
                        int main_ad_time = currentLoginInfo.mMainBotad.time;

                        // -1 means no ad version was ever stored, which marks the ad as "same". A
                        // changed version marks it "different", and an equal one leaves the
                        // earlier flag alone. Example: stored 3, server 4 sets false; the next
                        // login with 4 keeps it false.
                        if (UserPrefs.getPrefs().getInt("key_main_ad_version", -1) == -1) {
                            UserPrefs.putBoolean("key_main_ad_same", true);
                        } else if (UserPrefs.getPrefs().getInt("key_main_ad_version", -1) != main_ad_version) {
                            UserPrefs.putBoolean("key_main_ad_same", false);
                        }

                        // The new values are written unconditionally, so they must come after the
                        // comparison above, which reads the old stored version.
                        UserPrefs.putInt("key_main_ad_version", main_ad_version);
                        UserPrefs.putString("key_main_ad_url", main_ad_url);
                        UserPrefs.putString("key_main_ad_link", main_ad_link);
                        UserPrefs.putInt("key_main_ad_time", main_ad_time);
                        // Persistence goes through AsyncRequest with no completion callback, so
                        // the broadcast is not held back until the file has been written.
                        saveLoginInfo(null);
                        CydedexApp.getInstance().sendBroadcast(new Intent(BrandConfig.ACTION_LOGIN_SUCCESS));

                    }
                } else if (ErrorCodes.isCode100000003(result)) {
                    Intent intent = new Intent(BrandConfig.ACTION_INVALID_PASSWORD);
                    intent.putExtra("extra_show_toast_info", ErrorCodes.getErrorMessage(result));
                    CydedexApp.getInstance().sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs for every outcome, including failures and exceptions. The starting callback
                // gets the raw result and response first, then the joined listeners in the order
                // they joined.
                if (callback != null) {
                    callback.onJsonResult(result, response);
                }
                if (listeners != null) {
                    for (JsonCallback listener : listeners) {
                        listener.onJsonResult(result, response);
                    }
                }
            }
        }
    }

    /**
     * newPassword arrives already hashed from changePassword. On success it replaces user.password
     * in the session and is persisted, so later replays through loginWithInfo use the record as
     * updated here.
     */
    static class PasswordChangeHandler implements HttpRequestManager.ResultCallback {
        NewTokenCallback callback = null;
        String newPassword = null;

        public PasswordChangeHandler(NewTokenCallback callback, String newPassword) {
            this.callback = callback;
            this.newPassword = newPassword;
        }

        @Override
        public void onHttpResult(int result, JSONObject response) {
            try {
                if (ErrorCodes.isSuccessCode(result)) {
                    // An empty newPassword skips the local update but still notifies the callback.
                    if (!TextUtils.isEmpty(newPassword)) {
                        currentLoginInfo.user.password = newPassword;
                        saveLoginInfo(null);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    // new_token is read whether or not the request succeeded. An empty string
                    // reaches the callback when the key is absent or reading it fails.
                    String newToken = "";
                    if (response.has("new_token")) {
                        try {
                            newToken = response.getString("new_token");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    callback.onNewToken(result, newToken);
                }
            }
        }
    }

    /**
     * Passes the reply's verify_id through the NewTokenCallback interface. No result code is
     * checked, so a verify_id in a failed reply is still forwarded; otherwise the callback gets an
     * empty string.
     */
    static class VerifyIdHandler implements HttpRequestManager.ResultCallback {
        NewTokenCallback callback = null;

        public VerifyIdHandler(NewTokenCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject response) {
            if (callback != null) {
                String verifyId = "";
                if (response.has("verify_id")) {
                    try {
                        verifyId = response.getString("verify_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onNewToken(result, verifyId);
            }
        }
    }

    /**
     * Applies the same filter updateUserProfile used when building the request. Only non-empty
     * strings and non-negative ints are copied into the session, so fields that were skipped in
     * the request keep their current local values.
     */
    static class ProfileUpdateHandler implements HttpRequestManager.ResultCallback {
        ResultCallback listener = null;
        UserInfo pendingInfo = null;

        public ProfileUpdateHandler(ResultCallback listener, UserInfo info) {
            this.listener = listener;
            this.pendingInfo = info;
        }

        @Override
        public void onHttpResult(int result, JSONObject response) {
            try {
                // pendingInfo null means the request went out without a matching local update, so
                // only the listener is notified.
                if (ErrorCodes.isSuccessCode(result) && (pendingInfo != null)) {
                    if (!TextUtils.isEmpty(pendingInfo.nickname)) {
                        currentLoginInfo.user.nickname = pendingInfo.nickname;
                    }
                    if (!TextUtils.isEmpty(pendingInfo.photoid)) {
                        currentLoginInfo.user.photoid = pendingInfo.photoid;
                    }
                    if (pendingInfo.showdevice >= 0) {
                        currentLoginInfo.user.showdevice = pendingInfo.showdevice;
                    }
                    if (pendingInfo.gender >= 0) {
                        currentLoginInfo.user.gender = pendingInfo.gender;
                    }
                    if (!TextUtils.isEmpty(pendingInfo.location_level1)) {
                        currentLoginInfo.user.location_level1 = pendingInfo.location_level1;
                    }
                    if (!TextUtils.isEmpty(pendingInfo.location_level2)) {
                        currentLoginInfo.user.location_level2 = pendingInfo.location_level2;
                    }
                    if (!TextUtils.isEmpty(pendingInfo.location_level3)) {
                        currentLoginInfo.user.location_level3 = pendingInfo.location_level3;
                    }
                    if (!TextUtils.isEmpty(pendingInfo.about)) {
                        currentLoginInfo.user.about = pendingInfo.about;
                    }

                    // The session is saved before the event is posted, so subscribers reading the
                    // store see the merged profile. The event carries the live user object, not a
                    // copy.
                    saveLoginInfo(null);

                    PermissionEventBus.post(new EventMessage(5, currentLoginInfo.user));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }
    }

    /**
     * Fetches the server profile and merges it into the session. The callback receives the parsed
     * user on success and null otherwise.
     */
    static class UserInfoHandler implements HttpRequestManager.ResultCallback {
        UserInfoCallback callback = null;
        String pendingToken = null;

        public UserInfoHandler(UserInfoCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject response) {
            LoginInfo.LoginUser info = null;
            try {
                if (ErrorCodes.isSuccessCode(result)) {
                    // A reply without a "data" object throws here, so nothing is merged or saved
                    // and the callback gets null with the original result code.
                    info = LoginInfo.LoginUser.createFromJson(response.getJSONObject("data"));
                    currentLoginInfo.mergeUserInfo(info);
                    saveLoginInfo(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    callback.onUserInfo(result, info);
                }
            }
        }
    }

    /**
     * Keys are "email=<address>", "phone=<region>-<number>" or "userid=<social id>". One login can
     * be in flight per key at a time; later callers for that key are attached to this handler.
     */
    private static final HashMap<String, LoginResponseHandler> pendingLogins = new HashMap<String, AccountManager2.LoginResponseHandler>();
    /**
     * Null means no session in memory. It is replaced whole on each successful login and set to
     * null once the logout reply has been handled.
     */
    private static LoginInfo currentLoginInfo = null;

    /**
     * Reduces an HTTP reply to its result code; the response body is dropped.
     */
    static class SimpleResultHandler implements HttpRequestManager.ResultCallback {
        ResultCallback callback = null;

        public SimpleResultHandler(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject response) {
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    /**
     * Prefers the in-memory session and falls back to the stored one. When it falls back,
     * currentLoginInfo stays null and only the file is rewritten with the token cleared. When a
     * session is in memory, that object is changed in place, so isSessionValid turns false at
     * once.
     */
    public static void markLoggedOut(Context context) {
        LoginInfo loginInfo = currentLoginInfo;
        if (loginInfo == null) {
            loginInfo = loadLoginInfoFromStore();
        }
        if (loginInfo != null) {
            loginInfo.mIsTokenValid = false;
            loginInfo.mTokenID = "";
            persistLoginInfo("LOGIN_INFO2", loginInfo.toString(), null);
        }
    }

    /**
     * Logged in only means a user id is present. The token may be empty or marked invalid;
     * isSessionValid is the stricter test.
     */
    public static boolean isLoggedIn() {
        return (currentLoginInfo != null) && !TextUtils.isEmpty(currentLoginInfo.userId());
    }

    /**
     * Needs a user id, the token-valid flag and a non-empty token. getTokenId and most request
     * methods use this test.
     */
    public static boolean isSessionValid() {
        return isLoggedIn() && currentLoginInfo.mIsTokenValid && !TextUtils.isEmpty(currentLoginInfo.mTokenID);
    }

    /**
     * Log in. Note that this method has compatibility with old-platforms.
     *
     * @param email existing email of user
     * @param pass  user's password
     * @return true, if successful
     */
    public static boolean loginByEmail(String email, String pass, JsonCallback callback) {
        // The password is hashed with DigestCipher.md5 before sending, and the return value
        // reflects only this request. The old-platform call gets the unhashed password and its
        // outcome is ignored.
        boolean success = requestEmailLogin(email, DigestCipher.md5(pass), true, callback);
        if (!BrandConfig.isOldPlatformDisabled()) {
            // -- COMPATIBLE_WITH_OLD_PLATFORMS --
            OldPlatformUserManager.loginWithEmail(email, pass, null);
        }
        return success;
    }

    /**
     * Log in. Note that this method has compatibility with old-platforms.
     */
    public static boolean loginWithPhone(String regionCode, String phone, String pass, JsonCallback callback) {
        // Unlike loginByEmail, the old-platform phone login runs without checking
        // BrandConfig.isOldPlatformDisabled.
        boolean success = requestPhoneLogin(regionCode, phone, DigestCipher.md5(pass), true, callback);
        // -- COMPATIBLE_WITH_OLD_PLATFORMS --
        OldPlatformUserManager.loginWithPhone(regionCode, phone, pass, null);
        return success;
    }

    public static boolean loginWithSocial(SocialUser user, JsonCallback callback) {
        // Social logins send the provider's access token instead of a password, and save is fixed
        // to true.
        return requestSocialLogin(user, true, callback);
    }

    /**
     * 搜索当前用户关联的云服务状态
     */
    public static boolean fetchCloudServiceStatus() {
        // Without a valid session nothing is sent. The three required fields are all read before
        // any is stored, so if one is missing the JSONException stops the method and none of the
        // three are written. The two flags are optional and are stored only when present.
        if (!isSessionValid()) return false;
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.globalConfigPath);
        request.addParam("tokenid", getTokenId());
        request.addParam("language", CydedexApp.getLanguageCode());
        request.addParam("platform", BrandConfig.PLATFORM);
        return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int result, JSONObject response) {
                if (ErrorCodes.isSuccessCode(result)) {
                    Logger.debug("jsonObj = " + response.toString());
                    try {
                        int alarmSavedTime = response.getInt("alarm_saved_time");
                        int cloudFreeTime = response.getInt("cloud_free_time");
                        int cvrServiceStatus = response.getInt("cvr_service_status");
                        GlobalPrefs.putInt("key_alarm_saved_time", alarmSavedTime);
                        GlobalPrefs.putInt("key_cloud_free_time", cloudFreeTime);
                        GlobalPrefs.putInt("key_cvr_service_status", cvrServiceStatus);
                        if (response.has("playback_flag")) {
                            int isPlay = response.getInt("playback_flag");
                            Logger.debug("playback_flag = " + isPlay);
                            GlobalPrefs.putInt("key_use_private_cloud_play", isPlay);
                        }
                        if (response.has("op_report_flag")) {
                            int op_report_flag = response.getInt("op_report_flag");
                            Logger.debug("op_report_flag = " + op_report_flag);
                            GlobalPrefs.putInt("key_op_report_flag", op_report_flag);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 设置用户选择的场景模式，值为 -1 的参数不提交
     */
    public static boolean setSceneMode(final int mode, final int modeSchedule, final ResultCallback callback) {
        // -1 in either argument leaves that field out of the request. With both -1 the request
        // carries only the token. On success the prefs are updated only for the fields that were
        // sent; the callback gets the result either way.
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.setUserSettingsPath);
            request.addParam("tokenid", getTokenId());
            if (mode != -1) {
                request.addParam("mode", mode);
            }
            if (modeSchedule != -1) {
                request.addParam("mode_schedule", modeSchedule);
            }
            return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
                @Override
                public void onHttpResult(int result, JSONObject response) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        if (mode != -1) {
                            UserPrefs.putInt("key_current_scene_mode", mode);
                        }

                        if (modeSchedule != -1) {
                            UserPrefs.putInt("key_scene_mode_schedule", modeSchedule);
                        }
                    }

                    if (callback != null) callback.onResult(result);
                }
            });
        }

        // Without a valid session the method returns false and the callback is never invoked.
        return false;
    }

    /**
     * Sends the token alone and hands the raw reply to the caller's callback, caching nothing.
     */
    public static boolean fetchUserSettings(final HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest req = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.getUserSettingsPath);
            req.addParam("tokenid", getTokenId());
            return HttpRequestManager.sendRequest(req, callback);
        }
        return false;
    }

    /**
     * 设置智能通知
     */
    public static boolean setAiNotification(String parames, final HttpRequestManager.ResultCallback callback) {
        // The notification settings string goes to the settings path exactly as given, under the
        // key "ai_notification".
        if (isSessionValid()) {
            HttpRequest req = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.setUserSettingsPath);
            req.addParam("tokenid", getTokenId());
            req.addParam("ai_notification", parames);
            return HttpRequestManager.sendRequest(req, callback);
        }
        return false;
    }


    /**
     * There is no session check here. The token is whatever getTokenId returns, which is null
     * without a valid session.
     */
    public static boolean fetchAccountInfo(String strId, final HttpRequestManager.ResultCallback callback) {
        HttpRequest req = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.accountInfoPath);
        req.addParam("tokenid", getTokenId());
        req.addParam("id", strId);
        return HttpRequestManager.sendRequest(req, callback);
    }


    /**
     * Replays the stored record with save set to true, and starts the old-platform auto-login
     * whether or not a record was found. Any exception on this path becomes a false return.
     */
    public static boolean autoLogin(JsonCallback callback) {
        boolean success;
        try {
            LoginInfo info = loadLoginInfoFromStore();
            success = info != null ? loginWithInfo(info, true, callback) : false;
            Logger.debug("--COMPATIBLE_WITH_OLD_PLATFORMS--");
            // -- COMPATIBLE_WITH_OLD_PLATFORMS --
            OldPlatformUserManager.autoLogin(null);
        } catch (Exception e) {
            Logger.debug("Auto login platform error.");
            success = false;
        }
        return success;
    }

    public interface LoginDoneCallback {
        void onDone();
    }

    /**
     * Uses isLoggedIn rather than isSessionValid, so a session whose token was marked invalid can
     * still be renewed from its saved credentials. save is false here.
     */
    public static boolean refreshLogin(JsonCallback callback) {
        if (isLoggedIn()) {
            return loginWithInfo(currentLoginInfo, false, callback);
        }
        return false;
    }

    /**
     * Log out. Note that this method has compatibility with old-platforms.
     *
     * @return true, if successful
     */
    public static boolean logout(final ResultCallback callback) {
        // The stored record is deleted before anything else, even when no session is in memory. In
        // that case the callback is called at once with 0 and nothing is sent.
        clearStoredLoginInfo();
        if (currentLoginInfo == null) {
            if (callback != null) callback.onResult(0);
            return false;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.logoutPath);
        // The token is read from the field, not through getTokenId, so it is sent even when it was
        // already marked invalid.
        request.addParam("tokenid", currentLoginInfo.mTokenID);
        HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                // Runs for any result code. The cleared fields are saved while currentLoginInfo is
                // still non-null, which writes a record with no token or password back into the
                // store deleted above, and only then is the reference dropped.
                currentLoginInfo.mTokenID = "";
                currentLoginInfo.mIsTokenValid = false;
                currentLoginInfo.user.password = "";
                saveLoginInfo(null);
                CydedexApp.getInstance().sendBroadcast(new Intent(BrandConfig.ACTION_LOGOUT_SUCCESS));
                currentLoginInfo = null;
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        // -- COMPATIBLE_WITH_OLD_PLATFORMS --
        OldPlatformUserManager.logout(null);
        // Returns true once the request has been issued; the return value of sendRequest is
        // ignored.
        return true;
    }


    public static boolean registerWithPhoneCode(final String phone_region, final String phone_num,
                                                final String new_password, String code, final boolean login, final JsonCallback callback) {
        // An empty region or number returns false and the callback is never called.
        if (!TextUtils.isEmpty(phone_region) && !TextUtils.isEmpty(phone_num)) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.phoneCodeRegisterPath);
            // The app key comes from the manifest meta-data entry "key_sdk_sms_app".
            request.addParam("appkey", CydedexApp.getMetaDataString("key_sdk_sms_app"));
            request.addParam("phone_region", phone_region);
            request.addParam("phone_num", phone_num);
            request.addParam("verify_code", code);
            request.addParam("password", DigestCipher.md5(new_password));
            request.addParam("clienttype", "0");
            request.addParam("version", 2);
            return HttpRequestManager.sendRequest(request, new SimpleResultHandler(new ResultCallback() {
                @Override
                public void onResult(int result) {
                    // The follow-up login gets the unhashed password because loginWithPhone hashes
                    // it again, so the same hash registered above is sent. Failures, or login set
                    // to false, give the callback the result with a null JSON body.
                    if (ErrorCodes.isSuccessCode(result) && login) {
                        loginWithPhone(phone_region, phone_num, new_password, callback);
                    } else {
                        if (callback != null) callback.onJsonResult(result, null);
                    }
                }
            }));
        }
        return false;
    }

    /**
     * verify_type 1 is sent as a fixed value. The callback gets an empty verify id whenever the
     * result is not a success or the key is missing.
     */
    public static boolean requestEmailVerifyCode(String email, final VerifyIdCallback callback) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.emailVerifyCodePath);
        request.addParam("email", email);
        request.addParam("verify_type", 1);
        request.addParam("platform", BrandConfig.PLATFORM);
        request.addParam("language", CydedexApp.getLanguageCode());
        return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int result, JSONObject response) {
                String verifyId = "";
                if (ErrorCodes.isSuccessCode(result)) {
                    try {
                        if (response.has("verify_id")) {
                            verifyId = response.getString("verify_id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) callback.onVerifyId(result, verifyId);
            }
        });
    }

    /**
     * Both values must be non-empty, otherwise the method returns false without a callback. The
     * callback receives only the result code.
     */
    public static boolean checkVerifyCode(String verifyId, String verifyCode, final ResultCallback callback) {
        if (TextUtils.isEmpty(verifyId) || TextUtils.isEmpty(verifyCode)) {
            return false;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.checkVerifyCodePath);
        request.addParam("verify_id", verifyId);
        request.addParam("verify_code", verifyCode);
        return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                Logger.debug("--verify--result:" + result);
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * status is -1 unless a successful reply contains it, so callers have to check the result code
     * to tell failure apart from a real -1.
     */
    public static boolean queryPhoneStatus(String phone_region, String phone_num, final StatusCallback callback) {
        if (TextUtils.isEmpty(phone_region) || TextUtils.isEmpty(phone_num)) {
            return false;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.phoneStatusPath);
        request.addParam("phone_region", phone_region);
        request.addParam("phone_number", phone_num);
        return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                int status = -1;
                if (ErrorCodes.isSuccessCode(result)) {
                    try {
                        if (response.has("status")) {
                            status = response.getInt("status");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) callback.onStatus(result, status);
            }
        });
    }

    /**
     * 请求联系邮箱的验证码
     */
    public static boolean requestVerifyIdByEmail(final String email, final VerifyIdCallback callback) {
        // Requests a code for the contact email of the current account. The token is attached, but
        // no session check is made before sending.
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.contactEmailVerifyPath);
        request.addParam("contact_email", email);
        request.addParam("tokenid", getTokenId());
        return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int result, JSONObject response) {
                String verifyId = "";
                if (ErrorCodes.isSuccessCode(result)) {
                    try {
                        if (response.has("verify_id")) {
                            verifyId = response.getString("verify_id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) callback.onVerifyId(result, verifyId);
            }
        });
    }


    /**
     * 通过验证码验证
     */
    public static boolean confirmVerifyCode(String verifyId, String verifyCode, final ResultCallback callback) {
        // Pairs with requestVerifyIdByEmail on the contact-email path. Unlike checkVerifyCode, it
        // sends even when verifyId or verifyCode is empty.
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.contactEmailConfirmPath);
        request.addParam("verify_id", verifyId);
        request.addParam("verify_code", verifyCode);
        request.addParam("tokenid", getTokenId());
        return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                Logger.debug("--verify--result:" + result);
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * 用户注册
     */
    public static boolean registerByEmail(final String email,
                                          final String new_password, String verify_id,
                                          String code, String first_name, String last_name,
                                          String birthday, int gender, String country,
                                          String location1, String location2, String location3,
                                          String zipCode, final boolean login, int keepInformed,
                                          final JsonCallback callback) {
        // Email and password must be non-empty, otherwise the method returns false without a
        // callback. gender is sent only when it is greater than 0; optional strings are sent only
        // when they are non-empty.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(new_password)) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.registerPath);
            request.addParam("email", email);
            request.addParam("password", DigestCipher.md5(new_password));
            request.addParam("verify_id", verify_id);
            request.addParam("verify_code", code);
            if (!TextUtils.isEmpty(first_name)) {
                request.addParam("firstname", first_name);
            }
            if (!TextUtils.isEmpty(last_name)) {
                request.addParam("lastname", last_name);
            }
            if (!TextUtils.isEmpty(birthday)) {
                request.addParam("birthday", birthday);
            }
            if (gender > 0) {
                request.addParam("gender", gender);
            }
            if (!TextUtils.isEmpty(country)) {
                request.addParam("country", country);
            }
            if (!TextUtils.isEmpty(location1)) {
                request.addParam("location_level1", location1);
            }
            if (!TextUtils.isEmpty(location2)) {
                request.addParam("location_level2", location2);
            }
            if (!TextUtils.isEmpty(location3)) {
                request.addParam("location_level3", location3);
            }
            if (!TextUtils.isEmpty(zipCode)) {
                request.addParam("zip_code", zipCode);
            }
            request.addParam("clienttype", "0");
            request.addParam("platform", BrandConfig.PLATFORM);
            request.addParam("account_type", 0);
            request.addParam("keep_informed", keepInformed);
            request.addParam("language", CydedexApp.getLanguageCode());
            return HttpRequestManager.sendRequest(request, new SimpleResultHandler(new ResultCallback() {
                @Override
                public void onResult(int result) {
                    // Besides success codes, the result 100000012 also moves on to the email login
                    // when login is true. loginByEmail receives the unhashed password and hashes
                    // it itself.
                    if ((ErrorCodes.isSuccessCode(result) || (result == 100000012)) && login) {
                        loginByEmail(email, new_password, callback);
                    } else {
                        if (callback != null) callback.onJsonResult(result, null);
                    }
                }
            }));
        }
        return false;
    }


    /**
     * 用户注册
     */
    public static boolean registerByPhone(final String phone_region, final String phone_num,
                                          final String verify_id, String code, final String new_password, String first_name, String last_name,
                                          String birthday, int gender, String country,
                                          String location1, String location2, String location3,
                                          String zipCode, final boolean login, final JsonCallback callback) {
        // Unlike registerByEmail, gender and country are always sent here, whatever their value.
        if (!TextUtils.isEmpty(phone_region) && !TextUtils.isEmpty(phone_num)) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.registerPath);
            request.addParam("phone_region", phone_region);
            request.addParam("phone_number", phone_num);
            request.addParam("verify_id", verify_id);
            request.addParam("verify_code", code);
            request.addParam("password", DigestCipher.md5(new_password));
            if (!TextUtils.isEmpty(first_name)) {
                request.addParam("firstname", first_name);
            }
            if (!TextUtils.isEmpty(last_name)) {
                request.addParam("lastname", last_name);
            }
            if (!TextUtils.isEmpty(birthday)) {
                request.addParam("birthday", birthday);
            }
            request.addParam("gender", gender);
            request.addParam("country", country);
            if (!TextUtils.isEmpty(location1)) {
                request.addParam("location_level1", location1);
            }
            if (!TextUtils.isEmpty(location2)) {
                request.addParam("location_level2", location2);
            }
            if (!TextUtils.isEmpty(location3)) {
                request.addParam("location_level3", location3);
            }
            if (!TextUtils.isEmpty(zipCode)) {
                request.addParam("zip_code", zipCode);
            }
            request.addParam("clienttype", "0");
            request.addParam("platform", BrandConfig.PLATFORM);
            request.addParam("language", CydedexApp.getLanguageCode());
            request.addParam("version", 2);
            return HttpRequestManager.sendRequest(request, new SimpleResultHandler(new ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ErrorCodes.isSuccessCode(result) && login) {
                        // Same chaining as registerWithPhoneCode: the unhashed password goes to
                        // loginWithPhone, which hashes it again, so the registered hash matches.
                        loginWithPhone(phone_region, phone_num, new_password, callback);
                    } else {
                        if (callback != null) callback.onJsonResult(result, null);
                    }
                }
            }));
        }
        return false;
    }

    /**
     * 通过验证码来重置密码
     */
    public static boolean resetPasswordByVerify(String verify_id, String phone_region, String phone_num,
                                                String code, String new_password, int method_type, final ResultCallback callback) {
        // phone_region and phone_num only decide whether the request is sent; they are not added
        // to it. Only the verify id, the code and the hashed password are submitted.
        if (!TextUtils.isEmpty(verify_id) && !TextUtils.isEmpty(phone_region) && !TextUtils.isEmpty(phone_num)) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.resetPasswordByVerifyPath);
            request.addParam("verify_id", verify_id);
            request.addParam("verify_code", code);
            request.addParam("password", DigestCipher.md5(new_password));
            return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
        }
        return false;
    }

    public static boolean sendResetEmail(String email, final NewTokenCallback callback) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.resetEmailPath);
        request.addParam("email", email);
        request.addParam("language", CydedexApp.getLanguageCode());
        request.addParam("platform", BrandConfig.PLATFORM);
        // The reply's verify_id reaches the caller through NewTokenCallback.onNewToken via
        // VerifyIdHandler.
        return HttpRequestManager.sendRequest(request, new VerifyIdHandler(callback));
    }


    public static boolean resetPasswordByEmail(String email, String code, String verify_id,
                                               String new_password, ResultCallback callback) {
        // verify_id is not checked for emptiness, only email, code and password.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(new_password)) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.resetPasswordByEmailPath);
            request.addParam("email", email);
            request.addParam("verify_code", code);
            request.addParam("verify_id", verify_id);
            request.addParam("password", DigestCipher.md5(new_password));
            return HttpRequestManager.sendRequest(request, new SimpleResultHandler(callback));
        }
        return false;
    }

    /**
     * Needs isLoggedIn rather than a valid session, and reads mTokenID directly. The new password
     * is hashed once and that same hash goes to both the request and the handler, so the stored
     * form matches what the server received.
     */
    public static boolean changePassword(String oldpass, String new_password, NewTokenCallback callback) {
        if (!isLoggedIn() || TextUtils.isEmpty(oldpass) ||
                TextUtils.isEmpty(new_password)) {
            return false;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.changePasswordPath);
        new_password = DigestCipher.md5(new_password);
        request.addParam("tokenid", currentLoginInfo.mTokenID);
        request.addParam("password", new_password);
        request.addParam("oldpassword", DigestCipher.md5(oldpass));
        return HttpRequestManager.sendRequest(request, new PasswordChangeHandler(callback, new_password));
    }

    /**
     * 修改邮箱，需要密码进行校验
     */
    public static boolean changeEmail(String email, String password, final ResultCallback callback) {
        // The password is hashed before sending. The session's email is not updated on success;
        // only the result code reaches the callback.
        if (!isLoggedIn() || TextUtils.isEmpty(email) ||
                TextUtils.isEmpty(password)) {
            return false;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.changeEmailPath);
        password = DigestCipher.md5(password);
        request.addParam("tokenid", currentLoginInfo.mTokenID);
        request.addParam("email", email);
        request.addParam("password", password);
        return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int result, JSONObject response) {
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * 更新用户信息，只提交已设置的字段
     */
    public static boolean updateUserProfile(UserInfo info, final ResultCallback callback) {
        // info must be non-null. Empty strings and negative ints mean "leave unchanged" and are
        // left out, and int fields are sent as strings. The token comes from getTokenId, so it is
        // null when logged in without a valid session.
        if (!isLoggedIn()) return false;
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.updateProfilePath);
        request.addParam("tokenid", getTokenId());
        if (!TextUtils.isEmpty(info.nickname)) {
            request.addParam("nick_name", info.nickname);
        }
        if (!TextUtils.isEmpty(info.photoid)) {
            request.addParam("head_id", info.photoid);
        }
        if (info.showdevice >= 0) {
            request.addParam("show_device", String.valueOf(info.showdevice));
        }
        if (info.gender >= 0) {
            request.addParam("gender", String.valueOf(info.gender));
        }
        if (!TextUtils.isEmpty(info.location_level1)) {
            request.addParam("location_level1", info.location_level1);
        }
        if (!TextUtils.isEmpty(info.location_level2)) {
            request.addParam("location_level2", info.location_level2);
        }
        if (!TextUtils.isEmpty(info.location_level3)) {
            request.addParam("location_level3", info.location_level3);
        }
        if (!TextUtils.isEmpty(info.about)) {
            request.addParam("about", info.about);
        }
        return HttpRequestManager.sendRequest(request, new ProfileUpdateHandler(callback, info));
    }


    /**
     * 获取账号名称
     * 账号名称优先级:1.账号邮箱 2.账号手机号 3.第三方账号
     */
    public static String getAccountName() {
        // Falls back from email to formatted phone (region and number both required) to the social
        // user id. Returns null when none is available or no one is logged in.
        if (isLoggedIn()) {
            if (!TextUtils.isEmpty(getEmail())) {
                return getEmail();
            } else if (!TextUtils.isEmpty(getLoginInfo().phoneRegion()) && !TextUtils.isEmpty(getLoginInfo().phoneNumber())) {
                return getLoginInfo().formatPhoneNum();
            } else if (getLoginInfo().mSocialInfo != null && !TextUtils.isEmpty(getLoginInfo().mSocialInfo.getUserId())) {
                return getLoginInfo().mSocialInfo.getUserId();
            }
        }
        return null;
    }

    /**
     * Reads and decrypts the stored file on every call, on the calling thread, instead of using
     * the in-memory session.
     */
    public static String getCydedexEmail() {
        LoginInfo info = loadLoginInfoFromStore();
        if ((info != null) && info.isCydedexUser()) {
            return info.email();
        }
        return null;
    }

    public static String getCydedexUserPhone() {
        LoginInfo info = loadLoginInfoFromStore();
        if ((info != null) && info.isCydedexUser()) {
            return info.phoneNumber();
        }
        return null;
    }

    /**
     * Does nothing when there is no session, and then the callback is never called.
     */
    public static void saveLoginInfo(LoginDoneCallback callback) {
        if (currentLoginInfo != null) {
            persistLoginInfo("LOGIN_INFO2", currentLoginInfo.toString(), callback);
        }
    }

    /**
     * Only starts when nobody is logged in. The load runs through AsyncRequest, and the session is
     * set only if a record was found. The callback runs in both cases, and the return value only
     * says whether the load was started.
     */
    public static boolean restoreLoginInfo(final LoginDoneCallback callback) {
        if (!isLoggedIn()) {
            AsyncRequest.send(0, null, new ResponseListener() {

                @Override
                public Object parse(int type, Object connectInfo) {
                    return loadLoginInfoFromStore();
                }

                @Override
                public void onResult(Object response) {
                    LoginInfo info = (LoginInfo) response;
                    if (info != null) {
                        currentLoginInfo = info;
                    }
                    if (callback != null) callback.onDone();
                }
            });
            return true;
        }
        return false;
    }

    public static boolean isCydedexUserLoggedIn() {
        if (isLoggedIn()) {
            return currentLoginInfo.isCydedexUser();
        }
        return false;
    }

    public static LoginInfo getLoginInfo() {
        // These getters return null (or 0) whenever isLoggedIn is false, even if a stored record
        // exists.
        return isLoggedIn() ? currentLoginInfo : null;
    }

    public static UserInfo getUserInfo() {
        return isLoggedIn() ? currentLoginInfo.user : null;
    }

    public static String getUserId() {
        return isLoggedIn() ? currentLoginInfo.userId() : null;
    }

    public static String getEmail() {
        return isLoggedIn() ? currentLoginInfo.email() : null;
    }

    public static String getContactEmail() {
        return isLoggedIn() ? currentLoginInfo.contactEmail() : null;
    }

    public static int getContactStatus() {
        return isLoggedIn() ? currentLoginInfo.contactStatus() : 0;
    }

    public static String getPassword() {
        return isLoggedIn() ? currentLoginInfo.user.password : null;
    }

    /**
     * Stricter than the other getters: it needs a valid session, so an invalidated token reads as
     * null here.
     */
    public static String getTokenId() {
        return isSessionValid() ? currentLoginInfo.mTokenID : null;
    }

    public static String getTimeZoneVersion() {
        return isLoggedIn() ? currentLoginInfo.mTimeZoneVersion : null;
    }

    private static boolean requestSocialLogin(SocialUser user, boolean save, JsonCallback jsonCallback) {
        if (user == null) {
            return false;
        }
        // Keyed by the social user id. A call that finds a login already in flight for that id
        // just joins it, returns true, and sends nothing.
        String key = buildSocialKey(user);
        if (joinPendingLogin(key, jsonCallback)) {
            return true;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.socialLoginPath);
        request.addParam("login_type", user.getUserType().value());
        request.addParam("access_token", user.getAccessToken());
        request.addParam("user_id", user.getUserId());
        request.addParam("nick_name", user.getUserName());
        request.addParam("client_type", "0");
        request.addParam("photo_url", user.getUserIcon());
        request.addParam("gender", user.getUserGender());
        request.addParam("language", CydedexApp.getLanguageCode());
        request.addParam("platform", BrandConfig.PLATFORM);
        // The raw offset is converted from milliseconds to seconds without daylight saving.
        // Example: a UTC+8 zone gives 28800000 / 1000 = 28800.
        request.addParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
        // Gateway IP and MAC are added only below Android P and only while on Wi-Fi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && TextUtil.isWifiConnected(CydedexApp.currentContext()
)) {
            request.addParam("gateway_ip", TextUtil.getGatewayIp(CydedexApp.currentContext()
));
            request.addParam("gateway_mac", TextUtil.getGatewayMac(CydedexApp.currentContext()
));
        }
        // A saved token is sent only when the stored account has the same social key, so logging
        // in with a different account never reuses another account's token.
        String tokenId = findExistingToken(key, 2);
        if (!TextUtils.isEmpty(tokenId)) {
            request.addParam("tokenid", tokenId);
        }
        request.addParam("app_version", "5.0");
        request.addParam("app_info", getAppInfoJson());
        // The handler is registered before the request is sent, so calls made while the request is
        // in flight find it and join it.
        LoginResponseHandler handler = new LoginResponseHandler(key, save, user, jsonCallback);
        pendingLogins.put(key, handler);
        return HttpRequestManager.sendRequest(request, handler);
    }

    /**
     * 获取用户信息
     */
    public static boolean fetchProfile(final UserInfoCallback callback) {
        // Needs only isLoggedIn, but the token comes from getTokenId, which is null unless the
        // session is valid.
        if (!isLoggedIn()) return false;
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.getProfilePath);
        request.addParam("tokenid", getTokenId());
        return HttpRequestManager.sendRequest(request, new UserInfoHandler(callback));
    }

    private static String buildEmailKey(String email) {
        // Java string concatenation turns a null email into "email=null".
        return "email=" + email;
    }

    private static String buildPhoneKey(String region, String phone) {
        // Example: region "44" and phone "7000" give "phone=44-7000".
        return "phone=" + (region + "-" + phone);
    }

    private static String buildSocialKey(SocialUser social) {
        return "userid=" + social.getUserId();
    }

    /**
     * Forgets every in-flight login without cancelling it. Those replies still run their handlers,
     * and the next call for the same key sends a new request.
     */
    static public void clearLoginCache() {
        if (pendingLogins != null) {
            pendingLogins.clear();
        }
    }

    /**
     * Attaches the callback to a login already in progress for the same key.
     */
    private static boolean joinPendingLogin(String key, JsonCallback jsonCallback) {
        // Returns true even when jsonCallback is null, which addCallback ignores; the caller then
        // gets no notification but still sends nothing.
        if (pendingLogins.containsKey(key)) {
            LoginResponseHandler handler = pendingLogins.get(key);
            handler.addCallback(jsonCallback);
            return true;
        }
        return false;
    }

    /**
     * Returns the stored token if it belongs to the same account (0 email, 1 phone, 2 social).
     */
    private static String findExistingToken(String key, int type) {
        // Uses the in-memory session when logged in and otherwise reads the store. type must match
        // the builder that made key (0 email, 1 phone, 2 social); any other value returns null.
        String tokenId = null;
        LoginInfo info = isLoggedIn() ? currentLoginInfo : loadLoginInfoFromStore();
        if (info != null) {
            switch (type) {
                case 0:
                    if (buildEmailKey(info.email()).equals(key)) {
                        tokenId = info.mTokenID;
                    }
                    break;
                case 1:
                    if (buildPhoneKey(info.phoneRegion(), info.phoneNumber()).equals(key)) {
                        tokenId = info.mTokenID;
                    }
                    break;
                case 2:
                    // A stored record without social info never matches, so a social login after
                    // an email session sends no token.
                    if ((info.mSocialInfo != null) &&
                            buildSocialKey(info.mSocialInfo).equals(key)) {
                        tokenId = info.mTokenID;
                    }
                    break;
                default:
                    break;
            }
        }
        return tokenId;
    }

    private static void persistLoginInfo(final String key, final String content, final LoginDoneCallback callback) {
        if (content != null) {
            // A null content is ignored and the callback is not called. Otherwise the encrypt and
            // write happen in AsyncRequest's parse step, and the callback runs in onResult after
            // the write.
            AsyncRequest.send(0, content, new ResponseListener() {

                @Override
                public Object parse(int type, Object connectInfo) {
                    String encrypted = DigestCipher.encrypt((String) connectInfo);
                    FileCacheHelper.writeToFilesDir(key, encrypted, false);
                    return null;
                }

                @Override
                public void onResult(Object response) {
                    if (callback != null) callback.onDone();
                }
            });
        }
    }

    public interface UserInfoCallback {
        void onUserInfo(int result, UserInfo info);
    }

    /**
     * Also used to deliver a verify id, as VerifyIdHandler does, not only new tokens.
     */
    public interface NewTokenCallback {
        void onNewToken(int result, String newToken);
    }

    public interface ResultCallback {
        void onResult(int result);
    }

    public interface VerifyIdCallback {
        void onVerifyId(int result, String verifyId);
    }

    public interface StatusCallback {
        void onStatus(int result, int status);
    }

    public interface JsonCallback {
        void onJsonResult(int result, JSONObject info);
    }

    private static LoginInfo loadLoginInfoFromStore() {
        return readLoginInfo("LOGIN_INFO2");
    }

    private static LoginInfo readLoginInfo(String key) {
        // A missing or empty file gives null. Otherwise the text is decrypted and parsed into a
        // LoginInfo.
        String infoString = FileCacheHelper.readFromFilesDir(key);
        return !TextUtils.isEmpty(infoString) ?
                LoginInfo.createFromString(DigestCipher.decrypt(infoString)) :
                null;
    }

    /**
     * Unlike getLoginInfo, there is no isLoggedIn check, so it can return a stored record with an
     * empty user id. The loaded record is cached as the current session.
     */
    public static LoginInfo getOrLoadLoginInfo() {
        if (currentLoginInfo == null) {
            currentLoginInfo = loadLoginInfoFromStore();
        }
        return currentLoginInfo;
    }

    public static boolean clearStoredLoginInfo() {
        // The old-platform store is cleared first. The return value is only the result of deleting
        // "LOGIN_INFO2".
        OldPlatformUserManager.clearStoredLoginInfo();
        return FileCacheHelper.deleteFromFilesDir("LOGIN_INFO2");
    }


    /**
     * 获取用户场景模式列表
     */
    public static boolean fetchSceneModes(final HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.modeListPath);
            request.addParam("tokenid", getTokenId());
            return HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
                @Override
                public void onHttpResult(int result, JSONObject response) {
                    // On success the "data" array is cached as a JSON string in UserPrefs. The
                    // caller's callback gets the raw reply for any result.
                    if (ErrorCodes.isSuccessCode(result)) {
                        try {
                            UserPrefs.putString("key_scene_mode_list", response.getJSONArray("data").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (callback != null) callback.onHttpResult(result, response);
                }
            });
        }
        return false;
    }

    public static boolean addSchedule(int mode, String start_time, String end_time, int repeat_day,
                                      HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.addSchedulePath);
            request.addParam("tokenid", getTokenId());
            request.addParam("mode", mode);
            request.addParam("start_time", start_time);
            // start_time is always sent, while end_time is left out when empty.
            if (!TextUtils.isEmpty(end_time)) {
                request.addParam("end_time", end_time);
            }
            request.addParam("repeat_day", repeat_day);
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }

    /**
     * 新增场景模式
     */
    public static boolean createMode(final String mode_name, final HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.createModePath);
            request.addParam("tokenid", getTokenId());
            request.addParam("mode_name", mode_name);
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }

    /**
     * 修改模式
     */
    public static boolean saveMode(int mode_type, String mode_name, String list, final HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.saveModePath);
            request.addParam("tokenid", getTokenId());
            request.addParam("mode_type", mode_type);
            // mode_type is always sent. The name and the list string are sent only when non-empty,
            // so an update can change either or both.
            if (!TextUtils.isEmpty(mode_name)) {
                request.addParam("mode_name", mode_name);
            }
            if (!TextUtils.isEmpty(list)) {
                request.addParam("list", list);
            }
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }

    public static boolean updateSchedule(int mode, String start_time, String end_time, int repeat_day, int id,
                                         HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.updateSchedulePath);
            request.addParam("tokenid", getTokenId());
            request.addParam("mode", mode);
            // Both times are optional here, unlike addSchedule, where start_time is always sent.
            // repeat_day and id are always sent.
            if (!TextUtils.isEmpty(start_time)) {
                request.addParam("start_time", start_time);
            }
            if (!TextUtils.isEmpty(end_time)) {
                request.addParam("end_time", end_time);
            }
            request.addParam("repeat_day", repeat_day);
            request.addParam("id", id);
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }

    public static boolean fetchSchedules(int mode, final ParcelableListCallback<ScheduleInfo> callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.getSchedulesPath);
            request.addParam("tokenid", getTokenId());
            // -1 leaves the mode filter out of the request. The reply is parsed into ScheduleInfo
            // items by ParcelableListResultHandler.
            if (-1 != mode) {
                request.addParam("mode", mode);
            }
            return HttpRequestManager.sendRequest(request, new ParcelableListResultHandler<>(ScheduleInfo.class, callback));
        }
        return false;
    }

    public static boolean deleteItems(String id, final HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.deleteSchedulesPath);
            request.addParam("tokenid", getTokenId());
            // The id string is forwarded as-is under "ids".
            request.addParam("ids", id);
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }


    public static boolean getAccessInfo(final HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.accessInfoPath);
            request.addParam("tokenid", getTokenId());
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }


    /**
     * 获取场景模式
     */
    public static boolean fetchModes(final ParcelableListCallback<ModeInfo> callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.modeListPath);
            request.addParam("tokenid", getTokenId());
            // Same path as fetchSceneModes, but the reply is parsed into ModeInfo items and
            // nothing is cached in UserPrefs.
            return HttpRequestManager.sendRequest(request, new ParcelableListResultHandler<>(ModeInfo.class, callback));
        }
        return false;
    }

    public static boolean fetchModeSchedules(int mode_type, final HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.modeSchedulesPath);
            request.addParam("tokenid", getTokenId());
            request.addParam("mode_type", mode_type);
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }

    /**
     * 登录时附带的应用与系统信息
     */
    private static String getAppInfoJson() {
        // A JSONException leaves the fields added before it in place, so a partial object is still
        // returned. SYS_SDK uses the string form Build.VERSION.SDK.
        JSONObject json = new JSONObject();
        try {
            json.put("version_code", ResourceHelper.getPackageInfo().versionCode);
            json.put("version_name", ResourceHelper.getPackageInfo().versionName);
            json.put("MODEL", Build.MODEL);
            json.put("SYS_SDK", Build.VERSION.SDK);
            json.put("SYS_RELEASE", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 注册token
     */
    public static boolean registerDeviceToken(String tokenKey, HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.registerTokenPath);
            request.addParam("tokenid", getTokenId());
            request.addParam("device_token", tokenKey);
            request.addParam("platform", BrandConfig.TOKEN_PLATFORM);
            request.addParam("type", 1);
            // The installation id is sent as "uuid" on registration only; unregisterDeviceToken
            // leaves it out.
            request.addParam("uuid", InstallationId.getInstallationId(CydedexApp.currentContext()
));
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }

    /**
     * 注销token
     */
    public static boolean unregisterDeviceToken(String tokenKey, HttpRequestManager.ResultCallback callback) {
        if (isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.unregisterTokenPath);
            request.addParam("tokenid", getTokenId());
            request.addParam("device_token", tokenKey);
            request.addParam("platform", BrandConfig.TOKEN_PLATFORM);
            request.addParam("type", 1);
            return HttpRequestManager.sendRequest(request, callback);
        }
        return false;
    }

    public static boolean requestPhoneVerifyCode(String region_code, String phone,
                                                 int verify_type, int platform, HttpRequestManager.ResultCallback callback) {
        // There is no session or input check; every argument is forwarded as given, and the built
        // URL is logged before sending.
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.phoneVerifyCodePath);
        request.addParam("phone_region", region_code);
        request.addParam("phone_number", phone);
        request.addParam("verify_type", verify_type);
        request.addParam("platform", platform);
        request.addParam("language", CydedexApp.getLanguageCode());
        Logger.info("aaa", request.buildUrl());
        return HttpRequestManager.sendRequest(request, callback);
    }

    private static boolean loginWithInfo(LoginInfo info, boolean save, JsonCallback callback) {
        boolean success = false;
        // Null info returns false. For an account with an email or phone, the email is tried
        // first, then userName, then phone. The stored password is used as it is, with no second
        // hashing.
        if ((info != null) && info.isCydedexUser()) {
            String email = info.email();
            if (TextUtils.isEmpty(email)) {
                email = info.userName();
            }
            if (TextUtils.isEmpty(email)) {
                success = requestPhoneLogin(info.phoneRegion(), info.phoneNumber(), info.password(),
                        save, callback);
            } else {
                success = requestEmailLogin(email, info.password(), save, callback);
            }
        } else if ((info != null) && (info.mSocialInfo != null)) {
            // The social branch reports true whatever requestSocialLogin returns.
            requestSocialLogin(info.mSocialInfo, save, callback);
            success = true;
        }
        return success;
    }

    protected static boolean requestEmailLogin(String email, String password, boolean save,
                                               JsonCallback callback) {
        // The email login path is bound here, while requestLogin takes the path as a parameter.
        return requestLogin(HostConfig.usrLoginPath, email, password, save, callback);
    }

    protected static boolean requestLogin(String path, String email, String password, boolean save,
                                          JsonCallback callback) {
        boolean success = false;
        // Email and password must be non-empty, otherwise the method returns false and no callback
        // is called.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            String key = buildEmailKey(email);
            if (joinPendingLogin(key, callback)) {
                return true;
            }
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, path);
            // The "username" field carries whatever loginWithInfo or loginByEmail passed, which
            // can be a user name instead of an email.
            request.addParam("username", email);
            request.addParam("password", password);
            request.addParam("clienttype", "0");
            request.addParam("language", CydedexApp.getLanguageCode());
            request.addParam("platform", BrandConfig.PLATFORM);
            request.addParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && TextUtil.isWifiConnected(CydedexApp.currentContext()
)) {
                request.addParam("gateway_ip", TextUtil.getGatewayIp(CydedexApp.currentContext()
));
                request.addParam("gateway_mac", TextUtil.getGatewayMac(CydedexApp.currentContext()
));
            }
            // Type 0 matches the email key built above, so a saved token is only reused for the
            // same address.
            String tokenId = findExistingToken(key, 0);
            if (!TextUtils.isEmpty(tokenId)) {
                request.addParam("tokenid", tokenId);
            }
            request.addParam("app_version", "5.0");
            request.addParam("app_info", getAppInfoJson());
            LoginResponseHandler handler = new LoginResponseHandler(key, save, callback);
            pendingLogins.put(key, handler);
            success = HttpRequestManager.sendRequest(request, handler);
        }
        return success;
    }

    private static boolean requestPhoneLogin(String regionCode, String phone, String password,
                                             boolean save, JsonCallback callback) {
        // Region, number and password must all be non-empty. The password is expected already
        // hashed, as supplied by loginWithPhone or from the stored record.
        if (!TextUtils.isEmpty(regionCode) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
            String key = buildPhoneKey(regionCode, phone);
            if (joinPendingLogin(key, callback)) {
                return true;
            }
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.phoneLoginPath);
            request.addParam("phone_region", regionCode);
            request.addParam("phone_num", phone);
            request.addParam("password", password);
            request.addParam("clienttype", "0");
            request.addParam("language", CydedexApp.getLanguageCode());
            request.addParam("platform", BrandConfig.PLATFORM);
            request.addParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && TextUtil.isWifiConnected(CydedexApp.currentContext()
)) {
                request.addParam("gateway_ip", TextUtil.getGatewayIp(CydedexApp.currentContext()
));
                request.addParam("gateway_mac", TextUtil.getGatewayMac(CydedexApp.currentContext()
));
            }
            // Type 1 compares the stored region and number through buildPhoneKey against this key
            // before reusing the saved token.
            String tokenId = findExistingToken(key, 1);
            if (!TextUtils.isEmpty(tokenId)) {
                request.addParam("tokenid", tokenId);
            }
            request.addParam("app_version", "5.0");
            request.addParam("app_info", getAppInfoJson());
            // The handler is registered before sending, so parallel calls for the same phone key
            // join this request instead of sending their own.
            LoginResponseHandler handler = new LoginResponseHandler(key, save, callback);
            pendingLogins.put(key, handler);
            return HttpRequestManager.sendRequest(request, handler);
        }
        return false;
    }


}

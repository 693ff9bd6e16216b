/*
 * Manages the old platform login session: email, phone and social logins send an HTTP request
 * whose PendingLogin handler stores the returned LoginInfo in the static mOldPlatformLoginInfo,
 * marks its token valid, writes it encrypted to a file and broadcasts a login action. Concurrent
 * logins for the same account key share one request, and later callbacks are queued on the
 * in-flight PendingLogin held in mLoginingMap. Auto and refresh logins replay a saved LoginInfo
 * through the same paths and send a saved token back when the account key matches. Logout deletes
 * the stored file, posts the token to the logout path and clears the in-memory state once the
 * server answers.
 */
package com.cydedex.engine.oldplatform;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.AsyncRequest;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.ResponseListener;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 旧平台帐号操作。提供登录、自动登录、token刷新等功能。储存登录后的用户信息。
 */
public class OldPlatformUserManager {
    /**
     * Current session shared by every method here; it is replaced on each successful login, lazily
     * filled by getLoginInfo or fetchLoginInfo, and set to null after a logout response.
     */
    private static LoginInfo mOldPlatformLoginInfo = null;
    /**
     * In-flight logins keyed by emailKey, phoneKey or socialKey; an entry exists from request send
     * until its PendingLogin receives the HTTP result.
     */
    private static final HashMap<String, PendingLogin> mLoginingMap = new HashMap<String, PendingLogin>();

    /**
     * True only when an in-memory LoginInfo exists with a non-empty user id; a LoginInfo that
     * failed to parse a user id counts as no user.
     */
    public static boolean hasUser() {
        return mOldPlatformLoginInfo != null && !TextUtils.isEmpty(mOldPlatformLoginInfo.userId());
    }

    /**
     * Requires a user, the valid flag set by PendingLogin, and a non-empty token; logout clears
     * both the flag and the token.
     */
    public static boolean isTokenValid() {
        return hasUser() && mOldPlatformLoginInfo.mIsTokenValid && !TextUtils.isEmpty(mOldPlatformLoginInfo.mTokenID);
    }

    public interface LoginResultCallback {
        void onResult(int result);
    }
    
    public interface LoginInfoCallback {
        void onDone();
    }

    /**
     * 邮箱登录
     * Login with the email and password.
     * On success, the login info will be persisted.
     */
    public static boolean loginWithEmail(String email, String pw, LoginResultCallback callback) {
        // The plain password is digested here, so loginByEmail and the stored LoginInfo only ever
        // carry the encrypted form.
        String encryptPassword = DigestCipher.encryptPassword(pw);
        return loginByEmail(email, encryptPassword, true, callback);
    }

    /**
     * 手机登录
     * Login with the phone number and password.
     * On success, the login info will be persisted.
     */
    public static boolean loginWithPhone(String phoneRegion, String userPhone, String pw, LoginResultCallback callback) {
        String encryptPassword = DigestCipher.encryptPassword(pw);
        // Same digest as the email path before delegating; a blank region or number makes
        // loginByPhone return false without a request.
        return loginByPhone(phoneRegion, userPhone, encryptPassword, true, callback);
    }

    /**
     * 旧平台自动登录
     * @param callback
     *              回调
     *              The result callback.
     * @return boolean 发送自动登录结果
     *                  The result of sending the auto login.
     */
    public static boolean autoLogin(LoginResultCallback callback) {
        Logger.debug("----reqAutoLogin--OldPlatformUserManager--");

        boolean result = false;
        try {
            // getLoginInfo may populate mOldPlatformLoginInfo from AccountManager2 as a side
            // effect when nothing is in memory yet.
            LoginInfo loginInfo = getLoginInfo();
            // The saved password is passed as it is, without another encryptPassword step; the
            // callback fires later from PendingLogin, not from here.
            result = loginWithInfo(loginInfo, true, callback);
        } catch (Exception e) {
            Logger.debug("Auto login old platform error.");
        }
        return result;
    }

    public static boolean refreshLogin(LoginResultCallback callback) {
        boolean result = false;
        // Without an in-memory user there is nothing to replay, so false is returned and the
        // callback is never called.
        if (hasUser()) {
            // Passes false for updateLastLogin, whereas autoLogin and the explicit logins pass
            // true.
            result = loginWithInfo(mOldPlatformLoginInfo, false, callback);
        }
        return result;
    }

    /**
     *  @param callback 回调
     *  @return boolean
     */
    public static boolean logout(final LoginResultCallback callback) {
        // The stored file is deleted before the network call, so a later autoLogin cannot replay
        // these credentials even if logout fails.
        clearStoredLoginInfo();

        // When nothing is in memory no request is sent and the callback is never invoked, yet the
        // method still returns true.
        if (mOldPlatformLoginInfo != null) {
            if (!isCydedexUserLoggedIn()) {
            }
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_OLD_APP, HostConfig.logoutPath);
            request.addParam("tokenid", mOldPlatformLoginInfo.mTokenID);

            HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
                @Override
                public void onHttpResult(int result, JSONObject obj_result) {
                    // The callback receives the raw result code, and the local state below is
                    // cleared whether the server reported success or failure.
                    if (callback != null) {
                        callback.onResult(result);
                    }

                    if (mOldPlatformLoginInfo != null) {
                        mOldPlatformLoginInfo.mTokenID = "";
                        mOldPlatformLoginInfo.mIsTokenValid = false;
                        // Blanking the token and password first keeps any other holder of this
                        // LoginInfo object from reusing them after the field is nulled.
                        mOldPlatformLoginInfo.user.password = "";
                    }
                    // 旧平台登出消息
                    CydedexApp.getInstance().sendBroadcast(new Intent(BrandConfig.oldLogoutSuccessAction));
                    mOldPlatformLoginInfo = null;
                }
            });
        }

        return true;
    }

    public static void saveLoginInfo(LoginInfoCallback callback) {
        // With no in-memory session storeLoginInfo does nothing and the callback is not called.
        storeLoginInfo("LOGIN_INFO_OLD_PLATFORM", mOldPlatformLoginInfo, callback);
    }

    /**
     * 获取或加载旧平台上一次的登录数据
     * Get or load old platform last login data.
     */
    public static boolean fetchLoginInfo(final LoginInfoCallback callback) {
        boolean isDone = false;
        // Loading is skipped when a user is already in memory; in that case false is returned and
        // the callback is not invoked.
        if (!hasUser()) {
            AsyncRequest.send(0, null, new ResponseListener() {
                @Override
                public Object parse(int operation, Object jsonText) {
                    // parse runs the file read and decryption inside AsyncRequest, and its return
                    // value is what onResult receives.
                    return loadLoginInfo(operation, jsonText);
                }

                @Override
                public void onResult(Object jsonInfo) {
                    LoginInfo loginInfo = (LoginInfo) jsonInfo;
                    // A missing or empty file yields null, which leaves the current field
                    // untouched; the callback still fires so callers are not left waiting.
                    if (loginInfo != null) {
                        mOldPlatformLoginInfo = loginInfo;
                    }

                    if (callback != null) {
                        callback.onDone();
                    }
                }

                public LoginInfo loadLoginInfo(int operation, Object jsonText) {
                    return loadStoredLoginInfo();
                }
            });
            isDone = true;
        }
        return isDone;
    }

    /**
     * 当前是否是Meshare用户。
     * Tells whether the account joins the cydedex.
     * @return true, 代表用户属于meshare用户。
     * Returns true if the account exists in cydedex platform
     */
    public static boolean isCydedexUserLoggedIn() {
        // Returns false when no user is loaded instead of calling into a null LoginInfo.
        return hasUser()? mOldPlatformLoginInfo.isCydedexUser() : false;
    }

    /**
     * 返回当前用户的token。
     * Get the accessible token of the login info.
     * @return String, 当前可用的token。
     * The current accessible token. Null if the token has expired or doesn't exist.
     */
    public static String getTokenId() {
        // Callers get null, not an empty string, when there is no user, the flag is false or the
        // token is blank.
        return isTokenValid()? mOldPlatformLoginInfo.mTokenID : null;
    }

    private static boolean loginWithInfo(LoginInfo loginInfo, boolean autoLogin, LoginResultCallback callback) {
        boolean result = false;
        // Cydedex accounts replay credentials; anything else is tried as a social login, and a
        // null loginInfo yields false.
        if (loginInfo != null && loginInfo.isCydedexUser()) {
            String email = loginInfo.email();
            if (TextUtils.isEmpty(email)) {
                // The user name stands in for an empty email, e.g. email "" and userName "abc"
                // sends a login with username "abc"; only when both are empty is the phone path
                // used.
                email = loginInfo.userName();
            }
            if (TextUtils.isEmpty(email)) {
                result = loginByPhone(loginInfo.phoneRegion(), loginInfo.phoneNumber(), loginInfo.password(), autoLogin, callback);
            } else {
                result = loginByEmail(email, loginInfo.password(), autoLogin, callback);
            }
        } else if (loginInfo != null && loginInfo.mSocialInfo != null) {
            loginBySocial(loginInfo.mSocialInfo, autoLogin, callback);
            // Reported as true even if the social request could not be sent.
            result = true;
        }
        return result;
    }

    protected static boolean loginByEmail(String username, String password, boolean updateLastLogin, LoginResultCallback callback) {
        // All credential logins that use an account name go through doLogin with the user login
        // path.
        return doLogin(HostConfig.usrLoginPath, username, password, updateLastLogin, callback);
    }

    protected static boolean doLogin(String path, String account, String password, boolean updateLastLogin, LoginResultCallback callback) {
        boolean result = false;
        // An empty account or password sends nothing and returns false; the callback is not called
        // in that case.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            // The key is always built with emailKey, even when the account came from the user
            // name, so findExistingToken only matches a saved email.
            String loginKey = emailKey(account);
            // A login for the same key already waiting just gains another callback and reports
            // true without a second request.
            if (attachPendingCallback(loginKey, callback)) {
                result = true;
            } else {
                HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_OLD_APP, path);
                request.addParam("username", account);
                request.addParam("password", password);
                request.addParam("clienttype", "0");
                request.addParam("language", CydedexApp.getLanguageCode());
                request.addParam("platform", BrandConfig.chatPlatformId);
                // getRawOffset is in milliseconds and ignores daylight saving, so a UTC+8 zone
                // sends 28800000 / 1000 = 28800.
                request.addParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
                // Gateway IP and MAC are added only below API level 28 and only while connected to
                // Wi-Fi.
                if (Build.VERSION.SDK_INT < 28 && TextUtil.isWifiConnected(CydedexApp.currentContext())) {
                    request.addParam("gateway_ip", TextUtil.getGatewayIp(CydedexApp.currentContext()));
                    request.addParam("gateway_mac", TextUtil.getGatewayMac(CydedexApp.currentContext()));
                }
                // Type 0 selects the email comparison in findExistingToken; a matching saved
                // session sends its old token with the request.
                String tokenid = findExistingToken(loginKey, 0);
                if (!TextUtils.isEmpty(tokenid)) {
                    request.addParam("tokenid", tokenid);
                }
                request.addParam("app_version", "5.0");

                PendingLogin httpCallback = new PendingLogin(loginKey, updateLastLogin, callback);
                // The entry must be in the map before sending so that a repeat call during the
                // request attaches instead of sending again.
                mLoginingMap.put(loginKey, httpCallback);
                result = HttpRequestManager.sendRequest(request, httpCallback);
            }
        }
        return result;
    }


    private static boolean loginByPhone(String phoneRegion, String userPhone, String password, boolean updateLastLogin, LoginResultCallback callback) {
        // Starts as true so that attaching to a waiting phone login reports success; unlike
        // doLogin an empty password is not rejected here.
        boolean result = true;
        if (TextUtils.isEmpty(phoneRegion) || TextUtils.isEmpty(userPhone)) {
            result = false;
        } else {
            // For region "86" and number "12345" the key is "phone=86-12345".
            String loginKey = phoneKey(phoneRegion, userPhone);
            if (attachPendingCallback(loginKey, callback)) {
                // 之前已有login操作在等待
            } else {
                HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_OLD_APP, HostConfig.phoneLoginPath);
                request.addParam("phone_region", phoneRegion);
                request.addParam("phone_num", userPhone);
                request.addParam("password", password);
                request.addParam("clienttype", "0");
                request.addParam("language", CydedexApp.getLanguageCode());
                request.addParam("platform", BrandConfig.chatPlatformId);
                request.addParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
                if (Build.VERSION.SDK_INT < 28 && TextUtil.isWifiConnected(CydedexApp.currentContext())) {
                    request.addParam("gateway_ip", TextUtil.getGatewayIp(CydedexApp.currentContext()));
                    request.addParam("gateway_mac", TextUtil.getGatewayMac(CydedexApp.currentContext()));
                }
                // Type 1 compares the saved phone region and number against this key.
                String tokenid = findExistingToken(loginKey, 1);
                if (!TextUtils.isEmpty(tokenid)) {
                    request.addParam("tokenid", tokenid);
                }
                request.addParam("app_version", "5.0");

                PendingLogin httpCallback = new PendingLogin(loginKey, updateLastLogin, callback);
                mLoginingMap.put(loginKey, httpCallback);
                result = HttpRequestManager.sendRequest(request, httpCallback);
            }
        }
        return result;
    }

    private static boolean loginBySocial(SocialUser socialUser, boolean updateLastLogin, LoginResultCallback callback) {
        boolean result = false;
        // A null social user sends nothing and returns false.
        if (socialUser == null) {
        } else {
            String loginKey = socialKey(socialUser);
            if (attachPendingCallback(loginKey, callback)) {
                result = true;
            } else {
                HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_OLD_APP, HostConfig.otherLoginPath);
                // The social login sends the provider's access token and profile fields instead of
                // a password.
                request.addParam("login_type", socialUser.getUserType().value());
                request.addParam("access_token", socialUser.getAccessToken());
                request.addParam("user_id", socialUser.getUserId());
                request.addParam("nick_name", socialUser.getUserName());
                request.addParam("client_type", "0");
                request.addParam("photo_url", socialUser.getUserIcon());
                request.addParam("gender", socialUser.getUserGender());
                request.addParam("language", CydedexApp.getLanguageCode());
                request.addParam("platform", BrandConfig.chatPlatformId);
                request.addParam("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
                if (Build.VERSION.SDK_INT < 28 && TextUtil.isWifiConnected(CydedexApp.currentContext())) {
                    request.addParam("gateway_ip", TextUtil.getGatewayIp(CydedexApp.currentContext()));
                    request.addParam("gateway_mac", TextUtil.getGatewayMac(CydedexApp.currentContext()));
                }
                // Type 2 compares by social user id only, and only when the saved session has
                // social info.
                String tokenid = findExistingToken(loginKey, 2);
                if (!TextUtils.isEmpty(tokenid)) {
                    request.addParam("tokenid", tokenid);
                }
                request.addParam("app_version", "5.0");

                // The SocialUser is kept on the handler so the LoginInfo built from the response
                // carries it for later replays.
                PendingLogin httpCallback = new PendingLogin(loginKey, updateLastLogin, socialUser, callback);
                mLoginingMap.put(loginKey, httpCallback);
                result = HttpRequestManager.sendRequest(request, httpCallback);
            }
        }
        return result;
    }

    private static String emailKey(String email) {
        return "email=" + email;
    }

    private static String phoneKey(String region, String number) {
        return "phone=" + region + "-" + number;
    }

    private static String socialKey(SocialUser socialUser) {
        return "userid=" + socialUser.getUserId();
    }

    private static boolean attachPendingCallback(String loginKey, LoginResultCallback callback) {
        boolean attched = false;
        if (mLoginingMap.containsKey(loginKey)) {
            mLoginingMap.get(loginKey).addCallback(callback);
            attched = true;
        }
        return attched;
    }

    /**
     * Returns the saved token only when the last login's key, rebuilt for the given type (0 email,
     * 1 phone, 2 social), equals loginKey; otherwise null, so no tokenid is sent.
     */
    private static String findExistingToken(String loginKey, int loginType) {
        String tokenid = null;
        LoginInfo lastLoginInfo = getLoginInfo();
        if (lastLoginInfo != null) {
            switch (loginType) {
                case 0: {
                    if (emailKey(lastLoginInfo.email()).equals(loginKey)) {
                        tokenid = lastLoginInfo.mTokenID;
                    }
                }
                break;
                case 1: {
                    if (phoneKey(lastLoginInfo.phoneRegion(), lastLoginInfo.phoneNumber()).equals(loginKey)) {
                        tokenid = lastLoginInfo.mTokenID;
                    }
                }
                break;
                case 2: {
                    if (lastLoginInfo.mSocialInfo != null && socialKey(lastLoginInfo.mSocialInfo).equals(loginKey)) {
                        tokenid = lastLoginInfo.mTokenID;
                    }
                }
                break;
            }
        }
        return tokenid;
    }


    private static void storeLoginInfo(final String cacheKey, LoginInfo loginInfo, final LoginInfoCallback callback) {
        if (loginInfo != null) {
            // toString serializes the LoginInfo on the calling thread, so later changes to the
            // object are not in this write.
            AsyncRequest.send(0, loginInfo.toString(), new ResponseListener() {
                @Override
                public Object parse(int code, Object value) {
                    // Encryption and the file write run in parse, off the result path. The
                    // callback fires from onResult once the write is done.
                    String encrypted = DigestCipher.encrypt((String) value);
                    FileCacheHelper.writeToFilesDir(cacheKey, encrypted, false);
                    return null;
                } /* parse(). */

                @Override
                public void onResult(Object obj) {
                    if (callback != null) {
                        callback.onDone();
                    }
                } /* onResult(). */
            }); /* AsyncRequest.send(). */
        } /* if (). */
    }

    private static LoginInfo loadStoredLoginInfo() {
        return readLoginInfo("LOGIN_INFO_OLD_PLATFORM");
    }

    private static LoginInfo readLoginInfo(String key) {
        String text = FileCacheHelper.readFromFilesDir(key);
        // A missing or empty file returns null without decrypting; otherwise the text is decrypted
        // and parsed back into a LoginInfo.
        return !TextUtils.isEmpty(text) ? LoginInfo.createFromString(DigestCipher.decrypt(text)) : null;
    }


    public static LoginInfo getLoginInfo() {
        if (mOldPlatformLoginInfo == null) {
            // The loaded value is cached in the shared field, so later hasUser and token checks
            // use it as well.
            mOldPlatformLoginInfo = AccountManager2.getOrLoadLoginInfo();
        }
        return mOldPlatformLoginInfo;
    }

    public static boolean clearStoredLoginInfo() {
        Logger.traceCall();
        // Returns the delete result, so false can mean the file was already gone.
        return FileCacheHelper.deleteFromFilesDir("LOGIN_INFO_OLD_PLATFORM");
    }

    /**
     * Handles one login request and fans its single result out to the first caller and every
     * caller that attached while it was pending.
     */
    static class PendingLogin implements HttpRequestManager.ResultCallback {
        final String loginKey;
        final boolean keepLogin;
        final SocialUser socialUser; // 第三方登录信息
        /**
         * Callback of the caller that started the request; may be null.
         */
        LoginResultCallback callback = null;

        /**
         * Created only when a second non-null callback attaches, so it stays null for a single
         * caller.
         */
        ArrayList<LoginResultCallback> pendingCallbacks = null;

        public PendingLogin(String loginKey, boolean keepLogin, LoginResultCallback callback) {
            this(loginKey, keepLogin, null, callback);
        }

        public PendingLogin(String loginKey, boolean keepLogin, SocialUser socialUser, LoginResultCallback callback) {
            this.loginKey = loginKey;
            this.keepLogin = keepLogin;
            this.socialUser = socialUser;
            this.callback = callback;
        }

        public void addCallback(LoginResultCallback cb) {
            // Null callbacks are dropped here, so the loop in onHttpResult needs no null check.
            if (cb != null) {
                if (pendingCallbacks == null) {
                    pendingCallbacks = new ArrayList<LoginResultCallback>();
                }
                pendingCallbacks.add(cb);
            }
        }

        @Override
        public void onHttpResult(int result, JSONObject obj) {
            try {
                // Removing the key first lets a later login for the same account send a fresh
                // request, even if handling below fails.
                mLoginingMap.remove(loginKey);
                if (ErrorCodes.isSuccessCode(result)) {
                    try{
                    // socialUser is null for email and phone logins; the response JSON then fills
                    // the user fields.
                    mOldPlatformLoginInfo = new LoginInfo(socialUser);
                    mOldPlatformLoginInfo.fromJsonObj(obj);
                    }catch (Exception e){
                    	e.printStackTrace();
                    }finally{//避免错误，导致登录信息没有保存成功
                    // 旧平台登录消息
                    mOldPlatformLoginInfo.mIsTokenValid = true;
                    Logger.debug("mOldPlatformLoginInfo = " + mOldPlatformLoginInfo.userId());
                    saveLoginInfo(null);
                    CydedexApp.getInstance().sendBroadcast(new Intent(BrandConfig.oldLoginSuccessAction));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                // The outer finally runs even after the catch returns, so every waiting caller
                // always receives the same result code, the first caller before those that
                // attached later.
                if (callback != null) {
                    callback.onResult(result);
                }
                if (pendingCallbacks != null) {
                    for (LoginResultCallback cb : pendingCallbacks) {
                        cb.onResult(result);
                    }
                }
            }
        }
    }

}

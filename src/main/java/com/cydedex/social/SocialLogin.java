/*
 * Drives a login through ShareSDK for Facebook or Google+, fills one SocialUser and reports an
 * integer result plus an argument to a ResultListener. Facebook goes straight to a user-info
 * request. For Google+, a call to login with no stored account only reports whether Google Play
 * services are available. Once onGoogleAccountSelected stores an account, login fetches an OAuth
 * token on a background thread and then requests user info. Every platform callback and token
 * outcome is posted through the inherited Handler, so handleAction maps token/action pairs to
 * listener codes on the handler's thread: 0 with the SocialUser on success, negative codes
 * otherwise.
 */
package com.cydedex.social;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.io.IOException;
import java.util.HashMap;

/**
 * Login with social platform(sdk) authentication.
 */
public class SocialLogin extends SocialPlatformHandler
{
    /**
     * Listen to the success or failure of the login
     */
    public interface ResultListener
    {
        /**
         * Callback of the login result.
         * @param result
         *          0 on success, otherwise an error code
         * @param arg
         *          The logged in {@link SocialUser} on success, otherwise
         *          extra information about the error
         */
        void onResult(int result, Object arg);
    }

    /**
     * One user object per login instance; it gathers the Google account, access token and profile
     * fields across the whole flow and is the object handed to the listener on success.
     */
    private SocialUser user = null;
    /**
     * May be null from construction or after clearListener; every callback site checks it, so
     * results are then dropped without notice.
     */
    private ResultListener listener = null;

    /**
     * The super constructor picks the ShareSDK platform and throws IllegalArgumentException for
     * any type other than FACEBOOK or GOOGLEPLUS, so a constructed instance has one of those two
     * types.
     */
    public SocialLogin(SocialPlatform type, ResultListener l)
    {
        super(type);
        listener = l;
        if (user == null) {
            user = new SocialUser(type);
        }
    }

    /**
     * Callback after the selected google account; saves it and starts to login.
     */
    public void onGoogleAccountSelected(String account)
    {
        Logger.debug("googleUser = " + account);
        // Storing before login matters: login branches on whether the stored account is empty, so
        // for Google+ this call takes the token path.
        saveGoogleAccount(account);
        login();
    }

    /**
     * Save the google account when logging in with google plus.
     */
    public void saveGoogleAccount(String account)
    {
        // For Facebook the account is ignored, and login goes straight to the user-info request.
        if (type == SocialPlatform.GOOGLEPLUS) {
            user.setGoogleAccount(account);
        }
    }

    /**
     * Start to login.
     */
    public void login()
    {
        Logger.trace();
        // Google+ runs in two rounds: a call with no stored account only reports Play services
        // availability, and a call after an account is stored fetches the token.
        if (type == SocialPlatform.GOOGLEPLUS) {
            if (TextUtils.isEmpty(user.getGoogleAccount())) {
                checkGooglePlayServices();
            }
            else {
                fetchGoogleToken();
            }
        }
        else if (type == SocialPlatform.FACEBOOK) {
            requestUserInfo();
        }
        else {
            if (listener != null) {
                listener.onResult(-65283, null);
            }
        }
    }

    /**
     * To clear listening to the results of event.
     */
    public void clearListener()
    {
        listener = null;
    }

    /**
     * Request the user info from the platform.
     */
    private void requestUserInfo()
    {
        platform.setPlatformActionListener(this);
        platform.SSOSetting(false);
        // Registering this object as listener routes the platform's answer into onComplete,
        // onError or onCancel, which post it back through the handler.
        platform.showUser(null);
    }

    /**
     * Check if support google play services.
     */
    private void checkGooglePlayServices()
    {
        Logger.trace();
        // With no listener the check is skipped entirely, since its only output is the callback.
        if (listener != null) {
            // the listener gets -65285 when the services are available, else -65284
            int result = -65284;
            int errCode = -1;
            // An exception leaves errCode at -1 and result at -65284; the finally block still
            // reports, so a set listener hears exactly once, with errCode boxed as an Integer
            // argument.
            try {
                Context context = CydedexApp.currentContext();
                errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (errCode == ConnectionResult.SUCCESS) {
                    result = -65285;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                Logger.debug("errCode = " + errCode + " -- result = " + result);
                listener.onResult(result, errCode);
            }
        }
    }

    /**
     * Get google plus access token.
     */
    private void fetchGoogleToken()
    {
        Logger.trace();
        // GoogleAuthUtil.getToken blocks on network I/O, so it runs on a new thread; outcomes are
        // posted to the handler instead of calling the listener from this thread.
        new Thread(new Runnable() {

            @Override
            public void run()
            {
                try {
                    Context context = CydedexApp.currentContext();
                    String token = GoogleAuthUtil.getToken(context, user.getGoogleAccount(), "oauth2:https://www.googleapis.com/auth/plus.me");
                    Logger.debug("token fetched");
                    user.setAccessToken(token);
                    postResult(ACCESSTOKEN_FOR_GOOGLE, ACTION_ACCESSTOKEN_OK, null);
                }
                catch (UserRecoverableAuthException e) {
                    e.printStackTrace();
                    postResult(ACCESSTOKEN_FOR_GOOGLE, ACTION_TOKEN_RECOVERABLE, e.getIntent());
                }
                catch (GoogleAuthException e) {
                    e.printStackTrace();
                    postResult(ACCESSTOKEN_FOR_GOOGLE, ACTION_TOKEN_ERROR, e);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    postResult(ACCESSTOKEN_FOR_GOOGLE, ACTION_TOKEN_IOERROR, e);
                }
            }
        }).start();
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res)
    {
        // Replaces the base version: only user-info completions are posted, so completions for any
        // other action produce no message.
        if (action == Platform.ACTION_USER_INFOR) {
            // fetch user info
            PlatformDb platDB = platform.getDb();
            String token = platDB.getToken();
            // An empty platform token does not overwrite one already stored, such as the Google
            // token set by fetchGoogleToken.
            if (!TextUtils.isEmpty(token)) {
                user.setAccessToken(token);
            }
            user.setUserId(platDB.getUserId());
            user.setUserName(platDB.getUserName());
            user.setUserIcon(platDB.getUserIcon());
            // A missing id, name or icon is posted as OPERATION_ERROR with null data, which
            // handleAction turns into -65281.
            if (TextUtils.isEmpty(user.getUserId()) || TextUtils.isEmpty(user.getUserName()) || TextUtils.isEmpty(user.getUserIcon())) {
                postResult(OPERATION_ERROR, action, null);
            }
            else {
                // Empty maps to GENDER_HARDSAY, "m" to GENDER_MALE, "f" to GENDER_FEMALE; any
                // other value, say "x", leaves the current gender, which starts as GENDER_HARDSAY.
                String sex = platDB.getUserGender();
                if (TextUtils.isEmpty(sex)) {
                    user.setUserGender(SocialUser.GENDER_HARDSAY);
                }
                else if (sex.equals("m")) {
                    user.setUserGender(SocialUser.GENDER_MALE);
                }
                else if (sex.equals("f")) {
                    user.setUserGender(SocialUser.GENDER_FEMALE);
                }
                // process ok
                postResult(OPERATION_COMPLETE, action, user);
            }
        }
    }

    @Override
    protected void handleAction(int token, int action, Object data)
    {
        Logger.debug("token = " + token + " -- action = " + action);
        // Platform callbacks (tokens 0 to 2) reach the listener only for the user-info or
        // authorizing action, mapping complete, error and cancel to 0, -65281 and -65282 with the
        // data passed through unchanged.
        switch(token) {
        case OPERATION_COMPLETE:
            if (listener != null && (action == ACTION_USERINFO_OK || action == Platform.ACTION_AUTHORIZING)) {
                listener.onResult(0, data);
            }
            break;
        case OPERATION_ERROR:
            if (listener != null && (action == ACTION_USERINFO_OK || action == Platform.ACTION_AUTHORIZING)) {
                listener.onResult(-65281, data);
            }
            break;
        case OPERATION_CANCEL:
            if (listener != null && (action == ACTION_USERINFO_OK || action == Platform.ACTION_AUTHORIZING)) {
                listener.onResult(-65282, data);
            }
            break;
        // On token success requestUserInfo runs on the handler thread even when no listener is
        // set; failures map to -65286 with the recovery Intent, -65283 with the
        // GoogleAuthException, or -65287 with the IOException.
        case ACCESSTOKEN_FOR_GOOGLE: {
            if (action == ACTION_ACCESSTOKEN_OK) {
                requestUserInfo();
            }
            else if (action == ACTION_TOKEN_RECOVERABLE) {
                if (listener != null) {
                    listener.onResult(-65286, data);
                }
            }
            else if (action == ACTION_TOKEN_ERROR) {
                if (listener != null) {
                    listener.onResult(-65283, data);
                }
            }
            else if (action == ACTION_TOKEN_IOERROR) {
                if (listener != null) {
                    listener.onResult(-65287, data);
                }
            }
            }
            break;
        }
    }

    /**
     * Kept distinct from the inherited tokens 0, 1 and 2, so Google token outcomes land in their
     * own switch case.
     */
    static final protected int ACCESSTOKEN_FOR_GOOGLE = 3;

    static final private int ACTION_USERINFO_OK = Platform.ACTION_USER_INFOR;

    /**
     * These action values are compared only under ACCESSTOKEN_FOR_GOOGLE, which keeps them apart
     * from the platform action codes used with the other tokens.
     */
    static final private int ACTION_ACCESSTOKEN_OK = 3;
    static final private int ACTION_TOKEN_RECOVERABLE = 4;
    static final private int ACTION_TOKEN_ERROR = 5;
    static final private int ACTION_TOKEN_IOERROR = 6;
}

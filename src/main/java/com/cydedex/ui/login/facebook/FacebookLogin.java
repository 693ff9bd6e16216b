/*
 * Wraps the Facebook SDK's LoginManager behind one lazily created shared instance.
 * registerLoginCallback builds a CallbackManager and routes the SDK's success, cancel and error
 * events to a FacebookLoginCallback, and login starts the SDK login flow. The CallbackManager sits
 * in a static field that getCallbackManager returns, so registration has to happen before login
 * and before the host asks for that manager.
 */
package com.cydedex.ui.login.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookLogin {
    private static FacebookLogin instance;
    /**
     * Shared by every caller and replaced on each registerLoginCallback call; it stays null until
     * the first call.
     */
    private static CallbackManager callbackManager;

    private FacebookLogin() {

    }

    public static FacebookLogin getInstance() {
        if (instance == null) {
            synchronized (FacebookLogin.class) {
                if (instance == null) {
                    instance = new FacebookLogin();
                }
            }
        }

        return instance;
    }

    /**
     * The context is cast to Activity, so any other Context type throws ClassCastException. Only
     * the public_profile read permission is requested.
     */
    public void login(Context context) {
        LoginManager.getInstance().logInWithReadPermissions(((Activity)context), Arrays.asList("public_profile"));
    }

    public void registerLoginCallback(Context context, final FacebookLoginCallback callback) {
        // Each call makes a new CallbackManager. The host Activity must pass its activity results
        // to the one that getCallbackManager returns after this call, or the SDK events never
        // arrive here.
        callbackManager = CallbackManager.Factory.create();
        if(callbackManager != null) {
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // A success with a null result is dropped, and a null callback drops
                            // every event.
                            if (loginResult != null && callback != null) {
                                callback.onSuccess(loginResult);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            if (callback != null) {
                                callback.onError(exception);
                            }
                        }
                    }
            );
        }
    }

    public CallbackManager getCallbackManager(){
        return callbackManager;
    }
}

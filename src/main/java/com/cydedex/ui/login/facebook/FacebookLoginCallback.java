/*
 * Receives the three outcomes of a Facebook login that FacebookLogin forwards from the SDK.
 */
package com.cydedex.ui.login.facebook;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public interface FacebookLoginCallback {
    void onSuccess(LoginResult loginResult);

    void onCancel();

    void onError(FacebookException exception);

}

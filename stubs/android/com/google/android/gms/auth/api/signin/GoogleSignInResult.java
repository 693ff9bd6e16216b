/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth, not served by Maven
 * Central), with only the members the project calls. No sign-in service is behind it: every
 * request ends in an error or an unsuccessful result, and nobody is ever signed in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return account != null && status.getStatusCode() <= 0;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }
}

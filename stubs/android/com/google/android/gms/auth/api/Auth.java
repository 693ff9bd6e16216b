/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth, not served by Maven
 * Central), with only the members the project calls. No sign-in service is behind it: every
 * request ends in an error or an unsuccessful result, and nobody is ever signed in.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {

    /** Status code of a sign-in whose service is not available. */
    private static final int API_NOT_CONNECTED = 17;

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        /** The sign-in screen's intent; no activity here handles it. */
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        /** Always unsuccessful, with no account. */
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(null, new Status(API_NOT_CONNECTED, "No Google sign-in service available"));
        }
    };

    private Auth() {
    }
}

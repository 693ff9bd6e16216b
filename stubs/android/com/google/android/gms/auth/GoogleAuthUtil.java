/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth, not served by Maven
 * Central), with only the members the project calls. No sign-in service is behind it: every
 * request ends in an error or an unsuccessful result, and nobody is ever signed in.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Always fails: there is no Google account service to issue a token.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException("No Google sign-in service available");
    }
}

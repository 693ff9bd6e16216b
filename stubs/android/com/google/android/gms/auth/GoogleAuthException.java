/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth, not served by Maven
 * Central), with only the members the project calls. No sign-in service is behind it: every
 * request ends in an error or an unsuccessful result, and nobody is ever signed in.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}

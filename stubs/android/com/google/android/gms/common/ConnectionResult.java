/*
 * Stand-in for Google Play services (com.google.android.gms, not served by Maven Central), with
 * only the members the project calls. The availability check answers SUCCESS because the push
 * stand-ins (com.google.firebase) work locally; sign-in and the place picker have no service
 * behind them and report that, so nobody is ever signed in.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}

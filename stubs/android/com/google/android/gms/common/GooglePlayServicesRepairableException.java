/*
 * Stand-in for Google Play services (com.google.android.gms, not served by Maven Central), with
 * only the members the project calls. The availability check answers SUCCESS because the push
 * stand-ins (com.google.firebase) work locally; sign-in and the place picker have no service
 * behind them and report that, so nobody is ever signed in.
 */
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;
    private final Intent intent;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message, Intent intent) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
        this.intent = intent;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }

    public Intent getIntent() {
        return intent;
    }
}

/*
 * Stand-in for Google Play services (com.google.android.gms, not served by Maven Central), with
 * only the members the project calls. There are no Play services here, so the availability check
 * answers SERVICE_MISSING (the app then takes alarms from its own server channel); only a test's
 * own call (setTestAnswer) makes it answer otherwise. Sign-in and the place picker have no service
 * behind them and report that, so nobody is ever signed in.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}

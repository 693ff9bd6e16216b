/*
 * Stand-in for Google Play services (com.google.android.gms, not served by Maven Central), with
 * only the members the project calls. There are no Play services here, so the availability check
 * answers SERVICE_MISSING (the app then takes alarms from its own server channel); only a test's
 * own call (setTestAnswer) makes it answer otherwise. Sign-in and the place picker have no service
 * behind them and report that, so nobody is ever signed in.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    private static int answer = ConnectionResult.SERVICE_MISSING;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return answer;
    }

    /** For tests only: the answer of the availability check, e.g. SUCCESS for a phone with Play services. */
    public static void setTestAnswer(int result) {
        answer = result;
    }

    /**
     * No error can be repaired here: there is no Play services app to update or enable.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /**
     * Null: no dialog can help with an error, as isUserRecoverableError says.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}

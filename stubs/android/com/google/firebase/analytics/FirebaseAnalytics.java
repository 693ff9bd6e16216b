/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics, not served by Maven Central),
 * with only the members the project calls. It records nothing and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Param {
        public static final String VALUE = "value";
    }
}

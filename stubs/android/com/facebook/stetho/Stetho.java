/*
 * Stand-in for Stetho (com.facebook.stetho), a debugging bridge that no registry here serves. The
 * app only starts it at launch; the stand-in has nothing to start.
 */
package com.facebook.stetho;

import android.content.Context;

public class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}

package com.cydedex.immersionbar;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Static bar helpers for pages hosted in an immersive activity.
 */
public class e {

    public static void do__14(Activity activity, Toolbar toolbar) {
        ImmersionBar.setToolbar(activity, toolbar);
    }
}

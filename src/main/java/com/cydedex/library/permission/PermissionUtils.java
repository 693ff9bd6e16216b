/*
 * Helpers for runtime permissions: an API-level check for Android 6.0 (API 23) and later, a filter
 * that keeps only the permissions not yet granted, and resolution of an Activity from an Activity
 * or support Fragment host.
 */
package com.cydedex.library.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils
{
    @TargetApi(23)
    public static boolean isRuntimePermissionSupported(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static ArrayList<String> getDeniedPermissions(Activity activity, String[] permissions) {
        ArrayList<String> deniedList = new ArrayList<String>();
        // Keeps the input order, and a permission listed twice and not granted appears twice in
        // the result.
        for (String permission : permissions){
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }

    public static Activity toActivity(Object host){
        // Any other host type yields null.
        return host instanceof Fragment
                ? ((Fragment) host).getActivity()
                : host instanceof Activity
                ? ((Activity) host)
                : null ;
    }
}

/*
 * Checks and requests Android runtime permissions, using bits in an int to stand for permissions.
 * getMissingPermissionFlags uses its own layout (camera 1, storage 4, coarse 8, fine 0x10). Every
 * other method uses the granted layout (camera 1, storage 2, SMS 8, audio 0x10, phone 0x20, coarse
 * 0x40, fine 0x80), so masks from the two are not interchangeable. The flag-based request methods
 * read the granted bits first and ask only for target permissions not yet held.
 */
package com.cydedex.support.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class PermissionUtils {

    public static boolean hasCameraPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sets a bit for each denied permission. With camera and fine location denied, the result is 1
     * | 0x10 = 0x11; bit 2 is never set.
     */
    public static int getMissingPermissionFlags(Context context) {

        int actualPermissions = 0;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 1;
        }

        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 4;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 8;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 0x10;
        }

        return actualPermissions;
    }

    /**
     * Bit 4 is never set. With all seven permissions granted, the result is
     * 1+2+8+0x10+0x20+0x40+0x80 = 0xFB.
     */
    public static int getGrantedPermissionFlags(Context context){
        int actualPermissions = 0;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 1;
        }

        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 2;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 8;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 0x10;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 0x20;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 0x40;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            actualPermissions |= 0x80;
        }

        return actualPermissions;
    }

    /**
     * A zero target returns true. A target containing bit 4 or any other unmapped bit is always
     * false, because those bits are never granted.
     */
    public static boolean hasPermissions(Context context, int targetPermissions) {
        int actualPermissions = getGrantedPermissionFlags(context);

        // If all permissions requested are present, we're done.
        return (actualPermissions & targetPermissions) == targetPermissions;
    }

    /**
     * Requests permissions specified by flags in the targetPermissions argument
     *
     * @param activity          The activity to perform the permission request from.
     * @param targetPermissions A set of flags indicating the required permissions.
     * @param requestCode       The request code to use for identifying this permissions request.
     */
    public static void requestPermissionsForFlags(Activity activity, int targetPermissions, int requestCode){
        // Missing permissions are collected in the order camera, storage, audio, SMS, phone,
        // coarse, fine. If nothing is missing, the request still goes out with an empty array.
        int actualPermissions = getGrantedPermissionFlags(activity);
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if ((targetPermissions & 1) != 0
                && (actualPermissions & 1) == 0) {
            requiredPermissions.add(Manifest.permission.CAMERA);
        }
        if ((targetPermissions & 2) != 0
                && (actualPermissions & 2) == 0) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if ((targetPermissions & 0x10) != 0
                && (actualPermissions & 0x10) == 0) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if ((targetPermissions & 8) != 0
                && (actualPermissions & 8) == 0) {
            requiredPermissions.add(Manifest.permission.READ_SMS);
        }
        if ((targetPermissions & 0x20) != 0
                && (actualPermissions & 0x20) == 0) {
            requiredPermissions.add(Manifest.permission.CALL_PHONE);
        }
        if ((targetPermissions & 0x40) != 0
                && (actualPermissions & 0x40) == 0) {
            requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if ((targetPermissions & 0x80) != 0
                && (actualPermissions & 0x80) == 0) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        ActivityCompat.requestPermissions(activity,
                requiredPermissions.toArray(new String[requiredPermissions.size()]),
                requestCode);
    }

    public static void requestFragmentPermissionsForFlags(Fragment fragment, int targetPermissions, int requestCode){
        // The fragment must be attached so that getContext returns its context. This variant
        // handles only bits 1, 2, 8, 0x10 and 0x20, so location bits in targetPermissions are
        // ignored.
        int actualPermissions = getGrantedPermissionFlags(fragment.getContext());
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if ((targetPermissions & 1) != 0
                && (actualPermissions & 1) == 0) {
            requiredPermissions.add(Manifest.permission.CAMERA);
        }
        if ((targetPermissions & 2) != 0
                && (actualPermissions & 2) == 0) {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if ((targetPermissions & 0x10) != 0
                && (actualPermissions & 0x10) == 0) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if ((targetPermissions & 8) != 0
                && (actualPermissions & 8) == 0) {
            requiredPermissions.add(Manifest.permission.READ_SMS);
        }
        if ((targetPermissions & 0x20) != 0
                && (actualPermissions & 0x20) == 0) {
            requiredPermissions.add(Manifest.permission.CALL_PHONE);
        }

        // Requesting through the fragment sends the result to that fragment's
        // onRequestPermissionsResult under requestCode.
        fragment.requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]),
                requestCode);
    }

    /**
     * Requests permissions necessary to use camera
     */
    public static void requestCameraPermission(Activity activity, int requestCode) {
        // Asks even if camera permission is already granted, with no check first.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA},
                requestCode);
    }

    /**
     * Requests permissions necessary to use camera
     */
    public static void requestFragmentCameraPermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA},
                requestCode);
    }

    /**
     * Requests permissions necessary to write external storage
     */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    /**
     * Requests permissions necessary to write external storage
     */
    public static void requestFragmentStoragePermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    /**
     * Requests permissions necessary to use camera,write external storage,Location
     */
    public static void requestAllPermissions(Activity activity, int requestCode) {
        // All four are requested together without checking which are already granted.
        ArrayList<String> requiredPermissions = new ArrayList<>();
        requiredPermissions.add(Manifest.permission.CAMERA);
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        ActivityCompat.requestPermissions(activity,
                requiredPermissions.toArray(new String[requiredPermissions.size()]),
                requestCode);
    }

    /**
     * Fragment counterpart limited to camera and storage, again requested without checking current
     * grants.
     */
    public static void requestFragmentCameraAndStoragePermissions(Fragment fragment, int requestCode) {
        ArrayList<String> requiredPermissions = new ArrayList<>();
        requiredPermissions.add(Manifest.permission.CAMERA);
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fragment.requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]),
                requestCode);
    }

}

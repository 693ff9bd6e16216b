/*
 * Builds and issues a runtime permission request for an Activity or support Fragment host, asking
 * the system only for permissions not yet granted. A caller chains setRequestCode, setPermissions
 * and setCallback, then calls request. When nothing is missing, or the platform predates runtime
 * permissions, the granted callback fires at once. Otherwise the system dialog is shown, and the
 * outcome must be relayed back from outside through notifyGranted or notifyDenied.
 */
package com.cydedex.library.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class PermissionRequest
{
    /**
     * Static and shared by every instance, so the most recent setCallback wins, and the static
     * notify methods can reach it without an instance.
     */
    private static PermissionCallback callback;
    private Object host;
    private int requestCode;
    private String[] permissions;

    public PermissionRequest(Object host)
    {
        this.host = host;
    }

    public static PermissionRequest from(Fragment fragment)
    {
        return new PermissionRequest(fragment);
    }

    public PermissionRequest setRequestCode(int permissionCode) {
        this.requestCode = permissionCode;
        return this;
    }

    public PermissionRequest setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest setCallback(PermissionCallback listener){
        PermissionRequest.callback = listener;
        return this;
    }

    public void request() {
        requestPermissions(host, requestCode, permissions);
    }

    @TargetApi(23)
    private void requestPermissions(Object host, int requestCode, String[] permissions){
        if(PermissionUtils.isRuntimePermissionSupported())
        {
            ArrayList<String> deniedList = PermissionUtils.getDeniedPermissions(
                    PermissionUtils.toActivity(host),
                    permissions
            );

            // An empty denied list means every requested permission is already held, so no dialog
            // is shown and success is reported directly.
            if (deniedList.size() > 0)
            {
                if (host instanceof Activity)
                {
                    ActivityCompat.requestPermissions(
                            (Activity) host,
                            deniedList.toArray(new String[deniedList.size()]),
                            requestCode
                    );
                }
                else if (host instanceof Fragment)
                {
                    // A Fragment host asks through its Activity, so the system delivers the result
                    // to that Activity's handler.
                    ActivityCompat.requestPermissions(
                            ((Fragment) host).getActivity(),
                            deniedList.toArray(new String[deniedList.size()]),
                            requestCode
                    );
                }
            }else{
                dispatchGranted(requestCode);
            }
        }else{
            dispatchGranted(requestCode);
        }
    }

    /**
     * Hooks for the host's permission-result handler to pass the system's answer on to the shared
     * callback.
     */
    public static void notifyGranted(int requestCode){
        dispatchGranted(requestCode);
    }

    private static void dispatchGranted(int requestCode){
        // With no callback set, the outcome is dropped without notice.
        if(callback != null){
            callback.onPermissionGranted(requestCode);
        }
    }

    public static void notifyDenied(int requestCode){
        dispatchDenied(requestCode);
    }

    private static void dispatchDenied(int requestCode){
        if(callback != null){
            callback.onPermissionDenied(requestCode);
        }
    }
}

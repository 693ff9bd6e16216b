/*
 * Reports whether a given Service class appears among the running services that ActivityManager
 * lists.
 */
package com.cydedex.ui.devadd.bluetooth;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

/**
 * 检测服务是否存在
 */

public class ServiceRunningChecker {

    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //当前系统存在的服务（无论如何， 数目不能超过100
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(100);

        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            // Compares fully qualified class names, so a service with the same simple name in
            // another package does not match.
            if (TextUtils.equals(serviceInfo.service.getClassName(), serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }
}

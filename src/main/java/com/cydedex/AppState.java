package com.cydedex;

/**
 * Process-wide values of the latest app version, 0 and empty strings until assigned.
 */
public class AppState
{
    public static int versionCode = 0;
    public static String versionName = "";
    public static String downloadUrl = "";
    public static String description = "";
    public static String apkPath = "";
}

/*
 * Stores preferences for the signed-in user in a file named usr_prefs_ plus the user id; unlike
 * the image and player classes, its getPrefs is public. The id comes from GlobalPrefs key_user_id
 * or, if that is empty, from AccountManager2. A null or empty id makes getPrefs return null, so
 * getters fall back to defValue and setters write nothing. The cached SharedPrefs is replaced
 * whenever the file name differs, for example usr_prefs_7 gives way to usr_prefs_8 after an
 * account switch.
 */
package com.cydedex.support.prefs;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;

/** 
 * <p>Title: 用户配置存储管理</p> 
 */
public class UserPrefs
{
    public static String getString(String key, String defValue)
    {
        return getPrefs() != null ? getPrefs().getString(key, defValue) : defValue;
    }

    public static boolean getBoolean(String key, boolean defValue)
    {
        return getPrefs() != null ? getPrefs().getBoolean(key, defValue) : defValue;
    }

    public static long getLong(String key, long defValue) {
        return getPrefs() != null ? getPrefs().getLong(key, defValue) : defValue;
    }

    public static int getInt(String key, int defValue) {
        return getPrefs() != null ? getPrefs().getInt(key, defValue) : defValue;
    }

    public static void putString(String key, String value)
    {
        if (getPrefs() != null) {
            getPrefs().putString(key, value);
        }
    }

    public static void putBoolean(String key, boolean value)
    {
        if (getPrefs() != null) {
            getPrefs().putBoolean(key, value);
        }

    }

    public static void putLong(String key, long value)
    {
        if (getPrefs() != null) {
            getPrefs().putLong(key, value);
        }
    }

    public static void putInt(String key, int value) {
        if (getPrefs() != null) {
            getPrefs().putInt(key, value);
        }
    }

    public static SharedPrefs getPrefs()
    {
        String userId = getUserId();
        if(TextUtils.isEmpty(userId)) {
            return null;
        }
        String fileName = "usr_prefs_" + userId;
        if(prefs == null || ! fileName.equals(prefs.getName())){
            synchronized(UserPrefs.class) {
                if(prefs == null || !fileName.equals(prefs.getName())) {
                    // With no current context nothing is opened, and the cached value is returned
                    // as it stands: null, or the file opened earlier.
                    if (CydedexApp.currentContext() != null) {
                        prefs = new SharedPrefs(CydedexApp.currentContext(), fileName);
                    }
                }
            }
        }
        return prefs;
    }

    private static String getUserId() {
        String userId = GlobalPrefs.getString("key_user_id", null);
        if (TextUtils.isEmpty(userId)) {
            userId = AccountManager2.getUserId();
        }
        return userId;
    }

    private static SharedPrefs prefs = null;
}

/*
 * Gives static access to one app-wide preferences file, cydedex_decode, that does not depend on
 * which user is signed in. ImagePrefs, PlayerPrefs and UserPrefs read key_user_id from it to pick
 * their per-user files. setContext must run before the first read or write, because the first
 * getPrefs call opens the file with that context and caches it for the rest of the process. Each
 * getter returns defValue, and each setter does nothing, when getPrefs returns null.
 */
package com.cydedex.support.prefs;

import android.content.Context;

public class GlobalPrefs
{
    public static String getString(String key, String defValue)
    {
        // Each accessor calls getPrefs twice; once the file is open, both calls return the same
        // cached instance.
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

    public static void remove(String key)
    {
        if (getPrefs() != null) {
            getPrefs().remove(key);
        }
    }

    /**
     * Opens "cydedex_decode" once, using the context from setContext, which must have run first.
     * Later setContext calls do not rebind a file that is already open.
     */
    public static SharedPrefs getPrefs() {
        if (prefs == null) {
            synchronized (GlobalPrefs.class) {
                if (prefs == null) {
                    prefs = new SharedPrefs(appContext, "cydedex_decode");
                }
            }
        }
        return prefs;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    private static SharedPrefs prefs = null;
    private static Context appContext;

}

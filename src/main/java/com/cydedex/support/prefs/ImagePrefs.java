/*
 * Keeps image-related preference values in one file per user, named img_prefs_ plus the user id,
 * so switching accounts switches files. getPrefs works out the id on every call and reopens the
 * file when the cached one has a different name. It returns null when no id is known, which makes
 * getters return their default and setters do nothing.
 */
package com.cydedex.support.prefs;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;

/**
 * 缓存类
 */
public class ImagePrefs
{

    private static SharedPrefs prefs = null;


    /** 
     * 读String类型的值
     *  
     * @param key  
     *        键值名称 
     * @param defValue
     *        默认值 
     */
    public static String getString(String key, String defValue)
    {
        return getPrefs() != null ? getPrefs().getString(key, defValue) : defValue;
    }

    /** 
     * 读boolean类型的值
     *  
     * @param key  
     *        键值名称 
     * @param defValue
     *        默认值 
     */
    public static boolean getBoolean(String key, boolean defValue)
    {
        return getPrefs() != null ? getPrefs().getBoolean(key, defValue) : defValue;
    }

    public static int getInt(String key, int defValue) {
        return getPrefs() != null ? getPrefs().getInt(key, defValue) : defValue;
    }

    public static void putBoolean(String key, boolean value)
    {
        if (getPrefs() != null) {
            getPrefs().putBoolean(key, value);
        }
    }

    public static void putInt(String key,int value) {
        if (getPrefs() != null) {
            getPrefs().putInt(key, value);
        }
    }

    private static SharedPrefs getPrefs()
    {
        // 不处理 currentContext 为空的情况 正常调用的时候不会出现 currentContext 为 null
        String userId = getUserId();
        if(null == userId) {
            return null;
        }
        String fileName = "img_prefs_" + userId;
        if(prefs == null || ! fileName.equals(prefs.getName())){
            // Locks on UserPrefs.class, the same monitor UserPrefs and PlayerPrefs use, and checks
            // again inside the lock so two threads do not both open the file.
            synchronized(UserPrefs.class) {
                if(prefs == null || !fileName.equals(prefs.getName())) {
                    prefs = new SharedPrefs(CydedexApp.currentContext(), fileName);
                }
            }

        }
        return prefs;
    }

    private static String getUserId() {
        // The id stored in GlobalPrefs takes priority; AccountManager2 is asked only when that
        // value is null or empty.
        String userId = GlobalPrefs.getString("key_user_id", null);
        if (TextUtils.isEmpty(userId)) {
            userId = AccountManager2.getUserId();
        }
        return userId;
    }
}

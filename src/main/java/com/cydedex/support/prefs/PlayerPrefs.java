/*
 * Stores player preference booleans in one file per user, named player_prefs_ plus the user id,
 * using the same lookup and reopen steps as ImagePrefs. The id comes from GlobalPrefs or else
 * AccountManager2, and a changed id reopens the file. With no id, reads return defValue and writes
 * are dropped.
 */
package com.cydedex.support.prefs;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;

public class PlayerPrefs
{

    private static SharedPrefs prefs = null;


	public static boolean getBoolean(String key, boolean defValue)
    {
        return getPrefs() != null ? getPrefs().getBoolean(key, defValue) : defValue;
    }

    public static void putBoolean(String key, boolean value)
    {
        if (getPrefs() != null) {
            getPrefs().putBoolean(key, value);
        }
    }

    private static SharedPrefs getPrefs()
    {
        // 不处理 currentContext 为空的情况 正常调用的时候不会出现 currentContext 为 null
        String userId = getUserId();
        if(null == userId) {
            return null;
        }
        String fileName = "player_prefs_" + userId;
        // For example, after the id changes from 7 to 8, the cached player_prefs_7 no longer
        // matches, so player_prefs_8 is opened.
        if(prefs == null || ! fileName.equals(prefs.getName())){
            synchronized(UserPrefs.class) {
                if(prefs == null || !fileName.equals(prefs.getName())) {
                    prefs = new SharedPrefs(CydedexApp.currentContext(), fileName);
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
}

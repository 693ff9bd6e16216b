/*
 * Wraps one Android SharedPreferences file opened in private mode and keeps its file name, so the
 * static prefs classes can tell whether their cached instance belongs to the current user. Reads
 * pass defValue straight through to the platform.
 */
package com.cydedex.support.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** 
 * <p>Title: 服务配置存储管理</p> 
 */
public class SharedPrefs
{
    public String getString(String key, String defValue)
    {
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return preferences.getBoolean(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putString(String key,String value)
    {
        // Each write opens its own editor and commits synchronously, so the value is stored when
        // the call returns; the boolean result of commit is discarded.
        preferences.edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putLong(String key, long value)
    {
        preferences.edit().putLong(key, value).commit();
    }

    public void putInt(String key, int value)
    {
        preferences.edit().putInt(key, value).commit();
    }

    public void remove(String key)
    {
        preferences.edit().remove(key).commit();
    }

    public String getName()
    {
        return name;
    }

    /**
     * The constructor is package-private, so only classes in this package can create instances.
     */
    SharedPrefs(Context context, String name)
    {
        this.name = name;
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences()
    {
        return preferences;
    }

    private final SharedPreferences preferences;
    private final String name;
}

/*
 * Caches the server's time zone list in a local table and looks up offsets for single zones.
 * loadTimeZones compares the version from AccountManager2 with the one saved in GlobalPrefs. On a
 * change it calls fetchTimeZones, which downloads the list, stores it through execute and saves
 * the new version. Otherwise it queries the table and falls back to the server when that result is
 * empty. fetchOffset keeps successful offsets in a static map shared by all callers, and
 * findTimeZone matches a java.util.TimeZone against a list by ID, then by offset.
 */
package com.cydedex.manager;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydedex.data.TimeZoneItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.JsonUtils;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时区管理类
 *
 */
public class TimeZoneDao extends DaoCache<TimeZoneItem>{

    private static TimeZoneDao instance;
    private static Map<String, Long> offsetCache = new HashMap<String, Long>();//<时区，偏移值>
    private TimeZoneDao(){};

    /**
     * Creates the single instance lazily, under a class lock, on first use.
     */
    public static TimeZoneDao getInstance(){
        if(instance == null){
            synchronized (TimeZoneDao.class) {
                if(instance == null)
                    instance = new TimeZoneDao();
            }
        }
        return instance;
    }

    @Override
    protected BaseDao<TimeZoneItem> getDao() {
        // Uses the inherited dao field when it is set, otherwise asks Ndao for one bound to the
        // current database.
        return dao != null ? dao : Ndao.getBaseDao(TimeZoneItem.class, DatabaseHelper.getCurrent());
    }

    /**
     * 从本机时区列表中根据当前时区或偏移量，找到合适的时区<br>
     * 优先按当前时区进行匹配，如果找不到，则按时差进行匹配（超前0到30秒以内）
     */
    public static TimeZoneItem findTimeZone(List<TimeZoneItem> list, TimeZone timezone){
        // Returns null for a null zone or an empty ID. The first candidate whose ID matches
        // case-insensitively wins. Failing that, the first candidate whose offset is 0 to 30
        // seconds ahead of the raw offset wins: a raw 28800000 ms is 28800 s, so a candidate at
        // 28815 (gap 15) matches and one at 28790 (gap -10) does not. getRawOffset leaves out
        // daylight saving.
        TimeZoneItem item = null;
        String id = null;
        if(timezone != null){
            id = timezone.getID();
        }
        if(timezone == null || TextUtils.isEmpty(id))
            return null;

        for(TimeZoneItem candidate : list){
            if(id.equalsIgnoreCase(candidate.getTimezone())){
                item = candidate;
                break;
            }
        }
        if(item == null){//没有找到合适时区，则根据时差匹配
            int offset = timezone.getRawOffset()/1000;
            for(TimeZoneItem candidate : list){
                int gap = candidate.getOffsetSeconds() - offset;
                if(gap >= 0 && gap <= 30){//30秒以内
                    item = candidate;
                    break;
                }
            }
        }
        return item;
    }
     /**
     *  获取某个时区的偏移量，小于0表示西时区，大于0表示东时区
     * @param timeZone 如Asia/Shanghai
     * @param callback 包括返回码和偏移量（单位：毫秒）
     */
    public static void fetchOffset(final String timeZone, final OffsetCallback callback){
        // A cache hit answers at once with result code 0, before any request is sent.
        if(offsetCache.containsKey(timeZone)){
            if(callback != null)
                callback.onOffsetResult(0, offsetCache.get(timeZone));
            return;
        }
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.getTimezonePath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("time_zone", timeZone);
        HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int resultCode, JSONObject jsonParam) {
                // On success offset_seconds becomes milliseconds, e.g. 28800 becomes 28800000. On
                // failure or bad JSON the value stays -1, and only successes are cached, so a
                // failure is retried on the next call. The finally block makes sure the callback
                // fires even when reading offset_seconds throws.
                long offset = -1;
                try {
                    if (ErrorCodes.isSuccessCode(resultCode)){
                        offset = jsonParam.getInt("offset_seconds") * 1000;//单位：毫秒
                        offsetCache.put(timeZone, offset);//保存到本地缓存
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (callback != null)
                        callback.onOffsetResult(resultCode, offset);
                }
            }
        });
    }
    /**
     * 获取时区列表
     */
    public static boolean loadTimeZones(final TimeZoneListCallback callback) {
        boolean result = false;
        // Returns false without calling back when the session is invalid; true means a load from
        // the server or the table has started, and the callback fires later.
        if (AccountManager2.isSessionValid()) {
            final String version = AccountManager2.getTimeZoneVersion();
            final TimeZoneDao timeZoneDao = TimeZoneDao.getInstance();
            if (isVersionChanged(version) || timeZoneDao == null) {//本地版本不匹配
                if(timeZoneDao != null){
                    timeZoneDao.fetchTimeZones(version,callback);
                    result = true;
                }
            }else {//优先从本地查询时区列表
                timeZoneDao.execute(1, null, new DaoResultCallback(){

                    @Override
                    public void onCallback(boolean succ, Object data) {
                        // A null callback or an empty table result both lead to a server fetch.
                        if(callback != null && data != null){
                            List<TimeZoneItem> timezones = (List<TimeZoneItem>) data;
                            if(timezones.size() > 0){//查询本地成功
                                callback.onListResult(0,timezones);
                                return;
                            }
                        }
                        //本地查询失败
                        timeZoneDao.fetchTimeZones(version, callback);//则从服务器获取时区列表
                    }
                });
                result = true;
            }
        }

        return result;
    }

    private void fetchTimeZones(final String version, final TimeZoneListCallback callback){
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.timezoneListPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        HttpRequestManager.sendRequest(request, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int resultCode, JSONObject responseJson) {
                List<TimeZoneItem> list = null;
                // On success the list from the "data" array is stored and the version saved, so
                // the next isVersionChanged call returns false. On failure the callback gets a
                // null list and the old version stays.
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    list = JsonUtils.getJsonObjectList(responseJson, "data", TimeZoneItem.class);
                    TimeZoneDao.this.execute(6, (List<TimeZoneItem>)list, null);
                    GlobalPrefs.putString("timezone_version", version);//更新版本号
                }
                if (callback != null)
                    callback.onListResult(resultCode, list);
            }
        });
    }

    /**
     * 是否需要更新时区列表
     */
    public static boolean isVersionChanged(String newVersion) {
        boolean result = false;
        // An empty new version counts as unchanged, which keeps the table. A missing saved version
        // reads as the string "null", so any real version then counts as changed.
        if (!TextUtils.isEmpty(newVersion)) {
            String version = GlobalPrefs.getString("timezone_version","null");
            result = !version.equals(newVersion);
        }
        return result;
    }

    /**
     * 更新表
     *
     * @param oldVersion
     *            原来的版本
     * @param newVersion
     *            最新的版本
     */
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For database versions up to 25 the table is dropped and recreated. The saved version is
        // left as is, so the next loadTimeZones finds an empty table and falls back to the server.
        if (oldVersion <= 25) {//旧版本需要清空时区表
            BaseDao<TimeZoneItem> dao = this.getDao();
            if(dao != null){
                dao.dropTable(db);
                dao.createTable(db);
            }
        }
    }

    /**
     * 回调接口：获取偏移量
     */
    public interface OffsetCallback {
        public void onOffsetResult(int resultCode, long offset);//单位毫秒，正数为东时区，负数为西时区
    }

    public interface TimeZoneListCallback {
        /**
         * list is null when the request failed.
         */
        public void onListResult(int resultCode, List<TimeZoneItem> list);
    }
}

/*
 * Builds and sends alarm-message requests to the alert host. There are three search variants that
 * return AlarmItem lists through a ModelListResultHandler, plus delete and mark-read calls that
 * report only a result through SimpleResultHandler. Every method first checks
 * AccountManager2.isSessionValid and returns false without sending when the session is invalid;
 * otherwise it returns whatever HttpRequestManager.sendRequest returns, and the outcome arrives
 * later through the callback. Optional filters are added only when non-empty or non-zero, so an
 * absent filter is left out rather than sent blank.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.data.AlarmItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;

public class AlarmApi extends HttpCallbacks
{
    /**
     * Searches by device, group, face and time window. A non-empty passive_id sends both ids, with
     * physical_id sent as passed even if empty. Otherwise a non-empty physical_id sends only that
     * id, and with neither id no device filter is sent.
     */
    public static boolean queryAlarms(String physical_id, String passive_id, String gid, String face_id,int msgType, long maxTime, int cnt, long min_time, long max_time, String newType, ModelListWithIntCallback<AlarmItem> callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_ALERT, HostConfig.msgSearchPath, true);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        if ( !TextUtils.isEmpty(passive_id)){
            reqInfo.addParam("physical_id", physical_id);
            reqInfo.addParam("passive_id", passive_id);
        }
        else if(!TextUtils.isEmpty(physical_id)){
            reqInfo.addParam("physical_id", physical_id);
        }


        reqInfo.addParam("count", cnt);
        if(!TextUtils.isEmpty(newType)){
            reqInfo.addParam("new_type",newType);
        }
        // gid wins over msgType. A non-empty gid goes out as main_id and msg_type is skipped even
        // when msgType is non-zero; msg_type is sent only when gid is empty and msgType is not 0.
        if(!TextUtils.isEmpty(gid)){
            reqInfo.addParam("main_id",gid);
        }
        else if(msgType != 0){
            reqInfo.addParam("msg_type",msgType);
        }
        if(!TextUtils.isEmpty(face_id)){
            reqInfo.addParam("face_id",face_id);
        }
        if(0 != min_time)
            reqInfo.addParam("min_time", min_time);
        // max_time is always sent: the explicit max_time when it is non-zero, otherwise maxTime.
        // Example: max_time 0 with maxTime 5000 sends max_time=5000, while max_time 7000 sends
        // 7000 and maxTime is ignored.
        if(0 != max_time)
            reqInfo.addParam("max_time", max_time);
        else
            reqInfo.addParam("max_time", maxTime);
        // The platform id is attached only when no lower time bound was given and the brand check
        // passes, so a query with min_time set never carries it.
        if(0 == min_time) {
            if(BrandConfig.isCydedex() || BrandConfig.isZuomi()) {
                reqInfo.addParam("platform", BrandConfig.chatPlatformId);
            }
        }
        return HttpRequestManager.sendRequest(reqInfo, new ModelListResultHandler<AlarmItem>(AlarmItem.class, callback));
    }

    /**
     * Sends the same request as queryAlarms, plus an optional moving_object filter added when
     * movingObject is non-empty. The device, gid/msgType and time rules are identical, so a change
     * to those rules has to be made in both methods to keep them consistent.
     */
    public static boolean queryAlarmsByObject(String physical_id, String passive_id, String gid, String face_id,int msgType, long maxTime, int cnt, long min_time, long max_time, String newType, String movingObject, ModelListWithIntCallback<AlarmItem> callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_ALERT, HostConfig.msgSearchPath, true);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        if ( !TextUtils.isEmpty(passive_id)){
            reqInfo.addParam("physical_id", physical_id);
            reqInfo.addParam("passive_id", passive_id);
        }
        else if(!TextUtils.isEmpty(physical_id)){
            reqInfo.addParam("physical_id", physical_id);
        }

        reqInfo.addParam("count", cnt);
        if(!TextUtils.isEmpty(newType)){
            reqInfo.addParam("new_type",newType);
        }
        if(!TextUtils.isEmpty(movingObject)){
            reqInfo.addParam("moving_object",movingObject);
        }
        if(!TextUtils.isEmpty(gid)){
            reqInfo.addParam("main_id",gid);
        }
        else if(msgType != 0){
            reqInfo.addParam("msg_type",msgType);
        }
        if(!TextUtils.isEmpty(face_id)){
            reqInfo.addParam("face_id",face_id);
        }
        if(0 != min_time)
            reqInfo.addParam("min_time", min_time);
        if(0 != max_time)
            reqInfo.addParam("max_time", max_time);
        else
            reqInfo.addParam("max_time", maxTime);
        if(0 == min_time) {
            if(BrandConfig.isCydedex() || BrandConfig.isZuomi()) {
                reqInfo.addParam("platform", BrandConfig.chatPlatformId);
            }
        }
        return HttpRequestManager.sendRequest(reqInfo, new ModelListResultHandler<AlarmItem>(AlarmItem.class, callback));
    }

    /**
     * Group search sends gid under the key gid, not main_id as in queryAlarms, and always sends
     * max_time and count as passed. Unlike the other searches, platform is added whenever the
     * brand check passes, with no time-bound condition.
     */
    public static boolean queryAlarmsByGroup(String gid,String face_id, long maxTime, int cnt,String newType, ModelListWithIntCallback<AlarmItem> callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_ALERT, HostConfig.msgSearchPath, true);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        reqInfo.addParam("gid", gid);
        reqInfo.addParam("max_time", maxTime);
        reqInfo.addParam("count", cnt);

        if(!TextUtils.isEmpty(newType)){
            reqInfo.addParam("new_type",newType);
        }
        if(!TextUtils.isEmpty(face_id)){
            reqInfo.addParam("face_id",face_id);
        }

        if(BrandConfig.isCydedex() || BrandConfig.isZuomi()){
            reqInfo.addParam("platform", BrandConfig.chatPlatformId);
        }

        return HttpRequestManager.sendRequest(reqInfo, new ModelListResultHandler<AlarmItem>(AlarmItem.class, callback));
    }

    /**
     * Besides the session check, an empty or null id returns false before any request is built.
     */
    public static boolean deleteAlarm(String id, ResultCallback callback)
    {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(id))
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_ALERT, HostConfig.msgDeletePath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        reqInfo.addParam("id", id);

        return HttpRequestManager.sendRequest(reqInfo, new SimpleResultHandler(callback));
    }

    /**
     * read is sent as the given int with no range check, behind the same empty-id guard as
     * deleteAlarm.
     */
    public static boolean markAlarmRead(String id, int read, ResultCallback callback)
    {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(id))
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_ALERT, HostConfig.msgUpdatePath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        reqInfo.addParam("id", id);
        reqInfo.addParam("read", read);

        return HttpRequestManager.sendRequest(reqInfo, new SimpleResultHandler(callback));
    }
}

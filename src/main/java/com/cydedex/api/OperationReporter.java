/*
 * Reports a single user operation to the support host, together with app version, OS level,
 * platform id, device model and user id. Nothing is sent when the stored preference
 * key_op_report_flag is 0 or the session is invalid. The operation is packed as a one-element JSON
 * array, logged, and sent as a string in the content parameter.
 */
package com.cydedex.api;

import android.os.Build;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.HttpRequestManager.ResultCallback;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationReporter extends HttpCallbacks {
    public static boolean reportOperation(String cid, int type, long timestamp, String result, HttpRequestManager.ResultCallback callback) {
        // The preference defaults to 1, so reporting stays on unless the flag is explicitly stored
        // as 0.
        if (GlobalPrefs.getInt("key_op_report_flag", 1) == 0) return false;
        if (!AccountManager2.isSessionValid()) return false;

        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_SUPPORT, HostConfig.appOpReportPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("APPVer", CydedexApp.getVersionName());
        request.addParam("OSVer", Build.VERSION.SDK_INT);
        request.addParam("platform", BrandConfig.platformId);
        request.addParam("Phone", Build.MODEL);
        request.addParam("UID", AccountManager2.getUserId());
        try {
            JSONArray array = new JSONArray();
            JSONObject json = new JSONObject();
            // An empty cid leaves "did" out of the record rather than sending an empty value.
            if (!cid.isEmpty()) {
                json.put("did", cid);
            }
            json.put("op_type", type);
            json.put("op_time", timestamp);
            json.put("result", result);
            array.put(json);
            Logger.log("op_report", "content:" + array.toString());
            request.addParam("content", array.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return HttpRequestManager.sendRequest(request, callback);
    }
}

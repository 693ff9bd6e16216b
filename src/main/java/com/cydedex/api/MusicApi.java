/*
 * Wraps clip and music-resource calls to the access host. Each method sends only while the account
 * session is valid, adds the current token id, and returns whether the request manager accepted
 * the request. With no valid session nothing is sent, false is returned and the callback is never
 * called. getMusicList wraps its listener in MusicListCallback, which turns the JSON reply into
 * MusicItem objects.
 */
package com.cydedex.api;

import com.cydedex.data.MusicItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicApi {

    public static boolean requestClip(String physical_id, long time, String clipName, long time_length, boolean attach_osd
            , HttpRequestManager.ResultCallback callback) {
        boolean ret = false;
        if (AccountManager2.isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.makeClipPath);
            request.addParam("tokenid", AccountManager2.getTokenId());
            request.addParam("physical_id", physical_id);
            request.addParam("start_time", time);
            request.addParam("clip_name", clipName);
            request.addParam("time_length", time_length);
            // The flag travels as 1 or 0 rather than as a boolean literal.
            request.addParam("attach_osd", attach_osd ? 1 : 0);
            ret = HttpRequestManager.sendRequest(request, callback);
        }
        return ret;
    }

    public static boolean getClipList(HttpRequestManager.ResultCallback callback) {
        boolean ret = false;
        if (AccountManager2.isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.clipListPath);
            request.addParam("tokenid", AccountManager2.getTokenId());
            ret = HttpRequestManager.sendRequest(request, callback);
        }
        return ret;
    }

    public static boolean getMusicList(String type, MusicListListener callback) {

        boolean ret = false;
        if (AccountManager2.isSessionValid()) {
            HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_ACCESS, HostConfig.clipResourcesPath);
            request.addParam("tokenid", AccountManager2.getTokenId());
            request.addParam("type", type);
            // The caller's listener is not handed to the manager directly; the adapter converts
            // the raw JSON result first.
            ret = HttpRequestManager.sendRequest(request, new MusicListCallback(callback));
        }
        return ret;
    }

    public interface MusicListListener {
        void onResult(int resultCode, List<MusicItem> list);
    }

    /**
     * Adapts the manager's raw JSON callback to MusicListListener by parsing the "data" array.
     */
    static class MusicListCallback implements HttpRequestManager.ResultCallback {

        MusicListListener listener;

        public MusicListCallback(MusicListListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject object) {
            // list stays null for a non-success code, so on failure listeners get null rather than
            // an empty list. A success with an empty "data" array gives an empty list.
            List<MusicItem> list = null;
            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    JSONArray array = object.getJSONArray("data");
                    list = new ArrayList<>();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject obj = array.getJSONObject(i);
                        MusicItem item = MusicItem.createFromJsonObj(obj);
                        list.add(item);
                    }
                }
            } catch (JSONException e) {
                // A missing "data" array leaves list null. A bad third entry leaves the two items
                // already added. In both cases the success resultCode is still passed to the
                // listener.
                e.printStackTrace();
            } finally {
                // The listener is always notified, with whatever was parsed so far
                if (listener != null) {
                    listener.onResult(resultCode, list);
                }
            }
        }
    }

}

/*
 * Sends face and person requests to the AI host and adapts their responses to small callbacks.
 * Plain requests go through HttpRequestManager.sendRequest and return its boolean, or false when
 * the session is invalid. Photo changes go through RequestManager.startUpload as file uploads and
 * return a TaskHandle, or null without a session. Several endpoints are shared, and the operation
 * is chosen by the flag parameter: faceModifyPath is used with 1, 2, 4 and 8; faceDeletePath with
 * 0, 1 or a caller flag; and faceRegPath with 0, 1 or no flag. Only the two query methods parse
 * the body into a FaceSearchResult, and updatePersonPhoto alone forwards the raw JSON.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.RequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.result.UploadRequest;

import org.json.JSONObject;

public class FaceApi extends HttpCallbacks
{
    /**
     * Receives the result of queryPeople; face_data is null whenever result_code is not a success
     * code.
     */
    public interface FaceQueryCallback
    {
        void onResult(int result_code, FaceSearchResult face_data);
    }

    /**
     * Receives the result of queryFaceData, with the same signature and the same null rule as
     * FaceQueryCallback.
     */
    public interface FaceListCallback
    {
        void onResult(int result_code, FaceSearchResult face_data);
    }

    public static boolean queryFaceData(int flag, final FaceListCallback callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_AI, HostConfig.faceMgrPath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        reqInfo.addParam("flag",flag);

        return HttpRequestManager.sendRequest(reqInfo, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int result_code, JSONObject data)
            {
                FaceSearchResult faceSearch = null;
                if (ErrorCodes.isSuccessCode(result_code)) {
                    // Gson maps the whole response object onto FaceSearchResult rather than a
                    // nested field, so its field names are matched against the top-level JSON
                    // keys.
                    faceSearch = new Gson().fromJson(data.toString(), FaceSearchResult.class);
                }
                // callback is optional. With null, a successful response is still parsed and then
                // dropped; on failure the callback gets the code and a null result.
                if (callback != null) {
                    callback.onResult(result_code, faceSearch);
                }
            }
        });
    }

    public static boolean queryPeople(String people_id, String partition, int flag, final FaceQueryCallback callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_AI, HostConfig.faceInfoPath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        // people_id and partition are optional filters that are omitted when empty, while flag is
        // always sent.
        if ( !TextUtils.isEmpty(people_id))
            reqInfo.addParam("people_id",people_id);
        if ( !TextUtils.isEmpty(partition))
            reqInfo.addParam("partition",partition);
        reqInfo.addParam("flag",flag);

        return HttpRequestManager.sendRequest(reqInfo, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int result_code, JSONObject data)
            {
                FaceSearchResult faceSearch = null;
                if (ErrorCodes.isSuccessCode(result_code)) {
                    faceSearch = new Gson().fromJson(data.toString(), FaceSearchResult.class);
                }
                if (callback != null) {
                    callback.onResult(result_code, faceSearch);
                }
            }
        });
    }

    /**
     * Rename uses flag 1 on faceModifyPath. people_id and new_facename are sent as given, without
     * empty checks.
     */
    public static boolean renamePerson(String people_id, String new_facename, final ResultCallback callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_AI, HostConfig.faceModifyPath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        reqInfo.addParam("people_id",people_id);
        reqInfo.addParam("flag",1);
        reqInfo.addParam("new_facename",new_facename);

        return HttpRequestManager.sendRequest(reqInfo, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int result_code, JSONObject data)
            {
                if (callback != null) {
                    callback.onResult(result_code);
                }
            }
        });
    }

    /**
     * Uses flag 2 on faceModifyPath, with the image as the upload field new_photo. The new_photo
     * parameter repeats only the local file name, so it must follow setFileInfo. Unlike the other
     * upload methods, this one passes the callback both the code and the raw response JSON.
     */
    public static TaskHandle updatePersonPhoto(String people_id, String new_photo, final HttpRequestManager.ResultCallback callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return null;
        }

        UploadRequest uploadInfo = new UploadRequest(HostConfig.HostType.HOST_TYPE_AI,
                HostConfig.faceModifyPath);

        uploadInfo.addParam("tokenid", AccountManager2.getTokenId());
        uploadInfo.addParam("people_id",people_id);
        uploadInfo.addParam("flag",2);
        uploadInfo.setFileInfo("new_photo", new_photo, 3);
        uploadInfo.addParam("new_photo", uploadInfo.getLocalFile().getName());

        return RequestManager.startUpload(uploadInfo, new RequestManager.JsonCallback()
        {
            @Override
            public void onResult(int rspCode, JSONObject rspObj)
            {
                if (callback != null) {
                    callback.onHttpResult(rspCode, rspObj);
                }
            }
        });
    }

    /**
     * Identical to setFaceImage except for flag 4 here versus 8 there. Both address a face by
     * face_id rather than a person and report only the result code.
     */
    public static TaskHandle updateFaceImage(String face_id, String new_img, final ResultCallback callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return null;
        }

        UploadRequest uploadInfo = new UploadRequest(HostConfig.HostType.HOST_TYPE_AI,
                HostConfig.faceModifyPath);

        uploadInfo.addParam("tokenid", AccountManager2.getTokenId());
        uploadInfo.addParam("face_id",face_id);
        uploadInfo.addParam("flag",4);
        uploadInfo.setFileInfo("new_img", new_img, 3);
        uploadInfo.addParam("new_img", uploadInfo.getLocalFile().getName());

        return RequestManager.startUpload(uploadInfo, new RequestManager.JsonCallback()
        {
            @Override
            public void onResult(int result, JSONObject rspObj)
            {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Uses flag 8 on faceModifyPath and is otherwise the same request as updateFaceImage.
     */
    public static TaskHandle setFaceImage(String face_id, String new_img, final ResultCallback callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return null;
        }

        UploadRequest uploadInfo = new UploadRequest(HostConfig.HostType.HOST_TYPE_AI,
                HostConfig.faceModifyPath);

        uploadInfo.addParam("tokenid", AccountManager2.getTokenId());
        uploadInfo.addParam("face_id",face_id);
        uploadInfo.addParam("flag",8);
        uploadInfo.setFileInfo("new_img", new_img, 3);
        uploadInfo.addParam("new_img", uploadInfo.getLocalFile().getName());

        return RequestManager.startUpload(uploadInfo, new RequestManager.JsonCallback()
        {
            @Override
            public void onResult(int result, JSONObject rspObj)
            {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * The caller's flag is sent unchanged to faceDeletePath for a people_id, so the operation
     * depends entirely on that value. deleteFace and queryFaceByUrl use the same path with fixed
     * flags 1 and 0.
     */
    public static boolean setPersonFlag(int flag, String people_id, final ResultCallback callback)
    {
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }

        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_AI, HostConfig.faceDeletePath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        reqInfo.addParam("flag",flag);
        reqInfo.addParam("people_id",people_id);

        return HttpRequestManager.sendRequest(reqInfo, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int result_code, JSONObject data)
            {
                if (callback != null) {
                    callback.onResult(result_code);
                }
            }
        });
    }

    public static boolean addFace(int flag, String people_id, String img_url, String face_name, final ResultCallback callback){
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }
        // Only flag 1 sends anything. Any other flag sends no request and never calls the
        // callback; people_id goes out under the key face_id.
        if(flag == 1){
            HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_AI, HostConfig.faceRegPath);
            reqInfo.addParam("tokenid", AccountManager2.getTokenId());
            reqInfo.addParam("flag", flag);
            reqInfo.addParam("face_id", people_id);
            reqInfo.addParam("img_url", img_url);
            reqInfo.addParam("face_name",face_name);

            HttpRequestManager.sendRequest(reqInfo, new HttpRequestManager.ResultCallback()
            {
                @Override
                public void onHttpResult(int result_code, JSONObject data)
                {
                    if (callback != null) {
                        callback.onResult(result_code);
                    }
                }
            });
        }
        // the outcome is reported only through the callback
        return false;
    }

    public static TaskHandle addFaceImage(int flag, String face_name, String img_path, final ResultCallback callback){
        if (!AccountManager2.isSessionValid())
        {
            return null;
        }
        // Only flag 0 starts an upload. Any other flag returns null, the same value as an invalid
        // session, so a null return does not tell the two cases apart.
        if(flag == 0){
            UploadRequest uploadInfo = new UploadRequest(HostType.HOST_TYPE_AI, HostConfig.faceRegPath);
            uploadInfo.addParam("tokenid", AccountManager2.getTokenId());
            uploadInfo.addParam("flag", flag);
            uploadInfo.addParam("face_name",face_name);
            uploadInfo.setFileInfo("img_name", img_path, 3);
            uploadInfo.addParam("img_name", uploadInfo.getLocalFile().getName());

            return RequestManager.startUpload(uploadInfo, new RequestManager.JsonCallback()
            {
                @Override
                public void onResult(int result_code, JSONObject rspObj)
                {
                    if (callback != null) {
                        callback.onResult(result_code);
                    }
                }
            });
        }
        return null;
    }

    /**
     * Registers a face from an image URL without sending a flag. people_id and face_list are
     * optional, with face_list sent under face_id, while img_url and face_name are always sent.
     */
    public static boolean addPerson(String people_id, String face_list, String img_url, String face_name, final ResultCallback callback){
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }

        // url upload
        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_AI, HostConfig.faceRegPath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        if (!TextUtils.isEmpty(people_id)) {
            reqInfo.addParam("people_id", people_id);
        }
        if (!TextUtils.isEmpty(face_list)) {
            reqInfo.addParam("face_id", face_list);
        }
        reqInfo.addParam("img_url", img_url);
        reqInfo.addParam("face_name",face_name);
        return HttpRequestManager.sendRequest(reqInfo, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int result_code, JSONObject data)
            {
                if (callback != null) {
                    callback.onResult(result_code);
                }
            }
        });
    }

    public static boolean deleteFace(final String face_id, final ResultCallback callback){
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }
        // Deleting a face uses flag 1 on faceDeletePath keyed by face_id, whereas setPersonFlag on
        // the same path keys by people_id.
        int flag = 1;
        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_AI, HostConfig.faceDeletePath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        reqInfo.addParam("flag", flag);
        reqInfo.addParam("face_id", face_id);

        return HttpRequestManager.sendRequest(reqInfo, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result_code, JSONObject data) {
                if (callback != null) {
                    callback.onResult(result_code);
                }
            }
        });
    }

    /**
     * Looks up by image URL with flag 0 on faceDeletePath. The response body is discarded and only
     * result_code reaches the callback, so no match data is returned.
     */
    public static boolean queryFaceByUrl(String url, final ResultCallback callback){
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }
        HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_AI, HostConfig.faceDeletePath);
        reqInfo.addParam("tokenid", AccountManager2.getTokenId());
        reqInfo.addParam("flag", 0);
        reqInfo.addParam("face_url",url);

        return HttpRequestManager.sendRequest(reqInfo, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int result_code, JSONObject data)
            {
                if (callback != null) {
                    callback.onResult(result_code);
                }
            }
        });
    }

}

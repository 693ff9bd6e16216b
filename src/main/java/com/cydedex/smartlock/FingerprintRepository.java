/*
 * Fetches the fingerprint list of a device through one shared repository object. loadFingerprints
 * calls DeviceApi.queryHubDevice, parses the response JSON with Gson into FingerprintListResponse
 * and passes its data list to the caller's LoadCallback. A non-success code yields (false, null).
 */
package com.cydedex.smartlock;

import com.google.gson.Gson;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerprintListResponse;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;

import java.util.List;

import org.json.JSONObject;

/**
 * 指纹数据仓库（单例模式）
 */
public class FingerprintRepository {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static FingerprintRepository instance;

    /**
     * 获取单例实例（线程安全）
     */
    public static synchronized FingerprintRepository getInstance() {
        // Because the method is synchronized, the null check and the creation happen as one step,
        // so concurrent first calls get the same instance.
        if (instance == null) {
            instance = new FingerprintRepository();
        }
        return instance;
    }

    /**
     * 加载指纹列表
     */
    public void loadFingerprints(DeviceItem deviceItem, LoadCallback callback) {
        DeviceApi.queryHubDevice(
                deviceItem,
                new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int code, JSONObject result) {
                        if (ErrorCodes.isSuccessCode(code)) {
                            // The JSONObject is turned back into a string for Gson. If the
                            // response has no data field, Gson leaves it null, so a success can
                            // still deliver a null list.
                            Gson gson = new Gson();
                            List<FingerprintListResponse.FingerprintInfo> data =
                                    gson.fromJson(result.toString(), FingerprintListResponse.class)
                                            .getData();
                            callback.onResult(true, data);
                        } else {
                            callback.onResult(false, null);
                        }
                    }
                }
        );
    }

    /**
     * 回调接口定义
     */
    public interface LoadCallback {
        /**
         * When success is false, data is always null.
         */
        void onResult(boolean success, List<FingerprintListResponse.FingerprintInfo> data);
    }
}

package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.AppState;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionApi {

    /**
     * This works without a session. tokenid is added only when one exists.
     */
    public static boolean checkAppVersion(final VersionCheckCallback callback)
	{
		HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_ACCESS, HostConfig.appCheckPath);

		String tokenId = AccountManager2.getTokenId();
		if (!TextUtils.isEmpty(tokenId))
			reqInfo.addParam("tokenid", tokenId);
		reqInfo.addParam("version", CydedexApp.getVersionName());
		reqInfo.addParam("version_code", CydedexApp.getVersionCode());
		reqInfo.addParam("platform", BrandConfig.defaultDevicePlatformId);
		reqInfo.addParam("client", "0");
		return HttpRequestManager.sendRequest(reqInfo, new VersionCheckHandler(callback));
	}
	

	
	
    /**
     * This ignores every argument and always returns true, so the send methods below always report
     * success and transmit nothing.
     */
    public static boolean submitNoOp(String rule, String message, String code, JSONArray data, String vid, boolean direct_send)
    {
        return true;
    }
	

	/**
	 * Status 0 is sent as code "200". Any other status is sent as its decimal string, so 404
	 * becomes "404".
	 */
	public static boolean sendWithStatus(String rule, String message, int status, JSONArray data) {
		String code = String.valueOf(status);
		if (status == 0) {
			code = "200";
		}
		return sendWithCode(rule, message, code, data);
	}


	public static boolean sendWithCode(String rule, String message, String code, JSONArray data) {
		return submitNoOp(rule, message, code, data, null, false);
	}
	
	
	public static boolean sendDefault(String rule, String message, String code, JSONArray data) {
		return submitNoOp(rule, message, code, data, null, false);
	}
	
	
    
    public interface VersionCheckCallback {
    	/**
    	 * Callback of check app new version
    	 * @param result_code <p>is success means: <p> isSuccessCode(result_code)
    	 * <p> means exception(jsonObject.getJSONObject("data") error) : other
    	 * @param has_new <p> true      :       has new version, others
    	 * <p> false     :       no new version;
    	 * @param version <p> version name last received from the server
    	 */
		void onResult(int result_code, boolean has_new, String version);
	}
	
    /**
     * Parses the version response into AppState and reports it through the callback given at
     * construction.
     */
    static class VersionCheckHandler implements HttpRequestManager.ResultCallback
    {
    	private VersionCheckCallback callback	= null;
    	
    	/**
    	 * @param callback <p> Not null <p> receives the result of the version check
    	 */
    	public VersionCheckHandler(VersionCheckCallback callback) {
    		this.callback = callback;
    	}

        @Override
        public void onHttpResult(int result_code, JSONObject data)
        {
            boolean hasNew = false;
            try {
            	if (ErrorCodes.isSuccessCode(result_code)) {
            		// Missing "data" or "addition" fields throw here and are handled by the catch.
            		// addition 0 leaves AppState untouched and reports no update.
            		JSONObject info = data.getJSONObject("data");
            		int addition = data.getInt("addition");
            		if (info != null && addition != 0) {
            			AppState.versionCode = info.getInt("version_code");
            			AppState.versionName = info.getString("version_name");
            			AppState.downloadUrl = info.getString("url");
            			AppState.description = info.getString("desc");

            			hasNew = true;
            		}
            	}
            } catch (Exception e) {
            	hasNew = false;
			} finally {
            	// Running in finally means the callback fires exactly once for every response,
            	// including failed parses. The version passed is whatever AppState.versionName last
            	// held, which may be a previous value.
            	callback.onResult(result_code, hasNew, AppState.versionName);
			}
        }
	}
}

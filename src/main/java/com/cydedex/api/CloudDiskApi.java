/*
 * Wraps three cloud-disk calls that share the same shape: check the session, add the token id,
 * point the request at the caller-supplied URL prefix, then send. sendCloudFiles and setFileStatus
 * go through HttpRequestManager and return its boolean. uploadCloudFile instead builds a file
 * upload and hands it to UploadManager, returning a TaskHandle, or null when the session is
 * invalid.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.cloud_memory.manager.UploadManager;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.result.UploadRequest;

public class CloudDiskApi extends HttpCallbacks
{
	/**
	 * folder_id is sent only for a non-empty parent_id, and files is passed through as one string
	 * without any parsing here.
	 */
	public static boolean sendCloudFiles(String urlPrefix, String parent_id, String files, HttpRequestManager.ResultCallback callback)
	{
		if (!AccountManager2.isSessionValid())
		{
			return false;
		}
		
		HttpRequest reqInfo = new HttpRequest(HostConfig.HostType.HOST_TYPE_CLOUD_DISK, HostConfig.uploadApplyPath);
		reqInfo.addParam("tokenid", AccountManager2.getTokenId());
		if (!TextUtils.isEmpty(parent_id)) {
			reqInfo.addParam("folder_id", parent_id);
		}
		reqInfo.addParam("files", files);
		reqInfo.setUrlPrefix(urlPrefix);
		
		return HttpRequestManager.sendRequest(reqInfo, callback);
	}
	
	public static TaskHandle uploadCloudFile(String urlPrefix, String fileId, String contentType, String filePath, long start_pos, long duration, UploadManager.ProgressListener callback)
	{
		if (!AccountManager2.isSessionValid())
		{
			return null;
		}

		UploadRequest reqInfo = new UploadRequest(HostType.HOST_TYPE_CLOUD_DISK, HostConfig.uploadPath);
		
		reqInfo.addParam("tokenid", AccountManager2.getTokenId());
		reqInfo.addParam("file_id", fileId);
		reqInfo.setUploadInfo("file_name", filePath, contentType);
		// The file_name parameter is read from the local file registered by setUploadInfo, so this
		// line must stay after that call. It carries only the file's name, not its path.
		reqInfo.addParam("file_name", reqInfo.getLocalFile().getName());
		
		reqInfo.setUrlPrefix(urlPrefix);
		
		// start_pos and duration are passed to the upload manager unchanged.
		return UploadManager.upload(reqInfo, fileId, start_pos, duration, callback);
	}
	

	
	
	/**
	 * Reports the int status code for fileId exactly as given; its value is not checked here.
	 */
	public static boolean setFileStatus(String urlPrefix, String fileId, int code, HttpRequestManager.ResultCallback callback)
	{
		if (!AccountManager2.isSessionValid())
		{
			return false;
		}
		
		HttpRequest reqInfo = new HttpRequest(HostType.HOST_TYPE_CLOUD_DISK, HostConfig.uploadReportPath);
		reqInfo.addParam("tokenid", AccountManager2.getTokenId());
		reqInfo.addParam("file_id", fileId);
		reqInfo.addParam("status", code);
		
		reqInfo.setUrlPrefix(urlPrefix);
		
		return HttpRequestManager.sendRequest(reqInfo, callback);
	}
}

/*
 * Sends voice-message and chime requests for a device and manages the local file cache for
 * downloaded media. Upload is two-step: the raw file goes to the file server first, and the
 * returned url is then registered through addMediaFile, whose reply reaches the caller. Downloads
 * and existence checks both map a url to a local path through FileCacheHelper.getVideoPath, so a
 * file saved by startFileDownload is found later by downloadFile and getExistingFilePath.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.RequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.result.UploadRequest;
import com.cydedex.support.util.FileCacheHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageRequest extends DeviceApi
{
	/**
	 * result 0 is used for a cache hit; filePath is null when the download yields no file.
	 */
	public interface FileReadyCallback 
	{
		void onResult(int result, String filePath);
	}
	
	/**
	 * Query voice message list
	 */
	public static boolean queryVoiceMessages(String physicalId, HttpCallbacks.ModelListCallback<VoiceMessage> callback)
	{
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.mediaFileGetPath); 
		request.addParam("tokenid", AccountManager2.getTokenId()); 
		request.addParam("physical_id", physicalId);
		// The list is filtered on the server by dev_type 3 and media_type 0, the same media_type
		// that addMediaFile registers with.
		request.addParam("dev_type", 3);
		request.addParam("media_type", 0);
		return HttpRequestManager.sendRequest(request, new HttpCallbacks.ModelListResultHandler<VoiceMessage>(VoiceMessage.class, callback));
	}
	
	/**
	 * Set voice message list
	 */
	public static boolean setMediaFileList(DeviceItem device, String idList, HttpCallbacks.ResultCallback callback)
	{
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.mediaFileSetPath); 
		request.addParam("tokenid", AccountManager2.getTokenId()); 
		request.addParam("physical_id", device.physical_id);
		request.addParam("dev_type", device.type());
		request.addParam("list", idList);
		return HttpRequestManager.sendRequest(request, new HttpCallbacks.SimpleResultHandler(callback));
	}
	
	/**
	 * Delete voice messages
	 */
	public static boolean deleteMediaFiles(DeviceItem device, String idList, HttpCallbacks.ResultCallback callback)
	{
		// Returns false without a request when there is no device or nothing to delete, and the
		// callback is then not called.
		if(device == null || TextUtils.isEmpty(idList))
			return false;
		
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.mediaFileDelPath); 
		request.addParam("tokenid", AccountManager2.getTokenId()); 
		request.addParam("physical_id", device.physical_id);
		request.addParam("dev_type", device.type());
		request.addParam("ids", idList);
		return HttpRequestManager.sendRequest(request, new HttpCallbacks.SimpleResultHandler(callback));
	}
	
	/**
	 * Register uploaded voice message to server
	 */
	public static boolean addMediaFile(DeviceItem device, String url, String name, HttpCallbacks.ModelCallback<VoiceMessage> callback)
	{
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.mediaFileAddPath); 
		request.addParam("tokenid", AccountManager2.getTokenId()); 
		request.addParam("physical_id", device.physical_id);
		request.addParam("dev_type", device.type());
		request.addParam("media_type", 0);
		// url is the file-server address returned by uploadVoiceMessage, sent as "mid".
		request.addParam("mid", url);
		request.addParam("name", name);
		return HttpRequestManager.sendRequest(request, new HttpCallbacks.ModelResultHandler<VoiceMessage>(VoiceMessage.class, callback));
	}
	
	/**
	 * Set chime
	 */
	public static boolean setChime(String physical_id, int ringInterval, HttpCallbacks.ResultCallback callback)
	{
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.setChimePath); 
		request.addParam("tokenid", AccountManager2.getTokenId()); 
		request.addParam("physical_id", physical_id);
		// The ringInterval argument is sent under the "chime" key unchanged.
		request.addParam("chime", ringInterval);
		return HttpRequestManager.sendRequest(request, new HttpCallbacks.SimpleResultHandler(callback));
	}
	
	/**
	 * Download file if not exists in cache
	 */
	public static TaskHandle downloadFile(String url, FileReadyCallback callback)
	{
		TaskHandle handle = null;
		if(!TextUtils.isEmpty(url))
		{
			String path = FileCacheHelper.getVideoPath(url);
			File file = new File(path);
			// A cached file short-circuits the network: the callback runs synchronously with 0 and
			// the path, and TaskHandle.EMPTY is returned so callers still get a non-null handle.
			if(file.exists())
			{
				if(callback != null)
				{
					callback.onResult(0, path);
				}
				handle = TaskHandle.EMPTY;
			}
			else
			{
				handle = startFileDownload(url, path, callback);
			}
		}
		// Stays null only for an empty url, in which case the callback is never invoked.
		return handle;
	}
	
	/**
	 * Upload raw file to file server first, and then add it to server list
	 */
	public static TaskHandle uploadVoiceMessage(final DeviceItem device, final String name, String filePath, final HttpCallbacks.ModelCallback<VoiceMessage> callback)
	{
		TaskHandle handle = null;
		// Invalid arguments return a null handle and never call the callback.
		if(device != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(filePath))
		{
			UploadRequest request = new UploadRequest(HostConfig.HostType.HOST_TYPE_FILE_SERVER, HostConfig.fileUploadPath);
			request.addParam("tokenid", AccountManager2.getTokenId());
			request.addParam("physical_id", "");
			request.addParam("file_type", 0);
			// setFileInfo must come before getLocalFile on the next line, which derives the
			// uploaded "file_name" from the local file's name.
			request.setFileInfo("file_name", filePath, 3);
			request.addParam("file_name", request.getLocalFile().getName());
			handle = RequestManager.startUpload(request, new RequestManager.JsonCallback(){

				@Override
				public void onResult(int result, JSONObject json) {
					try {
						if(ErrorCodes.isSuccessCode(result))
						{
							String url = json.getString("url");
							// The same callback is handed to addMediaFile, so on success the
							// caller hears back only after registration finishes, with its result
							// and VoiceMessage.
							addMediaFile(device, url, name, callback);
						}
						else if(callback != null)
						{
							callback.onResult(result, null);
						}
					} catch (JSONException e) {
						// The callback gets the upload's own result code, which may be a success
						// code, paired with a null model when the reply lacks "url".
						e.printStackTrace();
						if(callback != null)
						{
							callback.onResult(result, null);
						}
					}
				}});
		}
		return handle;
	}
	
	/**
	 * Start file downloading task
	 */
	public static TaskHandle startFileDownload(String url, String filePath, final FileReadyCallback callback)
	{
		HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_FILE_SERVER, HostConfig.fileGetPath);
		request.addParam("tokenid", AccountManager2.getTokenId());
		request.addParam("url", url);
		// 6 * 10000 = 60,000 ms read timeout, with an 8,000 ms connect timeout.
		request.setReadTimeout(6 * 10000);
		request.setConnectTimeout(8000);
		// Downloads straight to the cache path chosen by the caller; the callback receives the
		// file's absolute path, or null when no file came back.
		return RequestManager.startDownload(request, filePath, new RequestManager.FileCallback(){

			@Override
			public void onResult(int result, File file) {
				if(callback != null)
				{
					callback.onResult(result, file == null ? null : file.getAbsolutePath());
				}
			}});
	}
	
	/**
	 * Get local file path if file exists
	 */
	public static String getExistingFilePath(String url)
	{
		String filePath = null;
		if(!TextUtils.isEmpty(url))
		{
			filePath = FileCacheHelper.getVideoPath(url);
			// Returns null for an empty url or when the cache path does not exist yet, so a
			// non-null value always names an existing file at call time.
			if(!(new File(filePath).exists()))
			{
				filePath = null;
			}
		}
		return filePath;
	}
}

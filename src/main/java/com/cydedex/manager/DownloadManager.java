/*
 * Keeps one shared instance that fetches a list of video clips from the server, reports discovery
 * progress and starts clip video downloads. Setting a listener starts a fetch. A successful reply
 * replaces the stored clip list, and startDownload searches only that stored list. Discovery runs
 * separately, and each percent it reports comes back tagged with the request type.
 */
package com.cydedex.manager;

import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.MusicApi;
import com.cydedex.data.VideoClipItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.RequestManager;
import com.cydedex.support.util.MediaFileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager extends HttpCallbacks {
	
	private static DownloadManager instance;
    private Set<Object> pendingRequests = new HashSet<Object>();
    private List<VideoClipItem> clipList = new ArrayList<VideoClipItem>();
    private DownloadListener listener;

	/**
	 * Double-checked lazy creation: the lock is taken only while the instance is still null, so
	 * later calls return the existing object without locking.
	 */
	public static DownloadManager getInstance() {
		if(null == instance) {
			synchronized (DownloadManager.class) {
				if(null == instance) {
					instance = new DownloadManager();
				}
			}
		}
		return instance;
	}

    public boolean startRequest(int type, String transferId, final ProgressCallback callback){
    	// Returns whatever DeviceApi.queryDiscovery returns. The adapter passes each percent it
    	// receives to the callback, together with the type given here.
    	return DeviceApi.queryDiscovery(type, transferId, new DownloadListenerAdapter(type, callback));
    }
    
    private class DownloadListenerAdapter implements DeviceApi.DiscoveryCallback{
    	
    	private int type;
    	private ProgressCallback callback;
    	
    	public DownloadListenerAdapter(int type, ProgressCallback callback){
    		this.type = type;
    		this.callback = callback;
    	}

		@Override
		public void onDiscoveryResult(int percent) {
			callback.onProgress(type, percent);
		}

    }
    
    public interface ProgressCallback{
    	void onProgress(int type, int percent);
    }

    /**
     * Takes the listener and reloads the clip list for it.
     */
    public void setListener(DownloadListener listener){
    	this.listener = listener;
    	// The outcome of the fetch arrives later through onStatusChanged on this listener, not
    	// through this call.
    	refreshClipList();
    }

    public List<VideoClipItem> getClipList(){
    	// Returns the field itself. A later successful refresh assigns a new list, so a reference
    	// taken before that keeps the old items.
    	return clipList;
    }

    /**
     * The list is replaced only by a successful reply. The listener then gets the result code,
     * with progress 100 when the list is loaded and 0 otherwise.
     */
    private boolean refreshClipList(){
    	return MusicApi.getClipList(new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject response) {
				boolean loaded = false;
				if (ErrorCodes.isSuccessCode(result)) {
					try {
						// Items are collected into a fresh list, so an exception partway through
						// parsing leaves clipList as it was.
						List<VideoClipItem> list = new ArrayList<VideoClipItem>();
						JSONArray data = response.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							VideoClipItem item = VideoClipItem.createFromJsonObj(data.getJSONObject(i));
							// Entries that createFromJsonObj turns into null are skipped, so the
							// list can be shorter than the data array.
							if (item != null) list.add(item);
						}
						clipList = list;
						loaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (listener != null) listener.onStatusChanged(result, loaded ? 100 : 0);
			}
		});
    }

    /**
     * Downloads the video of a clip of the list as an .mp4. Returns false when the clip is not in
     * the list or the download cannot start.
     */
    public boolean startDownload(Long clipId, RequestManager.FileProgressCallback callback){
    	for (VideoClipItem clip : clipList) {
    		if (clip.clip_id == clipId) {
    			// The first matching clip decides the result, which is true when downloadVideoFull
    			// hands back a non-null value.
    			return MediaFileUtils.downloadVideoFull(clip.full_video_url, clip.physical_id, ".mp4",
    					HostConfig.fileDownloadPath, callback) != null;
    		}
    	}
    	return false;
    }

    public interface DownloadListener{
    	void onStatusChanged(int status, int progress);
    }

    
}

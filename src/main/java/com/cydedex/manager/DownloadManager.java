package com.cydedex.manager;

import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;

import java.util.HashSet;
import java.util.Set;

public class DownloadManager extends HttpCallbacks {
	
	private static DownloadManager instance;
    private Set<Object> pendingRequests = new HashSet<Object>();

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
    	// The boolean comes straight from queryDiscovery. Progress is tagged with type so one
    	// callback can tell requests apart.
    	return DeviceApi.queryDiscovery(type, transferId, new DownloadListenerAdapter(type, callback));
    }
    
    private class DownloadListenerAdapter implements DeviceApi.OperationCallback{
    	
    	private int type;
    	private ProgressCallback callback;
    	
    	public DownloadListenerAdapter(int type, ProgressCallback callback){
    		this.type = type;
    		this.callback = callback;
    	}

		@Override
		public void onOperationResult(int percent) {
			// callback must be non-null.
			callback.onProgress(type, percent);
		}

    }
    
    public interface ProgressCallback{
    	void onProgress(int type, int percent);
    }
    
}

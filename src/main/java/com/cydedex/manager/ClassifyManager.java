package com.cydedex.manager;

import com.cydedex.api.DeviceApi;
import com.cydedex.data.ClassifyItemBean;
import com.cydedex.data.base.BaseItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the public devices of the discovery classes, page by page.
 */
public class ClassifyManager {

	private static ClassifyManager instance;

	public static ClassifyManager getInstance() {
		if (instance == null) {
			synchronized (ClassifyManager.class) {
				if (instance == null) {
					instance = new ClassifyManager();
				}
			}
		}
		return instance;
	}

	private ClassifyManager() {
	}

	/**
	 * Asks for count devices from offset start, of class type alone or of every class. The map
	 * keeps the classes of the reply in their order, keyed 0..n-1; it is empty on failure.
	 */
	public boolean loadClassifyDevices(final int start, int count, int type, boolean allClasses, final OnLoadListener listener) {
		return DeviceApi.queryPublicDevices(start, count, allClasses ? -1 : type, new HttpRequestManager.ResultCallback() {
			@Override
			public void onHttpResult(int result, JSONObject response) {
				TreeMap<Integer, ClassifyItemBean> map = new TreeMap<Integer, ClassifyItemBean>();
				boolean success = ErrorCodes.isSuccessCode(result);
				if (success) {
					try {
						JSONArray classes = response.getJSONArray("data");
						for (int i = 0; i < classes.length(); i++) {
							ClassifyItemBean item = BaseItem.createFromJson(ClassifyItemBean.class, classes.getJSONObject(i));
							if (item != null) {
								map.put(map.size(), item);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						success = false;
						map.clear();
					}
				}
				if (listener != null) {
					listener.onDataLoaded(start, success, map);
				}
			}
		});
	}

	public interface OnLoadListener {
		void onDataLoaded(int start, boolean success, TreeMap<Integer, ClassifyItemBean> map);
	}
}

/*
 * Rebuilds a shared index-to-mode_type map from the JSON order list that the order edit screen
 * saves under key_mode_sort_list in GlobalPrefs.
 */
package com.cydedex.ui.scene;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.cydedex.data.SortModeItem;
import com.cydedex.support.prefs.GlobalPrefs;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneModeSortCache 
{
	private static ArrayMap<Integer, Integer> sortMap = null;
	
	/**
	 * Each call clears and refills the same static map. It returns null until some entry has been
	 * parsed, and after that a missing preference yields the empty map. Null items are skipped,
	 * and a later entry with a repeated index overwrites the earlier one. A parse failure keeps
	 * the entries read so far.
	 */
	public static ArrayMap<Integer, Integer> loadSortMap() {
		if(sortMap != null) 
			sortMap.clear();
		String sortModeString = GlobalPrefs.getString("key_mode_sort_list", "");
		if(!TextUtils.isEmpty(sortModeString)) {
			try {
				JSONArray json = new JSONArray(sortModeString);
				for(int i = 0; i < json.length(); i++) {
					SortModeItem item = SortModeItem.createFromJson(json.getJSONObject(i));
					if(item != null) {
						if(sortMap == null)
						    sortMap = new ArrayMap<Integer, Integer>();
						sortMap.put(item.index, item.mode_type);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sortMap;
	}
}

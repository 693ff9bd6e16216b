package com.cydedex.ui.homedevice;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.cydedex.data.SortDeviceItem;
import com.cydedex.support.prefs.GlobalPrefs;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the stored device order, mapping each index to a physical id.
 */
public class DeviceSortCache {
    public static ArrayMap<Integer, String> loadSortOrder() {
        // Every call builds its own map, as device lists are sorted on several threads at once.
        // null is returned until one valid item has been read.
        ArrayMap<Integer, String> sortCache = null;

        String sortedList = GlobalPrefs.getString("key_device_sort_list", "");
        if (!TextUtils.isEmpty(sortedList)) {
            try {
                JSONArray sortedArray = new JSONArray(sortedList);
                for (int i = 0; i < sortedArray.length(); i ++) {
                    SortDeviceItem sortItem = SortDeviceItem.createFromJson(sortedArray.getJSONObject(i));
                    if (sortItem != null) {
                        if (sortCache == null) {
                            sortCache = new ArrayMap<>();
                        }

                        // A repeated index keeps the last id.
                        sortCache.put(sortItem.index, sortItem.physical_id);
                    }
                }
            } catch (JSONException e) {
                // Items read before a parse error stay in the map.
                e.printStackTrace();
            }
        }

        return sortCache;
    }
}

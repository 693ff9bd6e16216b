/*
 * Keeps a list of device physical IDs whose upgrade should be ignored, saved as a JSON array
 * string under one GlobalPrefs key. Every query and add reloads the list from prefs first, so the
 * stored string is what counts and the in-memory list is only a working copy.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.support.prefs.GlobalPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IgnoredUpgradeStore {

	private static IgnoredUpgradeStore instance;

	/**
	 * Lazily creates the one shared store and returns it.
	 */
	public static IgnoredUpgradeStore getInstance() {
		if (instance == null) {
			synchronized (IgnoredUpgradeStore.class) {
				if (instance == null) {
					instance = new IgnoredUpgradeStore();
				}
			}
		}

		return instance;
	}

	private List<String> ignoredIds = new ArrayList<String>();

	public boolean isIgnored(String physicalId) {
		loadIgnored();

		if (ignoredIds != null) {
			return ignoredIds.contains(physicalId);
		}
		return false;
	}

	/**
	 * Duplicates are not checked, so adding an ID twice stores it twice.
	 */
	public void addIgnored(String physicalId) {
		loadIgnored();

		if (ignoredIds != null) {
			ignoredIds.add(physicalId);
			saveIgnored();
		}
	}

	private void saveIgnored() {
		JSONArray array = new JSONArray();
		for (String item : ignoredIds) {
			array.put(item);
		}
		GlobalPrefs.putString( "key_dev_upgrade_ignore", array.toString());
	}

	/**
	 * Clears the list before parsing, so an empty pref leaves it empty. If the array breaks
	 * partway, only the items read before the error stay.
	 */
	private void loadIgnored() {
		String str = GlobalPrefs.getString("key_dev_upgrade_ignore", "");

		ignoredIds.clear();
		if( !TextUtils.isEmpty(str)){
			try {
				JSONArray array = new JSONArray(str);
				if (array.length() == 0) {
					return ;
				}

				for (int i = 0, count = array.length(); i < count; i++) {
					String item = (String)array.get(i);
					ignoredIds.add(item);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

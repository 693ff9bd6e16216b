/*
 * Top-level customization config that groups the tab, home-action, add-device and device-setting
 * flag sets and loads and saves them with Nson. The static helpers turn one flag into a boolean or
 * an Android View visibility, with only 1 counting as on.
 */
package com.cydedex.data.custom;

import android.view.View;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class CustomItem extends BaseItem {

	public CustomTabPageItem main_tab_page = new CustomTabPageItem();
	public CustomActionItem home_action = new CustomActionItem();
	public CustomDevAddItem dev_add = new CustomDevAddItem();
	/**
	 * Unlike the other three groups, this one starts null, so code that reads it must check for
	 * null before JSON has filled it.
	 */
	public CustomDevSettingItem dev_setting;

	public static int getVisibility(int g_param) {
		// For example, 1 gives VISIBLE, while 0 or 2 give GONE rather than INVISIBLE, so a hidden
		// view takes no layout space.
		return g_param == 1 ? View.VISIBLE : View.GONE;
	}

	public static boolean isNeeded(int g_param) {
		return g_param == 1 ? true : false;
	}

	@Override
	public boolean fromJsonObj(JSONObject json) {
		boolean ret = true;
		try {
			Nson.fromJson(this, json);
		}
		catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	@Override
	public JSONObject toJsonObj() {
		return Nson.toJson(this);
	}

	@Override
	public String toString() {
		// Builds the whole JSON tree again on every call.
		return toJsonObj().toString();
	}
}

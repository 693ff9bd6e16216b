/*
 * Holds one int flag per main-page tab, mapped to and from JSON by Nson. fromJsonObj returns false
 * when the mapping throws.
 */
package com.cydedex.data.custom;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class CustomTabPageItem extends BaseItem {

	public int discovery;
	public int event;
	public int home;
	public int me;
	public int store;
	public int voice_control;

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

}

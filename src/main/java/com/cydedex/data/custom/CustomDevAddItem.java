/*
 * Nson fills the fields by reflection and toJsonObj writes them back the same way; a parse failure
 * is logged and reported as false.
 */
package com.cydedex.data.custom;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * The dev_add section of the custom configuration.
 */
public class CustomDevAddItem extends BaseItem {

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

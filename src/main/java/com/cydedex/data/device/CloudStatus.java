/*
 * Cloud-status template holding a type, a day count and a list of pid strings, filled from JSON by
 * Nson. pid starts as an empty list, so readers need no null check before JSON arrives.
 * createFromJson returns null for a null input or a failed parse.
 */
package com.cydedex.data.device;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import java.util.ArrayList;

import org.json.JSONObject;

public class CloudStatus extends BaseItem {
	private static final long serialVersionUID = 1;
	public String template;
	public int type;
	public int day;
	public ArrayList<String> pid = new ArrayList();

	public boolean fromJsonObj(JSONObject json) {
		boolean ret = true;
		try {
			Nson.fromJson(this, json);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public static CloudStatus createFromJson(JSONObject obj) {
		return (CloudStatus) BaseItem.createFromJson(CloudStatus.class, obj);
	}
}

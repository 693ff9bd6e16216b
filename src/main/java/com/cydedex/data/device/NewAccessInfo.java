/*
 * Holds a newly accessed device's physical id, type and picture URL; the fields start as null and
 * -1 until fromJsonObj fills them.
 */
package com.cydedex.data.device;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class NewAccessInfo extends BaseItem {

	public String physical_id = null;
	public int device_type = -1;
	public String pic_url = null;

	@Override
	public boolean fromJsonObj(JSONObject jobj) {
		try {
			Nson.fromJson(this, jobj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

}

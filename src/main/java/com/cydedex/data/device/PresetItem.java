/*
 * Holds a preset linked to a hub and a trigger, with two on/off switches read through isUseon and
 * isPreseton, filled from JSON by fromJsonObj.
 */
package com.cydedex.data.device;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class PresetItem extends BaseItem {

	private static final long serialVersionUID = 1L;
	
	public static final int STATE_OFF = 0;
	public static final int STATE_ON = 1;
	
	public String hub_id;
	public String trigger_id;
	public String pic_url = null;
	public String preset_name;
	public String device_name;
	public int device_type;
	public int use_on = 0;//0，不使能，1，使能
	/**
	 * Defaults to on, while use_on defaults to off.
	 */
	public int preset_on = STATE_ON;//0,关，1，开
	
	public boolean isUseon() {
		// Any nonzero value counts as on, not only STATE_ON, so 2 also returns true.
		return use_on != STATE_OFF;
	}
	
	public boolean isPreseton() {
		return preset_on != STATE_OFF;
	}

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
	
	/**
	 * @return null
	 */
	public static PresetItem createFromJson(JSONObject obj) {
		return null;
	}

}

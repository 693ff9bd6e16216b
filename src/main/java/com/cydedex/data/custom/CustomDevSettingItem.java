/*
 * Holds one int flag per device-setting entry and maps the public fields to and from JSON through
 * Nson. A failed mapping is printed and reported as false.
 */
package com.cydedex.data.custom;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class CustomDevSettingItem extends BaseItem {
	/**
	 * Each field is 0 until fromJsonObj fills it. CustomItem's helpers count only 1 as enabled, so
	 * any other value, such as 2 or -1, hides the entry just as 0 does.
	 */
	public int back_light_adjust;
	public int blue_tooth;
	public int buzzer_setting;
	public int cloud_service;
	public int detection_area;
	public int detection_setting;
	public int device_volume;
	public int door_chime;
	public int frame_rate;
	public int humidity;
	public int light_control;
	public int light_schedule;
	public int mode_setting;
	public int motion_clip_length;
	public int motion_trace;
	public int network_state;
	public int night_light_setting;
	public int night_vision;
	public int night_vision_schedule;
	public int power_management;
	public int preset_setting;
	public int ring_alert;
	public int share_mgr;
	public int signal_strength;
	public int smart_access;
	public int sound_detection;
	public int storage_mgr;
	public int temp_protect;
	public int temperature;
	public int thermostat_schedule;
	public int usage_data;
	public int voice_msg;
	public int z_smart;

	@Override
	public boolean fromJsonObj(JSONObject json) {
		boolean ret = true;
		try {
			// The exception is swallowed so that the caller sees only the false result.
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

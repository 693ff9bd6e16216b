/*
 * Parses one device class and its devices from JSON, replacing whatever mDevices held before and
 * stamping each parsed device with the class's type and name.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.cydedex.data.device.PublicDeviceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class of public devices: {"type", "type_name", "devices": [public device, ...]}. Each device
 * takes over the type and name of its class.
 */
public class ClassifyItemBean extends BaseItem {

	private static final long serialVersionUID = 1L;

	public int type;
	public String typeName;
	public List<PublicDeviceItem> mDevices = new ArrayList<PublicDeviceItem>();

	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			// getInt throws when "type" is missing or not a number, which lands in the catch and
			// returns false.
			type = obj.getInt("type");
			typeName = obj.optString("type_name", null);
			// Cleared first so parsing again replaces the list instead of appending to it.
			mDevices.clear();
			JSONArray devices = obj.optJSONArray("devices");
			if (devices != null) {
				for (int i = 0; i < devices.length(); i++) {
					PublicDeviceItem device = PublicDeviceItem.createFromJson(devices.getJSONObject(i));
					// Entries that createFromJson rejects are skipped, and the rest are still
					// kept.
					if (device != null) {
						device.setTypeValue(type, typeName);
						mDevices.add(device);
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}

/*
 * Describes a firmware upgrade for a device, parsed from JSON, with a state code from the STATR
 * constants and a progress value. After the generic field fill, fromJsonObj derives last_version
 * from the newver list.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class DeviceUpgradeItem extends BaseItem {
	
	private static final long serialVersionUID = 1L;
	/** success. */
	public static final int STATR_Success = 0;
	/** updating. */
	public static final int STATR_Updating = 1;
	/** failed. */
	public static final int STATR_Failed = 2;
	/** available. */
	public static final int STATR_Available = 3;
	
	public String last_version = "";
	public String newver;
	public String url = "";
	public int force = 0;
	public int silence = 0;
	public String desc = "";
	public int state = 0;
	public int progress = 0;

	@Override
	public boolean fromJsonObj(JSONObject jobj) {
		try {
			Nson.fromJson(this, jobj);
			if (!TextUtils.isEmpty(newver)) {
				String[] arrNver;
				if (newver.contains("\n")) {
					newver = newver.replace("\n", "");
				}
				// Newlines are stripped first, so a value like "1.0;1.2\n" splits into "1.0" and
				// "1.2", and the last segment, "1.2", becomes last_version.
				arrNver = newver.split(";");
				if (null != arrNver && arrNver.length > 0) {
					last_version = arrNver[arrNver.length - 1];
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the item even when parsing fails, leaving the field defaults in place.
	 */
	public static DeviceUpgradeItem createFromJson(JSONObject jobj) {
		DeviceUpgradeItem duItem = new DeviceUpgradeItem();
		duItem.fromJsonObj(jobj);
		return duItem;
	}
}

/*
 * Describes a publicly shared device with its text fields, location, picture URLs in three sizes,
 * a scene type, and like and click counts. getImageUrl picks one picture URL based on a stored
 * image-load preference, and toJsonUrl packs all three URLs into a JSON array string keyed by the
 * IMG_TYPE codes. Equality rests on physical_id.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.data.base.BaseItem;
import com.cydedex.support.prefs.ImagePrefs;
import com.obvelix.nson.Nson;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicDeviceItem extends BaseItem implements Comparator {

	private static final long serialVersionUID = 1L;

	public static final String IMG_TYPE_DEF = "1";
	public static final String IMG_TYPE_BIG = "2";
	public static final String IMG_TYPE_SMALL = "3";

	/** 精选列表. */
	public static final int TYPE_SCENE_FEATURED = 1;
	/** 热门商家. */
	public static final int TYPE_SCENE_BUSINESS = 2;
	/** 热门景点. */
	public static final int TYPE_SCENE_ATTRACTION = 3;
	/** 出游目的地. */
	public static final int TYPE_SCENE_DESTINATION = 4;

	public String device_name = null;
	public String description = null;
	public String device_scene = null;
	public String device_location = null;
	public String own_idc = null;
	public String time_zone = null;
	public String offset_seconds = null;
	public String aes_key = null;
	public String pic_small = null;
	public String pic_big = null;
	public String pic = null;
	public String physical_id;
	public int device_extend_capacity = 0;
	public long device_supply_capacity = 0;

	public int type;
	public String typeName;
	public int is_like;
	public int like;
	public int click;
	
	public String getImageUrl() {
		// The preference defaults to 3 when unset; types 2 and 3 prefer the big picture, and type
		// 1 prefers the default one.
		int imgType = ImagePrefs.getInt("default_image_load_type", 3);
		if ((2 == imgType || 3 == imgType) && !TextUtils.isEmpty(pic_big))
			return pic_big;
		// Type 2 or 3 reaches this branch only when pic_big is empty, and then pic is returned
		// even if it is empty too; type 1 with an empty pic, or any other preference value, falls
		// through to pic_small.
		if ((3 == imgType && TextUtils.isEmpty(pic_big))
				|| (2 == imgType && TextUtils.isEmpty(pic_big))
				|| (1 == imgType && !TextUtils.isEmpty(pic))) {
			return pic;
		}
		return pic_small;
	}

	public String toJsonUrl() {
		String url = null;
		try {
			JSONArray jarr = new JSONArray();
			JSONObject urlItem = new JSONObject();
			// org.json removes a key whose value is null, so a missing picture leaves its key out;
			// a full set yields [{"1":pic,"2":pic_big,"3":pic_small}].
			urlItem.put(IMG_TYPE_DEF, pic);
			urlItem.put(IMG_TYPE_BIG, pic_big);
			urlItem.put(IMG_TYPE_SMALL, pic_small);
			jarr.put(urlItem);
			url = jarr.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return url;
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
	
	public void setTypeValue(int type, String typeName){
		this.type = type;
		this.typeName = typeName;
	}

	public static PublicDeviceItem createFromJson(JSONObject obj) {
		return createFromJson(PublicDeviceItem.class, obj);
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PublicDeviceItem))
			return false;
		PublicDeviceItem item = (PublicDeviceItem) o;
		// Two items whose physical_id is null are equal only when they are the same object.
		return item == this || physical_id != null && physical_id.equals(item.physical_id);
	}
}

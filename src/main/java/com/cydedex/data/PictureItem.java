/*
 * Holds a picture's id and three URLs, which default to empty strings, and fills them from JSON
 * through Nson.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class PictureItem extends BaseItem {
	private static final long serialVersionUID = 1L;
	public String picture_id;
	public String url = "";
	public String small_url = "";
	public String big_url = "";

	public PictureItem() {

	}

	public PictureItem(String pictureid) {
		picture_id = pictureid;
	}

	public PictureItem(String _pictureid, String surl, String ssmallurl, String sbigurl) {
		picture_id = _pictureid;
		url = surl;
		small_url = ssmallurl;
		big_url = sbigurl;
	}

	/**
	 * Failures are printed and returned as false, not thrown.
	 */
	@Override public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			Nson.fromJson(this, jsonObj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * create PictureItem from json object
	 *
	 * @param jsonObj
	 * @return PictureItem
	 */
	public static PictureItem createFromJson(JSONObject jsonObj) {
		// Passes this class to the inherited generic createFromJson.
		return createFromJson(PictureItem.class,jsonObj);
	}
}

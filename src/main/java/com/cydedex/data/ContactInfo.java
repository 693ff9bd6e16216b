/*
 * Holds one contact row of the friend table. A contact is built empty, from an id, or by copying
 * profile and location fields from a UserInfo. Reading a JSON object goes through Nson reflection
 * in fromJsonObj, while toJsonObj takes the base item's JSON and appends four extension keys:
 * label, note, sharemoment and hidemoment. expandFromString and expandFromJson read back only
 * those four keys, so they restore what expandToString saved without touching the other fields.
 * showName picks the display label, and equals compares contacts by id alone.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.data.base.BaseItem;
import com.cydedex.social.SocialPlatform;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

@DBTableAnnotation(tableName="friend")
public class ContactInfo extends BaseItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unique column; equals also compares on it, so it should be set before contacts are compared.
	 */
	@DBFieldAnnotation(isUnique=true, notNull=false)
	public String id;				// uid
	@DBFieldAnnotation(notNull=false)
	public String email;			// email
	@DBFieldAnnotation(notNull=false)
	public String username;
	@DBFieldAnnotation(notNull=false)
	public String nickname;
	@DBFieldAnnotation(notNull=false)
	public String photoid;   // 用户头像
	public String about;	// 个人介绍
	@DBFieldAnnotation
	public int gender;
	public int showdevice;
	@DBFieldAnnotation(notNull=false)
	public String location_level1;  //省
	@DBFieldAnnotation(notNull=false)
	public String location_level2;  //市
	@DBFieldAnnotation(notNull=false)
	public String location_level3;  //区
	
	@DBFieldAnnotation(notNull=false)
	public int account_type;    // 账号类型

	public String own_idc;          // 账号所在的idc
	@DBFieldAnnotation(notNull=false)
	public String label="";         // 账号标签
	public int add;
	public int flag;
	public long timestamp1;
	public long timestamp2;
	@DBFieldAnnotation(notNull=false)
	public String note="";              // 账号备注
	@DBFieldAnnotation(notNull=false)
	public int sharemoment=1;
	@DBFieldAnnotation(notNull=false)
	public int hidemoment=0;
	@DBFieldAnnotation(notNull=false)
	public String account_id;
	@DBFieldAnnotation
	public long create_time;

	@ExcluderAnnotation
	private String sortLetters;  //显示数据拼音的首字母

	public ContactInfo()
	{

	}

	public ContactInfo(UserInfo info)
	{
		// Copies identity, profile and location fields only; label, note, the two moment flags,
		// account_type and create_time keep their field defaults.
		id = info.id;
		email = info.email;
		username = info.username;
		nickname = info.nickname;
		photoid = info.photoid;
		photoid = info.photo_url;
		about = info.about;
		gender = info.gender;
		showdevice = info.showdevice;
		location_level1 = info.location_level1;
		location_level2 = info.location_level2;
		location_level3 = info.location_level3;
	}
	
	public ContactInfo(String id)
	{
		this.id = id;
	}


	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String showName()
	{
		// Priority is note, then nickname, then username, then id. TextUtils.isEmpty treats null
		// and the empty string alike, so a contact with note "" and nickname "Amy" shows "Amy".
		if (!TextUtils.isEmpty(note))
		{
			return note;
		}
		else if (!TextUtils.isEmpty(nickname))
		{
			return nickname;
		}
		else if (!TextUtils.isEmpty(username))
		{
			return username;
		}
		else
		{
			return id;
		}
	}
	
	public SocialPlatform getAccountType()
	{
		return SocialPlatform.valueOf(account_type);
	}

	public boolean expandFromString(String jsonString)
	{
		boolean ret = false;
		try
		{
			JSONObject jsonObj = new JSONObject(jsonString);
			ret = expandFromJson(jsonObj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public String expandToString()
	{
		JSONObject jsonObj = expandToJson(new JSONObject());
		return jsonObj.toString();
	}

	public boolean expandFromJson(JSONObject jsonObj)
	{
		try
		{
			// Only keys that are present overwrite fields. A key of the wrong type, such as a
			// non-numeric sharemoment, raises JSONException and returns false, but keys read
			// before it stay applied.
			if (jsonObj.has("label"))
				this.label = jsonObj.getString("label");
			
			if (jsonObj.has("note"))
				this.note = jsonObj.getString("note");
			
			if (jsonObj.has("sharemoment"))
				this.sharemoment = jsonObj.getInt("sharemoment");
			
			if (jsonObj.has("hidemoment"))
				this.hidemoment = jsonObj.getInt("hidemoment");

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public JSONObject expandToJson(JSONObject jsonObj)
	{
		try
		{
			// Writes into the caller's object and returns it, so toJsonObj gets the base JSON with
			// these four keys added.
			jsonObj.put("label", this.label);
			jsonObj.put("note", this.note);
			jsonObj.put("sharemoment", this.sharemoment);
			jsonObj.put("hidemoment", this.hidemoment);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	@Override
	public JSONObject toJsonObj()
	{
		return expandToJson(super.toJsonObj());
	}
	
	@Override
	public boolean fromJsonObj(JSONObject jsonObj)
	{		
		try
		{
			// Any Nson failure is reported as false instead of being thrown.
			Nson.fromJson(this, jsonObj);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		
		if (o != null && o instanceof ContactInfo)
		{
			ContactInfo other = (ContactInfo)o;
			// Two contacts with the same id are equal whatever their other fields hold.
			result = this.id.equals(other.id);
		}
		
		return result;
	}

	public static ContactInfo createFromJson(JSONObject obj)
	{
		return createFromJson(ContactInfo.class, obj);
	}
}

/*
 * Pairs a ContactInfo with an is_friend flag, and isFriend is true only for the value FRIEND (1).
 * fromJsonObj builds the wrapped contact from the same JSON object when it has an "id" key and
 * otherwise leaves contact unchanged; it does not read is_friend itself.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONObject;

/**
 * 扩展朋友信息，包含是否是好友以及ContactInfo
 */
public class ContactInfoEx extends BaseItem
{
	private static final long serialVersionUID = 1L;
	public static final int FRIEND = 1;

	public int is_friend = 0;
	@ExcluderAnnotation
	public ContactInfo	contact = null;
	
	public ContactInfoEx()
	{
		
	}
	
	public ContactInfoEx(ContactInfo info)
	{
		contact = info;
	}
	
	/**
	 * 是否是好友
	 * @return true：是  false：不是
	 */
	public boolean isFriend()
	{
		if (is_friend == FRIEND)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean fromJsonObj(JSONObject jsonObj) 
	{
		try
		{
			if (jsonObj.has("id"))
			{
				contact = ContactInfo.createFromJson(jsonObj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public static ContactInfoEx createFromJson(JSONObject obj)
	{
		return createFromJson(ContactInfoEx.class, obj);
	}
}

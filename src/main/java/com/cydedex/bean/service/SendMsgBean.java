/*
 * Holds the server reply to a sent message, its msgid and timestamp, filled from JSON by Nson;
 * mapping errors are printed and reported as a false return.
 */
package com.cydedex.bean.service;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * @Description: 发消息的返回结果
 */
public class SendMsgBean extends BaseItem

{
	private static final long serialVersionUID = 1L;
	public long timestamp;
	public String msgid;

	@Override
	public boolean fromJsonObj( JSONObject object )
	{
		boolean result = true;
		try
		{
			Nson.fromJson( this, object );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
}

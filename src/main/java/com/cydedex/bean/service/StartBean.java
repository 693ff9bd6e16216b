/*
 * Holds the result of starting a service chat (token, timestamp and msgid), filled from JSON by
 * Nson.
 */
package com.cydedex.bean.service;

import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.Logger;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * @Description: 开始客服回话的结果
 */
public class StartBean extends BaseItem

{
	private static final long serialVersionUID = 1L;

	public String token;
	/**
	 * -1 and null stand for fields absent from the reply; MessageBean.createFromItem checks for
	 * both.
	 */
	public long timestamp = -1;
	public String msgid = null;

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
			// Besides the stack trace, logs the class name and the exception message.
			Logger.log( getClass().getSimpleName() + ":" + e.getMessage() );
			result = false;
		}
		return result;
	}
}

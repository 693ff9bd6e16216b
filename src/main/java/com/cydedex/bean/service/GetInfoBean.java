/*
 * Carries the customer-service session info: token, status, three greeting texts and two ordered
 * option maps. fromJsonObj first lets Nson fill the plain fields. It then rebuilds typetemp and
 * gradetemp, which carry ExcluderAnnotation, by parsing their raw JSON text by hand in
 * getFaqItems.
 */
package com.cydedex.bean.service;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * @Description: 客服基本信息
 */
public class GetInfoBean extends BaseItem

{

	private static final long serialVersionUID = 1L;

	public static int STATUS_ISOVER = 3;

	public String token;

	public int status;

	public String welcome;
	public String conclusion;
	public String wait;

	@ExcluderAnnotation
	public TreeMap<Integer, FaqItem> typetemp;
	@ExcluderAnnotation
	public TreeMap<Integer, FaqItem> gradetemp;

	public static TreeMap<Integer, FaqItem> getFaqItems( JSONObject object, String key )
	{
		TreeMap<Integer, FaqItem> faqItems = new TreeMap<>();
		try
		{

			String text = object.getString(key);
			// Drops the first and last characters, the enclosing braces. The text must be at least
			// two characters long, or substring throws and the catch below absorbs it.
			text = text.substring(1 , text.length()-1);
			// Splits only on commas outside double quotes: the lookahead needs an even number of
			// quotes after the comma. For example "1":"a,b","2":"c" yields two items, not three.
			String[] items = text.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
			int i = 0;
			for(String item:items)
			{
				int j = 0;
				item.trim();
				FaqItem bean  = new FaqItem();
				String[] parts = item.split(":(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
				for(String part:parts)
				{
					part = part.trim();
					// Strips one quote from each end of each part. The first part becomes the
					// integer key, the second the text, and any later parts are ignored;
					// "3":"Refund" gives key 3 and value Refund.
					String value = part.substring(1, part.length()-1);
					if(j == 0)
					{
						bean.key = Integer.parseInt(value);
					}
					else if(j==1)
					{
						bean.value = value;
					}
					j++;					
				}
				
				// The map is keyed by position in the text (0, 1, 2...), not by the parsed key, so
				// entries keep their source order.
				faqItems.put(i, bean);
				i++;
			}
		}
		catch ( Exception e )
		{
			// On a parse error the entries built so far are still returned, so the map may be
			// partial but is never null.
			e.printStackTrace();
		}
		return faqItems;
	}

	@Override
	public boolean fromJsonObj( JSONObject object )
	{
		boolean result = true;
		try
		{
			Nson.fromJson( this, object );
			// Runs after Nson.fromJson, so both maps are set from the raw text whatever the mapper
			// did.
			typetemp = getFaqItems( object, "typetemp" );
			gradetemp = getFaqItems( object, "gradetemp" );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "GetInfoBean{" + "token='" + token + '\'' + ", status=" + status + ", welcome='" + welcome + '\'' + ", conclusion='" + conclusion + '\'' + ", wait='" + wait + '\'' + ", typetemp=" + typetemp + ", gradetemp=" + gradetemp + '}';
	}
}

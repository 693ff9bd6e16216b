/*
 * Holds the timestamp the server returns when a service chat ends, filled from a JSON object by
 * the Nson field mapper.
 */
package com.cydedex.bean.service;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class EndBean extends BaseItem

{

    private static final long serialVersionUID = 1L;

    /**
     * timestamp:时间戳.
     */
    public long timestamp;

    @Override
    public boolean fromJsonObj( JSONObject object )
    {
        boolean result = true;
        try
        {
            // Any mapping failure is printed and turned into a false return instead of being
            // thrown to the caller.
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

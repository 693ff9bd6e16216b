/*
 * Holds a result string, an addition string and a string list, filled from JSON through
 * Nson.fromJson.
 */
package com.cydedex.data;

import android.os.Parcel;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.util.Logger;
import com.obvelix.nson.Nson;

import java.util.ArrayList;

import org.json.JSONObject;

public class CloudVaildDay extends ParcelableItem
{

    public String result;
    public String addition;
    public ArrayList<String> data;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    @Override
    public boolean fromJsonObj(JSONObject jobj)
    {

        // Any exception during parsing is printed, logged with the class name and message, and
        // reported as false.
        try {
            Nson.fromJson(this,jobj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(getClass().getSimpleName()+":"+e.getMessage());
        }

        return false;
    }

}

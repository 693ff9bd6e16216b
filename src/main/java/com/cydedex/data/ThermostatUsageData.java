/*
 * Holds thermostat usage for one date, given as year, mon and day, together with per-mode usage
 * counters. Each field is read by hand from JSON only when its key is present, so absent keys keep
 * their earlier values or the default 0.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thermostat使用时长信息
 */
public class ThermostatUsageData extends BaseItem {
    
    public int year;
    public int mon;
    public int day;
    
    public int cooltime;
    public int heattime;
    public int airwavetime;
    public int coolsavetime;
    public int heatsavetime;
    
    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            // A present key holding a non-integer makes getInt throw. The method then returns
            // false, and fields already set from earlier keys stay set.
            if (jsonObj.has("year"))
                year = jsonObj.getInt("year");
            if (jsonObj.has("mon"))
                mon = jsonObj.getInt("mon");
            if (jsonObj.has("day"))
                day = jsonObj.getInt("day");
            
            if (jsonObj.has("cooltime"))
                cooltime = jsonObj.getInt("cooltime");
            if (jsonObj.has("heattime"))
                heattime = jsonObj.getInt("heattime");
            if (jsonObj.has("airwavetime"))
                airwavetime = jsonObj.getInt("airwavetime");
            if (jsonObj.has("coolsavetime"))
                coolsavetime = jsonObj.getInt("coolsavetime");
            if (jsonObj.has("heatsavetime"))
                heatsavetime = jsonObj.getInt("heatsavetime");
            
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static ThermostatUsageData createFromJson(JSONObject jsonObj) {
        return createFromJson(ThermostatUsageData.class, jsonObj);
    }
    
}

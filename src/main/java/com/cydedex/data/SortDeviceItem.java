/*
 * Holds one entry of a device ordering: a position index and the device physical ID, filled from
 * JSON by Nson. The ParserAnnotation names createFromJson as its factory, and a failed parse is
 * logged and reported as false.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

/**
 * 排序设备项目项
 */
@ParserAnnotation(method = "createFromJson")
public class SortDeviceItem extends BaseItem {
    public int index;
    public String physical_id = "";
    
    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.<SortDeviceItem> fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static SortDeviceItem createFromJson(JSONObject jsonObj) {
        return createFromJson(SortDeviceItem.class, jsonObj);
    }
}

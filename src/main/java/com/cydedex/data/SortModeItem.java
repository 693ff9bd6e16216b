/*
 * Holds one entry of a mode ordering: a position index and a mode type that stays -1 unless the
 * JSON supplies it. Nson fills the fields, createFromJson is named as the factory, and a failed
 * parse returns false.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

/**
 * 模式分类明细项目
 */
@ParserAnnotation(method = "createFromJson")
public class SortModeItem extends BaseItem {
    
    public int index;
    
    public int mode_type = -1;
    
    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.<SortModeItem> fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static SortModeItem createFromJson(JSONObject jsonObj) {
        return createFromJson(SortModeItem.class, jsonObj);
    }
    
}

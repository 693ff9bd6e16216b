/*
 * Holds one row of the timezone table, unique by zone name, with an offset string and Chinese and
 * English descriptions, filled from JSON by Nson. getOffsetSeconds turns an offset such as
 * "+08:00" or "-05:30" into signed seconds. It returns Integer.MAX_VALUE for an offset it cannot
 * parse.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONObject;

/**
 * 设备时区
 */
@DBTableAnnotation(tableName = "timezone")
public class TimeZoneItem extends BaseItem {
    private static final long serialVersionUID = 1L;
    
    /**
     * isUnique marks the zone name as the table's unique field.
     */
    @DBFieldAnnotation(isUnique = true)
    private String timezone;
    
    @DBFieldAnnotation
    private String offset;
    
    @DBFieldAnnotation
    private String desc_zh;
    
    @DBFieldAnnotation
    private String desc_en;
    
    public String getTimezone() {
        return timezone;
    }
    
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
    
    public String getOffset() {
        return offset;
    }
    
    /**
     * 根据 '+'或'-' 符号及 时:分 格式，计算时区总偏移数(秒)
     * 
     * @return 时区总偏移数(秒)，解析失败时为Integer.MAX_VALUE
     */
    public int getOffsetSeconds() {
        // A null offset makes this constructor throw before the try, so only the parse errors
        // below are caught.
        StringBuilder num = new StringBuilder(offset);
        int polar = 1;// 定义极性，正数：1，负数：-1
        int hour_split = Integer.MAX_VALUE;
        try {
            
            // Each sign is deleted once, and a minus also sets polar to -1. So "-05:30" becomes
            // "05:30" with polar -1.
            int index = num.indexOf("+");
            if (index >= 0) {// 存在“+”,表达式为+XX:XX,所以去除“+”，表示正数
                num.deleteCharAt(index);
            }
            
            index = num.indexOf("-");
            if (index >= 0) {// 存在“-”,表达式为-XX:XX,所以去除“-”，表示负数
                polar = -1;
                num.deleteCharAt(index);
            }
            
            String[] strArr = num.toString().split(":");// 以 ：进行分割
            // For example, "-05:30" gives hour 5 and min 30*60 = 1800. The total is 5*3600 + 1800
            // = 19800, and multiplying by -1 gives -19800.
            int hour = Integer.valueOf(strArr[0]);// 时区的小时表示数
            int min = Integer.valueOf(strArr[1]) * 60;// 时区的分钟表示数*60，表示换算成秒数
            
            hour_split = hour * 3600 + min;// 总秒数表示（要根据极性相应改变数值大小）
            hour_split = polar * hour_split;// 相应改变为正负数
        } catch (Exception e) {
            
        }
        // Any failure, such as a missing colon or a non-numeric part, skips the assignment and
        // leaves Integer.MAX_VALUE.
        return hour_split;
    }
    
    public void setOffset(String offset) {
        this.offset = offset;
    }
    
    public String getDesc_zh() {
        return desc_zh;
    }
    
    public void setDesc_zh(String desc_zh) {
        this.desc_zh = desc_zh;
    }
    
    public String getDesc_en() {
        return desc_en;
    }
    
    public void setDesc_en(String desc_en) {
        this.desc_en = desc_en;
    }
    
    @Override
    public String toString() {
        return "TimeZoneBean [timezone=" + timezone + ", offset=" + offset + ", desc_zh=" + desc_zh + ", desc_en="
                + desc_en + "]";
    }
    
    @Override
    public boolean fromJsonObj(JSONObject root) {
        try {
            Nson.<TimeZoneItem> fromJson(this, root);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static TimeZoneItem createFromJson(JSONObject jsonObj) {
        return createFromJson(TimeZoneItem.class, jsonObj);
    }
}

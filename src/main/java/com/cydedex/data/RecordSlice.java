/*
 * Represents one recorded time span of a device, stored in the cloud_record table and filled from
 * JSON through Nson. Start and end times are kept raw in seconds, while the getters return
 * milliseconds. The record type separates a plain recording from main-stream and sub-stream alert
 * entries.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import org.json.JSONObject;

/**
 * 录像时间节点信息(只有开始和结束时间)
 */
@DBTableAnnotation(tableName = "cloud_record")
public class RecordSlice extends BaseItem {
    private static final long serialVersionUID = 1L;
    
    // 表示普通录像
    public static final int TYPE_RECORD = 0; // default
    // 表示主码流报警信息
    public static final int TYPE_MAIN_ALERT = 1;
    // 表示从码流报警信息
    public static final int TYPE_SUB_ALERT = 2;
    
    @DBFieldAnnotation public String physical_id;
    
    /**
     * Start of the span in seconds, as parsed and stored. getStartTime scales it to milliseconds.
     */
    @DBFieldAnnotation public long start_time;
    
    @DBFieldAnnotation public long end_time;
    
    // 云录像类型(0表示普通录像 1 主码流录像信息 2从码流录像信息)
    @DBFieldAnnotation private int record_type = TYPE_RECORD;
    
    /**
     * Carries no DBFieldAnnotation, unlike the fields above, and defaults to an empty string.
     */
    public String events = "";
    
    public RecordSlice() {
    }
    
    public RecordSlice(String id, long start, long ends) {
        physical_id = id;
        start_time = start;
        end_time = ends;
    }
    
    public RecordSlice(String id, long start, long ends, int type) {
        physical_id = id;
        start_time = start;
        end_time = ends;
        record_type = type;
    }
    
    /**
     * 是否普通记录
     * 
     * @return true只有普通记录
     */
    public boolean isTypeNormalRecord() {
        return record_type == TYPE_RECORD;
    }
    
    /**
     * 是否Main Stream的报警信息
     * 
     * @return true包含Main Stream报警信息
     */
    public boolean isTypeMainRecord() {
        return record_type == TYPE_MAIN_ALERT;
    }
    
    /**
     * 是否Sub Stream的报警信息
     * 
     * @return true包含Sub Stream报警信息
     */
    public boolean isTypeSubRecord() {
        return record_type == TYPE_SUB_ALERT;
    }
    
    /**
     * 是否为录像记录(普通录像、主码流或从码流)
     * 
     * @return true为录像记录
     */
    public boolean isVideoRecord() {
        // True for all three defined types, so only a record_type outside 0 to 2 makes it false.
        return record_type == TYPE_RECORD || record_type == TYPE_MAIN_ALERT || record_type == TYPE_SUB_ALERT;
    }
    
    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            // Nson fills this object's fields in place. Any exception is caught and reported as
            // false.
            Nson.<RecordSlice> fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public long getStartTime() {
        // Stored seconds times 1000. For example, 1500 gives 1500000 ms.
        return start_time * 1000L;
    }
    
    public void setStartTime(long startTime) {
        // Takes the raw seconds value, not the milliseconds that getStartTime returns. Passing
        // getStartTime() back in would multiply by 1000 a second time.
        this.start_time = startTime;
    }
    
    public long getEndTime() {
        return end_time * 1000L;
    }
    
    public void setEndTime(long endTime) {
        this.end_time = endTime;
    }
    
    public static RecordSlice createFromJson(JSONObject jsonObj) {
        return createFromJson(RecordSlice.class, jsonObj);
    }
}

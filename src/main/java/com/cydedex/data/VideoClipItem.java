/*
 * Describes one recorded video clip from JSON and derives display fields after parsing.
 * fromJsonObj lets Nson fill the raw fields, scales start_time from seconds to milliseconds, and
 * joins each file URL with its file name. It then builds the length text before the date text,
 * because the date text reuses it.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.TimeUtil;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONObject;

public class VideoClipItem extends BaseItem {
    private static final long serialVersionUID = 1L;
    
    /** 片段ID */
    public long clip_id;
    /** 设备ID */
    public String physical_id;
    /** 用户ID */
    public String user_id;
    /** 录制开始时间 */
    public long start_time;
    /** 录制的时长 */
    public int time_length;
    /** 描述 */
    public String description;
    /** 片段名称 */
    public String clip_name;
    /** 图片文件name */
    public String picture_file_name;
    /** 图片文件URL */
    public String picture_file_url;
    /** 视频文件name */
    public String video_file_name;
    /** 视频文件URL */
    public String video_file_url;
    /** 图片完整URL */
    @ExcluderAnnotation public String full_pic_url;
    /** 视频完整URL */
    @ExcluderAnnotation public String full_video_url;
    @ExcluderAnnotation public String format_time_date;
    @ExcluderAnnotation public String format_time_length;
    
    @Override
    public boolean fromJsonObj(JSONObject root) {
        try {
            Nson.<VideoClipItem> fromJson(this, root);
            // Scaled in place, so after parsing start_time holds milliseconds rather than the
            // seconds from JSON.
            start_time = start_time * 1000l;
            full_pic_url = picture_file_url + picture_file_name;
            full_video_url = video_file_url + video_file_name;
            // Order matters here: formatTimeDate appends format_time_length, so that must be set
            // first.
            formatTimeLength(this);
            formatTimeDate(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static VideoClipItem createFromJsonObj(JSONObject jsonObj) {
        return createFromJson(VideoClipItem.class, jsonObj);
    }
    
    public static void formatTimeLength(VideoClipItem clip) {
        // Minutes and seconds, each padded to two digits. For example, 125 seconds gives 02'05".
        clip.format_time_length = String.format("%02d'%02d\"", clip.time_length / 60, clip.time_length % 60);
    }
    
    public static void formatTimeDate(VideoClipItem clip) {
        // Reads start_time as milliseconds, so it expects the value already scaled by fromJsonObj.
        clip.format_time_date = TimeUtil.formatTimeLocal("M/d/yyyy hh:mm:ss a", clip.start_time) + " / "
                + clip.format_time_length;
    }
}

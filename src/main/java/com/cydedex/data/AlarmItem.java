/*
 * Holds one alarm event record for a device and turns its fields into display text, image links
 * and video timing. fromJsonObj fills the record from a JSON object and scales create_time, and
 * compareTo then orders records by create_time, newest first. getDescribe picks a localized
 * description from type. For accessory events it adds getAccessoryName, for water events it uses
 * getWaterSensorDescribe, and for face events it reads the face lists. videoBeginTime and
 * videoEndTime parse times out of the video file name once and keep them in private fields, which
 * getVideoTime subtracts.
 */
package com.cydedex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.BaseItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.obvelix.nson.Nson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AlarmItem extends BaseItem implements Comparable<AlarmItem> {

    private static final long serialVersionUID = 1L;

    public String id;
    public String finger_id;// 指纹ID
    public String passive_id;
    public String from_id;
    public String from_user_id;
    public String from_username;
    public int channel = 0;
    public int type = 0;
    public int analysetype = -1;
    public String recog_person = null;
    public long video_file_size = 0;
    /**
     * Multiplied by 1000 in fromJsonObj right after the JSON read; compareTo sorts on this value.
     */
    public long create_time = 0;
    public long timestamp = 0;
    public String video_file_name = null;
    public String video_file_url = null;
    public String locale_video_file_path = null;
    public int view_mode = VIEW_MODE_DEFAULT;
    public int cloud_playback = 0;
    /**
     * Starts as VIDEO_STATUS_NOT_VIDEO; isVideo does not read this field, it checks video_file_url
     * instead.
     */
    public int video_status = VIDEO_STATUS_NOT_VIDEO;
    public int no_read_urgent = 0;
    public int water_level = 0;//水位级别，异常时可取值1-5，-1为溢出，正常时为0
    public int water_trend = -1; //水位异常时，表示趋势；0-上涨，1-下跌
    public int is_main = -1; //-1 子报警消息, 1主报警消息
    public String main_id = null; //is_main为-1时，标识主报警消息id
    public int if_read = 0; //消息已经读取
    public String aes_key = null;
    public int video_last = 0;
    public String moving_object = null;
    public int view_type = 0;
    /**
     * These lists start empty rather than null; imageCount still tolerates a null image_url, while
     * getUrl indexes it directly.
     */
    public ArrayList<StrangerInfo> stranger_list = new ArrayList<StrangerInfo>(); //陌生人照片url list，
    public ArrayList<FaceInfo> people_list = new ArrayList<FaceInfo>(); //识别人脸的结果
    public ArrayList<String> orig_url = new ArrayList<String>();
    public ArrayList<ImageInfo> image_url = new ArrayList<ImageInfo>();

    public class StrangerInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String face_url; //陌生人图片
        public String face_id; //陌生人图片id
    }

    public class FaceInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String face_name;
        public List<String> face_url; //识别人脸的照片列表
        public String people_id;
    }

    public class ImageInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String image_url;//报警图片
        public int image_size;//图片的大小
    }

    public int imageCount() {
        return image_url != null ? image_url.size() : 0;
    }

    /**
     * Cache for videoBeginTime; 0 doubles as "not parsed yet", so a real start of 00:00:00 is
     * parsed again on every call.
     */
    private int mVideoBeginTime = 0; // 视频开始时间的秒数
    private int mVideoEndTime = 0; // 视频结束时间的秒数

    // 浏览模式
    public static final int VIEW_MODE_DEFAULT = 0; // 默认状态(报警提示信息)
    public static final int VIEW_MODE_ALERT = 1; // 浏览报警信息
    public static final int VIEW_MODE_CLOUD_PLAY_BACK = 2; // 回放模式

    public static final int VIDEO_STATUS_NOT_VIDEO = -1; // 没有视频
    public static final int VIDEO_STATUS_RECORDING = 0; // 录制中
    public static final int VIDEO_STATUS_SUCCESSED = 1; // 录制成功
    public static final int VIDEO_STATUS_FAILED = 2; // 录制失败

    public static final int ORIGINAL_IMAGE = 1; // 原图
    public static final int SMALL_IMAGE = 3; // 略缩图

    /**
     * Maps type to a localized string, and types without a case fall back to the motion text. For
     * types 24 to 27 the name from getAccessoryName goes in front, followed by one space.
     */
    public String getDescribe(DeviceItem mDevice) {
        Resources resources = ResourceHelper.getAppResources();
        String text;

        switch (type) {
            case 4: // 输入输出
                text = resources.getString(R.string.txt_events_alert_io);
                break;
            case 0:
            case 14:
            case 16: // 移动侦测
                text =  resources.getString(R.string.txt_events_alert_move);
                break;
            case 5: // 视频报警
                text = resources.getString(R.string.txt_events_alert_video);
                break;
            case 7: // 已接听
                text = resources.getString(R.string.txt_events_alert_answer);
                break;
            case 8: // 声音报警
                text = resources.getString(R.string.txt_events_alert_sound);
                break;
            case 9: // 婴儿啼哭
                text = resources.getString(R.string.txt_events_alert_baby_cry);
                break;
            case 10: // 未接来电
                text = resources.getString(R.string.txt_events_alert_missed);
                break;
            case 11: // 对讲机的来电
                text = resources.getString(R.string.txt_events_alert_calling);
                break;
            case 12: // 房门打开
                text = resources.getString(R.string.txt_events_alert_door_opened);
                break;
            case 13: // 房门关闭
                text = resources.getString(R.string.txt_events_alert_door_closed);
                break;
            case 19: // 紧急按钮
                text = resources.getString(R.string.txt_events_alert_emergency_button);
                break;
            case 20: //基站在家模式
                text = resources.getString(R.string.txt_events_alert_home_mode);
                break;
            case 21: //基站离家模式
                text = resources.getString(R.string.txt_events_alert_away_mode);
                break;
            case 22: //基站睡眠模式
                text = resources.getString(R.string.txt_events_alert_sleep_mode);
                break;
            case 23: //基站自定义
                text =  resources.getString(R.string.txt_events_alert_custom_mode);
                break;
            case 24: //蜂鸣器打开
                text = getAccessoryName(mDevice) + " " + resources.getString(R.string.txt_events_alert_buzzer_open);
                break;
            case 25: //蜂鸣器关闭
                text = getAccessoryName(mDevice) + " " + resources.getString(R.string.txt_events_alert_buzzer_close);
                break;
            case 26://红外移动侦测
                text = getAccessoryName(mDevice) + " " + resources.getString(R.string.txt_events_alert_pir_activated);
                break;
            case 27://遥控器触发
                text = getAccessoryName(mDevice) + " " + resources.getString(R.string.txt_events_alert_remote_controller_activated);
                break;
            case 18: // 可燃气体传感器
                text = resources.getString(R.string.txt_events_alert_combustible_gas);
                break;
            case 17: // 烟雾传感器
                text = resources.getString(R.string.txt_events_alert_smoke);
                break;
            case 38://智能门锁-开门
                text = resources.getString(R.string.txt_events_alert_smartlock_unlocked);
                break;
            case 39://智能门锁-关门
                text = resources.getString(R.string.txt_events_alert_smartlock_locked);
                break;
            case 28:
                //水位报警
                text = getWaterSensorDescribe(water_level, water_trend);
                break;
            case 34://识别人脸报警
                // A non-empty stranger_list is checked before people_list, so an alarm with both
                // strangers and known people reads as an unknown face.
                if(!TextUtil.isListEmpty(stranger_list)){//陌生人
                    text = resources.getString(R.string.txt_events_alert_face_unknown);
                    break;
                }
                if(!TextUtil.isListEmpty(people_list)){//指定人员
                    String faceName = "";
                    // For one or two people the names are joined with commas and the trailing
                    // comma is cut: names A and B give "A,B," then "A,B", which is formatted into
                    // the 1-to-2 template. Three or more people get the multiple-people text
                    // without names.
                    if(people_list.size() <= 2){//1-2人
                        for(FaceInfo info : people_list){
                            faceName += info.face_name;
                            faceName += ",";
                         }
                        if(!TextUtils.isEmpty(faceName))
                            faceName = faceName.substring(0, faceName.length()-1);
                        text = String.format(resources.getString(R.string.txt_events_alert_face_1_to_2_seen), faceName);
                        break;
                    }
                    text = resources.getString(R.string.txt_events_alert_face_multiple_seen);//多人
                    break;
                }
                // With both lists empty, a face alarm is described like motion.
                text =  resources.getString(R.string.txt_events_alert_move);//其它按“运动监测”处理
                break;
            default:
                text = resources.getString(R.string.txt_events_alert_move);
                break;
        }
        return text;
    }

    /**
     * 获取水位报警描述信息
     */
    private String getWaterSensorDescribe(int level, int trend){
        // For levels above 0 it builds label, space, trend word, space, level word; level 3 with
        // trend 0 gives the level label, the rise word and the level-3 word. A trend other than 0
        // or 1, or a level above 5, leaves that word out while the spaces stay. Level -1 and level
        // 0 each give a single word, and any level below -1 gives an empty string.
        Resources resource = ResourceHelper.getAppResources();
        StringBuilder builder = new StringBuilder();
        if(level > 0){
            builder.append(resource.getString(R.string.water_sensor_water_level));
            builder.append(" ");
            switch (trend){
                case 0://上涨
                    builder.append(resource.getString(R.string.water_sensor_word_rise));
                    break;
                case 1://下跌
                    builder.append(resource.getString(R.string.water_sensor_word_drop));
                    break;
            }
            builder.append(" ");
            switch (level){
                case 1:
                    builder.append(resource.getString(R.string.water_sensor_level_1));
                    break;
                case 2:
                    builder.append(resource.getString(R.string.water_sensor_level_2));
                    break;
                case 3:
                    builder.append(resource.getString(R.string.water_sensor_level_3));
                    break;
                case 4:
                    builder.append(resource.getString(R.string.water_sensor_level_4));
                    break;
                case 5:
                    builder.append(resource.getString(R.string.water_sensor_level_5));
                    break;
            }
        }else if(level == -1){//水位溢出，紧急报警
            builder.append(resource.getString(R.string.water_sensor_overflow_alarm));
        }else if(level == 0){//水位正常
            builder.append(resource.getString(R.string.water_sensor_normal));
        }
        return builder.toString();
    }

    /**
     * （摄像机）获取事件列表更新标志，不同报警类型描述图片资源有所差异
     * @return 更新标志
     */
    public String getUpdateFlag(){
        // Types 26, 0 and 16 share the motion flag; every other type gets the default flag.
        return (type== 26 || type== 0
                || type== 16)?
                ResourceHelper.getString(R.string.txt_update_flag_motion):
                ResourceHelper.getString(R.string.txt_update_flag_default);
    }


    /**
     * 判断是否有视频
     */
    public boolean isVideo() {
        // Only video_file_url decides; video_status and video_file_name are not consulted.
        return !TextUtils.isEmpty(video_file_url);
    }

    /**
     * 判断是否是主报警消息(父)
     */
    public boolean isMainMsg(){
        // is_main starts at -1, so a record that never had it set counts as a child message.
        return is_main == 1 ? true : false;
    }
    /**
     * 通过文件名获取视频的开始时间（秒数）
     */
    public int videoBeginTime() {
        // Parses only when a video URL exists and nothing is cached yet. Characters 16-17, 18-19
        // and 20-21 of the file name are hour, minute and second: "083015" there gives 8*3600 +
        // 30*60 + 15 = 30615. A name that is too short or not numeric throws, the exception is
        // printed, and the value stays 0.
        if (isVideo() && mVideoBeginTime == 0) {
            try {
                String name = FileCacheHelper.getFileName(video_file_name);
                int hour = Integer.valueOf(name.substring(16, 18));
                int minute = Integer.valueOf(name.substring(18, 20));
                int second = Integer.valueOf(name.substring(20, 22));
                mVideoBeginTime = hour * 3600 + minute * 60 + second;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mVideoBeginTime;
    }

    /**
     * 通过文件名获取视频的结束时间（秒数）
     */
    public int videoEndTime() {
        // Same scheme as videoBeginTime but reads characters 23-28; "083115" there gives 30675
        // seconds.
        if (isVideo() && mVideoEndTime == 0) {
            try {
                String name = FileCacheHelper.getFileName(video_file_name);
                int hour = Integer.valueOf(name.substring(23, 25));
                int minute = Integer.valueOf(name.substring(25, 27));
                int second = Integer.valueOf(name.substring(27, 29));
                mVideoEndTime = hour * 3600 + minute * 60 + second;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mVideoEndTime;
    }

    public int getVideoTime() {
        // Duration in seconds, e.g. 30675 - 30615 = 60; if either parse failed, that side counts
        // as 0.
        return videoEndTime() - videoBeginTime();
    }

    public String getUrl(int order) {
        return getUrl(order, 0);
    }

    /**
     * For face alarms (type 34) the first stranger's face_url is returned as is, even when null.
     * Failing that, the first known person's first photo is used if it is non-empty. In every
     * other case the image at imageIndex is used, or null when the index is past the end of
     * image_url.
     */
    public String getUrl(int order, int imageIndex) {
        String url = null;
        if(type==34){//人脸报警
            if(!TextUtil.isListEmpty(stranger_list)){
                url = stranger_list.get(0).face_url;
                return url;
            }
            if(!TextUtil.isListEmpty(people_list)){
                FaceInfo info = people_list.get(0);
                if(!TextUtil.isListEmpty(info.face_url)){//优先图片url
                    url = info.face_url.get(0);
                    if(!TextUtil.isStringEmpty(url)) return url;
                }
            }
        }
        if (imageIndex < image_url.size())
            url = image_url.get(imageIndex).image_url;
        else
            url = null;
        return url;
    }

    /**
     * Door sensor types 12 and 13 return the accessory name. Otherwise, device types 1 and 30
     * append a channel label numbered from 1, so channel 0 shows as 1. A null device gives the
     * generic device label.
     */
    public String getDeviceName(DeviceItem mDevice) {
        String deviceName = ResourceHelper.getString(R.string.txt_Device);
        if(type== 12 || type== 13){//门磁
            return getAccessoryName(mDevice);
        }

        if (mDevice != null) {
            if(mDevice.type() == 1 || mDevice.type() == 30){//多通道(NVR)
                deviceName = mDevice.device_name + "-" + ResourceHelper.getStringFormat(R.string.txt_nvr_alarm_channel, String.valueOf(channel + 1));
            } else {
                deviceName = mDevice.device_name;
            }
        }
        return deviceName;
    }

    /**
     * 如果是门磁类型消息，返回配件名称；其它类型为空串
     */
    public String getAccessoryAlertName(DeviceItem mDevice){
        if(type == 12 || type == 13)
            return getAccessoryName(mDevice);
        return "";
    }

    /**
     * Returns the generic device label unless the device exists and isExtendValid(23, false)
     * holds. In that case the device resolves passive_id to a name.
     */
    public String getAccessoryName(DeviceItem mDevice){
        String deviceName = ResourceHelper.getString(R.string.txt_Device);

        if(mDevice!=null
                && mDevice.isExtendValid(23, false)){
            deviceName = mDevice.getAccessoryName(passive_id);
        }
        return deviceName;
    }

    @Override
    public boolean fromJsonObj(JSONObject jobj) {
        // create_time must be present, because JSONObject.getLong throws when the key is absent;
        // the value read is then multiplied by 1000, e.g. 1700 becomes 1700000. Any exception from
        // Nson.fromJson or that read is printed and turns into false.
        try {
            Nson.fromJson(this, jobj);
            create_time = jobj.getLong("create_time");
            create_time = create_time * 1000;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static AlarmItem createFromJson(JSONObject jobj) {
        // Delegates to the inherited generic createFromJson, passing this class.
        return createFromJson( AlarmItem.class, jobj);
    }
    
    /**
     * Log summary of the id and the video, view and main-message state fields only.
     */
    public String toString() {
        return "id = " + id + " video_last = " + video_last + " video_status = " + video_status
        		+ " view_mode = " + view_mode+" cloud_playback = " + cloud_playback
        		+ " is_main = " + is_main;
    }

	@Override
	public int compareTo(AlarmItem another) {
		// Compares the other item against this one, so a larger create_time sorts first: with this
		// at 2000 and the other at 1000 the result is -1, placing this earlier.
		return Long.valueOf(another.create_time).compareTo(Long.valueOf(this.create_time));
	}
}

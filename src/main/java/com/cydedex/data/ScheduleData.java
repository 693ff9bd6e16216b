/*
 * Holds one weekly schedule entry: a seven-bit day mask, an on/off flag, an optional is_limit
 * value, and an off/on pair of times kept as seconds since midnight in a TimeSliceItem.
 * fromJsonObj reads "HH:MM" strings and turns them into seconds through setOffTime and setOnTime.
 * timeToString and formatTime turn seconds back into text in 12- or 24-hour form. Whichever setter
 * runs first creates the time object, and the getters return 0 while it is null.
 */
package com.cydedex.data;

import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置支持的时间的实体
 */
public class ScheduleData extends BaseItem {
    private static final long serialVersionUID = 1L;
    
    /** 通知时间 */
    public static final int TYPE_NOTIFY = 1;
    /** 休眠时间 */
    public static final int TYPE_CAMERA = 2;
    /** 直播时间 */
    public static final int TYPE_LIVEVIDEO = 4;
    /** 游客应答时间 */
    public static final int TYPE_ANSWERING = 8;
    /** 定时灯时间 */
    public static final int TYPE_LIGTHT_SHCE = 16;
    
    /** 星期天在星期中的下标 */
    public static final int INDEX_SUN = 0;
    /** 星期一在星期中的下标 */
    public static final int INDEX_MON = 1;
    /** 星期二在星期中的下标 */
    public static final int INDEX_TUE = 2;
    /** 星期三在星期中的下标 */
    public static final int INDEX_WED = 3;
    /** 星期四在星期中的下标 */
    public static final int INDEX_THU = 4;
    /** 星期五在星期中的下标 */
    public static final int INDEX_FRI = 5;
    /** 星期六在星期中的下标 */
    public static final int INDEX_SAT = 6;
    
    /** 时间的格式化分割点 */
    private static final String TIME_FORMAT = ":";
    
    /** 半天的小时数 */
    private static final int HALF_DAY_HOURS = 12;
    
    /** 有效时间(单位:秒) */
    public TimeSliceItem time;
    /** 设备开关 */
    public int flag = 0;
    /** 一周中的某些天，位标志，比特位为1，代表选中 */
    public int day = 0;
    /**
     * Left at 0 unless the JSON has an is_limit key.
     */
    public int is_limit = 0;
    
    /**
     * 设置一周中的是否选择
     * 
     * @param weekdayIndex 周的下标
     * @param isSelect 是否选中
     */
    public void setSelectDay(int weekdayIndex, boolean isSelect) {
        // Indices outside 0 to 6 are ignored, so no bit beyond Saturday is touched. For example,
        // index 3 with isSelect true sets bit value 8, turning day 0 into 8.
        if (weekdayIndex < 0 || weekdayIndex > 6)
            return;
        if (isSelect) {
            day |= (1 << weekdayIndex);
        } else {
            day &= ~(1 << weekdayIndex);
        }
    }
    
    /**
     * 判断是否选中
     * 
     * @param weekdayIndex 一天的下标
     * @return 返回是否选中
     */
    public boolean isSelectedDay(int weekdayIndex) {
        // Tests bit weekdayIndex of the mask. With day = 9 (binary 1001), Sunday and Wednesday are
        // selected.
        return (0 != (day & (1 << weekdayIndex)));
    }
    
    /**
     * 获取时间的OFF属性: 设备关闭时间(总秒数)
     * 
     * @return 总秒数
     */
    public int getOffSeconds() {
        // The OFF time is kept as the slice start and the ON time as its end. Returns 0 when no
        // time is set.
        return time == null ? 0 : (int) time.start;
    }
    
    /**
     * 获取时间的ON属性: 设备开启时间（总秒数）
     * 
     * @return 总秒数
     */
    public int getOnSeconds() {
        return time == null ? 0 : (int) time.end;
    }
    
    /**
     * 设置时间的OFF属性: 总秒数
     * 
     * @param offset 总秒数
     */
    public void setOffSeconds(int offset) {
        if (time == null) {
            // When no slice exists yet, the other end starts at 0.
            time = new TimeSliceItem(offset, 0);
        } else {
            time.start = offset;
        }
    }
    
    /**
     * 设置时间的ON属性: 总秒数
     * 
     * @param duration 总秒数
     */
    public void setOnSeconds(int duration) {
        if (time == null) {
            time = new TimeSliceItem(0, duration);
        } else {
            time.end = duration;
        }
    }
    
    /**
     * 设置时间
     * 
     * @param offset 设备关闭时间(单位:秒)
     * @param duration 设备开启时间(单位:秒)
     */
    public void setTime(int offset, int duration) {
        if (time == null) {
            time = new TimeSliceItem(offset, duration);
        } else {
            time.start = offset;
            time.end = duration;
        }
    }
    
    /** 重置时间 */
    public void resetTime() {
        time = null;
    }
    
    /**
     * 设置时间的OFF属性
     * 
     * @param hour 小时
     * @param minute 分钟
     */
    public void setOffTime(int hour, int minute) {
        if (time == null) {
            // Converts to seconds since midnight. For example, 7:30 gives 7*3600 + 30*60 = 27000.
            time = new TimeSliceItem(hour * 3600 + minute * 60, 0);
        } else {
            time.start = hour * 3600 + minute * 60;
        }
    }
    
    /**
     * 设置时间的ON属性
     * 
     * @param hour 小时
     * @param minute 分钟
     */
    public void setOnTime(int hour, int minute) {
        if (time == null) {
            time = new TimeSliceItem(0, hour * 3600 + minute * 60);
        } else {
            time.end = hour * 3600 + minute * 60;
        }
    }
    
    /**
     * 格式化时间的OFF或ON属性
     * 
     * @param off 是否格式化OFF时间
     * @param is24HourFormat 是否24小时制
     * @return 时间
     * */
    public String timeToString(boolean off, boolean is24HourFormat) {
        int seconds = off ? getOffSeconds() : getOnSeconds();
        
        return formatTime(seconds, is24HourFormat);
    }
    
    @Override
    public boolean fromJsonObj(JSONObject root) {
        try {
            // repeat_day, flag, off_at and on_at are required. A missing one throws and the method
            // returns false, and any fields read before it stay changed.
            day = root.getInt("repeat_day");
            flag = root.getInt("flag");
            
            if (root.has("is_limit")) {
                is_limit = root.getInt("is_limit");
            }
            
            String offTime = root.getString("off_at");
            String onTime = root.getString("on_at");
            // Times arrive as "HH:MM". A value with no colon throws when index 1 is read, and that
            // is caught below.
            String[] offTimes = offTime.split(":");
            String[] onTimes = onTime.split(":");
            setOffTime(Integer.valueOf(offTimes[0]), Integer.valueOf(offTimes[1]));
            setOnTime(Integer.valueOf(onTimes[0]), Integer.valueOf(onTimes[1]));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public static ScheduleData createFromJson(JSONObject jsonObj) {
        return createFromJson(ScheduleData.class, jsonObj);
    }
    
    /**
     * 格式化时间
     * 
     * @param second 秒
     * @param is24HourFormat 是否24小时制
     * @return 时间
     */
    public static String formatTime(int second, boolean is24HourFormat) {
        StringBuilder stringBuilder = new StringBuilder();
        // Splits the seconds into hour and minute with TimeOfDay. In 12-hour mode it maps hours 12
        // to 23 onto 0 to 11, turns hour 0 into 12, and adds an am/pm string from resources. For
        // example, 49500 s is 13:45 and shows as 01:45 plus the pm string, while 0 s shows as
        // 12:00 plus the am string.
        TimeOfDay timeOfDay = TimeOfDay.fromSeconds(second);
        boolean isAm = true;
        int hours = timeOfDay.hour();
        if (HALF_DAY_HOURS <= hours) {
            isAm = false;
            if (!is24HourFormat) {
                hours = hours % HALF_DAY_HOURS;
            }
        }
        if (!is24HourFormat && 0 == hours) {
            hours = 12;
        }
        // Pads single-digit hours and minutes with a leading zero.
        stringBuilder.append(9 < hours ? hours + TIME_FORMAT : "0" + hours + TIME_FORMAT);
        stringBuilder.append(9 < timeOfDay.minute() ? "" + timeOfDay.minute() : "0" + timeOfDay.minute());
        if (!is24HourFormat) {
            stringBuilder.append(ResourceHelper.getString(isAm ? R.string.am : R.string.pm));
        }
        return stringBuilder.toString();
    }
}

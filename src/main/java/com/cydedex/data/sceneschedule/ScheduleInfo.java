package com.cydedex.data.sceneschedule;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.util.ResourceHelper;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import org.json.JSONObject;

/**
 * A scene mode schedule. start_time is "hour:minute" as stored on the server, start holds the
 * same two numbers. repeat_day has bit 0 for Sunday up to bit 6 for Saturday.
 */
public class ScheduleInfo extends ParcelableItem {

    public static final Parcelable.Creator<ScheduleInfo> CREATOR = new Parcelable.Creator<ScheduleInfo>() {

        @Override
        public ScheduleInfo createFromParcel(Parcel source) {
            return new ScheduleInfo(source);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }
    };

    private static final int[] WEEKDAY_NAMES = {R.string.sun, R.string.mon, R.string.tue, R.string.wed,
            R.string.thu, R.string.fri, R.string.sat};

    public int id;
    public int mode;
    public String start_time;
    public String end_time;
    public int repeat_day;

    @ExcluderAnnotation
    public int[] start = new int[2];

    /**
     * 1 marks the "add schedule" row of a list, which is no schedule of the server.
     */
    @ExcluderAnnotation
    public int fakeType = 0;

    public ScheduleInfo() {
        super();
    }

    public ScheduleInfo(String start_time, String end_time, int mode, int repeat_day, int id) {
        this.start_time = start_time;
        this.end_time = end_time;
        this.mode = mode;
        this.repeat_day = repeat_day;
        this.id = id;
        this.start = parseTime(start_time);
    }

    /**
     * Read order must match writeToParcel. start is rebuilt from start_time.
     */
    protected ScheduleInfo(Parcel in) {
        this.id = in.readInt();
        this.mode = in.readInt();
        this.start_time = in.readString();
        this.end_time = in.readString();
        this.repeat_day = in.readInt();
        this.start = parseTime(start_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.mode);
        dest.writeString(this.start_time);
        dest.writeString(this.end_time);
        dest.writeInt(this.repeat_day);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            start = parseTime(start_time);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * "7:5" and "07:05" both give {7, 5}. A missing or unreadable part stays 0.
     */
    private static int[] parseTime(String time) {
        int[] hourMinute = new int[2];
        if (!TextUtils.isEmpty(time)) {
            String[] parts = time.split(":");
            for (int i = 0; i < parts.length && i < 2; i++) {
                try {
                    hourMinute[i] = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return hourMinute;
    }

    /**
     * Names of the days set in repeatDays, Sunday first, joined by ", ". For example 34 (bits 1
     * and 5) gives "Mon, Fri". No day gives an empty string.
     */
    public static String getDaysString(int repeatDays) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < WEEKDAY_NAMES.length; i++) {
            if ((repeatDays & (1 << i)) != 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(ResourceHelper.getString(WEEKDAY_NAMES[i]));
            }
        }
        return text.toString();
    }
}

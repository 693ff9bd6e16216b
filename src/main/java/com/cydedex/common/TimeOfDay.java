/*
 * Represents a time within one day as hour, minute and second, created from "h:m" or "h:m:s"
 * strings, from checked fields, or from a second count that wraps around the day. Instances are
 * mutable: the setters, resetEmpty and addSeconds change the object in place, and addSeconds goes
 * through getSeconds and fromSeconds so a sum past midnight wraps. Midnight, 00:00:00, doubles as
 * the empty value that isEmpty reports.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Time of day, between 00:00:00 ~ 23:59:59
 */
public class TimeOfDay implements Serializable {

    private static final long serialVersionUID = 1L;

    protected static final int DAY_SECONDS = 24*60*60;
    protected static final int DAY_MILLIS = DAY_SECONDS*1000;

    /** default time separator */
    public static final String TIME_FORMAT = ":";

    int hour;    // 0 ~ 23
    int minute;  // 0 ~ 59
    int second;  // 0 ~ 59

    private TimeOfDay(int h, int m, int s) {
        this.hour = h;
        this.minute = m;
        this.second = s;
    }

    /**
     * Two parts mean hours and minutes with seconds set to 0, e.g. "7:05" gives 07:05:00; any
     * other part count, an empty string or out-of-range fields give null, and a non-numeric part
     * throws NumberFormatException.
     */
    public static TimeOfDay fromString(String time) {
        if (!TextUtils.isEmpty(time)) {
            String[] parts = time.split(TIME_FORMAT);
            if (3 == parts.length) {  // hms
                return fromHMS(Integer.valueOf(parts[0]),Integer.valueOf(parts[1]),Integer.valueOf(parts[2]));
            } else if (2 == parts.length) {
                return fromHMS(Integer.valueOf(parts[0]),Integer.valueOf(parts[1]),0);
            }
        }
        return null;
    }

    public static TimeOfDay fromHMS(int h, int m, int s) {
        if (isValidTime(h, m, s)) {
            return new TimeOfDay(h, m, s);
        }
        return null;
    }

    public static TimeOfDay fromSeconds(int secondsOfDay) {
        // Wraps into 0 to 86399: -1 gives ((-1 % 86400) + 86400) % 86400 = 86399, which is
        // 23:59:59. The extra DAY_SECONDS is needed because Java's % keeps the sign of the
        // dividend.
        if (DAY_SECONDS <= secondsOfDay || secondsOfDay < 0) secondsOfDay = ((secondsOfDay % DAY_SECONDS) + DAY_SECONDS) % DAY_SECONDS;
        // For example 3725 gives h 1, r 125, m 2 and s 5, so 01:02:05.
        int h = (secondsOfDay)/3600;
        int r = secondsOfDay%3600;
        int m = r/60;
        int s = r%60;

        return new TimeOfDay(h,m, s);
    }

    /**
     * Starts at 00:00:00, which isEmpty treats as empty.
     */
    public TimeOfDay() {
        second = 0;
        minute = 0;
        hour = 0;
    }

    public TimeOfDay(TimeOfDay time) {
        // A null argument copies as 00:00:00.
        if (null != time) {
            this.hour = time.hour;
            this.minute = time.minute;
            this.second = time.second;
        } else {
            second = 0;
            minute = 0;
            hour = 0;
        }
    }

    public TimeOfDay resetEmpty() {
        second = 0;
        minute = 0;
        hour = 0;
        return this;
    }

    public boolean isEmpty() {
        // A real midnight time also counts as empty.
        return (hour==0 && minute==0 && second==0);
    }

    public int hour() { return hour; }

    public int minute() { return minute; }

    public int second() { return second; }

    /**
     * A value out of range is ignored; the old value is returned either way, so the result does
     * not show whether the change applied.
     */
    public int setHour(int h) {
        int old = hour;
        if ( h >= 0 && h < 24 ) hour = h;
        return old;
    }

    public int setMinute(int m) {
        int old = minute;
        if ( m >= 0 && m < 60 ) minute = m;
        return old;
    }

    public int setSecond(int s) {
        int old = second;
        if ( s >= 0 && s < 60 ) second = s;
        return old;
    }


    public int getSeconds() {
        return  3600*hour() + 60*minute() + second();
    }

    public TimeOfDay addSeconds(int seconds) {
        // For example 23:59:30 plus 45 gives 86415 seconds, which wraps to 15, so 00:00:15.
        TimeOfDay newTime = fromSeconds(getSeconds()+seconds);
        this.hour = newTime.hour;
        this.minute = newTime.minute;
        this.second = newTime.second;
        return this;
    }

    public int compareTo(TimeOfDay t2) {
        // Returns -2 for null, apart from the -1, 0 and 1 of normal ordering.
        if (null == t2) {
            return -2;
        }

        if (hour < t2.hour) {
            return -1;
        } else if (hour > t2.hour) {
            return 1;
        } else if (minute < t2.minute) {
            return -1;
        } else if (minute > t2.minute) {
            return 1;
        } else if (second < t2.second) {
            return -1;
        } else if (second > t2.second) {
            return 1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if ( other != null && other instanceof TimeOfDay ) {
            TimeOfDay t2 = (TimeOfDay)other;
            if ( t2.hour == hour && t2.minute == minute && t2.second == second ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Seconds since midnight, unique for each valid time, so equal times hash equally.
        return getSeconds();
    }

    @Override
    public String toString() {

        // Each field is padded to two digits, e.g. 7:05:09 becomes "07:05:09", and all three parts
        // are always written, a form fromString reads back.
        String sh;
        if (9 < hour) {
            sh = ""+hour+TIME_FORMAT;
        } else {
            sh = "0"+hour+TIME_FORMAT;
        }


        String si;
        if (9 < minute) {
            si = ""+minute+TIME_FORMAT;
        } else {
            si = "0"+minute+TIME_FORMAT;
        }

        String ss;
        if (9 < second) {
            ss = ""+second;
        } else {
            ss = "0"+second;
        }

        return sh+si+ss;
    }

    private static boolean isValidTime(int h, int m, int s) {
        if ( h < 0 || 24 <= h ) return false;
        if ( m < 0 || 60 <= m ) return false;
        if ( s < 0 || 60 <= s ) return false;
        return true;
    }
}

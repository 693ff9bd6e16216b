/*
 * Represents a calendar date as year, month (1 to 12) and day, built from the current time, epoch
 * millis, a Date or a "y-m-d" string; the factories return null for a date that is not on the
 * calendar or whose year falls outside 1900 to 2298. addDays changes the object in place through
 * rectifyDay and rectifyMonth, which carry overflow across month and year boundaries and report
 * whether the year is still valid. The constructors taking millis read fields in the default time
 * zone unless a zone is given, while getBeginMillis and getEndMillis always map the date to a UTC
 * day span.
 */
package com.cydedex.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SimpleDate implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * Indexed by month number 1 to 12; slot 0 is a placeholder so MONTH_DAYS[m] works directly,
     * and daysOnMonth raises February's 28 to 29 in leap years.
     */
    public static final int[] MONTH_DAYS = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public static final int DAY_SECONDS = 24*60*60;
    /**
     * 86,400,000, which still fits in an int.
     */
    public static final int DAY_MILLIS = DAY_SECONDS*1000;
    public static final int MIN_VALID_YEAR = 1900;
    /**
     * Used as an exclusive bound in isValidDate and rectifyMonth, so the last accepted year is
     * 2298.
     */
    public static final int MAX_VALID_YEAR = 2299;
    /** default date separator */
    public static final String DATE_FORMAT = "-";

    int year;  // 1900 ~ 2299
    int month; // 1 ~ 12
    int day;   // 1 ~ 31


    /**
     * Stores the values unchecked; within this class only fromYMD calls it, after isValidDate has
     * passed.
     */
    private SimpleDate(int y, int m, int d) {
        this.year = y;
        this.month = m;
        this.day = d;
    }

    /**
     * Returns null rather than throwing; for example fromYMD(2023, 2, 29) is null because 2023 is
     * not a leap year.
     */
    public static SimpleDate fromYMD(int y, int m, int d) {
        if (isValidDate(y, m, d)) {
            return new SimpleDate(y, m, d);
        }
        return null;
    }

    public SimpleDate() {
        Calendar cal = Calendar.getInstance();
        this.year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 to match the 1 to 12 range of month.
        this.month = cal.get(Calendar.MONTH)+1;
        this.day = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * A null argument gives today's date in the default time zone rather than an error.
     */
    public SimpleDate(SimpleDate date) {
        if (null != date) {
            this.year = date.year;
            this.month = date.month;
            this.day = date.day;
        } else {
            Calendar cal = Calendar.getInstance();
            this.year = cal.get(Calendar.YEAR);
            this.month = cal.get(Calendar.MONTH)+1;
            this.day = cal.get(Calendar.DAY_OF_MONTH);
        }
    }


    /**
     * The day is read in the device's default time zone, so one instant can give different dates
     * on devices set to different zones.
     */
    public SimpleDate(long timeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH)+1;
        this.day = cal.get(Calendar.DAY_OF_MONTH);
    }

    public SimpleDate(long timeMillis, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        // The zone is set after the millis; Calendar recomputes its fields on the next get, so the
        // day read below is in this zone.
        if ( null == timeZone ) cal.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        else cal.setTimeZone(timeZone);
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH)+1;
        this.day = cal.get(Calendar.DAY_OF_MONTH);
    }

    public SimpleDate(Date date) {
        // Uses the default time zone through the millis constructor; a null Date throws
        // NullPointerException at getTime().
        this(date.getTime());
    }

    public static SimpleDate fromString(String date) {
        if ( !TextUtils.isEmpty(date) ) {
            // Expects year, month and day separated by "-": "2020-02-29" gives that date,
            // "2020-02-30" gives null, and a non-numeric part makes Integer.valueOf throw
            // NumberFormatException.
            String[] parts = date.split(DATE_FORMAT);
            if ( parts.length == 3 ) {
                return fromYMD(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
            }
        }
        return null;
    }

    public int year() { return year; }

    public int month() { return month; }

    public int day() { return day; }

    /**
     * Shifts this object in place and returns it, so it can be chained; it throws once the result
     * would leave the valid year range.
     */
    public SimpleDate addDays(int days) {
        if (rectifyDay(this.day + days)) {
            return this;
        }

        throw new RuntimeException("The date is out of limited.");
    }
    @Override
    public String toString() {
        // Pads month and day to two digits, e.g. 2021-3-7 becomes "2021-03-07", which fromString
        // reads back.
        String smonth = 9 < month ? (""+month) : ("0"+month);
        String sday = 9 < day ? (""+day) : ("0"+day);

        return (""+year+DATE_FORMAT+smonth+DATE_FORMAT+sday);
    }

    @Override
    public boolean equals(Object other) {
        if ( other != null && other instanceof SimpleDate ) {
            SimpleDate d2 = (SimpleDate)other;
            if ( d2.year == year && d2.month == month && d2.day == day ) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Packs the date as yyyymmdd, e.g. 2021-03-07 gives 20210307, so distinct valid dates hash
        // differently and equal dates hash equally.
        return (year * 100 + month) * 100 + day;
    }

    /**
     * Orders by year, then month, then day; d2 must not be null.
     */
    public int compareTo(SimpleDate d2) {
        if (this.year < d2.year) {
            return -1;
        } else if (this.year > d2.year) {
            return 1;
        } else if (this.month < d2.month) {
            return -1;
        } else if (this.month > d2.month) {
            return 1;
        } else if (this.day < d2.day) {
            return -1;
        } else if (this.day > d2.day) {
            return 1;
        }

        return 0;
    }

    public long getBeginMillis() {
        // Date.UTC takes the year as an offset from 1900 and a zero-based month, so this is
        // midnight UTC of the stored date whatever zone the date was built in.
        return Date.UTC(year - 1900, month - 1, day, 0, 0, 0);
    }

    public long getEndMillis() {
        // Midnight UTC of the following day, one DAY_MILLIS later.
        return getBeginMillis() + SimpleDate.DAY_MILLIS;
    }

    public SimpleDate getLastDayThisMonth() {
        // For example 2024-02-10 gives 2024-02-29, since 2024 is a leap year.
        return SimpleDate.fromYMD(year, month, daysOnMonth(year, month));
    }

    /**
     * Recursive normalizer: a day below 1 borrows from the previous month, a day beyond the
     * month's length carries into the next. Example: 2021-01-30 plus 5 gives newDay 35; January
     * has 31, so month becomes 2 and rectifyDay(4) sets day 4. Returns false as soon as
     * rectifyMonth reports an invalid year.
     */
    private boolean rectifyDay(int newDay) {
        boolean result = false;
        if (newDay <= 0) {
            month--;
            if (rectifyMonth()) {
                // newDay is 0 or negative here, so stepping back from March 0 in a common year
                // gives 28 + 0 = 28, the last day of February.
                result = rectifyDay(daysOnMonth(year, month)+newDay);
            }
        }
        else {
            int days = daysOnMonth(year, month);
            if (days < newDay) {
                int tmp = newDay-days;
                month++;
                if (rectifyMonth()) {
                    result = rectifyDay(tmp);
                }
            }
            else {
                this.day = newDay;
                result = true;
            }
        }

        return result;
    }

    private boolean rectifyMonth() {

        if (month <= 0) {
            // Handles month 0 or below: month 0 becomes year-1 and month 12, month -1 becomes
            // year-1 and month 11, month -12 becomes year-2 and month 12.
            year -= ( (-month)/12 + 1 );
            month = 12 - ((-month)%12);
        }
        else {
            if (12 < month) {
                // For example month 13 gives year+1 and month 1; month 24 gives year+1 and a
                // remainder of 0, which the next lines turn into 12.
                year += (month-1)/12;
                month = month%12;
                if (month == 0) {
                    month = 12;
                }
            }
        }

        // Uses the same half-open year range as isValidDate.
        return (MIN_VALID_YEAR <= year && year < MAX_VALID_YEAR);
    }

    private static boolean isLeapYear(int y) {

        // Gregorian rule: 2000 is a leap year, 1900 is not.
        if ( (y%4 == 0 && y%100 != 0) || (y%400 == 0) )
            return true;
        else
            return false;
    }

    private static int daysOnMonth(int y, int m) {
        // Stays 0 for a month outside 1 to 12.
        int ret = 0;
        if (m == 2 && isLeapYear(y)) {
            ret = MONTH_DAYS[m] + 1;
        }
        else if (1 <= m && m <= 12) {
            ret = MONTH_DAYS[m];
        }

        return ret;
    }

    private static boolean isValidDate(int y, int m, int d) {
        if ( y < MIN_VALID_YEAR || MAX_VALID_YEAR <= y ) return false;
        if ( m < 1 || 12 < m ) return false;
        // The day is checked against the month's real length, leap years included.
        if ( d < 1 || daysOnMonth(y,m) < d ) return false;

        return true;
    }
}

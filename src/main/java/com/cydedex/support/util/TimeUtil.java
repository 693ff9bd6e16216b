/*
 * Converts between times, text and epoch values: it formats millisecond timestamps in UTC or the
 * device zone, shifts "H:m" strings between local time and UTC by the device's current offset,
 * parses date text, finds week and month boundaries, and renders durations. Calendar-based pattern
 * formatting goes through formatWithCalendar, which swaps a fixed set of patterns for reordered
 * ones when TextUtil.isChineseLanguage() is true. The SimpleDateFormat-based methods build a new
 * formatter on each call and use the device zone unless they set GMT.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.cydedex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public final class TimeUtil
{
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String formatTimeUtc(String pattern, long time)
    {
        // Setting the zone after the instant keeps the instant and makes the fields read in GMT,
        // so the pattern shows UTC wall time; formatTimeUtcMillis does the same.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return formatWithCalendar(pattern, calendar);
    }

    public static String localToUtcTime(String str)
    {
        // Expects "H:m" text; a missing minute field or a non-numeric part throws. The offset is
        // taken at the current moment, so today's daylight saving state applies.
        String[] strs = str.split(":");
        int hour = Integer.parseInt(strs[0]);
        int minute = Integer.parseInt(strs[1]);
        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getOffset(System.currentTimeMillis());
        // The offset is kept in minutes, so half-hour zones keep the half hour. UTC+8 is
        // 28,800,000 ms, giving 480; UTC+5:30 gives 330. The minutes carry into the hour.
        int minuteOffset = offset / 1000 / 60;
        // Adding 60 keeps minute non-negative, and the extra hour is removed below. At UTC+5:30,
        // "10:15" gives minute 15 + 30 = 45 and hour 10 + 0 - 1 - 5 = 4, so "4:45". At UTC-3:30
        // the remainder is -30, giving minute 105 and hour 10 + 1 - 1 + 3 = 13, so "13:45".
        minute += 60 - minuteOffset % 60;
        hour += minute / 60 - 1 - minuteOffset / 60;
        minute %= 60;
        // One wrap of 24 is enough for a valid hour and offset. Parts are not zero-padded: hour 2
        // and minute 5 give "2:5".
        if (hour < 0)
        {
            hour += 24;
        }
        else if (hour >= 24)
        {
            hour -= 24;
        }
        return hour + ":" + minute;
    }

    public static String utcToLocalTime(String str)
    {
        int hour = 0;
        String[] strs = str.split(":");
        try
        {
            // An unparsable hour is logged and counted as 0.
            hour = Integer.valueOf(strs[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getOffset(System.currentTimeMillis());
        int minuteOffset = offset / 1000 / 60;
        // Whole hours of the offset come first; the minute part is applied only for a two-field
        // input in a zone with a minute offset. At UTC+5:30, "02:15" gives hour 7, minute 15 + 60
        // + 30 = 105, then hour 7 + 1 - 1 = 7 and minute 45, so "07:45".
        hour += minuteOffset / 60;
        if (strs.length == 2 && minuteOffset % 60 != 0)
        {
            int minute = Integer.parseInt(strs[1]) + 60 + minuteOffset % 60;
            hour += minute / 60 - 1;
            strs[1] = minute % 60 + "";
        }
        if (hour >= 24)
        {
            hour -= 24;
        }
        else if (hour < 0)
        {
            hour += 24;
        }
        strs[0] = hour + "";
        // Only two-field input is rebuilt and zero-padded; other input is returned as given.
        if (strs.length == 2)
        {
            if (strs[0].length() == 1)
            {
                strs[0] = "0" + strs[0];
            }
            if (strs[1].length() == 1)
            {
                strs[1] = "0" + strs[1];
            }
            str = strs[0] + ":" + strs[1];
        }
        return str;
    }

    public static String formatTimeUtcMillis(String pattern, long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return formatWithCalendar(pattern, calendar);
    }

    public static String formatTimeLocal(String pattern, long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return formatWithCalendar(pattern, calendar);
    }

    private static String formatWithCalendar(String pattern, Calendar calendar)
    {
        // Each listed pattern is swapped for a Chinese-order form, mostly moving the am/pm marker
        // ahead of the time or the month ahead of the day; unlisted patterns pass through
        // unchanged.
        if (TextUtil.isChineseLanguage())
        {
            switch (pattern)
            {
                case "M/d/yyyy hh:mm:ss a":
                    pattern = "M/d/yyyy a hh:mm:ss";
                    break;
                case "M/d hh:mm:ss a":
                    pattern = "M/d a hh:mm:ss";
                    break;
                case "hh:mm:ss a":
                    pattern = "a hh:mm:ss";
                    break;
                case "MMM dd, yyyy":
                    pattern = "M月d日,yyyy年";
                    break;
                case "dd/MM hh:mm a":
                    pattern = "MM/dd hh:mm a";
                    break;
                case "dd/MMM":
                    pattern = "d日/M月";
                    break;
            }

        }
        return DateFormat.format(pattern, calendar).toString();
    }

    public static String formatNow(String pattern)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    public static String formatMillisUtc(long millis)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Same pattern and GMT zone as parseUtcDateTime, so this output parses back with it to the
        // same second.
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return simpleDateFormat.format(new Date(millis));
    }

    public static Date parseUtcDateTime(String dateTime)
    {
        Date date = null;
        // Returns null for null or empty text and for text that does not match the pattern.
        if (!TextUtils.isEmpty(dateTime))
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(new SimpleTimeZone(0, "GMT"));
                date = format.parse(dateTime);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return date;
    }

    public static int getDayOfWeek(int year, int month, int day)
    {
        String datetime = year + "-" + month + "-" + day;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Integer[] weekdays = {0, 1, 2, 3, 4, 5, 6};
        Calendar cal = Calendar.getInstance();
        Date date;
        try
        {
            date = (Date) format.parse(datetime);
            cal.setTime(date);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so the result is 0 to 6 and the array maps
        // each value to itself. month is 1-based since the text goes through "MM". If parsing
        // fails the calendar keeps the current time and today's weekday is returned.
        int dayInWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return weekdays[dayInWeek >= 0 ? dayInWeek : 0];
    }

    public static String formatTimeAmPm(String str)
    {
        String string = "00:00";
        try
        {
            String[] strs = str.split(":");
            int hour = Integer.parseInt(strs[0]);
            int minute = Integer.parseInt(strs[1]);
            // Hours below 12 get the am string; others lose 12 and get the pm string: "13:05"
            // gives "01:05" plus pm and "12:30" gives "00:30" plus pm. Any parse failure returns
            // "00:00" with no suffix.
            if (hour < 12)
            {
                String hh = "" + hour;
                String mm = "" + minute;
                if (hh.length() == 1)
                {
                    hh = "0" + hh;
                }
                if (mm.length() == 1)
                {
                    mm = "0" + mm;
                }
                string = hh + ":" + mm + " " + ResourceHelper.getString(R.string.am);
            }
            else
            {
                hour -= 12;
                String hh = "" + hour;
                String mm = "" + minute;
                if (hh.length() == 1)
                {
                    hh = "0" + hh;
                }
                if (mm.length() == 1)
                {
                    mm = "0" + mm;
                }
                string = hh + ":" + mm + " " + ResourceHelper.getString(R.string.pm);
            }
        }
        catch (Exception e)
        {
        }

        return string;
    }

    /**
     * weekOffset counts weeks: 0 is this week and -1 is the previous one. The start is moved to the
     * locale's first day of the week. For example, Wednesday (4) with a Sunday start (1) adds -3
     * days. The end is six days later, and the time of day stays at now.
     */
    public static String[] getWeekRange(String pattern, int weekOffset)
    {
        String strs[] = new String[2];
        Calendar cal = Calendar.getInstance();

        // 不管以何种顺序设置日期，Calendar类都会自动地重新计算它的值
        cal.setTime(new Date());
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // The +7 keeps the remainder non-negative: on a Sunday (1) with a Monday start (2), (1 - 2
        // + 7) % 7 = 6, so the start goes back six days.
        cal.add(Calendar.DAY_OF_MONTH, -((dayOfWeek - cal.getFirstDayOfWeek() + 7) % 7) + weekOffset * 7);
        strs[0] = formatWithCalendar(pattern, cal);
        cal.add(Calendar.DAY_OF_MONTH, 6);
        strs[1] = formatWithCalendar(pattern, cal);
        return strs;
    }

    public static String formatOffsetDate(String pattern, int calendarField, int amount)
    {
        Calendar cal = Calendar.getInstance();
        // 不管以何种顺序设置日期，Calendar类都会自动地重新计算它的值
        cal.setTime(new Date());
        // calendarField is a Calendar constant such as DAY_OF_MONTH; a negative amount moves back,
        // and overflow carries into larger fields.
        cal.add(calendarField, amount);
        return formatWithCalendar(pattern, cal);
    }

    public static long parseTimestampSeconds(String time, String fmt)
    {
        SimpleDateFormat site = new SimpleDateFormat(fmt);
        Date date = new Date();
        try
        {
            // On a parse failure date keeps its initial value, so the current time in seconds is
            // returned instead of an error. Both parse methods use the device zone.
            date = site.parse(time);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        long timeSpan = date.getTime();
        return timeSpan / 1000;
    }

    public static Date parseDate(String time, String fmt)
    {
        java.text.DateFormat df = new SimpleDateFormat(fmt);
        Date date = null;
        try
        {
            date = df.parse(time);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date;
    }

    public static String monthStartSeconds(Date time)
    {
        long timeSpan = time.getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Cutting the millisecond string to 10 digits equals dividing by 1000 while the value has
        // 13 digits, e.g. 1234567890123 becomes "1234567890".
        return (calendar.getTime().getTime() + "").substring(0, 10);
    }

    public static String monthEndSeconds(Date time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        // getActualMaximum gives that month's real length, so February and leap years come out
        // right; the last millisecond, cut to 10 digits, is the month's last second.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, lastDay);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return (calendar.getTime().getTime() + "").substring(0, 10);
    }

    public static String formatDurationText(int seconds)
    {
        String duration;
        if (seconds <= 0)
        {
            duration = String.format(ResourceHelper.getString(R.string.second), 0);
        }
        else
        {
            // Under an hour only minutes and seconds appear, e.g. 125 gives 2 min 5 s. From 3600
            // up hours are added, e.g. 3725 gives 62 minutes, so 1 h, 2 min and 3725 - 3600 - 120
            // = 5 s. Zero or less shows 0 via R.string.second, and numbers are not padded.
            int numMinute = seconds / 60;
            if (numMinute < 60)
            {
                int numSeconds = seconds % 60;
                duration = numMinute + ResourceHelper.getString(R.string.txt_thermostat_fan_min) + numSeconds + ResourceHelper
                        .getString(R.string.txt_thermostat_fan_second);
            }
            else
            {
                int numHour = numMinute / 60;
                int min = numMinute % 60;
                int second = seconds - (numHour * 3600) - (min * 60);
                duration = numHour + ResourceHelper.getString(R.string.txt_thermostat_fan_hour) +
                           min + ResourceHelper.getString(R.string.txt_thermostat_fan_min) +
                           second + ResourceHelper.getString(R.string.txt_thermostat_fan_second);
            }
        }
        return duration;
    }

    public static String formatMinutesHm(int minutes)
    {
        String duration;
        if (minutes <= 0)
        {
            duration = "00:00";
        }
        else
        {
            // formatMinutesPadded gives the same text: 125 gives "02:05", 6000 gives "100:00" as
            // hours are not capped at 24, and zero or less gives "00:00".
            int hour = minutes / 60;
            int min = minutes % 60;
            String hourStr = hour < 10 ? "0" + hour : hour + "";
            String minStr = min < 10 ? "0" + min : min + "";
            duration = hourStr + ":" + minStr;
        }
        return duration;
    }

    public static String formatMinutesPadded(int minutes)
    {
        String duration;
        if (minutes <= 0)
        {
            duration = "00:00";
        }
        else
        {
            int hour = minutes / 60;
            int min = minutes % 60;
            String hourStr = String.format("%02d", hour);
            String minStr = String.format("%02d", min);
            duration = hourStr + ":" + minStr;
        }
        return duration;
    }

    public static int hhmmToMinutes(String value)
    {
        // Inverse of formatMinutesHm: "02:05" gives 2 * 60 + 5 = 125. Text without a colon or with
        // a non-numeric part throws.
        String[] strings = value.split(":");
        int hours = Integer.parseInt(strings[0]) * 60;
        int minutes = Integer.parseInt(strings[1]);
        return hours + minutes;
    }

    public static String formatElapsed(long timeMs)
    {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());

        // Sub-second remainders are dropped, and hours appear only from one hour up, unpadded:
        // 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        stringBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
               : formatter.format("%02d:%02d", minutes, seconds).toString();
    }
}

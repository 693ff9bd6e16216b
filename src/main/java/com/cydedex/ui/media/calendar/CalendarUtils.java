/*
 * Static calendar helpers for laying out a month grid. They give the number of days in a month
 * using the Gregorian leap-year rule, the Sunday-first weekday column of a month's first day, and
 * a Date for the first of a month. getFirstDayOfWeek builds its date through parseMonthStart.
 */
package com.cydedex.ui.media.calendar;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {

    public static int getDaysInMonth(int year, int month) {
        // Any month above 12 becomes January of the next year, and any month below 1 becomes
        // December of the previous year. For example, (2023, 13) returns the 31 days of January
        // 2024.
        if (month > 12) {
            month = 1;
            year++;
        } else if (month < 1) {
            month = 12;
            year--;
        }

        int[] arr = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        // Gregorian leap rule: 2024 and 2000 give February 29 days, while 1900 gives 28.
        if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
            arr[1] = 29; // 闰年2月份29天
        }
        int day = 0;
        try {
            day = arr[month - 1];
        } catch (Exception e) {
            e.getStackTrace();
        }
        return day;
    }

    public static int getFirstDayOfWeek(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parseMonthStart(year, month));
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting one gives a
        // Sunday-first column from 0 to 6.
        int week = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (week < 0) {
            week = 0;
        }
        return week;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseMonthStart(int year, int month) {
        // Pads the month to two digits, so (2024, 3) gives "2024-03-01". If parsing fails, the
        // message is printed and null is returned.
        String time = year + "-" + (month > 9 ? month : "0" + month) + "-01";
        Date date = null;
        try {
            // Parses in the default time zone, so the result is local midnight on the first of the
            // month.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            date = sdf.parse(time);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
        }
        return date;
    }
}

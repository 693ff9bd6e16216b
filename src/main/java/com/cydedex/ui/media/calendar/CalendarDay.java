package com.cydedex.ui.media.calendar;

/**
 * One day of the month grid. month runs 1 to 12, and week is the grid column the day was picked
 * in.
 */
public class CalendarDay {
    public int year;
    public int month;
    public int day;
    public int week;

    public CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * A new day in the same month as date.
     */
    public static CalendarDay modifyDayForObject(CalendarDay date, int day) {
        return new CalendarDay(date.year, date.month, day);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}

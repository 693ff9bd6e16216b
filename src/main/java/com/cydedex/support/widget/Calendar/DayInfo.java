package com.cydedex.support.widget.Calendar;

/**
 * One day for CustomCalendar: either a day number of the shown month with a mark flag, or a full
 * date (year, month 1-12, day) that is always marked.
 */
public class DayInfo {

    private int year;
    private int month;
    private int day;
    private boolean marked;

    /**
     * A day of whichever month the calendar shows.
     */
    public DayInfo(int day, boolean marked) {
        this.day = day;
        this.marked = marked;
    }

    /**
     * A marked full date; month is 1-12.
     */
    public DayInfo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.marked = true;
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

    public boolean isMarked() {
        return marked;
    }
}

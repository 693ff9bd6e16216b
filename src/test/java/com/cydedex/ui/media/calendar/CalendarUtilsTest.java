package com.cydedex.ui.media.calendar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The day picker's month grid rests on the month lengths. */
public class CalendarUtilsTest {
    @Test
    public void monthLengthsFollowTheCalendarAndLeapYears() {
        assertEquals(31, CalendarUtils.getDaysInMonth(2026, 12));
        assertEquals(28, CalendarUtils.getDaysInMonth(2026, 2));
        assertEquals(29, CalendarUtils.getDaysInMonth(2024, 2));
        assertEquals(28, CalendarUtils.getDaysInMonth(2100, 2));
        // month 0 is the December before, 13 the January after (the grid's neighbouring months)
        assertEquals(31, CalendarUtils.getDaysInMonth(2026, 0));
        assertEquals(31, CalendarUtils.getDaysInMonth(2026, 13));
    }
}

/*
 * Holds a static cache of irrigation schedules for the last device and sub-device loaded, and
 * answers calendar questions from it. loadSchedules reports any cached list, then replaces the
 * cache with the server's list on success. The weekday queries test repeat_day bits through
 * TextUtil.isBitSet. The cancel checks build year-month-day strings with month and day zero-padded
 * to match canceled_dates entries. Every query reads the cache as it stands, so before the first
 * successful load it sees an empty list.
 */
package com.cydedex.data.Irrigation;

import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class ScheduleManager {
    private static ArrayList<IrrigationSchedule> schedules = new ArrayList<>();


    public interface ScheduleListener {
        void onSchedulesLoaded(ArrayList<IrrigationSchedule> ss);

        void onSchedulesCached(ArrayList<IrrigationSchedule> ss);
    }

    static ScheduleListener listener;

    /**
     * Returns the cache list itself, so a caller's changes alter what every other query sees.
     */
    public static ArrayList<IrrigationSchedule> getSchedules() {
        return schedules;
    }

    public static void removeSchedule(int scheduleId) {
        int position = -1;
        // The loop does not stop at a match, so with duplicate ids only the last one is removed
        // and earlier ones stay.
        for (int i = 0; i < schedules.size(); i++) {
            if (schedules.get(i).schedule_id == scheduleId) {
                position = i;
            }
        }
        if (position >= 0 && position < schedules.size()) {
            if (schedules.get(position) != null) {
                schedules.remove(position);
            }
        }
    }

    public static void loadSchedules(DeviceItem device, AccessItem sub, ScheduleListener scheduleListener) {
        // Static like the cache: a late reply to an earlier call notifies whichever listener was
        // set last.
        listener = scheduleListener;
        if (schedules.size() != 0) {
            listener.onSchedulesCached(schedules);
        }
        DeviceApi.queryIrrigationSchedules(device.physical_id, sub.physical_id, new HttpCallbacks.ModelListCallback<IrrigationSchedule>() {
            @Override
            public void onResult(int resultCode, List<IrrigationSchedule> result) {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    schedules.clear();
                    schedules.addAll(result);
                    // A failed request calls no listener and keeps the old cache.
                    listener.onSchedulesLoaded(schedules);
                }
            }
        });
    }

    public static ArrayList<Integer> getScheduledWeekdays() {
        ArrayList<Integer> scheduleDays = new ArrayList<>();
        for (int i = 0; i < schedules.size(); i++) {
            IrrigationSchedule is = schedules.get(i);
            // Days 0 to 6 are tested for each schedule. The list has no duplicates and follows
            // first appearance rather than day order: schedule A on day 3 then schedule B on day 1
            // gives [3, 1].
            for (int j = 0; j < 7; j++) {
                if (TextUtil.isBitSet(is.repeat_day, j)) {
                    if (!scheduleDays.contains(j)) {
                        scheduleDays.add(j);
                    }
                }
            }
        }
        return scheduleDays;
    }

    /**
     * day is used directly as the bit index into repeat_day, with no range check.
     */
    public static ArrayList<IrrigationSchedule> getSchedulesOnDay(int day) {
        ArrayList<IrrigationSchedule> daySchedules = new ArrayList<>();
        for (IrrigationSchedule schedule : schedules) {
            if (TextUtil.isBitSet(schedule.repeat_day, day)) {
                daySchedules.add(schedule);
            }
        }
        return daySchedules;
    }

    /**
     * True when every schedule on that weekday lists the date as canceled, and also true when no
     * schedule runs on that weekday at all.
     */
    public static boolean isDateCanceled(int year, int month, int dayOfMonth) {
        int dayOfWeek = TimeUtil.getDayOfWeek(year, month, dayOfMonth);

        String sMonth = String.valueOf(month);
        String sDay = String.valueOf(dayOfMonth);

        String strMonth = sMonth.length() == 1 ? "0" + sMonth : sMonth;
        String strDay = sDay.length() == 1 ? "0" + sDay : sDay;
        // contains() below needs an exact match, so month 3 and day 7 give year-03-07 and
        // canceled_dates entries must use the same padding.
        String date = year + "-" + strMonth + "-" + strDay;

        ArrayList<IrrigationSchedule> daySchedules = new ArrayList<>();
        for (IrrigationSchedule schedule : schedules) {
            if (TextUtil.isBitSet(schedule.repeat_day, dayOfWeek)) {
                daySchedules.add(schedule);
            }
        }
        boolean canceled = true;
        for (IrrigationSchedule schedule : daySchedules) {
            if (!schedule.canceled_dates.contains(date)) {
                canceled = false;
            }
        }

        return canceled;
    }

    /**
     * Like isDateCanceled, but only counts schedules with at least one working hole, which depends
     * on HoleManager's cache. A weekday whose schedules all lack an enabled hole with time set
     * therefore counts as canceled.
     */
    public static boolean isDateCanceledWithHoles(int year, int month, int dayOfMonth) {
        int dayOfWeek = TimeUtil.getDayOfWeek(year, month, dayOfMonth);
        String sMonth = String.valueOf(month);
        String sDay = String.valueOf(dayOfMonth);
        String strMonth = sMonth.length() == 1 ? "0" + sMonth : sMonth;
        String strDay = sDay.length() == 1 ? "0" + sDay : sDay;
        String date = year + "-" + strMonth + "-" + strDay;
        ArrayList<IrrigationSchedule> daySchedules = new ArrayList<>();
        for (IrrigationSchedule schedule : schedules) {
            if (TextUtil.isBitSet(schedule.repeat_day, dayOfWeek) && schedule.getWorkingHole().size() > 0) {
                daySchedules.add(schedule);
            }
        }
        boolean canceled = true;
        for (IrrigationSchedule schedule : daySchedules) {
            if (!schedule.canceled_dates.contains(date)) {
                canceled = false;
            }
        }
        return canceled;
    }

    /**
     * Pads month and day on both sides before comparing, so an entry year-3-7 matches a request
     * year-03-07. Either string with fewer than three '-' parts throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isCanceledOn(IrrigationSchedule schedule, String date) {
        String[] dates = date.split("-");
        String year = dates[0];
        String month = dates[1];
        String day = dates[2];
        String strMonth = month.length() == 1 ? "0" + month : month;
        String strDay = day.length() == 1 ? "0" + day : day;
        String requestDate = year + "-" + strMonth + "-" + strDay;

        boolean canceled = false;
        for (String canceledDate : schedule.canceled_dates) {
            String[] cancels = canceledDate.split("-");
            String cYear = cancels[0];
            String cMonth = cancels[1];
            String cDay = cancels[2];

            cMonth = cMonth.length() == 1 ? "0" + cMonth : cMonth;
            cDay = cDay.length() == 1 ? "0" + cDay : cDay;
            // Reuses the date parameter as scratch, since the request is already kept in
            // requestDate.
            date = cYear + "-" + cMonth + "-" + cDay;
            if (date.contentEquals(requestDate)) {
                canceled = true;
            }
        }
        return canceled;
    }

}

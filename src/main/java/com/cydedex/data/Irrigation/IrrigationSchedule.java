/*
 * Holds one irrigation schedule, filled from a JSON object by Nson in fromJsonObj. water_times is
 * a JSON string keyed "hole_0", "hole_1" and so on, whose values are divided by 60 into whole
 * minutes; getWorkingHole and getSettedHole combine those minutes with HoleManager's cached holes.
 * getFormatTime and getSectionTime split start_time at ':' and move it by the default zone's
 * current offset through shiftByZone, which may also rewrite the minute part. They then zero-pad
 * the result for display.
 */
package com.cydedex.data.Irrigation;

import com.cydedex.R;
import com.cydedex.data.base.BaseItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.support.util.ResourceHelper;
import com.obvelix.nson.Nson;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationSchedule extends BaseItem {

    public int schedule_id;    //计划id
    public String physical_id; //设备id，子设备需加access_id
    public String schedule_name; // 计划名称
    public String start_time;
    public String water_times;
    public int repeat_day;  // 重复相同日
    public String create_time;
    /**
     * ScheduleManager compares these as year-month-day strings; isCanceledOn pads both sides, but
     * the contains() checks need entries already padded.
     */
    public ArrayList<String> canceled_dates = new ArrayList<>();   //暂停的日期

    /**
     * Only ids 0, 1 and 2 are checked, in that order. A hole is listed when its value is at least
     * 60 (one minute), it is in HoleManager's cache and enabled is 1; before the hole cache loads
     * the list is empty.
     */
    public ArrayList<HoleItem> getWorkingHole() {
        int holeTime0 = getHoleMinById(0);
        int holeTime1 = getHoleMinById(1);
        int holeTime2 = getHoleMinById(2);
        ArrayList<HoleItem> holes = new ArrayList<>();
        HoleItem hole0 = HoleManager.getHole(0);
        HoleItem hole1 = HoleManager.getHole(1);
        HoleItem hole2 = HoleManager.getHole(2);
        if (holeTime0 > 0 && hole0 != null && hole0.enabled == 1) {
            holes.add(hole0);
        }
        if (holeTime1 > 0 && hole1 != null && hole1.enabled == 1) {
            holes.add(hole1);
        }
        if (holeTime2 > 0 && hole2 != null && hole2.enabled == 1) {
            holes.add(hole2);
        }
        return holes;
    }

    /**
     * Same as getWorkingHole but without the enabled test, so disabled holes that have time set
     * are included too.
     */
    public ArrayList<HoleItem> getSettedHole() {
        int holeTime0 = getHoleMinById(0);
        int holeTime1 = getHoleMinById(1);
        int holeTime2 = getHoleMinById(2);
        ArrayList<HoleItem> holes = new ArrayList<>();
        HoleItem hole0 = HoleManager.getHole(0);
        HoleItem hole1 = HoleManager.getHole(1);
        HoleItem hole2 = HoleManager.getHole(2);
        if (holeTime0 > 0 && hole0 != null) {
            holes.add(hole0);
        }
        if (holeTime1 > 0 && hole1 != null) {
            holes.add(hole1);
        }
        if (holeTime2 > 0 && hole2 != null) {
            holes.add(hole2);
        }
        return holes;
    }

    public String getFormatTime() {
        // start_time must not be null. Without a ':' the shifted hour is computed but start_time
        // is returned unchanged.
        String[] times = start_time.split(":");

        int hourspan = 0;
        try {
            // An unparsable hour leaves hourspan at 0, so the shift is applied from midnight.
            hourspan = Integer.valueOf(times[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The offset is kept in minutes, so +5:30 adds 5 hours and 30 minutes. With offset +2,
        // "22:5" gives hour 24, which wraps to "00:05".
        int hour = shiftByZone(times, hourspan);
        // Zone offsets are under a day, so one add or subtract of 24 brings the hour back into 0
        // to 23; "1:00" with offset -3 gives -2, shown as 22.
        if (hour >= 24) {
            hour = hour - 24;
        } else if (hour < 0) {
            hour += 24;
        }
        times[0] = "" + hour;
        String formattedTime = start_time;
        if (times.length == 2) {
            // 前补0
            if (times[0].length() == 1) {
                times[0] = "0" + times[0];
            }

            if (times[1].length() == 1) {
                times[1] = "0" + times[1];
            }
            formattedTime = times[0] + ":" + times[1];
        }
        return formattedTime;
    }


    /**
     * Moves the stored UTC start by the zone's offset in minutes. The minutes below an hour move
     * too: times[1] gets the new minute, and the carried hour is returned before it is wrapped.
     */
    private static int shiftByZone(String[] times, int hourspan) {
        // getOffset includes daylight saving at the current instant, not at the schedule's own
        // date; a +5:30 zone gives 330 minutes.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
        int hour = hourspan + offset / 60;
        if (times.length == 2 && offset % 60 != 0) {
            // Adding 60 keeps the sum positive for negative offsets, and the -1 below takes that
            // hour back out. Minute 10 with offset -330 gives 40 and hour 10-5-1 = 4, so 10:10
            // becomes 4:40. A non-numeric minute throws NumberFormatException here, and nothing
            // catches it.
            int min = Integer.valueOf(times[1]) + 60 + offset % 60;
            hour += min / 60 - 1;
            times[1] = "" + min % 60;
        }
        return hour;
    }

    /**
     * Returns the shifted start in 12-hour form with the am or pm string resource appended; if
     * start_time has no ':' it is returned unshifted.
     */
    public String getSectionTime() {
        String[] times = start_time.split(":");

        int hourspan = 0;
        try {
            hourspan = Integer.valueOf(times[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int hour = shiftByZone(times, hourspan);
        if (hour >= 24) {
            hour = hour - 24;
        } else if (hour < 0) {
            hour += 24;
        }
        String formattedTime = start_time;
        if (times.length == 2) {
            int min = Integer.valueOf(times[1]);
            String tt;
            // Hours 12 to 23 become 0 to 11 with pm, so noon shows as 00 pm and 13:05 as 01:05 pm.
            if (hour > 11) {
                hour -= 12;
                tt = ResourceHelper.getString(R.string.pm);
            } else {
                tt = ResourceHelper.getString(R.string.am);
            }
            String strH = "" + hour;
            if (strH.length() == 1) {
                strH = "0" + strH;
            }
            String strM = "" + min;
            if (strM.length() == 1) {
                strM = "0" + strM;
            }
            formattedTime = strH + ":" + strM + tt;
        }
        return formattedTime;
    }

        /**
         * Gives the same result as getHoleMinById: the stored value divided by 60, or 0 when
         * water_times cannot be parsed or lacks the key; 150 gives 2.
         */
        public int getHoleMin(int hole_id) {
        try {
            JSONObject object = new JSONObject(water_times);
            int hole = object.getInt("hole_" + hole_id);
            return hole / 60;
        } catch (JSONException e) {
            // a missing or malformed entry counts as 0
        }

        return 0;
    }

    public int getHoleMinById(int hole_id) {
        String id = "hole_" + hole_id;
        int hole = 0;
        try {
            JSONObject object = new JSONObject(water_times);
            hole = object.getInt(id);
        } catch (JSONException e) {
            // a missing or malformed entry counts as 0
        }
        return hole / 60;
    }

    /**
     * Prints the error and returns false when Nson throws; otherwise returns true.
     */
    @Override
    public boolean fromJsonObj(JSONObject data) {
        try {
            Nson.fromJson(this, data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}

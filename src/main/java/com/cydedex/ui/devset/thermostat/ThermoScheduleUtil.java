/*
 * Converts thermostat schedules between flat integer lists, point objects and JSON request bodies.
 * A schedule list alternates a minute-of-week time with a temperature; buildPoints and
 * buildAddJson split each time into day, hour and minute with toTimeParts. Deletion works on a
 * per-hour cell list indexed as day*24+hour. buildDeleteJson finds each deleted point's run of
 * cells with findRangeEnd, emits a segment through buildSegmentJson and overwrites those cells
 * with fillRange, wrapping past the end of the week. parseSchedules reads two server arrays into a
 * map keyed 0 and 1.
 */
package com.cydedex.ui.devset.thermostat;

import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermoScheduleUtil {
    /**
     * 将schedule的列表按 [时间，温度] 成对打印出来
     *
     */
    public static void printList(List<Integer> scheduleList) {
        // Example: [100, 20, 200, 22] prints "[100,20],[200,22]," with the trailing comma kept.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < scheduleList.size(); i++) {
            if (i % 2 == 0) {
                sb.append("[").append(scheduleList.get(i)).append(",");
            } else {
                sb.append(scheduleList.get(i)).append("]").append(",");
            }
        }
        System.out.println(sb.toString());
    }
    /**
     * 将Schedule的列表转化为对象列表
     *
     */
    public static List<ThermoSchedulePoint> buildPoints(List<Integer> values, int mode) {
        List<ThermoSchedulePoint> patternList = new ArrayList<>();
        int time[] = new int[3];
        // A point is added only when its temperature is read, paired with the time from the
        // previous index; a trailing time with no temperature is dropped.
        for (int i = 0; i < values.size(); i++) {
            int value = values.get(i);
            if (i % 2 == 0) {// 时间点
                time = toTimeParts(value);
            } else {// 温度
                patternList.add(new ThermoSchedulePoint(time[0], time[1], time[2], values.get(i - 1), mode, value));
            }
        }
        Logger.debug("Schedule 点的个数：" + patternList.size() + "\n");
        return patternList;
    }
    private static int[] toTimeParts(int value) {
        int[] time = new int[3];
        // Example: 3000 gives day 2 with 120 minutes left over, so hour 2 and minute 0.
        int minute = value % 1440;
        int day = value / 1440;
        int hour = minute / 60;
        minute = minute % 60;
        time[0] = day;
        time[1] = hour;
        time[2] = minute;
        return time;
    }
         public static String buildDeleteJson(List<Integer> origin, List<ThermoSchedulePoint> deleteSchedules, List<ThermoSchedulePoint> remainedSchedules, int workmode) {
        Logger.debug("待删除点个数：" + deleteSchedules.size());
        int remain = remainedSchedules.size();
        JSONArray array = new JSONArray();
        int start, end;
        // With no points left, the whole list becomes one segment from cell 0 to the last cell
        // with the fixed value 76, and every cell is set to 76.
        if (remain == 0) {
            array.put(buildSegmentJson(0, origin.size()-1, workmode, 76));
            for (int i = 0; i < origin.size(); i++) {
                origin.set(i,76);
            }
            fillRange(origin,0,origin.size()-1, 76);
        } else {
            for (int i = 0; i < deleteSchedules.size(); i++) {
                // Each deleted point's run of equal cells is replaced by the value of the cell
                // just before it, or of the last cell when start is 0. Because origin is filled
                // right away, later deletions see the updated cells, so the order of
                // deleteSchedules matters.
                start = deleteSchedules.get(i).getTrangleIndex();
                end = findRangeEnd(origin, start);
                int terminal = start == 0 ? origin.size() - 1 : start - 1;
                array.put(buildSegmentJson(start, end, workmode, origin.get(terminal)));
                fillRange(origin,start,end,origin.get(terminal));
            }
        }
        if (remain == 1) {
            // With exactly one point left, the cell just before it is set to -273 and sent as a
            // one-hour segment.
            start = remainedSchedules.get(0).getTrangleIndex();
            start = start == 0 ? origin.size() - 1 : start - 1;
            fillRange(origin,start,start,-273);
            array.put(buildSegmentJson(start, start, workmode, origin.get(start)));
        }
        Logger.debug("删除JSON组装信息: " + array.toString() + "\n");
        return array.toString();
    }
    private static void fillRange(List<Integer> origin, int start, int end, int value){
        // A start greater than end means the range wraps. For example, with size 168, start 165
        // and end 2, cells 165–167 and 0–2 are filled.
        if (start < end) {
            for (int i = start; i <= end; i++) {
                origin.set(i,value);
            }
            return;
        } else if (start == end) {
            origin.set(start,value);
            return;
        } else {
            for (int i = 0; i <= end; i++) {
                origin.set(i,value);
            }
            for (int i = start; i < origin.size(); i++) {
                origin.set(i,value);
            }
        }
    }
    public static int toTriangleIndex(int week, int hour) {
        return week * 24 + hour;
    }
    private static int findRangeEnd(List<Integer> origin, int start) {
        // Walks forward from start while the next cell holds the same value. At the last cell, for
        // any start other than 0, it continues from cell 0 if that cell still matches, and after a
        // full circle it stops one cell before start. An end below start therefore marks a wrapped
        // run. Example: with 168 cells, start 160, cells 160–167 and 0–3 equal and cell 4
        // different, the result is end 3.
        int value = origin.get(start);
        int end = start;
        for (int i = start; i < origin.size(); i++) {
            if (i == origin.size() - 1 && start != 0) {
                if (origin.get(0) != value) {
                    end = i;
                    break;
                } else {
                    end = -1;
                    // Setting i to -1 makes the loop's increment resume at cell 0.
                    i = end;
                    continue;
                }
            }

            if (i + 1 != origin.size() && origin.get(i + 1) != value) {
                end = i;
                break;
            }

            if (i + 1 == start) {
                end = i;
                break;
            }
            end = i;
        }
        return end;
    }
    private static JSONObject buildSegmentJson(int start, int end, int workmode, int value) {
        JSONObject jo = new JSONObject();
        try {
            // week and time are the day and hour of the start cell; for example, start 53 gives
            // week 2 and time 5.
            jo.put("week", start / 24);
            jo.put("mode", workmode);
            jo.put("value", value);
            jo.put("time", start % 24);

            if (start == end) {
                jo.put("duration", 1);
            } else if (start < end) {
                jo.put("duration", end - start + 1);
            } else {
                // A wrapped duration counts to the end of the 168-cell week and on from cell 0:
                // start 160 and end 3 give 168-157+1 = 12 cells.
                jo.put("duration", 168 - (start - end) + 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }
    public static String buildAddJson(List<Integer> tempList, int mWorkMode) {
        Logger.debug("getAddScheduleList() 传参： mWorkMode = " + mWorkMode + " -- tempList.size = " + tempList.size());
        JSONArray records = new JSONArray();
        JSONObject record;
        int time[] = new int[3];
        for (int i = 0; i < tempList.size(); i++) {
            // A JSONObject is made on every pass, but only those built at odd indexes are added,
            // each carrying the time split from the value before it.
            record = new JSONObject();
            int value = tempList.get(i);
            if (i % 2 == 0) {// 时间点
                time = toTimeParts(value);
            } else {// 温度
                try {
                    record.put("mode", mWorkMode);
                    record.put("week", time[0]);
                    record.put("hour", time[1]);
                    record.put("min", time[2]);
                    record.put("value", value);
                    records.put(record);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        Logger.debug("getAddScheduleList() -- 添加Schedule json组装结果:\n" + records.toString() + "\n");
        return records.toString();
    }
    public static int parseTimeMinutes(String start_time) {
        int minutes = 0;
        if (start_time != null) {
            String parts[] = start_time.split(":");
            if (parts != null) {
                // Example: "07:30" gives 7*60+30 = 450; a null string gives 0.
                minutes = Integer.valueOf(parts[0]) * 60 + Integer.valueOf(parts[1]);
            }
        }
        return minutes;
    }
    public static HashMap<Integer, List<Integer>> parseSchedules(String ctlans, String htlans) {
        HashMap<Integer, List<Integer>> schedules = new HashMap<>();
        List<Integer> ans1 = new ArrayList<>();
        List<Integer> ans2 = new ArrayList<>();
        JSONArray jans1;
        JSONArray jans2;
        try {
            jans1 = new JSONArray(ctlans);
            jans2 = new JSONArray(htlans);
            for (int i = 0; i < jans1.length(); i++) {
                int data = jans1.getInt(i);
                ans1.add(data);
            }

            for (int i = 0; i < jans2.length(); i++) {
                int data = jans2.getInt(i);
                ans2.add(data);
            }
            // The map is filled only after both arrays parse, so a JSONException in either one
            // leaves it empty; key 0 holds the first array and key 1 the second.
            schedules.put(0, ans1);
            schedules.put(1, ans2);
            Logger.debug("coolans=" + schedules.get(0).size() + "  heatans=" + schedules.get(1).size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return schedules;
    }
    public static int getMinuteLimit() {
        // Both limits depend only on whether TextUtil reports a Chinese language.
        return TextUtil.isChineseLanguage() ? 15 : 59;
    }
    public static int getTempLimit() {
        return TextUtil.isChineseLanguage() ? 37 : 98;
    }
}

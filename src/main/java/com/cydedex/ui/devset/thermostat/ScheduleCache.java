/*
 * Process-wide holder of thermostat schedule lists keyed by an integer mode; reached through
 * getInstance and emptied by release.
 */
package com.cydedex.ui.devset.thermostat;

import java.util.HashMap;
import java.util.List;

public class ScheduleCache {
    private static ScheduleCache _instance;
    /**
     * The key is the mode and the value is the flat schedule list; setSchedules replaces this map
     * with the caller's own map object.
     */
    private HashMap<Integer, List<Integer>> schedules = new HashMap<>();

    private ScheduleCache(){}

    public static ScheduleCache getInstance() {
        if (_instance == null) {
            _instance = new ScheduleCache();
        }
        return _instance;
    }


    /***********        Schedules        ***********/

    public void setSchedules(HashMap<Integer, List<Integer>> schedulesCache){
        schedules = schedulesCache;
    }

    public List<Integer> getSchedule(int pmode){
        // Returns null for a mode that has no entry.
        if (schedules.containsKey(pmode)) {
            return schedules.get(pmode);
        }
        return null;
    }

    public void putSchedule(int pmode, List<Integer> schedule){
        schedules.put(pmode, schedule);
    }

    public static void release(){
        if (_instance != null) {
            // Clears the map and drops the instance, so the next getInstance builds a new one with
            // an empty map.
            _instance.clear();
            _instance = null;
        }
    }

    private void clear() {
        if (schedules != null) {
            schedules.clear();
        }
        schedules = null;
    }
}

/*
 * Holds a device's next watering schedule, converted to and from JSON through Nson; HoleItem
 * embeds it as next_water_schedule.
 */
package com.cydedex.data.device;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import java.util.List;

import org.json.JSONObject;

public class NextWaterScheduleBean extends BaseItem {

    private static final long serialVersionUID = 3515191974761906574L;
    public String physical_id;
    public String user_id;
    public String schedule_id;
    public String water_times;
    public String schedule_name;
    public String repeat_day;
    public String start_time;
    public List<String> canceled_dates;
    public String create_time;
    public long next_water_time;

    @Override
    public boolean fromJsonObj(JSONObject jobj) {
        try {
            Nson.fromJson(this, jobj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public JSONObject toJsonObj() {
        // Unlike HoleItem.toJsonObj, this catches no exception, so a failure from Nson.toJson
        // reaches the caller.
        return Nson.toJson(this);
    }
}

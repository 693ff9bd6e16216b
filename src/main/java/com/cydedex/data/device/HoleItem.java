/*
 * Models one watering zone of a device: identifiers, timing settings, the watering flag and the
 * next scheduled watering, converted to and from JSON.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.ResourceHelper;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

@ParserAnnotation(method = "createFromJson")
public class HoleItem extends BaseItem {

    /** water status. */
    public static final int WATER_STATUS_NORMAL = 0;
    public static final int WATER_STATUS_WATERING = 1;
    public static final int WATER_STATUS_SEND_CMD = 2;
    public static final int WATER_STATUS_FINISH = 3;

    public int hole_id;
    public String physical_id;
    public String name;
    public String image_url;
    public int enabled;
    public int water_time;
    public int run_time;
    public int default_time;
    public int run_time_setting;
    public int sprinkle_time;

    public int from;
    public int watering = 0;
    public int currentProgress;
    public NextWaterScheduleBean next_water_schedule;

    @Override
    public boolean fromJsonObj(JSONObject obj) {
        try {
            Nson.fromJson(this, obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public JSONObject toJsonObj() {
        // The superclass object is kept as a fallback, so if Nson.toJson throws, the method still
        // returns the superclass's JSON.
        JSONObject jobj = super.toJsonObj();
        try {
            jobj = Nson.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jobj;
    }

    public static HoleItem createFromJson(JSONObject obj) {
        return createFromJson(HoleItem.class, obj);
    }

    public String getHoleName() {
        // A null or empty name falls back to the default zone label formatted with hole_id, so
        // zone 3 with no name gets that template filled with 3.
        return !TextUtils.isEmpty(name) ? name : ResourceHelper.getStringFormat(R.string.txt_zone_default_name, hole_id);
    }

    public boolean isWatering() {
        // Only the value 1 counts as watering; the WATER_STATUS constants are not consulted here.
        return watering == 1;
    }
}

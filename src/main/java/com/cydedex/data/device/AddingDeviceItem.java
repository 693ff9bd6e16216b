/*
 * Record of a device being added: type, trial duration, picture URL and physical id, filled from
 * JSON by Nson, with false returned if the mapping throws. toJsonObj is not overridden, so it
 * yields BaseItem's empty object.
 */
package com.cydedex.data.device;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class AddingDeviceItem extends BaseItem {
    private static final long serialVersionUID = 1;
    public int device_type;
    public int trial_duration;
    public String pic_url;
    public String physical_id;

    public boolean fromJsonObj(JSONObject json) {
        boolean ret = true;
        try {
            Nson.fromJson(this, json);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}

package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

/**
 * A background music resource for clips. photo and music are file server paths, time_duration is
 * in minutes.
 */
public class MusicItem extends BaseItem {
    private static final long serialVersionUID = 1L;

    public String name;
    public String photo;
    public String music;
    public int time_duration;

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static MusicItem createFromJsonObj(JSONObject jsonObj) {
        return createFromJson(MusicItem.class, jsonObj);
    }
}

/*
 * Holds any JSON object as a key-to-value map. fromJsonObj copies string, number and boolean
 * values as they are and turns nested objects into child JsonItems. The typed getters convert the
 * stored value through ValueConverter, and toJsonObj puts the map's entries back into a fresh
 * JSONObject.
 */
package com.cydedex.data.base;

import com.cydedex.support.util.ValueConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonItem extends BaseItem {
    private static final long serialVersionUID = 1;
    /**
     * Only String, Number, Boolean or JsonItem values reach this map, because fromJsonObj filters
     * on those types.
     */
    private final HashMap<String, Object> keyValues;

    public JsonItem() {
        this.keyValues = new HashMap();
    }

    public boolean has(String key) {
        return this.keyValues.containsKey(key);
    }

    public Object get(String key) {
        return this.keyValues.get(key);
    }

    public Boolean getBoolean(String key) {
        return ValueConverter.toBoolean(get(key));
    }

    public Double getDouble(String key) {
        return ValueConverter.toDouble(get(key));
    }

    public Integer getInt(String key) {
        return ValueConverter.toInteger(get(key));
    }

    public Long getLong(String key) {
        return ValueConverter.toLong(get(key));
    }

    public String getString(String key) {
        return ValueConverter.toStringOrNull(get(key));
    }

    /**
     * Returns null both for a missing key and for a value that is not a nested JsonItem.
     */
    public JsonItem getJsonItem(String key) {
        Object value = get(key);
        if (value instanceof JsonItem) {
            return (JsonItem) value;
        }
        return null;
    }

    public boolean fromJsonObj(JSONObject obj) {
        try {
            // Entries are added to the existing map without clearing it first, so parsing twice
            // merges the objects and later values overwrite earlier ones under the same key.
            Iterator it = obj.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                Object value = obj.get(key);
                // Values of any other type, such as a JSONArray or JSONObject.NULL, match no
                // branch and are dropped.
                if (value instanceof String) {
                    this.keyValues.put(key, value);
                } else if (value instanceof Number) {
                    this.keyValues.put(key, value);
                } else if (value instanceof Boolean) {
                    this.keyValues.put(key, value);
                } else if (value instanceof JSONObject) {
                    // The nested object is parsed through JsonItem.createFromJson, so the tree is
                    // copied level by level.
                    this.keyValues.put(key, createFromJson((JSONObject) value));
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException, the keys copied before the failure stay in the map.
            return false;
        }
    }

    public JSONObject toJsonObj() {
        JSONObject obj = super.toJsonObj();
        try {
            // If put throws partway through, the entries written so far are kept and the partial
            // object is returned.
            for (Map.Entry<String, Object> entry : this.keyValues.entrySet()) {
                obj.put((String) entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns null for a null obj or a failed parse.
     */
    public static JsonItem createFromJson(JSONObject obj) {
        return BaseItem.createFromJson(JsonItem.class, obj);
    }
}

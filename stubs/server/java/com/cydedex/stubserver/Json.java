/*
 * Replacement server (stand-in for the vendor's HTTP servers): org.json helpers that compile
 * against both org.json:json and Android's org.json (whose JSONException is checked).
 */
package com.cydedex.stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Json {
    private Json() {
    }

    public static JSONObject put(JSONObject o, String key, Object value) {
        try {
            // A null value is stored as JSONObject.NULL, so the key stays present; JSONObject.put
            // with a null value removes the key instead.
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** key, value, key, value ... */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    public static JSONArray add(JSONArray a, Object value) {
        a.put(value == null ? JSONObject.NULL : value);
        return a;
    }

    public static JSONArray arr(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) {
            add(a, o);
        }
        return a;
    }

    public static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            // A malformed string surfaces as ApiError code 2 here, where the JSONObject
            // constructor alone would throw JSONException.
            throw new ApiError(2, "bad JSON: " + e.getMessage());
        }
    }

    public static JSONArray parseArray(String s) {
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            throw new ApiError(2, "bad JSON array: " + e.getMessage());
        }
    }

    public static JSONObject copy(JSONObject o) {
        return parse(o.toString());
    }

    public static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    public static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    public static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }

    /** copies every key of src into dst */
    public static JSONObject merge(JSONObject dst, JSONObject src) {
        for (String k : keys(src)) {
            put(dst, k, src.opt(k));
        }
        return dst;
    }

    /** a form value as the number or text it stands for */
    public static Object scalar(String s) {
        if (s == null) {
            return JSONObject.NULL;
        }
        String t = s.trim();
        if (t.matches("-?(0|[1-9][0-9]{0,17})")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?[0-9]+\\.[0-9]+")) {
            return Double.valueOf(t);
        }
        return s;
    }
}

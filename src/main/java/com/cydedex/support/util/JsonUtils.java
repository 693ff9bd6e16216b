/*
 * Reads values out of JSON text or objects with org.json, and turns raw resources into a
 * JSONObject. Parse errors are caught, printed and replaced by a fallback value, so callers get a
 * partial map, "", -1 or null instead of an exception. loadJsonResource reads the resource through
 * readStream and always closes the stream it opened.
 */
package com.cydedex.support.util;

import android.content.Context;

import com.cydedex.data.base.BaseItem;
import com.cydedex.data.base.ParcelableItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

    /**
     * Keys are read in order, so if one is missing the map keeps only the keys before it. A
     * top-level JSON array causes a ClassCastException, which this JSONException handler does not
     * catch.
     */
    public static HashMap<String, String> jsonToMap(String jsonStr, String[] keys) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            JSONObject jsonObj = (JSONObject) new JSONTokener(jsonStr).nextValue();
            for (int i = 0; i < keys.length; i++) {
                hashMap.put(keys[i], jsonObj.getString(keys[i]));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Any failure, including a missing key or non-object text, returns "", which a caller cannot
     * tell apart from a stored empty string.
     */
    public static String getJsonString(String jsonStr, String key) {
        String jsonVal = "";
        try {
            JSONObject jsonObj = (JSONObject) new JSONTokener(jsonStr).nextValue();
            jsonVal = jsonObj.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonVal;
    }

    /**
     * Returns -1 on any failure, so a stored value of -1 looks the same as an error.
     */
    public static int getJsonInt(String jsonStr, String key) {
        int jsonVal = -1;
        try {
            JSONObject jsonObj = (JSONObject) new JSONTokener(jsonStr).nextValue();
            jsonVal = jsonObj.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonVal;
    }

    /**
     * Returns null when the field is absent or not an array. The list exists before the loop, so
     * an error on a later element returns the items built so far. Elements for which
     * createFromJson returns null are dropped.
     */
    public static <T extends BaseItem> ArrayList<T> getJsonObjectList(JSONObject object, String field, Class<T> Tclass) {
        ArrayList<T> list = null;
        try {
            JSONArray jarray = object.getJSONArray(field);
            list = new ArrayList<T>();
            for (int a = 0; a < jarray.length(); a++) {
                JSONObject jObject = jarray.getJSONObject(a);
                T item = BaseItem.createFromJson(Tclass, jObject);
                if (null != item) list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same rules as getJsonObjectList, building each item through ParcelableItem.createFromJson
     * instead.
     */
    public static <T extends ParcelableItem> ArrayList<T> getParcelableList(JSONObject object, String field, Class<T> Tclass) {
        ArrayList<T> list = null;
        try {
            JSONArray jarray = object.getJSONArray(field);
            list = new ArrayList<T>();
            for (int a = 0; a < jarray.length(); a++) {
                JSONObject jObject = jarray.getJSONObject(a);
                T item = ParcelableItem.createFromJson(Tclass, jObject);
                if (null != item) list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns null if the resource cannot be opened or parsed. The finally block closes the stream
     * on the early return path as well.
     */
    public static JSONObject loadJsonResource(Context context, int jsonResId) {
        JSONObject jsonObject = null;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(jsonResId);
            String jsonString = readStream(is);
            if (jsonString == null) {
                return jsonObject;
            }
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject;
    }

    /**
     * Each line is appended followed by "\n", so line endings become "\n" and a trailing newline
     * is always added. The reader uses the platform default charset and is not closed here,
     * because the caller closes the underlying stream.
     */
    private static String readStream(InputStream is) throws IOException {
        InputStreamReader isr;
        String result = "";

        isr = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(isr);
        String tempLine;
        StringBuffer tempStr = new StringBuffer("");
        while ((tempLine = bufferedReader.readLine()) != null) {
            tempStr.append(tempLine);
            tempStr.append("\n");
        }
        result = tempStr.toString();
        return result;
    }

}

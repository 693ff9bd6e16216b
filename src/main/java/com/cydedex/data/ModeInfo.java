/*
 * Describes a scene mode as a type number and a name, with a selection flag, and keeps the list of
 * modes as a JSON array string in UserPrefs under "key_scene_mode_list". Each static helper reads
 * that string, parses it, changes it and writes the whole array back. getModeList turns each entry
 * into a ModeInfo through fromJsonObj, which also marks the entry that matches the stored current
 * mode. Parcelling carries only the type and the name.
 */
package com.cydedex.data;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.prefs.UserPrefs;
import com.obvelix.nson.Nson;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeInfo extends ParcelableItem implements Serializable {

	/**
	 * Builds instances through the Parcel constructor, so the order of reads there must match
	 * writeToParcel.
	 */
	@SuppressWarnings("rawtypes")
    public static final Parcelable.Creator<ModeInfo> CREATOR = new Parcelable.Creator() {

		@Override
		public ModeInfo createFromParcel(Parcel source) {
			return parcelToModeInfo(source);
		}

		@Override
		public ModeInfo[] newArray(int size) {
			return createModeInfoArray(size);
		}

		public ModeInfo[] createModeInfoArray(int size) {
			return new ModeInfo[size];
		}

		public ModeInfo parcelToModeInfo(Parcel in) {
			return new ModeInfo(in);
		}
	};

	/**别墅之家*/
	public static final int SCENE_MODE_HOME = 1;

	/**别墅离家*/
	public static final int SCENE_MODE_AWAY = 0;

	/**别墅睡眠*/
	public static final int SCENE_MODE_SLEEP= 2;

	/**起床模式*/
	public static final int SCENE_MODE_GETEUP = 127;

    /**
     * addModeInfo writes list entries under the same keys as these two field names.
     */
    public int mode_type;
    public String mode_name;
    public boolean isSelect = false;

    public ModeInfo(){
        super();
    }

    public ModeInfo(int modeType, String modeName) {
        this.mode_type = modeType;
        this.mode_name = modeName;
    }

    public ModeInfo(int modeType, String modeName, boolean isSelect) {
        this.mode_type = modeType;
        this.mode_name = modeName;
        this.isSelect = isSelect;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; isSelect is not in the parcel, so a
     * copy made here starts with isSelect false.
     */
    protected ModeInfo(Parcel in) {
        this.mode_type = in.readInt();
        this.mode_name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode_type);
        dest.writeString(this.mode_name);
    }

    @Override
    public boolean fromJsonObj(JSONObject jsonObj) {
        try {
            Nson.fromJson(this, jsonObj);
            // Selection is worked out again on every parse from the stored current mode; with
            // nothing stored, the default 0 selects the entry whose mode_type is 0, which is
            // SCENE_MODE_AWAY.
            isSelect = mode_type == UserPrefs.getInt("key_current_scene_mode", 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean addModeInfo(String name, int type) {
        // Appends only when a non-empty list is already stored; with nothing stored, nothing is
        // written and false is returned. Duplicates are not checked, so adding type 3 twice leaves
        // two entries.
        String oldListJson = UserPrefs.getString("key_scene_mode_list", null);
        if (!TextUtils.isEmpty(oldListJson)) {
            try {
                JSONArray newJsonArray = new JSONArray(oldListJson);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mode_type", type);
                jsonObject.put("mode_name", name);
                newJsonArray.put(jsonObject);
                UserPrefs.putString("key_scene_mode_list", newJsonArray.toString());
            return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean delModeInfo(int type) {
        String oldListJson = UserPrefs.getString("key_scene_mode_list", null);
        if (!TextUtils.isEmpty(oldListJson)) {
            try {
                JSONArray newJsonArray = new JSONArray(oldListJson);
                // Parses each entry to compare its mode_type and removes only the first match; the
                // break stops the loop before the shifted indices are visited again.
                for (int i = 0; i < newJsonArray.length(); i++) {
                    ModeInfo item = new ModeInfo();
                    item.fromJsonObj(newJsonArray.getJSONObject(i));
                    if (item.mode_type == type) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            newJsonArray.remove(i);
                        } else {
                            // JSONArray.remove() is unavailable here, so edit the backing list directly
                            Field valuesField = JSONArray.class.getDeclaredField("values");
                            valuesField.setAccessible(true);
                            List<Object> values = (List<Object>) valuesField.get(newJsonArray);
                            values.remove(i);
                        }
                        break;
                    }
                }
                // Writes back even when no entry matched, so true means the list was parsed and
                // saved, not that something was removed.
                UserPrefs.putString("key_scene_mode_list", newJsonArray.toString());
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when nothing is stored or the stored array is empty. If a
     * later entry throws JSONException, the items gathered so far are returned.
     */
    public static List<ModeInfo> getModeList() {
        List<ModeInfo> modeList = null;
        String modeListJson = UserPrefs.getString("key_scene_mode_list", null);
        if (!TextUtils.isEmpty(modeListJson)) {
            try {
                JSONArray jsonArray = new JSONArray(modeListJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ModeInfo item = new ModeInfo();
                    // The result of fromJsonObj is ignored, so an entry that fails to parse is
                    // still added with whatever fields it got.
                    item.fromJsonObj(jsonArray.getJSONObject(i));
                    if (modeList == null) {
                        modeList = new ArrayList<ModeInfo>();
                    }
                    modeList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return modeList;
    }


}

/*
 * Carries a door-chime trigger setting (device id, device type and on flag) that is filled from
 * JSON and passed between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel handle the same three fields in the same order, and CREATOR builds each instance
 * through that constructor.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class DoorChimeInfo extends ParcelableItem {

    public String trigger_device_id;
    public int trigger_device_type;
    public int trigger_on;

    public DoorChimeInfo() {
    }

    /**
     * Returns false and keeps whatever fields were already set if parsing throws.
     */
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

    /**
     * Reads in exactly the order writeToParcel writes, the string first and then the two ints;
     * changing one side without the other would shift every later value.
     */
    protected DoorChimeInfo(Parcel in) {
        super();
        trigger_device_id = in.readString();
        trigger_device_type = in.readInt();
        trigger_on = in.readInt();
    }

    public static final Parcelable.Creator<DoorChimeInfo> CREATOR = new Parcelable.Creator<DoorChimeInfo>() {

        public DoorChimeInfo createFromParcel(Parcel source) {
            return readDoorChimeInfo(source);
        }

        public DoorChimeInfo[] newArray(int size) {
            return newDoorChimeInfoArray(size);
        }

        public DoorChimeInfo readDoorChimeInfo(Parcel source) {
            return new DoorChimeInfo(source);
        }

        public DoorChimeInfo[] newDoorChimeInfoArray(int size) {
            return new DoorChimeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trigger_device_id);
        dest.writeInt(trigger_device_type);
        dest.writeInt(trigger_on);
    }
}

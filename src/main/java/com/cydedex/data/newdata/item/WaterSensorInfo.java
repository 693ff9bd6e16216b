/*
 * A water leak sensor item that holds a water level and the id of its hub, with itemType set to
 * TYPE_WATER_SENSOR. writeToParcel appends waterLevel and then hub_id after the BaseInfo data,
 * with no separate itemType. The protected constructor reads the two back in that order through
 * CREATOR.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 水浸
 *
 */

public class WaterSensorInfo extends BaseInfo {
    public static final long serialVersionUID = 1L;

    public int waterLevel = 0;
    public String hub_id;

    protected WaterSensorInfo(Parcel in) {
        super(in);
        // The int must be read before the String to match the write order. Reversing them would
        // misread the parcel.
        waterLevel = in.readInt();
        hub_id = in.readString();
    }

    public WaterSensorInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService, int waterLevel, String hubId) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        this.waterLevel = waterLevel;
        hub_id = hubId;
        itemType = TYPE_WATER_SENSOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(waterLevel);
        dest.writeString(hub_id);
    }

    public static final Parcelable.Creator<WaterSensorInfo> CREATOR = new Parcelable.Creator<WaterSensorInfo>() {
        @Override
        public WaterSensorInfo createFromParcel(Parcel in) {
            return new WaterSensorInfo(in);
        }

        @Override
        public WaterSensorInfo[] newArray(int size) {
            return new WaterSensorInfo[size];
        }
    };
}

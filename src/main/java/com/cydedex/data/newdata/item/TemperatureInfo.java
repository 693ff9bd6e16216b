/*
 * A temperature reading item that adds an int temperature to BaseInfo, with itemType set to
 * TYPE_TEMPERATURE. writeToParcel appends temperature and then itemType after the superclass data,
 * and the protected constructor, reached through CREATOR, reads them back in that order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 温度
 */

public class TemperatureInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    /**
     * Held as an int, so a fractional reading cannot be stored here.
     */
    public int temperature;

    protected TemperatureInfo(Parcel in) {
        super(in);
        // Order matters: temperature comes before itemType in the parcel, as in writeToParcel.
        temperature = in.readInt();
        itemType = in.readInt();
    }

    public TemperatureInfo(String uuid, String name, int dev_type, String picUrl, int temperature, int roomId, boolean isOnline,boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        itemType = TYPE_TEMPERATURE;
        this.temperature = temperature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(temperature);
        dest.writeInt(itemType);
    }

    public static final Parcelable.Creator<TemperatureInfo> CREATOR = new Parcelable.Creator<TemperatureInfo>() {
        @Override
        public TemperatureInfo createFromParcel(Parcel in) {
            return new TemperatureInfo(in);
        }

        @Override
        public TemperatureInfo[] newArray(int size) {
            return new TemperatureInfo[size];
        }
    };
}

/*
 * An item for a humidity reading that adds one int, humidity, to the BaseInfo fields and sets
 * itemType to TYPE_HUMIDITY. It round-trips through an Android Parcel: writeToParcel appends
 * humidity and then itemType after the BaseInfo data, and the protected constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 湿度信息
 */
public class HumidityInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    public int humidity;

    protected HumidityInfo(Parcel in) {
        super(in);
        // Reads mirror writeToParcel: superclass data first, then humidity, then itemType.
        humidity = in.readInt();
        itemType = in.readInt();
    }

    public HumidityInfo(String uuid, String name, int dev_type, String picUrl, int humidity, int roomId, boolean isOnline, boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        itemType = TYPE_HUMIDITY;
        this.humidity = humidity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(humidity);
        dest.writeInt(itemType);
    }

    public static final Parcelable.Creator<HumidityInfo> CREATOR = new Parcelable.Creator<HumidityInfo>() {
        @Override
        public HumidityInfo createFromParcel(Parcel in) {
            return new HumidityInfo(in);
        }

        @Override
        public HumidityInfo[] newArray(int size) {
            return new HumidityInfo[size];
        }
    };
}

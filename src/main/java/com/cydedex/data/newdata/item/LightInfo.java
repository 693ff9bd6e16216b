/*
 * A light item that carries an on/off flag on top of BaseInfo, with itemType set to TYPE_LIGHT.
 * writeToParcel appends the flag as one byte and then itemType, and the protected constructor
 * reached through CREATOR reads them back in the same order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 灯光
 */

public class LightInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    public boolean isLightOn;

    protected LightInfo(Parcel in) {
        super(in);
        // The flag travels as a byte. True is written as 1, and any nonzero byte reads back as
        // true while 0 reads back as false.
        isLightOn = in.readByte() != 0;
        itemType = in.readInt();
    }

    public LightInfo(String uuid, String name, int dev_type, String picUrl, boolean isLightOn, int roomId, boolean isOnline, boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        itemType = TYPE_LIGHT;
        this.isLightOn = isLightOn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isLightOn ? 1 : 0));
        dest.writeInt(itemType);
    }

    public static final Parcelable.Creator<LightInfo> CREATOR = new Parcelable.Creator<LightInfo>() {
        @Override
        public LightInfo createFromParcel(Parcel in) {
            return new LightInfo(in);
        }

        @Override
        public LightInfo[] newArray(int size) {
            return new LightInfo[size];
        }
    };
}

/*
 * An irrigation item with no fields of its own beyond BaseInfo, and the constructor sets itemType
 * to TYPE_IRRIGATION. Its Parcel form adds only the itemType int after the BaseInfo data, and the
 * protected constructor reads it back through CREATOR.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 灌溉信息
 */

public class IrrigationInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    protected IrrigationInfo(Parcel in) {
        super(in);
        // Reading itemType after super(in) matches writeToParcel, which writes it after the
        // superclass data.
        itemType = in.readInt();
    }

    public IrrigationInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        itemType = TYPE_IRRIGATION;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itemType);
    }

    public static final Parcelable.Creator<IrrigationInfo> CREATOR = new Parcelable.Creator<IrrigationInfo>() {
        @Override
        public IrrigationInfo createFromParcel(Parcel in) {
            return new IrrigationInfo(in);
        }

        @Override
        public IrrigationInfo[] newArray(int size) {
            return new IrrigationInfo[size];
        }
    };
}

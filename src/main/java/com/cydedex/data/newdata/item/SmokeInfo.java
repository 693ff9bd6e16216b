/*
 * A smoke detector item built on AccessItemInfo, whose constructor also takes the hub id, type and
 * name; this class adds only the TYPE_SMOKE tag. Its Parcel form is whatever AccessItemInfo writes
 * followed by itemType, which the protected constructor reads back in the same order through
 * CREATOR.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 烟雾信息
 */

public class SmokeInfo extends AccessItemInfo{

    public static final long serialVersionUID = 1L;

    protected SmokeInfo(Parcel in) {
        super(in);
        // Read after super(in) to match the order in writeToParcel.
        itemType = in.readInt();
    }

    public SmokeInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService
            ,String hubId, int hubType, String hubName) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService,hubId, hubType, hubName);
        itemType = TYPE_SMOKE;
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

    public static final Parcelable.Creator<SmokeInfo> CREATOR = new Parcelable.Creator<SmokeInfo>() {
        @Override
        public SmokeInfo createFromParcel(Parcel in) {
            return new SmokeInfo(in);
        }

        @Override
        public SmokeInfo[] newArray(int size) {
            return new SmokeInfo[size];
        }
    };
}

/*
 * A signal repeater item with no extra fields, with itemType set to TYPE_REPEATER. Its Parcel form
 * is the BaseInfo data followed by itemType, which the protected constructor reads back in the
 * same order through CREATOR.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 信号中继器
 */

public class RepeaterInfo extends BaseInfo{

    public static final long serialVersionUID = 1L;
    protected RepeaterInfo(Parcel in) {
        super(in);
        // Must come after super(in), because writeToParcel writes itemType after the superclass
        // data.
        itemType = in.readInt();
    }

    public RepeaterInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        itemType = TYPE_REPEATER;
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

    public static final Parcelable.Creator<RepeaterInfo> CREATOR = new Parcelable.Creator<RepeaterInfo>() {
        @Override
        public RepeaterInfo createFromParcel(Parcel in) {
            return new RepeaterInfo(in);
        }

        @Override
        public RepeaterInfo[] newArray(int size) {
            return new RepeaterInfo[size];
        }
    };
}

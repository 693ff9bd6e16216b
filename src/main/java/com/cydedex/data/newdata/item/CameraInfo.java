/*
 * Camera entry with itemType fixed to TYPE_LIVE, which is also the value BaseInfo's public
 * constructor leaves by default. It adds no fields. Its parcel repeats itemType after the BaseInfo
 * block, and the Parcel constructor reads that copy last.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

//摄像机
public class CameraInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<CameraInfo> CREATOR = new Parcelable.Creator<CameraInfo>() {

        @Override
        public CameraInfo createFromParcel(Parcel source) {
            return new CameraInfo(source);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };

    protected CameraInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
    }

    public CameraInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor: the base block first, then itemType.
        super.writeToParcel(dest, flags);
        dest.writeInt(itemType);
    }
}

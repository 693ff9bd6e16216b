/*
 * Emergency entry with a new-message flag and itemType fixed to TYPE_SOUNT_LIGHT_ALARM whatever
 * type is passed in. It lays out its parcel the same way AlertInfo does: base block, flag byte,
 * then itemType again.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class EmergencyInfo extends BaseInfo{

    public static final long serialVersionUID = 1L;

    public boolean hasNewMessage = false;

    public static final Parcelable.Creator<EmergencyInfo> CREATOR = new Parcelable.Creator<EmergencyInfo>() {

        @Override
        public EmergencyInfo createFromParcel(Parcel source) {
            return new EmergencyInfo(source);
        }

        @Override
        public EmergencyInfo[] newArray(int size) {
            return new EmergencyInfo[size];
        }
    };

    protected EmergencyInfo(Parcel in) {
        super(in);
        // The flag is written as 1 or 0, and any non-zero byte reads back as true. The flag must
        // be read before the repeated itemType.
        hasNewMessage = in.readByte() != 0;
        itemType = in.readInt();
    }

    public EmergencyInfo(String id, String name, int type, String picUrl, boolean hasNewMessage, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_SOUNT_LIGHT_ALARM;
        this.hasNewMessage = hasNewMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (hasNewMessage ? 1 : 0));
        dest.writeInt(itemType);
    }
}

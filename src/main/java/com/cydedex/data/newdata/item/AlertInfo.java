/*
 * Alert entry with a new-message flag, parcelled after the BaseInfo block. The constructor fixes
 * itemType to TYPE_MOTION whatever type is passed in.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class AlertInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    public boolean hasNewMessage = false;

    public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>() {

        @Override
        public AlertInfo createFromParcel(Parcel source) {
            return new AlertInfo(source);
        }

        @Override
        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };

    protected AlertInfo(Parcel in) {
        super(in);
        // Booleans travel as one byte, 1 or 0, and any non-zero byte reads as true. itemType is
        // read again here because writeToParcel writes it a second time after the flag, so this
        // read must stay after the flag read.
        hasNewMessage = in.readByte() != 0;
        itemType = in.readInt();
    }

    public AlertInfo(String id, String name, int type, String picUrl, boolean hasNewMessage, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl,  roomId, isOnline, hasCloudService);
        itemType = TYPE_MOTION;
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

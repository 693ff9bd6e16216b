/*
 * Curtain entry carrying two mode integers alongside the BaseInfo fields, with itemType fixed to
 * TYPE_CURTAIN. Its parcel is the base block, then itemType again, then curtain_mode and
 * screen_mode, and the Parcel constructor reads them in that order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class CurtainInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;
    public int curtain_mode;
    public int screen_mode;

    public static final Creator<CurtainInfo> CREATOR = new Creator<CurtainInfo>() {
        @Override
        public CurtainInfo createFromParcel(Parcel source) {
            return new CurtainInfo(source);
        }

        @Override
        public CurtainInfo[] newArray(int size) {
            return new CurtainInfo[size];
        }
    };

    protected CurtainInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
        // Reading these before itemType would put itemType's value into curtain_mode and shift
        // screen_mode, so this order must stay equal to writeToParcel's.
        curtain_mode = in.readInt();
        screen_mode = in.readInt();
    }

    public CurtainInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService, int curtain_mode, int screen_mode) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_CURTAIN;
        this.curtain_mode = curtain_mode;
        this.screen_mode = screen_mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itemType);
        dest.writeInt(curtain_mode);
        dest.writeInt(screen_mode);
    }
}

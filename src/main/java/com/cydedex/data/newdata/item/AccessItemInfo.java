/*
 * Extends BaseInfo with the id, type and name of a linked hub and carries them through an Android
 * Parcel. writeToParcel appends the three hub fields after the base block, and the Parcel
 * constructor reads them back in the same order, so the two must change together. Subclasses such
 * as GasInfo append their own fields after these three.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 这是有关联中枢的设备
 */
public class AccessItemInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    public String hubItemId;            // 关联中枢的Id
    public int hubItemType;
    public String hubItemName;


    /**
     * Android rebuilds instances through this static CREATOR, which calls the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AccessItemInfo> CREATOR = new Parcelable.Creator<AccessItemInfo>() {

        @Override
        public AccessItemInfo createFromParcel(Parcel source) {
            return new AccessItemInfo(source);
        }

        @Override
        public AccessItemInfo[] newArray(int size) {
            return new AccessItemInfo[size];
        }
    };

    protected AccessItemInfo(Parcel in) {
        super(in);
        hubItemId = in.readString();
        hubItemType = in.readInt();
        hubItemName = in.readString();
    }

    public AccessItemInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService,
                          String hubItemId, int hubItemType, String hubItemName) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        this.hubItemId = hubItemId;
        this.hubItemType = hubItemType;
        this.hubItemName = hubItemName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(hubItemId);
        dest.writeInt(hubItemType);
        dest.writeString(hubItemName);
    }
}

/*
 * A settings entry under a device, with no fields of its own and with itemType set to
 * TYPE_SETTING. Its Parcel form appends itemType after the BaseInfo data. ShareInfo and ShopInfo
 * extend it and reuse this layout unchanged.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 这里的设置是指设备下的设置项
 */

public class SettingInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    protected SettingInfo(Parcel in) {
        super(in);
        // Mirrors writeToParcel: superclass data first, then itemType. Subclasses rely on this
        // read, since they call super(in) and add nothing.
        itemType = in.readInt();
    }

    public SettingInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        itemType = TYPE_SETTING;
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

    public static final Parcelable.Creator<SettingInfo> CREATOR = new Parcelable.Creator<SettingInfo>() {
        @Override
        public SettingInfo createFromParcel(Parcel in) {
            return new SettingInfo(in);
        }

        @Override
        public SettingInfo[] newArray(int size) {
            return new SettingInfo[size];
        }
    };
}

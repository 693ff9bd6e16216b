/*
 * A shop entry built on SettingInfo that changes only the type tag, to TYPE_SHOP. Parcel reading
 * and writing go entirely through SettingInfo. CREATOR returns ShopInfo instances, so the concrete
 * class survives the round trip.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商城
 */

public class ShopInfo extends SettingInfo {

    public static final long serialVersionUID = 1L;

    protected ShopInfo(Parcel in) {
        super(in);
    }

    public ShopInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        // Replaces the TYPE_SETTING value that the SettingInfo constructor assigned just before.
        itemType = TYPE_SHOP;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ShopInfo> CREATOR = new Parcelable.Creator<ShopInfo>() {
        @Override
        public ShopInfo createFromParcel(Parcel in) {
            return new ShopInfo(in);
        }

        @Override
        public ShopInfo[] newArray(int size) {
            return new ShopInfo[size];
        }
    };
}

/*
 * A share entry that reuses SettingInfo wholesale and only changes the type tag to TYPE_SHARE.
 * Parceling goes through SettingInfo, so the data is BaseInfo's followed by itemType, and CREATOR
 * rebuilds a ShareInfo from it.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分享
 */

public class ShareInfo extends SettingInfo {

    public static final long serialVersionUID = 1L;

    protected ShareInfo(Parcel in) {
        super(in);
    }

    public ShareInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        // Runs after the SettingInfo constructor has set TYPE_SETTING, so this assignment wins.
        itemType = TYPE_SHARE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ShareInfo> CREATOR = new Parcelable.Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel in) {
            return new ShareInfo(in);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };
}

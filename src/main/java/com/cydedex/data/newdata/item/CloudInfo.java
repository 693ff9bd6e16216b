/*
 * Cloud entry built on SettingInfo, with itemType set to TYPE_CLOUD after the parent constructor
 * runs, so this value replaces whatever the parent assigned. It adds no fields, and both the
 * Parcel constructor and writeToParcel only delegate to SettingInfo, so its parcel layout is the
 * parent's.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudInfo extends SettingInfo {

    public static final long serialVersionUID = 1L;


    public static final Parcelable.Creator<CloudInfo> CREATOR = new Parcelable.Creator<CloudInfo>() {

        @Override
        public CloudInfo createFromParcel(Parcel source) {
            return new CloudInfo(source);
        }

        @Override
        public CloudInfo[] newArray(int size) {
            return new CloudInfo[size];
        }
    };

    protected CloudInfo(Parcel in) {
        super(in);
    }

    public CloudInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_CLOUD;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}

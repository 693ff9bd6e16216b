/*
 * Buzzer-setting entry whose constructor fixes itemType to TYPE_BUZZER_SETTING whatever type is
 * passed in. It adds no fields; its parcel is the BaseInfo block plus a repeated itemType, which
 * the Parcel constructor reads back last.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class BuzzerSettingInfo extends BaseInfo{

    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<BuzzerSettingInfo> CREATOR = new Parcelable.Creator<BuzzerSettingInfo>() {
        @Override
        public BuzzerSettingInfo createFromParcel(Parcel source) {
            return new BuzzerSettingInfo(source);
        }

        @Override
        public BuzzerSettingInfo[] newArray(int size) {
            return new BuzzerSettingInfo[size];
        }
    };

    protected BuzzerSettingInfo(Parcel in) {
        super(in);
        // This must stay the last read to match writeToParcel, which appends itemType after the
        // base block.
        itemType = in.readInt();
    }

    public BuzzerSettingInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_BUZZER_SETTING;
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
}

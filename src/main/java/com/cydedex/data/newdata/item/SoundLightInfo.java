/*
 * A sound-and-light alarm item built on AccessItemInfo, with itemType set to
 * TYPE_SOUNT_LIGHT_ALARM. It adds no fields. Both writeToParcel and the protected constructor
 * defer entirely to AccessItemInfo, so no extra itemType is written.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  声光报警器
 *
 */

public class SoundLightInfo extends AccessItemInfo {

    public static final long serialVersionUID = 1L;

    protected SoundLightInfo(Parcel in) {
        super(in);
    }

    public SoundLightInfo(String uuid, String name, int dev_type, String mac, int online_status, boolean is_share, boolean isadd
                        ,String hubId, int hubType, String hubName ) {
        // Calls a different AccessItemInfo constructor than SmokeInfo does. It passes mac,
        // online_status, is_share and isadd instead of a picture URL, room id and online flags.
        super(uuid, name, dev_type, mac, online_status, is_share, isadd, hubId, hubType, hubName);
        itemType = TYPE_SOUNT_LIGHT_ALARM;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<SoundLightInfo> CREATOR = new Parcelable.Creator<SoundLightInfo>() {
        @Override
        public SoundLightInfo createFromParcel(Parcel in) {
            return new SoundLightInfo(in);
        }

        @Override
        public SoundLightInfo[] newArray(int size) {
            return new SoundLightInfo[size];
        }
    };
}

/*
 * A doorbell item with no fields of its own, which the public constructor tags with
 * TYPE_RING_ALERT. Its Parcel form holds only what BaseInfo writes: writeToParcel adds nothing,
 * and the protected constructor reads nothing beyond super(in).
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 门铃
 */

public class RingAlertInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    protected RingAlertInfo(Parcel in) {
        // Unlike sibling items, no itemType int is read here. This matches writeToParcel, which
        // writes none, and the two must stay in step.
        super(in);
    }

    public RingAlertInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        itemType = TYPE_RING_ALERT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<RingAlertInfo> CREATOR = new Parcelable.Creator<RingAlertInfo>() {
        @Override
        public RingAlertInfo createFromParcel(Parcel in) {
            return new RingAlertInfo(in);
        }

        @Override
        public RingAlertInfo[] newArray(int size) {
            return new RingAlertInfo[size];
        }
    };
}

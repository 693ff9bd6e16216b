/*
 * Bluetooth entry whose constructor fixes itemType to TYPE_BLUETOOTH. Its parcel is the BaseInfo
 * block followed by itemType once more. The Parcel constructor reads that second copy last,
 * overwriting the value already read with the same number.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    /**
     * Rebuilds through the protected Parcel constructor, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<BluetoothInfo> CREATOR = new Parcelable.Creator<BluetoothInfo>() {
        @Override
        public BluetoothInfo createFromParcel(Parcel source) {
            return new BluetoothInfo(source);
        }

        @Override
        public BluetoothInfo[] newArray(int size) {
            return new BluetoothInfo[size];
        }
    };

    protected BluetoothInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
    }

    public BluetoothInfo(String  id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService);
        itemType = TYPE_BLUETOOTH;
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

/*
 * Combustible-gas entry linked to a hub, with itemType fixed to TYPE_COMBUSTIBLE_GAS. Its parcel
 * is BaseInfo's block, then AccessItemInfo's three hub fields, then itemType once more. The Parcel
 * constructor reads that last copy after super(in) has consumed the rest.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

public class GasInfo extends AccessItemInfo{

    public static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<GasInfo> CREATOR = new Parcelable.Creator<GasInfo>() {

        @Override
        public GasInfo createFromParcel(Parcel source) {
            return new GasInfo(source);
        }

        @Override
        public GasInfo[] newArray(int size) {
            return new GasInfo[size];
        }
    };

    protected GasInfo(Parcel in) {
        super(in);
        itemType = in.readInt();
    }

    public GasInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService, String hubItemId, int hubItemType, String hubItemName) {
        super(id, name, type, picUrl, roomId, isOnline, hasCloudService, hubItemId, hubItemType, hubItemName);
        itemType = TYPE_COMBUSTIBLE_GAS;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended last, after the hub fields, to match the read order in the Parcel constructor.
        dest.writeInt(itemType);
    }
}

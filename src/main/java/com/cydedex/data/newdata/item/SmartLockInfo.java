/*
 * A smart lock item that holds the lock state plus the id and type of the hub it hangs under, with
 * itemType set to TYPE_SMART_LOCK. Its Parcel form appends locked, hub_id and hub_type after the
 * BaseInfo data and, unlike most siblings, writes no itemType of its own. The protected
 * constructor reads the same three fields back in order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * 智能锁
 *
 *
 */


public class SmartLockInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    public int locked = 0;
    public String hub_id;       // 设备下挂的Hub的id
    public int hub_type = 0;    //Hub的类型

    protected SmartLockInfo(Parcel in) {
        super(in);
        locked = in.readInt();
        // hub_id is a String and may be null if the constructor was given null. Parcel's
        // writeString and readString carry a null across.
        hub_id = in.readString();
        hub_type = in.readInt();
    }

    public SmartLockInfo(String uuid, String name, int dev_type, String picUrl,int roomId, boolean isOnline, boolean hasCloudService, int locked, String hubId,int hubType) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        hub_id = hubId;
        hub_type = hubType;
        this.locked = locked;
        itemType = TYPE_SMART_LOCK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(locked);
        dest.writeString(hub_id);
        dest.writeInt(hub_type);
    }

    public static final Parcelable.Creator<SmartLockInfo> CREATOR = new Parcelable.Creator<SmartLockInfo>() {
        @Override
        public SmartLockInfo createFromParcel(Parcel in) {
            return new SmartLockInfo(in);
        }

        @Override
        public SmartLockInfo[] newArray(int size) {
            return new SmartLockInfo[size];
        }
    };
}

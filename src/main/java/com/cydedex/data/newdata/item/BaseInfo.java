/*
 * Base of the item models: it keeps identity, display and status fields, flattens them to an
 * Android Parcel in a fixed order, and is also Serializable. The subclasses extend both the Parcel
 * constructor and writeToParcel by calling the super version first and then adding their own
 * fields, so the base field order is part of each subclass's parcel layout. The TYPE_* constants
 * are the values that subclasses put into itemType.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 所有Item的父类
 **/
public class BaseInfo implements Parcelable, Serializable {

    public static final long serialVersionUID = 1L;

    public static final int TYPE_LIVE = 0;
    public static final int TYPE_PLAY_BACK = 1;
    public static final int TYPE_THERMOSTAT_BIG = 2;
    public static final int TYPE_THERMOSTAT_SMALL = 3;
    public static final int TYPE_RING_ALERT = 4;
    public static final int TYPE_MOTION = 5;
    public static final int TYPE_WINDOW = 6;
    public static final int TYPE_WATER_SENSOR = 7;
    public static final int TYPE_SMOKE = 8;
    public static final int TYPE_COMBUSTIBLE_GAS = 9;
    public static final int TYPE_TEMPERATURE = 10;
    public static final int TYPE_HUMIDITY = 11;
    public static final int TYPE_LIGHT = 12;
    public static final int TYPE_IRRIGATION = 13;
    public static final int TYPE_SOUNT_LIGHT_ALARM = 14;
    public static final int TYPE_BUZZER_SETTING = 15;
    public static final int TYPE_REPEATER = 16;
    public static final int TYPE_BATTERY = 17;
    public static final int TYPE_CLOUD = 18;
    public static final int TYPE_BLUETOOTH = 19;
    public static final int TYPE_CURTAIN = 20;
    public static final int TYPE_SMART_LOCK = 21;
    public static final int TYPE_SHARE = 22;
    public static final int TYPE_SETTING = 23;  //设置
    public static final int TYPE_SHOP = 24;    // 商店

    public String id;
    public String name;
    public int type;
    public String picUrl;
    /**
     * The public constructor leaves this at 0, which equals TYPE_LIVE, and subclasses overwrite it
     * with their own TYPE_* value.
     */
    public int itemType;
    public int roomId;
    /**
     * The public constructor does not set this, so it stays null until assigned. Parcel string
     * writes accept null and read back as null.
     */
    public String roomName;
    public boolean isOnline;
    public boolean hasCloudService;

    public static final Creator<BaseInfo> CREATOR = new Creator<BaseInfo>() {
        @Override
        public BaseInfo createFromParcel(Parcel source) {
            return new BaseInfo(source);
        }

        @Override
        public BaseInfo[] newArray(int size) {
            return new BaseInfo[size];
        }
    };

    protected BaseInfo(Parcel in) {
        // Reads must follow writeToParcel's order exactly: id, type, name, picUrl, itemType,
        // roomId, roomName, then the two boolean bytes. Swapping any two of them shifts every
        // later value.
        id = in.readString();
        type = in.readInt();
        name = in.readString();
        picUrl = in.readString();
        itemType = in.readInt();
        roomId = in.readInt();
        roomName = in.readString();
        isOnline = in.readByte() != 0;
        hasCloudService = in.readByte() != 0;
    }

    public BaseInfo(String id, String name, int type, String picUrl, int roomId, boolean isOnline, boolean hasCloudService) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.picUrl = picUrl;
        this.roomId = roomId;
        this.isOnline = isOnline;
        this.hasCloudService = hasCloudService;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(picUrl);
        dest.writeInt(itemType);
        dest.writeInt(roomId);
        dest.writeString(roomName);
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeByte((byte) (hasCloudService ? 1 : 0));
    }
}

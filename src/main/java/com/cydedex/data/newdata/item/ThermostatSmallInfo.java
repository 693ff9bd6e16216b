/*
 * A small air-conditioner item that holds a power switch, one set temperature, the current
 * temperature, a vent switch and status, and its hub's id and type, with itemType set to
 * TYPE_THERMOSTAT_SMALL. The public constructor sets all of these except isEdit, which stays
 * false. The parcel data follows the BaseInfo part in a fixed order: the isEdit byte, air_switch,
 * hub_id, the two doubles, then the three ints. The protected constructor reads them in that same
 * order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 小号空调
 *
 */

public class ThermostatSmallInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;

    public boolean isEdit = false;
    public int air_switch = 0;
    public double temperature = 23;
    public int vent_switch = 1;
    public double current_temp = 20.55;
    public int vent_status = 1;
    /**
     * May be null if the constructor was given a null hubId. Parcel's writeString and readString
     * carry the null across.
     */
    public String hub_id;
    public int hub_type = 0;

    protected ThermostatSmallInfo(Parcel in) {
        super(in);
        // Reads here follow the order in writeToParcel, not the order the fields are declared:
        // hub_id sits between air_switch and temperature in the parcel.
        isEdit = in.readByte() != 0;
        air_switch = in.readInt();
        hub_id = in.readString();
        temperature = in.readDouble();
        current_temp = in.readDouble();
        vent_switch = in.readInt();
        vent_status = in.readInt();
        hub_type = in.readInt();
    }





    public ThermostatSmallInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline,boolean hasCloudService, int air_switch, String hubId, double temperature, double current_temp, int vent_switch, int vent_status,int hubType) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        hub_id = hubId;
        this.air_switch = air_switch;
        this.temperature = temperature;
        this.current_temp = current_temp;
        this.vent_switch = vent_switch;
        this.vent_status = vent_status;
        this.hub_type = hubType;
        itemType = TYPE_THERMOSTAT_SMALL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isEdit ? 1 : 0));
        dest.writeInt(air_switch);
        dest.writeString(hub_id);
        dest.writeDouble(temperature);
        dest.writeDouble(current_temp);
        dest.writeInt(vent_switch);
        dest.writeInt(vent_status);
        dest.writeInt(hub_type);
    }

    public static final Parcelable.Creator<ThermostatSmallInfo> CREATOR = new Parcelable.Creator<ThermostatSmallInfo>() {
        @Override
        public ThermostatSmallInfo createFromParcel(Parcel in) {
            return new ThermostatSmallInfo(in);
        }

        @Override
        public ThermostatSmallInfo[] newArray(int size) {
            return new ThermostatSmallInfo[size];
        }
    };
}

/*
 * A large air-conditioner item that holds a power switch, a work mode, four temperature set points
 * and the current temperature, with itemType set to TYPE_THERMOSTAT_BIG. The public constructor
 * sets every field except isEdit, which starts false. writeToParcel appends isEdit as a byte, then
 * two ints and five doubles, after the BaseInfo data, and the protected constructor reads them
 * back in the same order.
 */
package com.cydedex.data.newdata.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 大号空调
 */

public class ThermostatBigInfo extends BaseInfo {

    public static final long serialVersionUID = 1L;
    /**
     * Not set by the public constructor. It survives a parcel round trip as a byte, 1 for true and
     * 0 for false.
     */
    public boolean isEdit = false;
    public int air_switch = 0;

    public int work_mode = 0;
    /**
     * Both constructors overwrite these defaults, so they do not outlive construction.
     */
    public double cool_temp = 21;
    public double heat_temp = 21;
    public double dry_temp = 21;
    public double ven_temp = 21;

    public double current_temp = 20.55;

    protected ThermostatBigInfo(Parcel in) {
        super(in);
        isEdit = in.readByte() != 0;
        air_switch = in.readInt();
        work_mode = in.readInt();
        // The five doubles must be read in their write order: cool, heat, dry, ven, then current.
        // Swapping two reads would silently exchange their values, because all five share one
        // type.
        cool_temp = in.readDouble();
        heat_temp = in.readDouble();
        dry_temp = in.readDouble();
        ven_temp = in.readDouble();
        current_temp = in.readDouble();
    }





    public ThermostatBigInfo(String uuid, String name, int dev_type, String picUrl, int roomId, boolean isOnline,boolean hasCloudService, int air_switch, int work_mode, double cool_temp, double heat_temp, double dry_temp, double ven_temp, double current_temp) {
        super(uuid, name, dev_type, picUrl, roomId, isOnline,hasCloudService);
        this.air_switch = air_switch;
        this.work_mode = work_mode;
        this.cool_temp = cool_temp;
        this.heat_temp = heat_temp;
        this.dry_temp = dry_temp;
        this.ven_temp = ven_temp;
        this.current_temp = current_temp;

        itemType = TYPE_THERMOSTAT_BIG;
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
        dest.writeInt(work_mode);
        dest.writeDouble(cool_temp);
        dest.writeDouble(heat_temp);
        dest.writeDouble(dry_temp);
        dest.writeDouble(ven_temp);
        dest.writeDouble(current_temp);
    }

    public static final Parcelable.Creator<ThermostatBigInfo> CREATOR = new Parcelable.Creator<ThermostatBigInfo>() {
        @Override
        public ThermostatBigInfo createFromParcel(Parcel in) {
            return new ThermostatBigInfo(in);
        }

        @Override
        public ThermostatBigInfo[] newArray(int size) {
            return new ThermostatBigInfo[size];
        }
    };
}

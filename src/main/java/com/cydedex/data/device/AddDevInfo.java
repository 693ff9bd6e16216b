/*
 * Entry for a device being added. It extends LanDevInfo with a name, icon URL, trial length,
 * version and bind status. fromJsonObj parses through the parent and then derives the icon URL
 * from devModel. createHubDevInfoFromDeviceItem builds an entry from a qualifying DeviceItem. The
 * object is passed around as a Parcelable, writing the parent's fields first and then its own in a
 * fixed order that the Parcel constructor reads back.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.result.HostConfig;

import org.json.JSONObject;

public class AddDevInfo extends LanDevInfo {

    private static final long serialVersionUID = 1L;
    /**
     * bindStatus holds one of these codes. hasBind matches only STATUS_SELF_BIND and notBindByAny
     * matches only STATUS_UNBIND, so STATUS_OTHER_BIND fails both.
     */
    final static public int STATUS_UNBIND = 0;
    final static public int STATUS_SELF_BIND = 1;
    final static public int STATUS_OTHER_BIND = 2;

    public String physicalId = "";
    public String devName;
    public String devPicUrl;
    public int trialDuration;
    public String version = null;
    public int bindStatus = STATUS_UNBIND;
    /**
     * Kept as an int 1 or 0 so it can go through Parcel.writeInt.
     */
    public int isNewPlatformDevice = 1;//默认是新设备

    public AddDevInfo() {
    }

    public AddDevInfo(String did, int devtype) {
        super(did, devtype);
    }

    /**
     * Sets the inherited fields directly after the implicit no-arg parent constructor runs.
     */
    public AddDevInfo(String did, int devtype, String picUrl) {
        device_id = did;
        devType = devtype;
        devPicUrl = picUrl;
    }

    public AddDevInfo(String did, int devtype, String picUrl, String physical_id, int trialDuration) {
        device_id = did;
        devType = devtype;
        devPicUrl = picUrl;
        physicalId = physical_id;
        this.trialDuration = trialDuration;
    }

    public boolean hasBind() {
        return bindStatus == STATUS_SELF_BIND;
    }

    public boolean notBindByAny() {
        return bindStatus == STATUS_UNBIND;
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        boolean ret = super.fromJsonObj(json);
        // When devModel is non-empty, any devPicUrl is replaced by the URL built from the model.
        // This happens even if the parent parse returned false, and ret still passes that result
        // through.
        if (!TextUtils.isEmpty(devModel)) {
            devPicUrl = HostConfig.buildIconUrl(devModel);
        }
        return ret;
    }

    public static AddDevInfo createFromJson(JSONObject obj) {
        return createFromJson(AddDevInfo.class, obj);
    }

    @Override
    public JSONObject toJsonObj() {
        return new JSONObject();
    }

    public static AddDevInfo createHubDevInfoFromDeviceItem(DeviceItem item) {
        AddDevInfo info = null;
        // Returns null when item is null, not owned, has extend bit 23 clear, or has type 30 or
        // 31.
        if (null != item && item.isOwned() && item.isExtendValid(23, false) && item.type() != 30 && item.type() != 31) {
            info = new AddDevInfo();
            info.device_id = item.physical_id;
            info.devType = item.device_type;

            // A null or empty name or model becomes "", so later code gets non-null strings.
            if (!TextUtils.isEmpty(item.device_name)) {
                info.devName = item.device_name;
            }
            else {
                info.devName = "";
            }

            if (!TextUtils.isEmpty(item.device_model)) {
                info.devModel = item.device_model;
            }
            else {
                info.devModel = "";
            }

            // The icon URL is built only when a model exists, so a model-less entry keeps
            // devPicUrl null.
            if (!TextUtils.isEmpty(info.devModel)) {
                info.devPicUrl = HostConfig.buildIconUrl(info.devModel);
            }
            info.version = item.version();
            info.isNewPlatformDevice = item.isNewPlatformDevice() == true ? 1 : 0;
        }
        return info;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly: parent fields, then devName,
        // devPicUrl, version, bindStatus and isNewPlatformDevice. physicalId and trialDuration are
        // not written, so a copy read back from a Parcel has "" and 0 for them.
        super.writeToParcel(dest, flags);
        dest.writeString(devName);
        dest.writeString(devPicUrl);
        dest.writeString(version);
        dest.writeInt(bindStatus);
        dest.writeInt(isNewPlatformDevice);
    }

    public AddDevInfo(Parcel in) {
        super(in);
        devName = in.readString();
        devPicUrl = in.readString();
        version = in.readString();
        bindStatus = in.readInt();
        isNewPlatformDevice = in.readInt();
    }

    /**
     * Android finds this field by name when it recreates the object from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AddDevInfo createFromParcel(Parcel in) {
            return new AddDevInfo(in);
        }

        public AddDevInfo[] newArray(int size) {
            return new AddDevInfo[size];
        }
    };
}

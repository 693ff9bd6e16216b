/*
 * Describes a device found on the local network and maps its raw JSON type code into a simplified
 * devType, which isIpc, isNvr and isDvr test as 0, 1 and 2, with -1 for unknown. fromJsonObj fills
 * the fields, then derives devType from the private dev_type and copies dev_name into devModel.
 * The fields travel through a Parcel in one fixed order shared by the Parcel constructor and
 * writeToParcel.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.result.HostConfig;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class LanDevInfo extends ParcelableItem {
	
	private static final long serialVersionUID = 1L;

	public String device_id;

	public int devType = -1;

	public String devModel;

	public String ip;

	public int port;

	public int channel_count;

	public String device_mac;

	@SuppressWarnings("unused")
	private String dev_name;

	@SuppressWarnings("unused")
	private int dev_type;

	public LanDevInfo() {

	}

	public LanDevInfo(String id, int type) {
		this.device_id = id;
		this.devType = type;
	}

	public String iconUrl() {
		return HostConfig.buildIconUrl(devModel);
	}
	
	public boolean isNvr() {
		return devType == 1;
	}

	public boolean isDvr(){
		return devType == 2;
	}
	
	public boolean isIpc() {
		return devType == 0;
	}

	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {
			Nson.fromJson(this, obj);
			// Runs after the fill so it sees the parsed dev_type; if the fill throws, both
			// derivations are skipped and devType keeps its earlier value.
			devType = transLanDevType(dev_type);
			devModel = dev_name;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public JSONObject toJsonObj() {
		return new JSONObject();
	}

	public static LanDevInfo createFromJson(JSONObject obj) {
		return createFromJson(LanDevInfo.class, obj);
	}
	
	private int transLanDevType(int type) {
		int devType = -1;
		// Only bits 16 to 23 select the class: a raw value of 0x050001 masks to 0x050000, shifts
		// to 5, and maps to 1, the NVR value.
		switch ((type & 0xFF0000) >> 16) {
		case 0:
		case 1:
		case 2:
		case 3:
			devType = 0;
			break;

		case 4:
		case 7:
			devType = 2;
			break;

		case 5:
		case 6:
			devType = 1;
			break;

		default:
			devType = -1;
			break;
		}
		return devType;
	}
	
	// Parcelable implements
	public LanDevInfo(Parcel in) {
		// The order must mirror writeToParcel, including channel_count before port; dev_name is
		// not parceled, so it is null on the receiving side.
		device_id = in.readString();
		devType = in.readInt();
		devModel = in.readString();
		ip = in.readString();
		channel_count = in.readInt();
		port = in.readInt();
		dev_type = in.readInt();
		device_mac = in.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel source) {
			return readLanDevInfo(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newLanDevInfoArray(size);
		}

		public LanDevInfo readLanDevInfo(Parcel source) {
			return new LanDevInfo(source);
		}

		public LanDevInfo[] newLanDevInfoArray(int size) {
			return new LanDevInfo[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(device_id);
		dest.writeInt(devType);
		dest.writeString(devModel);
		dest.writeString(ip);
		dest.writeInt(channel_count);
		dest.writeInt(port);
		dest.writeInt(dev_type);
		dest.writeString(device_mac);
	}
}

/*
 * Describes one device's push and switch settings and, after parsing, builds the switches map that
 * decides which toggles it offers. fromJsonObj first fills the fields through Nson, then
 * handleTheSwitches reads those fields and the keys present in the JSON and adds entries keyed by
 * the SWTCH_TYPE constants. Thermostat types also read a cached current temperature from
 * GlobalPrefs. Parcelling carries a fixed subset of fields in a set order, so switches,
 * temperatures and mode states keep their defaults in an unparcelled copy.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.prefs.GlobalPrefs;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class PushAlarmItem extends ParcelableItem {
	
	/**
	 * Builds items through the Parcel constructor.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator<PushAlarmItem> CREATOR = new Parcelable.Creator() {

		@Override
		public PushAlarmItem createFromParcel(Parcel source) {
			return parcelToPushAlarmItem(source);
		}

		@Override
		public PushAlarmItem[] newArray(int size) {
			return createPushAlarmItemArray(size);
		}

		public PushAlarmItem[] createPushAlarmItemArray(int size) {
			return new PushAlarmItem[size];
		}

		public PushAlarmItem parcelToPushAlarmItem(Parcel in) {
			return new PushAlarmItem(in);
		}
	};

	public static final int SWTCH_TYPE_DEVICE_ON = 2;//上/下线
	public static final int SWTCH_TYPE_USE_ON = 3;//分布式列表开关
	public static final int SWTCH_TYPE_ALARM_PUSH = 4;//推送报警开关
	public static final int SWTCH_TYPE_SHARE_ON = 5;//共享列表开关
	public static final int SWTCH_TYPE_THERMOSTAT_BIG = 6;//thermostat
	public static final int SWTCH_TYPE_THERMOSTAT_SMALL = 7;//thermostat
	public static final int SWTCH_TYPE_CURTAIN = 8;//窗帘开关窗帘关
	public static final int SWTCH_TYPE_SHEER = 9;//窗纱开关窗纱关
	public static final int SWTCH_TYPE_MOTION_DETECTION = 10;//人体检测功能
	public static final int SWTCH_TYPE_LIGHT = 11;//设备灯
	public static final int SWTCH_TYPE_IS_BLANK_1 = 0;//占位
	public static final int SWTCH_TYPE_IS_BLANK_2 = 1;//占位

    public String physical_id = "";
    public String device_model = "";
    public String device_name = "";
    public String hub_id = "";
	/**
     * 类型. 本地字段，不用解析，这里用来表示是那种设备的switch组。
     */
	public int type;
	/**
	 * -1 marks a value that was not set; handleTheSwitches skips alarm_push, device_on and
	 * share_on while they hold -1.
	 */
	public int alarm_push = -1;
	public int device_on = -1;
	public int share_on = -1;
	public int use_on = -1;
	public int is_passive = -1;
	public int is_blank = -1;
	
	//用于设备类型的
	public int work_mode = -1;
	public int air_switch = -1;
	public double cool_temp = 21.0f;
	public double heat_temp = 21.0f;
	public double dry_temp = 21.0f;
	public double ven_temp = 21.0f;
	public double current_temp = 21.0f;
	public double temperature = 21.0f;
	public int vent_switch = -1;
	
	//智能家居的窗帘开关窗纱等state
	public int curtain_mode = 0;//窗帘
	public int screen_mode = 0;//窗纱
	public int light_switch = 0;//灯
	/**
	 * Keys are SWTCH_TYPE constants and values are the current states, except the thermostat
	 * entries, whose value is the constant itself.
	 */
	public ArrayMap<Integer,Integer> switches = new ArrayMap<>();//organize the switch list display
	public boolean isFake = false;//是否是虚拟显示的一个item
	public String catagoryName = "";
	public int motion_detection = -1;//人体

	public int device_type;
	public int mode_type;//模式id
	public int is_owner;
	/**
	 * Reads in exactly the order writeToParcel writes, so changing one side without the other
	 * shifts every later field.
	 */
	protected PushAlarmItem(Parcel in) {
		mode_type = in.readInt();
		physical_id = in.readString();
		alarm_push = in.readInt();
		device_on = in.readInt();
		share_on = in.readInt();
		use_on = in.readInt();
		device_name = in.readString();
		device_model = in.readString();
		is_owner = in.readInt();
		catagoryName = in.readString();
		device_type = in.readInt();
		motion_detection = in.readInt();
	}
	public PushAlarmItem() {
	};
	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			Nson.fromJson(this,jsonObj);
			// Must run after Nson.fromJson because every check reads the parsed fields. An
			// exception here, such as an unparsable cached temperature, makes fromJsonObj return
			// false and keeps the switches added so far.
			handleTheSwitches(jsonObj);
            return true;
        } catch (Exception e) {
           e.printStackTrace();
        }
        return false;
	}
	
	// fills the switch list shown for this device from the parsed fields
	private void handleTheSwitches(JSONObject jsonObj) {
		// Only types 19 and 20 get a thermostat entry, and their cached temperature string
		// overrides current_temp; a stored "18.5" gives 18.5, and with nothing stored "20.55" is
		// used. Parsing the same item again replaces existing keys but keeps entries whose key is
		// now absent.
		if (jsonObj.has("device_type")) {
			if (device_type == 19) {
				switches.put(PushAlarmItem.SWTCH_TYPE_THERMOSTAT_BIG, SWTCH_TYPE_THERMOSTAT_BIG);
				current_temp = Double.parseDouble(GlobalPrefs.getString("key_thermostat_current_temperature" + physical_id, "20.55"));
			} else if (device_type == 20) {
				switches.put(PushAlarmItem.SWTCH_TYPE_THERMOSTAT_SMALL, SWTCH_TYPE_THERMOSTAT_SMALL);
				current_temp = Double.parseDouble(GlobalPrefs.getString("key_thermostat_current_temperature" + physical_id, "20.55"));
			}
		}
		// A switch is added only when its key is in the JSON. Types 19, 20 and 28 are kept out of
		// the use, alarm, device and share switches. For example, device_type 31 with use_on
		// present gets no use_on entry.
		if (jsonObj.has("use_on") && device_type != 20 && device_type != 19 && device_type != 28 && device_type != 31 && device_type != 33 && device_type != 32) {
			switches.put(PushAlarmItem.SWTCH_TYPE_USE_ON, use_on);
		}
		// An alarm_push value of 3 is also left out, as well as -1.
		if (jsonObj.has("alarm_push") && alarm_push != -1 && alarm_push != 3 && device_type != 20 && device_type != 19 && device_type != 28
				&& device_type != 33 && device_type != 32) {
			switches.put(PushAlarmItem.SWTCH_TYPE_ALARM_PUSH, alarm_push);
		}
		// Needs is_passive to equal 0, so when that key is absent its default of -1 hides the
		// device switch.
		if (jsonObj.has("device_on") && is_passive == 0 && device_on != -1 && device_type != 1 && device_type != 8 && device_type != 3
				&& device_type != 15 && device_type != 16 && device_type != 30 && device_type != 20 && device_type != 19 && device_type != 28) {
			switches.put(PushAlarmItem.SWTCH_TYPE_DEVICE_ON, device_on);
		}
		if (jsonObj.has("share_on") && share_on != -1 && device_type != 20 && device_type != 19 && device_type != 28) {
			switches.put(PushAlarmItem.SWTCH_TYPE_SHARE_ON, share_on);
		}
		// The curtain, light and sheer entries are added whenever their keys are present, whatever
		// the device_type.
		if (jsonObj.has("curtain_mode")) {
			try {
				switches.put(PushAlarmItem.SWTCH_TYPE_CURTAIN, curtain_mode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (jsonObj.has("light_switch")) {
			try {
				switches.put(PushAlarmItem.SWTCH_TYPE_LIGHT, light_switch);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (jsonObj.has("screen_mode")) {
			try {
				switches.put(PushAlarmItem.SWTCH_TYPE_SHEER, screen_mode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only device_type 31 gets the motion detection entry, and only when the key is present.
		if(device_type == 31 && jsonObj.has("motion_detection")){ //人体功能只在人体device
			try {
				switches.put(PushAlarmItem.SWTCH_TYPE_MOTION_DETECTION, motion_detection);
	    	} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * create PushAlarmItem from json object
	 *
	 * @param jsonObj
	 * @return PushAlarmItem
	 */
	public static PushAlarmItem createFromJson(JSONObject jsonObj) {
		// Passes this class to the inherited generic createFromJson.
		return createFromJson(PushAlarmItem.class,jsonObj);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in the Parcel constructor.
		dest.writeInt(mode_type);
		dest.writeString(physical_id);
		dest.writeInt(alarm_push);
		dest.writeInt(device_on);
		dest.writeInt(share_on);
		dest.writeInt(use_on);
		dest.writeString(device_name);
		dest.writeString(device_model);
		dest.writeInt(is_owner);
		dest.writeString(catagoryName);
		dest.writeInt(device_type);
		dest.writeInt(motion_detection);
	}
}

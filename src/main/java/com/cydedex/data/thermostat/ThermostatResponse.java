/*
 * Serializable thermostat reply holding a description, an operation type, a result code and
 * reason, and a list of per-device status records. Both classes expose getters only, and no code
 * in them sets a field except the list's initializer.
 */
package com.cydedex.data.thermostat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ThermostatResponse implements Serializable
{
	private String desc;
	private int op_type;
	private int result_code;
	private String result_reason;
	/**
	 * Starts as an empty list, so getInfo returns an empty list rather than null when no records
	 * were filled.
	 */
	private List<ThermostatStatus>result_data=new ArrayList<ThermostatStatus>();

	public String getDesc() {
		return desc;
	}
	
	/**
	 * The getter names differ from the fields: getType reads op_type, getCode reads result_code,
	 * getReason reads result_reason, and getInfo reads result_data.
	 */
	public int getType() {
		return op_type;
	}
	
	public int getCode(){
		return result_code;
	}
	
	public String getReason() {
		return result_reason;
	}
	
	public List<ThermostatResponse.ThermostatStatus> getInfo() {
		return result_data;
	}

	/**
	 * A non-static inner class, so each status keeps a reference to its ThermostatResponse and
	 * needs an outer instance to be created. Serializing a status also serializes that outer
	 * object.
	 */
	public class ThermostatStatus implements Serializable{
		private int adjust_remain_time;
		private int current_hum;
		private float current_temp;
		private int device_type;
		private int fan_mode;
		private int fan_remain_time;
		private List<String> passive_device;
		private String physical_id;
		private int work_mode;
		private int current_work_mode;
		private float cool_temp;
		private float heat_temp;

		public int getAdjust_remain_time() {
			return (adjust_remain_time);
		}
		
		public int getCurrent_hum() {
			return (current_hum);
		}
		
		public float getCurrent_temp() {
			return (current_temp);
		}

		public int getDevice_type() {
			return (device_type);
		}
		
		public int getFan_mode() {
			return (fan_mode);
		}
		
		public int getFan_remain_time() {
			return (fan_remain_time);
		}
		
		public List<String> getPassive_device() {
			return (passive_device);
		}

		public String getPhysical_id() {
			return (physical_id);
		}

		public int getWork_mode() {
			return (work_mode);
		}
		/**
		 * Reads current_work_mode, a separate field from work_mode returned by getWork_mode.
		 */
		public int getCurrWork_mode(){
			return (current_work_mode);
		}
		public float getCool_temp() {
			return cool_temp;
		}

		public float getHeat_temp() {
			return heat_temp;
		}
	}
}

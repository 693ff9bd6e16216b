/*
 * Holds public setting fields on top of DeviceItem, with one derived check on light_switch.
 */
package com.cydedex.data.device;

public class RepeaterItem extends DeviceItem{
	
	private static final long serialVersionUID = 1L;
	

	public int      light_mode         = 2;
	public int      light_switch;
	public int      light_off_after    = 30;
	public String   light_from;
	public String   light_to;
	public int      light_color        = 0;
	public int      buzzer_last        = 10;
	public int      is_buzzering       = 0;
	public int      signal_intensity   = 3;
	public String   buzzering_trigger_passiveid = null;
	
	
	 public RepeaterItem(String dev_id,int type) {
		 super(dev_id,type);
	 }
	
	/**
	 * 夜灯开关
	 * @return
	 */
	public boolean isNightLightOn() {
		// light_switch defaults to 0, so a new item reports off, and any non-zero value counts as
		// on.
		return light_switch != 0;
	}
	
}

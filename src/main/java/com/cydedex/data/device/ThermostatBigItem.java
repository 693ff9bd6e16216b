/*
 * Holds a thermostat's switch, mode and five temperature fields on top of DeviceItem, passing type
 * 19 up. Every temperature starts at 20.56 until it is set.
 */
package com.cydedex.data.device;

public class ThermostatBigItem extends DeviceItem{

	private static final long serialVersionUID = 1L;
	
	public int         air_switch           = 0;
	public int         work_mode            = 0;
	public  double     cool_temp            = 20.56;  //<!cool temperature>
	public  double     heat_temp            = 20.56;  //<!heat temperature>
	public  double     dry_temp             = 20.56;  //<!dry temperature>
	public  double     ven_temp             = 20.56;  //<!vent temperature>
	public  double     current_temp         = 20.56;  //<!current temperature>
	
	public ThermostatBigItem(String dev_id){
		super(dev_id, 19);
	}
}

/*
 * Holds the readings and the detection switch for a device that reports temperature and humidity.
 * The readings arrive as a list of typed values, and getTemperature and getHumidity each scan it
 * for the first entry of their own type. isDetecton and setDetect read and write microwave_switch
 * for the Detectable interface.
 */
package com.cydedex.data.device;

import com.cydedex.data.Detectable;

import java.io.Serializable;
import java.util.List;

public class PivotItem extends CameraItem implements Detectable {

	private static final long serialVersionUID = 1L;
    public int microwave_switch = 1; // 微波开关 ,1:open,0:close
    
    public static final int INVALID_VALUE = -1;

    List<TemperatureHumidityReading> temperature_humidity_list;
    
    public class TemperatureHumidityReading implements Serializable {
    	private static final long serialVersionUID = 1L;
        int type;
        double value;                       // 采集值
    }
    
    public static final int PIVOTDAY = 1;
    public static final int PIVOTHOUR = 2;
    public static final int PIVOTORIGINAL = 3;
    public static final int PIVOTMAXMIN = 4;

    public static final int CHANNEL_ID = 0;
    public static final int TEMPERATURE_TYPE = 1;
    public static final int HUMIDITY_TYPE = 2;

    public static final int TEMP_DEGREE = 2;
    public static final int TEMP_FAHRENHEIT = 1;
    public static final int TEMP_UNKNOW = 0;

    public PivotItem(String itemId) {
        super(itemId, 7);
    }
    
    public int getTemperature() {
        int ret = 0;
        // Returns 0 when the list is null, is empty or has no temperature entry. Otherwise the
        // first match is rounded half up, so 22.5 gives 23 and 22.4 gives 22; getHumidity follows
        // the same rule for HUMIDITY_TYPE.
        for (int i = 0; temperature_humidity_list != null && i < temperature_humidity_list.size(); i++) {
        	TemperatureHumidityReading item = temperature_humidity_list.get(i);
            if (item.type == TEMPERATURE_TYPE) {
                ret = (int)Math.round(item.value);
                break;
            }
        }
        return ret;
    }

    public int getHumidity() {
        int ret = 0;
        for (int i = 0; temperature_humidity_list != null && i<temperature_humidity_list.size(); i++) {
        	TemperatureHumidityReading item = temperature_humidity_list.get(i);
            if (item.type == HUMIDITY_TYPE) {
                ret = (int)Math.round(item.value);
                break;
            }
        }    
        return ret;
    }
    
	@Override
	public boolean isDetecton() {
		// Any non-zero value counts as on, not just 1, and setDetect stores its argument
		// unchanged.
		return microwave_switch != 0;
	}

	@Override
	public void setDetect(int detect) {
		microwave_switch = detect;
	}
	
	
}

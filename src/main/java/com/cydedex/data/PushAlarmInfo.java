/*
 * Holds one pushed alarm and builds its notification title and text from alarm_type. Both
 * getNotifyTitle and getNotifyDescribe switch on alarm_type and pick a string resource from the
 * app resources. They fill it with the device name cut to 12 characters and the formatted
 * create_time, and types not listed fall back to the motion strings. Instances come from JSON
 * through Nson, from either a JSONObject or a raw string.
 */
package com.cydedex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class PushAlarmInfo extends BaseItem {
    private static final long serialVersionUID = 1L;
	/**非紧急*/
	public static final int NONURGENT_STATUS = 0;
	/**紧急*/
	public static final int URGENT_STATUS = 1;
	/**电梯紧急*/
	public static final int LIFT_URGENT = 2;
	
    public String id;
    public String title;
    public String text;
    public String image_url;
    public String dev_id;
    public long create_time;
    public String hole_name;
    public String schedule_name;
    public String moving_object;
    public int channel;
    public int redirect;
    public int alarm_type;
    /**
     * Stamped with the current wall-clock time in milliseconds when the object is constructed.
     */
    public long receive_time = System.currentTimeMillis();
    public String device_name;
	/**
	 * isUrgent compares only with URGENT_STATUS, so LIFT_URGENT reports false there.
	 */
	public int is_urgent = NONURGENT_STATUS;//0 = not urgent 1 = urgent 2 liftUrgent
    
	// the notification title depends on alarm_type
	public String getNotifyTitle(){
		String ret = "";
		Resources res = ResourceHelper.getAppResources();
		// Types 0, 14 and 16 share the motion title and 8 and 9 share the sound title;
		// getNotifyDescribe groups the same types the same way.
		switch (alarm_type) {
		case 0:
		case 14:
		case 16:
			ret = res.getString(R.string.txt_notification_title_move);
			break;
			
		case 5:
	        ret = res.getString(R.string.txt_notification_title_video);
			break;
			
		case 4:
	        ret = res.getString(R.string.txt_notification_title_io);
			break;
			
		case 8:
		case 9:
	        ret = res.getString(R.string.txt_notification_title_sound);
			break;
		case 10:
	        ret = res.getString(R.string.txt_notification_title_missed);
			break;
		case 7:
	        ret = res.getString(R.string.txt_notification_title_answer);
			break;
		case 11:
	        ret = res.getString(R.string.txt_notification_title_ring);
			break;
			
			
		case 37:
			// Type 37 uses the pushed text itself as the title, and getNotifyDescribe gives a
			// single space as its text.
			ret = text;
			break;
			
		case 17:
			ret = res.getString(R.string.txt_events_alert_smoke);
			break;
		case 18:
			ret =  res.getString(R.string.txt_events_alert_combustible_gas);
			break;
			
		case 19:
			ret = res.getString(R.string.txt_events_alert_emergency_button);
			break;
			
			
		case 12:
			// The device name is first cut to 12 characters; type 12 appends the resource string
			// directly, while type 13 puts a space between them.
			ret = TextUtil.truncateString(device_name, 12) + res.getString(R.string.txt_events_alert_door_opened);
			break;
			
		case 13:
			ret =  TextUtil.truncateString(device_name,12) + " " + res.getString(R.string.txt_events_alert_door_closed);
			break;
		
		case 20:
		    ret = res.getString(R.string.txt_events_alert_home_mode);
			break;
		case 21:
			ret =  res.getString(R.string.txt_events_alert_away_mode);
			break;
		case 22:
			ret =  res.getString(R.string.txt_events_alert_sleep_mode);
			break;
		case 23:
			ret =  res.getString(R.string.txt_events_alert_custom_mode);
			break;
			
		case 24:
			ret =  res.getString(R.string.txt_events_alert_buzzer_open);
			break;
			
		case 25:
			ret = res.getString(R.string.txt_events_alert_buzzer_close);
			break;
			
		case 26:
			ret = res.getString(R.string.txt_notification_title_pir);
			break;
		case 27:
			ret = res.getString(R.string.txt_notification_title_remote_controller);
			break;
		case 28:
			ret = res.getString(R.string.txt_notification_title_water_sensor);
			break;
		case 31:
			ret = res.getString(R.string.txt_notification_low_battery) ;
			break;
		case 32:
			ret = res.getString(R.string.txt_notification_shut_down) ;
			break;
		case 33:
			ret = res.getString(R.string.txt_notification_full_charged) ;
			break;
		case 40:
			ret = res.getString(R.string.txt_notification_bill_fail);
			break;
				
		case 35:
		{
			// A non-empty hole_name is paired with the _0 resource; otherwise schedule_name takes
			// its place with the other resource.
			if(hole_name != null && !TextUtils.isEmpty(hole_name)){
				ret = hole_name + " " + res.getString(R.string.txt_notification_irrigation_start_0);
			}else{
				ret = schedule_name + " " + res.getString(R.string.txt_notification_irrigation_start);
			}
		}
			break;
		case 36:
		{
			if(hole_name != null && !TextUtils.isEmpty(hole_name)){
				ret = hole_name + " " + res.getString(R.string.txt_notification_irrigation_complete_0);
			}else{
				ret = schedule_name + " " + res.getString(R.string.txt_notification_irrigation_complete);
			}
		}	
			break;	
		default:
	        // Any type not listed, for example 15 or 29, gets the generic move alert title.
	        ret = res.getString(R.string.txt_events_alert_move);
			break;
		}	
		return ret;
	} 
	
	// the notification text depends on alarm_type
	public String getNotifyDescribe(){
		String ret = "";
		Resources res = ResourceHelper.getAppResources();
		// Computed once before the switch and passed as the first format argument wherever a
		// resource takes the device name.
		String deviceName = TextUtil.truncateString(device_name, 12);
		
		switch (alarm_type) {
		case 0:
		case 14:
		case 16:
			// create_time is multiplied by 1000 before formatting, so 60 becomes 60000; both
			// operands are long, so the product is computed in long.
			ret = res.getString(R.string.txt_notification_alert_move, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
			
		case 5:
	        ret = res.getString(R.string.txt_notification_alert_video, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
			
		case 4:
	        ret = res.getString(R.string.txt_notification_alert_io, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
			
		case 8:
		case 9:
	        ret = res.getString(R.string.txt_notification_alert_sound, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
		case 10:
	        ret = res.getString(R.string.txt_notification_alert_door_missed, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
		case 7:
	        ret = res.getString(R.string.txt_notification_alert_door_andswered, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
		case 11:
	        // Type 11 passes only the device name and no time, as types 31 to 33 do; the mode,
	        // buzzer, remote and water cases pass only the time.
	        ret = res.getString(R.string.txt_notification_alert_ring, deviceName);
			break;
			
		case 37:
			ret = " ";
			break;
			
		case 17:
			ret = res.getString(R.string.txt_notification_alert_smoke, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
		case 18:
			ret = res.getString(R.string.txt_notification_alert_combustible_gas, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
			
		case 19:
			ret = res.getString(R.string.txt_notification_alert_emergency_button, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
			
			
		case 12:
			ret = res.getString(R.string.txt_notification_alert_door_opened, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
			
		case 13:
			ret = res.getString(R.string.txt_notification_alert_door_closed, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
		
		case 20:
	        ret = res.getString(R.string.txt_notification_alert_home_mode, TextUtil.formatTime(create_time * 1000));
			break;
		case 21:
		    ret = res.getString(R.string.txt_notification_alert_away_mode, TextUtil.formatTime(create_time * 1000));
			break;
		case 22:
			ret = res.getString(R.string.txt_notification_alert_sleep_mode,TextUtil.formatTime(create_time * 1000));
			break;
		case 23:
			ret = res.getString(R.string.txt_notification_alert_custom_mode, TextUtil.formatTime(create_time * 1000));
			break;
			
		case 24:
			ret = res.getString(R.string.txt_notification_alert_buzzer_open,TextUtil.formatTime(create_time * 1000));
			break;
			
		case 25:
			ret = res.getString(R.string.txt_notification_alert_buzzer_close,TextUtil.formatTime(create_time * 1000));
			break;
		case 26:
			ret = res.getString(R.string.txt_notification_alert_pir, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
		case 27:
			ret = res.getString(R.string.txt_notification_alert_remoter, TextUtil.formatTime(create_time * 1000));
			break;
		case 28:
			ret = res.getString(R.string.txt_notification_alert_water_sensor, TextUtil.formatTime(create_time * 1000));
			break;
			
		case 31:
			ret = res.getString(R.string.txt_notification_alert_low_battery, deviceName);
			break;
			
		case 32:
			ret = res.getString(R.string.txt_notification_alert_shut_down, deviceName);
			break;
			
		case 33:
			ret = res.getString(R.string.txt_notification_alert_full_charged, deviceName);
			break;
		case 40:
			ret = "There was an issue with your recent payment. Click here to update billing info.";
				break;
				
		case 35:
		case 36:
			// For types 35 and 36 the text is just the truncated device name.
			ret = deviceName;
			break;
				
			
		default:
	        // Uses the same text as the 0, 14 and 16 case.
	        ret = res.getString(R.string.txt_notification_alert_move, deviceName, TextUtil.formatTime(create_time * 1000));
			break;
		}	
		return ret;
	}
	
	public boolean isCalling() {
		// True only for alarm_type 11, the type that gets the ring title above.
		return alarm_type == 11;
	}
	
	public boolean isUrgent(){
		return is_urgent == URGENT_STATUS;
	}

	@Override
	public String toString() {
		// Returns Nson's JSON text for the object instead of the default object string.
		return Nson.toJsonString(this);
	}

	@Override public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			Nson.fromJson(this, jsonObj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * create PushAlarmInfo from json object
	 *
	 * @param jsonObj
	 * @return PushAlarmInfo
	 */
	public static PushAlarmInfo createFromJson(JSONObject jsonObj) {
		// Passes this class to the inherited generic createFromJson.
		return createFromJson(PushAlarmInfo.class,jsonObj);
	}
	
	
	/**
	 * Returns null when the string is not valid JSON or conversion throws, so callers must check
	 * for null.
	 */
	public static PushAlarmInfo createFromString(String s) {
		PushAlarmInfo obj = null;
		try {
			obj = createFromJson(new JSONObject(s));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
}

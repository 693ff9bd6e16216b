/*
 * Holds a recorded time span for one device, tagged as a plain recording, a main alert or a sub
 * alert. Start and end are stored in seconds, and the getters multiply by 1000 to give
 * milliseconds. The setters store their argument unchanged, so setStartTime(5) makes getStartTime
 * return 5000.
 */
package com.cydedex.data;

import com.cydedex.data.base.BaseItem;
import com.obvelix.nson.Nson;

import org.json.JSONObject;

public class LocalRecordSlice extends BaseItem
{
	private static final long serialVersionUID = 1L;
	
	public static final int TYPE_RECORD = 0;
	public static final int TYPE_MAIN_ALERT = 1;
	public static final int TYPE_SUB_ALERT = 2;
	
	public int file_type = 0; // 0:视频  1: 主预警  2: 子预警
	public int level = 0;  // 紧急程度
	public String physical_id;
	public long start_time;
	public long end_time;

	public LocalRecordSlice(){
		
	}
	
	public LocalRecordSlice(String devId, long start, long end){
		physical_id = devId;
		start_time = start;
		end_time = end;
	}
	
	public LocalRecordSlice(String devId, long start, long end, int type)
	{
		physical_id = devId;
		start_time = start;
		end_time = end;
		file_type = type;
	}
	
	public boolean isTypeRecord(){
		return file_type == TYPE_RECORD;
	}
	
	public boolean isRecord(){
		// True only for the three file types 0, 1 and 2, while isTypeRecord accepts only 0.
		return file_type == TYPE_RECORD || file_type == TYPE_MAIN_ALERT || file_type == TYPE_SUB_ALERT;
	}
	
	@Override
	public boolean fromJsonObj(JSONObject jsonObj)
	{
		try
		{
			// Any Nson failure is reported as false.
			Nson.fromJson(this, jsonObj);
		}
		catch (Exception e)
		{			
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public long getStartTime(){
		return start_time * 1000;
	}
	public void setStartTime(long time){
		start_time = time;
	}
	
	public long getEndTime(){
		return end_time * 1000;
	}
	public void setEndTime(long time){
		end_time = time;
	}
	
	public static LocalRecordSlice createFromJson(JSONObject obj){
		
		return createFromJson(LocalRecordSlice.class, obj);
	}
}

/*
 * One schedule entry, as built by ThermoScheduleUtil.buildPoints: day of the week, hour, minute,
 * the raw minute-of-week value, mode and temperature.
 */
package com.cydedex.ui.devset.thermostat;

import com.cydedex.data.base.BaseItem;

import org.json.JSONObject;

public class ThermoSchedulePoint extends BaseItem{
	public int week;
	public int timePosition;
	public int minute;
	public int allMinute;
	public int mode;
	public int temp;

	public ThermoSchedulePoint() {
		super();
	}

	public ThermoSchedulePoint(int week, int timePosition, int minute, int allMinute, int mode, int temp) {
		super();
		this.week = week;
		this.timePosition = timePosition;
		this.minute = minute;
		this.allMinute = allMinute;
		this.mode = mode;
		this.temp = temp;
	}
	
	@Override
	public String toString() {
		return "ThermoSchedulePoint [week=" + week + ", timePosition=" + timePosition + "，minute" + minute + "，allMinute" + allMinute
				+ ", mode=" + mode + ", temp=" + temp + "]";
	}

	@Override
	public boolean equals(Object o) {
		// Two points are equal only when all six fields match.
		ThermoSchedulePoint schedulePoint = (ThermoSchedulePoint) o;
		return (this.timePosition == schedulePoint.timePosition) 
			&& (this.week == schedulePoint.week) 
			&& (this.minute == schedulePoint.minute)
			&& (this.allMinute == schedulePoint.allMinute)
			&& (this.mode == schedulePoint.mode)
			&& (this.temp == schedulePoint.temp);
	}


    /**
     * 该点在一周时间格中的索引（每天24格）
     */
	public int getTrangleIndex() {
		// Example: week 2 and timePosition 5 give 2*24+5 = 53; across seven days the index runs
		// from 0 to 167.
		return week * 24 + timePosition;
	}
	
	@Override
	public boolean fromJsonObj(JSONObject ob) {
		// Parses nothing and always reports false.
		return false;
	}
}

package com.cydedex.thermostat.schedule;

import com.cydedex.ui.activity.StandardActivity2;

/**
 * Declares nothing of its own beyond what StandardActivity2 provides.
 */
public class TemperatureScheduleActivity extends StandardActivity2 {

}

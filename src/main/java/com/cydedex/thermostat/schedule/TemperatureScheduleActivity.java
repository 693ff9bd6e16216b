package com.cydedex.thermostat.schedule;

import com.cydedex.ui.activity.StandardActivity;

/**
 * Declares nothing of its own beyond what StandardActivity provides.
 */
public class TemperatureScheduleActivity extends StandardActivity {

}

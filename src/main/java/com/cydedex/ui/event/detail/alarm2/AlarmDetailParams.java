/*
 * Bundles an alarm item with an autoPlay flag that starts out false.
 */
package com.cydedex.ui.event.detail.alarm2;

import com.cydedex.data.AlarmItem;

public class AlarmDetailParams
{
    public boolean autoPlay = false;
    AlarmItem alarmItem;

    public AlarmDetailParams(AlarmItem item)
    {
        alarmItem = item;
    }
}

/*
 * Forwards an EventMessage to the process-wide default EventBus for any registered subscribers.
 */
package com.cydedex.library.event;

import org.greenrobot.eventbus.EventBus;

public class PermissionEventBus
{
    public static void post(EventMessage event)
    {
        EventBus.getDefault().post(event);
    }
}

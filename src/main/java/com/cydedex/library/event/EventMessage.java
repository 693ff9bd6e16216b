package com.cydedex.library.event;

/**
 * A message posted on the EventBus. what names the event, obj carries its payload (a device item,
 * a string, a bundle, a Boolean ...) and arg1 an optional int.
 */
public class EventMessage
{
    public int what;
    public Object obj;
    public int arg1;

    public EventMessage()
    {
    }

    public EventMessage(int what)
    {
        this.what = what;
    }

    public EventMessage(int what, Object obj)
    {
        this.what = what;
        this.obj = obj;
    }
}

/*
 * Curtain device that adds two integer mode fields, both starting at 0, to DeviceItem.
 */
package com.cydedex.data.device;

public class CurtainItem extends DeviceItem
{

    private static final long serialVersionUID = 1L;

    public CurtainItem( String physical_id, int device_type )
    {
        super( physical_id, device_type );
    }

    public int curtain_mode = 0;
    public int screen_mode = 0;
}

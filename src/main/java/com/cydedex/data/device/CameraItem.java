/*
 * Camera device type that passes its physical id and device type straight to DeviceItem.
 */
package com.cydedex.data.device;

public class CameraItem extends DeviceItem
{
    public CameraItem( String physical_id, int device_type )
    {
        super( physical_id, device_type );
    }

    private static final long serialVersionUID = 1L;
}

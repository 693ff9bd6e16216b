/*
 * Lamp of device type 27 whose detection switch is stored in microwave_switch. isDetecton reads
 * any non-zero value as on, and setDetect stores the raw value.
 */
package com.cydedex.data.device;

import com.cydedex.data.Detectable;

public class FishEyeLampItem extends LampItem implements Detectable
{
    public int microwave_switch = 1;

    private static final long serialVersionUID = 1L;

    public FishEyeLampItem( String physicalId )
    {
        super( physicalId, 27 );
    }

    @Override
    public boolean isDetecton()
    {
        return 0 == microwave_switch ? false : true;
    }

    @Override
    public void setDetect( int value )
    {
        microwave_switch = value;
    }
}

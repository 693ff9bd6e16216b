/*
 * Lamp of device type 14 whose detection switch is stored in microwave_switch. isDetecton reads
 * any non-zero value as on, and setDetect stores the raw value.
 */
package com.cydedex.data.device;

import com.cydedex.data.Detectable;

public class GardenLampItem extends LampItem implements Detectable
{

    private static final long serialVersionUID = 1L;

    public GardenLampItem( String physicalId )
    {
        super( physicalId, 14 );
    }

    public int microwave_switch = 1;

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

/*
 * Holds the cloud-side device records in memory as one list that callers replace as a whole, and
 * answers lookups by comparing physical_id with each record in order. The first match wins. The
 * int lookups return -1 when nothing matches, and findByPhysicalId returns null.
 */
package com.cydedex.manager;

import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.TextUtil;

import java.util.List;

public class CloudDeviceCache
{
    private static CloudDeviceCache instance = null;
    private List<CloudDeviceItem> cloudItems;

    public static CloudDeviceCache getInstance()
    {
        if ( null == instance )
        {
            synchronized (CloudDeviceCache.class)
            {
                if ( null == instance )
                {
                    instance = new CloudDeviceCache();
                }
            }
        }
        return instance;
    }

    public List<CloudDeviceItem> getCloudDevices()
    {
        return cloudItems;
    }

    public void setCloudDevices(List<CloudDeviceItem> deviceItems)
    {
        // Keeps the caller's list reference itself, so later changes the caller makes to that list
        // show up in every lookup.
        cloudItems = deviceItems;
    }

    public int getFreePeriod(final DeviceItem deviceItem)
    {
        int freePeriod = -1;
        // setCloudDevices must already have been called with a non-null list, because this loop
        // has no empty check, unlike findByPhysicalId.
        for ( final CloudDeviceItem cloudDeviceItem : cloudItems )
        {
            if ( deviceItem.physical_id.equals( cloudDeviceItem.physical_id ) )
            {
                freePeriod = cloudDeviceItem.free_period;
                break;
            }
        }

        return freePeriod;
    }

    public int getStatus(final DeviceItem deviceItem)
    {
        int status = -1;
        for ( final CloudDeviceItem cloudDeviceItem : cloudItems )
        {
            if ( deviceItem.physical_id.equals( cloudDeviceItem.physical_id ) )
            {
                status = cloudDeviceItem.status;
                break;
            }
        }

        return status;
    }

    public CloudDeviceItem findByPhysicalId(final String physicalId)
    {
        // When TextUtil.isListEmpty reports the list empty, null is returned without a scan.
        if ( !TextUtil.isListEmpty(cloudItems) )
        {
            for (final CloudDeviceItem item : cloudItems)
            {
                if ( physicalId.equals(item.physical_id) )
                {
                    return item;
                }
            }
        }

        return null;
    }
}

/*
 * Treats a named group of devices as one DeviceItem, with gid as its id and device type 65535.
 * members holds the member physical ids; fillDevices resolves them against a device list into
 * devices. Most group queries (on state, validity, channel count, images) then delegate to those
 * devices. Version, upgrade and permission calls return fixed values: no version, no upgrade,
 * permission -1.
 */
package com.cydedex.data.device;

import com.cydedex.support.util.TextUtil;
import com.obvelix.nson.annotation.ExcluderAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DeviceGroup extends DeviceItem
{
    /**
     * Members sort by case-sensitive id order, while lookups in this class match ids ignoring
     * case.
     */
    public class Member implements Serializable, Comparable< Member >
    {
        private static final long serialVersionUID = 1L;

        public String physical_id;

        @Override
        public int compareTo( Member another )
        {
            return this.physical_id.compareTo( another.physical_id );
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Excluded from Nson mapping; it stays null until fillDevices runs.
     */
    @ExcluderAnnotation
    public List< DeviceItem > devices;
    public List< Member > members;
    public String gname;

    @ExcluderAnnotation
    public final String gid;

    public DeviceGroup( String gid_ )
    {
        super( gid_, 65535 );

        this.gid = gid_;
    }

    @Override
    public String version()
    {
        return null;
    }

    @Override
    public boolean versionFromJson( JSONObject object )
    {
        return true;
    }

    @Override
    public JSONObject versionToJson( JSONObject object )
    {
        return object;
    }

    @Override
    public String getDeviceName()
    {
        return gname;
    }

    @Override
    public boolean canUpgrade()
    {
        return false;
    }

    @Override
    public boolean setUpgradeOk()
    {
        return false;
    }

    @Override
    public int getPermission( String permission )
    {
        return -1;
    }

    // on as soon as any member device is on
    @Override
    public boolean isDeviceon()
    {
        if ( null != devices )
        {
            Iterator< DeviceItem > itera = devices.iterator();
            while ( itera.hasNext() )
            {
                if ( itera.next().isDeviceon() )
                {
                    return true;
                }
            }
            return false;
        }
        // Before fillDevices has run the group reports on, whereas an empty resolved list gives
        // false above.
        return true;
    }

    @Override
    public boolean isOnline()
    {
        return true;
    }

    @Override
    public boolean isScheduleon()
    {
        return true;
    }

    @Override
    public boolean isNewPlatformDevice()
    {
        // True only if every resolved device is new-platform; an empty or unresolved list gives
        // false.
        if ( TextUtil.isListEmpty( devices ) )
        {
            return false;
        }
        for ( int i = 0; i < devices.size(); i++ )
        {
            DeviceItem item = devices.get( i );
            if ( !item.isNewPlatformDevice() )
            {
                return false;
            }
        }
        return true;
    }

    // valid as soon as any member device is valid
    @Override
    public boolean isExtendValid( int nFunc, boolean addExtend )
    {
        if ( null != devices )
        {
            Iterator< DeviceItem > itera = devices.iterator();
            while ( itera.hasNext() )
            {
                DeviceItem next = itera.next();
                if ( next.isExtendValid( nFunc, addExtend ) )
                {
                    return true;
                }
            }
            return false;
        }
        // Unresolved devices count as not valid, unlike isDeviceon.
        return false;
    }

    @Override
    public int channelCount()
    {
        // Channels are the resolved devices. While members or devices is null the group reports
        // one channel; for example, 3 resolved out of 4 members gives 3 channels.
        if ( null != members && null != devices )
        {
            return devices.size();
        }
        return 1;
    }

    public DeviceItem getDevice( int channel )
    {
        // channel must not be negative; a negative value reaches List.get and throws.
        if ( null != devices && 0 < devices.size() && channel < channelCount() )
        {
            return devices.get( channel );
        }

        return null;
    }

    public DeviceItem getDevice( String physical_id )
    {
        // Matches physical_id ignoring case; the first match wins.
        if ( null != devices && physical_id != null )
        {
            Iterator< DeviceItem > itera = devices.iterator();
            while ( itera.hasNext() )
            {
                DeviceItem deviceItem = itera.next();
                if ( physical_id.equalsIgnoreCase( deviceItem.physical_id ) )
                {
                    return deviceItem;
                }
            }
        }
        return null;
    }

    public void setDevice( int channel, DeviceItem device )
    {
        // Does nothing before devices is resolved. channel must lie within the list, or List.set
        // throws IndexOutOfBoundsException.
        if ( null != devices )
        {

            devices.set( channel, device );
        }
    }

    /**
     * Fills devices in member order with the first list entry whose id matches ignoring case,
     * skipping members with no match. Returns true only when every member was found: members A, B,
     * C against a list holding a and c give [a, c] and false.
     */
    public boolean fillDevices( List< DeviceItem > list )
    {
        if ( null == members || null == list )
        {
            return false;
        }
        // Replaced even when some members are missing, so a partial result still becomes the
        // group's device list.
        devices = new ArrayList< DeviceItem >();

        Iterator< Member > membersIterator = members.iterator();
        while ( membersIterator.hasNext() )
        {
            Member member = membersIterator.next();
            for ( int i = 0; i < list.size(); i++ )
            {
                DeviceItem deviceItem = list.get( i );
                if ( member.physical_id.equalsIgnoreCase( deviceItem.physical_id ) )
                {
                    devices.add( deviceItem );
                    break;
                }
            }
        }
        return ( members.size() == devices.size() );
    }

    @Override
    public String getImageUrl( int channel, String size )
    {
        if ( null != devices && channel < devices.size() )
        {
            // Passes 0 as the member's first argument and size unchanged; a channel beyond the
            // list gives null.
            return devices.get( channel ).getImageUrl( 0, size );
        }

        return null;
    }
}

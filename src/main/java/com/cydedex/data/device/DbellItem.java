/*
 * Doorbell device holding chime, answering and voice-message settings plus video stream sizes. A
 * doorbell of device type 8 counts as simple and borrows its image from the bound device. The
 * bound device is the first passive_device entry whose isUseon is true, looked up through
 * DeviceManager. getStream lazily parses resolution into a cache of HD, SD and LD sizes.
 */
package com.cydedex.data.device;

import com.cydedex.common.Size;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.TextUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DbellItem extends DeviceItem
{
    private static final long serialVersionUID = 1L;
    public static final String STREAM_HD = "HD";
    public static final String STREAM_SD = "SD";
    public static final String STREAM_LD = "LD";

    public static final String[] STREAM_LIST = new String[]
    { STREAM_HD, STREAM_SD, STREAM_LD };

    public int chime = 1;// 点击闹钟开关(0:关闭 1:开启)：<用于门铃>
    public int answering = 1;// 点击应答开关(0:关闭 1:开启)<用于门铃>
    public int use_voice_message = 1;// 是否发送留言（0:不发送 1:开启）<用于门铃>
    public String voice_message = null;// ：接收门铃的提示语 <用于门铃>
    public String resolution = null;

    private HashMap< String, Size > streamList = null;

    public DbellItem( String physical_id, int device_type )
    {
        super( physical_id, device_type );

        // Sets the inherited mute field to 1 for every doorbell at construction.
        mute = 1;
    }

    public boolean isChimeon()
    {
        // Any non-zero chime value counts as on, not only 1.
        return 0 == chime ? false : true;
    }

    /**
     * Returns the DeviceManager lookup for the first in-use entry, which may be null. Later
     * entries are not tried once a manager exists, and with no manager instance the result is
     * null.
     */
    public DeviceItem getBindDevice()
    {
        if ( !TextUtil.isListEmpty( passive_device ) )
        {
            for ( AccessItem accessItem : passive_device )
            {
                if ( accessItem.isUseon() )
                {
                    DeviceManager deviceManager = DeviceManager.getInstance();
                    if ( null != deviceManager )
                    {
                        return deviceManager.getDevice( accessItem.physical_id );
                    }
                }
            }
        }
        return null;
    }

    public boolean isSimpleDbell()
    {
        return device_type == 8;
    }

    public boolean isAnsweron()
    {
        // Any non-zero answering value counts as on.
        return 0 == answering ? false : true;
    }

    /**
     * Same first-in-use rule as getBindDevice, but returns the id without a lookup. It can
     * therefore be non-null while getBindDevice gives null.
     */
    public String getBindDeviceId()
    {
        if ( !TextUtil.isListEmpty( passive_device ) )
        {
            for ( AccessItem accessItem : passive_device )
            {
                if ( accessItem.isUseon() )
                {
                    return accessItem.physical_id;
                }
            }
        }
        return null;
    }

    public boolean hasBindDLampDevice()
    {
        // Looks only at the first in-use entry: true when its device type is 6, the type DLampItem
        // passes to its parent.
        if ( !TextUtil.isListEmpty( passive_device ) )
        {
            for ( AccessItem accessItem : passive_device )
            {
                if ( accessItem.isUseon() )
                {
                    return accessItem.device_type == 6;
                }
            }
        }
        return false;
    }

    @Override
    public String getImageUrl( int type, String version )
    {
        // For simple doorbells the bound device's image wins. Without a bound device it falls back
        // to DeviceItem's own URL.
        if ( isSimpleDbell() )
        {
            DeviceItem deviceItem = getBindDevice();
            if ( null != deviceItem )
            {
                return deviceItem.getImageUrl( type, version );
            }
        }
        return super.getImageUrl( type, version );
    }

    public Size getStream( String sub )
    {
        try
        {
            // Parsed only once, on the first call after resolution is set; a key missing from the
            // JSON throws and leaves the cache partly filled.
            if ( streamList == null && resolution != null )
            {
                streamList = new HashMap< String, Size >();
                JSONObject jsonObject = new JSONObject( resolution );
                for ( String key : STREAM_LIST )
                {
                    String value = jsonObject.getString( key );
                    // Parts are parsed without trimming, so values must look like "1280*720". A
                    // space makes Integer.valueOf throw, which is caught below and leads to a null
                    // return.
                    String[] ss = value.split( "\\*" );
                    if ( ss != null && 2 <= ss.length )
                    {
                        int w = Integer.valueOf( ss[0] );
                        int h = Integer.valueOf( ss[1] );
                        streamList.put( key, new Size( w, h ) );
                    }
                }
            }
            if ( streamList != null )
            {
                return streamList.get( sub );
            }
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isWideScreen()
    {
        Size size = getStream( STREAM_HD );
        // Wide means the HD height is less than its width; with no HD size the result is false.
        return null != size && size.height < size.width;
    }
}

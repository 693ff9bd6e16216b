/*
 * Lamp device of type 6 that also exposes video stream sizes. getStream parses the resolution JSON
 * into a cache of HD, SD and LD sizes on first use. isWideScreen checks the shape of the HD size.
 */
package com.cydedex.data.device;

import com.cydedex.common.Size;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DLampItem extends LampItem
{

    private static final long serialVersionUID = 1L;

    public static final String STREAM_HD = "HD";
    public static final String STREAM_SD = "SD";
    public static final String STREAM_LD = "LD";

    public static final String[] STREAM_LIST = new String[]
    { STREAM_HD, STREAM_SD, STREAM_LD };

    public String resolution = null;
    /**
     * Built once, on the first getStream call after resolution is set. It is not rebuilt if
     * resolution changes later.
     */
    private HashMap< String, Size > streamList = null;

    public DLampItem( String physical_id )
    {
        super( physical_id, 6 );
    }

    public Size getStream( String sub )
    {
        try
        {
            // If a key is missing, getString throws out of the loop. The partly filled cache is
            // still kept, and later calls return null for the sizes not reached.
            if ( streamList == null && resolution != null )
            {
                streamList = new HashMap< String, Size >();
                JSONObject jsonObject = new JSONObject( resolution );
                for ( String key : STREAM_LIST )
                {
                    String value = jsonObject.getString( key );
                    // Each value is expected as width*height: "1280 * 720" gives Size(1280, 720)
                    // after trimming. Values without a '*' are skipped.
                    String[] ss = value.split( "\\*" );
                    if ( ss != null && 2 <= ss.length )
                    {
                        int w = Integer.valueOf( ss[0].trim() );
                        int h = Integer.valueOf( ss[1].trim() );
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
        // Wide means height is less than width; a missing HD size gives false.
        return null != size && size.height < size.width;
    }
}

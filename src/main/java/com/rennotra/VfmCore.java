/*
 * Static JNI bridge to native fisheye image code: every method is native, and the class keeps no
 * Java state. Buffer, size, rotation, mount and view settings are passed in, and oneframe and
 * drawObject render.
 */
package com.rennotra;

public class VfmCore
{
    static
    {
        // Both libraries load in this order when the class initializes; if either is missing,
        // loading throws UnsatisfiedLinkError and no native method can be used.
        System.loadLibrary( "fisheye" );
        System.loadLibrary( "gl2jni" );
    }

    public static native void initial( int display_width, int display_height );

    public static native void release();

    public static native void oneframe();

    public static native void setWH( int width, int height );

    public static native void setYUVBuffer( int width, int height, int length, byte[] data );

    public static native void setFecCenter( int raduis, int pntx, int pnty );

    public static native void setRotation( float pan, float tilt, float roll );

    public static native void setMountType( int angle );

    public static native float[] getCurrentPanBoundary();

    public static native float[] getCurrentTiltBoundary();

    public static native void setPanTiltZoom( int gestureMode, float xDiff, float yDiff, float scale );

    public static native float[] getPanTiltZoom();

    public static native void setDewarpType( int type );

    public static native void drawObject( int type, int dst_width, int dst_height, int angle, int mode );
}

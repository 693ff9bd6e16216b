/*
 * Stand-in for the device SDK (com.draralia): the observer bound to one handle. It gets the
 * handle's events and its decoded media. Written from the project's own callers.
 */
package com.draralia;

public interface ChannelObserver {

    /**
     * @param code    a ZEventCode ordinal
     * @param content the event's JSON
     * @param handle  the handle the event belongs to
     */
    void OnChannelEvent(int code, String content, int handle);

    /**
     * The stream as received, before decoding; length is the byte count.
     */
    void OnRawData(byte[] data, int length, int extra);

    /**
     * One decoded I420 frame: planes of width*height, width*height/4 and width*height/4 bytes;
     * timeStamp in seconds.
     */
    void OnVideoData(byte[] y, byte[] u, byte[] v, int width, int height, int timeStamp);

    /**
     * One decoded frame as ARGB pixels, when the decode mode asks for RGB.
     */
    void OnRGBData(int[] argb, int width, int height, int timeStamp);

    /**
     * Decoded sound: 16-bit little-endian PCM, 8 kHz mono, 320 bytes (20 ms) a call.
     */
    void OnAudioData(byte[] pcm, int length);

    /**
     * The stream's wall-clock time in seconds since 1970, once a second.
     */
    void OnAbsoluteTime(int time);
}

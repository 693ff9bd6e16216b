/*
 * Stand-in for the native part of SmartLink (com.evdavel.wifi.SmartLinkAPI), which sends the
 * Wi-Fi name and passphrase over the air for a new device to pick up. No registry serves it and it
 * cannot run on a JVM. It keeps what would be sent, so that the device stand-in can let a device
 * join the network being broadcast.
 */
package com.evdavel.wifi;

public abstract class SmartLinkAPI
{
    private static boolean started = false;
    private static String broadcastSsid = null;
    private static String broadcastPassphrase = null;

    public static synchronized void SmartLinkStartup()
    {
        started = true;
    }

    /**
     * Sends nothing before SmartLinkStartup. lang is 1 for a Chinese UI, otherwise 2.
     */
    public static synchronized void SmartLinkRun(String ssid, String passphrase, int lang)
    {
        if (started)
        {
            broadcastSsid = ssid;
            broadcastPassphrase = passphrase;
        }
    }

    public static synchronized void SmartLinkStop()
    {
        broadcastSsid = null;
        broadcastPassphrase = null;
    }

    public static synchronized void SmartLinkClearup()
    {
        broadcastSsid = null;
        broadcastPassphrase = null;
        started = false;
    }

    /**
     * The Wi-Fi name being broadcast, or null when none is. Read by the device stand-in.
     */
    public static synchronized String getBroadcastSsid()
    {
        return broadcastSsid;
    }

    /**
     * The passphrase being broadcast with that name, or null.
     */
    public static synchronized String getBroadcastPassphrase()
    {
        return broadcastPassphrase;
    }
}

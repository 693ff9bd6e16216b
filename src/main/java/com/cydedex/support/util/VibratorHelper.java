/*
 * Keeps one process-wide vibration session in static state. getInstance stores the first Context
 * it is given, startVibration uses that context to begin a vibration, and stopVibration cancels it
 * and clears the instance.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper
{
	private static VibratorHelper instance = null;
    private static Context context = null;
	private static Vibrator vibrator = null;

    public static synchronized VibratorHelper getInstance(Context _context)
    {
        if (instance == null) {
            instance = new VibratorHelper();
        }
        // Only the first context is kept, and stopVibration does not reset it.
        if(context == null){
            context = _context;
        }
        return instance;
    }

    /**
     * Starts a practically endless vibration that lasts until {@link #stopVibration()} is called.
     */
    public static synchronized void startVibration()
    {
        // getInstance must have run first, or context is still null. A second call while vibrating
        // does nothing, because vibrator is already set.
        if(vibrator == null){
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(Integer.MAX_VALUE);
        }
    }

    public static synchronized void stopVibration()
    {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (instance != null ){
            instance = null;
        }
    }
}

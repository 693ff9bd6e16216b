/*
 * Collects devices reported by ServerEngine's EzLink listener into one deduplicated list and
 * passes it to a caller's listener. start() retires any previous callback, creates a fresh
 * OnEzLinkCallback and registers it with a combined timeout; stop() unregisters it and drops it.
 * The callback merges each successful batch by device_id, reports the whole list whenever it
 * grows, and on error code -2 delivers the list one last time and then detaches its listener. The
 * listener and the running flag are static, so one session is active at a time and each new
 * start() replaces the previous one.
 */
package com.evdavel.wifi;

import android.annotation.SuppressLint;

import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TimerScheduler;

import java.util.ArrayList;
import java.util.List;

public class Ezlink
{
    //连接设备
    private static final int MONITOR_START_TIME = 1000 * 20;
    private static final int MONITOR_INTERVAL_TIME = 1000 * 5;
    /**
     * 20000 + 85000 = 105000 ms, passed to startEzLinkListen as the overall listen timeout.
     */
    private static final int TOTAL_TIME_OUT = MONITOR_START_TIME + 1000 * 85;
    protected static boolean mIsRunning = false;
    protected static OnEzLinkCallback mOnEzCallback = null;

    public interface OnRespondListener
    {
        void onResult(int error, List<AddDevInfo> list);
    }

    public static void start(OnRespondListener listener)
    {
        if (!mIsRunning)
        {
            mIsRunning = true;
        }

        // The old callback's stopTimer() clears its listener first, so a late event still routed
        // to it cannot reach the previous caller, and listening is stopped before it is restarted.
        if (mOnEzCallback != null)
        {
            mOnEzCallback.stopTimer();
            serverEngine().stopEzLinkListen();
        }

        mOnEzCallback = new OnEzLinkCallback(listener);
        serverEngine().startEzLinkListen(mOnEzCallback, TOTAL_TIME_OUT);
    }

    public static void stop()
    {
        if (mOnEzCallback != null)
        {
            // Guards against ServerEngine.getInstance() returning null during teardown; the
            // callback is still detached either way.
            if (serverEngine() != null)
                serverEngine().stopEzLinkListen();
            mOnEzCallback.stopTimer();
            mOnEzCallback = null;
        }

        if (mIsRunning)
        {
            mIsRunning = false;
        }
    }

    private static ServerEngine serverEngine()
    {
        return ServerEngine.getInstance();
    }

    @SuppressLint("DefaultLocale")
    static class OnEzLinkCallback implements ServerEngine.OnEzLinkListener, TimerScheduler.TimerListener
    {
        /**
         * Grows across every callback of one session and is handed to the listener as this same
         * list object, not a copy, so later merges keep appending to what the caller already
         * holds.
         */
        ArrayList<AddDevInfo> mList = new ArrayList<AddDevInfo>();
        private String smartLinkTask = null;
        private TimerScheduler mTimer = null;
        private OnRespondListener mListener;

        public OnEzLinkCallback(OnRespondListener listener)
        {
            mListener = listener;
        }

        /**
         * Clearing mListener also silences mergeLanDevItems, so once this runs no further onResult
         * calls reach the caller.
         */
        public void stopTimer()
        {
            mListener = null;
            if (mTimer != null)
            {
                mTimer.cancelAll();
                mTimer = null;
            }
        }

        @Override
        public void onCallback(int error, List<AddDevInfo> devItems)
        {
            // Successful batches are merged; error -2 ends the session, and any other failure code
            // is ignored, keeping the list and listener as they were.
            if (ErrorCodes.isSuccessCode(error))
            {
                mergeLanDevItems(devItems);
            }
            else if(error==-2)
            {
                // stopTimer() clears mListener, so keep it for the final result
                OnRespondListener listener = mListener;
                stopTimer();
                if (listener != null)
                    listener.onResult(error, mList);
            }
        }

        @Override
        public void onTimer(int obj)
        {

        }


        private void mergeLanDevItems(List<AddDevInfo> list)
        {
            if (list == null)
                return;
            int old_cnt = mList.size();
            for (AddDevInfo newDev : list)
            {
                addLanDevItem(newDev);
            }

            // The caller is notified with code 0 only when at least one new device was added, so
            // repeated batches of known devices produce no callback.
            if (old_cnt < mList.size())
            {
                if (mListener != null)
                    mListener.onResult(0, mList);
            }
        }

        private void addLanDevItem(AddDevInfo info)
        {
            if (info == null)
                return;

            // check if exist
            boolean isNewDev = true;
            // The comparison ignores case, and the check runs against entries added earlier in the
            // same batch, so with "AB12" stored, a batch ["ab12", "CD34", "cd34"] adds only
            // "CD34".
            for (AddDevInfo dev : mList)
            {
                if (dev.device_id.equalsIgnoreCase(info.device_id))
                {
                    isNewDev = false;
                    break;
                }
            }

            if (isNewDev)
                mList.add(info);
        }
    }
}

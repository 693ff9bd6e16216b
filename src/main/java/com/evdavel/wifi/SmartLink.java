/*
 * Runs a smart-link session that combines a SmartLinkAPI routine, ServerEngine's EzLink listener
 * and server polling, and hands one deduplicated device list to a caller. start() initialises the
 * API once, replaces any earlier callback, starts SmartLinkRun and the listener, and then arms the
 * callback's timer. Twenty seconds in, the timer sends an HTTP query keyed by an MD5 task id of
 * the network credentials, and after each response it rearms itself five seconds later until
 * stopTimer() cancels it. Listener events and poll results go through the same merge, so a device
 * found by either path is reported once.
 */
package com.evdavel.wifi;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimerScheduler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartLink extends SmartLinkAPI
{
    private static final int MONITOR_START_TIME = 1000 * 20;
    private static final int MONITOR_INTERVAL_TIME = 1000 * 5;
    /**
     * 20000 + 85000 = 105000 ms, the listener's overall timeout; polling starts at 20000 ms and
     * repeats every 5000 ms after each response.
     */
    private static final int TOTAL_TIME_OUT = MONITOR_START_TIME + 1000 * 85;
    protected static boolean mIsRunning = false;
    protected static OnEzLinkCallback mOnEzCallback = null;

    public interface OnRespondListener
    {
        void onResult(int error, List<AddDevInfo> list);
    }

    public static void start(String ssid, String passphrase, OnRespondListener listener)
    {
        // SmartLinkStartup runs only on the first start() after a stop(); later restarts reuse it
        // until stop() calls SmartLinkClearup.
        if (!mIsRunning)
        {
            SmartLinkStartup();
            mIsRunning = true;
        }

        // Retiring the old callback first clears its listener and cancels its timer, so the
        // earlier session's polls stop rearming and cannot report to the previous caller.
        if (mOnEzCallback != null)
        {
            mOnEzCallback.stopTimer();
            serverEngine().stopEzLinkListen();
        }

        mOnEzCallback = new OnEzLinkCallback(listener);
        // The third argument is 1 when TextUtil reports a Chinese language and 2 otherwise.
        SmartLinkRun(ssid, passphrase, TextUtil.isChineseLanguage() ? 1 : 2);
        serverEngine().startEzLinkListen(mOnEzCallback, TOTAL_TIME_OUT);
        // Armed last, after the callback is registered, so the first poll finds the task id and
        // timer already set.
        mOnEzCallback.startTimer(ssid, passphrase);
    }

    public static void stop()
    {
        // SmartLinkStop and the listener shutdown happen only while a callback exists, while
        // SmartLinkClearup depends on mIsRunning, so calling stop() twice does no extra work.
        if (mOnEzCallback != null)
        {
            SmartLinkStop();
            if (serverEngine() != null)
                serverEngine().stopEzLinkListen();
            mOnEzCallback.stopTimer();
            mOnEzCallback = null;
        }

        if (mIsRunning)
        {
            SmartLinkClearup();
            mIsRunning = false;
        }
    }

    private static ServerEngine serverEngine()
    {
        return ServerEngine.getInstance();
    }

    private static void smartLink(String task, ServerEngine.OnEzLinkListener listener)
    {
        HttpRequest httpRequest = new HttpRequest(HostConfig.HostType.HOST_TYPE_USER_MGR, HostConfig.smartLinkPath);
        // The query carries the account token, the task id built in startTimer and the BSSID of
        // the current Wi-Fi network as gateway_mac.
        httpRequest.addParam("tokenid", AccountManager2.getTokenId());
        httpRequest.addParam("smartlink_task", task);
        httpRequest.addParam("gateway_mac", TextUtil.getWifiBssid(CydedexApp.currentContext()));
        HttpRequestManager.sendRequest(httpRequest, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int errcode, JSONObject result)
            {
                List<AddDevInfo> devList = null;
                try
                {
                    if (ErrorCodes.isSuccessCode(errcode))
                    {
                        // A missing data array or field throws into the catch below; entries
                        // parsed before the failure stay in devList and are still delivered with
                        // the success code.
                        JSONArray devices = result.getJSONArray("data");
                        for (int i = 0; i < devices.length(); i++)
                        {
                            JSONObject devStatus = devices.getJSONObject(i);
                            String physicalid = devStatus.getString("physical_id");
                            int deviceType = devStatus.getInt("device_type");
                            AddDevInfo addDevInfo = new AddDevInfo(physicalid, deviceType);
                            addDevInfo.devModel = devStatus.getString("device_model");

                            // devList stays null when the array is empty or the request failed,
                            // and mergeLanDevItems treats null as nothing to add.
                            if (devList == null)
                                devList = new ArrayList<AddDevInfo>();
                            devList.add(addDevInfo);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Runs on success, failure and parse error alike, so the poll loop in onTimer
                    // always gets a response and can rearm.
                    if (listener != null)
                        listener.onCallback(errcode, devList);
                }
            }
        });
    }

    @SuppressLint("DefaultLocale")
    static class OnEzLinkCallback implements ServerEngine.OnEzLinkListener, TimerScheduler.TimerListener
    {
        ArrayList<AddDevInfo> mList = new ArrayList<AddDevInfo>();
        private String smartLinkTask = null;
        private TimerScheduler mTimer = null;
        private OnRespondListener mListener;

        public OnEzLinkCallback(OnRespondListener listener)
        {
            mListener = listener;
        }

        /**
         * Must run after the callback is registered, since the first poll fires MONITOR_START_TIME
         * ms after this call and reads smartLinkTask.
         */
        public void startTimer(String ssid, String passphrase)
        {
            mTimer = new TimerScheduler();
            mTimer.scheduleOnce(this, MONITOR_START_TIME);

            // An empty or null passphrase hashes the SSID alone; otherwise SSID and passphrase are
            // concatenated and hashed, and the digest is upper-cased.
            if (TextUtils.isEmpty(passphrase))
                smartLinkTask = DigestCipher.md5(ssid).toUpperCase();
            else
                smartLinkTask = DigestCipher.md5(ssid + passphrase).toUpperCase();
        }

        public void stopTimer()
        {
            // Because the listener is cleared before the timer, a poll response that is still in
            // flight may merge devices but cannot report them.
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
            // Successful listener batches are merged; error -2 ends the session with a final
            // report, and other failure codes are ignored.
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
            // Each timer tick sends one request, and the next tick is scheduled from its response
            // instead of at a fixed rate, so slow replies stretch the interval.
            SmartLink.smartLink(smartLinkTask, new ServerEngine.OnEzLinkListener() {

                @Override
                public void onCallback(int error, List<AddDevInfo> devItems)
                {
                    if (ErrorCodes.isSuccessCode(error))
                        mergeLanDevItems(devItems);

                    // After stopTimer() sets mTimer to null, the pending response stops the loop
                    // here instead of scheduling again.
                    if (mTimer != null)
                        mTimer.scheduleOnce(OnEzLinkCallback.this, MONITOR_INTERVAL_TIME);
                }
            });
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

            // Reports with code 0 and the live mList only when the batch added at least one
            // device.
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
            // Matching ignores case and includes entries added earlier in the same batch, so
            // "ab12" and "AB12" count as one device.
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

/*
 * Waits for the chosen repeater to report enough new channels. A repeating poll queries the first
 * device of statusInfo.repeaterList, parses the reply into foundRepeater and shows device_channel
 * minus oldDeviceChannel as the progress. When that difference reaches
 * statusInfo.totalDeviceCount, both timers stop, the refreshed repeater replaces index 0 of the
 * list, searchDone is set and RepeaterResultFragment opens. A five-minute one-shot timeout stops
 * polling and offers a retry back to RepeaterCountFragment, or opens WifiConnectFailedFragment on
 * the second try, counting tries in statusInfo.wifiTryTimes.
 */
package com.cydedex.ui.devadd.repeater;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.common.IconSets;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class RepeaterSearchFragment extends AddDevBaseFragment
{
    public static RepeaterSearchFragment newInstance(StatusInfo info)
    {
        RepeaterSearchFragment f = new RepeaterSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        f.setArguments(bundle);
        return f;
    }

    private TextView    deviceFoundText;
    private AnimateImage animateImage;
    /**
     * Latest parsed copy of the repeater; copied into statusInfo.repeaterList once the target is
     * met.
     */
    private DeviceItem foundRepeater;
    private TimerScheduler timeoutTimer;
    private TimerScheduler pollTimer;
    /**
     * Set once the result page is opened, so replies from requests already in flight cannot open
     * it again.
     */
    private boolean searchDone;

    private TimerScheduler.TimerListener pollListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int timers)
        {
            queryRepeater();
        }
    };

    private TimerScheduler.TimerListener timeoutListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int timers)
        {
            if(!isStateActive())
                return;
            if(pollTimer != null)
                pollTimer.cancelAll();
            // wifiTryTimes is kept in statusInfo across pages: from 0, the first timeout sets 1
            // and shows the retry dialog; the next sets 2, resets it to 0 and opens
            // WifiConnectFailedFragment.
            statusInfo.wifiTryTimes++;
			 if(statusInfo.wifiTryTimes >= 2) {
			     statusInfo.wifiTryTimes = 0;
                 showOrHideFragment(WifiConnectFailedFragment.newInstance(statusInfo), true);
			 } else {
                 DialogUtils.showResAlertFull(getActivity(), R.string.dlg_repeater_wifi_connect_again_detail, R.string.try_again, false, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         //退回到IPC 数量选择界面
                         showOrHideFragment(RepeaterCountFragment.newInstance(statusInfo), true);
                     }
                 });
			}
        }
    };
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }

    @Override
    protected void initViews()
    {
        setTitleRes(R.string.title_add_device_mode_one_key);

        deviceFoundText = (TextView) findView(R.id.tv_device_found);
        animateImage = (AnimateImage) findView(R.id.piv_content);
        animateImage.setImageResources(IconSets.ICON_SET_A);
        animateImage.startAnimation(750);
        deviceFoundText.setText("");
    }

    @Override
    protected void initData(Bundle saveInstanceState)
    {
        pollTimer = new TimerScheduler();
        // Polls with a 1000 ms delay and a 3000 ms period, going by the arguments.
        pollTimer.scheduleRepeating(pollListener, 1000, 3000);
        timeoutTimer = new TimerScheduler();
        // 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
        timeoutTimer.scheduleOnce(timeoutListener, 5 * 60 * 1000);
    }

    @Override
    public void onDestroy()
    {
        // Cancels both timers so neither poll nor timeout runs against a destroyed page.
        if(timeoutTimer != null)
            timeoutTimer.cancelAll();
        if(pollTimer != null)
            pollTimer.cancelAll();
        animateImage.stopAnimation();
        super.onDestroy();
    }

    private void queryRepeater()
    {
        // Queries only the first repeater, which RepeaterListFragment made the selected one.
        DeviceApi.queryDevicesByIds(statusInfo.repeaterList.get(0).physical_id, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int errCode, JSONObject body)
            {
                // A response after the page is no longer active, or after the search finished, is ignored.
                if(!isStateActive() || searchDone)
                    return;
                if(ErrorCodes.isSuccessCode(errCode)) {
                    try {
                        // Reads the first element of "data"; a missing key or empty array throws
                        // JSONException, which is only printed, and the next poll tries again.
                        JSONArray array = body.getJSONArray("data");
                        JSONObject object = array.getJSONObject(0);
                        foundRepeater = DeviceItem.createFromJson(object);
                        deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundRepeater.device_channel - statusInfo.oldDeviceChannel));
                        // E.g. oldDeviceChannel 2 and totalDeviceCount 3: a reported
                        // device_channel of 5 gives 3 >= 3 and ends the search.
                        if(foundRepeater.device_channel - statusInfo.oldDeviceChannel >= statusInfo.totalDeviceCount) {
                            if(timeoutTimer != null)
                                timeoutTimer.cancelAll();
                            if(pollTimer != null)
                                pollTimer.cancelAll();
                            // Stored so RepeaterResultFragment reads the refreshed device_channel.
                            statusInfo.repeaterList.set(0, foundRepeater);
                            searchDone = true;
                            showOrHideFragment(RepeaterResultFragment.newInstance(statusInfo), true);
                        }

                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}

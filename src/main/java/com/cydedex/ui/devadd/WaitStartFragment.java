/*
 * Waits for a new accessory to join the hub while an animation plays, polling the server and
 * giving up after one minute. Starting after 1 second, checkAccessList asks every 3 seconds for
 * newly connected accessories. Each candidate is compared against the hub's existing accessories
 * in checkAccessItem. The first candidate not already bound stops both timers and opens the naming
 * page. If none arrives within 60 seconds, the failure page is shown instead.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.common.IconSets;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.AnimateImage;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class WaitStartFragment extends AddDevBaseFragment {
    /** 定时器变量，每隔3秒检查是否有AccessoryDevice接入 **/
    private TimerScheduler timeoutTimer, pollTimer;
    /** 更新显示阅读，每500毫秒 **/
    private AnimateImage animateImage;
    /** Add access item **/
    private boolean accesstAdded = false;

    /** New instance */
    public static WaitStartFragment newInstance(StatusInfo info)
    {
        Logger.trace();

        WaitStartFragment fragment = new WaitStartFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    /** Create content view */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wait_start, null);
    }

    /** Init view */
    @Override
    protected void initViews() {
        // Init field values
        setTitleRes(R.string.title_adddev_add_accessory);

        animateImage = (AnimateImage) findView(R.id.piv_content);

        animateImage.setImageResources(IconSets.ICON_SET_B);
        animateImage.startAnimation(500L);
    }

    /** Init data */
    @Override
    protected void initData(Bundle savedInstanceState) {
        timeoutTimer = new TimerScheduler();
        timeoutTimer.scheduleRepeating(scanTimerListener, 1000L, 3000L);

        pollTimer = new TimerScheduler();
        pollTimer.scheduleOnce(timeoutListener, 60000L);
    }

    private void checkAccessList() {
        DeviceApi.queryNewAccess(statusInfo.is_new_platform_dev, statusInfo.devId, statusInfo.devType, new HttpCallbacks.ModelListWithIntCallback<NewAccessInfo>() {
            @Override
            public void onResult(int result, List<NewAccessInfo> itemList, int version) {
                if (isStateActive() == false)
                    return;

                // Failed polls are ignored; the next tick tries again.
                if (ErrorCodes.isSuccessCode(result) == false)
                    return;

                for (NewAccessInfo info : itemList) {
                    if (!TextUtils.isEmpty(info.physical_id) && accesstAdded == false)// 新接入设备
                    {
                        checkAccessItem(info);
                    }
                }
            }
        });
    }

    private void checkAccessItem(final NewAccessInfo newAccess) {
        DeviceApi.queryAccessByHub(statusInfo.devId, statusInfo.devType, new HttpCallbacks.ModelListCallback<AccessItem>() {
            @Override
            public void onResult(int result, List<AccessItem> itemList) {
                if (!isStateActive())
                    return;

                boolean added = false;
                // A failed or empty hub query leaves added false, so the candidate is treated as
                // new.
                if (ErrorCodes.isSuccessCode(result) && itemList != null && itemList.size() > 0) {
                    for (AccessItem item : itemList) {
                        // Matching by physical_id keeps an accessory already bound to this hub
                        // from being offered again.
                        if (item.physical_id.equals(newAccess.physical_id)) {
                            added = true; /* Already added */

                            break;
                        }
                    }
                }

                if (!added) {
                    accesstAdded = true;

                    List<NewAccessInfo> listInfo = new ArrayList<NewAccessInfo>();
                    listInfo.add(newAccess);

                    // Both timers are cancelled before navigating, so neither the poll nor the
                    // timeout fires once the naming page is shown.
                    if (isStateActive()) {
                        pollTimer.cancelAll();
                        timeoutTimer.cancelAll();

                        // No device list is passed; the naming page receives only this one
                        // accessory info.
                        NameDevicesFragment fragment = NameDevicesFragment.newInstance(statusInfo, null).setAccessInfos(listInfo);
                        showOrHideFragment(fragment, true);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling when the view is torn down stops further polls and the timeout from running
        // after the page is left.
        if (pollTimer != null) {
            pollTimer.cancelAll();
            pollTimer = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancelAll();
            timeoutTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Relies on initViews having set animateImage. The animation is stopped and its listener
        // cleared before the fragment goes away.
        animateImage.stopAnimation();
        animateImage.setOnAnimationListener(null);

        super.onDestroy();
    }

    private TimerScheduler.TimerListener scanTimerListener = new TimerScheduler.TimerListener() {
        public void onTimer(int id) {
            checkAccessList();
        }
    };
    final TimerScheduler.TimerListener timeoutListener = new TimerScheduler.TimerListener() {
        public void onTimer(int id) {
            // The timeout first stops polling, then records ERR_ACC_EMPTY on the shared status
            // object for the failure page.
            if (isStateActive()) {
                timeoutTimer.cancelAll();

                statusInfo.errorCode = StatusInfo.ERR_ACC_EMPTY;
                showOrHideFragment(AddDevFailedFragment.newInstance(statusInfo), true);
            }
        }
    };
}

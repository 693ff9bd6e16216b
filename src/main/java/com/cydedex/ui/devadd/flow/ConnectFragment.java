/*
 * Waits for a newly paired device to show up on the server while an animation plays. initData
 * starts two timers: pollTask runs queryNewDevice every 3 seconds after a 1-second delay, and
 * timeoutTask fires once after 5 minutes. Each poll fetches the device by physical id and compares
 * channel counts. Once the fetched copy has at least one more channel, both timers stop, the
 * owned-device cache is refreshed, an event with what 8 and the new device is posted, and
 * ResultFragment is shown. If the timeout comes first, the fragment returns RESULT_OK to
 * DescribeFragment, which shows its timeout view.
 */
package com.cydedex.ui.devadd.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.common.IconSets;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.AnimateImage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectFragment extends SwipeBackFragment {
    private DeviceItem device;
    private AnimateImage animImage;

    /**
     * In initData pollTimer is given timeoutTask and timeoutTimer is given pollTask; the success
     * path and onDestroy stop both, while timeoutTask cancels timeoutTimer and with it the
     * repeating poll.
     */
    private TimerScheduler pollTimer;
    private TimerScheduler timeoutTimer;

    private DeviceItem newDevice;
    private final long ANIMATION_DURATION = 750;

    private TimerScheduler.TimerListener pollTask = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int timerId) {
            // 1次/3秒加载一次网络获取device信息
            queryNewDevice();
        }
    };

    /**
     * Packs the device under "device_item", the key that onCreate reads back.
     */
    public static Fragment newInstance(DeviceItem device) {
        ConnectFragment fragment = new ConnectFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so device is already set during the base setup;
        // queryNewDevice later uses its physical_id and channelCount.
        device = (DeviceItem) getSerializableArg("device_item");

        super.onCreate(savedInstanceState);
    }

    private TimerScheduler.TimerListener timeoutTask = new TimerScheduler.TimerListener() {

        @Override
        public void onTimer(int timerId) {
            // When isStateActive reports false, the timeout does nothing: no result is set and no
            // navigation happens.
            if (isStateActive()) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancelAll();
                }
                Intent it = new Intent();
                // An empty intent with RESULT_OK is the timeout signal; DescribeFragment's
                // onActivityResult, under request code 1, switches to its timeout view on it.
                setResultWithIntent(Activity.RESULT_OK, it);
                goBack();
            }
        }
    };


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_device_connect, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.add_product);
        animImage = findView(R.id.piv_content);
        animImage.setImageResources(IconSets.ICON_SET_A);
        animImage.startAnimation(ANIMATION_DURATION);
    }

    @Override
    protected void initData(Bundle bundle) {
        // The first poll comes 1000 ms after setup and then one every 3000 ms; the timeout is 1000
        // * 60 * 5 = 300000 ms, so roughly 100 polls run before it fires.
        timeoutTimer = new TimerScheduler();
        timeoutTimer.scheduleRepeating(pollTask, 1000, 1000 * 3);

        pollTimer = new TimerScheduler();
        pollTimer.scheduleOnce(timeoutTask, 1000 * 60 * 5);
    }


    private void queryNewDevice() {
        DeviceApi.queryDevicesByIds(device.physical_id, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int code, JSONObject result) {
                if(ErrorCodes.isSuccessCode(code)) {
                    try {
                        // Only the first entry of "data" is used; a missing key or an empty array
                        // throws JSONException, which is printed and ignored, so the next poll
                        // tries again.
                        JSONObject jo = result.getJSONArray("data").getJSONObject(0);
                        newDevice = DeviceItem.createFromJson(jo);
                        // Counts channels added since the flow began: 2 before and 3 now gives 1,
                        // which counts as success, while 0 or less keeps polling.
                        int res = newDevice.channelCount() - device.channelCount();
                        if(res >= 1) {
                            if (pollTimer != null) {
                                pollTimer.cancelAll();
                            }
                            if (timeoutTimer != null) {
                                timeoutTimer.cancelAll();
                            }

                            // The old device's passive_device list is emptied before device is
                            // replaced with the fetched copy.
                            if (device.passive_device != null) {
                                device.passive_device.clear();
                            }
                            device = newDevice;

                            // The success path never sets a fragment result, so DescribeFragment
                            // shows its timeout view only when timeoutTask fires.
                            refreshDevicesAndShowResult();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Refreshes the owned-device list through DeviceManager; only the cache callback acts, and
     * onOwnedDevices does nothing.
     */
    private void refreshDevicesAndShowResult() {
        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
            @Override
            public void onOwnedDevices(int result, boolean fromCache, List<DeviceItem> data) {
            }

            @Override
            public void onOwnedDevicesCached(boolean sucesss, List<DeviceItem> data) {
                if(sucesss) {
                    // What 8 is the code AddedDeviceFragment listens for; the event is posted and
                    // the result screen opened only when the cache refresh succeeds.
                    PermissionEventBus.post(new EventMessage(8, newDevice));
                    startFragment(ResultFragment.newInstance());
                }
            }
        });
    }


    /**
     * Stopping both timers here keeps polls and the timeout from firing after destruction;
     * animImage is the view found in initViews.
     */
    @Override
    public void onDestroy() {
        if(pollTimer != null) {
            pollTimer.cancelAll();
        }
        if(timeoutTimer != null) {
            timeoutTimer.cancelAll();
        }
        animImage.stopAnimation();

        super.onDestroy();
    }


}

/*
 * Shows and changes one device's motion tracking switch. The device is looked up in DeviceManager
 * by the id passed in, the switch is set from its motion_trace value, and each user toggle sends
 * the new value as the motion_trace setting, storing it on the device object only after a success
 * code.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 设置移动追踪开关页面
 */
public class MotionTrackingFragment extends SwipeBackFragment {
    /**
     * 移动追踪开关
     */
    private LoadingSwitch loadingSwitch;
    /**
     * 移动追踪父控件
     */
    private TextTextItemView itemView;
    /**
     * 移动追踪开关切换监听
     */
    private MotionSwitchListener listener;
    /**
     * 设备的对象
     */
    private DeviceItem deviceItem;

    /**
     * The id is stored as a Serializable under extra_device_id and read back in onCreate with
     * getStringArg.
     */
    public static MotionTrackingFragment newInstance(String deviceId) {
        MotionTrackingFragment fragment = new MotionTrackingFragment();
        Bundle data = new Bundle();
        data.putSerializable("extra_device_id", deviceId);
        fragment.setArguments(data);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String deviceId = getStringArg("extra_device_id");
        // initViews reads motion_trace from this object, so the id must resolve to a device before
        // the views are built.
        deviceItem = DeviceManager.getInstance().getDevice(deviceId);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_motion_tracking, container, false);
    }

    @Override
    protected void initViews() {
        //标题
        setTitleRes(R.string.txt_setting_item_motion_tracking);
        itemView = (TextTextItemView) findView(R.id.item_motion_tracking);
        //开关
        loadingSwitch = itemView.getLoadingSwitchView();
        listener = new MotionSwitchListener();
        itemView.setOnCheckedChangedListener(listener);
        //状态
        loadingSwitch.setSwitchState(deviceItem.motion_trace == 1 ? 1 : 0);
    }

    @Override
    protected void initData(Bundle savedInstanceBundle) {

    }


    private class MotionSwitchListener implements LoadingSwitch.OnCheckedChangedListener {
        @Override
        public void onCheckedChanged(View view, final int checked) {
            // The switch shows loading until the result arrives; on success loading is cleared and
            // the checked value as sent is written to motion_trace, and on failure cancel is
            // called on the switch instead of clearing loading.
            loadingSwitch.setLoading(true);
            DeviceManager.getInstance().setDeviceSetting(deviceItem, "motion_trace", checked, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int responseResult) {
                    if (ErrorCodes.isSuccessCode(responseResult)) {
                        loadingSwitch.setLoading(false);
                        deviceItem.motion_trace = checked;
                    } else {
                        loadingSwitch.cancel();
                    }
                }
            });
        }
    }
}

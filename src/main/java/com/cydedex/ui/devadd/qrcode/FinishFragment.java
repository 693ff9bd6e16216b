/*
 * Shows the last step of adding a device, and each press of its done button ends by finishing the
 * add-device activity. The status info and an optional finish type come in through the argument
 * bundle, and createContentView reads the type before initViews runs. initViews picks the tip and
 * button text from the status info's free cloud service flag. On click, unless the brand is custom
 * or the type is 6, the activity's timers are stopped and its excluded-devices map is turned into
 * device items for finishWithDevices. A cloud service page may then be opened before the activity
 * finishes.
 */
package com.cydedex.ui.devadd.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Showing finish message
 */
public class FinishFragment extends AddDevBaseFragment implements View.OnClickListener {

    private TextView tipView;
    private LoadingBtn doneButton;
    /**
     * Read from the "finish_type" argument. It is 0 when the fragment was built with newInstance,
     * since getInt falls back to 0 for a missing key.
     */
    private int finishType;
    
    public static FinishFragment newInstance(StatusInfo info) {
        
        Logger.trace();
        
        FinishFragment fragment = new FinishFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        fragment.setArguments(args);

        return fragment;
    }

    public static FinishFragment newInstanceWithType(StatusInfo info, int type) {
        
        Logger.trace();
        
        FinishFragment fragment = new FinishFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        // The int is boxed to an Integer here, and getInt in createContentView still reads it back
        // as an int.
        args.putSerializable("finish_type", type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        
        Bundle args = getArguments();
        finishType = args.getInt("finish_type");
        
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_finish, null);
    }

    @Override
    protected void initViews() {

        setTitleRes(R.string.txt_home_add_device);

        tipView = (TextView)findView(R.id.tv_add_finish_tip);
        doneButton = (LoadingBtn)findView(R.id.btn_done);
        doneButton.setOnClickListener(this);

        // With the free cloud service flag set, the text becomes a next-step tip and "next",
        // matching the click path that opens the cloud service page.
        if (statusInfo.free_cloud_service) {
            tipView.setText(R.string.dev_add_setup_done_tips_next);
            doneButton.setText(R.string.next);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_done: {
                
                // Custom brands skip device collection and the cloud service pages and only finish
                // the activity.
                if (BrandConfig.isCustomBrand()) {
                    finishActivitySafely();
                } else {
                    if (finishType == 6) {
                    } else {
                        AddDeviceActivity activity = (AddDeviceActivity)getActivity();
                        activity.stopTimers();
                        List<DeviceItem> devices = collectDevices();
                        finishWithDevices(devices);
                        // The free cloud service flag takes precedence. When it is set, the
                        // alternate cloud page opens and hasOtherDeviceType is never checked.
                        if (statusInfo.free_cloud_service) {
                            showWaitingDialog();
                        } else if (hasOtherDeviceType()) {
                            showDeviceIds();
                        }
                    }
                    finishActivitySafely();
                }

            } break;
        }
    }

    /**
     * Builds one DeviceItem per entry of the activity's excluded-devices map, passing the key as
     * the first constructor argument and copying type, model and channel count. The list order
     * follows HashMap iteration, so it is not fixed.
     */
    private List<DeviceItem> collectDevices() {
        
        Logger.trace();
        
        AddDeviceActivity activity = (AddDeviceActivity)getActivity();
        HashMap<String, AddDevInfo> excluded = activity.getExcludedDevices();

        DeviceItem item;
        ArrayList<DeviceItem> devices = new ArrayList<>();
        AddDevInfo info;
        for (String key : excluded.keySet()) {
            info = excluded.get(key);
            item = new DeviceItem(key, info.devType);
            item.device_model = info.devModel;
            item.device_channel = info.channel_count;
            devices.add(item);
        }
        return devices;
    }

    /**
     * Returns true as soon as any device has a type other than 30, 15, 16 or 19, and false only
     * when every device is one of those. For example, types 15 and 30 give false, while 15 and 7
     * give true. An empty list also gives true, so showDeviceIds runs and opens nothing because it
     * finds no keys.
     */
    private boolean hasOtherDeviceType() {

        List<DeviceItem> devices = collectDevices();
        if (!TextUtil.isListEmpty(devices)) {
            int type;
            for (DeviceItem device : devices) {
                type = device.type();
                // we skip some device type
                switch (type) {
                    case 30:
                    case 15:
                    case 16:
                    case 19:
                        break;
                    default:{
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    private void showDeviceIds() {

        StringBuilder builder = new StringBuilder();
        AddDeviceActivity activity = (AddDeviceActivity)getActivity();
        HashMap<String, AddDevInfo> excluded = activity.getExcludedDevices();

        // A null map is treated like an empty one, leaving the builder empty.
        if (excluded != null) {
            for (String key : excluded.keySet()) {
                builder.append(key).append("-");
            }
        }
        // Each key gets a "-" appended, so keys A and B build "A-B-" and the trailing dash is cut
        // to "A-B". With no keys, no page is opened.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length()-1);
            BrowserLauncher.openCloudServiceFormatted(getContext(), builder.toString());
        }
    }

    private void showWaitingDialog() {

        BrowserLauncher.openCloudServiceAlt(getContext());
    }
}

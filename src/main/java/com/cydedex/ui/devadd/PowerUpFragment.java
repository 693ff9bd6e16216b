/*
 * Shows power-up instructions matched to the add type and decides the next step when the button is
 * pressed. Wireless adds move on to entering the camera count. Smart kit adds scan with
 * DeviceBindManager, then go to device selection or to the failure page. Accessory adds only get a
 * title here, and the button does nothing for them.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class PowerUpFragment extends AddDevBaseFragment {
    /** Device scanner **/
    private DeviceBindManager deviceScanner = null;

    private View powerButton;
    private TextView contentText;
    private ImageView imageView;

    /** New instance */
    public static PowerUpFragment newInstance(StatusInfo info)
    {
        Logger.trace();

        PowerUpFragment fragment = new PowerUpFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    /** Create content view */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_power_up, null);
    }

    /** Init view */
    @Override
    protected void initViews() {
        // Init field values
        powerButton = findView(R.id.btn_submit);
        contentText = (TextView) findView(R.id.tv_content);
        imageView = (ImageView) findView(R.id.iv_power_up);

        // The checks run in this order, so a status that reports both wireless and smart kit gets
        // the wireless title, image and text. Accessory changes only the title.
        if (statusInfo.isWireless()) {
            setTitleRes(R.string.title_adddev_add_wireless);
            imageView.setImageResource(R.drawable.adddev_wireless_power);
            contentText.setText(R.string.txt_adddev_wireless_power_up);
        } else if (statusInfo.isSmartKit()) {
            setTitleRes(R.string.title_adddev_add_smart_kit);
            imageView.setImageResource(R.drawable.adddev_smart_kit_power);
            contentText.setText(R.string.txt_adddev_smart_kit_power_up);
        } else if (statusInfo.isAccessory()) {
            setTitleRes(R.string.title_adddev_add_accessory);
        }

        // Power button
        powerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (statusInfo.isWireless()) // Waiting user to input IPC count for wireless devices
                {
                    AddDevBaseFragment fragment = AddIpcCountFragment.newInstance(statusInfo);
                    showOrHideFragment(fragment, true);
                } else if (statusInfo.isSmartKit()) {
                    startScan();
                }
            }
        });
    }

    /** Init data */
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /** Start scan */
    private void startScan() {
        deviceScanner = new DeviceBindManager();

        // The button stays disabled after the scan, so a second scan cannot be started from it.
        // The loading dialog is closed only when the result arrives while the fragment is active.
        powerButton.setEnabled(false);
        final Dialog loadingDialog = DialogUtils.showLoadingDialog(activity);

        final DeviceBindManager.DeviceListListener listener = new DeviceBindManager.DeviceListListener() {
            @Override
            public void onDevicesResult(List<AddDevInfo> devList) {
                if (isStateActive() == false) {
                    return;
                }

                loadingDialog.dismiss();

                // A null or empty list sets ERR_DEV_EMPTY on the shared status object and shows
                // the failure page.
                if (TextUtil.isListEmpty(devList)) // No suppported device found
                {
                    statusInfo.errorCode = StatusInfo.ERR_DEV_EMPTY;
                    AddDevBaseFragment nextFragment = AddDevFailedFragment.newInstance(statusInfo);
                    showOrHideFragment(nextFragment, true);
                } else // Open select device page
                {
                    // The cast requires the scanner to deliver an ArrayList; any other List type
                    // throws ClassCastException here.
                    ArrayList<AddDevInfo> arrayList = (ArrayList<AddDevInfo>) devList;
                    AddDevBaseFragment nextFragment = SelectDeviceFragment.newInstance(statusInfo, arrayList);
                    showOrHideFragment(nextFragment, true);
                }
            }
        };

        deviceScanner.queryDevicesLite(listener);
    }
}

/*
 * Shows the prompt for a device without cloud service: a description chosen by the device's free
 * period, a promotional paragraph, and a subscribe button. The device comes from the "device_item"
 * argument that newInstance sets and createContentView reads; createContentView must run before
 * initViews, which uses that device and the views. initViews takes the free period from the shared
 * CloudDeviceCache. If the cache holds no list yet, it queries first, fills the cache and then
 * updates the description. The button opens a page for the device's physical id only when the
 * device is owned; otherwise it shows a permission toast.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.CloudRequest;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.CloudDeviceCache;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.List;

public class CloudLeadOpenFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextView descriptionText;
    private TextView linkText;
    private LoadingBtn subscribeButton;

    private DeviceItem deviceItem;
    /**
     * Free period value from CloudDeviceCache. Only 0 and 1 change the description text.
     */
    private int cloudStatus;
    private List<CloudDeviceItem> cloudDevices;

    public static CloudLeadOpenFragment newInstance(DeviceItem deviceItem) {
        CloudLeadOpenFragment leadOpenFragment = new CloudLeadOpenFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        leadOpenFragment.setArguments(bundle);
        return leadOpenFragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        View root = inflater.inflate(R.layout.fragment_lead_open_cloud, null);
        descriptionText = (TextView) root.findViewById(R.id.mTv_des);
        linkText = (TextView) root.findViewById(R.id.mTv_http);
        subscribeButton = (LoadingBtn) root.findViewById(R.id.mBt_submit);
        return root;
    }

    @Override
    protected void initViews() {
        cloudDevices = CloudDeviceCache.getInstance().getCloudDevices();
        subscribeButton.setOnClickListener(this);
        // With no cached cloud list yet, fetchCloudDevices fetches one and fills the cache. Otherwise
        // the free period is read from the cache right away.
        if (CloudDeviceCache.getInstance().getCloudDevices() == null)
            fetchCloudDevices();
        else {
            // The cache already has a list, so the description is set at once without a network
            // round trip.
            cloudStatus = CloudDeviceCache.getInstance().getFreePeriod(deviceItem);
            updateDescription(cloudStatus);
        }

        // Non-owned devices get a greyed-out look, but the listener set above stays attached, so a
        // tap shows the permission toast instead of opening the page.
        if (!deviceItem.isOwned()) {
            subscribeButton.setBackgroundResource(R.drawable.adddev_btn_disable);
            subscribeButton.setTextColor(getResources().getColor(R.color.text_color_gray));
        }

        String content = "This device is not subscribed to the Cloud Service.\nStart now to experience smart cloud " +
                "recordings, Flashback, and more.\n*No credit card required. ";
        // A "zh" language code switches the default English paragraph to the Chinese one.
        if (CydedexApp.getLanguageCode() == "zh") {
            content = "该设备未开通云服务。点击试用开始体验智能云存储、快速回放及" +
                    "更多云服务功能。\n*无需提供信用卡";

        }

        // The brand check comes after the language check, so for this brand its English paragraph
        // wins in every language and the button gets the subscribe label.
        if (BrandConfig.isCloudPlanBrand()) {
            content = "With a Northgate Cloud Plan, get continuous\n" +
                    " cloud recording and access your footage from\n" +
                    " anywhere. Learn more.";
            subscribeButton.setText(getResources().getString(R.string.go_to_subscribe));
        }
        linkText.setText(content);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        if (deviceItem.isOwned()) {
            BrowserLauncher.openFormattedPage(activity, deviceItem.physical_id);
        } else {
            Toast.makeText(getContext(), R.string.txt_cloud_lead_open_permission, Toast.LENGTH_SHORT).show();
        }

    }

    private void fetchCloudDevices() {
        // A null result or an empty list leaves both the cache and the description unchanged. Only
        // a non-empty list is stored and then used to compute the free period.
        CloudRequest.queryCloudDevices(null, new CloudRequest.CloudDeviceCallback() {
            @Override
            public void onResult(int result, List<CloudDeviceItem> cloudItem, final String desc) {
                if (cloudItem != null && cloudItem.size() > 0) {
                    CloudDeviceCache.getInstance().setCloudDevices(cloudItem);
                    cloudStatus = CloudDeviceCache.getInstance().getFreePeriod(deviceItem);
                    updateDescription(cloudStatus);
                }
            }
        });
    }

    /**
     * A status other than 0 or 1 leaves whatever text the layout already has.
     */
    private void updateDescription(int status) {
        if (status == 0) {
            descriptionText.setText(R.string.txt_cloud_lead_open_content_4);
        } else if (status == 1) {
            descriptionText.setText(R.string.txt_cloud_lead_open_content_3);
        }

    }

}

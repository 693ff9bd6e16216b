/*
 * Shows the failure page after Wi-Fi setup gives up, with a cancel button that leaves the add flow
 * and a support button that opens help. The failure detail block is made visible only when
 * statusInfo.errorCode is ERR_WIFI_FAIL, which WifiConnectFragment sets after its second failed
 * attempt. One listener handles both buttons by view id.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.BrowserLauncher;

@SuppressLint("ValidFragment")
public class WifiConnectFailedFragment extends AddDevBaseFragment {

    protected TextView cancelButton;
    protected TextView supportButton;
    protected View failedContent;

    public static WifiConnectFailedFragment newInstance(StatusInfo statusInfo) {
        Logger.logEntry();

        WifiConnectFailedFragment fragment = new WifiConnectFailedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_failed, null);
    }

    @Override
    protected void initViews() {
        if (statusInfo.isWireless()) {
            setTitleRes(R.string.title_adddev_add_wireless);

        } else if (statusInfo.isSmartKit()) {
            setTitleRes(R.string.title_adddev_add_smart_kit);

        } else if (statusInfo.isAccessory()) {
            setTitleRes(R.string.title_adddev_add_accessory);
        }

        failedContent = findView(R.id.ll_failed_content);
        cancelButton = (TextView) findView(R.id.btn_cancel);
        supportButton = (TextView) findView(R.id.btn_support);

        cancelButton.setOnClickListener(clickListener);
        supportButton.setOnClickListener(clickListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Any other error code leaves ll_failed_content at the visibility set in the layout.
        if (statusInfo.errorCode == StatusInfo.ERR_WIFI_FAIL) {
            failedContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by both buttons; the switch on view id picks the action.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancel stays in the activity and calls exitFlow.
                exitFlow();
                break;

            case R.id.btn_support:
                // The brand setting picks live chat or the help and support page; either way the
                // activity is then finished, so the user does not come back to this page.
                if(BrandConfig.isLiveChatEnabled()) {
                    BrowserLauncher.openLiveChat(activity);
                } else {
                    BrowserLauncher.openHelpAndSupport(activity);
                }
                finishActivity();
                break;
            }
        }
    };

}

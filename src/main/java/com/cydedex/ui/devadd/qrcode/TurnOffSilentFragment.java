/*
 * Shows the silent-mode step and moves on to the Wi-Fi SSID screen with the same statusInfo when
 * next is pressed. It is reached from add mode 1 or the scan screen's tip link. The step only
 * advances while the phone is connected to Wi-Fi; otherwise an alert asks the user to connect.
 */
package com.cydedex.ui.devadd.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;

public class TurnOffSilentFragment extends AddDevBaseFragment implements View.OnClickListener {

    private View nextButton;

    public static TurnOffSilentFragment newInstance(StatusInfo statusInfo) {
        TurnOffSilentFragment fragment = new TurnOffSilentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_turn_off_silent, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);
        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next) {
            // Proceeding needs an active Wi-Fi connection; otherwise only an alert is shown and
            // the screen stays.
            if (TextUtil.isWifiConnected(activity)) {
                showOrHideFragment(QrWifiSsidFragment.newInstance(statusInfo), true);
            } else {
                DialogUtils.showResAlert(activity, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            }
        }
    }
}

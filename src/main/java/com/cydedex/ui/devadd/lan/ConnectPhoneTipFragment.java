/*
 * Shows a tip screen in the LAN add-device flow. Its single next button moves on to the device
 * search only while the phone reports a Wi-Fi connection; otherwise it shows an alert asking the
 * user to connect to a wireless network. The status info given to newInstance is stored in the
 * arguments under "status_info", and statusInfo is passed on unchanged to the search step.
 */
package com.cydedex.ui.devadd.lan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.devadd.AddDevBaseFragment;

public class ConnectPhoneTipFragment extends AddDevBaseFragment implements OnClickListener {

    private View nextButton;

    /**
     * Passes the status info through the arguments bundle rather than a constructor, so it
     * survives when the framework recreates the fragment.
     */
    public static ConnectPhoneTipFragment newInstance(StatusInfo statusInfo) {
        ConnectPhoneTipFragment fragment = new ConnectPhoneTipFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup group) {
        return inflater.inflate(R.layout.devadd_lan_connect_phone_tip, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);
        
        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_next:
            // Wi-Fi is checked on every tap, so a user who connects after this screen opens can go
            // on without reopening it.
            if (TextUtil.isWifiConnected(activity)) {
                goToNextStep();
            } else {
                DialogUtils.showResAlert(activity, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            }
            break;
        }
    }

    private void goToNextStep() {
        showOrHideFragment(SearchDevicesFragment.newInstance(statusInfo), true);
    }
}

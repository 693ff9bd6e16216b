/*
 * First screen of the QR add path. It warns when Wi-Fi is off, starts a LAN device search, and on
 * next requests camera permission before moving to the scan or silent-mode step chosen by brand
 * flavour. If the search returns devices while the fragment is active, the flow goes instead to
 * AddIpcListFragment with a wireless StatusInfo. Both onClick and onRequestPermissionsResult end
 * in goToNextStep, so either an existing grant or a newly given one advances the flow.
 */
package com.cydedex.ui.devadd.qrcode;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddIpcListFragment;

import java.util.ArrayList;
import java.util.List;

public class PowerUpFragment extends AddDevBaseFragment implements View.OnClickListener {

    private View nextView;
    private LinearLayout footerLayout;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_power_up, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);
        nextView = findView(R.id.tv_next);
        nextView.setOnClickListener(this);

        Dialog dialogLoading = DialogUtils.showLoadingDialog(activity);
        searchDevices();
        dialogLoading.dismiss();

        // The footer is visible for the epsilon, beta and gamma flavours and INVISIBLE otherwise,
        // which keeps its space in the layout.
        footerLayout = findView(R.id.container_adddev_footer);
        if (BrandConfig.isFlavorEpsilon()) {
            footerLayout.setVisibility(View.VISIBLE);
        }else if (BrandConfig.isFlavorBeta() || BrandConfig.isFlavorGamma() || BrandConfig.isFlavorEpsilon()) {
            footerLayout.setVisibility(View.VISIBLE);
        }else {
            footerLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from system settings with Wi-Fi still off shows
        // the warning again.
        if (!TextUtil.isWifiEnabled(getContext())) {
            ResourceHelper.showCenteredToastRes(R.string.wifi_not_connect);
        }
    }

    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next) {
            // A Wi-Fi connection is required before the camera check; request code 1 ties the
            // permission answer back to onRequestPermissionsResult.
            if (TextUtil.isWifiConnected(activity)) {
                if (!PermissionUtils.hasCameraPermission(activity)) {
                    PermissionUtils.requestFragmentCameraPermission(this, 1);
                } else {
                    goToNextStep();
                }
            } else {
                DialogUtils.showResAlert(activity, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            }
        }
    }

    protected DeviceBindManager deviceSearcher = null;
    private void searchDevices() {
        // A new searcher is created on each call, replacing any earlier one held in the field.
        deviceSearcher = new DeviceBindManager();
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        deviceSearcher.queryDevicesBasic(new DeviceBindManager.DeviceListListener() {
            @Override
            public void onDevicesResult(List<AddDevInfo> list) {
                if (isStateActive()) {
                    dialog.dismiss();
                    // Devices found on the LAN are passed on as wireless adds on the new platform.
                    StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
                    statusInfo.is_new_platform_dev = true;
                    // An empty or null list leaves the user on this screen to continue by tapping
                    // next.
                    if (!TextUtil.isListEmpty(list)) {
                        startFragment(AddIpcListFragment.newInstanceWithLanSearch(statusInfo, (ArrayList<AddDevInfo>) list, true));
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Any single denial blocks advancing, and so does an empty grantResults array, as
            // when the request is interrupted.
            boolean isPermitted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isPermitted = false;
                }
            }
            if (isPermitted) {
                goToNextStep();
            }
        }
    }

    private void goToNextStep(){
        // Beta, zeta, gamma and epsilon go straight to the QR scanner; other flavours first show
        // the silent-mode screen with add_mode 1, is_support_5G 0 and an empty product URL preset.
        if (BrandConfig.isFlavorBeta() || BrandConfig.isFlavorZeta() || BrandConfig.isFlavorGamma()) {
            StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_QRCODE);
            showOrHideFragment(QrScanFragment.newInstance(statusInfo), true);
        } else if (BrandConfig.isFlavorEpsilon()) {
            StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_QRCODE);
            showOrHideFragment(QrScanFragment.newInstance(statusInfo), true);
        } else {
            StatusInfo statusInfo = new StatusInfo(StatusInfo.ADD_TYPE_QRCODE);
            statusInfo.add_mode = 1;
            statusInfo.is_support_5G = 0;
            statusInfo.product_url = "";
            showOrHideFragment(TurnOffSilentFragment.newInstance(statusInfo), true);
        }
    }
}

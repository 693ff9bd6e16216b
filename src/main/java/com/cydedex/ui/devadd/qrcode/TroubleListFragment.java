/*
 * Shows a list of troubleshooting items for adding a device, of which only the scan-bar-code item
 * is wired to an action. Tapping it opens ScanBarcodeFragment with the same status info, which
 * arrives in the argument bundle under the same key the other add-device fragments use.
 */
package com.cydedex.ui.devadd.qrcode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.ui.devadd.AddDevBaseFragment;

/**
 * Trouble list fragment
 */
public class TroubleListFragment extends AddDevBaseFragment implements View.OnClickListener {

    private View scanButton;

    public static TroubleListFragment newInstance(StatusInfo info) {

        TroubleListFragment fragment = new TroubleListFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_find_trouble_list, null);
    }

    @Override
    protected void initViews() {

        setTitleRes(R.string.txt_home_add_device);

        scanButton = findView(R.id.item_scan_bar_code);
        scanButton.setOnClickListener(this);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.item_scan_bar_code:{

                openScanner();

            } break;
        }
    }

    private void openScanner() {

        // Passes the status info on unchanged, with the same true flag the other add-device
        // screens pass when moving to their next fragment.
        showOrHideFragment(ScanBarcodeFragment.newInstance(statusInfo), true);
    }
}

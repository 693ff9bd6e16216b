/*
 * Lets the user choose how many devices to add through the selected repeater, kept between 1 and
 * 255, then reports that count to the server before the search starts. The minus and plus buttons
 * edit count and its label; submit copies count into statusInfo.totalDeviceCount and calls
 * submitCount. submitCount reads the first entry of statusInfo.repeaterList, records whether it is
 * a new-platform device and how many passive devices it already has, and sends the count with a
 * loading dialog shown. A success reply opens RepeaterSearchFragment; a failure shows a toast and
 * stays on this page.
 */
package com.cydedex.ui.devadd.repeater;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class RepeaterCountFragment extends AddDevBaseFragment
{
    public static RepeaterCountFragment newInstance(StatusInfo info)
    {
        Logger.trace();

        RepeaterCountFragment f = new RepeaterCountFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        f.setArguments(bundle);
        return f;
    }

    protected View                          submitButton;
    protected View                          minusButton;
    protected View                          plusButton;
    protected TextView                      countText;
    /**
     * Starts at 1; the click handler keeps it within 1..255.
     */
    private int                             count = 1;
    private Dialog                          progressDialog;

    /**
     * Listener for view clicking.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            switch(v.getId()) {
            case R.id.btn_submit:
                // Must be set before submitCount, which sends statusInfo.totalDeviceCount to the
                // server.
                statusInfo.totalDeviceCount = count;
                submitCount();
                break;
            case R.id.iv_minus:
                // Lower bound 1 and upper bound 255 (below) are checked before changing count, so
                // the label never shows a value outside that range.
                if(1 < count) {
                    count--;
                    countText.setText("" + count);
                }
                break;
            case R.id.iv_plus:
                if(count < 255) {
                    count++;
                    countText.setText("" + count);
                }
                break;
            }
        }
    };

    /**
     * Create the content view of this page.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    @Override
    protected void initViews()
    {
        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countText = (TextView) findView(R.id.tv_count);
        countText.setText("" + count);

        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    @Override
    protected void initData(Bundle saveInstanceState)
    {
    }

    private void submitCount()
    {
        // Kept in progressDialog so dismissProgress can close it when the reply arrives.
        progressDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), false);
        // Only the first entry is used; RepeaterListFragment replaces the list with just the
        // tapped device before this page is reached.
        DeviceItem device = statusInfo.repeaterList.get(0);
        statusInfo.is_new_platform_dev = device.isNewPlatformDevice();
        // Records how many passive devices the repeater already has, so later pages count only new
        // ones, e.g. 3 existing and a later channel count of 5 gives 2 found.
        statusInfo.oldDeviceChannel = (device.passive_device != null ? device.passive_device.size() : 0);

        DeviceApi.queryDeviceCountInfo(statusInfo.is_new_platform_dev, statusInfo.totalDeviceCount, device.physical_id, new HttpCallbacks.ModelListWithStringCallback<JsonItem>() {
            @Override
            public void onResult(int resultCode, List<JsonItem> data, String param)
            {
                // Closed before either outcome, so a failed request leaves the page usable for
                // another submit.
                dismissProgress();
                if(ErrorCodes.isSuccessCode(resultCode))
                    showOrHideFragment(RepeaterSearchFragment.newInstance(statusInfo), true);
                else
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
            }
        });
    }

    /**
     * Clears the reference after dismissing, so a second call does nothing.
     */
    private void dismissProgress()
    {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

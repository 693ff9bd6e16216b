/*
 * Shows a repeater device's MAC and IP addresses and offers two actions: opening the list of
 * devices connected to it, and rebooting it. The device arrives as a serialized argument that
 * newInstance stores and onCreate reads, so initViews depends on onCreate having run first. A
 * reboot click shows a loading dialog, builds a DeviceAccSetEngine for the device's physical id
 * and sends the request. The reply reaches rebootListener, which closes the dialog and then either
 * reports failure or shows a hint whose OK button closes the activity. onDestroyView releases the
 * engine and the dialog.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class RepeaterFragment extends SwipeBackFragment implements View.OnClickListener {
    /**
     * Read from the "device_item" argument in onCreate; null before that.
     */
    private DeviceItem deviceItem;
    private TextTextItemView macAddressItem;
    private TextTextItemView ipAddressItem;
    private View connectedDevicesView;
    private View rebootButton;
    /**
     * Set when a reboot starts and cleared by the reply handler or by onDestroyView.
     */
    private Dialog loadingDialog = null;
    /**
     * A new engine is created for each reboot click; onDestroyView destroys whichever one the
     * field holds last.
     */
    private DeviceAccSetEngine accSetEngine = null;

    final DeviceAccSetEngine.OperateCallback rebootListener = new DeviceAccSetEngine.OperateCallback() {
        @Override
        public void onOperateResult(int type, boolean success, String reason) {
            // Replies can arrive after the fragment stops being active; returning early keeps the
            // handler away from dialogs and the activity.
            if (!isStateActive())
                return;

            // 23 is the reply to the reboot request
            if (type == 23) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    // Nulling the field means onDestroyView will not try to dismiss the same
                    // dialog again.
                    loadingDialog = null;
                }

                if (success) {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                    // Success needs the user to acknowledge the hint, and pressing OK finishes the
                    // hosting activity, leaving this screen.
                    DialogUtils.showResAlertWithListener(activity, R.string.dlg_txt_repeater_reboot_hint, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        }
    };

    public static RepeaterFragment newInstance(DeviceItem item) {
        RepeaterFragment fragment = new RepeaterFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        deviceItem = (DeviceItem)getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_repeater, null);
    }

    @Override
    protected void initData(Bundle bundle) {
        setTitleRes(R.string.txt_setting_item_repeater);
    }

    @Override
    protected void initViews() {
        macAddressItem = (TextTextItemView)findView(R.id.tv_repeater_mac_address);
        ipAddressItem = (TextTextItemView)findView(R.id.tv_repeater_ip_address);
        connectedDevicesView = findView(R.id.rl_connected_devices);
        rebootButton = findView(R.id.btn_reboot_repeater);

        // TextUtils.isEmpty treats null as empty, so a missing MAC or IP leaves the layout's own
        // text in place.
        if (!TextUtils.isEmpty(deviceItem.device_mac)) {
            macAddressItem.setValueText(deviceItem.device_mac);
        }
        if (!TextUtils.isEmpty(deviceItem.upnp_ip)) {
            ipAddressItem.setValueText(deviceItem.upnp_ip);
        }
        connectedDevicesView.setOnClickListener(this);
        rebootButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_connected_devices:
                startFragment(ConnectedDevicesFragment.newInstance(deviceItem));
                break;
            case R.id.btn_reboot_repeater:
                // The dialog is shown before the request goes out, so the reply handler always
                // finds something to dismiss.
                loadingDialog = DialogUtils.showLoadingDialogRes(activity, R.string.txt_wait_loading);
                accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
                accSetEngine.setCallback(rebootListener);
                // The answer comes back through rebootListener with type 23.
                accSetEngine.sendOpTypeChannel(2, 0);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Both the engine and the dialog go away with the view, and both fields are nulled.
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroyView();
    }
}

/*
 * Starts enrolling a new fingerprint on a smart lock through a DeviceAccSetEngine bound to the
 * device's hub. The start button sends an op_type 4 request naming the lock by physical_id and
 * shows a loading dialog. The engine reports back through onOperateResult, where packet type 31
 * closes the dialog. On success with op_type 4, it also opens FingerPrintScanFragment with the
 * same device. The engine is created in onCreate and released in onDestroy.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintAddFragment extends SwipeBackFragment implements View.OnClickListener, DeviceAccSetEngine.OperateCallback {

    private DeviceItem deviceItem;
    private DeviceAccSetEngine accEngine;
    private View startButton;
    private Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        // The engine is keyed by the hub's id, while the lock itself is named in each request's
        // passive_id.
        accEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accEngine.setCallback(this);
    }

    @Override
    public void onDestroy() {
        accEngine.destroy();
        accEngine = null;
        super.onDestroy();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_add_start, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_smartlock_finger_print_add);

        startButton = findView(R.id.btn_add_new_fingerprint_start);
        startButton.setOnClickListener(this);

    }

    @Override
    protected void initData(Bundle savedBundle) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_add_new_fingerprint_start:
            // A JSONException is only printed, and the request is still sent with whatever fields
            // were set before it.
            final JSONObject json = new JSONObject();
            try {
                json.put("op_type", 4);
                JSONObject obj = new JSONObject();
                obj.put("passive_id", deviceItem.physical_id);
                json.put("request_data", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request is sent before the loading dialog is shown. Its reply arrives in
            // onOperateResult.
            accEngine.setCommonDevice(json.toString());
            loadingDialog = DialogUtils.showLoadingDialog(activity);
            break;
        default:
            break;
        }

    }

    @Override
    public void onOperateResult(int nPacketType, boolean bResult, String json) {
        switch (nPacketType) {
        // Only packet type 31 is handled here; any other type leaves the loading dialog showing.
        case 31:
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // On failure the json string itself becomes the toast text. On success with an op_type
            // other than 4, the dialog is closed and nothing else happens.
            if (bResult) {
                int op_type = JsonUtils.getJsonInt(json, "op_type");
                if (op_type == 4) {
                    openScanFragment();
                }
            } else {
                ResourceHelper.showShortToast(json);
            }
            break;

        default:
            break;
        }
    }

    private void openScanFragment() {
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        startFragmentClassWithArgs(FingerPrintScanFragment.class, args);
    }
}

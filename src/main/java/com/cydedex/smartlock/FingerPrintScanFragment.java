/*
 * Waits for a new fingerprint to be enrolled on a smart lock by polling the hub through
 * DeviceAccSetEngine. initData schedules handler message 1 after 3000 ms. The handler calls
 * queryAddStatus, which sends an op_type 3 query. onOperateResult either opens the naming screen,
 * schedules the next poll, or switches the screen to a failed state. The single button sends
 * op_type 4 (retry) or op_type 5 (cancel), and their replies resume polling or close the activity.
 * onDestroy clears pending messages before releasing the engine.
 */
package com.cydedex.smartlock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintScanFragment extends SwipeBackFragment implements View.OnClickListener, DeviceAccSetEngine.OperateCallback {

    private DeviceAccSetEngine accSetEngine;
    private DeviceItem deviceItem;
    private LoadingBtn addCancelButton;
    private TextView tipView;
    /**
     * Decides what the one button does: false cancels and true retries. Only showAddingState and
     * showAddFailed change it, and they also set the matching button label.
     */
    private boolean addFailed = false;

    /**
     * Acts on message 1 only, sending one status query per delivery. The next delivery is
     * scheduled only from onOperateResult, so polling continues only while replies ask for it.
     */
    private Handler handler = new Handler() {

        /**
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {
                queryAddStatus();
            }
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        // The engine is bound to the hub; the lock itself is named in every request as passive_id.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setCallback(this);
    }

    @Override
    public void onDestroy() {
        // Pending polls are removed before the engine is nulled. A message delivered afterwards
        // would call queryAddStatus on a null accSetEngine.
        handler.removeCallbacksAndMessages(null);
        accSetEngine.destroy();
        accSetEngine = null;
        super.onDestroy();
    }

    /**
     * @see com.cydedex.library.base.SwipeBackFragment#createContentView(android.view.LayoutInflater,
     *      android.view.ViewGroup)
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_add_wait, null);
    }

    /**
     * @see com.cydedex.library.base.SwipeBackFragment#initViews()
     */
    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_smartlock_finger_print_add);
        tipView = (TextView) findView(R.id.tv_add_tip);
        addCancelButton = (LoadingBtn) findView(R.id.btn_add_new_fingerprint_cancel);
        addCancelButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The first status poll runs 3 seconds after data setup.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * query the fingerprint adding status
     */
    private void queryAddStatus() {
        // Builds {"op_type":3,"request_data":{"passive_id":<lock physical_id>}}. restartAdding and
        // cancelAdding build the same shape with op_type 4 and 5.
        JSONObject operate_json = new JSONObject();
        try {
            operate_json.put("op_type", 3);
            JSONObject request_data = new JSONObject();
            request_data.put("passive_id", deviceItem.physical_id);
            operate_json.put("request_data", request_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The status query goes through getCommonDevice, while the restart and cancel requests go
        // through setCommonDevice.
        accSetEngine.getCommonDevice(operate_json.toString());
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_add_new_fingerprint_cancel: {
            if (addFailed) {
                restartAdding();
            } else {
                cancelAdding();
            }
        }
            break;

        default:
            break;
        }
    }

    private void restartAdding() {
        JSONObject operate_json = new JSONObject();
        try {
            operate_json.put("op_type", 4);
            JSONObject request_data = new JSONObject();
            request_data.put("passive_id", deviceItem.physical_id);
            operate_json.put("request_data", request_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonDevice(operate_json.toString());
    }

    private void cancelAdding() {
        JSONObject operate_json = new JSONObject();
        try {
            operate_json.put("op_type", 5);
            JSONObject request_data = new JSONObject();
            request_data.put("passive_id", deviceItem.physical_id);
            operate_json.put("request_data", request_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonDevice(operate_json.toString());
    }

    /**
     * go to the finger print name setting fragment
     */
    private void navigateToNaming(String finger_device_id) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putString("extra_finger_id", finger_device_id);
        startFragmentClassWithArgs(FingerPrintNameFragment.class, bundle);
    }

    private void showAddingState() {
        addFailed = false;
        tipView.setText(R.string.txt_smartlock_finger_print_add_new_add_tip);
        addCancelButton.setText(R.string.cancel);
    }

    private void showAddFailed() {
        addFailed = true;
        tipView.setText(R.string.txt_smartlock_finger_print_add_failed);
        addCancelButton.setText(R.string.retry);
    }

    /**
     * @see com.cydedex.engine.DeviceAccSetEngine.OperateCallback#onOperateResult(int,
     *      boolean, java.lang.String)
     */
    @Override
    public void onOperateResult(int method, boolean isSuccess, String result) {
        switch (method) {
        // Handles replies to the restart and cancel requests, telling them apart by the op_type
        // echoed in the result.
        case 31: {
            if (isSuccess) {
                int op_type = JsonUtils.getJsonInt(result, "op_type");
                if (5 == op_type) { // cancel adding
                    // Event 411 is posted before the activity closes so listeners can react to the
                    // cancelled enrollment.
                    PermissionEventBus.post(new EventMessage(411));
                    finishActivity();
                } else if (4 == op_type) { // start to add
                    showAddingState();
                    // Polling stopped when the failure was shown; a successful restart starts it
                    // again.
                    handler.sendEmptyMessageDelayed(1, 3000);
                }
            } else {
                // On failure the raw result string is shown as the toast text.
                ResourceHelper.showShortToast(result);
            }
        }
            break;

        case 32: {
            if (isSuccess) {
                int op_type = JsonUtils.getJsonInt(result, "op_type");
                if (3 == op_type) {
                    String result_data = JsonUtils.getJsonString(result, "result_data");
                    // An empty result_data counts as no status yet, so another poll is scheduled.
                    if (!TextUtils.isEmpty(result_data)) {
                        int cur_fingerprint_status = JsonUtils
                                .getJsonInt(result_data, "cur_fingerprint_status");
                        // Status 1 posts 411 and opens naming with the reply's finger_id, and
                        // status 2 polls again. Any other value stops polling and leaves the
                        // screen unchanged.
                        if (1 == cur_fingerprint_status) {
                            PermissionEventBus.post(new EventMessage(411));
                            String finger_device_id = JsonUtils.getJsonString(result_data, "finger_id");
                            navigateToNaming(finger_device_id);
                        } else if (2 == cur_fingerprint_status) {
                            handler.sendEmptyMessageDelayed(1, 3000);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(1, 3000);
                    }
                }
            } else {
                // A failed status reply stops polling and turns the button into retry.
                showAddFailed();
            }
        }
            break;

        default:
            break;
        }
    }
}

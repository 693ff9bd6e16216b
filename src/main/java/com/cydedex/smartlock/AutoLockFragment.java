/*
 * Shows and changes a smart lock's auto-lock setting for the device passed in the "device_item"
 * argument. initViews sets the switch from auto_lock and shows the duration row only when
 * auto_lock is above zero. Flipping the switch calls setAutoLock, which sends the new value and,
 * on success, stores it on deviceItem and posts event 415 carrying the device. Tapping the
 * duration row opens AutoLockFragment2 in a StandardActivity with the same device. A 415 event
 * received later replaces deviceItem and refreshes the duration text.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoLockFragment extends SwipeBackFragment implements View.OnClickListener {

    private DeviceItem deviceItem;
    Dialog loadingDialog = null;

    private TextTextItemView lockSwitchItem;
    private TextTextItemView lockDurationItem;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting_autolock, container, false);
    }

    @Override
    protected void initData(Bundle savedBundle) {

        setTitleText("Auto Locking");
    }

    @Override
    protected void initViews() {

        lockSwitchItem = (TextTextItemView) findView(R.id.item_auto_lock);
        lockDurationItem = (TextTextItemView) findView(R.id.item_auto_lockafter);
        lockDurationItem.setOnClickListener(this);

        int autoLock = deviceItem.auto_lock;
        lockSwitchItem.getLoadingSwitchView().setState(autoLock);

        lockDurationItem.setVisibility(deviceItem.auto_lock > 0 ? View.VISIBLE : View.GONE);

        // A stored duration of 0 is replaced by 20 on the shared deviceItem itself. The row then
        // reads "20 seconds", and onClick passes that same object, now holding 20, to the next
        // screen.
        if (deviceItem.lock_duration == 0) {
            deviceItem.lock_duration = 20;
        }
        lockDurationItem.setValueText(deviceItem.lock_duration + " seconds");
        lockSwitchItem.getLoadingSwitchView().setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

            @Override
            public void onCheckedChanged(View v, int checked) {
                setAutoLock(checked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, StandardActivity.class);
        switch (v.getId()) {
        case R.id.item_auto_lockafter:

            intent.putExtra("extra_fragment", AutoLockFragment2.class);
            intent.putExtra("device_item", deviceItem);
            activity.startActivity(intent);
            break;

        default:
            break;
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        // The event's obj replaces deviceItem as a whole, so auto_lock and every other field now
        // come from it. Only the duration text is redrawn; the switch and the row's visibility
        // stay as they were.
        if (msg.what == 415) {
            deviceItem = (DeviceItem) msg.obj;
            lockDurationItem.setValueText(deviceItem.lock_duration + " seconds");
            Logger.debug("dev", "------autolock-----" + deviceItem.lock_duration);
        }

    }

    private void setAutoLock(int autoLockState) {
        final int autoLock = autoLockState;
        // The body is a one-element JSON array holding the device's physical_id and the new
        // auto_lock value. A JSONException is only printed.
        final JSONArray array = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put("physical_id", deviceItem.physical_id);
            obj.put("auto_lock", autoLock);
            array.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The loading dialog appears only when queryDevicesOfHub returns true and no dialog exists
        // yet. The request call is made first, then the dialog is shown.
        if (DeviceApi.queryDevicesOfHub(deviceItem,array.toString(), new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int resultCode, JSONObject response) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // On a non-success code nothing changes here: deviceItem keeps its old auto_lock
                // and no event is posted.
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    lockDurationItem.setVisibility(autoLock > 0 ? View.VISIBLE : View.GONE);
                    deviceItem.auto_lock = autoLock;
                    EventMessage msg = new EventMessage();
                    msg.what = 415;
                    msg.obj = deviceItem;
                    PermissionEventBus.post(msg);
                }
            }
        }) && loadingDialog == null) {
            loadingDialog = DialogUtils.showLoadingDialog(getContext());
        }
    }

}

/*
 * Lets the user name a fingerprint, identified by the "extra_finger_id" argument, on a smart lock.
 * initData shows a loading dialog and fetches the hub device's fingerprint list. If an entry with
 * the same id already has a name, the field is prefilled with it. Confirm sends the name through
 * DeviceApi.operateDevices. Whether that reply succeeds or fails, and also on back, event 411 is
 * posted and the activity is finished.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerprintListResponse;
import com.cydedex.data.fingerprint.FingerprintListResponse.FingerprintInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintNameFragment extends SwipeBackFragment implements View.OnClickListener {

    private DeviceItem deviceItem;
    private View confirmButton;
    private EditText nameEdit;
    private String fingerId;
    private Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        // fingerId must be non-null, because initData's callback calls equalsIgnoreCase on it.
        fingerId = (String) getSerializableArg("extra_finger_id");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_add_name, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_smartlock_finger_print_add);
        confirmButton = findView(R.id.btn_add_new_fingerprint_finish);
        confirmButton.setOnClickListener(this);
        nameEdit = (EditText) findView(R.id.et_fingerprint_name);
    }

    @Override
    protected void initData(Bundle savedBundle) {
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.queryHubDevice(deviceItem, new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int resultCode, JSONObject response) {
                // Replies that arrive after the fragment stops being active are dropped before any
                // view or dialog is touched.
                if (!isStateActive()) { return; }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    final List<FingerprintInfo> fingerprints = new Gson().fromJson(response.toString(), FingerprintListResponse.class).getData();
                    if (!TextUtil.isListEmpty(fingerprints)) {
                        for (FingerprintInfo item : fingerprints) {
                            // Ids are compared ignoring case, and the first match ends the loop.
                            // An empty stored name leaves the field as it is.
                            if (fingerId.equalsIgnoreCase(item.getFinger_id())) {
                                if (!TextUtils.isEmpty(item.getFinger_name())) {
                                    nameEdit.setText(item.getFinger_name());
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_add_new_fingerprint_finish:
            String name = nameEdit.getText().toString();
            // An empty field shows the toast and sends nothing; any other text goes to
            // submitFingerName unchanged.
            if (TextUtils.isEmpty(name)) {
                ResourceHelper.showShortToast("Please input the name for fingerprint");
                return;
            } else {
                submitFingerName(name);
            }
            break;
        default:
            break;
        }

    }

    private void submitFingerName(String name) {
        // For example, finger id "3" and name "Thumb" give the body
        // [{"finger_id":"3","finger_name":"Thumb"}].
        final JSONArray array = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put("finger_id", fingerId);
            obj.put("finger_name", name);
            array.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.operateDevices(deviceItem, 2, array.toString(), new HttpRequestManager.ResultCallback() {

            @Override
            public void onHttpResult(int resultCode, JSONObject response) {
                // resultCode is not checked, so a failed save still posts 411 and closes this
                // screen, and listeners reload either way.
                if (!isStateActive()) { return; }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                PermissionEventBus.post(new EventMessage(411));
                finishActivity();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Backing out posts the same 411 as a save, so listeners reload even when nothing was
        // saved.
        PermissionEventBus.post(new EventMessage(411));
        finishActivity();
        return true;
    }
}

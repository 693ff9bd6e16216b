/*
 * Renames or deletes one enrolled fingerprint of a smart lock. The device and the FingerprintInfo
 * come from the arguments, and the name field is prefilled. The toolbar's right action checks the
 * name and sends it through DeviceApi.operateDevices. Any reply to the rename posts event 413 and,
 * if the fragment is still active, goes back. The delete button sends an op_type 7 request through
 * the hub-bound DeviceAccSetEngine and shows a loading dialog. onOperateResult closes that dialog
 * and, on success, posts 412 and goes back.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.fingerprint.FingerprintListResponse;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.HttpRequestManager.ResultCallback;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.ResourceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintEditFragment extends CustomToolbarFragment implements View.OnClickListener, DeviceAccSetEngine.OperateCallback {

    /**
     * Argument key under which callers must store the FingerprintInfo that onCreate reads.
     */
    public static String extraFingerprintItem = "extra_fingerprint_item";

    private EditText nameEdit;
    private View deleteButton;
    private DeviceAccSetEngine accSetEngine;
    private FingerprintListResponse.FingerprintInfo fingerprint;
    private DeviceItem deviceItem;
    private Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        fingerprint = (FingerprintListResponse.FingerprintInfo) getSerializableArg(extraFingerprintItem);
        // The engine is bound to the hub; the lock is named in each request as passive_id.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setCallback(this);
    }

    @Override
    public void onDestroy() {
        // Replies that arrive after this point are ignored by the isStateActive check in
        // onOperateResult.
        accSetEngine.destroy();
        accSetEngine = null;
        super.onDestroy();
    }

    /**
     * @see com.cydedex.library.base.CustomToolbarFragment#createContentView(android.view.LayoutInflater,
     *      android.view.ViewGroup)
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_edit, null);
    }

    /**
     * @see com.cydedex.library.base.CustomToolbarFragment#initViews()
     */
    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_smartlock_finger_prints);

        nameEdit = (EditText) findView(R.id.et_fingerprint_name);
        // Prefilled with the current name, so saving without an edit resends the same name.
        nameEdit.setText(fingerprint.getFinger_name());
        deleteButton = findView(R.id.btn_delete_fingerprint);
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    /**
     * @see com.cydedex.library.base.CustomToolbarFragment#onLeftClick()
     */
    @Override
    protected void onLeftClick() {
        goBack();
    }

    /**
     * @see com.cydedex.library.base.CustomToolbarFragment#onRightClick()
     */
    @Override
    protected void onRightClick() {
        String newName = nameEdit.getText().toString();
        // Only an empty string is rejected; a name of spaces passes and is sent.
        if (TextUtils.isEmpty(newName)) {
            ResourceHelper.showShortToast("The finger name can not be null");
        } else {
            saveFingerName(newName);
        }
    }

    /**
     * send finger print name to server
     */
    private void saveFingerName(final String newName) {
        // The body is [{"finger_id":<id>,"finger_name":<new name>}].
        JSONArray finger_name_json = new JSONArray();
        JSONObject tmp_json = new JSONObject();
        try {
            tmp_json.put("finger_id", fingerprint.getFinger_id());
            tmp_json.put("finger_name", newName);
            finger_name_json.put(tmp_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Kept in a local final rather than the loadingDialog field, so onOperateResult never
        // touches this dialog.
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.operateDevices(deviceItem, 2, finger_name_json.toString(), new ResultCallback() {
            @Override
            public void onHttpResult(int ret, JSONObject result) {
                // Event 413 is posted on every reply, whatever ret is, and before the active
                // check, so listeners hear of it even after this screen is gone.
                PermissionEventBus.post(new EventMessage(413));
                if (isStateActive()) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    goBack();
                }
            }
        });
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_delete_fingerprint: {
            deleteFingerprint();
        }
            break;

        default:
            break;
        }
    }

    private void deleteFingerprint() {
        JSONObject operate_json = new JSONObject();
        try {
            // Here finger_id is an array holding one id, unlike the single value in the rename
            // body.
            operate_json.put("op_type", 7);
            JSONObject request_data = new JSONObject();
            request_data.put("passive_id", deviceItem.physical_id);
            JSONArray fingerIdArr = new JSONArray();
            fingerIdArr.put(fingerprint.getFinger_id());
            request_data.put("finger_id", fingerIdArr);
            operate_json.put("request_data", request_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.setCommonDevice(operate_json.toString());
        // The dialog opens after the request is handed to the engine, and onOperateResult
        // dismisses it.
        loadingDialog = DialogUtils.showLoadingDialog(activity);
    }

    /**
     * @see com.cydedex.engine.DeviceAccSetEngine.OperateCallback#onOperateResult(int,
     *      boolean, java.lang.String)
     */
    @Override
    public void onOperateResult(int method, boolean isSuccess, String result) {
        if (isStateActive()) {
            switch (method) {
            case 31: {
                // The dialog is dismissed and the field cleared on every method 31 reply, before
                // success is checked.
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (isSuccess) {
                    int op_type = JsonUtils.getJsonInt(result, "op_type");
                    // Only op_type 7 leads back; other successful method 31 replies just close the
                    // dialog.
                    if (7 == op_type) { // delete finger print
                        PermissionEventBus.post(new EventMessage(412));
                        goBack();
                    }
                } else {
                    ResourceHelper.showShortToast(result);
                }
            }
                break;

            default:
                break;
            }
        }
    }
}

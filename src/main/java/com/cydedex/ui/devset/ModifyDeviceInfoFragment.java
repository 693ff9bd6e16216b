/*
 * Edits one text value of a device or of an access unit mounted on it, with the kind fixed by the
 * type argument: 0 renames the device, 1 sets the device password, 240 renames the access unit and
 * 241 sets its password. initViews prepares the input for that kind, and the text watcher keeps
 * the submit button enabled only for non-blank input. A button tap or the keyboard's done action
 * calls submit, which starts the button's loading state and sends one request; SubmitCallback then
 * stops loading and, on success, updates the local objects, notifies listeners and leaves the
 * page. Passwords are sent as their md5 digest, not as typed text.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改设备名称或密码页面
 */
@SuppressLint("ValidFragment")
public class ModifyDeviceInfoFragment extends SwipeBackFragment {
    /**
     * Assigned in initData; submitDeviceName relies on it for devices that are not renamed through
     * a hub.
     */
    protected DeviceManager deviceManager;
    /**
     * 输入层
     */
    private InputEditTextView nameInput;
    /**
     * 提交按钮
     */
    private LoadingBtn submitButton;


    /**
     * 0：设备改名，1：设备密码修改，240:内部挂载门禁名称修改,241：门禁密码修改
     */
    private int type;
    /**
     * 设备的对象
     */
    private DeviceItem deviceItem;
    /**
     * 门禁的对象
     */
    private AccessItem accessItem;

    /**
     * 输入字符改变监听
     */
    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Input whose trimmed text begins with an underscore, such as " _cam", is wiped from
            // the field; otherwise the button follows whether any non-blank text remains.
            String name = s.toString().trim();
            if (name.startsWith("_")) {
                nameInput.setText("");
            } else {
                submitButton.setEnabled(!TextUtils.isEmpty(name));
            }
        }
    };

    /**
     * Both objects go into the arguments; kinds 240 and 241 use the access item together with the
     * device, while kinds 0 and 1 use only the device.
     */
    public static ModifyDeviceInfoFragment newInstance(int type, DeviceItem deviceItem, AccessItem accessItem) {
        ModifyDeviceInfoFragment fragment = new ModifyDeviceInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("access_item", accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type falls back to 0, the device rename kind.
        type = getIntArg("type", 0);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_modify, null);
    }

    @Override
    protected void initViews() {
        nameInput = (InputEditTextView) findView(R.id.edit_new_name);
        submitButton = (LoadingBtn) findView(R.id.btn_sumbit);
        // Starts disabled; the name kinds fill the field before the watcher is attached at the end
        // of this method, so the prefilled name alone does not enable submitting.
        submitButton.setEnabled(false);

        if (type == 1 || type == 241) {
            nameInput.setHint(getString(R.string.txt_start_register_edithint_pwd));
            // Password kinds start with an empty masked field rather than any current value.
            nameInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (type == 0 || type == 240) {
            nameInput.setHint(getString(R.string.title_modify_device));
            nameInput.setText(getCurrentName());
        }
        /**
         * 输入提交监听
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No emptiness check here, because the button is only enabled after the watcher
                // has seen non-blank text.
                String name = nameInput.getText().toString().trim();
                submit(name);
            }
        });
        nameInput.addTextChangedListener(textWatcher);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Since submit always returns true, the done action is consumed only when a
                // non-blank value was submitted; with a blank field the keyboard may still be
                // hidden and false is returned.
                if (actionId == EditorInfo.IME_ACTION_DONE) {//完成输入
                    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager.isActive()) {
                        manager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    String name = nameInput.getText().toString().trim();
                    return !TextUtils.isEmpty(name) && submit(name);
                }
                return false;
            }
        });
    }

    /**
     * 获取当前名称
     *
     * @return 当前设备或门禁的名称
     */
    private String getCurrentName() {
        // initViews calls this only for kinds 0 and 240; the 240 and 241 cases need a non-null
        // accessItem, and any other type returns null.
        String result = null;
        switch (type) {
            case 0:  //摄像机名称
            case 1: // 摄像机密码
                result = deviceItem.device_name;
                break;

            case 240: // 挂载摄像机 门禁名字
            case 241: // 挂载摄像机 门禁密码
                result = accessItem.device_name;
                break;

        }
        return result;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // An unrecognised type leaves the title unset.
        switch (type) {
            case 0:
                setTitleRes(R.string.txt_device_name);
                break;
            case 1:
                setTitleRes(R.string.title_modify_dev_password);
                break;

            case 240:
                setTitleRes(R.string.title_modify_access_name);
                break;
            case 241:
                setTitleRes(R.string.title_modify_access_password);
                break;
        }
        deviceManager = DeviceManager.getInstance();

    }

    /**
     * Dispatches on type and returns true for every type, including one with no matching case,
     * where nothing is sent and the button keeps its state.
     */
    protected boolean submit(String name) {
        switch (type) {
            case 0:
                submitDeviceName(name);
                break;
            case 1:
                submitLocalPassword(name);
                break;
            case 240:
                submitAccessName(name);
                break;
            case 241:
                submitAccessPassword(name);
                break;
        }
        return true;
    }

    /**
     * 通用设备（包括挂载或非挂载）修改设备名称
     *
     * @param name
     */
    private void submitDeviceName(String name) {
        submitButton.startLoading();
        // Device types 31 and 29 are renamed through their hub: the request goes to hub_id with a
        // one-entry JSON list, and the success path also renames the matching hub child. All other
        // devices use DeviceManager.setDeviceName.
        if (deviceItem.type() == 31 || deviceItem.type() == 29) {
            DeviceApi.bindDevicesToHubById(deviceItem.hub_id, deviceItem.hub_type, buildDeviceJson(name), new SubmitCallback(name));
        } else {
            deviceManager.setDeviceName(deviceItem, name, new SubmitCallback(name));
        }
    }

    private void submitLocalPassword(String name) {
        submitButton.startLoading();
        // The typed text is hashed before sending under the local_pwd key; the plain value only
        // reaches SubmitCallback, whose type 1 branch does not use it.
        DeviceApi.setDeviceParam(deviceItem, "local_pwd", DigestCipher.md5(name), new SubmitCallback(name));
    }

    private void submitAccessName(String name) {
        submitButton.startLoading();
        // The request is made for the parent device; which field changes is decided inside
        // buildAccessJson by type.
        DeviceApi.bindDevicesToHub(deviceItem, buildAccessJson(name), new SubmitCallback(name));
    }

    private void submitAccessPassword(String name) {
        submitButton.startLoading();
        // Same request as submitAccessName; the payload differs only through buildAccessJson.
        DeviceApi.bindDevicesToHub(deviceItem, buildAccessJson(name), new SubmitCallback(name));
    }

    /**
     * Builds a one-element array identifying the access unit by physical_id, channel_id and
     * use_on. Type 240 adds the new name; type 241 resends the current name and adds the md5 of
     * the input as local_pwd. If a put throws, the error is printed and the array is returned
     * still empty, as "[]".
     */
    private String buildAccessJson(String name) {
        JSONArray jArr = new JSONArray();
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("physical_id", accessItem.physical_id);
            jsonObj.put("channel_id", accessItem.channel_id);
            jsonObj.put("use_on", accessItem.use_on);

            switch (type) {
                case 240:
                    jsonObj.put("device_name", name);
                    break;
                case 241:
                    jsonObj.put("device_name", accessItem.device_name);
                    jsonObj.put("local_pwd", DigestCipher.md5(name));
                    break;
            }
            jArr.put(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jArr.toString();
    }

    /**
     * Same one-element shape for a hub child device, holding physical_id, channel_id and the new
     * name, or "[]" if building fails.
     */
    private String buildDeviceJson(String name) {
        JSONArray jArr = new JSONArray();
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("physical_id", deviceItem.physical_id);
            jsonObj.put("channel_id", deviceItem.channel_id);
            jsonObj.put("device_name", name);
            jArr.put(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jArr.toString();
    }


    /**
     * Carries the submitted text so the success path can store it as the new name.
     */
    class SubmitCallback implements HttpCallbacks.ResultCallback {
        final String newValue;

        public SubmitCallback(String newValue) {
            this.newValue = newValue;
        }

        @Override
        public void onResult(int ret) {

            // When the fragment is no longer active the whole result is dropped, including
            // stopping the loading state and any local update.
            if (isStateActive()) {
                submitButton.stopLoading();
                if (ErrorCodes.isSuccessCode(ret)) {
                    ResourceHelper.showShortToastRes(R.string.tip_success);
                    switch (type) {
                        case 0: {
                            // The local name is set at once, before the delayed store update below
                            // runs.
                            deviceItem.device_name = newValue;

                            // The store updates run 200 milliseconds later on the input view's
                            // queue, after goBack below has been called; they save the device,
                            // reload the hub for types 31 and 29, and then post an EventMessage
                            // with code 8 carrying the device.
                            nameInput.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                                    //挂载在hub上的设备，同步更新hub中对应子设备的名称
                                    if (deviceItem.type() == 31 || deviceItem.type() == 29) {
                                        DeviceManager.getInstance().loadDevice(deviceItem.hub_id, new DeviceManager.DeviceCallback() {
                                            @Override
                                            public void onDevice(DeviceItem hubItem) {

                                                // The loop re-checks passive_device for null on each
                                                // pass and stops at the first matching channel_id,
                                                // so only one child is renamed and the hub is saved
                                                // once; with no match the hub is not saved.
                                                for (int i = 0; hubItem.passive_device != null && i < hubItem.passive_device.size(); i++) {
                                                    AccessItem sub = hubItem.passive_device.get(i);
                                                    if (sub.channel_id == deviceItem.channel_id) {
                                                        sub.device_name = deviceItem.device_name;
                                                        DeviceManager.getInstance().updateDevice(hubItem, null);
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    PermissionEventBus.post(new EventMessage(8, deviceItem));
                                }
                            }, 200);

                            hideSoftInput();

                            // Marks RESULT_OK for the caller; the password kinds go back without
                            // setting a result code.
                            setResultCode(Activity.RESULT_OK);
                            goBack();
                        }
                        break;
                        case 1: {
                            goBack();
                        }
                        break;
                        case 240: {
                            // Type 240 updates both the access object passed in and the entry in
                            // the device's passive_device list with the same channel_id, and saves
                            // the device only when such an entry is found.
                            accessItem.device_name = newValue;
                            for (int i = 0; deviceItem.passive_device != null && i < deviceItem.passive_device.size(); i++) {
                                AccessItem sub = deviceItem.passive_device.get(i);
                                if (sub.channel_id == accessItem.channel_id) {
                                    sub.device_name = accessItem.device_name;
                                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                                    break;
                                }
                            }
                            PermissionEventBus.post(new EventMessage(8, accessItem));
                            hideSoftInput();
                            setResultCode(Activity.RESULT_OK);
                            goBack();
                        }
                        break;

                        case 241:
                            goBack();
                            break;
                    }
                } else {
                    // On failure the page stays open with the error text and the button is usable
                    // again for a retry.
                    showToast(ErrorCodes.getErrorMessage(ret));
                }
            }
        }
    }

    /**
     * Used on the name kinds just before goBack; it requests the keyboard on nameInput and then
     * hides the input method for that view's window.
     */
    private void hideSoftInput() {
        final Context ctx = getContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameInput, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }
}

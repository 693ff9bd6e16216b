/*
 * Collects a name and an optional local password for a device being added, registers the device
 * through DeviceManager.shareDevices, and then moves the add-device flow on. initData starts an
 * asynchronous time-zone lookup and fills in the device card, which also queries the cloud when
 * the flow came from a QR code. Tapping next with a non-empty name runs addDevice, which
 * serialises the fields with buildDeviceJson, shows a loading dialog and, on success, calls
 * goToNextStep once the soft keyboard is gone, polling through the handler where needed.
 * goToNextStep either swaps in another unbound device from AddDeviceActivity and restarts the
 * form, or picks the next fragment.
 */
package com.cydedex.ui.devadd.qrcode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.api.CloudRequest;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.immersionbar.KeyboardListener;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.kit.DeviceAddStepFactory;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置设备名称
 */
@SuppressLint("ValidFragment")
public class DeviceNameFragment extends AddDevBaseFragment implements View.OnClickListener{

    private SimpleDraweeView deviceIcon;
    private TextView deviceIdText;
    private TextView websiteText;
    private EditText deviceNameEdit;
    private EditText passwordEdit;
    private View freeCloudServiceView;
    private ImageView checkBox;
    private View nextButton;
    /**
     * Device currently being named; read from the arguments in onCreate and replaced in
     * goToNextStep when the activity still has an unbound device.
     */
    private AddDevInfo addDevInfo;

    /**
     * Time zone matching the phone's default zone, set asynchronously by the TimeZoneDao callback;
     * it stays null until a successful lookup finds a match, and getTimeZoneName then sends an
     * empty string.
     */
    private TimeZoneItem timeZoneItem = null;
    /**
     * Loading dialog shown by addDevice; every path that dismisses it also nulls it, so a second
     * dismissal is skipped.
     */
    private Dialog progressDialog = null;

    /**
     * Message code for the keyboard-poll loop run by handler.
     */
    private int checkMessage = 0x02;
    /**
     * Set by the immersion bar's keyboard listener to the keyboard's visibility; it is static, so
     * every instance of this fragment shares it.
     */
    private static boolean navBarVisible = true;
    //如果底部虚拟键是隐藏的 进入下一步
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Polls every 100 ms: each message either advances the flow or schedules one more
            // check, so a loop keeps running until the keyboard listener reports the keyboard
            // hidden.
            if(msg.what == checkMessage){
                if(!navBarVisible){
                    goToNextStep();
                }else{
                    handler.sendEmptyMessageDelayed(checkMessage,100);
                }
            }
        }
    };
    /**
     * Packs the flow status and the device to name into the arguments; the extra_add_dev_info key
     * must match the one read in onCreate.
     */
    public static DeviceNameFragment newInstance(StatusInfo statusInfo, AddDevInfo info){
        Logger.trace();
        DeviceNameFragment deviceNameFragment = new DeviceNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bundle.putParcelable("extra_add_dev_info", info);
        deviceNameFragment.setArguments(bundle);
        return  deviceNameFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addDevInfo = getParcelableArg("extra_add_dev_info");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.devadd_qr_code_v2_fragment_name,null);
        return rootView;
    }

    @Override
    protected void initViews() {
        deviceIcon = findView(R.id.iv_device_icon);
        deviceIdText = findView(R.id.tv_device_id);
        deviceNameEdit = findView(R.id.et_device_name);
        passwordEdit = findView(R.id.et_device_password);
        websiteText = findView(R.id.tv_website);
        freeCloudServiceView = findView(R.id.ll_free_cloud_service_view);
        checkBox = findView(R.id.iv_check_box);
        nextButton = findView(R.id.btn_next);
        // The free-cloud box starts ticked; onClick toggles its selected state, and addDevice
        // reads that state.
        checkBox.setSelected(true);
        checkBox.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        websiteText.setText("For more information, visit our ");
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue_1));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openCloudWebsite();
            }
        };
        SpannableString spannableString = new SpannableString("website");
        // The span runs from 0 to 7, the full length of "website", so only the appended word is
        // clickable and the sentence before it is not.
        spannableString.setSpan(span, 0, "website".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight removes the default tinted background while the link is pressed.
        websiteText.setHighlightColor(Color.TRANSPARENT);
        websiteText.append(spannableString);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the word would
        // only be styled.
        websiteText.setMovementMethod(LinkMovementMethod.getInstance());
        websiteText.setOnClickListener(this);
    }

    /**
     * Chooses a cloud-plan page by brand flavour, with beta and gamma sharing one page; for any
     * other flavour website stays null and nothing opens.
     */
    private void openCloudWebsite() {
        String website = null;
        if (BrandConfig.isFlavorAlpha()) {
            website = "https://www.alpha-cam.example/cloud-plan/";
        } else if (BrandConfig.isFlavorBeta() || BrandConfig.isFlavorGamma()) {
            website = "https://www.beta-cam.example/cloud";
        } else if (BrandConfig.isFlavorDelta()) {
            website = "https://www.delta-cam.example/cloud/";
        }

        if (!TextUtils.isEmpty(website)) {
            BrowserLauncher.openWebUrl(activity, website);
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        setTitleRes(R.string.txt_home_add_device);
        // keyboardEnable attaches the listener that feeds navBarVisible, which the next-step logic
        // waits on.
        if(immersionBar != null){
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new KeyboardListener() {
                        @Override
                        public void onKeyboardChanged(boolean visible, int maxHeight) {
                            navBarVisible = visible;
                        }
                    })
                    .init();
        }

        // The lookup is asynchronous and its result is dropped if the fragment is no longer
        // active; on a failure code or a null list, timeZoneItem stays null.
        TimeZoneDao.loadTimeZones(new TimeZoneDao.TimeZoneListCallback() {
            @Override
            public void onListResult(int code, List<TimeZoneItem> items) {
                if(!isStateActive()){
                    return;
                }

                if(ErrorCodes.isSuccessCode(code) && items != null){
                    timeZoneItem = TimeZoneDao.findTimeZone(items, TimeZone.getDefault());
                }
            }
        });
        // Runs without waiting for the time zone, so a quick submit can send an empty time_zone.
        fillDeviceInfo();
    }

    /**
     * Shows the device id and picture, preferring devPicUrl over the default icon URL, hides the
     * free-cloud row and re-queries cloud status; goToNextStep calls it again when another device
     * replaces the current one.
     */
    private void fillDeviceInfo() {
        if (addDevInfo != null) {
            deviceIdText.setText(getString(R.string.txt_home_device_set_id)+": "+addDevInfo.device_id);

            if (addDevInfo.devPicUrl != null) {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(addDevInfo.devPicUrl), deviceIcon);
            } else {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(addDevInfo.iconUrl()), deviceIcon);
            }
        }

        freeCloudServiceView.setVisibility(View.GONE);

        loadCloudStatus();
    }

    private void loadCloudStatus() {
        // Only QR-code adds query the cloud. The callback flags the free service only when the
        // call succeeds, the list is non-empty, and its first item has support_cvr 1 and status 0
        // while the device's trialDuration is not 6; any other outcome leaves statusInfo
        // unchanged.
        if ((statusInfo.addType == StatusInfo.ADD_TYPE_QRCODE)) {
            CloudRequest.queryCloudDevices(addDevInfo.device_id, new CloudRequest.CloudDeviceCallback() {
                @Override
                public void onResult(int code, List<CloudDeviceItem> datas, String msg) {
                    if (!ErrorCodes.isSuccessCode(code)) {
                        return;
                    }
                    if (TextUtil.isListEmpty(datas)) {
                        return;
                    }
                    CloudDeviceItem item = datas.get(0);
                    if (item.support_cvr != 1 || item.status != 0
                            || addDevInfo.trialDuration == 6) {
                        return;
                    }
                    enableFreeCloudService();
                }
            });
        }
    }

    private void enableFreeCloudService() {
        // statusInfo is the object later handed to the next fragment in goToNextStep, so the flag
        // is carried along with it.
        statusInfo.free_cloud_service = true;
    }

    /**
     * The JSON is built before the keyboard is hidden and the dialog shown, so the typed name and
     * password are read first. The loading dialog is closed here on failure, and on success either
     * here or in updateDeviceParams.
     */
    private void addDevice(){
        String deviceListStr = buildDeviceJson();
        hideKeyboard();
        progressDialog =  DialogUtils.showLoadingDialog(activity);
        DeviceManager.getInstance().shareDevices(statusInfo.is_new_platform_dev, deviceListStr, new DeviceManager.DeviceResultCallback() {
            @Override
            public void onResult(int code, List<DeviceManager.DeviceResult> list, JSONObject json) {
                String errorCode = json.toString();
                Logger.debug("json = "+errorCode);
                if(ErrorCodes.isSuccessCode(code)){
                    PermissionEventBus.post(new EventMessage(308));
                    // The cloud-parameter call runs only when the free-cloud row is visible and
                    // ticked; updateDeviceParams then takes over closing the dialog and advancing.
                    if (freeCloudServiceView.getVisibility() == View.VISIBLE && checkBox.isSelected()) {
                        updateDeviceParams();
                    }else {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Above API 29 the flow advances at once and hides the keyboard
                        // afterwards. At 29 or below (for example on SDK 28) it advances only if
                        // the keyboard is already reported hidden; otherwise it hides the keyboard
                        // and starts the 100 ms poll.
                        if (android.os.Build.VERSION.SDK_INT > 29) {
                            goToNextStep();
                            hideKeyboard();
                        }else {
                            if (!navBarVisible) {
                                goToNextStep();
                            } else {
                                hideKeyboard();
                                handler.sendEmptyMessageDelayed(checkMessage, 100);
                            }
                        }
                    }
                }else {
                    if (null != progressDialog) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ResourceHelper.showShortToastRes(R.string.operate_failed);
                    // On failure the user stays on this screen and can tap next again.
                    nextButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * The result code is not checked: the dialog closes, event 308 is posted and the flow advances
     * whether or not the call succeeded, using the same keyboard wait as addDevice's lower-API
     * path.
     */
    private void updateDeviceParams() {
        CloudRequest.sendPayOperation(addDevInfo.device_id, 0, 1, 1, 1, new CloudRequest.ResultCallback() {
            @Override
            public void onResult(int code, JSONObject data) {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PermissionEventBus.post(new EventMessage(308));
                if (!navBarVisible) {
                    goToNextStep();
                } else {
                    hideKeyboard();
                    handler.sendEmptyMessageDelayed(checkMessage, 100);
                }
            }
        });
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses deviceNameEdit's window token, so the keyboard is hidden whichever field in that
        // window has focus.
        imm.hideSoftInputFromWindow(deviceNameEdit.getWindowToken(), 0);
    }

    /**
     * Always returns a one-element array. If any put throws, deviceJson is never added and "[]" is
     * returned.
     */
    private String buildDeviceJson() {
        JSONArray deviceList = new JSONArray();
        try {
            JSONObject deviceJson = new JSONObject();
            // The keys physical_id, device_name, time_zone and local_pwd make up the single device
            // entry; the name is sent exactly as typed, untrimmed.
            deviceJson.put("physical_id", addDevInfo.device_id);
            deviceJson.put("device_name", deviceNameEdit.getText().toString());
            deviceJson.put("time_zone", getTimeZoneName());
            deviceJson.put("local_pwd", getLocalPassword());
            deviceList.put(deviceJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceList.toString();
    }

    /**
     * A typed password is sent as its MD5 digest. An empty field falls back to the account email,
     * then to the phone number, and either is sent unhashed; for example, with no password and an
     * email on the account, local_pwd is that email.
     */
    private String getLocalPassword() {
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            password = AccountManager2.getEmail();
            if (TextUtils.isEmpty(password)) {
                password = AccountManager2.getCydedexUserPhone()
;
            }
        } else {
            password = DigestCipher.md5(password);
        }
        return password;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Only an empty name is rejected; a name of spaces alone passes this check.
                if (!TextUtils.isEmpty(deviceNameEdit.getText().toString())) {
                    proceedNext();
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_device_name_empty);
                }
                break;
            case R.id.iv_check_box:
                checkBox.setSelected(!checkBox.isSelected());
                break;
            default:
                break;
        }
    }

    private void proceedNext() {
        addDevice();
    }

    private void passDeviceToActivity() {
        // Runs before getPendingDeviceInfo in goToNextStep; the beta/gamma branch later reads the
        // same map through getExcludedDevices.
        Logger.trace();
        ((AddDeviceActivity) getActivity()).addExcludedDevice(addDevInfo);
    }

    /**
     * If the activity still has an unbound device, shows a tip, swaps that device in and resets
     * the form; otherwise it picks the next screen from the kit bits and the brand flavour.
     */
    private void goToNextStep() {
        Logger.trace();
        passDeviceToActivity();
        AddDevInfo devInfo = getPendingDeviceInfo();
        if (devInfo == null) {
            // kit_type_bit is tested bit by bit: a value with bit 0 or bit 1 set, such as 2 or 3,
            // sends the flow to the step factory.
            boolean isNS1Cat = ((statusInfo.kit_type_bit & 0x01) != 0);
            boolean isNS2Sub = ((statusInfo.kit_type_bit & 0x02) != 0);

            if ((isNS1Cat || isNS2Sub)) {
                showOrHideFragment(DeviceAddStepFactory.newInstance(statusInfo), true);
            } else if (BrandConfig.isFlavorBeta() || BrandConfig.isFlavorGamma()) {
                HashMap<String, AddDevInfo> devInfoMap = ((AddDeviceActivity) getActivity()).getExcludedDevices();
                StringBuffer buffer = new StringBuffer();
                // Devices with trialDuration 6 have their ids joined with "-". For ids A and B the
                // buffer is "A-B-", and the trailing dash is cut to give "A-B" before the mall
                // page opens alongside the type-6 finish screen.
                for (AddDevInfo info : devInfoMap.values()) {
                    if (info.trialDuration == 6) {
                        buffer.append(info.physicalId).append("-");
                    }
                }

                String sdcardSizes =  buffer.toString();
                if (sdcardSizes.length() > 0) {
                    String physicalIds = sdcardSizes.substring(0, sdcardSizes.length() - 1);
                    showOrHideFragment(FinishFragment.newInstanceWithType(statusInfo, 6), true);
                    BrowserLauncher.openFormattedMall(getActivity(), physicalIds);
                } else {
                    showOrHideFragment(FinishFragment.newInstance(statusInfo), true);
                }
            } else {
                showOrHideFragment(FinishFragment.newInstance(statusInfo), true);
            }
        } else {
            // The next unbound device reuses this screen: the name is cleared and fillDeviceInfo
            // reloads its id, picture and cloud status.
            DialogUtils.showResAlert(activity, R.string.dlg_add_device_tips, R.string.ok);
            hideKeyboard();
            addDevInfo = devInfo;
            deviceNameEdit.setText("");
            deviceNameEdit.requestFocus();
            fillDeviceInfo();
        }
    }

    private AddDevInfo getPendingDeviceInfo() {
        return ((AddDeviceActivity) getActivity()).getUnboundDevice();
    }

    private String getTimeZoneName() {
        // Gives an empty string while the time-zone lookup has produced no match.
        return timeZoneItem == null ? "" : timeZoneItem.getTimezone();
    }
}

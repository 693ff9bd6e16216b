/*
 * Shows one accessory's buzzer settings and sends the user's changes to the server. newInstance
 * packs the device and the accessory into the arguments, onCreate unpacks them, and initViews
 * first binds the views and then fills them from accessItem. The trigger switch sends a
 * one-element JSON array through DeviceApi.bindDevicesToHub, and the away, home and sleep switches
 * send a new bitmask through DeviceManager.setDeviceOption. Each request puts its switch into a
 * loading state. A success result writes the new value into accessItem and posts event 7 carrying
 * it; a failure calls the switch's cancel and leaves accessItem as it was.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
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
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BuzzerSettingFragment2 extends SwipeBackFragment {

    private ImageView deviceIcon;

    private TextView accessName;

    private TextView accessId;

    private DeviceManager deviceControl;

    private TextTextItemView homeModeItem;

    private TextTextItemView awayModeItem;

    private TextTextItemView sleepModeItem;

    private TextTextItemView customModeItem;

    private LoadingSwitch homeModeSwitch;

    private LoadingSwitch awayModeSwitch;

    private LoadingSwitch sleepModeSwitch;

    private LoadingSwitch customModeSwitch;

    private TextTextItemView triggerItem;

    private TextView safeTips;

    /**
     * Device passed to every request made here, both the trigger binding and the mode updates.
     */
    protected DeviceItem deviceItem;

    private LoadingSwitch triggerSwitch;

    /**
     * Accessory being edited. Its buzzer_trigger and mode_buzzer fields are overwritten only after
     * a request succeeds, and this same object is the payload of the posted event.
     */
    private AccessItem accessItem;

    /**
     * The argument keys here must match the ones read in onCreate, or both fields there end up
     * null.
     */
    public static BuzzerSettingFragment2 newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        BuzzerSettingFragment2 fragment = new BuzzerSettingFragment2();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("extra_access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getArguments().getSerializable("device_item");
        accessItem = (AccessItem) getArguments().getSerializable("extra_access_item");
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with no parent, so layout parameters declared on the layout's root element are
        // not applied.
        return inflater.inflate(R.layout.fragment_buzzer_setting_detail, null);
    }

    /**
     * Views must be found before showAccessory fills them; swapping these calls would
     * dereference null views.
     */
    @Override protected void initViews() {
        findViews();
        showAccessory();
    }

    private void findViews() {
        deviceIcon = (ImageView) findView(R.id.iv_access_icon);
        accessName = (TextView) findView(R.id.access_name);
        accessId = (TextView) findView(R.id.access_id);
        safeTips = (TextView) findView(R.id.safe_tips);
        triggerItem = (TextTextItemView) findView(R.id.item_trigger_buzzer);
        homeModeItem = (TextTextItemView) findView(R.id.item_buzzing_home_mode);
        awayModeItem = (TextTextItemView) findView(R.id.item_buzzing_away_mode);
        sleepModeItem = (TextTextItemView) findView(R.id.item_buzzing_sleep_mode);
        customModeItem = (TextTextItemView) findView(R.id.item_buzzing_custom_mode);

        // Each row supplies its own LoadingSwitch, and the listeners below are set on these
        // switches, not on the rows.
        triggerSwitch = triggerItem.getLoadingSwitchView();
        homeModeSwitch = homeModeItem.getLoadingSwitchView();
        awayModeSwitch = awayModeItem.getLoadingSwitchView();
        sleepModeSwitch = sleepModeItem.getLoadingSwitchView();
        customModeSwitch = customModeItem.getLoadingSwitchView();

        //不显示自定义模式
        customModeItem.setVisibility(View.GONE);

        triggerSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override public void onCheckedChanged(View view, int state) {

                // State 1 is read as on and any other value as off. The request is sent before
                // accessItem changes, so a failed request leaves the stored trigger value as it
                // was.
                final boolean enabled = state == 1;

                triggerSwitch.setLoading(true);
                DeviceApi.bindDevicesToHub(deviceItem, buildTriggerJson(enabled), new HttpCallbacks.ResultCallback() {
                    @Override public void onResult(int result) {
                        triggerSwitch.setLoading(false);
                        if (ErrorCodes.isSuccessCode(result)) {
                            accessItem.buzzer_trigger = enabled?1:0;
                            hideModeItems(enabled);
                            postAccessoryChanged();
                        } else {
                            triggerSwitch.cancel();
                        }
                    }
                });
            }
        });


        // One shared listener serves all the mode switches and tells them apart by view id.
        homeModeSwitch.setOnCheckedChangedListener(modeSwitchListener);
        awayModeSwitch.setOnCheckedChangedListener(modeSwitchListener);
        sleepModeSwitch.setOnCheckedChangedListener(modeSwitchListener);
        customModeSwitch.setOnCheckedChangedListener(modeSwitchListener);
    }

    private void showAccessory() {
        ImageLoader.setViewImage(deviceIcon, ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(accessItem.device_model)));
        accessName.setText(accessItem.device_name);
        accessId.setText("ID:" + accessItem.physical_id);
        // deviceControl is assigned only here, so the mode switches rely on showAccessory having
        // run before any tap.
        deviceControl = DeviceManager.getInstance();

        // mode_buzzer packs one mode per bit: bit 0 away, bit 1 home, bit 2 sleep, bit 3 custom.
        // For example, mode_buzzer 5 (binary 101) turns the away and sleep switches on and the
        // home and custom switches off.
        awayModeItem.setSwitchState((accessItem.mode_buzzer & 1) != 0 ? 1 : 0);
        homeModeItem.setSwitchState((accessItem.mode_buzzer& 2) != 0 ? 1 : 0);
        sleepModeItem.setSwitchState((accessItem.mode_buzzer & 4) != 0 ? 1 : 0);
        customModeItem.setSwitchState((accessItem.mode_buzzer & 8) != 0 ? 1 : 0);

        // Only the exact value 1 shows the trigger as on; 0 or any other value shows it as off.
        triggerItem.setSwitchState((accessItem.buzzer_trigger  == 1) ? 1 : 0);


        //这几类配件不允许关闭联动，所以将其开关设置为不可点击
        if(accessItem.device_type == 12 ||
                accessItem.device_type == 11 ||
                accessItem.device_type == 13){
            // For device types 11, 12 and 13, the tips text is shown and both the row and its
            // switch are made unclickable, so the trigger value cannot be changed from this
            // screen.
            safeTips.setVisibility(View.VISIBLE);
            triggerItem.setClickable(false);
            triggerItem.getLoadingSwitchView().setEnabled(false);
        }else{
            safeTips.setVisibility(View.GONE);
        }

        hideModeItems(accessItem.buzzer_trigger == 1);
    }

    @Override protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_setting_buzzer_setting_title);
    }

    /**
     * Maps the row id to the index that updateBuzzerMode expects: away 0, home 1, sleep 2. Any id
     * without a case falls to default and sends nothing. The trigger case sends the same request
     * as the listener set on triggerSwitch in findViews.
     */
    LoadingSwitch.OnCheckedChangedListener modeSwitchListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override public void onCheckedChanged(View view, int state) {
            switch (view.getId()) {
                case R.id.item_buzzing_away_mode:
                    updateBuzzerMode(0, state);
                    break;
                case R.id.item_buzzing_home_mode:
                    updateBuzzerMode(1, state);
                    break;
                case R.id.item_buzzing_sleep_mode:
                    updateBuzzerMode(2, state);
                    break;
                case R.id.item_trigger_buzzer: {
                    final boolean enabled = state == 1;

                    triggerSwitch.setLoading(true);
                    DeviceApi.bindDevicesToHub(deviceItem, buildTriggerJson(enabled), new HttpCallbacks.ResultCallback() {
                        @Override public void onResult(int result) {
                            triggerSwitch.setLoading(false);
                            if (ErrorCodes.isSuccessCode(result)) {
                                accessItem.buzzer_trigger = enabled?1:0;
                                hideModeItems(enabled);
                                postAccessoryChanged();
                            } else {
                                triggerSwitch.cancel();
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Builds the new mask from accessItem.mode_buzzer by setting the bit for id when state is 1
     * and clearing it otherwise, leaving the other bits alone. If the bit is already in the wanted
     * state, the mask is unchanged and the request is still sent. Example: mask 5 with home on
     * gives 5 & 2 = 0, so 5 ^ 2 = 7; mask 5 with away off gives 5 & 1 = 1, so 5 ^ 1 = 4.
     */
    private void updateBuzzerMode(int id, int state) {
        //布防模式提交使用bit运算
        //bit0表示离家模式是否启用，bit1表示在家模式是否启用,bit2表示睡眠模式是否启用,bit3表示自定义模式是否启用
        int modeState = accessItem.mode_buzzer;
        switch (id) {
            case 0: //离家模式
                if (state == 1) {
                    modeState = (accessItem.mode_buzzer & 0x01) != 0x01 ? accessItem.mode_buzzer ^ 0x01 : modeState;
                } else {
                    modeState = (accessItem.mode_buzzer & 0x01) != 0 ? accessItem.mode_buzzer ^ 0x01 : modeState;
                }
                awayModeSwitch.setLoading(true);
                deviceControl.setDeviceOption(deviceItem, accessItem.physical_id, modeState,
                        new DeviceManager.StatusCallback() {
                            // The callback's modeState parameter hides the local variable, so
                            // accessItem takes the value the callback reports, which need not be
                            // the value that was sent.
                            @Override public void onStatus(int rescode, int modeState) {
                                awayModeSwitch.setLoading(false);
                                if (ErrorCodes.isSuccessCode(rescode)) {
                                    accessItem.mode_buzzer = modeState;
                                    postAccessoryChanged();
                                } else {
                                    awayModeSwitch.cancel();
                                }
                            }
                        });
                break;
            case 1: //在家模式
                if (state == 1) {
                    modeState = (accessItem.mode_buzzer & 0x02) != 0x02 ? accessItem.mode_buzzer ^ 0x02 : modeState;
                } else {
                    modeState = (accessItem.mode_buzzer & 0x02) != 0 ? accessItem.mode_buzzer ^ 0x02 : modeState;
                }

                homeModeSwitch.setLoading(true);
                deviceControl.setDeviceOption(deviceItem, accessItem.physical_id, modeState,
                        new DeviceManager.StatusCallback() {
                            @Override public void onStatus(int rescode, int modeState) {
                                homeModeSwitch.setLoading(false);
                                if (ErrorCodes.isSuccessCode(rescode)) {
                                    accessItem.mode_buzzer = modeState;
                                    postAccessoryChanged();
                                } else {
                                    homeModeSwitch.cancel();
                                }
                            }
                        });
                break;
            case 2: //睡眠模式
                if (state == 1) {
                    modeState = (accessItem.mode_buzzer & 0x04) != 0x04 ? accessItem.mode_buzzer ^ 0x04 : modeState;
                } else {
                    modeState = (accessItem.mode_buzzer & 0x04) != 0 ? accessItem.mode_buzzer ^ 0x04 : modeState;
                }

                sleepModeSwitch.setLoading(true);
                deviceControl.setDeviceOption(deviceItem, accessItem.physical_id, modeState,
                        new DeviceManager.StatusCallback() {
                            @Override public void onStatus(int rescode, int modeState) {
                                sleepModeSwitch.setLoading(false);
                                if (ErrorCodes.isSuccessCode(rescode)) {
                                    accessItem.mode_buzzer = modeState;
                                    postAccessoryChanged();
                                } else {
                                    sleepModeSwitch.cancel();
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }
    /**
     * Event code 7 carries the updated accessory. BuzzerTriggerDevicesFragment handles code 7 by
     * copying the trigger and mode values into its matching list entry.
     */
    private void postAccessoryChanged() {
        PermissionEventBus.post(new EventMessage(7, accessItem));
    }

    /**
     * For true this produces a one-element array holding an object with physical_id and
     * buzzer_trigger 1. If building the object throws, the stack trace is printed and the array is
     * returned without that object.
     */
    private String buildTriggerJson(boolean trigger) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("physical_id", accessItem.physical_id);
            obj.put("buzzer_trigger", trigger?1:0);
            jsonArray.put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonArray.toString();
    }

    //模式开关一律隐藏
    private void hideModeItems(boolean b){
        awayModeItem.setVisibility(View.GONE);
        homeModeItem.setVisibility(View.GONE);
        sleepModeItem.setVisibility(View.GONE);
    }
}

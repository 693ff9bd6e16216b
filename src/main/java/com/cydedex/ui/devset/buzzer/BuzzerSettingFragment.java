/*
 * Lets the user set how long a device's buzzer sounds and test it. The duration picker offers 10
 * to 120 in steps of 10. Confirming stores the choice through DeviceManager.setDeviceSetting under
 * "buzzer_last", and cancelling restores the last saved text. The test button drives buzzerState
 * through a DeviceAccSetEngine: operation 1 is sent after the user confirms, operation 2 is sent
 * to stop, and onOperateResult updates the state and the button's look on replies for id 26. While
 * the state is not idle, a back press asks for confirmation, and onDestroy sends operation 2
 * before the engine is destroyed.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class BuzzerSettingFragment extends SwipeBackFragment implements View.OnClickListener, DeviceAccSetEngine.OperateCallback {
    private DeviceItem deviceItem;

    private DeviceManager deviceController;

    private Dialog loadingDialog = null;

    /**
     * Duration shown while the picker is closed; starts from the rounded device value and is
     * replaced on confirm.
     */
    private int savedDuration = 0;

    /**
     * Filled in initViews with "10" to "120", so picker index i shows (i + 1) * 10.
     */
    private String[] durationOptions = new String[12];

    private TextTextItemView triggerDeviceItem;
    private TextTextItemView lastForItem;

    private NumberPicker durationPicker;
    private View cancelButton;
    private View confirmButton;

    private ScrollView scrollView;
    private LinearLayout pickerContainer;
    private View testBuzzerContainer;
    private LoadingBtn testBuzzerButton;
    private ImageView bgImage;
    private TextView tipsText;

    private DeviceAccSetEngine accSetEngine;
    private Dialog activatingDialog;
    // 0: idle, 1: activation requested, 2: buzzer running
    private int buzzerState = 0;

    public static BuzzerSettingFragment newInstance(DeviceItem item) {
        BuzzerSettingFragment settingsFragment = new BuzzerSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        settingsFragment.setArguments(args);
        return settingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getArguments().getSerializable("device_item");
        // The engine is built once per fragment with this fragment as its callback, and released
        // in onDestroy.
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetEngine.setCallback(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_buzzer_setting, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_setting_buzzer_setting_title);
    }

    @Override
    protected void initViews() {
        deviceController = DeviceManager.getInstance();
        // Rounds a value that is not a multiple of 10 up to the next one so it matches a picker
        // entry; 35 becomes (3 + 1) * 10 = 40.
        if (deviceItem.buzzer_last % 10 != 0) {
            deviceItem.buzzer_last = (deviceItem.buzzer_last / 10 + 1) * 10;
        }
        scrollView = (ScrollView) findView(R.id.scroll_view);
        bgImage = (ImageView) findView(R.id.iv_bg);
        triggerDeviceItem = (TextTextItemView) findView(R.id.ittav_trigger_device);
        lastForItem = (TextTextItemView) findView(R.id.ittv_buzzing_last_for);
        testBuzzerContainer = findView(R.id.ctv_test_buzzer_container);
        testBuzzerButton = (LoadingBtn) findView(R.id.ctv_test_buzzer);
        pickerContainer = (LinearLayout) findView(R.id.number_picker_container);
        durationPicker = (NumberPicker) findView(R.id.number_picker);
        cancelButton = findView(R.id.cancel);
        confirmButton = findView(R.id.confirm);
        tipsText = (TextView) findView(R.id.buzzer_activate_tips);
        ViewGroup.LayoutParams params = bgImage.getLayoutParams();
        // Keeps the background image at a 640:478 ratio of the screen width; a 1080 px wide screen
        // gives 1080 * 478 / 640.0 = 806.6, cut to 806.
        params.height = (int) (DisplayUtils.getScreenWidth(getContext()) * 478 / 640.0);
        bgImage.setLayoutParams(params);
        setListeners();
        pickerContainer.setVisibility(View.GONE);
        for (int index = 0; index < 12; index++) {
            durationOptions[index] = String.valueOf((index + 1) * 10);
        }
        durationPicker.setDisplayedValues(durationOptions);
        durationPicker.setMinValue(0);
        durationPicker.setMaxValue(11);
        // Maps the rounded value back to an index; 40 / 10 - 1 = 3, which displays "40".
        durationPicker.setValue(deviceItem.buzzer_last / 10 - 1);
        durationPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the label follows the picker while it is open; savedDuration changes only
                // on confirm.
                lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, durationOptions[durationPicker.getValue()]));
            }
        });
        lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, String.valueOf(deviceItem.buzzer_last)));
        savedDuration = deviceItem.buzzer_last;
    }

    private void setListeners() {
        triggerDeviceItem.setOnClickListener(this);
        lastForItem.setOnClickListener(this);
        testBuzzerButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // Stays true when the confirmation dialog is shown in place of the default back handling.
        boolean result = true;
        if (buzzerState == 0) {
            result = super.onBackPressed();
        } else {
            DialogUtils.showResConfirmCancelable(getContext(), R.string.confirm_to_exit,
                    R.string.cancel, R.string.ok, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Sends operation 2, the same one the test button sends while the
                                // buzzer runs, before leaving the screen.
                                accSetEngine.sendPhysicalOperation(2, "");
                                buzzerState = 0;
                                // With more than one back stack entry only this fragment is left;
                                // otherwise the whole activity is finished.
                                if (getActivityFragmentManager().getBackStackEntryCount() > 1) {
                                    goBack();
                                } else {
                                    finishActivity();
                                }
                            }
                        }
                    });
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ittav_trigger_device:
                startFragment(BuzzerTriggerDevicesFragment.newInstance(this.deviceItem));
                break;
            case R.id.ittv_buzzing_last_for:
                // Highlights the value while the picker is open, and hides the test button
                // container to make room for it.
                lastForItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_accent));
                testBuzzerContainer.setVisibility(View.GONE);
                pickerContainer.setVisibility(View.VISIBLE);
                // Posted so the scroll runs after the newly shown picker has been laid out,
                // letting fullScroll reach the new bottom.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                break;
            case R.id.cancel:
                pickerContainer.setVisibility(View.GONE);
                testBuzzerContainer.setVisibility(View.VISIBLE);
                // Discards the picker choice and shows savedDuration again.
                lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, String.valueOf(savedDuration)));
                lastForItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_gray));
                break;
            case R.id.confirm:
                pickerContainer.setVisibility(View.GONE);
                testBuzzerContainer.setVisibility(View.VISIBLE);
                lastForItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time, durationOptions[durationPicker.getValue()]));
                // savedDuration takes the picked value before the save request is sent.
                savedDuration = Integer.parseInt(durationOptions[durationPicker.getValue()]);
                saveBuzzerDuration();
                break;
            case R.id.ctv_test_buzzer:
                testBuzzer();
                break;
        }
    }

    /**
     * Shows a loading dialog and writes savedDuration under "buzzer_last". On the reply it closes
     * the dialog, shows a success or failure toast and resets the value colour.
     */
    private void saveBuzzerDuration() {
        loadingDialog = DialogUtils.showLoadingDialog(getActivity());
        deviceController.setDeviceSetting(deviceItem, "buzzer_last", savedDuration, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int error) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(error)) {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                } else {
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }

                lastForItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_gray));
            }
        });
    }

    @Override
    public void onDestroy() {
        // A buzzer that was requested or running is told to stop with operation 2; this must come
        // before destroy, after which the engine is set to null.
        if (buzzerState != 0) {
            accSetEngine.sendPhysicalOperation(2, "");
        }
        accSetEngine.destroy();
        accSetEngine = null;
        super.onDestroy();
    }

    private void testBuzzer() {
        // State 1 has no case, so taps while activation is pending do nothing.
        switch (buzzerState) {
            case 0:
                DialogUtils.showResConfirmCancelable(getContext(), R.string.txt_buzzer_dialog_content,
                        R.string.cancel, R.string.ok, true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The state moves to 1 before operation 1 is sent, so the
                                    // reply is read as the answer to this request.
                                    buzzerState = 1;
                                    activatingDialog = DialogUtils.showLoadingDialogResCancelable(getContext(), true, R.string.buzzer_activating);
                                    accSetEngine.sendPhysicalOperation(1, "");
                                }
                            }
                        });
                break;
            case 2:
                accSetEngine.sendPhysicalOperation(2, "");
                break;
        }
    }

    @Override
    public void onOperateResult(int buzzerId, boolean activated, String error) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        switch (buzzerId) {
            // Replies with any other id are ignored.
            case 26:
                if (activated) {
                    // A positive reply while waiting for activation means the buzzer is running:
                    // the tips appear and the button becomes an orange stop button.
                    if (buzzerState == 1) {
                        buzzerState = 2;
                        tipsText.setVisibility(View.VISIBLE);
                        testBuzzerButton.setText(R.string.txt_btn_stop_the_buzzer);
                        testBuzzerButton.setBackground(getResources().getDrawable(R.drawable.item_click_selector_orange_gray_with_radius));
                        if (activatingDialog != null) {
                            activatingDialog.dismiss();
                        }
                    } else if (buzzerState == 2) {
                        // A positive reply while running returns to idle and restores the test
                        // label and colour.
                        buzzerState = 0;
                        tipsText.setVisibility(View.INVISIBLE);
                        testBuzzerButton.setText(R.string.txt_setting_test_buzzer);
                        testBuzzerButton.setBackground(getResources().getDrawable(R.drawable.item_click_selector_accent_gray_with_radius));
                    }
                } else {
                    // A negative reply resets to idle from any state, closes the activating dialog
                    // and shows the failure toast.
                    buzzerState = 0;
                    if (activatingDialog != null) {
                        activatingDialog.dismiss();
                    }
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
                break;
            default:
                break;
        }
    }
}

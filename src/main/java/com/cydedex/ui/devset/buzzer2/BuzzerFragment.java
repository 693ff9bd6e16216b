/*
 * Shows a device's buzzer settings and runs a timed test of the buzzer through a small three-value
 * state machine held in `state`. `testBuzzer` sends operation requests through
 * `DeviceAccSetEngine`, and the engine reports back through `onOperateResult`, which advances the
 * state and updates the test button. After a successful activation the `TimerScheduler` calls
 * `testBuzzer` again five seconds later, which sends operation 5. Two screens can be opened from
 * here: the buzzer duration screen, whose saved value returns as event 10, and the trigger devices
 * screen. Leaving while a test is waiting or active sends operation 5 before the engine is
 * destroyed.
 */
package com.cydedex.ui.devset.buzzer2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 蜂鸣器
 */
public class BuzzerFragment extends SwipeBackFragment implements View.OnClickListener,DeviceAccSetEngine.OperateCallback {

    private TextTextItemView triggerItem, buzzerLastItem;
    private LoadingBtn testButton;
    /**
     * Built in onCreate for the device's physical_id, with this fragment as its callback; it is
     * destroyed and set to null in onDestroy, so it cannot be used after that.
     */
    private DeviceAccSetEngine engine;
    /**
     * Used only while a test is active, to call testBuzzer again after five seconds; every exit
     * path cancels it.
     */
    private TimerScheduler timer;

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private ProgressDialog progressDialog;

    /**
     * 0 means idle, 1 means activation was confirmed and its result is pending, and 2 means the
     * activation succeeded and the buzzer test is running.
     */
    private int state;

    /**
     * The arguments go under the same keys that onCreate reads back, so the fragment must be
     * created here and not with the bare constructor.
     */
    public static BuzzerFragment newInstance(DeviceItem item, AccessItem ac) {
        BuzzerFragment fragment = new BuzzerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putSerializable("access_item", ac);
        fragment.setArguments(bundle);
        return fragment;
    }

    public BuzzerFragment() {
        state = 0;
    }

    private View rootView3;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView3 = inflater.inflate(R.layout.fragment_sound_light_alarm, null);
        return rootView3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; deviceItem cannot be null because its
        // physical_id is read on the next line.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
        engine = new DeviceAccSetEngine(deviceItem.physical_id);
        engine.setCallback(this);
        timer = new TimerScheduler();
    }

    @Override
    protected void initViews() {
        testButton = (LoadingBtn)findView(R.id.ctv_test_buzzer);
        triggerItem = (TextTextItemView) findView(R.id.ittav_trigger_device);
        buzzerLastItem = (TextTextItemView) findView(R.id.ittv_buzzing_last_for);
        triggerItem.setOnClickListener(this);
        buzzerLastItem.setOnClickListener(this);
        testButton.setOnClickListener(this);

        // The label starts from the stored buzzer_last value and is rewritten when event 10
        // arrives from the duration screen.
        buzzerLastItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time,
                accessItem.buzzer_last+""));
        Button testDoorbell = (Button) findView(R.id.btn_test_doorbell);
        testDoorbell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Operation 4 is sent without changing state, and onOperateResult reacts only to
                // cmd 26.
                engine.sendPhysicalOperation(4, accessItem.physical_id);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ittav_trigger_device:
                startFragment(TriggerDevicesFragment.newInstance(deviceItem, accessItem));
                break;
            case R.id.ittv_buzzing_last_for:
                startFragment(BuzzerTimeFragment.newInstance(deviceItem, accessItem));
                break;
            case R.id.ctv_test_buzzer:
                testBuzzer();
                break;
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage message) {
        super.onEventBusMessage(message);
        // Event 10 is posted by BuzzerTimeFragment after a successful save, and its obj is the
        // chosen seconds as a string, such as "30".
        switch (message.what){
            case 10:
                buzzerLastItem.setValueText(getResources().getString(R.string.txt_settting_buzzing_last_for_default_time,
                        (String) message.obj));
                // Parsing with Integer.valueOf requires the string to be numeric, which holds for
                // the picker options it comes from.
                accessItem.buzzer_last = Integer.valueOf((String) message.obj);
                ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                break;
        }
    }

    /**
     * 点击测试按钮的响应
     */
    private void testBuzzer() {
        // State 1 has no case, so taps made while the activation result is pending send nothing.
        switch (state){
            case 0: //初始状态
                DialogUtils.showResConfirmCancelable(getContext(), R.string.sound_light_dialog_activate_buzzer, R.string.cancel, R.string.ok, true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button advances the state, and it moves to 1
                                // before the request is sent, so the result handler finds the
                                // state it expects.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    state = 1;
                                    showActivatingDialog();
                                    engine.sendPhysicalOperation(3, accessItem.physical_id);
                                }
                            }
                        });
                break;
            case 2:    //测试状态
                // The timer is cancelled first so that it cannot fire a second stop request, and
                // the state stays 2 until the result comes back.
                timer.cancelAll();
                engine.sendPhysicalOperation(5, accessItem.physical_id);
                break;
        }
    }

    private void showActivatingDialog() {
        // The dialog cannot be cancelled, so it stays up until onOperateResult dismisses it after
        // success or failure.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.buzzer_activating));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onDestroy() {
        // The stop request has to go out before engine.destroy(), because the engine is set to
        // null right after.
        if(state!=0){   //回退后结束操作事件。
            engine.sendPhysicalOperation(5, accessItem.physical_id);
        }
        engine.destroy();
        engine = null;
        timer.cancelAll();
        timer = null;
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Back is only intercepted during a test, and returning true consumes the press while the
        // confirm dialog is shown.
        if(state==0)
        {
            return super.onBackPressed();
        }
        DialogUtils.showResConfirmCancelable(getContext(), R.string.confirm_to_exit, R.string.cancel, R.string.ok, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    engine.sendPhysicalOperation(5, accessItem.physical_id);
                    state = 0;
                    timer.cancelAll();
                    // The fragment pops itself when other entries remain on the back stack, and
                    // otherwise closes the whole activity.
                    if (getActivityFragmentManager().getBackStackEntryCount() > 1) {
                        goBack();
                    } else {
                        finishActivity();
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onOperateResult(final int cmd, final boolean success, String msg) {
        // A result for cmd 26 is read by the current state: in state 1 a success means activation,
        // and in state 2 it means the stop took effect.
        switch (cmd) {
            case 26:
                if (success) {
                    if (state == 1) {
                        state = 2;
                        testButton.setText(R.string.sound_light_stop_buzzer);
                        testButton.setBackground(getResources().getDrawable(R.drawable.item_click_selector_orange_gray_with_radius));
                        progressDialog.dismiss();
                        // For example, activation succeeds, the state becomes 2 and the timer is
                        // set to 5000 ms; the first tick calls testBuzzer in state 2, which
                        // cancels the timer and sends operation 5, and that success then returns
                        // the state to 0.
                        timer.scheduleRepeating(new TimerScheduler.TimerListener() {
                            @Override
                            public void onTimer(int index) {
                                testBuzzer();
                            }
                        }, 1000 * 5);
                    } else if (state == 2) {
                        // Returns to idle and restores the activate label and the accent
                        // background.
                        state = 0;
                        testButton.setText(R.string.sound_light_activate_buzzer);
                        testButton.setBackground(getResources().getDrawable(R.drawable.item_click_selector_accent_gray_with_radius));
                    }
                } else {
                    // A failure in either state resets to idle and shows the error toast.
                    state = 0;
                    progressDialog.dismiss();
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
                break;
        }
    }
}

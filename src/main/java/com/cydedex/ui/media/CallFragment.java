/*
 * Adds call handling to the live-play screen for devices of type 3 or 8. On init it registers
 * itself as the call-state listener of the shared CallingController and pushes the controller's
 * current state back into it. On release it unregisters, ends any open call, stops ringing and
 * releases the controller. Each state change updates the view manager and the UI, and at call end
 * either returns the controller to state 0 or finishes the activity, depending on whether the
 * fragment was started with call_state 1.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlaybackHost;

@SuppressLint("ValidFragment")
public class CallFragment extends LivePlayFragment implements CallingController.CallStateListener {

    private CallingController callingController;

    /**
     * Set to false only when the arguments carry call_state 1; when false, states 4 and 5 finish
     * the activity instead of resetting the controller to state 0.
     */
    private boolean keepActivityOnCallEnd = true;//挂断后是否继续停留在activity界面

    /**
     * Stores the device under "device_item", which PlayerFragment.onCreate reads back; no
     * call_state is added, so a fragment built here keeps its activity when the call ends.
     */
    public static CallFragment newInstance3(DeviceItem deviceItem) {
        CallFragment liveFragment = new CallFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        liveFragment.setArguments(args);
        return liveFragment;
    }

    @Override
    protected void onPostInit(Bundle savedInstanceState) {
        super.onPostInit(savedInstanceState);
        // add listener
        if (deviceItem.type() == 3 || deviceItem.type() == 8) {    // 门铃类设备
            callingController = CallingController.getInstance();
            callingController.setCallStateListener(this);
            callingController.updateCallState(callingController.getCallState());

            // 以该状态启动时，通话结束后关闭activity
            Bundle args = getArguments();
            // Only an explicit call_state of 1 counts: args with call_state 1 clear the flag and
            // set state 1, while call_state 2 or a missing key leave the flag true and the state
            // untouched.
            if(args.containsKey("call_state")) {
                final int callState = args.getInt("call_state", 0);
                if (callState == 1) {
                    keepActivityOnCallEnd = false;
                    callingController.updateCallState(callState);
                }
            }
        }
    }

    @Override
    protected void onReleaseHook() {
        super.onReleaseHook();

        // remove listener
        if (deviceItem.type() == 3 || deviceItem.type() == 8) {    // 门铃类设备
            callingController.removeCallStateListener(this);

            // An open call is ended by its state: state 1 is refused, state 2 is hung up, and any
            // other state needs no call action before ringing is stopped.
            switch (callingController.getCallState()) {
                case 1:
                    callingController.refuseCall();
                    break;

                case 2:
                    callingController.hangUp();
                    break;
            }

            callingController.stopVibrateAndRing();

            if (callingController != null) {
                CallingController.release();
            }
        }
    }

    @Override
    public void onCallStateChanged(int state) {
        // The view manager sees every state code first, including ones the switch below ignores.
        if (viewManager != null) {
            viewManager.onStatusCode(state);
        }

        switch (state) {
            case 0:
                ((CameraPlayActivity)getActivity()).getSupportActionBar().show();
                break;
            case 1:
                // Sensor-driven rotation is turned off so the forced portrait request sticks; in
                // landscape the activity is rotated to portrait, and otherwise the playback
                // controls are shown at once.
                disableOrientationLock();
                Configuration mConfiguration = getResources().getConfiguration();
                //获取当前屏幕的显示方向
                int ori = mConfiguration.orientation;
                if(ori == Configuration.ORIENTATION_LANDSCAPE){
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else {
                    ((PlaybackHost) getActivity()).setControlsVisible(true);
                }
                callingView.setVisibility(View.VISIBLE);
                callingController.setDeviceItem(deviceItem);
                callingController.initData();
                callingController.startVibrateAndRing();

                //来电时，需隐藏ActionBar
                ((CameraPlayActivity) getActivity()).getSupportActionBar().hide();
                break;
            case 3:
                callingController.refuseCall();
                break;
            case 2:
                ((YuvPlayView)playView.getPlayView()).setScaleEnabled(true);
                break;
            // Sensor rotation is restored only for wide-screen doorbells, as decided by
            // isDoorbellWideScreen, undoing the disable done in state 1.
            case 4:
                if (isDoorbellWideScreen(deviceItem)) {
                    enableOrientationLock();
                }
                Logger.debug("needKeepActivityWhenCallingEnd = " + keepActivityOnCallEnd);
                if (keepActivityOnCallEnd) {
                    ((PlaybackHost) getActivity()).setControlsVisible(true);
                    callingController.updateCallState(0);
                } else {
                    finishActivity();
                }
                break;
            // Same keep-or-finish choice as state 4, but the missed call is saved first and the
            // controls are not re-shown.
            case 5:
                callingController.saveMissedCallAlarm();

                if (keepActivityOnCallEnd) {
                    callingController.updateCallState(0);
                } else {
                    finishActivity();
                }
                break;
            default:// do nothing
                break;
        }
    }

    @Override
    public void onMessage(int what, Message msg) {

        switch (what) {
            // While the controller reports state 1, messages with this code never reach the play
            // view; with no controller (non-doorbell devices) or in any other state they are
            // passed on.
            case 2097152:
                if (callingController == null || callingController.getCallState() != 1) {
                    playView.onPlayerMessage(what, msg);
                }
                break;
            default:
                super.onMessage(what, msg);
        }
    }
}

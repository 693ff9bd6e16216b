/*
 * Shows a spinning search indicator while the host AddDeviceActivity waits for devices to bind,
 * and moves on when event bus messages arrive. initData starts the wait and finds the animation
 * view, and onResume starts a repeating rotation on that view. The event handler leads either to
 * the timeout screen or to the naming screen, which receives the activity's list of new devices.
 */
package com.cydedex.ui.devadd.lan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.library.event.EventMessage;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.ArrayList;

/**
 * Searching devices
 */
public class SearchDevicesFragment extends AddDevBaseFragment {

    private ImageView powerUpAnim;

    public static SearchDevicesFragment newInstance(StatusInfo statusInfo) {
        SearchDevicesFragment fragment = new SearchDevicesFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup group) {
        return inflater.inflate(R.layout.devadd_lan_search_devices, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Requires the host to be AddDeviceActivity; any other host makes this cast throw
        // ClassCastException.
        AddDeviceActivity activity = (AddDeviceActivity) getActivity();
        activity.startWaitingForBind();

        // onResume uses powerUpAnim without a null check, so this lookup must already have run.
        powerUpAnim = (ImageView) findView(R.id.iv_power_up_anim);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new rotation is built on each resume: one full linear turn every 2000 ms around the
        // view's centre, repeated without end.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        rotateAnimation.setDuration(2000);//设置动画持续周期
        rotateAnimation.setRepeatCount(Animation.INFINITE);//设置重复次数
        rotateAnimation.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        rotateAnimation.setStartOffset(10);//执行前的等待时间
        powerUpAnim.setAnimation(rotateAnimation);
    }

    @Override
    protected boolean needsEventBus() {
        // Turns on event bus delivery so that onEventBusMessage receives the search-result
        // messages.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        switch (msg.what) {
        case 336:
            // search timed out
            showOrHideFragment(SearchTimeoutFragment.newInstance(statusInfo), true);
            break;
        case 337:
            // devices found
            AddDeviceActivity activity = (AddDeviceActivity) getActivity();
            // The found devices come from the activity, not from the message, and become the
            // argument list of NameDevicesFragment.
            ArrayList<AddDevInfo> devices = activity.getNewDevices();
            showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, devices), true);
            break;
        default:
            break;
        }
    }
}

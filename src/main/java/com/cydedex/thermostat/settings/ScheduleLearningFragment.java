/*
 * Lets the user turn schedule learning on or off for a device and sends the choice when saved.
 * initViews reads device.schedule_learning into learningState, using 1 when there is no device.
 * Tapping a row sets learningState to 1 or 0, and updateImages shows the matching check image. On
 * save, saveLearningState calls DeviceApi.setScheduleLearning only when the choice differs from
 * the device's value. On success the DeviceItem is updated, and saveToDatabase persists it, posts
 * event 8 and leaves the screen.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;

public class ScheduleLearningFragment extends SwipeBackFragment implements View.OnClickListener {
    private DeviceItem device;

    private TextView toolbarTitle;
    private TextView saveButton;
    private RelativeLayout onLayout;
    private RelativeLayout offLayout;
    private ImageView onImage;
    private ImageView offImage;
    /**
     * Pending choice: 1 for on, 0 for off. It is written into device only after the server reports
     * success.
     */
    private int learningState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Passing the container with attachToRoot false resolves the root's layout params without
        // attaching the view here.
        View view = inflater.inflate(R.layout.fragment_schedule_learning, container, false);
        return view;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText("Schedule Learning");
    }

    @Override
    protected void initViews() {
        toolbarTitle = (TextView) findView(R.id.common_toolbar_title);
        toolbarTitle.setText("Schedule Learning");

        onLayout = (RelativeLayout) findView(R.id.rl_schedule_on);
        offLayout = (RelativeLayout) findView(R.id.rl_schedule_off);
        onImage = (ImageView) findView(R.id.img_schedule_on);
        offImage = (ImageView) findView(R.id.img_schedule_off);
        saveButton = (TextView) findView(R.id.text_save);
        saveButton.setOnClickListener(this);

        onLayout.setOnClickListener(this);
        offLayout.setOnClickListener(this);

        // Without a device the screen defaults to on so it can still render; saving then does
        // nothing, because onClick requires a device.
        if (device != null) {
            learningState = device.schedule_learning;
        } else {
            learningState = 1;
        }

        updateImages(learningState);
    }

    private void updateImages(int state) {
        // The two images are exclusive for states 0 and 1, and any other value hides both.
        onImage.setVisibility(state == 1 ? View.VISIBLE : View.INVISIBLE);
        offImage.setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.text_save:
                // If the choice is unchanged or there is no device, the save click does nothing
                // and the screen stays open.
                if (device != null && device.schedule_learning != learningState)
                    saveLearningState(learningState);
                break;
            case R.id.rl_schedule_on:
                learningState = 1;
                updateImages(learningState);
                break;
            case R.id.rl_schedule_off:
                learningState = 0;
                updateImages(learningState);
                break;
        }
    }

    private void saveLearningState(int state) {
        // The dialog is shown only if the request was issued. On success the callback stores state
        // into device before persisting it; a failure is only logged.
        boolean success = DeviceApi.setScheduleLearning(device.physical_id, device.device_type, state, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    Log.d("andy", "---result-ok-" + resultCode);
                    device.schedule_learning = state;
                    saveToDatabase(device);
                } else {
                    Log.d("andy", "---result--fail-" + resultCode);
                }
            }
        });
        if (success && progressDialog == null) {
            progressDialog = DialogUtils.showLoadingDialog(getContext());
        }
    }

    /**
     * Created at most once, because it is assigned only while null; the callback dismisses it but
     * keeps the reference.
     */
    Dialog progressDialog = null;

    /**
     * Persists the device through DeviceManager. On success it posts EventMessage code 8 with the
     * device and calls goBack; on failure it shows a centered toast.
     */
    private void saveToDatabase(final DeviceItem deviceItem) {
        DeviceManager.getInstance().updateDevice(deviceItem, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    Log.d("andy", "---write-datebase-success-" + resultCode);
                    PermissionEventBus.post(new EventMessage(8, deviceItem));
                    goBack();
                } else {
                    ResourceHelper.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }
}

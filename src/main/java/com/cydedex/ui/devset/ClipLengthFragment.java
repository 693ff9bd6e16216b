/*
 * Lets the user view and change how long a motion-triggered recording lasts for one device passed
 * in through the arguments. When the views are ready, showCurrentDuration reads
 * alarm_record_duration and if_cvr from the device and picks a mode panel through selectMode,
 * which repaints the two mode labels and shows or hides the four-button length row. Taps on the
 * four buttons go to onClick(int), which maps the index to a duration and sends it with
 * setRecordDuration only when it differs from currentDuration; the callback updates
 * currentDuration only on success. Taps on the mode labels only change what is shown and send
 * nothing.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.FourButtonsView;

/**
 * 切换视频段长度页面
 */
public class ClipLengthFragment extends SwipeBackFragment implements View.OnClickListener, FourButtonsView.OnButtonClickListener {
    /**
     * 设备的对象
     */
    private DeviceItem deviceItem;

    /**
     * 四键切换
     */
    private FourButtonsView buttons;
    /**
     * unlimited
     */
    private TextView unlimitedView;
    /**
     * custom
     */
    private TextView customView;
    /**
     * 选择类型返回文本显示
     */
    private TextView tipsView;
    /**
     * 长度时间选择层
     */
    private LinearLayout lengthLayout;
    /**
     * 加载对话框
     */
    private Dialog progressDialog = null;
    /**
     * 录像时长
     */
    private int currentDuration = 15;

    /**
     * Packs the device into the arguments under "device_item" so onCreate can read it back,
     * including after the fragment is recreated.
     */
    public static ClipLengthFragment newInstance(DeviceItem deviceItem) {
        ClipLengthFragment fragment = new ClipLengthFragment();
        Bundle data = new Bundle();
        data.putSerializable("device_item", deviceItem);
        fragment.setArguments(data);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        // Needed so the framework calls onPrepareOptionsMenu below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_new_motion_clip_length, container, false);
    }

    @Override
    protected void initViews() {
        findViews();
        // Must follow findViews, since showCurrentDuration reaches the button row and mode views
        // that findViews assigns.
        showCurrentDuration();
    }

    @Override
    protected void initData(Bundle savedInstanceBundle) {

    }

    private void findViews() {
        setTitleRes(R.string.txt_setting_item_new_motion_clip_length);
        buttons = (FourButtonsView) findView(R.id.tbv_sound_detection_sensitivity);
        buttons.setOnButtonClickListener(this);

        unlimitedView = (TextView) findView(R.id.tv_unlimited);
        unlimitedView.setOnClickListener(this);
        customView = (TextView) findView(R.id.tv_custom);
        customView.setOnClickListener(this);
        tipsView = (TextView) findView(R.id.tv_tips);
        lengthLayout = (LinearLayout) findView(R.id.ll_len);
    }

    private void showCurrentDuration() {
        // currentDuration is seeded from the device so that tapping the already selected length
        // sends no request.
        currentDuration=deviceItem.alarm_record_duration;
        // A device with if_cvr of 0 gets only the mode 0 panel with the length row hidden; any
        // other value opens the custom panel and highlights the button for the stored length.
        if (deviceItem.if_cvr == 0) {
            selectMode(0);
        } else {
            selectMode(2);
            selectButtonPosition(currentDuration);
        }
    }

    /**
     * Maps a stored length to button index 0 to 3 and moves the selector there; a value outside
     * 15, 30, 60 and 90, for example 45, falls to the default, which selects the first button and
     * returns 0. The caller here does not use the returned index.
     */
    private int selectButtonPosition(int currentDuration) {
        int position = 0;
        switch (currentDuration) {
            case 15:
                position = 0;
                buttons.setPosition(0);
                break;
            case 30:
                position = 1;
                buttons.setPosition(1);
                break;
            case 60:
                position = 2;
                buttons.setPosition(2);
                break;
            case 90:
                position = 3;
                buttons.setPosition(3);
                break;
            default:
                buttons.setPosition(0);
                break;
        }
        return position;
    }

    @Override
    public void onClick(int position) {
        int duration = 15;
        Logger.debug("position:" + position);
        switch (position) {
            case 0:
                duration = 15;
                break;
            case 1:
                duration = 30;
                break;
            case 2:
                duration = 60;
                break;
            case 3:
                duration = 90;
                break;
            default:
                duration = 15;
                break;
        }
        if (duration != currentDuration) {
            // The dialog is kept in a field so the request callback can dismiss it.
            progressDialog = DialogUtils.showLoadingDialog(activity);
            setRecordDuration(duration);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Hides the menu item with id 5 when the inherited menu contains it; a null menu or a
            // missing item is left alone.
            MenuItem itemSave = menu.findItem(5);
            if (itemSave != null) {
                itemSave.setVisible(false);
            }
        }
    }

    /**
     * 设置录像时长
     *
     * @param duration
     */
    public void setRecordDuration(final int duration) {
        // Writes alarm_record_duration through DeviceManager; the callback dismisses the dialog
        // whatever the result and moves currentDuration to the new value only on a success code,
        // so after a failure a further tap on that same button sends the request again.
        DeviceManager.getInstance().setDeviceSetting(deviceItem, "alarm_record_duration", duration, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int ret) {
                if (progressDialog != null) progressDialog.dismiss();
                if (ErrorCodes.isSuccessCode(ret)) {
                    currentDuration = duration;
                    ResourceHelper.showCenteredToast("successful ");
                } else {
                    ResourceHelper.showCenteredToast("fail");
                }
            }
        });
    }

    /**
     * Sets both mode labels to white with black text so selectMode can then highlight one of them.
     */
    private void resetModeViews() {
        unlimitedView.setBackgroundColor(Color.WHITE);
        customView.setBackgroundColor(Color.WHITE);
        unlimitedView.setTextColor(Color.BLACK);
        customView.setTextColor(Color.BLACK);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_unlimited:
                // A device with if_cvr 1 gets mode 1; any other value, including values above 1,
                // falls to mode 0.
                if (deviceItem.if_cvr == 1) {
                    selectMode(1);
                } else {//无云存储
                    selectMode(0);
                }
                break;
            case R.id.tv_custom:
                //  自定义只对有云存储设备生效
                if (deviceItem.if_cvr != 0) {
                    selectMode(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param flag case 1:不限制 ；case 2：自定义
     */
    private void selectMode(int flag) {
        // Every mode starts from the reset colours; modes 0 and 1 both hide the length row and
        // differ only in highlight colour and tip text, while mode 2 shows the row and forces the
        // tip visible. An unknown flag leaves both labels reset and the rest unchanged.
        resetModeViews();
        switch (flag) {
            case 0: //无云存储
                unlimitedView.setBackgroundColor(getColorValue(R.color.gray));
                unlimitedView.setTextColor(Color.WHITE);
                lengthLayout.setVisibility(View.GONE);
                tipsView.setText(R.string.txt_motion_clip_len_unlimited_tips_cloudless);
                break;
            case 1:
                unlimitedView.setBackgroundColor(getColorValue(R.color.color_accent));
                unlimitedView.setTextColor(Color.WHITE);
                lengthLayout.setVisibility(View.GONE);
                tipsView.setText(R.string.txt_motion_clip_len_unlimited_tips);
                break;
            case 2://有云存储
                customView.setBackgroundColor(getColorValue(R.color.color_accent));
                customView.setTextColor(Color.WHITE);
                lengthLayout.setVisibility(View.VISIBLE);
                tipsView.setText(R.string.txt_motion_clip_len_custom_tips);
                tipsView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}

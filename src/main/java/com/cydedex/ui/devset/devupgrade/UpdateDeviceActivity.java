/*
 * Drives a device firmware upgrade screen: it gets a DeviceItem from the intent (or loads it by
 * id), fills in the views, then asks DeviceManager for upgrade progress and turns the reported
 * code into an UpdateState. setUpdateState filters each incoming state against the one on screen,
 * and showState swaps which layout is visible and records the new state in updateState. While
 * UPDATING, a repeating TimerScheduler re-queries progress every five seconds, and onDestroy
 * cancels it. The views must be found before any state is drawn. Leaving by back or the submit
 * button posts event 310 or 311 with the device and sets RESULT_OK.
 */
package com.cydedex.ui.devset.devupgrade;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformUserManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.CircleProgressView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

public class UpdateDeviceActivity extends BaseActivity2 implements View.OnClickListener,TimerScheduler.TimerListener {

    /**
     * Used in milliseconds as both the first delay and the repeat period of the poller: 5 * 1000 =
     * 5000 ms, so progress is re-queried every five seconds while UPDATING.
     */
    private static final int TIMER_CHECK_UPDATE = 5 * 1000;

    //update progress view
    private ProgressBar loadingProgress;

    //device description views
    private SimpleDraweeView deviceImage;
    private TextView deviceNameText;
    private TextView currentVersionText;

    //update logs layout views
    private ViewGroup updateLogsLayout;
    private TextView latestVersionText;
    private TextView updateNoteText;
    private TextView updateLogText;
    private TextView batteryLowTips;

    //updating layout views
    private ViewGroup updatingLayout;
    private CircleProgressView updatingProgressView;
    private TextView remainTimeText;
    private TextView updatingWarnText;

    //updating result layout views
    private ViewGroup updateResultLayout;
    private TextView updateResultText;

    // submit button
    private LoadingBtn submitButton;

    /**
     * The state last drawn; only showState writes it, at its end. setUpdateState, the callbacks,
     * onClick and onBackPressed all branch on it, except where onStart forces UPDATE_AVAILABLE
     * directly.
     */
    private UpdateState updateState = UpdateState.UPDATE_CHECK_START;
    /**
     * Starts as deviceItem.version(), but every setUpdateState call overwrites it with
     * deviceItem.last_version, so labels drawn after that show the latest version.
     */
    private String      currentVersion = "";
    private DeviceItem deviceItem;
    /**
     * Set to null by stopTimer, after which startTimer does nothing, so polling cannot restart
     * once the activity is destroyed.
     */
    TimerScheduler timer = new TimerScheduler();
    /**
     * Set only when upgradeDevice reports success; parseUpdateState uses it so an old-platform
     * device reporting status 3 counts as UPDATING once the upgrade was launched from here.
     */
    private boolean updateStarted = false;

    /**
     * Takes the device from the "device_item" extra; if that is absent it loads the device by
     * "extra_device_id", draws only once the device arrives, and finishes when none comes back. If
     * DeviceManager.getInstance() returns null, neither branch draws anything.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_update_device_version);

        setTitle(com.cydedex.R.string.title_home_device_list_upgrade);

        // device info
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        // load deviceInfo
        if (deviceItem == null) {
            DeviceManager mgr = DeviceManager.getInstance();
            if (mgr != null) {
                mgr.loadDevice(getStringFromExtra("extra_device_id"), new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem item) {
                        if (item != null) {
                            deviceItem = item;
                            showDeviceInfo();
                        } else {
                            finish();
                        }
                    }
                });
            }
        } else {
            showDeviceInfo();
        }
    }

    /**显示设备信息*/
    private void showDeviceInfo() {
        // Taken before findViews, which builds the current-version label from this field.
        currentVersion = deviceItem.version();
        // Must run before startUpdateCheck, since showState uses the views assigned there.
        findViews();

        startUpdateCheck();
    }

    /**初始化控件*/
    private void findViews() {
        //update progress view
        loadingProgress = (ProgressBar) findViewById(R.id.pb_loading);

        //device description
        deviceImage = (SimpleDraweeView) findViewById(R.id.iv_device_image);
        deviceNameText = (TextView) findViewById(R.id.tv_device_name);
        currentVersionText = (TextView) findViewById(R.id.tv_device_current_version);

        //update logs view
        updateLogsLayout = (ViewGroup) findViewById(R.id.ll_update_logs);
        latestVersionText = (TextView) findViewById(R.id.tv_device_latest_version);
        updateNoteText = (TextView) findViewById(R.id.tv_device_update_note);
        updateLogText = (TextView) findViewById(R.id.tv_device_update_log);

        //updating layout
        updatingLayout = (ViewGroup) findViewById(R.id.ll_updating);
        updatingProgressView = (CircleProgressView) findViewById(R.id.pb_updating);
        remainTimeText = (TextView) findViewById(R.id.tv_updating_remain_time);
        updatingWarnText = (TextView) findViewById(R.id.tv_updating_warn);

        //updating result layout
        updateResultLayout = (ViewGroup) findViewById(R.id.ll_update_result);
        updateResultText = (TextView) findViewById(R.id.tv_update_result);

        // submit button
        submitButton = (LoadingBtn) findViewById(R.id.btn_update_submit);
        batteryLowTips = (TextView)findViewById(R.id.tips_of_battery_low);
        // Type 30 devices get a different low-battery tip; the same type check picks alternate
        // texts in showState and onBackPressed.
        if (deviceItem.type() == 30) {
            batteryLowTips.setText(R.string.tips_of_battery_low_and_activated);
        }

        //device image icon
        loadDeviceIcon(deviceImage, deviceItem);
        // device name
        deviceNameText.setText(deviceItem.device_name);
        // set current version text
        String versionText = getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + currentVersion;
        // The label is the resource text, ": ", then the version, e.g. a version of 2.0.1 gives
        // "<text>: 2.0.1".
        currentVersionText.setText(versionText);
        // set log movement method
        updateLogText.setMovementMethod(ScrollingMovementMethod.getInstance());

        submitButton.setOnClickListener(this);
    }

    /**
     * Runs each time the screen becomes visible, so the upgrade info is fetched again after
     * returning from another screen. A device not on the new platform skips confirmation: the
     * state is forced to UPDATE_AVAILABLE without drawing, so that the upgradeDevice callback,
     * which drops results in any other state, accepts the result.
     */
    @Override
    protected void onStart() {
        super.onStart();

        refreshDeviceList();

        if (!deviceItem.isNewPlatformDevice()) { //老平台设备，直接开始升级
            updateState = UpdateState.UPDATE_AVAILABLE;
            startUpgrade();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels and drops the timer before teardown so no onTimer tick reaches a destroyed
        // activity.
        stopTimer();
        super.onDestroy();
    }

    /**
     * 刷新设备
     */
    private void refreshDeviceList() {
        final Dialog dialog = DialogUtils.showLoadingDialog(mContext);
        DeviceManager.getInstance().checkDeviceUpgrade(deviceItem, false, new DeviceManager.DeviceListCallback() {
            @Override
            public void onDevices(int result, List<DeviceItem> deviceList) {
                // The dialog is dismissed whatever the result.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (ErrorCodes.isSuccessCode(result)) {
                    if (!TextUtil.isListEmpty(deviceList)) {
                        // Swaps in the fresh copy whose physical_id matches; if the request failed
                        // or nothing matches, the old object stays. Either way the progress check
                        // below runs.
                        for (DeviceItem item : deviceList) {
                            if (item.physical_id.equals(deviceItem.physical_id)) {
                                deviceItem = item;
                                break;
                            }
                        }
                    }
                }
                checkUpdateVersion();
            }
        });
    }


    /**
     * 开始检测版本升级
     */
    private void startUpdateCheck() {
        // setUpdateState falls into its default branch for UPDATE_CHECK_START and returns without
        // drawing, so showState is called directly to show the spinner.
        setUpdateState(UpdateState.UPDATE_CHECK_START);
        showState(UpdateState.UPDATE_CHECK_START);
        checkUpdateVersion();
    }

    /**
     * 检测版本升级
     */
    private void checkUpdateVersion() {
        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null && deviceItem != null) {
            // The second argument is true for old-platform devices. A failed result, or an id that
            // differs even when case is ignored, only shows a toast and leaves the state
            // unchanged.
            mgr.getUpgradeProgress(deviceItem.physical_id, !deviceItem.isNewPlatformDevice(), new DeviceManager.UpgradeProgressCallback() {

                @Override
                public void onProgress(int result, String devId, int progress, int total) {
                    if (ErrorCodes.isSuccessCode(result) && deviceItem.physical_id.equalsIgnoreCase(devId)) {
                        // Low battery overrides the reported progress: progress 1 with
                        // battery_level 2 still shows UPDATE_CAPACITY_INSUFFICIENT.
                        if (isBatteryInsufficient())
                            setUpdateState(UpdateState.UPDATE_CAPACITY_INSUFFICIENT);
                        else
                            setUpdateState(parseUpdateState(progress));
                    } else {
                        ResourceHelper.showShortToastRes(R.string.tip_update_check_failed);
                    }
                }
            });
        }
    }

    //老平台检查是否已经登录
    private void checkOldPlatformVersion() {
        // On a successful login it calls startUpgrade again; on failure nothing happens and the
        // screen stays as it is.
        OldPlatformUserManager.autoLogin(new OldPlatformUserManager.LoginResultCallback() {
            @Override
            public void onResult(int result) {
                if(ErrorCodes.isSuccessCode(result))
                    startUpgrade();
            }
        });
    }

    /**
     * Returns 2 for type 30, 1 when extend 3 is valid, and -1 otherwise or when there is no
     * device. Callers treat any value above 0 as showing the tip, so a type 30 device always shows
     * it.
     */
    public int getBatteryWarnState() {
        int status;
        if(deviceItem != null) {
            if(deviceItem.type() == 30)
                status = 2;
            else if (!deviceItem.isExtendValid(3, true))
                status = -1;
            else
                status = 1;
        }else
            status = -1;
        return status;
    }

    /**
     * 开始设备升级
     */
    private void startUpgrade() {
        // Old-platform devices without login info log in first, which re-enters this method.
        // Otherwise the battery check comes first, and only then the upgrade request.
        if(!deviceItem.isNewPlatformDevice() && OldPlatformUserManager.getLoginInfo() == null){//老平台
            checkOldPlatformVersion();
        }else {
            if (isBatteryInsufficient()){
                setUpdateState(UpdateState.UPDATE_CAPACITY_INSUFFICIENT);
            }else {
                DeviceManager mgr = DeviceManager.getInstance();
                if (mgr != null) {
                    mgr.upgradeDevice(deviceItem, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            try{
                            // The result is dropped unless the state is still UPDATE_AVAILABLE,
                            // for example when a poll has moved the screen to another state in the
                            // meantime.
                            if (updateState != UpdateState.UPDATE_AVAILABLE)
                                return;

                            submitButton.stopLoading();

                            if (ErrorCodes.isSuccessCode(result)) {
                                updateStarted = true;
                                setUpdateState(UpdateState.UPDATING);
                            } else {
                                // Result 1002 also starts the old-platform login, which re-runs
                                // startUpgrade on success, while the button is re-enabled and the
                                // failure toast is shown anyway.
                                if (result == 1002) {
                                    checkOldPlatformVersion();
                                }
                                submitButton.setEnabled(true);
                                ResourceHelper.showShortToastRes(R.string.tip_update_failed);
                            }
                        } catch (Exception e) {
                            // Any exception thrown while handling the result ends the screen with
                            // event 311 and RESULT_OK, as a plain back press would.
                            e.printStackTrace();
                            ResourceHelper.showShortToastRes(R.string.tip_update_check_failed);
                            PermissionEventBus.post(new EventMessage(311, deviceItem));
                            setResult(RESULT_OK);
                            finish();
                        }
                        }
                    });
                }
            }
        }
    }


    @SuppressLint("HandlerLeak")
    private synchronized void startTimer() {
        // cancelAll before scheduling means a second call replaces the repeating task instead of
        // adding one; the first tick comes after 5000 ms.
        if (timer != null) {
            timer.cancelAll();
            timer.scheduleRepeating(this, TIMER_CHECK_UPDATE, TIMER_CHECK_UPDATE);
        }
    }

    private synchronized void stopTimer() {
        // Synchronized with startTimer, so a schedule cannot slip in between the cancel and the
        // null.
        if (timer != null) {
            timer.cancelAll();
            timer = null;
        }
    }

    @Override
    public void onTimer(int n) {
        // The timer keeps firing in other states, but only UPDATING triggers a poll.
        if (updateState == UpdateState.UPDATING) {
            checkUpdateVersion();
        }
    }

    /**
     * 设置升级状态
     *
     * @param  state 升级状态
     */
    private void setUpdateState(UpdateState state) {
        // This runs before the filtering below, so even a repeated UPDATING call reschedules the
        // timer and pushes the next poll 5000 ms further out.
        if (state == UpdateState.UPDATING) {
            startTimer();
        }
        // Done for every incoming state, so any label showState builds uses last_version.
        currentVersion = deviceItem.last_version;
        switch(state) {
            case UPDATE_CAPACITY_INSUFFICIENT:
                break;
            case UPDATE_AVAILABLE: //更新可用
                // Going from UPDATING back to UPDATE_AVAILABLE is treated as a failed upgrade:
                // update_state 2 is saved and the failure layout is shown.
                if (updateState == UpdateState.UPDATING) { //如果之前的状态是正在更新，认为更新失败
                    state = UpdateState.UPDATE_FAILED;
                    deviceItem.update_state = 2;
                    DeviceManager.getInstance().saveDevice(deviceItem, -1, null);
                }
                break;
            case UPDATING: //正在更新
                // A repeated UPDATING from the poller is dropped so the progress animation is not
                // restarted.
                if (updateState == UpdateState.UPDATING) { //已经在更新中，不重复显示
                    return;
                }
                break;
            case UPDATE_SUCCESS: //更新成功
                // The device is marked and saved before the check below, so success is stored even
                // when it is not shown; from UPDATE_AVAILABLE, for example, the screen stays
                // unchanged.
                deviceItem.setUpgradeOk();
                DeviceManager.getInstance().saveDevice(deviceItem, -1, null);
                if (updateState != UpdateState.UPDATING && updateState != UpdateState.UPDATE_CHECK_START) { //如果之前的状态不是正在更新也不是检测版本升级，不显示更新成功
                    return;
                }
                break;
            case UPDATE_FAILED: //更新失败
                // A failure reported while not updating is shown as UPDATE_AVAILABLE: if the first
                // check returns progress 2 during UPDATE_CHECK_START, the user sees the upgrade
                // offer, not a failure.
                if (updateState != UpdateState.UPDATING) { //如果之前的状态不是正在更新，显示为更新可用
                    state = UpdateState.UPDATE_AVAILABLE;
                }
                break;
            default:
                return;
        }

        showState(state);
    }

    /**显示更新状态*/
    private void showState(UpdateState state) {
        // Each case below reveals only the views for its state.
        hideAllViews();

        switch (state) {
        case UPDATE_CHECK_START: // 开始检测设备升级
            loadingProgress.setVisibility(View.VISIBLE);
            batteryLowTips.setVisibility(View.GONE);
            break;
        case UPDATE_AVAILABLE: // 设备升级可用
            updateLogsLayout.setVisibility(View.VISIBLE);
            int  batteryWarnState = getBatteryWarnState();
            batteryLowTips.setVisibility(batteryWarnState > 0 ? View.VISIBLE : View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            String latestVersionString;
            // When no upgrade is offered, the latest label repeats currentVersion, the button
            // stays disabled and the note is left as it was.
            if(!deviceItem.canUpgrade()){
                latestVersionString = getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + currentVersion;
                latestVersionText.setText(latestVersionString);
                submitButton.setEnabled(false);
            }else {
                latestVersionString = getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + deviceItem.last_version;
                latestVersionText.setText(latestVersionString);
                submitButton.setEnabled(true);
                String updateNote = getResources().getString(R.string.txt_home_update_device_update_note);
                updateNoteText.setText(updateNote);
            }
            // Turns literal backslash-n pairs into line breaks, so "a\\nb" shows as two lines.
            updateLogText.setText(deviceItem.update_description.replace("\\n", "\n"));
            break;
        case UPDATING: // 正在升级中
            updatingLayout.setVisibility(View.VISIBLE);
            batteryLowTips.setVisibility(View.GONE);
            // Starts the progress view's own animation; the SUCCESS and FAILED cases stop it.
            updatingProgressView.startTimer();
            // The remaining-time text is built but then hidden.
            String remainTimeString = "10 " + getResources().getString(R.string.device_updating_time_remain);
            remainTimeText.setText(remainTimeString);
            remainTimeText.setVisibility(View.GONE);
            updatingWarnText.setText(getResources().getString(deviceItem.type() == 30 ? R.string.device_updating_warn1 : R.string.device_updating_warn));
            break;
        case UPDATE_SUCCESS: // 更新成功
            // currentVersion already holds last_version here, so the current-version label now
            // shows the new version.
            updatingProgressView.stopTimer();
            String currentVersionString = getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + currentVersion;
            currentVersionText.setText(currentVersionString);
            updateResultLayout.setVisibility(View.VISIBLE);
            batteryLowTips.setVisibility(View.GONE);
            updateResultText.setText(R.string.txt_updated_succ);
            // Bounds must be set because setCompoundDrawables uses them as given; the fourth slot
            // places the icon below the text.
            Drawable drawableTop = getResources().getDrawable(R.drawable.device_update_success);
            drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
            updateResultText.setCompoundDrawables(null, null, null, drawableTop);
            batteryWarnState = getBatteryWarnState();
            batteryLowTips.setVisibility(batteryWarnState > 0 ? View.VISIBLE : View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            // The button becomes a done button; onClick in UPDATE_SUCCESS posts 310 and finishes.
            submitButton.setText(R.string.done);
            break;
        case UPDATE_FAILED: // 更新失败
            updatingProgressView.stopTimer();
            updateResultLayout.setVisibility(View.VISIBLE);
            batteryLowTips.setVisibility(View.GONE);
            updateResultText.setText(R.string.txt_udpated_failed);
            Drawable drawable = getResources().getDrawable(R.drawable.device_update_failed);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            updateResultText.setCompoundDrawables(null, null, null, drawable);
            batteryWarnState = getBatteryWarnState();
            batteryLowTips.setVisibility(batteryWarnState > 0 ? View.VISIBLE : View.GONE);
            submitButton.setVisibility(View.VISIBLE);
            // Retry goes through onClick, which calls startUpdateCheck for UPDATE_FAILED.
            submitButton.setText(R.string.retry);
            break;
        case UPDATE_CAPACITY_INSUFFICIENT: // 电量不足，无法升级
            updateLogsLayout.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            // No upgrade is offered here: the latest label repeats currentVersion and the button
            // is disabled.
            latestVersionString = getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + currentVersion;
            latestVersionText.setText(latestVersionString);
            submitButton.setEnabled(false);
            updateLogText.setText(deviceItem.update_description.replace("\\n", "\n"));
            batteryWarnState = getBatteryWarnState();
            batteryLowTips.setVisibility(batteryWarnState > 0 ? View.VISIBLE : View.GONE);
            break;
        default:
            break;
        }
        // Recorded after drawing, so every later check sees the state that is actually on screen.
        updateState = state;
    }

    private void hideAllViews() {
        loadingProgress.setVisibility(View.GONE);
        updateLogsLayout.setVisibility(View.GONE);
        updatingLayout.setVisibility(View.GONE);
        updateResultLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        batteryLowTips.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so it gets the same exit handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Success exits with event 310; every other exit posts 311, and every path sets RESULT_OK.
        if (updateState == UpdateState.UPDATE_SUCCESS) {
            PermissionEventBus.post(new EventMessage(310, deviceItem));
            setResult(RESULT_OK);
            finish();
        } else if (updateState == UpdateState.UPDATING) {
            // While updating, leaving needs confirmation: only the positive button finishes, and
            // cancelling keeps the screen open.
            DialogUtils.showResConfirm(this, deviceItem.type() == 30 ?  R.string.device_updating_warn_dialog1 : R.string.device_updating_warn_dialog, R.string.cancel, R.string.txt_dev_update_leave, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        PermissionEventBus.post(new EventMessage(311, deviceItem));
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        } else {
            PermissionEventBus.post(new EventMessage(311, deviceItem));
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_update_submit: // 提交
            if (updateState == UpdateState.UPDATE_AVAILABLE) {
                // Offline new-platform devices are blocked; old-platform devices go ahead whether
                // or not they are online.
                if (deviceItem.isNewPlatformDevice() && !deviceItem.isOnline()) {
                    ResourceHelper.showShortToastRes(R.string.tip_device_offline);
                } else
                    startUpgrade();
            } else if (updateState == UpdateState.UPDATE_SUCCESS) {
                PermissionEventBus.post(new EventMessage(310, deviceItem));
                setResult(RESULT_OK);
                finish();
            } else if (updateState == UpdateState.UPDATE_FAILED) {
                // Retry starts again from the check state with the spinner.
                startUpdateCheck();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 根据升级进度解析升级状态
     *
     * @param upgradeStatus 升级进度
     *
     * @return 升级状态
     */
    private UpdateState parseUpdateState(int upgradeStatus) {
        // Codes other than 0 to 3 return UPDATE_CHECK_START, which setUpdateState drops in its
        // default branch, so the screen stays unchanged.
        UpdateState state = UpdateState.UPDATE_CHECK_START;

        switch(upgradeStatus) {
        case 0:
            state = UpdateState.UPDATE_SUCCESS;
            break;
        case 1:
            state = UpdateState.UPDATING;
            break;
        case 2:
            state = UpdateState.UPDATE_FAILED;
            break;
        case 3:
            // Status 3 on an old-platform device depends on updateStarted: true gives UPDATING,
            // false gives UPDATE_AVAILABLE.
            if (deviceItem.isNewPlatformDevice()) {
                state = UpdateState.UPDATE_AVAILABLE;
            } else if (updateStarted) { //老平台升级，启动了更新，认为正在更新
                state = UpdateState.UPDATING;
            } else {//老平台升级，未启动更新，认为更新可用
                state = UpdateState.UPDATE_AVAILABLE;
            }
            break;
        default:
            break;
        }

        return state;
    }

    /**
     * 根据设备型号或类型加载设备的图标
     */
    protected void loadDeviceIcon(SimpleDraweeView imageView , DeviceItem info) {
        // A bundled icon is set first by type, and unlisted types use the ipc icon; a remote image
        // load follows.
        switch (info.type()) {
            case 0:
            case 22:
            case 23:
                imageView.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
            case 2:
                imageView.setActualImageResource(R.drawable.dev_icon_dvr);
                break;
            case 1:
                imageView.setActualImageResource(R.drawable.dev_icon_nvr);
                break;
            case 6:
            case 14:
                imageView.setActualImageResource(R.drawable.dev_icon_lamp);
                break;
            case 3:
            case 8:
                imageView.setActualImageResource(R.drawable.dev_icon_bell);
                break;
            case 7:
                imageView.setActualImageResource(R.drawable.dev_icon_pivot);
                break;
            default:
                imageView.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
        }

        // The remote icon URL comes from device_model when that is non-empty, otherwise from the
        // type.
        if (!TextUtil.isStringEmpty(info.device_model)) {
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(info.device_model)),imageView);
        } else {
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.getIconUrl(info.type())),imageView);
        }
    }

    /**
     * 检查电量是否不足以升级
     */
    private boolean isBatteryInsufficient(){
        // For type 30, any non-null passive_device entry with battery_level 2 or 3 makes the
        // battery insufficient at once. Otherwise it falls through to the device's own level;
        // since getBatteryWarnState is 2 for this type, only the level matters.
        if(deviceItem.type() == 30) {//被动设备
            ArrayList<AccessItem> accessList = deviceItem.passive_device;
            if(accessList != null && accessList.size() > 0){
                for (AccessItem item : accessList){
                    if(item != null && (item.battery_level == 2 || item.battery_level == 3)){
                        return true;
                    }
                }
                return getBatteryWarnState() > 0 && (deviceItem.battery_level == 2 || deviceItem.battery_level == 3);
            }else {
                return getBatteryWarnState() > 0 && (deviceItem.battery_level == 2 || deviceItem.battery_level == 3);
            }
        }else
            return getBatteryWarnState() > 0 && (deviceItem.battery_level == 2 || deviceItem.battery_level == 3);
    }

    /**
     * Every value has its own case in showState; setUpdateState draws all of them except
     * UPDATE_CHECK_START, which only startUpdateCheck draws directly.
     */
    private enum UpdateState {
        UPDATE_CHECK_START, // 升级检测开始
        UPDATE_AVAILABLE, // 可用升级
        UPDATING, // 正在升级
        UPDATE_SUCCESS,
        UPDATE_FAILED,
        UPDATE_CAPACITY_INSUFFICIENT,
    };
}

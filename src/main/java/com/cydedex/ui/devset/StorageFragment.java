/*
 * Shows a device's SD card usage and runs a card format, driven by the replies of a
 * DeviceAccSetEngine. initData chooses the starting view. Without the SD ability it shows status
 * -1, and when the device is offline it shows status 4. Otherwise it shows a loading dialog and
 * sends a query, and the type-21 reply fills freeCapacity and usedCapacity and calls
 * showStorageStatus. Formatting is a small state machine kept in formatState. startFormat sends
 * the request and starts a 100 ms progress timer, and an accepted type-22 reply starts a 5-second
 * poll of the same query. The poll ends when the card reports 0 (done) or 2 (failed), or when the
 * ticks pass 600 (timeout). showCloudStatus is only called with 0 here.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.CircleProgressBar;
import com.cydedex.support.widget.StoragePieChart;
import com.cydedex.support.widget.TipsColorTextView;
import com.cydedex.support.widget.timeview.CovedProgressBar;

import java.text.DecimalFormat;
import java.util.Map;

@SuppressLint("ValidFragment")
public class StorageFragment extends SwipeBackFragment implements View.OnClickListener {
    private View localContainer;
    private View cloudContainer;
    private View emptyContainer;
    private View sdcardEmptyIcon;
    private View sdcardEmptyText;
    private View cloudEmptyIcon;
    private View cloudEmptyTips;

    private TipsColorTextView cloudUsedTips;
    private TipsColorTextView sdcardUsedTips;

    private TipsColorTextView sdcardAvailableTips;
    private TipsColorTextView cloudAvailableTips;
    private StoragePieChart sdcardChart;
    private StoragePieChart cloudChart;

    private TextView offlineText;
    private TextView formatButton;
    private CovedProgressBar formatProgressBar;
    private Dialog loadingDialog = null;
    private TimerScheduler timer = null;
    private DeviceAccSetEngine accSetEngine = null;
    protected DeviceItem deviceItem;

    /**
     * The status most recently passed to showStorageStatus; -255 until the first call.
     */
    private int storageStatus = -255;
    /**
     * Capacities from the latest query reply; they are shown divided by 1000 with a "G" suffix.
     */
    private float usedCapacity = 0.0f;
    private float freeCapacity = 0.0f;

    /**
     * Counts progress timer firings since the format began. At 100 ms per tick, 600 ticks is about
     * one minute, after which the format is treated as timed out (state 4).
     */
    private int progressTicks = 0;
    /**
     * 0 until a format begins. After that it is 1 once the request is sent, 2 once the device
     * accepts it, and 3 or 4 after a failure or timeout.
     */
    private int formatState = 0;

    private FormatProgressDialog progressDialog = null;

    final DeviceAccSetEngine.OperateCallback storageInfoListener = new DeviceAccSetEngine.OperateCallback() {
        @Override
        public void onOperateResult(int type, boolean success, String body) {
            Logger.debug("total content="+body);
            // Replies can arrive after the view is gone, so nothing is touched unless the fragment
            // is still active.
            if (!isStateActive())
                return;

            // 21 answers the storage query, 22 the format request
            if (type == 21) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (success) {
                    // Only these four keys are kept. The values are strings parsed with
                    // Integer.valueOf and Float.valueOf, so a non-numeric value throws
                    // NumberFormatException out of this callback.
                    Map<String, String> params = JsonUtils.jsonToMap(body, new String[]{"desc", "free", "sd_card", "used"});
                    if (body != null && params.size() != 0) {
                        int status;
                        if (params.containsKey("sd_card")) {
                            status = Integer.valueOf(params.get("sd_card"));
                        } else {
                            // A missing "sd_card" gives -1, the same value initData uses for a
                            // device without the ability, so the no-card layout is shown.
                            status = -1;
                        }
                        // A missing "free" or "used" key keeps the value from the previous reply.
                        if (params.containsKey("free")) {
                            float free = Float.valueOf(params.get("free"));
                            freeCapacity = free;
                        }

                        if (params.containsKey("used")) {
                            float used = Float.valueOf(params.get("used"));
                            usedCapacity = used;
                        }
                        // While no format is running, the reply only refreshes the display. During
                        // a format the same reply is the poll result: 0 completes it (5), 2 fails
                        // it (3), and any other status keeps it waiting.
                        if (formatState == 0) {
                            showStorageStatus(status);
                        } else {
                            if (status == 0) {
                                onFormatStateChanged(5);
                            } else if (status == 2) {
                                onFormatStateChanged(3);
                            }
                        }
                    }
                } else if (formatState == 0) {
                    // A failed query while idle shows status -2, which is drawn like status 1 with
                    // the empty-card icon. During a format a failed poll is ignored, and the
                    // progress timer keeps counting toward the timeout.
                    showStorageStatus(-2);
                }
            } else if (type == 22) {
                if (success) {
                    // Acceptance moves the state to 2, but only from 1; rejection fails the format
                    // with 3.
                    onFormatStateChanged(2);
                } else {
                    onFormatStateChanged(3);
                }
            }
        }
    };

    final TimerScheduler.TimerListener progressTimerListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int id) {
            if (!isStateActive())
                return;

            if (0.0f != freeCapacity) {
                Float stogage = (freeCapacity + usedCapacity) / 1000;
                if (stogage <= 16) {
                    progressTicks++;
                } else if (stogage <= 32) {
                    progressTicks++;
                } else {
                    progressTicks++;
                }
            } else {
                progressTicks++;
            }
            // For example, tick 300 draws 300 * 100 / 600 = 50 percent. Once past 600, state 4
            // cancels the timer. The bar is only updated while the state is 1 or 2.
            if (progressTicks > 600) {
                onFormatStateChanged(4);
            } else if (formatState == 1 || formatState == 2) {
                formatProgressBar.setmProgress((int) (progressTicks * 100.0f / 600.0f));
            }
        }
    };

    public static StorageFragment newInstance(DeviceItem item) {
        StorageFragment fragment = new StorageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        deviceItem = (DeviceItem)getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_storage, null);
    }

    @Override
    protected void initViews() {
        localContainer = findView(R.id.local_container);
        cloudContainer = findView(R.id.cloud_container);
        emptyContainer = findView(R.id.empty_container);

        sdcardEmptyIcon = localContainer.findViewById(R.id.iv_sdcard_empty);
        sdcardEmptyText = localContainer.findViewById(R.id.tv_sdcard_empty);
        cloudEmptyIcon = cloudContainer.findViewById(R.id.iv_cloud_empty);
        cloudEmptyTips = cloudContainer.findViewById(R.id.tips_cloud_empty);
        cloudUsedTips = (TipsColorTextView)findView(R.id.tips_status_cloud_used);
        cloudAvailableTips = (TipsColorTextView)findView(R.id.tips_status_cloud_available);
        sdcardUsedTips = (TipsColorTextView)findView(R.id.tips_status_sdcard_used);
        sdcardAvailableTips = (TipsColorTextView)findView(R.id.tips_status_sdcard_available);
        sdcardChart = (StoragePieChart)localContainer.findViewById(R.id.cpb_sdcard_storage);
        cloudChart = (StoragePieChart)cloudContainer.findViewById(R.id.cpb_cloud_storage);
        offlineText = (TextView)localContainer.findViewById(R.id.tv_device_off_line);
        formatButton = (TextView)localContainer.findViewById(R.id.btn_format);
        formatProgressBar = (CovedProgressBar)localContainer.findViewById(R.id.format_progress_bar);

        formatButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle) {
        setTitleRes(R.string.title_sdcard_manage);

        // hasSdcardAbility returns false when deviceItem is null, so a missing argument shows the
        // no-card layout.
        if (hasSdcardAbility()) {
            if (deviceItem.isOnline()) {
                // The timer and the engine exist only on this branch. Statuses 0 and 2 are the
                // ones that show the format button, and only the engine's replies produce them, so
                // startFormat can use both objects.
                timer = new TimerScheduler();
                loadingDialog = DialogUtils.showLoadingDialog(activity);
                accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
                accSetEngine.setCallback(storageInfoListener);
                // Its reply comes back to storageInfoListener as a type-21 storage report. The
                // same call is used again later to poll during a format.
                accSetEngine.sendResetCommand();
            } else {
                // device offline
                showStorageStatus(4);
            }
        } else {
            showStorageStatus(-1);
        }
        // The cloud section always starts in its empty state.
        showCloudStatus(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_format:
                // Only the positive button starts a format; cancelling does nothing.
                DialogUtils.showResDialog(activity, R.string.tip_storage_local_format_title, R.string.tip_storage_local_format_content, R.string.cancel,
                    R.string.txt_sdcard_btn_format, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    startFormat();
                                    break;
                            }
                        }
                    });
                break;
        }
    }

    @Override
    public void onDestroyView() {
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        if (timer != null) {
            // Stops the progress timer and any active poll together. The field itself is left set.
            timer.cancelAll();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    private boolean hasSdcardAbility() {
        if (deviceItem != null) {
            return deviceItem.isExtendValid(17, false);
        }
        return false;
    }

    private boolean hasCloudAbility() {
        // Any device type other than 7 counts as capable; type 7 also needs extend flag 29. It is
        // only used by status 0 to decide whether the format button may appear.
        return deviceItem.type() != 7 || deviceItem.isExtendValid(29, false);
    }

    /**
     * Status -1 shows the no-card layout together with the cloud section. Every other status shows
     * the local section, hides the cloud one and leaves the format button enabled only for 0. A
     * status with no case below changes only the containers and the button's enabled state.
     */
    private void showStorageStatus(int status) {
        Logger.debug("total status==="+status);
        storageStatus = status;
        if (status == -1) {
            localContainer.setVisibility(View.VISIBLE);
            sdcardEmptyIcon.setVisibility(View.VISIBLE);
            sdcardEmptyText.setVisibility(View.VISIBLE);
            formatButton.setVisibility(View.GONE);
            sdcardChart.setVisibility(View.GONE);
            sdcardUsedTips.setVisibility(View.GONE);
            sdcardAvailableTips.setVisibility(View.GONE);
            cloudContainer.setVisibility(View.VISIBLE);
            showCloudStatus(0);
        } else {
            localContainer.setVisibility(View.VISIBLE);
            cloudContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // 0 is OK
            if (status == 0) {
                formatButton.setEnabled(true);
            } else {
                formatButton.setEnabled(false);
            }
            switch (status) {
                case -2:
                case 1:
                    sdcardEmptyIcon.setVisibility(View.VISIBLE);
                    sdcardEmptyText.setVisibility(View.VISIBLE);
                    formatButton.setVisibility(View.GONE);
                    sdcardChart.setVisibility(View.GONE);
                    sdcardUsedTips.setVisibility(View.GONE);
                    sdcardAvailableTips.setVisibility(View.GONE);
                    break;
                case 0:
                    sdcardEmptyIcon.setVisibility(View.GONE);
                    sdcardEmptyText.setVisibility(View.GONE);
                    sdcardChart.setVisibility(View.VISIBLE);
                    if (hasCloudAbility()) {
                        // If the progress bar is still showing, as it is right after a format
                        // finishes, the button appears after a one-second delay instead of at
                        // once.
                        if (formatProgressBar.getVisibility() != View.VISIBLE) {
                            formatButton.setVisibility(View.VISIBLE);
                        } else {
                            formatButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    formatButton.setVisibility(View.VISIBLE);
                                }
                            }, 1000);
                        }
                    } else {
                        // INVISIBLE hides the button but keeps its layout space.
                        formatButton.setVisibility(View.INVISIBLE);
                    }
                    float total = usedCapacity + freeCapacity;
                    Logger.debug("total mUsedCapacity="+usedCapacity);
                    Logger.debug("total mFreeCapacity="+freeCapacity);
                    // For example, used 12500 and free 20000 give a total of 32500: the chart
                    // shows 12500 * 100 / 32500 ≈ 38.5, and "0.##" prints "12.5G" and "20G". A
                    // zero total skips the division and shows 0G for both.
                    if (0.0f < total) {
                        sdcardChart.setmUsedStorage(usedCapacity * 100 / total);
                        DecimalFormat df = new DecimalFormat("0.##");
                        sdcardUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, df.format(usedCapacity / 1000) + "G"));
                        sdcardAvailableTips.setTips(getString(R.string.tip_storage_local_free_storage, df.format(freeCapacity / 1000) + "G"));
                    } else {
                        sdcardChart.setmUsedStorage(0.0f);
                        DecimalFormat df = new DecimalFormat("0.##");
                        sdcardUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, df.format(0L) + "G"));
                        sdcardAvailableTips.setTips(getString(R.string.tip_storage_local_free_storage, df.format(0L) + "G"));
                    }
                    break;
                case 2:
                    offlineText.setVisibility(View.VISIBLE);
                    // This is the only non-zero status that enables the button again after the
                    // disable above, so an unmounted card can still be formatted.
                    offlineText.setText("SDCard is unmounted,please format it! ");
                    formatButton.setEnabled(true);
                    formatButton.setVisibility(View.VISIBLE);
                    sdcardUsedTips.setVisibility(View.GONE);
                    sdcardAvailableTips.setVisibility(View.GONE);
                    formatProgressBar.setVisibility(View.GONE);
                    sdcardChart.setVisibility(View.GONE);
                    break;
                case 3:
                case 4:
                    sdcardChart.setVisibility(View.GONE);
                    formatButton.setVisibility(View.GONE);
                    sdcardUsedTips.setVisibility(View.GONE);
                    sdcardAvailableTips.setVisibility(View.GONE);
                    offlineText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void showCloudStatus(int cloudStatus) {
        // Only 0 and 1 change anything. Status 1 shows a full chart with fixed "0G" labels, and
        // any other value is ignored.
        switch (cloudStatus) {
            case 0:
                cloudChart.setVisibility(View.GONE);
                cloudUsedTips.setVisibility(View.GONE);
                cloudAvailableTips.setVisibility(View.GONE);
                cloudEmptyIcon.setVisibility(View.VISIBLE);
                cloudEmptyTips.setVisibility(View.VISIBLE);
                break;
            case 1:
                cloudChart.setVisibility(View.VISIBLE);
                cloudUsedTips.setVisibility(View.VISIBLE);
                cloudAvailableTips.setVisibility(View.VISIBLE);
                cloudChart.setmUsedStorage(100.0f);
                cloudUsedTips.setTips(getString(R.string.tip_storage_local_used_storage, "0G"));
                cloudAvailableTips.setTips(getString(R.string.tip_storage_local_free_storage, "0G"));
                break;
            default:
                break;
        }

    }

    /**
     * Each transition is guarded by the current state, so late or repeated replies are ignored. 2
     * only follows 1, 3 and 4 follow 1 or 2, and 5 only follows 2.
     */
    protected void onFormatStateChanged(int newState) {
        // State 1 is accepted from any state, so a format can start again after a failure or
        // timeout; the tick count restarts at zero.
        if (newState == 1) { // start format
            progressTicks = 0;
            formatButton.setEnabled(false);
            formatState = newState;
        } else if (newState == 2) { // format request accepted
            if (formatState == 1) {
                formatState = newState;
                // Every 5 seconds the storage query is sent again. Its type-21 reply is judged by
                // the formatState branch in storageInfoListener.
                timer.scheduleRepeating(new TimerScheduler.TimerListener() {
                    @Override
                    public void onTimer(int id) {
                        if (!isStateActive())
                            return;

                        accSetEngine.sendResetCommand();
                    }
                }, 5 * 1000);
            }
        } else if (newState == 3 || newState == 4) {
            if (formatState == 1 || formatState == 2) {
                formatState = newState;
                progressTicks = 0;
                // cancelAll stops both the progress ticks and the poll, so neither can fire after
                // a failure.
                timer.cancelAll();
                formatButton.setEnabled(true);
                formatProgressBar.setVisibility(View.INVISIBLE);
                formatButton.setVisibility(View.VISIBLE);
                ResourceHelper.showShortToastRes(R.string.tip_failed);
            }
        } else if (newState == 5) {
            if (formatState == 2) {
                progressTicks = 0;
                timer.cancelAll();
                formatButton.setEnabled(true);
                // Redraws with the capacities from the reply that reported completion. The
                // progress bar is still visible at this point, so showStorageStatus delays showing
                // the button by one second.
                showStorageStatus(0);
                // When the bar finishes its done animation, it is hidden, the button comes back
                // after a one-second delay and a success toast appears.
                formatProgressBar.setDone(new CovedProgressBar.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        formatProgressBar.setVisibility(View.INVISIBLE);
                        formatButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                formatButton.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                        ResourceHelper.showShortToastRes(R.string.tip_success);
                    }
                });
            }
        }
    }

    private void startFormat() {
        // The request is sent and the 100 ms ticks are started before entering state 1. The button
        // is then hidden in favour of the progress bar, and the offline or unmounted text is
        // cleared.
        accSetEngine.sendOpType(1);
        timer.scheduleRepeating(progressTimerListener, 100);
        onFormatStateChanged(1);
        formatButton.setVisibility(View.INVISIBLE);
        formatProgressBar.setVisibility(View.VISIBLE);
        offlineText.setVisibility(View.GONE);
    }

    /**
     * A dialog that lays out a circular progress bar with the "format running" message from its
     * layout.
     */
    static class FormatProgressDialog extends Dialog {
        private CircleProgressBar progressBar;

        protected FormatProgressDialog() {
            super(null);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_dialog_progress);
            TextView messageLabel = (TextView)findViewById(R.id.tv_message);
            // Kept in a field, while the message label is set once here and then discarded.
            progressBar = (CircleProgressBar)findViewById(R.id.cpb_progress);
            messageLabel.setText(R.string.tip_storage_local_format_running);
        }
    }
}

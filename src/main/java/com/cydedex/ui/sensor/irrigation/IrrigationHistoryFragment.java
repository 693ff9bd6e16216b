/*
 * Shows the watering history of one access on a device as a pull-to-refresh expandable list,
 * loaded from the server 20 records at a time. Pulling down resets the cursor maxTime to 0 and
 * replaces historyData. Pulling up sends the start time of the last loaded record and appends the
 * next page. showHistory redraws the adapter, list and empty view from historyData. An event-bus
 * message with what 28 asks the user to confirm, then deletes the history on the server and resets
 * the list. If the schedule cache is empty, it is loaded before the first history request.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.WaterRecordResponse;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.cydedex.ui.adapter.IrrigationScheduleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IrrigationHistoryFragment extends SwipeBackFragment  {

    private PullToRefreshExpandableListView listView;
    private IrrigationScheduleAdapter historyAdapter;
    private LinearLayout emptyView;
    private View rootView;

    private DeviceItem device;
    private AccessItem access;

    /**
     * Holds every record loaded so far. A first-page load or a successful delete replaces it with
     * a new object, and later pages are appended to it.
     */
    private WaterRecordResponse historyData = new WaterRecordResponse();
    /**
     * Paging cursor sent as max_time. 0 asks for the newest page; otherwise it is the start time
     * of the oldest record already shown.
     */
    private Long maxTime = 0l;

    protected Dialog loadingDialog;

    public static IrrigationHistoryFragment newInstance(DeviceItem device, AccessItem access) {
        IrrigationHistoryFragment f = new IrrigationHistoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        args.putSerializable("access_item", access);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate so that device and access are set before initViews, whose first step
        // uses them to load schedules.
        device = (DeviceItem) getSerializableArg("device_item");
        access = (AccessItem) getSerializableArg("access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_irrigation_history, container, false);
        return rootView;
    }

    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            maxTime = 0l;
            loadHistory(maxTime);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // With no records loaded, maxTime keeps its value, which is 0 at start or after a
            // pull-down, so the first page is fetched again and replaces the list. Example: after
            // 20 records whose last start_time is T, the request sends max_time T and the reply is
            // appended.
            if ((historyData != null) && (historyData.getData() != null) && (historyData.getData().size() > 0))
                maxTime = historyData.getData().get(historyData.getData().size() - 1).getStart_time();
            loadHistory(maxTime);
        }
    };

    @Override
    protected void initViews() {

        loadSchedulesIfEmpty();

        listView = (PullToRefreshExpandableListView)rootView.findViewById(R.id.list_fragment);
        listView.getRefreshableView().setGroupIndicator(null);
        // BOTH allows a pull down for a fresh load and a pull up for the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The adapter starts with the initial empty response. showHistory hands it the current
        // object after each load.
        historyAdapter = new IrrigationScheduleAdapter(getActivity(), historyData);
        listView.getRefreshableView().setAdapter(historyAdapter);
        listView.setOnRefreshListener(refreshListener);
        initLoadingViews(listView);

        emptyView = (LinearLayout) findView(R.id.no_data);

        // The loading view set up by initLoadingViews stays until the first reply arrives, whose
        // callback calls showContent.
        showLoading();
        loadHistory(maxTime);
    }

    private void loadHistory(final Long startTime) {

        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("hub_id", device.physical_id);
        paramMap.put("physical_id", access.physical_id);
        paramMap.put("max_time", startTime);
        // Page size: each request asks for 20 records.
        paramMap.put("count", 20);

        DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterHistoryPath, paramMap, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject data) {
                // showContent and onRefreshComplete run before the result check, so the loading
                // view and the pull header stop on failure too.
                showContent();
                listView.onRefreshComplete();
                if (ErrorCodes.isSuccessCode(result)) {
                    WaterRecordResponse temp = new Gson().fromJson(data.toString(), WaterRecordResponse.class);

                    // A non-zero cursor means a later page, so its records go after the existing
                    // ones. A zero cursor means a first page, which replaces historyData and drops
                    // any pages loaded before.
                    if (startTime != 0l) {
                        historyData.getData().addAll(temp.getData());
                    } else {
                        historyData = temp;
                    }

                    showHistory();

                } else
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
            }
        });
    }

    /**
     * Shows the list when it holds records and the empty view otherwise. It only refreshes the UI.
     */
    private void showHistory(){
        if (historyData.getData().size() > 0) {
            // The adapter is given the current object each time because a first-page load or a
            // delete replaces historyData with a new instance.
            historyAdapter.setData(historyData);
            historyAdapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void deleteHistory() {

        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("hub_id", device.physical_id);
        paramMap.put("physical_id", access.physical_id);

        // Only the hub and physical ids are sent, with no time range, so the request covers this
        // access's whole history.
        DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterHistoryDelPath, paramMap, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject data) {
                listView.onRefreshComplete();
                if (ErrorCodes.isSuccessCode(result)) {
                    // On success the local data is swapped for a new response object and redrawn.
                    historyData = new WaterRecordResponse();
                    showHistory();
                } else
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
            }
        });
    }

    @Override
    protected void initData(Bundle savedBundle) {

    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        int nWhat = msg.what;
        switch (nWhat) {
            // Message 28 opens a confirmation dialog. Only the positive button starts
            // deleteHistory; the other button does nothing more.
            case 28:

                DialogUtils.showResConfirmCancelable( getActivity(), R.string.txt_schedule_del, R.string.cancel, R.string.clear, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            deleteHistory();
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Runs only when ScheduleManager holds no schedules. It blocks the screen with a
     * non-cancelable loading dialog until onSchedulesLoaded, and the cached callback is ignored.
     * When loading ends, the history list is redrawn from whatever historyData holds at that
     * moment.
     */
    public void loadSchedulesIfEmpty() {
        List<IrrigationSchedule> schedules = ScheduleManager.getSchedules();
        if(schedules.isEmpty()){
            loadingDialog = DialogUtils.showLoadingDialog(activity);
            loadingDialog.setCancelable(false);
            ScheduleManager.loadSchedules(device, access, new ScheduleManager.ScheduleListener() {

                @Override
                public void onSchedulesCached(ArrayList<IrrigationSchedule> schedules) {
                }

                @Override
                public void onSchedulesLoaded(ArrayList<IrrigationSchedule> schedules) {
                    // The null check and reset make sure the dialog is dismissed once and not
                    // touched after that.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    showHistory();
                }

            });
        }
    }
}

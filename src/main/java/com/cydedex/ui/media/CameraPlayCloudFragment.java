/*
 * Plays a device's cloud recordings on top of the shared playback base class, keeping a portrait
 * and a landscape timeline in step. Startup checks cloud support, ownership and subscription
 * (prepareInitial, checkOwnership, queryCloudStorage). initPlayRange then sets the timeline
 * window, and loadRecordsFromNet fetches slices, keeps those on the day being shown, draws them
 * and seeks to the first playable point. A bottom calendar dialog marks the days that have cloud
 * video, and picking one reruns the fetch for that day. Times are GMT SimpleDates shifted by the
 * device's offset_seconds, so day boundaries follow the device's clock rather than the phone's.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.api.CloudRequest;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.Calendar.CustomCalendar;
import com.cydedex.support.widget.Calendar.DayInfo;
import com.cydedex.support.widget.materialshowcaseview.IShowcaseListener;
import com.cydedex.support.widget.materialshowcaseview.MaterialShowcaseView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.adapter.FilterAdapter;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.media.callback.PlayerStatusListener.PlayerStatus;
import com.cydedex.ui.media.playback.MediaLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built through newInstance. onCreate creates the calendar views and analytics before the base
 * class runs, and every method that touches calendar, calendarDialog or analytics relies on that
 * step.
 */
public class CameraPlayCloudFragment extends BasePlaybackFragment {

    private final String TAG = "CameraPlayCloudFragment";

    /**
     * 事件过滤适配器
     */
    private FilterAdapter filterAdapter;
    /**
     * 事件类型类别
     */
    private String alarmType;
    /**
     * These filter views, together with cancelButton and doneButton, are reassigned each time
     * resumePlay builds a new popup, so they always refer to the most recent one.
     */
    private GridView categoryGrid;
    private TextView alarmFilterTitle;

    /**
     * 取消按钮
     */
    private TextView cancelButton;

    /**
     * 确定按钮
     */
    private TextView doneButton;

    private View eventFilterBackground;
    /**
     * Slices of the day being shown, as kept by loadRecordsFromNet. It stays null until a fetch
     * returns slices, and each such fetch replaces the list instead of merging into it.
     */
    private List<RecordSlice> recordSlices;
    /**
     * The request range of the latest initPlayRange. updateFrameTime needs both bounds set before
     * it re-queries slices.
     */
    private SimpleDate rangeStart;
    private SimpleDate rangeEnd;

    /**
     * Set by whichever of initPlayRange or initData first computes a range. After that, both only
     * scroll the timelines instead of resetting their range.
     */
    protected boolean rangeInitialized = false;
    private boolean noRecords = false;
    private String clipId; // 片段分享的id 初始化为null
    private String physicalId; // 设备的物理id
    private String pictureUrl; //片段图片url
    private String videoUrl; //片段视频url
    private String clipName; //片段名
    private int clipStatus; //操作结果

    private FirebaseAnalytics analytics;

    /**
     * Starts at -1 so that the first reported frame time counts as a change and is processed.
     */
    private int lastFrameTime = -1;


    /**
     * Placeholder entries for days 1 to 31, built by setToday and reapplied to the calendar after
     * each month change.
     */
    private List<DayInfo> dayInfos = new ArrayList<>();
    /**
     * Chains the guide steps. Dismissing step 1 shows step 3 on both brand branches, step 2 also
     * leads to step 3, and step 3 leads to step 4. Dismissing step 4 turns off the preference that
     * onResume checks, so the guide stops appearing.
     */
    private IShowcaseListener showcaseListener = new IShowcaseListener() {
        @Override
        public void onShowcaseDisplayed(int itemIndex, int pageIndex, MaterialShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseDismissed(int itemIndex, int pageIndex, MaterialShowcaseView showcaseView) {
            Logger.d("Showcase", "----viewIndex--" + pageIndex);
            if (pageIndex == 1) {
                if (BrandConfig.isPartnerBrand()) {
                    showGuideStep(3);
                } else {
                    showGuideStep(3);
                }
            } else if (pageIndex == 2) {
                showGuideStep(3);
            } else if (pageIndex == 3) {
                showGuideStep(4);
            } else if (pageIndex == 4) {
                UserPrefs.putBoolean("key_guide_play_cloud_back", false);
            }
        }
    };
    private LinearLayout calendarView;
    private Dialog calendarDialog;
    private CustomCalendar calendar;
    private ProgressBar loadingProgress;

    /**
     * Only "device_item" is set here. initData also reads the optional keys "start_time",
     * "extra_jump_from_main" and "cloud_play_type" from the same arguments bundle.
     */
    public static CameraPlayCloudFragment newInstance(DeviceItem deviceItem) {
        CameraPlayCloudFragment fragment = new CameraPlayCloudFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The calendar must exist before setToday and setCalendarListener, because both
        // dereference it. That is why initCalendarViews comes first.
        initCalendarViews();
        setToday();
        setCalendarListener();
        super.onCreate(savedInstanceState);
    }


    /**
     * Also creates the analytics instance that the range, fetch, seek and cloud-query methods log
     * through, so this must run before any of them. The inflated calendar layout is attached to
     * the dialog only later, in onDateSelected.
     */
    public void initCalendarViews() {
        analytics = FirebaseAnalytics.getInstance(getContext());
        calendarDialog = new Dialog(getActivity(), R.style.BottomDialog);
        calendarView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.bottom_dialog_calendar, null);
        loadingProgress = (ProgressBar) calendarView.findViewById(R.id.pb);
        calendar = (CustomCalendar) calendarView.findViewById(R.id.cal);

    }

    /**
     * Wires the calendar's month arrows, close button and day taps. It requires initCalendarViews
     * to have already created calendar and calendarDialog.
     */
    public void setCalendarListener() {

        calendar.setOnClickListener(new CustomCalendar.onClickListener() {
            @Override
            public void onLeftRowClick() {
                // After shifting the month, a background thread waits 100 ms and then reapplies
                // dayInfos on the UI thread, so the new month page gets the same placeholder day
                // entries.
                calendar.monthChange(-1);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    calendar.setFirstInfo(dayInfos);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }

            @Override
            public void onRightRowClick() {
                // Same sequence as the left arrow, moving one month forward.
                calendar.monthChange(1);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    calendar.setFirstInfo(dayInfos);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }

            @Override
            public void onCloseClick() {
                calendarDialog.dismiss();
            }

            @Override
            public void onChecked(int year, int month, int day) {

                // The chosen day drives both the timeline view and the fetch window below.
                SimpleDate date = SimpleDate.fromYMD(year, month, day);
                if (date != null) {
                    calendar.setCircleBg(date);
                }
                // With multi-day scrolling the timelines keep their range and only move to the
                // chosen day's start. Otherwise each timeline's range is narrowed to that single
                // day.
                if (activity.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {
                    portTimeView.scrollToTime(date.getBeginMillis());
                    landTimeView.scrollToTime(date.getBeginMillis());
                } else {
                    portTimeView.setTimeRange(date, date.getEndMillis(), date.getBeginMillis());
                    landTimeView.setTimeRange(date, date.getEndMillis(), date.getBeginMillis());
                }
                //当前时间
                long beginTime = System.currentTimeMillis();
                // endTime is the device's local now expressed as GMT millis, the same convention
                // initPlayRange uses.
                long endTime = beginTime + getCurrentDevice().offset_seconds * 1000L;
                //时区校准
                SimpleDate date1 = new SimpleDate(endTime, new SimpleTimeZone(0, "GMT"));
                long begin1MS = date1.getBeginMillis();
                // Counts whole days between the device's current day and the chosen day. E.g. if
                // the device is on its day D and the user taps D-2, days is 2, and both ends of
                // the window move back by 2 × 86,400,000 ms while keeping the time of day.
                long days = (begin1MS - date.getBeginMillis()) / (1000 * 60 * 60 * 24);
                beginTime = beginTime - 24 * 60 * 60 * 1000 * days;
                endTime = endTime - 24 * 60 * 60 * 1000 * days;

                // Clears the drawn sections so the previous day's slices are not shown while the
                // new fetch runs.
                portTimeView.setSectionByOfftime(null);
                landTimeView.setSectionByOfftime(null);

                // Playback and any running recording are stopped before fetching, because the new
                // fetch ends in a seek on the new day.
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stop();
                    player.stopRecord();
                }
                // The true argument marks a calendar change, so loadRecordsFromNet first shows the
                // change-date status.
                loadRecordsFromNet(new SimpleDate(beginTime, new SimpleTimeZone(0, "GMT")), new SimpleDate(endTime, new SimpleTimeZone(0, "GMT")), true);
                // If alert markers are visible on either timeline, they are redrawn for the new
                // day and the show-alert status is applied again.
                if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()) {

                    portTimeView.refreshAlertView();
                    landTimeView.refreshAlertView();
                    setPlayStatus(PlayerStatus.STATUS_SHOW_ALERT_VIEW);
                }
                calendarDialog.dismiss();

            }
        });

    }


    /**
     * The null guard is needed because calendar is set only in initCalendarViews. Removing the
     * mark runs after the base class has been torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (calendar != null) {
            calendar.clearCircleBg();
        }
    }

    /**
     * Repeated frame times are ignored. When the frame passes playEndTime and a range exists,
     * slices are re-queried from the player, which also extends the newest slice's end.
     */
    @Override
    public void updateFrameTime(int frameTime) {
        if (frameTime != lastFrameTime) {
            lastFrameTime = frameTime;
            Logger.log("out  refreshTimeline frame_time:" + frameTime + "  mPlayEndTime:" + playEndTime);
            // playEndTime and frameTime are compared directly, so they must share a scale.
            // loadRecordsFromNet stores playEndTime as seconds after the timeline's begin time.
            if (rangeEnd != null && rangeStart != null && playEndTime < frameTime) {
                Logger.log("int refreshTimeline frame_time:" + frameTime + "  mPlayEndTime:" + playEndTime);
                loadLocalRecords(rangeStart, rangeEnd);
            }
        }
    }

    /**
     * Rebuilds the 31 placeholder DayInfo entries, all flagged false, then shows the current month
     * with them. onCreate calls this after the calendar exists.
     */
    public void setToday() {
        dayInfos.clear();
        for (int j = 1; j < 32; j++) {
            DayInfo info = new DayInfo(j, false);
            dayInfos.add(info);
        }
        calendar.setCurrentMonth();
        calendar.setFirstInfo(dayInfos);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Logger.d("CameraPlayCloudFragment", "simple doolbell:" + getCurrentDevice().isNarrowScreenDevice() + " " + getCurrentDevice().is_9vs16_Device());
        // narrow-screen devices use the doorbell layout
        if (getCurrentDevice().isNarrowScreenDevice())
            return inflater.inflate(R.layout.media_fragment_play_cloud_doorbell, container, false);
        else
            return inflater.inflate(R.layout.media_fragment_play_cloud, container, false);
    }

    /**
     * Returns mode 4 only when the global preference equals exactly 1. Any other stored value,
     * including the default 0, gives mode 2.
     */
    @Override
    protected int getPlayMode() {
        int testPlay = GlobalPrefs.getInt("key_use_private_cloud_play", 0);
        boolean isPrivate = testPlay == 1;
        return !isPrivate ? 2 : 4;
    }

    @Override
    protected void initViews() {
        // The base class builds the controller views first, and then items are hidden by masks.
        // Partner brands hide a wider set in portrait, while landscape always hides the same set.
        super.initViews();
        if (BrandConfig.isPartnerBrand()) {
            portMediaView.setItemsVisibility(66048, View.GONE);
        } else {
            portMediaView.setItemsVisibility(512, View.GONE);
        }
        landMediaView.setItemsVisibility(66048, View.GONE);
        // narrow-screen devices hide further controller items
        if (deviceItem.isNarrowScreenDevice()) {
            portMediaView.setItemsVisibility(16384, View.GONE);
            landMediaView.setItemsVisibility(81920, View.GONE);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // getArguments is used without a null check, which holds when the fragment comes from
        // newInstance.
        Bundle bundle = getArguments();
        if (bundle.containsKey("start_time")) {
            timeOffset = bundle.getLong("start_time", 0);
            // start_time is reduced by the device offset here, and initPlayRange and the fetch
            // callbacks add the offset back. E.g. start_time S with an offset of 3,600 s stores S
            // − 3,600,000.
            timeOffset -= getCurrentDevice().offset_seconds * 1000L;
            Logger.d("CameraPlayCloudFragment", "mStartTime----" + timeOffset);
        }
        if (bundle.containsKey("extra_jump_from_main")) {
            playMode = bundle.getInt("extra_jump_from_main", 0);
            Logger.d("op_report", "---iFromMain:" + playMode);
        }
        if (bundle.containsKey("cloud_play_type")) {
            // A currentChannel of 2 lets queryCloudStorage start playback even when the cloud
            // entry reports status 2 or 7.
            currentChannel = bundle.getInt("cloud_play_type", 0);
            Logger.d("op_report", "---iCloud_play:" + currentChannel);
        }

        // Auto-play for device types 3 and 8 is set before super.initData runs.
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8) {
            // For these two types, auto-play is enabled only on wide-screen doorbells. Other types
            // keep the base class default.
            this.setAutoPlay(isDoorbellWideScreen(getCurrentDevice()));
        }

        // Runs last so the base class sees timeOffset, playMode, currentChannel and the auto-play
        // flag already set.
        super.initData(savedInstanceState);
    }


    @Override
    protected boolean prepareInitial(boolean checkAutoPlay) {
        // Returns false when playback cannot start: a non-NVR device without cloud support, or a
        // denied permission. A shared device with playback rights and auto-play starts its range
        // here. All other cases go on to the asynchronous cloud query, whose return value is
        // passed on.
        DeviceItem gDevice = getCurrentDevice();

        if (deviceItem != null && !deviceItem.isNvr() && gDevice.support_cvr == 0) {
            setPlayStatus(PlayerStatus.STATUS_NOT_SUB_CLOUD_SERVICE);
            return false;
        }

        // for NVR, just check cloud permission.
        int result = checkOwnership(deviceItem.isNvr() ? deviceItem : gDevice, checkAutoPlay);
        // Meaning of checkOwnership's result: 0 stops, 1 means the range has already been started,
        // and -1 continues to the cloud query.
        if (result == 0)
            return false;
        else if (result == 1)
            return true;

        return queryCloudStorage(gDevice, checkAutoPlay);
    }

    /**
     * Three-way result. It returns 0 when the device is neither owned nor has the "pb" permission,
     * and 1 when it is shared with "pb" and auto-play was requested, after starting the range. It
     * returns -1 for owned devices and for shared ones without auto-play.
     */
    private int checkOwnership(DeviceItem deviceItem, boolean checkAutoPlay) {
        if (!deviceItem.isOwned() && !deviceItem.hasPermission("pb")) {
            setPlayStatus(PlayerStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }
        else if (!deviceItem.isOwned() && checkAutoPlay) {
            initPlayRange();
            return 1;
        }
        return -1;
    }

    /**
     * Only the first returned cloud entry is examined. Status 0 shows the not-subscribed status,
     * and statuses 2 and 7 stop playback and show the expired status unless currentChannel is 2.
     * Any other status starts the range when auto-play is requested and canPlayback allows it.
     */
    private boolean queryCloudStorage(DeviceItem deviceItem, boolean checkAutoPlay) {
        return CloudRequest.queryCloudDevices(deviceItem.physical_id, new CloudRequest.CloudDeviceCallback() {
            @Override
            public void onResult(int resultCode, List<CloudDeviceItem> arrCloudDevice, String errorMessage) {

                Bundle bundle = new Bundle();
                bundle.putString("user", AccountManager2.getAccountName());
                bundle.putLong("time", System.currentTimeMillis());
                // The analytics size is logged as an int, or as the string "null" when no list
                // came back.
                if (arrCloudDevice != null) {
                    bundle.putInt("arrsize", arrCloudDevice.size());
                } else {
                    bundle.putString("arrsize", "null");
                }
                analytics.logEvent("getStroageList", bundle);

                if (arrCloudDevice != null && arrCloudDevice.size() > 0) {
                    CloudDeviceItem device = arrCloudDevice.get(0);
                    if ((device.status != 2 && device.status != 7) || currentChannel == 2) {
                        if (device.status == 0) {
                            setPlayStatus(PlayerStatus.STATUS_NOT_SUB_CLOUD_SERVICE);
                        } else if (checkAutoPlay && canPlayback()) {
                            initPlayRange();
                        }
                    } else {
                        //若设备处于已过期状态，则不播放云端录像
                        VideoPlayer player = getPlayer();
                        if (player != null) {
                            player.stop();
                        }
                        setPlayStatus(PlayerStatus.STATUS_SUB_CLOUD_SERVICE_EXPIRED);
                    }
                } else if (checkAutoPlay) {
                    if (!deviceItem.isOwned() && deviceItem.hasPermission("pb")) {
                        initPlayRange();
                    }
                }
            }
        });
    }

    /**
     * Computes the timeline window and the first fetch range from the device clock, then fetches
     * slices. Without timeOffset, beginTime is the phone's now and endTime adds offset_seconds, so
     * dateEnd is the device's local date.
     */
    private void initPlayRange() {
        Bundle bundle = new Bundle();
        bundle.putLong("click_time", System.currentTimeMillis());
        bundle.putString("user", AccountManager2.getAccountName());
        analytics.logEvent("loadData", bundle);
        long beginTime = System.currentTimeMillis();
        DeviceItem deviceItem = getCurrentDevice();
        long endTime = beginTime + deviceItem.offset_seconds * 1000L;
        SimpleDate dateBegin = new SimpleDate(beginTime, new SimpleTimeZone(0, "GMT"));
        SimpleDate dateEnd = new SimpleDate(endTime, new SimpleTimeZone(0, "GMT"));
        // endOfDay is the start of the target day, or the exact start time when timeOffset is set.
        // Both timelines are placed at this point.
        long endOfDay = dateEnd.getBeginMillis();
        if (timeOffset != 0) {
            Logger.d("CameraPlayCloudFragment", "mStartTime != 0");
            // Adding offset_seconds back undoes the subtraction in initData, so beginTime and
            // endOfDay equal the start_time passed in and dateEnd is that start time's day.
            endOfDay = timeOffset + deviceItem.offset_seconds * 1000L;
            beginTime = timeOffset + deviceItem.offset_seconds * 1000L;
            dateBegin = new SimpleDate(timeOffset, new SimpleTimeZone(0, "GMT"));
            dateEnd = new SimpleDate(beginTime, new SimpleTimeZone(0, "GMT"));

        } else if (deviceItem.support_cvr == 1) {
            Logger.d("CameraPlayCloudFragment", "mStartTime == 0");
            dateBegin = new SimpleDate(beginTime, new SimpleTimeZone(0, "GMT"));
            dateEnd = new SimpleDate(endTime, new SimpleTimeZone(0, "GMT"));
            endOfDay = dateEnd.getBeginMillis();
        }
        // start of the timeline: several days back when multi-day scrolling is enabled
        if (activity.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {
            // E.g. a cloudPeriod of 7 starts the timeline 6 × 86,400,000 ms before the device's
            // now, so it covers the current day plus six earlier ones.
            beginTime = endTime - (deviceItem.cloudPeriod() - 1) * 24L * 60 * 60 * 1000;
        } else if (timeOffset != 0) {
            beginTime = endOfDay;
        } else {
            beginTime = endTime;
        }

        SimpleDate timelineBegin = new SimpleDate(beginTime, new SimpleTimeZone(0, "GMT"));

        // The timeline range is set once. Later calls keep that range and only scroll both views
        // to endOfDay.
        if (!rangeInitialized) {
            rangeInitialized = true;
            portTimeView.setTimeRange(timelineBegin, dateEnd.getEndMillis(), endOfDay);
            landTimeView.setTimeRange(timelineBegin, dateEnd.getEndMillis(), endOfDay);
        } else {
            portTimeView.scrollToTime(endOfDay);
            landTimeView.scrollToTime(endOfDay);
        }

        //拉取当前播放日期的录像分片
        rangeStart = dateBegin;
        rangeEnd = dateEnd;
        // Passing false skips the change-date status that a calendar pick shows.
        loadRecordsFromNet(dateBegin, dateEnd, false);
    }


    @Override
    public void onMessage(int type, Message msg) {

        // The base class handles the shared controller items first, and the cases below add the
        // cloud-specific ones.
        super.onMessage(type, msg);

        switch (type) {
            case 64: // select date
                // Opens the calendar dialog through onDateSelected, passing the portrait
                // timeline's current position as a GMT date.
                onDateSelected(new SimpleDate(portTimeView.getTimeAxisView().getCurrTime(), new SimpleTimeZone(0, "GMT")));
                break;
            case 16384:
                setPlayStatus(PlayerStatus.STATUS_PAUSE_PLAYING);
                break;
            case 65536: // alert mark
                //判断时间轴是否隐藏
                if (portTimeView.getAlertVisibility() || landTimeView.getAlertVisibility()) {
                    setPlayStatus(PlayerStatus.STATUS_HIDE_ALERT_VIEW);
                } else {
                    setPlayStatus(PlayerStatus.STATUS_SHOW_ALERT_VIEW);
                }
                break;
            case 262144: // web page
                BrowserLauncher.openFormattedPage(activity, getCurrentDevice().physical_id);
                break;
            case 16777217: // event category filter
                Logger.log("--ITEM_CATERY--");
                resumePlay();
                break;
            case 16777218: // previous slice
                // recordSlices stays null until a fetch returns slices, so both slice-step cases
                // do nothing before then.
                if (recordSlices == null) {
                    break;
                }
                Logger.log("--ITEM_PLAY_PRE-- index:" + getCurrentSliceIndex() + "size:" + recordSlices.size());
                // Needs a current index of at least 1. When the timeline lies outside every slice
                // the index is -1, and nothing happens.
                if (getCurrentSliceIndex() >= 1) {
                    getPlayer().stop();
                    Logger.log("ITEM_PLAY_NEXT- " + recordSlices.get(getCurrentSliceIndex() - 1).start_time);
                    seekTo(recordSlices.get(getCurrentSliceIndex() - 1).getStartTime());
                }
                break;
            case 16777220: // next slice
                if (recordSlices == null) {
                    break;
                }
                int mIndex = getCurrentSliceIndex();
                Logger.log("--ITEM_PLAY_NEXT-- index:" + mIndex + " size:" + recordSlices.size());

                // Steps only when the position is inside a slice and a later slice exists. The
                // player is stopped before seeking to the next slice's start.
                if (mIndex >= 0 && mIndex + 1 < recordSlices.size()) {
                    getPlayer().stop();
                    Logger.log("ITEM_PLAY_NEXT- " + recordSlices.get(mIndex + 1).start_time);
                    seekTo(recordSlices.get(mIndex + 1).getStartTime());
                }
                break;
            case 134217728:
                //                播放视频
                if (deviceItem.if_cvr == 2 && alarmItem.view_type == 3) {
                    ResourceHelper.showLongToastRes(R.string.txt_cloud_alarm_flashback_tip);
                } else {
                    long timestamp = portTimeView.getTimeAxisView().getCurrTime();
                    SimpleDate date = new SimpleDate(timestamp, new SimpleTimeZone(0, "GMT"));
                    MediaLauncher.launchCloudFlash(activity, deviceItem, channelIndex, ((DevicePlayer) getPlayer()).findNextRecordStart(date.getBeginMillis()), ((DevicePlayer) getPlayer()).findRecordEnd(date.getBeginMillis()));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Converts the timeline position to seconds and returns the first slice whose window from
     * start−5 to end+5 contains it, or -1 if none does. E.g. a slice from 100 to 200 matches
     * positions 95 through 205, and where neighbouring windows overlap the earlier slice wins.
     * recordSlices must be non-null.
     */
    private int getCurrentSliceIndex() {
        int selectedSlice = -1;
        long pos = portTimeView.getTimeAxisView().getCurrTime() / 1000;
        for (int i = 0; i < recordSlices.size(); i++) {
            if (pos >= recordSlices.get(i).start_time - 5 && pos <= recordSlices.get(i).end_time + 5) {
                selectedSlice = i;
                return selectedSlice;
            }
        }
        return -1;
    }

    /**
     * Builds and shows a new full-screen event-filter popup on each call. The adapter is created
     * once and reused, so its selection survives between popups.
     */
    public void resumePlay() {

        TextView tvCancel;
        TextView tvDone;
        //加载布局
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_event_filter_new, null);
        //弹出框
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        //控件初始化
        categoryGrid = (GridView) contentView.findViewById(R.id.gv_event_filter_category);
        alarmFilterTitle = (TextView) contentView.findViewById(R.id.tv_alarm_filter_title);
        alarmFilterTitle.setText(R.string.txt_home_events_alerts_filter_alarm_type);
        eventFilterBackground = contentView.findViewById(R.id.event_filter_background);
        eventFilterBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        //定义 adapter
        if (null == filterAdapter) {
            filterAdapter = new FilterAdapter(activity, deviceItem);
        }
        // alarmType changes as soon as the selection changes, even if the popup is later
        // cancelled. The next Done therefore applies the last selection made.
        filterAdapter.setOnFilterChangeListener(new FilterAdapter.OnFilterChangeListener() {
            @Override
            public void onFilterChanged(String result) {
                Logger.log("alarmType-:" + result);
                alarmType = result;
            }
        });
        categoryGrid.setAdapter(filterAdapter);
        //找到取消按钮和确定按钮
        tvCancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        cancelButton = tvCancel;
        tvDone = (TextView) contentView.findViewById(R.id.tv_done);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Logger.log("---tvDone---mAItype:" + alarmType);
                // Done shows the portrait timeline's alert markers filtered by alarmType, which is
                // still null if the filter has never been changed.
                portTimeView.setAlertVisibility(true, alarmType);
            }
        });
        doneButton = tvDone;
    }

    /**
     * Sets the timeline range without fetching slices, and only when a start time was supplied or
     * support_cvr is 1; otherwise nothing changes. E.g. with no timeOffset, endOfDay is the start
     * of the device's current day and dateEnd is that day.
     */
    @Override
    protected void initData() {
        long beginTime = System.currentTimeMillis();
        DeviceItem deviceItem = getCurrentDevice();
        long endTime = beginTime + deviceItem.offset_seconds * 1000L;
        SimpleDate dateBegin;
        SimpleDate dateEnd = null;
        boolean isInit = false;
        long endOfDay = 0;
        if (timeOffset != 0) {
            // timeOffset was reduced by the offset in initData, so this restores the original
            // start time, and endOfDay becomes that exact moment.
            beginTime = timeOffset + deviceItem.offset_seconds * 1000L;
            dateBegin = new SimpleDate(timeOffset, new SimpleTimeZone(0, "GMT"));
            dateEnd = new SimpleDate(beginTime, new SimpleTimeZone(0, "GMT"));
            endOfDay = beginTime;
            isInit = true;
        } else if (deviceItem.support_cvr == 1) {
            dateBegin = new SimpleDate(beginTime, new SimpleTimeZone(0, "GMT"));
            dateEnd = new SimpleDate(endTime, new SimpleTimeZone(0, "GMT"));
            endOfDay = dateEnd.getBeginMillis();
            isInit = true;
        }
        if (isInit) {
            // start of the timeline: several days back when multi-day scrolling is enabled
            if (activity.getResources().getBoolean(R.bool.cloud_play_time_line_scroll_multi_days)) {
                beginTime = endTime - (deviceItem.cloudPeriod() - 1) * 24L * 60 * 60 * 1000;
            } else if (timeOffset != 0) {
                beginTime = endOfDay;
            } else {
                beginTime = endTime;
            }
            dateBegin = new SimpleDate(beginTime, new SimpleTimeZone(0, "GMT"));
            // Shares rangeInitialized with initPlayRange, so whichever runs first sets the range
            // and the other only scrolls.
            if (!rangeInitialized) {
                rangeInitialized = true;
                portTimeView.setTimeRange(dateBegin, dateEnd.getEndMillis(), endOfDay);
                landTimeView.setTimeRange(dateBegin, dateEnd.getEndMillis(), endOfDay);
            } else {
                portTimeView.scrollToTime(endOfDay);
                landTimeView.scrollToTime(endOfDay);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The guide starts at step 1 only in portrait and only while the preference is still true;
        // the showcase listener turns it off after step 4. The show-alert status is applied on
        // every resume.
        if (UserPrefs.getBoolean("key_guide_play_cloud_back", true) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showGuideStep(1);
        }
        setPlayStatus(PlayerStatus.STATUS_SHOW_ALERT_VIEW);
    }

    @Override
    protected long getPlaybackTime() {
        // Device-local now, computed as phone time plus offset_seconds.
        return System.currentTimeMillis() + getCurrentDevice().offset_seconds * 1000L;
    }

    @Override
    protected void onDateSelected(SimpleDate date) {
        // The condition reduces to "not owned and no "pb" permission", which gets a toast instead
        // of the calendar.
        if (!deviceItem.isOwned() && (deviceItem.isOwned() || !deviceItem.hasPermission("pb"))) {
            Toast.makeText(getContext(), R.string.txt_play_status_limited, Toast.LENGTH_SHORT).show();
        } else {
            calendarDialog.setContentView(calendarView);
            Window dialogWindow = calendarDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.x = 0;
            lp.y = 0;
            //设置全宽
            lp.width = getResources().getDisplayMetrics().widthPixels;
            //测量视图大小 现在为WRAP_CONTENT
            calendarView.measure(0, 0);
            // measure(0, 0) passes UNSPECIFIED measure specs, so the measured height is the
            // content's natural height.
            lp.height = calendarView.getMeasuredHeight();
            lp.alpha = 9f;
            dialogWindow.setAttributes(lp);
            calendarDialog.show();
            // Day dots are cleared before loadCalendarDays refills them, so marks from the
            // previous load do not linger while the request runs.
            calendar.clearPoint();
            loadCalendarDays();
        }
    }

    /**
     * playEndTime is the latest slice end seen. loadRecordsFromNet rebases it to seconds after the
     * timeline begin, and each local refresh raises it by 10. refreshCount counts those refreshes.
     */
    private long playEndTime = 0;
    private int refreshCount = 0;

    /**
     * Re-queries the player's cloud slices for a range and redraws both timelines. Unlike
     * loadRecordsFromNet, it neither replaces recordSlices nor seeks, and it does nothing when
     * there is no player.
     */
    private void loadLocalRecords(SimpleDate dateBegin, SimpleDate dateEnd) {
        Logger.trace();

        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.queryCloudSlices(dateBegin, dateEnd, new DevicePlayer.RecordSliceCallback() {
                @Override
                public void onSlices(SimpleDate day, List<RecordSlice> arrRecord, long offset_time, String error) {
                    Logger.d("CameraPlayCloudFragment", "----loadRecordListFromLocale = arr size:" + arrRecord.size() + "  offset_time:" + offset_time);

                    int index = -1;
                    long maxtime = 0;
                    // Finds the normal-type record with the largest end_time; because the test is
                    // >=, a later record wins ties.
                    for (int i = 0; i < arrRecord.size(); i++) {
                        if (arrRecord.get(i).isTypeNormalRecord()) {
                            Logger.d("CameraPlayCloudFragment", "i=" + i + "   arr.end_time: " + arrRecord.get(i).end_time);
                            if (arrRecord.get(i).end_time >= maxtime) {
                                maxtime = arrRecord.get(i).end_time;
                                index = i;
                            }
                        }
                    }
                    Logger.d("CameraPlayCloudFragment", "end_time --maxtime:" + maxtime + "  index:" + index);
                    if (index >= 0) {
                        refreshCount++;
                        Logger.d("CameraPlayCloudFragment", "end_time :" + arrRecord.get(index).end_time + "  mPlayEndTime:" + playEndTime);
                        // That record's end is pushed out by 10 seconds times refreshCount, so the
                        // first refresh adds 10 and the third adds 30. playEndTime rises by 10
                        // each time, so updateFrameTime triggers again once frames pass it.
                        arrRecord.get(index).end_time = arrRecord.get(index).end_time + 10 * refreshCount;
                        playEndTime = playEndTime + 10;
                        Logger.d("CameraPlayCloudFragment", "end_time :" + arrRecord.get(index).end_time + "  mPlayEndTime:" + playEndTime);
                    }

                    if (error == null) {
                        if (arrRecord.size() == 0) {
                            noRecords = true;
                        } else {
                            noRecords = false;
                        }

                        if (TextUtil.isListEmpty(arrRecord)) {
                            // reset the timeline to the start of the end date when no record is found
                            long timestamp = dateEnd.getBeginMillis();

                            portTimeView.scrollToTime(timestamp);
                            landTimeView.scrollToTime(timestamp);
                            setPlayStatus(PlayerStatus.STATUS_NO_RECORD_CLOUD);
                        } else {
                            // Slices are grouped against the portrait timeline's begin and end,
                            // and the same groups are given to both views.
                            List<List<TimeSliceItem>> group = Convertor.cloudToTime(arrRecord, portTimeView.getTimeAxisView().getBeginTime(), portTimeView.getTimeAxisView().getEndTime());
                            portTimeView.setSectionByOfftime(group);
                            landTimeView.setSectionByOfftime(group);

                            long time = 0;
                            // A pending start time is snapped to the main record and then cleared,
                            // so it is consumed only once.
                            if (timeOffset != 0) {
                                time = timeOffset + getCurrentDevice().offset_seconds * 1000L;
                                time = ((DevicePlayer) getPlayer()).snapToMainRecord(time);
                                timeOffset = 0;

                            } else if (time == 0) {
                                for (int j = 0; j < arrRecord.size(); j++) {
                                    if (arrRecord.get(j).getStartTime() >= dateEnd.getBeginMillis()) {
                                        time = arrRecord.get(j).getStartTime();
                                        break;
                                    } else if (arrRecord.get(j).getEndTime() >= dateEnd.getBeginMillis()) {
                                        time = dateEnd.getBeginMillis();
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (isStateActive()) {
                            noRecords = true;
                            ResourceHelper.showShortToast(error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the player for the device's remote slices in the range and logs the result. It then
     * keeps only slices that overlap dateEnd's day, draws them on both timelines and seeks to a
     * start point.
     */
    private void loadRecordsFromNet(final SimpleDate dateBegin, final SimpleDate dateEnd, boolean isFromCalendarChange) {
        if (isFromCalendarChange) {
            //切换日期
            setPlayStatus(PlayerStatus.STATUS_CHANGE_DATE);
        }
        Logger.d("CameraPlayCloudFragment", "---loadRecordListFromNet---1");
        ((DevicePlayer) getPlayer()).queryRemoteRecords(getCurrentDevice().physical_id, dateBegin, dateEnd, new DevicePlayer.RecordSliceCallback() {
            @Override
            public void onSlices(SimpleDate date, List<RecordSlice> arrSlice, long offsetZone, String error) {
                Bundle bundle = new Bundle();
                bundle.putString("user", AccountManager2.getAccountName());
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putInt("arrsize", arrSlice.size());
                if (error != null) {
                    bundle.putString("error", error);
                }
                analytics.logEvent("LoadRecordListFromNet", bundle);
                Logger.d("CameraPlayCloudFragment", "----loadRecordListFromNet = arr size:" + arrSlice.size() + " offset_time:" + offsetZone);
                noRecords = false;

                if (noRecords) {
                    loadLocalRecords(dateBegin, dateEnd);
                } else {
                    if (arrSlice != null && arrSlice.size() > 0) {
                        recordSlices = new ArrayList<>();
                        int index = 0;
                        for (int i = 0; i < arrSlice.size(); i++) {
                            RecordSlice s = arrSlice.get(i);
                            //判断片段是否在播放时间之内
                            if (dateEnd.getBeginMillis() < s.getEndTime() && dateEnd.getEndMillis() > s.getStartTime()) {
                                recordSlices.add(s);
                                Logger.d("CameraPlayCloudFragment", "index:" + index + " start_time:" + s.start_time + "  end_time:" + s.end_time);
                                index++;
                                // Tracks the latest end_time among the kept slices before it is
                                // rebased below.
                                if (s.end_time > playEndTime) {
                                    playEndTime = s.end_time;
                                }
                            }
                        }
                        List<List<TimeSliceItem>> group = Convertor.cloudToTime(recordSlices, portTimeView.getTimeAxisView().getBeginTime(), portTimeView.getTimeAxisView().getEndTime());
                        portTimeView.setSectionByOfftime(group);
                        landTimeView.setSectionByOfftime(group);
                        Logger.d("CameraPlayCloudFragment", "--mPlayEndTime:" + playEndTime + "  begintime:" + portTimeView.getTimeAxisView().getBeginTime());
                        // Rebases playEndTime to seconds after the timeline begin. end_time is
                        // compared in seconds, which is why the millisecond begin time is divided
                        // by 1000.
                        playEndTime = playEndTime - portTimeView.getTimeAxisView().getBeginTime() / 1000;

                        // A no-record overlay left from an earlier day is replaced by the pause
                        // status now that slices exist.
                        if (overlayController.getStatus() == PlayerStatus.STATUS_NO_RECORD_CLOUD || overlayController.getStatus() == PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW) {
                            setPlayStatus(PlayerStatus.STATUS_PAUSE_PLAYING);
                        }
                        long time = 0;
                        if (timeOffset != 0) {
                            time = timeOffset + getCurrentDevice().offset_seconds * 1000L;
                            time = ((DevicePlayer) getPlayer()).snapToMainRecord(time);
                            timeOffset = 0;

                        } else if (time == 0) {
                            // Without a start time, the target is the first slice starting at or
                            // after the day's start, or the day's start itself when a slice spans
                            // it. E.g. a slice from 23:50 the day before to 00:10 gives 00:00. If
                            // no slice qualifies, time stays 0.
                            for (int j = 0; j < recordSlices.size(); j++) {
                                if (recordSlices.get(j).getStartTime() >= dateEnd.getBeginMillis()) {
                                    time = recordSlices.get(j).getStartTime();
                                    break;
                                } else if (recordSlices.get(j).getEndTime() >= dateEnd.getBeginMillis()) {
                                    time = dateEnd.getBeginMillis();
                                    break;
                                }
                            }
                        }
                        Logger.d("CameraPlayCloudFragment", "--targetTime:" + time);

                        // seekTo decides whether the target is playable, and shows the no-record
                        // status if it is not.
                        seekTo(time);

                    } else {
                        // An empty result leaves recordSlices from the previous fetch in place and
                        // only shows the no-record status.
                        setPlayStatus(PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW);
                    }
                }
            }
        });
    }

    @Override
    protected void seekTo(long time) {

        // Seeks only when the player has a record at the time or the device's if_cvr is 2.
        // Otherwise playback stops and the no-record status is shown. Each allowed seek is logged
        // to analytics.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            boolean isRecordExist = player.hasRecordAt(time);
            boolean isMainRecording = deviceItem.if_cvr == 2;
            // every position counts as playable while the main stream is recorded
            boolean isSeekAllowed = (isRecordExist || isMainRecording);

            if (!isSeekAllowed) {
                Logger.d("CameraPlayCloudFragment", "----isRecordExist--false---");
                player.stop();
                setPlayStatus(PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW);
            } else {
                Logger.d("CameraPlayCloudFragment", "----isRecordExist--true---");
                Bundle bundle = new Bundle();
                bundle.putString("user", AccountManager2.getAccountName());
                bundle.putLong("time", System.currentTimeMillis());
                analytics.logEvent("cloudStartPlay", bundle);

                player.seek(time);
            }
        }
    }

    @Override
    protected boolean isStatusIgnored(PlayerStatus status) {
        // Pause and resume requests are dropped while a blocking status is shown (not subscribed,
        // permission limited, or either no-record status), so they cannot replace that message.
        return (status == PlayerStatus.STATUS_PAUSE_PLAYING ||
                status == PlayerStatus.STATUS_RESUME_PLAYING)
                && (playStatus == PlayerStatus.STATUS_NOT_SUB_CLOUD_SERVICE ||
                playStatus == PlayerStatus.STATUS_PERMISSION_LIMITED ||
                playStatus == PlayerStatus.STATUS_NO_RECORD_CLOUD ||
                playStatus == PlayerStatus.STATUS_NO_RECORD_CLOUD_NOW);
    }

    public long getTimelineTime() {
        // Reads the portrait timeline only; the methods above always update both views together.
        return portTimeView.getTimeAxisView().getCurrTime();
    }


    /**
     * Requests the device's days that have cloud video and marks them on the calendar. The spinner
     * stays visible until the callback arrives.
     */
    public void loadCalendarDays() {
        showProgress();
        DeviceApi.queryCloudValidDays(getCurrentDevice(), new HttpCallbacks.ParcelableCallback<CloudVaildDay>() {
            @Override
            public void onResult(int result, CloudVaildDay item) {
                hideProgress();
                if (ErrorCodes.isSuccessCode(result)) {
                    ArrayList<DayInfo> dayList = new ArrayList<DayInfo>();
                    for (String day : item.data) {
                        // Each entry must split into three dash-separated parts. An empty or
                        // differently shaped entry ends the callback before refrshPoint, so no day
                        // is marked for that response.
                        if (TextUtils.isEmpty(day)) {
                            return;
                        }
                        String[] strs = day.split("-");
                        if (strs.length == 3) {
                            DayInfo info = new DayInfo(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), Integer.parseInt(strs[2]));
                            dayList.add(info);
                        } else {
                            return;
                        }
                    }
                    calendar.refrshPoint(dayList);
                } else {
                    Logger.e("请求失败  ==  ");
                }
            }
        });
    }

    /**
     * Shows one showcase step on the portrait views, and narrow-screen devices get no guide. Each
     * builder gets the step number as its third argument, matching the pageIndex values the
     * listener handles.
     */
    private void showGuideStep(int step) {

        if (deviceItem.isNarrowScreenDevice()) {
            return;
        }

        int layoutType = 2;
        int bitmapDraw = 0;
        int radius;
        switch (step) {
            case 1:
                if (getActivity() != null) {
                    new MaterialShowcaseView.Builder(getActivity(), 2, 1)
                            .setForceLocation(layoutType)
                            .setTarget(portTimeView.getTimeAxisView())
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withRectangleShape()
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            case 2:
                if (getActivity() != null) {
                    bitmapDraw = R.drawable.play_alert_normal;
                    // The circle radius is half the width of the item's normal-state drawable,
                    // decoded only for this measurement.
                    radius = (BitmapFactory.decodeResource(getResources(), bitmapDraw).getWidth() / 2);
                    new MaterialShowcaseView.Builder(getActivity(), 2, 2)
                            .setTarget(portMediaView.getItemView(65536))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(radius)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            case 3:
                if (getActivity() != null) {
                    bitmapDraw = R.drawable.play_clip_normal;
                    radius = (BitmapFactory.decodeResource(getResources(), bitmapDraw).getWidth() / 2);
                    Logger.log("ShowcaseView -- " + radius);
                    new MaterialShowcaseView.Builder(getActivity(), 2, 3)
                            .setTarget(portMediaView.getItemView(16384))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(radius)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            case 4:
                if (getActivity() != null) {
                    bitmapDraw = R.drawable.play_flash_back_normal;
                    radius = (BitmapFactory.decodeResource(getResources(), bitmapDraw).getWidth() / 2);
                    new MaterialShowcaseView.Builder(getActivity(), 2, 4)
                            .setTarget(portMediaView.getItemView(134217728))
                            .setListener(showcaseListener)
                            .setDismissOnTouch(true)
                            .withCircleShape(radius)
                            .setMaskColour(getResources().getColor(R.color.alpha_70_black))
                            .show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setDate(SimpleDate date) {
        // Marks the given day on the calendar.
        calendar.setCircleBg(date);
    }

    public void showProgress() {
        // Guarded because loadingProgress is set only by initCalendarViews; hideProgress uses the
        // same check.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean needsEventBus() {
        // Returning true makes the base class deliver event-bus messages to onEventBusMessage.
        return true;
    }


    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        // Message 326 carries a JSONObject for a finished clip. Fields are filled in order, so a
        // missing key stops at that field and leaves the later ones holding values from the
        // previous message.
        if (msg.what == 326) {
            Logger.log("Constants.EVENT_MSG_CLIP_FINISHED");
            try {
                JSONObject obj = (JSONObject) msg.obj;
                clipId = obj.getString("clip_id");
                clipStatus = obj.getInt("status");
                physicalId = obj.getString("physical_id");
                pictureUrl = obj.getString("picture_url");
                videoUrl = obj.getString("video_url");
                clipName = obj.getString("clip_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.what == 424) {
            // Message 424 supplies the alarm item that the flash-play case in onMessage checks.
            alarmItem = (AlarmItem) msg.obj;
            Logger.log("gAlarmItem: view_type:" + alarmItem.view_type);
        }
    }

}

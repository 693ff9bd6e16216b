/*
 * Plays the recorded clip of one alarm and lets the user move to other alarms from the same
 * source, using a timeline and an alert list. onCreate reads the launch alarm and screen type from
 * the arguments and seeds the playlist. initViews binds the controls, fixes the GMT day
 * boundaries, starts paging the alarm list and sizes the player, and initData then shows the
 * launch alarm. Every alarm goes through showAlarm, which plays the cached file or downloads it
 * first and calls itself again when the file arrives. Player callbacks and background results post
 * messages to one Handler, which updates the time labels, and shownAlarm is the shared state that
 * stops late downloads from replacing what is on screen.
 */
package com.cydedex.ui.event.detail.alarm2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.CloudDeviceCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.common.SimpleDate;
import com.cydedex.api.CloudRequest;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.RecordSlice;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.RequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.MediaFileUtils;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.PieChartProgressView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.ui.event.detail.DownloadState;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.playback.BaseMediaFragment;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.cydedex.ui.media.view.CameraPlaybackAlertView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

public class AlarmDetailPlayFragment extends PlayerFragment implements View.OnClickListener, PlayerMessageListener{
    private final String logTag = "NewAlarmDetailPlayFragment";
    private View rootView;
    private CameraPlaybackTimeView timeView;
    private ImageView playIcon;
    private ImageView calendarIcon;
    private ImageView flashBackIcon;
    private ImageView clipIcon;
    private ImageView snapshotIcon;
    private ImageView alertIcon;
    private ImageView audioIcon;
    private ImageView fullscreenIcon;
    private LinearLayout bottomButtons;

    private View cloudDescView;
    private SimpleDraweeView pictureView;
    private TextView subscribeText;
    private LinearLayout subscribeLayout;
    private TextView absoluteTimeView;
    private TextView timeIndicator;
    private PieChartProgressView progressView;
    /**
     * Alarm the fragment was opened for, read from the arguments in onCreate. Its from_id drives
     * every alarm and device query, and its aes_key is copied onto each clip handed to the player.
     */
    private AlarmItem alarmItem2;
    /**
     * Alarm most recently passed to showAlarm. Download callbacks compare against it by reference,
     * so only the alarm still on screen reacts to a finished download.
     */
    private AlarmItem shownAlarm;
    private List<AlarmItem> pendingAlarms = new ArrayList<>();
    private TaskHandle saveTask;
    private TaskHandle downloadTask;
    private View playView;
    private View playerContainer;
    private CameraPlaybackAlertView alertView;
    private AlarmManagerHelper alarmManager;
    private DeviceManager deviceManager;

    /**
     * Message codes handled by handler below; each names the kind of update carried in what, with
     * the payload in obj or arg1.
     */
    private final int MSG_TICK = 2;
    private final int MSG_LOAD_STATE = 3;
    private final int MSG_TIME_TEXT = 4;
    private final int MSG_PLAY_ALARM = 19;
    private final int MSG_PROGRESS_TIME = 20;

    private boolean initialPlay = true;
    private boolean audioEnabled = true;
    private boolean playing = false;
    /**
     * Passed unchanged as the cursor argument of every alarm page query; no shown code changes it.
     */
    private String cursor = "";
    /**
     * Start point of the next alarm page in seconds, taken from the last item of a full page; 0
     * once the final page has arrived.
     */
    private long nextStartTime = 0;
    /**
     * Midnight GMT, in milliseconds, of the day of the alarm being played; MSG_PROGRESS_TIME adds
     * the player's offset in seconds to it.
     */
    private long beginTime = 0;

    /**
     * Callbacks from the player and from network requests post here, so the view updates below all
     * run on the thread that owns this Handler.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PLAY_ALARM) {
                subscribeLayout.setVisibility(View.GONE);

                // obj carries the AlarmItem tapped in the alert list; the subscribe prompt is
                // hidden because a playable alarm was picked.
                AlarmItem alarmItem = (AlarmItem) msg.obj;
                showAlarm(alarmItem);
                timeView.scrollToTime(alarmItem.create_time);
                // Recomputed so progress labels count from midnight GMT of this alarm's day rather
                // than the launch alarm's day.
                beginTime = new SimpleDate(alarmItem.create_time,
                        new SimpleTimeZone(0, "GMT"))
                        .getBeginMillis();


            } else if (msg.what == MSG_TICK) {
                // Advances through the playlist cyclically: with 3 entries, index 2 moves back to
                // 0. An empty or null playlist leaves the index alone.
                if (!TextUtil.isListEmpty(playlist)) {
                    currentIndex++;
                    if (currentIndex >= playlist.size()) {
                        currentIndex = 0;
                    }
                }
            } else if (msg.what == MSG_LOAD_STATE) {
                // Only the state is kept; the percentage that saveImage puts in arg1 is not read
                // here.
                loadState = (DownloadState) msg.obj;
            } else if (msg.what == MSG_TIME_TEXT) {
                if (absoluteTimeView.getVisibility() != View.VISIBLE) {
                    absoluteTimeView.setVisibility(View.VISIBLE);
                }

                // arg1 is treated as whole seconds and scaled to milliseconds before formatting as
                // UTC, so 90 becomes 90000 ms.
                String timeText = TimeUtil.formatTimeUtcMillis("yyyy-MM-dd HH:mm:ss", msg.arg1 * 1000L);

                absoluteTimeView.setText(timeText);
            } else if (msg.what == MSG_PROGRESS_TIME) {
                // With beginTime at midnight GMT and arg1 = 3725, the time part of the label reads
                // 01:02:05 AM on a 12-hour clock.
                timeIndicator.setText(TimeUtil.formatTimeUtcMillis("M/d hh:mm:ss a", beginTime + msg.arg1 * 1000L));
            }
        }
    };

    /**
     * Toggled by the alert button in onClick; each other toolbar button resets it to false.
     */
    private boolean alertSelected = false;
    /**
     * GMT day markers set in initViews: now, the launch alarm's day, and the day 24 hours before
     * the launch alarm.
     */
    private SimpleDate nowDate;
    private SimpleDate playDate;
    private SimpleDate yesterdayDate;
    /**
     * Timeline windows, in seconds, from 5 s before to 15 s after each eligible alarm;
     * buildTimeline appends to it.
     */
    private List<RecordSlice> recordSlices = new ArrayList<>();
    /**
     * Layout mode from the arguments, default 1. Types 2 and 3 change the player's aspect ratio,
     * and type 2 also turns off auto play and ignores rotation.
     */
    private int screenType;

    /**
     * Receives one page of alarms for the source, appends it to alarmItems and keeps requesting
     * pages until a page with fewer than 100 items arrives.
     */
    private class AlarmPageCallback implements AlarmManagerHelper.AlarmListCallback {

        boolean firstPage;

        public AlarmPageCallback(boolean firstPage) {
            this.firstPage = firstPage;
        }


        @Override
        public void onAlarmsResult(int flag, List<AlarmItem> alarmItems, int alarmCount) {
            // Results that arrive after the fragment is no longer active are dropped, so no view
            // is touched then.
            if (isStateActive()) {
                Logger.info("AlarmItem = " + alarmItems.size());

                // Alarms with cloud_playback 2 are removed before anything else sees the page, so
                // they never reach the alert list, the timeline or the time lookup in onMessage.
                Iterator<AlarmItem> iterator = alarmItems.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().cloud_playback == 2) {
                        iterator.remove();
                    }
                }

                AlarmDetailPlayFragment.this.alarmItems.addAll(alarmItems);
                // Exactly 100 items is taken as a full page with more to follow. The count is
                // taken after the filter above, so a page that lost items to it is treated as the
                // last one.
                if (alarmItems.size() == 100) {
                    // create_time is in milliseconds and the query takes seconds: 1,234,567,000 ms
                    // gives a next start of 1,234,567.
                    nextStartTime = alarmItems.get(alarmItems.size() - 1).create_time / 1000;
                    Logger.info("mNextStart_time =  " + nextStartTime);

                    // On the first full page the alert list and timeline are filled from that page
                    // alone, so alarms appear before paging ends; later full pages only fetch
                    // more.
                    if(!listLoaded) {
                        alertView.setData(alarmItems);
                        Logger.debug(logTag, "-----creat time:" + alarmItem2.create_time);
                        buildTimeline(alarmItems, alarmItem2.create_time);
                        listLoaded = true;
                    }

                    loadAlarmPage(true);

                } else {
                    // Last page: the alert list and the timeline are rebuilt from every
                    // accumulated alarm, and the timeline is scrolled to the launch alarm.
                    nextStartTime = 0;
                    alertView.setData(AlarmDetailPlayFragment.this.alarmItems);
                    buildTimeline(AlarmDetailPlayFragment.this.alarmItems, alarmItem2.create_time);
                }
            }
        }
    }

    /**
     * true continues from nextStartTime and false starts from 0; the callback is built with the
     * inverse flag.
     */
    private void loadAlarmPage(boolean value) {
        alarmManager.queryAlarmsByType(alarmItem2.from_id, null, null, cursor, value ? nextStartTime : 0, new AlarmPageCallback(!value));
    }

    /**
     * Gives the player and the placeholder picture the same height, so the still image covers the
     * video area exactly. The default is 16:9: a 1080 px wide screen gives 607 px. Type 2 uses
     * 17:16, giving 1016 px, and type 3 uses 4:3, giving 810 px.
     */
    private void adjustPlayerHeight() {
        float aspectRatio = 16f / 9.0f;

        int heightValue = (int) (DisplayUtils.getScreenWidth(getContext()) / aspectRatio);//16:9 比例
        switch (screenType) {
            case 2:
                Logger.debug(logTag, "width:" + DisplayUtils.getScreenWidth(getContext()) + " length:" + DisplayUtils.getScreenHeight(getContext()));
                aspectRatio = 17f / 16.0f;
                heightValue = (int) (DisplayUtils.getScreenWidth(getContext()) / aspectRatio);
                break;
            case 3:
                aspectRatio = 4f / 3.0f;
                heightValue = (int) (DisplayUtils.getScreenWidth(getContext()) / aspectRatio);
                break;
        }

        ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
        params.height = heightValue;
        playerContainer.setLayoutParams(params);
        params = pictureView.getLayoutParams();
        params.height = heightValue;
        pictureView.setLayoutParams(params);
    }

    /**
     * Holds the free period value that CloudDeviceCache returns for the source device.
     */
    private int deviceType;

    private void checkSubscribeStatus(int freePeriod, DeviceItem device) {
        if (device.type() != 30) {
            int cloudStatus = CloudDeviceCache.getInstance().getStatus(device);
            if (CydedexApp.getLanguageCode() == "zh" || cloudStatus != 2 && cloudStatus != 6) {
            }
        }
    }

    /**
     * Fetches the cloud device list and stores it in CloudDeviceCache only after the source device
     * itself has loaded, then reads that device's free period. An empty or null list returns early
     * and leaves the cache as it was.
     */
    private void loadCloudDevices() {
        CloudRequest.queryCloudDevices(null, new CloudRequest.CloudDeviceCallback() {
            @Override
            public void onResult(int tag, List<CloudDeviceItem> cloudDevice, String cursor) {
                if (cloudDevice == null || cloudDevice.size() <= 0) {
                    return;
                }

                deviceManager.loadDevice(alarmItem2.from_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem device) {
                        if(device != null) {
                            CloudDeviceCache.getInstance().setCloudDevices(cloudDevice);
                            deviceType = CloudDeviceCache.getInstance().getFreePeriod(device);
                            checkSubscribeStatus(deviceType, device);
                        }
                    }
                });
            }
        });
    }


    /**
     * Plays the alarm tapped in the alert list. Taps act only in play states 0, 1, 3, 4 and 6; any
     * other state ignores them.
     */
    private class AlertClickListener implements CameraPlaybackAlertView.OnAlarmItemClickListener {
        @Override
        public void onAlarmItemClick(AlarmItem alarmItem) {
            switch (getPlayer().getPlayState()) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 6:
                    getPlayer().stop();
                    startStream();
                    alertPaused = true;
                    // A queued MSG_PLAY_ALARM is dropped first, so after quick successive taps
                    // only the last tapped alarm is shown.
                    handler.removeMessages(MSG_PLAY_ALARM);
                    Message message = handler.obtainMessage(MSG_PLAY_ALARM, alarmItem);
                    handler.sendMessage(message);
                    break;
            }
        }
    }

    /**
     * Every alarm received so far for the source, across all pages; onMessage searches it and
     * buildTimeline sorts it in place.
     */
    private List<AlarmItem> alarmItems = new ArrayList<>();

    private int delayMillis = 200;
    /**
     * Position in playlist used by createPlayer and checkAndSave; MSG_TICK advances it.
     */
    private int currentIndex = 0;
    /**
     * Clips the player can be built from; onCreate seeds it with the launch alarm as entry 0.
     */
    private List<AlarmDetailParams> playlist = null;
    /**
     * Cleared by completion flag 7. While set, flag 16 reopens sound once playback starts.
     */
    private boolean autoResume = true;
    private int lastProgress = 0;
    /**
     * Last download state posted by the progress callback in saveImage.
     */
    private DownloadState loadState = DownloadState.INVALID;

    private boolean alertPaused = false;
    private boolean ready = false;
    /**
     * Set once the first full page has filled the alert list and timeline, so later full pages do
     * not refill them.
     */
    private boolean listLoaded = false;



    @Override
    public AbsPlayView createPlayView(View view) {
        return findYuvPlayView(view);
    }

    /**
     * Packs the launch alarm, screen type and device under fixed keys; onCreate reads the alarm
     * and screen type back by the same keys.
     */
    public static AlarmDetailPlayFragment newInstance(AlarmItem alarmItem, int screenType, DeviceItem deviceItem) {
        AlarmDetailPlayFragment fragment = new AlarmDetailPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_alarm_item", alarmItem);
        bundle.putSerializable("device_item", deviceItem);
        bundle.putInt("extra_screen_type", screenType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        alarmManager = AlarmManagerHelper.getInstance();
        // Read here so the alarm is available before initViews and createPlayer use it.
        alarmItem2 = (AlarmItem) getSerializableArg("extra_alarm_item");
        screenType = getIntArg("extra_screen_type", 1);
        if (screenType == 2) {
            setAutoPlay(false);
        }
        // The launch alarm becomes playlist entry 0, which createPlayer uses when there is no
        // saved state.
        if (playlist == null) {
            playlist = new ArrayList<>();
        }
        playlist.add(new AlarmDetailParams(alarmItem2));

        setSwipeGestureEnabled(false);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_alarm_detail_play_new, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    @Override
    protected void initViews() {
        playView = findView(R.id.iv_video_play);
        playerContainer = findView(R.id.yuvplayer_view);
        cloudDescView = findView(R.id.cloud_desc);
        absoluteTimeView = (TextView) findView(R.id.tv_absolute_time);
        pictureView = (SimpleDraweeView) findView(R.id.sdv_picture);
        progressView = (PieChartProgressView) findView(R.id.pie_chart_progress);
        subscribeLayout = (LinearLayout) findView(R.id.ll_subscribe);
        subscribeLayout.setOnClickListener(this);
        subscribeText = (TextView) findView(R.id.txt_subscribe);
        subscribeText.setOnClickListener(this);


        alertView = (CameraPlaybackAlertView) findView(R.id.play_alert_view);
        // The alert list is set up for the current device and the launch alarm, and its taps go to
        // AlertClickListener.
        alertView.setupDevice(getCurrentDevice(), initialPlay, 1, alarmItem2);
        alertView.setNewOnItemClickListener(new AlertClickListener());

        alertIcon = (ImageView) findView(R.id.item_alert);
        clipIcon = (ImageView) findView(R.id.item_clip);
        snapshotIcon = (ImageView) findView(R.id.item_snapshot);
        flashBackIcon = (ImageView) findView(R.id.item_flash_back);
        calendarIcon = (ImageView) findView(R.id.item_calendar);
        // Calendar, flash back and clip start disabled and dimmed. ImageView.setAlpha(int) takes 0
        // to 255, so 100 is about 39 percent opacity.
        calendarIcon.setEnabled(false);
        calendarIcon.setAlpha(100);
        flashBackIcon.setEnabled(false);
        flashBackIcon.setAlpha(100);
        clipIcon.setEnabled(false);
        clipIcon.setAlpha(100);


        playIcon = (ImageView) findView(R.id.iv_play);
        audioIcon = (ImageView) findView(R.id.iv_audio);
        fullscreenIcon = (ImageView) findView(R.id.iv_enter_fullscreen);

        timeIndicator = (TextView) findView(R.id.tv_time_indicator);

        bottomButtons = (LinearLayout) findView(R.id.ll_bottom_button);

        audioIcon.setSelected(audioEnabled);
        playIcon.setOnClickListener(this);
        audioIcon.setOnClickListener(this);
        fullscreenIcon.setOnClickListener(this);

        alertIcon.setOnClickListener(this);
        clipIcon.setOnClickListener(this);
        snapshotIcon.setOnClickListener(this);
        flashBackIcon.setOnClickListener(this);
        calendarIcon.setOnClickListener(this);

        clipIcon.setEnabled(false);
        flashBackIcon.setEnabled(false);


        // The timeline starts with its controls hidden and no sections; buildTimeline fills it
        // once alarm pages arrive. The device offset in seconds is applied to the axis.
        timeView = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_port_alert);
        timeView.showTimeIndicator(false);
        timeView.showPlayButton();
        timeView.hideControls();
        timeView.setSectionByOfftime(null);
        timeView.setOffSetTime(getCurrentDevice().offset_seconds);

        timeView.getTimeAxisView().setStretchScale(200);
        timeView.setCateryVisble(false);

        Logger.debug(logTag, "--did:" + alarmItem2.from_id + "  time:" + alarmItem2.create_time);
        long time = System.currentTimeMillis();
        // All day markers use a zero-offset GMT zone, so day boundaries fall on UTC midnights
        // whatever the phone's zone.
        nowDate = new SimpleDate(time, new SimpleTimeZone(0, "GMT"));
        Logger.debug(logTag, "nowDate:" + nowDate.toString());
        long createDate = alarmItem2.create_time;
        SimpleDate currPlayDateDev = new SimpleDate(createDate, new SimpleTimeZone(0, "GMT"));
        Logger.debug(logTag, "currPlayDateDev:" + currPlayDateDev.toString());
        playDate = currPlayDateDev;

        // 24 × 60 × 60 × 1000 = 86,400,000 ms before the launch alarm; the timeline range in
        // buildTimeline starts on this day.
        long yesterdayMillis = createDate - 24 * 60 * 60 * 1000;
        yesterdayDate = new SimpleDate(yesterdayMillis, new SimpleTimeZone(0, "GMT"));
        Logger.debug(logTag, "yestoDay:" + yesterdayDate.toString());

        Logger.debug("TimeAxisView", "------TodayBeginTime:" + currPlayDateDev.getBeginMillis());

        // Starts the paging chain from 0; AlarmPageCallback continues it until a short page
        // arrives.
        loadAlarmPage(false);

        alertView.setInitView();

        // Progress labels count from the launch alarm's midnight until another alarm is picked.
        beginTime = playDate.getBeginMillis();

        // Needs screenType from onCreate and the views bound above.
        adjustPlayerHeight();

        playView.setOnClickListener(this);
        playerContainer.setOnClickListener(this);
        pictureView.setOnClickListener(this);

        // DeviceManager is fetched lazily; checkAndSave uses the same pattern.
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            deviceManager.loadDevice(alarmItem2.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem device) {
                    if (device != null && device.isOwned() && device.type() == 30) {
                    }
                }
            });
        }

        // With no cached cloud device list, the list is fetched first; otherwise the free period
        // is read straight from the cache.
        if(CloudDeviceCache.getInstance().getCloudDevices() == null) {
            loadCloudDevices();
        }else {
            deviceManager.loadDevice(alarmItem2.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem device) {
                    if(device != null) {
                        deviceType = CloudDeviceCache.getInstance().getFreePeriod(device);
                    }
                }
            });
        }
    }

    @Override
    public void onEvent(int event) {
        onMessage(event, (Message) null);
    }

    @Override
    public void onMessage(int event, Message message) {
        switch (event) {
            // Event 256 carries a time in milliseconds in obj; the timeline is scrolled to it
            // before an alarm is looked up.
            case 256:
                if (alarmItems != null) {
                    long time = (Long) message.obj;
                    timeView.scrollToTime(time);
                    // play the alarm whose clip (5s before, 15s after) covers the selected time
                    boolean found = false;
                    for (AlarmItem alarmItem : alarmItems) {
                        // An alarm is skipped unless create_time − 5000 ≤ time ≤ create_time +
                        // 15000. With create_time 100,000, time 112,000 matches; 120,000 fails the
                        // first test and 94,000 fails the second. The first match in list order
                        // wins.
                        if (alarmItem.create_time + 15000L < time || alarmItem.create_time > 5000L + time) {
                            continue;
                        }
                        subscribeLayout.setVisibility(View.GONE);
                        beginTime = new SimpleDate(alarmItem.create_time, new SimpleTimeZone(0, "GMT"))
                                .getBeginMillis();
                        showAlarm(alarmItem);
                        found = true;
                        break;
                    }
                    // No alarm covers the time, so the subscribe prompt is shown instead of
                    // playing.
                    if (!found) {
                        subscribeLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the AlertPlayer from the saved alarm when restoring, or else from the current
     * playlist entry, and returns null if neither applies. Either way the local path is the video
     * cache directory plus the MD5 of the video URL, matching setVideoPath, and the launch alarm's
     * aes_key is copied onto the clip.
     */
    @Override
    public VideoPlayer createPlayer(Bundle savedInstanceState) {
        Logger.info("------createVideoPlayer------");
        AlertPlayer alertPlayer = null;
        if (savedInstanceState != null) {
            // Reads the alarm stored under field_alarm in the saved state.
            AlarmItem extras = (AlarmItem) savedInstanceState.getSerializable("field_alarm");
            String md5Name = DigestCipher.md5(extras.video_file_url);
            String dirPath = FileCacheHelper.getDirPath("/sampleapp/video/");
            String currentLocalFilePath = new File(dirPath + md5Name).getAbsolutePath();
            extras.locale_video_file_path = currentLocalFilePath;
            extras.aes_key = alarmItem2.aes_key;
            alertPlayer = new AlertPlayer(extras);
        } else if (!TextUtil.isListEmpty(playlist) && currentIndex < playlist.size()) {
            AlarmItem alertUrl = playlist.get(currentIndex).alarmItem;
            String md5Name = DigestCipher.md5(alertUrl.video_file_url);
            String dirPath = FileCacheHelper.getDirPath("/sampleapp/video/");
            String currentLocalFilePath = new File(dirPath + md5Name).getAbsolutePath();
            alertUrl.locale_video_file_path = currentLocalFilePath;
            alertUrl.aes_key = alarmItem2.aes_key;
            alertPlayer = new AlertPlayer(alertUrl);
        }
        return alertPlayer;
    }

    @Override
    public void setupPlayer() {
    }

    public YuvPlayView findYuvPlayView(View view) {
        return (YuvPlayView) view.findViewById(R.id.yuvplayer_view);
    }


    /**
     * Entry point for playing any alarm. shownAlarm is set first, so a download that finishes
     * later can tell whether this alarm is still the one on screen. An empty URL or the bare
     * string http hides the play button and plays nothing. Either way the alarm is marked read.
     */
    private void showAlarm(AlarmItem alarmItem) {
        shownAlarm = alarmItem;
        if (!TextUtil.isStringEmpty(alarmItem.video_file_url) && !"http".equals(alarmItem.video_file_url)) {

            // A cached file plays at once. Otherwise the progress ring starts at 0 and the file is
            // downloaded; the download callback then calls showAlarm again, and this branch plays
            // it.
            if (MediaFileUtils.isVideoDownloaded(alarmItem.video_file_url)) {
                progressView.setVisibility(View.GONE);
                downloadAndPlay(false, alarmItem);
            } else {
                playView.setVisibility(View.INVISIBLE);

                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(0);
                downloadAndPlay(true, alarmItem);
            }

        } else {
            playView.setVisibility(View.INVISIBLE);
        }
        markRead(alarmItem);
    }

    /**
     * The MD5 of the URL maps each video to one stable file name, so the same alarm always
     * resolves to the same cached file. Nothing happens if no player exists.
     */
    private void setVideoPath(AlarmItem alarmItem) {
        String md5Name = DigestCipher.md5(alarmItem.video_file_url);
        String dirPath = FileCacheHelper.getDirPath("/sampleapp/video/");
        String currentLocalFilePath = new File(dirPath + md5Name).getAbsolutePath();

        AlertPlayer alertPlayer = ((AlertPlayer) getPlayer());
        if (alertPlayer != null) {
            alertPlayer.setVideoFilePath(currentLocalFilePath);
        }
    }

    /**
     * Shows the launch alarm, then binds the timeline to the player, with this fragment as the
     * listener for timeline and player events.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        showAlarm(alarmItem2);

        AlertPlayer alertPlayer = (AlertPlayer) getPlayer();
        timeView.bindAlert(AlarmDetailPlayFragment.this, alertPlayer, AlarmDetailPlayFragment.this);
    }

    private void markRead(AlarmItem alarmItem) {
        // Only unread alarms (if_read 0) are passed to markAlarmRead with read state 1, so
        // replaying an alarm makes no further call.
        if (alarmItem.if_read == 0) {
            alarmManager.markAlarmRead(alarmItem, 1, null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Playback is stopped on detach and on pause, so it does not run while the fragment is not
        // shown.
        if (hasPlayer()) {
            videoPlayer.stop();
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (hasPlayer()) {
            videoPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(handler != null) {
            // Drops pending messages so no queued update touches the views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * @category Landscape & Full screen
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen type 2 keeps its layout on rotation. Other types switch the player to fullscreen
        // in landscape and hide the bottom buttons.
        if (screenType == 2) {
            return;
        }
        final boolean isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        setPortrait(isPortrait);

        if (isPortrait) {
            bottomButtons.setVisibility(View.VISIBLE);

        } else {
            bottomButtons.setVisibility(View.GONE);
        }
    }

    /**
     * The player view's fullscreen mode is the inverse of portrait.
     */
    public void setPortrait(final boolean portrait) {
        if (playerView != null) {
            playerView.setFullscreen(!portrait);
        }
        if (pictureView != null) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem acitonItem) {
        boolean handled = true;
        // Menu item 3 deletes the launch alarm after confirmation, not the alarm currently shown.
        if (acitonItem.getItemId() == 3) {
            DialogUtils.showResConfirm(getContext(), R.string.dlg_delete_alert, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteAlarm(alarmItem2);
                    }
                }
            });
        } else {
            handled = super.onOptionsItemSelected(acitonItem);
        }
        return handled;
    }

    private void deleteAlarm(AlarmItem alarmItem) {
        alarmManager.deleteAlarm(alarmItem, new AlarmManagerHelper.AlarmIdsListener() {
            @Override
            public void onIdsResult(int flag, List<String> alarmIds) {
                // Success needs both a success code and at least one deleted id; the activity then
                // closes, since its alarm is gone.
                if (ErrorCodes.isSuccessCode(flag) && !TextUtil.isListEmpty(alarmIds)) {
                    //删除成功了
                    getActivity().finish();
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_delete_failed);
                }
            }
        });
    }

    /**
     * Handles player completion events by flag. Flags 1, 3 and 4 refresh the play button and show
     * a toast on failure. Flag 16 on success hides the placeholder picture and, when autoResume is
     * set and the audio state is not 3, opens sound. Flags 6 and 7 reach the shared tail, which
     * sets autoResume back to true, refreshes the controls, shows a toast on failure and passes
     * the event to the superclass.
     */
    @Override
    public void onComplete(int flag, boolean ok, String content) {
        if (isStateActive()) {
            Logger.info("flag = " + flag + " -- ok = " + ok + " -- content = " + content);

            switch (flag) {
                case 1:
                    if (!ok) {
                        updatePlayControls(1);
                        ResourceHelper.showShortToast(content);
                    }
                    return;
                case 3:
                    updatePlayControls(1);
                    if (!ok) {
                        ResourceHelper.showShortToast(content);
                    }
                    return;
                case 4:
                    updatePlayControls(1);
                    if (!ok) {
                        ResourceHelper.showShortToast(content);
                    }
                    return;
                case 6:
                    break;
                case 7:
                    autoResume = false;
                    break;
                case 16:
                    if (ok) {
                        updatePlayControls(1);
                        showPlaceholder();
                        if (autoResume && videoPlayer != null && videoPlayer.getAudioState() != 3) {
                            videoPlayer.openSound();
                        }
                    }
                    return;
                default:
                    return;
            }
            autoResume = true;
            // 7 sets both control bits: 1 for the play button and 2 for sound.
            updatePlayControls(7);
            if (!ok) {
                ResourceHelper.showShortToast(content);
            }
            super.onComplete(flag, ok, content);
        }
    }

    @Override
    public void onMessage(int error, String content) {
        if (isStateActive()) {

            // Errors 1 and 2 refresh only the play button; other codes are ignored.
            switch (error) {
                case 1:
                    updatePlayControls(1);
                    break;
                case 2:
                    updatePlayControls(1);
                    break;
            }

        }
    }

    @Override
    public void onProgress(int signal, int value) {
        if (isStateActive()) {
            // The signal is used directly as the control bit mask of updatePlayControls.
            updatePlayControls(signal);
        }
    }

    /**
     * @category Update UI for playing state
     */
    private void updatePlayControls(int statusFlags) {
        // Bit value 1 of statusFlags updates the play button from the player state: the button is
        // hidden in states 1, 3 and 6 and shown in 0, 2, 4 and 5, and any other state leaves it
        // unchanged.
        AlertPlayer alertPlayer = (AlertPlayer) getPlayer();
        if (alertPlayer != null) {
            //更新按钮
            if ((statusFlags & 1) != 0) {
                switch (alertPlayer.getPlayState()) {
                    case 3:
                    case 1:
                    case 6:
                        playView.setVisibility(View.INVISIBLE);
                        break;
                    case 5:
                    case 4:
                    case 0:
                    case 2:
                        playView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            //声音
            if ((statusFlags & 2) != 0) {
                alertPlayer.getAudioState();
            }
        }
    }

    /**
     * Reveals the video and fades out the still picture over 200 ms; it runs once playback has
     * started (flag 16).
     */
    private void showPlaceholder() {
        playerView.setVisibility(View.VISIBLE);
        AnimationHelper.fadeOutAndHide(pictureView, 200);
    }


    /**
     * @category VideoPlay notifications
     */
    @Override
    public void onEncryptedData(byte[] buffer, byte[] buffer1, byte[] buffer3, int width) {
        super.onEncryptedData(buffer, buffer1, buffer3, width);
        // A progress message not yet handled is removed first, so at most one is queued and the
        // label jumps to the newest value.
        handler.removeMessages(MSG_PROGRESS_TIME);
        // The last int argument goes into arg1 (and obj), and the handler reads it as seconds
        // after beginTime.
        Message message = handler.obtainMessage(MSG_PROGRESS_TIME, width);
        message.arg1 = width;
        handler.sendMessage(message);
    }

    @Override
    public void onIndexes(int[] data, int length) {
        super.onIndexes(data, length);
    }

    @Override
    public void onStart(int mediaMillis) {
        super.onStart(mediaMillis);
        // A message is posted only when the value changes, so repeated identical values cause no
        // redraw.
        if (mediaMillis != lastProgress) {
            lastProgress = mediaMillis;
            Message message = handler.obtainMessage(MSG_TIME_TEXT);
            message.arg1 = mediaMillis;
            handler.sendMessage(message);
        }
    }

    /**
     * Maps the player state to an action: 0 or 2 starts playback, 3 pauses and 4 resumes; other
     * states are ignored. A player must exist, because its state is read without a check.
     */
    public void togglePlayState() {
        Logger.info("------switchPlayState------");
        AlertPlayer alertPlayer = (AlertPlayer) getPlayer();
        switch (alertPlayer.getPlayState()) {
            case 0:
            case 2:
                alertPlayer.startAlert("17:23:45");
                break;
            case 3:
                pausePlayback();
                break;
            case 4:
                resumePlayback();
                break;
        }
    }


    @Override
    public void pausePlayback() {
        // The pause is passed to the superclass only in states 1, 3 and 6.
        switch (videoPlayer.getPlayState()) {
            case 1:
            case 3:
            case 6:
                super.pausePlayback();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_btn_play://播放按钮
            case R.id.iv_video_play:
                togglePlayState();
                break;
            case R.id.video_btn_audio://声音按钮
                toggleAudio();
                break;
            case R.id.video_btn_save://截屏
                checkAndSave(false);
                break;
            case R.id.yuvplayer_view:
            case R.id.imageview_picture:
                toggleFullscreen();
                break;
            case R.id.video_btn_normal_screen://点击非全屏
            case R.id.video_btn_full_screen://点击全屏
                if (orientationLock != null) {
                    orientationLock.toggleOrientation();
                }
                break;
            case R.id.txt_subscribe:
                BrowserLauncher.openFormattedPage(activity, getCurrentDevice().physical_id);
                break;
            case R.id.iv_play:
                // The icon follows this flag, which flips on every tap; togglePlayState then acts
                // on the player's own state.
                playing = !playing;
                if (playing) {
                    playIcon.setImageResource(R.drawable.icon_play_play);
                } else {
                    playIcon.setImageResource(R.drawable.icon_play_pause);
                }
                togglePlayState();
                break;
            case R.id.iv_audio:
                audioEnabled = !audioEnabled;
                audioIcon.setSelected(audioEnabled);
                toggleAudio();
                break;
            case R.id.iv_enter_fullscreen:
                Logger.info("--iv_enter_fullscreen--");
                if (orientationLock != null) {
                    orientationLock.toggleOrientation();
                }
                break;
            case R.id.item_alert:
                // The alert button toggles between selected and plain; each toolbar button below
                // resets it to plain.
                alertSelected = !alertSelected;
                if (alertSelected) {
                    alertIcon.setSelected(true);
                    alertIcon.setImageResource(R.drawable.play_alert_selected);
                } else {
                    alertIcon.setSelected(false);
                    alertIcon.setImageResource(R.drawable.play_alert);
                }
                Logger.trace();
                break;
            case R.id.item_clip:
                alertSelected = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                Logger.trace();
                break;
            case R.id.item_snapshot:
                alertSelected = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                takeSnapshot();
                Logger.trace();
                break;
            case R.id.item_flash_back:
                alertSelected = false;
                Log.d("snapdebug", "item flash back");
                alertIcon.setImageResource(R.drawable.play_alert);
                Logger.trace();
                break;
            case R.id.item_calendar:
                alertSelected = false;
                alertIcon.setImageResource(R.drawable.play_alert);
                Logger.trace();
                break;
            default:
                break;
        }

    }

    /**
     * Without permission flag 2, this only requests the permission and returns, so the user must
     * tap again. Otherwise the frame is saved to a path chosen per device and channel, then copied
     * into the photo directory.
     */
    private void takeSnapshot() {
        Log.d("snapdebug", "snapshot");
        if (!PermissionUtils.hasPermissions(activity, 2)) {
            PermissionUtils.requestPermissionsForFlags(activity, 2, 1);
        } else {
            DeviceItem device = getCurrentDevice();
            final MediaItem mediaItem;
            String snapshotPath = FileCacheHelper.getSnapshotPath(device.physical_id, getChannel());// 得到要创建的文件路径
            mediaItem = new MediaItem(snapshotPath, 0, device.device_name, device.physical_id, getChannel(), device.channelCount(), device.version());

            saveSnapshot(mediaItem, snapshotPath, new BaseMediaFragment.SnapshotCallback() {
                @Override
                public void onSaveFinished(boolean ok) {
                    android.os.Message msg = new android.os.Message();
                    msg.obj = mediaItem;
                    // Runs whatever ok reports, and copies the saved picture into the photo
                    // directory.
                    saveSnapshot(mediaItem.mPicture);
                }
            });
        }
    }


    /**
     * Names the copy by the MD5 of the source path plus .jpg, so a picture already copied is
     * skipped. After loading, a media scanner broadcast lets gallery apps see the file. The
     * broadcast is sent whatever the load result, and any exception from it is ignored.
     */
    private void saveSnapshot(String path) {
        String storePath;
        String fileName;

        fileName = DigestCipher.md5(path) + ".jpg";
        storePath = FileCacheHelper.getDirPath("/sampleapp/photo/");


        final String filePath = storePath + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            ImageLoader.loadImage(ImageUrlHelper.getImageUrl(path), filePath, new OnSaveListener() {
                @Override
                public void onResult(boolean b) {
                    try {
                        Uri uri;
                        Intent intent;
                        uri = Uri.parse("file://" + filePath);
                        intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        activity.sendBroadcast(intent);
                    } catch (Exception e) {

                    }
                }

            });
        }
    }

    /**
     * false plays the cached file straight away: the controls refresh, the player gets the cached
     * path, and togglePlayState starts playback from state 0 or 2. true starts a download and
     * keeps its handle in downloadTask.
     */
    private void downloadAndPlay(boolean requestFile, final AlarmItem alarm) {
        Logger.debug(logTag, "alarmItem.url:" + alarm.video_file_url);
        if (!requestFile) {
            updatePlayControls(1);
            setVideoPath(alarm);
            togglePlayState();
        } else {
            downloadTask = MediaFileUtils.downloadVideo(alarm.video_file_url, alarm.from_id, new RequestManager.FileProgressCallback() {
                @Override
                public void onResult(int flag, File result) {

                }

                @Override
                public void onResult(int flag, File result, String url) {
                    Logger.debug(logTag, "alarmItem.file:" + (result != null ? result.getName() : null) + "  url:" + url);
                    if (ErrorCodes.isSuccessCode(flag) && result != null) {
                        // A result for a different URL or an alarm no longer on screen is ignored,
                        // so an older download cannot replace the alarm now on screen. On success
                        // showAlarm runs again, finds the file present and plays it.
                        if (alarm == shownAlarm && url.equals(alarm.video_file_url)) {
                            downloadTask = null;
                            progressView.setVisibility(View.GONE);
                            showAlarm(alarm);
                        }
                    } else {
                        // A failure clears the handle whichever alarm it was for, but the ring is
                        // hidden and a toast shown only when the failure belongs to the alarm on
                        // screen.
                        downloadTask = null;
                        if (alarm == shownAlarm) {
                            progressView.setVisibility(View.GONE);
                            ResourceHelper.showShortToastRes(R.string.txt_download_failed);
                        }
                    }
                }

                @Override
                public void onProgress(long total, long saved) {
                    // The percentage is saved × 100 / total in long arithmetic: 500,000 of
                    // 2,000,000 bytes gives 25. A total of 0 leaves the ring unchanged.
                    if (total > 0) {
                        progressView.setProgress((int) (saved * 100 / total));
                    }
                }
            });
        }
    }

    /**
     * Saves from the current playlist entry, not from shownAlarm. When the device belongs to a
     * hub, the hub's rights decide. Otherwise a device the user does not own needs the vdownload
     * permission, or a toast is shown instead. A null device does nothing.
     */
    private void checkAndSave(final boolean isGif) {
        final AlarmItem alarm = playlist.get(currentIndex).alarmItem;
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            deviceManager.loadDevice(alarm.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem device) {
                    if (device != null) {
                        if (!TextUtils.isEmpty(device.hub_id)) {
                            //查看Hub的细节
                            checkHubPermission(isGif, alarm, device.hub_id);
                        } else if (device != null && !device.isOwned() && !device.hasPermission("vdownload")) {
                            //既不是Hub，看下权限吧
                            ResourceHelper.showLongToastRes(R.string.tip_status_video_download_limited);
                        } else {
                            saveImage(isGif, alarm);
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies the same rule to the hub: if it is not owned and lacks vdownload, a toast is shown;
     * otherwise the save goes ahead. A null hub does nothing.
     */
    private void checkHubPermission(final boolean isGif, final AlarmItem alarm, String hub_id) {
        if (deviceManager != null) {
            deviceManager.loadDevice(hub_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem hubItem) {
                    if (hubItem != null) {
                        if (hubItem != null && !hubItem.isOwned() && !hubItem.hasPermission("vdownload")) {
                            ResourceHelper.showLongToastRes(R.string.tip_status_video_download_limited);
                        } else {
                            saveImage(isGif, alarm);
                        }
                    }
                }
            });
        }
    }

    /**
     * For a still image (isGif false) that is already saved, only a toast is shown. Otherwise the
     * photo is downloaded with transcoding, and the success toast follows only a success code with
     * a file.
     */
    private void saveImage(final boolean isGif, AlarmItem alarm) {
        if (!isGif && MediaFileUtils.hasPhoto(activity, alarm.video_file_url)) {
            ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
        } else {
            saveTask = MediaFileUtils.downloadPhotoWithTranscoding(activity, alarm.video_file_url, alarm.from_id, 1, new RequestManager.DownloadCallback() {
                @Override
                public void onResult(int flag, File result) {
                    if (ErrorCodes.isSuccessCode(flag) && result != null) {
                        ResourceHelper.showShortToastRes(R.string.tip_save_image_success_new);
                    }
                }

                @Override
                public void onProgress(long total, long saved) {
                    Message msg = Message.obtain();
                    msg.what = MSG_LOAD_STATE;
                    msg.obj = DownloadState.DOWNLOADING;
                    // Percentage of total: 300 of 1,200 bytes gives 25. A total of 0 reports 0
                    // rather than dividing by zero.
                    if (0 < total) {
                        msg.arg1 = (int) (100 * saved / total);
                    } else {
                        msg.arg1 = 0;
                    }
                    handler.sendMessage(msg);
                }
            });
        }
    }

    private boolean audioSelected = true;

    /**
     * Sorts data in place by create_time, ascending, and adds a window for each eligible alarm to
     * recordSlices. It then sets the axis range, turns the slices into axis sections and scrolls.
     */
    private void buildTimeline(List<AlarmItem> data, long seekTime) {
        if (!TextUtil.isListEmpty(data)) {
            Collections.sort(data, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    AlarmItem alarmItem1 = (AlarmItem) o1;
                    AlarmItem alarmItem2 = (AlarmItem) o2;
                    return compareAlarms(alarmItem1, alarmItem2);
                }

                public int compareAlarms(AlarmItem alarmItem1, AlarmItem alarmItem2) {
                    return Long.valueOf(alarmItem1.create_time).compareTo(Long.valueOf(alarmItem2.create_time));
                }
            });

            for (AlarmItem alarmItem : data) {
                // Types 11, 24 and 25, and cloud_playback 2, get no slice. Each slice runs in
                // seconds from 5 s before to 15 s after the alarm: create_time 1,000,000 ms gives
                // 995 to 1,015, the same window onMessage uses to pick an alarm.
                if (alarmItem.type != 11
                        && alarmItem.type != 24
                        && alarmItem.type != 25
                        && alarmItem.cloud_playback != 2) {
                    recordSlices.add(new RecordSlice(alarmItem.from_id, (alarmItem.create_time / 1000) - 5, (alarmItem.create_time / 1000) + 15, 1));
                }
            }

            if (data.get(0).create_time < playDate.getBeginMillis()) {
                Logger.debug(logTag, "---2 day---");
                timeView.setSectionByOfftime(null);
                // The axis runs from the day before the launch alarm to the end of the current UTC
                // day.
                timeView.setTimeRange(yesterdayDate, nowDate.getEndMillis(), 0);
            } else {
                Logger.debug(logTag, "---1 day---");
                timeView.setSectionByOfftime(null);
                timeView.setTimeRange(yesterdayDate, nowDate.getEndMillis(), 0);
            }

            Logger.debug(logTag, "--begin time:" + timeView.getTimeAxisView().getBeginTime());
            Logger.debug(logTag, "--end time:" + timeView.getTimeAxisView().getEndTime());

            // Converts the second-based slices into axis items between the axis's begin and end
            // times.
            List list = Convertor.cloudToTime(recordSlices, timeView.getTimeAxisView().getBeginTime(), timeView.getTimeAxisView().getEndTime());

            Logger.debug(logTag, "--TimeSliceItem size:" + list.size());
            timeView.setSectionByOfftime(list);
            // A seekTime of 0 scrolls to the newest alarm, which is last after the sort; otherwise
            // the timeline scrolls to the given time.
            if (seekTime == 0) {
                timeView.scrollToTime(data.get(data.size() - 1).create_time);
            } else {
                timeView.scrollToTime(seekTime);
            }
            // Dragging is enabled only after the sections have been set.
            timeView.setDragEnabled(true);
        }
    }

    private void toggleFullscreen() {
        final int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
    }
}

/*
 * Plays a short device video clip inside StandardActivity, either from a MediaItem whose file is
 * already on disk or by asking the server to cut a clip, waiting for a bus event that reports it
 * finished, downloading the file and then playing it. A main Handler runs the steps by message
 * code: 1 requests the clip, 2 downloads, 3 plays a local path, 4 marks a timeout failure and 5
 * refreshes both progress bars every 500 ms. applyStatus keeps clipStatus and the visible widgets
 * in step, and onBackPressed reads clipStatus to ask before leaving while the clip is still being
 * made or downloaded. An inner OrientationEventListener requests portrait or landscape from the
 * sensor or from the fullscreen buttons, and onConfigurationChanged then resizes the player
 * through setFullscreen. A finished download can be copied to the gallery or passed to the video
 * editor.
 */
package com.cydedex.ui.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.MusicApi;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.RequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.MediaFileUtils;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.playview.VideoViewEx;
import com.cydedex.ui.activity.StandardActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves every button through a switch on the view id, and onCheckedChanged turns
 * the sound on or off.
 */
public class ClipPlayFragment extends SwipeBackFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Device id sent with the clip request and the download; it is replaced by the MediaItem's id
     * or by the id in the finished event.
     */
    private String physicalId;
    /**
     * Clip start as UTC milliseconds; it is shown in clipInfo and, after offsetTime is subtracted,
     * sent to the server in seconds.
     */
    private long startTime;
    private long offsetTime;
    /**
     * Clip length passed unchanged to the server; it defaults to 5 when the launch intent has no
     * value.
     */
    private int length;
    private MediaItem mediaItem;

    private VideoViewEx videoView;
    /**
     * Null until onPrepared stores the player, so the progress tick does nothing before playback
     * is prepared.
     */
    private MediaPlayer mediaPlayer;
    private ProgressBar playProgress;
    private CheckBox audioCheckBox;
    private TextView clipInfo;

    private LoadingBtn downloadBtn;
    private LoadingBtn editVideoBtn;
    private ImageView fullscreenButton;
    private ImageView exitFullscreenButton;

    private RelativeLayout playContainer;
    private View bottomContainer;
    private TextView deviceNameText;

    private LinearLayout loadingLayout;
    private ProgressBar landProgress;
    private ImageView playButton;
    private TextView statusText;
    private ProgressBar statusProgress;
    private ImageView statusIcon;
    private SimpleDraweeView coverView;

    private String deviceName;
    private boolean hasAudio;

    /**
     * clipId through clipName are copied from the finished event; videoUrl is the address
     * downloadVideo fetches.
     */
    private String clipId;
    private String pictureUrl;
    private String videoUrl;
    private String clipName;
    private int serverStatus;
    /**
     * Id returned by the clip request; only a finished event carrying this id starts the download.
     */
    private String pendingClipId;

    private OrientationController orientationController;

    /**
     * Status codes stored in clipStatus by applyStatus. The starting value MAKING_CLIP makes the
     * back key ask for confirmation even before the request has gone out.
     */
    private final int STATUS_MAKING_CLIP = 1;
    private final int STATUS_DOWNLOADING = 2;
    private final int STATUS_PLAYING = 3;
    private final int STATUS_PAUSED = 4;
    private final int STATUS_COMPLETED = 5;
    private final int STATUS_FAILED = 6;
    private int clipStatus = STATUS_MAKING_CLIP;

    private boolean fromAlertCloud = false;

    /**
     * Set only by a successful download; saveToGallery prefers it over the MediaItem's path.
     */
    private File downloadedFile = null;

    /**
     * The no-argument Handler uses the Looper of the thread that builds the fragment, so every
     * step runs there. onDestroy sets it to null, and the network callbacks test for null to drop
     * late results.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 comes only from initData when no MediaItem was given.
                case 1: {
                    requestClip();
                    break;
                }
                // Message 2 comes only from a finished event whose id matches pendingClipId.
                case 2:// 获取视频资源
                {
                    downloadVideo();
                    break;
                }
                case 3: {
                    playVideo((String)msg.obj);
                    break;
                }
                // Posted 40 minutes after a successful clip request and removed when a finished
                // event arrives.
                case 4:// 超时
                {
                    applyStatus(STATUS_FAILED, getString(R.string.clip_failed));
                    break;
                }
                case 5:// 更新进度条
                {
                    // The tick sends itself again only while mediaPlayer is set, so an exception
                    // thrown before the resend ends the loop; onCompletion also removes pending
                    // ticks.
                    try {
                        if (mediaPlayer != null) {
                            playProgress.setProgress(mediaPlayer.getCurrentPosition());
                            landProgress.setProgress(mediaPlayer.getCurrentPosition());

                            handler.sendEmptyMessageDelayed(5, 500);
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
            }
        }
    };

    /**
     * Packs the arguments into extras for StandardActivity, which hosts this fragment class;
     * initData reads them back under the same keys.
     */
    public static void launch(Context context, String physicalId, String deviceName, long utcMillis, long offsetMillis, int length, boolean hasAudio) {
        Logger.enter();

        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", ClipPlayFragment.class);
        intent.putExtra("extra_physical_id", physicalId);
        intent.putExtra("extra_device_name", deviceName);
        intent.putExtra("extra_start_time_millis", utcMillis);
        intent.putExtra("extra_offset_time_millis", offsetMillis);
        intent.putExtra("extra_length", length);
        intent.putExtra("extra_has_audio", hasAudio);

        context.startActivity(intent);
    }

    /**
     * Same as launch, plus a flag that changes only the text shown while the clip is being made.
     */
    public static void launchWithAlert(Context context, String physicalId, String deviceName, long utcMillis, long offsetMillis, int length, boolean hasAudio, boolean fromAlertCloud) {
        Logger.enter();

        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", ClipPlayFragment.class);
        intent.putExtra("extra_physical_id", physicalId);
        intent.putExtra("extra_device_name", deviceName);
        intent.putExtra("extra_start_time_millis", utcMillis);
        intent.putExtra("extra_offset_time_millis", offsetMillis);
        intent.putExtra("extra_length", length);
        intent.putExtra("extra_has_audio", hasAudio);
        intent.putExtra("extra_from_alert_cloud", fromAlertCloud);

        context.startActivity(intent);
    }

    /**
     * Builds the fragment for a clip already on the device, so initData skips the server request
     * and plays the item's file directly.
     */
    public static ClipPlayFragment newInstance(MediaItem item) {
        ClipPlayFragment fragment = new ClipPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_media_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Sensor callbacks start here with the fragment and stop in onDestroy.
        orientationController = new OrientationController(getActivity());
        orientationController.enable();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.media_fragment_play_clip, null);
    }

    /**
     * Finds every widget, routes clicks to this fragment and starts with save and edit disabled
     * until a file is available.
     */
    @Override
    protected void initViews() {
        setTitleRes(R.string.view_video);
        playContainer = (RelativeLayout) findView(R.id.rl_play_container);
        videoView = (VideoViewEx) findView(R.id.video_view);
        coverView = (SimpleDraweeView) findView(R.id.draweeview_clip_cover);
        playButton = (ImageView) findView(R.id.item_play);
        loadingLayout = (LinearLayout) findView(R.id.ll_loading);
        statusProgress = (ProgressBar) findView(R.id.status_progressbar);
        landProgress =  (ProgressBar) findView(R.id.progress_bar_play_land);
        statusIcon = (ImageView) findView(R.id.status_iv);
        statusText = (TextView) findView(R.id.status_tv_info);
        clipInfo = (TextView) findView(R.id.tv_clip_info);
        fullscreenButton = (ImageView) findView(R.id.item_fullscreen);
        bottomContainer = findView(R.id.bottom_container);
        exitFullscreenButton = (ImageView) findView(R.id.iv_exit_fullscreen);
        deviceNameText = (TextView) findView(R.id.tv_clip_device_name);
        playProgress = (ProgressBar) findView(R.id.progress_bar_play);
        downloadBtn = (LoadingBtn) findView(R.id.mBtn_download);
        editVideoBtn = (LoadingBtn) findView(R.id.mBtn_edit_video);
        audioCheckBox = (CheckBox) findView(R.id.cb_audio);

        audioCheckBox.setOnCheckedChangeListener(this);
        downloadBtn.setEnabled(false);
        editVideoBtn.setEnabled(false);
        playButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        exitFullscreenButton.setOnClickListener(this);
        downloadBtn.setOnClickListener(this);
        editVideoBtn.setOnClickListener(this);
        // The edit button stays hidden, so its click case runs only if some other code shows it
        // again.
        editVideoBtn.setVisibility(View.GONE);

        // Swiping back is turned off so horizontal drags do not close the player.
        setSwipeGestureEnabled(false);
        if(BrandConfig.isCustomBrand()) {
            editVideoBtn.setVisibility(View.GONE);
        }

        // Starts in the portrait layout: toolbar and bottom bar visible, player sized to 16:9.
        setFullscreen(true);
    }

    /**
     * Reads the launch extras, then queues either the server request or direct playback. Both are
     * posted to the handler rather than called directly, so they run after the views are set up
     * and initData has returned.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        physicalId = getStringArg("extra_physical_id");
        startTime = getLongArg("extra_start_time_millis", 0);
        offsetTime = getLongArg("extra_offset_time_millis", 0);
        length = getIntArg("extra_length", 5);
        mediaItem = (MediaItem) getSerializableArg("extra_media_item");
        deviceName = getStringArg("extra_device_name");
        hasAudio = getBooleanArg("extra_has_audio", false);
        fromAlertCloud = getBooleanArg("extra_from_alert_cloud", false);

        if(mediaItem == null) {
            handler.sendEmptyMessage(1);
        } else {
            downloadBtn.setEnabled(true);
            editVideoBtn.setEnabled(true);
            physicalId = mediaItem.mDevId;
            startTime = mediaItem.mTime;
            deviceName = mediaItem.mName;
            Message msg = handler.obtainMessage();
            msg.what = 3;
            msg.obj = mediaItem.mVideo;
            handler.sendMessage(msg);
        }

        deviceNameText.setText(deviceName);
        // For example, a startTime equal to 2:05:09 PM UTC of some day in March shows as
        // "3/<day>/<year> 02:05:09 PM", assuming formatTimeUtcMillis formats in UTC.
        clipInfo.setText(TimeUtil.formatTimeUtcMillis("M/d/yyyy hh:mm:ss a", startTime));
    }

    /**
     * Portrait passes true (bars shown, 16:9 player) and any other orientation passes false (bars
     * hidden, player as tall as the screen).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("newConfig.orientation = " + newConfig.orientation);
        boolean fullscreen = true;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullscreen = true;
        } else  {
            fullscreen = false;
        }
        setFullscreen(fullscreen);
    }

    /**
     * Returns true whenever this fragment handles the key itself.
     */
    @Override
    public boolean onBackPressed() {
        Logger.debug("clip_status = " + clipStatus);
        boolean consumed = true;
        // In landscape the key only asks the controller to switch back to portrait and does not
        // leave the screen.
        if(!DisplayUtils.isPortrait(activity)) {
            orientationController.toggleLock();
        } else if(clipStatus == STATUS_MAKING_CLIP || clipStatus == STATUS_DOWNLOADING) {
            DialogUtils.showResConfirm(activity, R.string.dlg_clip, R.string.cancel, R.string.discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        goBack();
                    }
                }
            });
        } else {
            consumed = super.onBackPressed();
        }

        return consumed;
    }

    /**
     * Pending steps are dropped and the handler reference cleared, so callbacks that arrive after
     * destruction return early instead of touching released views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        handler = null;
        orientationController.disable();
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    /**
     * Handles only event 326, whose JSON body reports a finished clip.
     */
    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        switch (msg.what) {
            case 326: {
                // The timeout is cancelled before the body is parsed.
                handler.removeMessages(4);
                Logger.debug("Constants.EVENT_MSG_CLIP_FINISHED");
                // getString and getInt throw JSONException for a missing key; the remaining fields
                // then keep their old values and no download starts.
                try {
                    JSONObject obj = (JSONObject) msg.obj;
                    clipId = obj.getString("clip_id");
                    serverStatus = obj.getInt("status");
                    physicalId = obj.getString("physical_id");
                    pictureUrl = obj.getString("picture_url");
                    videoUrl = obj.getString("video_url");
                    clipName = obj.getString("clip_name");

                    // equalsIgnoreCase returns false for a null pendingClipId, so an event that
                    // arrives before the request reply is ignored.
                    if (clipId.equalsIgnoreCase(pendingClipId)) {
                        handler.sendEmptyMessage(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Shortcut for states that need no message text.
     */
    private void setStatus(int status) {
        applyStatus(status, null);
    }

    /**
     * Stores the new status first, then shows the widgets for it. msg is used only by FAILED.
     * PAUSED and COMPLETED change only the play icon and leave visibility alone.
     */
    private void applyStatus(int status, String msg) {
        Logger.debug("status = " + status);
        clipStatus = status;
        switch (status) {
            // The spinner is shown and the video hidden, and play and fullscreen stay disabled
            // until playback starts.
            case STATUS_MAKING_CLIP: {
                loadingLayout.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                if(fromAlertCloud) {
                    statusText.setText(R.string.making_clip_download);
                } else {
                    statusText.setText(R.string.making_clip);
                }
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;
            }
            case STATUS_DOWNLOADING: {
                loadingLayout.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                statusText.setText(R.string.download_video);
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;
            }
            case STATUS_PLAYING: {
                videoView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.flash_back_pause);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;
            }
            case STATUS_PAUSED: {
                playButton.setImageResource(R.drawable.flash_back_play);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;
            }
            case STATUS_COMPLETED: {
                playButton.setImageResource(R.drawable.flash_back_play);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;
            }
            // The spinner is replaced by the error icon and the given text, and play and
            // fullscreen are disabled because there is nothing to play.
            case STATUS_FAILED: {
                loadingLayout.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusText.setText(msg);
                playButton.setImageResource(R.drawable.flash_back_play);
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;
            }
        }
    }


    /**
     * Sends the clip request and sets up the timeout. The rest of the flow continues in
     * onEventBusMessage when the server reports the clip as finished.
     */
    private void requestClip() {
        Logger.enter();

        setStatus(STATUS_MAKING_CLIP);
        // The start is sent in whole seconds after the offset is removed: 1700000010000 minus
        // 10000 gives 1700000000000, divided by 1000 gives 1700000000. The name joins startTime
        // with the current time, so each request gets its own name.
        MusicApi.requestClip(physicalId, (startTime - offsetTime) / 1000, "clip_" + startTime + "_" + System.currentTimeMillis(),
                length, hasAudio, new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int error, JSONObject result) {
                        if (handler == null) {
                            return;
                        }
                        if (ErrorCodes.isSuccessCode(error)) {
                            // 40 * 60 * 1000 = 2,400,000 ms. If no matching finished event arrives
                            // within that time, message 4 marks the clip as failed.
                            handler.sendEmptyMessageDelayed(4, 40 * 60 * 1000);
                            try {
                                // If the reply has no clip_id, pendingClipId keeps its previous
                                // value and no later event will match it.
                                pendingClipId = result.getString("clip_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            applyStatus(STATUS_FAILED, getString(R.string.clip_failed));
                        }
                    }
                });
    }

    /**
     * Fetches videoUrl, which the finished event set, into HostConfig.fileDownloadPath with an
     * .mp4 extension, and on success passes the local path to message 3.
     */
    private void downloadVideo() {
        Logger.enter();

        setStatus(STATUS_DOWNLOADING);
        MediaFileUtils.downloadVideoFull(videoUrl, physicalId, ".mp4", HostConfig.fileDownloadPath,
                new RequestManager.FileProgressCallback() {
                    @Override
                    public void onProgress(long total, long current) {
                    }

                    @Override
                    public void onResult(int requestId, File file) {
                    }

                    // Only this three-argument callback acts; the progress callback and the
                    // two-argument result callback are empty.
                    @Override
                    public void onResult(int error, File file, String url) {
                        if (handler == null) {
                            return;
                        }
                        // Success needs both a success code and a file. The save button is enabled
                        // here because saveToGallery works from downloadedFile.
                        if (ErrorCodes.isSuccessCode(error) && file != null) {
                            downloadedFile = file;
                            downloadBtn.setEnabled(true);
                            String path = file.getAbsolutePath();
                            Logger.debug("path = " + path + " -- url = " + url);
                            Message msg = handler.obtainMessage();
                            msg.what = 3;
                            msg.obj = path;
                            handler.sendMessage(msg);
                        } else {
                            applyStatus(STATUS_FAILED, getString(R.string.txt_download_failed));
                            downloadedFile = null;
                        }
                    }
                });
    }

    private void playVideo(String path) {
        // Checks that the path exists before handing it to the VideoView; a missing file ends in
        // FAILED with a toast.
        if (!new File(path).exists()) {
            applyStatus(STATUS_FAILED, getString(R.string.file_not_exist));
            ResourceHelper.showShortToastRes(R.string.file_not_exist);
        } else {
            Logger.enter();
            videoView.setVideoPath(path);
            // The bar maxima are the duration in ms, matching the units of getCurrentPosition used
            // by the tick. Editing is enabled only for clips of at most 5 * 60 * 1000 = 300,000
            // ms.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    playProgress.setMax(mp.getDuration());
                    landProgress.setMax(mp.getDuration());
                    Logger.debug("duration:"+mp.getDuration());
                    if(mp.getDuration() <= 5 * 60 * 1000) {
                        editVideoBtn.setEnabled(true);
                    }
                }
            });

            // Fills both bars to the end, shows the play icon and stops the 500 ms tick.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        if (mediaPlayer != null) {
                            playProgress.setProgress(mediaPlayer.getDuration());
                            landProgress.setProgress(mediaPlayer.getDuration());
                        }
                    } catch (Exception e) {
                    }
                    setStatus(STATUS_COMPLETED);
                    handler.removeMessages(5);
                }
            });

            // Returning true marks the error as handled, so MediaPlayer does not then call the
            // completion listener.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    ResourceHelper.showCenteredToastRes(R.string.tip_media_play_failed);
                    return true;
                }
            });
            // Sets the starting volume to 0.8, the same level the audio checkbox uses when
            // checked.
            setVolume(0.8f,videoView);

            startPlayback();
        }
    }

    // 通过反射设置VideoView内部MediaPlayer的音量
    public void setVolume(float volume, Object videoView) {
        // Reads the private mMediaPlayer field declared by android.widget.VideoView and sets both
        // channels to the same level. Any exception is ignored, and the volume then stays as it
        // was.
        try {
            Field videoViewField = Class.forName("android.widget.VideoView").getDeclaredField("mMediaPlayer");
            videoViewField.setAccessible(true);
            MediaPlayer player = (MediaPlayer)videoViewField.get(videoView);
            player.setVolume(volume,volume);
        } catch (Exception e) {

        }
    }


    /**
     * Schedules the first progress tick, shows the pause icon, then starts the view. The play
     * button also calls this after completion.
     */
    private void startPlayback() {
        handler.sendEmptyMessageDelayed(5,500);
        setStatus(STATUS_PLAYING);
        videoView.start();
    }

    private void pausePlayback() {
        // Status and icon change only when the view reports it can pause, so they stay in step
        // with the player.
        if (videoView.canPause()) {
            setStatus(STATUS_PAUSED);
            videoView.pause();
        }
    }

    /**
     * setFlags with mask FLAG_FULLSCREEN: passing FORCE_NOT_FULLSCREEN leaves no bits inside that
     * mask, so true clears FLAG_FULLSCREEN, while false sets it.
     */
    private void setFullscreen(boolean fullscreen) {
        if(fullscreen) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        downloadBtn.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        landProgress.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        bottomContainer.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        toolbar.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        exitFullscreenButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        // The cast needs the player container's parent to be a LinearLayout. Its height becomes
        // the 16:9 height for the true branch and the full screen height otherwise.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playContainer.getLayoutParams();
        if(fullscreen) {
            lp.height = DisplayUtils.getHeightFor16By9(activity);
        } else {
            lp.height = DisplayUtils.getScreenHeight(activity);
        }
        playContainer.setLayoutParams(lp);
    }

    /**
     * Both fullscreen buttons only toggle the requested orientation; the layout change follows in
     * onConfigurationChanged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_exit_fullscreen: {
                orientationController.toggleLock();
                break;
            }
            case R.id.item_play:
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
                break;
            case R.id.item_fullscreen: {
                orientationController.toggleLock();
                break;
            }
            case R.id.mBtn_download:
                // Without the permissions for flag 2 the click only starts the permission request,
                // so the user must tap save again once access is granted.
                if(!PermissionUtils.hasPermissions(activity, 2)) {
                    PermissionUtils.requestPermissionsForFlags(activity, 2, 1);
                } else {
                    saveToGallery();
                }
                break;

            // saveToGallery sets editVideoPath only in its branch for API 29 and lower, so on
            // newer systems the editor opens only if an earlier call set the path.
            case R.id.mBtn_edit_video:
                saveToGallery();
                if(editVideoPath != null){
                    Intent intent = new Intent(getActivity(), VideoEditActivity.class);
                    intent.putExtra("video_edit_path",editVideoPath);
                    activity.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Destination path of the last copy made by saveToGallery; the editor opens this copy.
     */
    private String editVideoPath = null;

    /**
     * Above API 29 it saves downloadedFile through FileCacheHelper and shows no toast when nothing
     * was downloaded. Otherwise it copies downloadedFile, or else the MediaItem's file, into the
     * photo directory under the same file name, replacing any file already there. For example, a
     * source ending in clip1.mp4 is copied to getDirPath("/camapp/photo/") followed by clip1.mp4.
     */
    private void saveToGallery() {
        int tips = R.string.device_updating_downloaded;

        String sourcePath = null;
        if(Build.VERSION.SDK_INT > 29) {
            if(downloadedFile != null) {
                if(!FileCacheHelper.saveVideoToGallery(downloadedFile.getAbsolutePath())) {
                    tips = R.string.txt_download_failed;
                }
                ResourceHelper.showShortToastRes(tips);
            }
        } else {
            if (downloadedFile != null) {
                sourcePath = downloadedFile.getAbsolutePath();
                editVideoPath = FileCacheHelper.getDirPath("/camapp/photo/") + downloadedFile.getName();
            } else if (mediaItem != null) {
                sourcePath = mediaItem.mVideo;
                if (null != sourcePath) {
                    File video = new File(sourcePath);
                    editVideoPath = FileCacheHelper.getDirPath("/camapp/photo/") + video.getName();
                }
            }

            if (sourcePath != null && editVideoPath != null) {
                File file = new File(editVideoPath);
                if (file.exists()) {
                    file.delete();
                }

                // The first argument is the destination. On success a media-scanner broadcast for
                // the new file lets the gallery list it.
                if (FileCacheHelper.copyFile(editVideoPath, sourcePath)) {
                    tips = R.string.device_updating_downloaded;
                    //通知相册更新
                    CydedexApp.getAppContext().sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + editVideoPath)));
                } else {
                    tips = R.string.txt_download_failed;
                }
                ResourceHelper.showShortToastRes(tips);
            }
        }
    }

    /**
     * Checked plays at 0.8 and unchecked at 0. This changes only the player's volume, not the
     * clip's audio track.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setVolume(0.8f,videoView);
        } else {
            setVolume(0f,videoView);
        }
    }

    /**
     * Tracks which orientation was last requested. manualChange marks a button toggle the sensor
     * has not yet matched. autoLandscape and autoPortrait are cleared by a toggle into that
     * orientation, so the sensor does not at once undo the user's choice.
     */
    private class OrientationController extends OrientationEventListener {
        private boolean isLandscape = false;
        private boolean manualChange = false;
        private boolean autoLandscape = true;
        private boolean autoPortrait = true;
        private Activity activity;

        public OrientationController(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * Switches between portrait and landscape regardless of how the device is held, and clears
         * the auto flag for the orientation it enters.
         */
        public void toggleLock() {
            manualChange = true;
            if (!isLandscape) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                isLandscape = true;
                autoLandscape = false;
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                isLandscape = false;
                autoPortrait = false;
            }
        }

        /**
         * Worked case: the phone is upright and the user taps fullscreen, so isLandscape is true,
         * autoLandscape false and manualChange true. Later upright readings find neither
         * !isLandscape nor autoLandscape true, so landscape stays. Once the phone is turned
         * sideways, isLandscape being true sets autoLandscape and clears manualChange, and turning
         * back upright then requests portrait through the sensor branch.
         */
        @Override
        public void onOrientationChanged(int rotate) {
            int orientation = toOrientation(rotate);
            switch (orientation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: // 横屏
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                    if (manualChange) {
                        if (isLandscape || autoPortrait) {
                            autoLandscape = true;
                            manualChange = false;
                            isLandscape = true;
                        }
                    } else {
                        if (!isLandscape) {
                            // Landscape keeps the side the sensor reports, while the portrait
                            // branch below always requests normal portrait, even for an
                            // upside-down reading.
                            activity.setRequestedOrientation(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            isLandscape = true;
                            manualChange = false;
                        }
                    }
                    break;
                }
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:  // 竖屏
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                    if (manualChange) {
                        if (!isLandscape || autoLandscape) {
                            autoPortrait = true;
                            manualChange = false;
                            isLandscape = false;
                        }
                    } else {
                        if (isLandscape) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            isLandscape = false;
                            manualChange = false;
                        }
                    }
                    break;
                }
            }
        }

        // 根据旋转角度判断屏幕方向
        private int toOrientation(int rotation) {
            // The ranges leave gaps (31–59, 121–149, 211–239 and 301–329), and readings there
            // return -1. The listener's unknown value (-1, reported when the device lies flat)
            // also returns -1, and onOrientationChanged ignores both. A reading near 270 maps to
            // LANDSCAPE and one near 90 to REVERSE_LANDSCAPE.
            int orientation = -1;
            if ((rotation >= 0 && rotation <= 30) || rotation >= 330) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;           // 竖屏
            } else if (150 <= rotation && rotation <= 210) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;   // 反向竖屏
            } else if (240 <= rotation && rotation <= 300) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;          // 横屏
            } else if (60 <= rotation && rotation <= 120) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;  // 反向横屏
            }
            return orientation;
        }
    }

}

/*
 * Streams a recorded time range from a device's cloud recording and lets the user save it as an
 * MP4. onCreate turns the start and end times from the arguments into seek bounds shifted by the
 * device's offset_seconds; initData shows the range and calls seekTo, which asks the
 * FastCloudPlayer built in createPlayer to stream that range into a cached .H264 path. Player
 * callbacks drive progress, reconnect after a stream timeout, and switch the play icon by the
 * player's play state, posting UI updates through the handler. Saving registers an Mp4NameObserver
 * before converting that same .H264 path, and the observer copies the result and unregisters
 * itself.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.FastCloudPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.ImageCache;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.PlayerFragment;
import com.cydedex.ui.media.view.PlayerControls;

/**
 * CVR回放
 */
public class PlayFlashbackFragment extends PlayerFragment implements View.OnClickListener{

    private TextView deviceNameView;
    private TextView currentTimeView, totalTimeView;
    private SimpleDraweeView coverImage;
    private View connectingView;
    private PlayerControls controller;
    private View playButton;
    private ProgressBar progressBar;
    /**
     * Message codes: 1 carries the latest stream timestamp in seconds in arg1 for updateProgress,
     * 2 re-enables save, and 3 also closes the download dialog once a conversion has finished or
     * failed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    long time = msg.arg1;
                    updateProgress(time);
                    break;
                case 2:
                    controller.setSaveEnabled(true);
                    break;
                case 3:
                    dismissDialog();
                    controller.setSaveEnabled(true);
                    break;
            }
        }

    };

    /**
     * Range bounds in UTC milliseconds, read from the "start_time" and "end_time" arguments; both
     * stay 0 when the arguments lack them.
     */
    private long startTime = 0;
    private long endTime = 0;
    private long seekStartMillis = 0;
    private long seekEndMillis = 0;
    /**
     * Latest timestamp in seconds from onEncryptedData, counted from the start of the current
     * stream session.
     */
    private long last_ts_second = 0;
    private Mp4NameObserver mp4NameObserver;
    private Dialog loadingDialog;
    /**
     * Seconds already played in earlier sessions that ended in a stream timeout, so progress keeps
     * counting across reconnects; cleared when onMessage gets code 2.
     */
    private long recvLastTs = 0;

    /**
     * Only the device is stored here; start_time and end_time must be added to the arguments
     * separately, or the range stays empty and no progress is shown.
     */
    public static PlayFlashbackFragment newInstance(DeviceItem device) {
        PlayFlashbackFragment fragment = new PlayFlashbackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle.containsKey("start_time")) {
            startTime = bundle.getLong("start_time", 0);
            endTime = bundle.getLong("end_time", 0);
        }

        // Example: startTime 1,000,000,000 with offset_seconds 3600 gives seekStartMillis
        // 996,400,000; updateProgress adds the same offset back before formatting the time it
        // shows.
        seekStartMillis = startTime - getCurrentDevice().offset_seconds * 1000L;
        seekEndMillis = endTime - getCurrentDevice().offset_seconds * 1000L;
    }

    @Override
    public void setupPlayer() {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Narrow-screen devices use the doorbell layout and don't start playing by themselves.
        if (getCurrentDevice().isNarrowScreenDevice()) {
            setAutoPlay(false);
        }
        return inflater.inflate(getCurrentDevice().isNarrowScreenDevice() ?
                R.layout.media_fragment_play_cloud_doorbell_flash :
                R.layout.media_fragment_play_cloud_flash, container, false);
    }

    @Override
    protected void initViews() {

        View controlContainer = findView(R.id.control_container_media_port);
        View videoFullContainer = findView(R.id.video_btn_normal_screen);
        controller = new PlayerControls(controlContainer, null, videoFullContainer);

        coverImage = (SimpleDraweeView) findView(R.id.sdv_picture);
        connectingView = findView(R.id.rl_start_connect);
        ImageCache.getInstance().showDeviceImage(coverImage, deviceItem, 0);

        playButton = findView(R.id.iv_video_play);
        playButton.setOnClickListener(this);
        progressBar = (ProgressBar) findView(R.id.video_progressbar);
        currentTimeView = (TextView) findView(R.id.tv_cur_time);
        totalTimeView = (TextView) findView(R.id.tv_time);
        deviceNameView = (TextView) findView(R.id.tv_device_name);

        // 狭窄屏设备不显示下全屏按钮
        if (getCurrentDevice().isNarrowScreenDevice()) {
            controller.setFullscreenVisibility(View.GONE);
        }

        controller.setSaveEnabled(false);
        controller.setPlayClickListener(this);
        controller.setShareClickListener(this);
        controller.setSaveClickListener(this);
        controller.setFullscreenClickListener(this);

    }

    @Override
    protected AbsPlayView createPlayView(View rootView){
        // The inflated layout must contain yuvplayer_view, because it is cast to YuvPlayView.
        return (YuvPlayView) rootView.findViewById(R.id.yuvplayer_view);
    }

    @Override
    protected VideoPlayer createPlayer(Bundle bundle) {
        // channelIndex is set before any player is built because buildFlashbackFileName includes
        // it in the file path.
        if (bundle != null) {
            channelIndex = bundle.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }

        FastCloudPlayer player = null;
        // Types 1 and 2 play from the channel's child device on channel 0 when one exists,
        // otherwise from the parent on channelIndex; type 65535 uses the current device, and every
        // other type uses channel 0.
        switch (deviceItem.type()) {
            case 1:
            case 2:
                DeviceItem childDevice = getChannelDevice(channelIndex);
                if (childDevice != null) {
                    player = new FastCloudPlayer(childDevice, 0, buildFlashbackFileName());
                } else {
                    player = new FastCloudPlayer(deviceItem, channelIndex, buildFlashbackFileName());
                }
                break;
            case 65535:
                player = new FastCloudPlayer(getCurrentDevice(), 0, buildFlashbackFileName());
                break;
            default:
                player = new FastCloudPlayer(deviceItem, 0, buildFlashbackFileName());
        }

        return player;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Types 3 and 8 autoplay only on wide-screen doorbells.
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8) {
            setAutoPlay(isDoorbellWideScreen(getCurrentDevice()));
        }
        // Shows the day of the start time followed by the start and end clock times.
        String strStartTime = String.format("%s %s - %s",
                TimeUtil.formatTimeUtcMillis("MMM dd, yyyy", startTime),
                TimeUtil.formatTimeUtcMillis("hh:mm:ss a", startTime),
                TimeUtil.formatTimeUtcMillis("hh:mm:ss a", endTime));
        totalTimeView.setText(strStartTime);
        deviceNameView.setText(getCurrentDevice().device_name);

        seekTo(seekStartMillis);
    }

    /**
     * Every seek restarts the player on the range from millis to seekEndMillis; nothing happens
     * while no player exists.
     */
    protected void seekTo(long millis) {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        if (player != null) {
            player.startTimeRange(millis, seekEndMillis);
        }
    }

    @Override
    public void onEncryptedData(byte[] bytes, byte[] bytes1, byte[] bytes2, int timestamp) {
        super.onEncryptedData(bytes, bytes1, bytes2, timestamp);
        last_ts_second = timestamp;

        if (seekEndMillis > seekStartMillis) {
            Message msg = handler.obtainMessage(1);
            msg.arg1 = timestamp;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onMessage(int error, String msgInfo){
        if (!isStateActive()) {
            return;
        }
        switch (error){
            case 1:
                // Example: a timeout at 40 s makes recvLastTs 40 and seeks to seekStartMillis +
                // 40,000; a second timeout at 25 s into the new session makes it 65 and seeks to
                // seekStartMillis + 65,000.
                if (!TextUtils.isEmpty(msgInfo) && msgInfo.equalsIgnoreCase("Recv stream timeout")) {
                    // resume from the position reached before the stream timed out
                    recvLastTs += last_ts_second;
                    connectingView.setVisibility(View.VISIBLE);
                    seekTo(seekStartMillis + recvLastTs * 1000);
                } else {
                    updatePlayButton(1);
                }
                break;
            case 2:
                // Clears both timestamp counters so a later replay counts from the start of the
                // range, and enables save through the handler.
                recvLastTs = 0;
                last_ts_second = 0;
                connectingView.setVisibility(View.GONE);
                updatePlayButton(1);
                handler.sendEmptyMessage(2);
                break;
        }

    }

    @Override
    public void onProgress(int operator, int status){
        if (!isStateActive()) {
            return;
        }

        updatePlayButton(operator);
    }

    @Override
    public void onComplete(int operator, boolean ok, String msg){
        if (!isStateActive()) {
            return;
        }
        Logger.log("flag = " + operator + " -- ok = " + ok + " -- content = " + msg);
        switch (operator) {
            case 1:
                if (!ok) {
                    if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Final timeout")) {
                        connectingView.setVisibility(View.GONE);
                        ResourceHelper.showShortToast(msg);
                    } else if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Connect cvr failed")) {
                        connectingView.setVisibility(View.GONE);
                        ResourceHelper.showShortToast(msg);
                    } else {
                        connectingView.setVisibility(View.GONE);
                        ResourceHelper.showShortToast(msg);
                    }
                }
                break;
            case 16:
                if (ok) {
                    updatePlayButton(1);
                    connectingView.setVisibility(View.GONE);
                    playCoverAnimation();
                }
                break;
            case 3:
                updatePlayButton(1);
                if (!ok) {
                    ResourceHelper.showShortToast(msg);
                }
                break;

            case 4:
                updatePlayButton(1);
                if (!ok) {
                    ResourceHelper.showShortToast(msg);
                }
                break;
        }
    }

    private void playCoverAnimation() {
        AnimationHelper.fadeOutAndHide(coverImage, 200);
    }

    /**
     * Example: operator 16 has bit 0 clear and returns at once, which is why onComplete passes 1
     * explicitly. States 1, 3 and 6 show the pause icon and hide the centre button; states 0, 2, 4
     * and 5 show play; any other state leaves both as they are.
     */
    private void updatePlayButton(int operator) {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        if (player == null || (operator & 1) == 0) {
            return ;
        }

        switch (player.getPlayState()){
            case 3:
            case 1:
            case 6:
                controller.setPlayIcon(R.drawable.flash_back_pause);
                playButton.setVisibility(View.INVISIBLE);
                break;
            case 5:
            case 4:
            case 0:
            case 2:
                controller.setPlayIcon(R.drawable.flash_back_play);
                playButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyFullscreen(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Landscape switches the player view to fullscreen and the controls to landscape mode.
     */
    public void applyFullscreen(boolean isPortrait){
        if (playerView != null) {
            playerView.setFullscreen(!isPortrait);
        }
        controller.setLandscapeMode(!isPortrait);
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.item_play:
            case R.id.iv_video_play:
                onPlayClicked();
                break;
            case R.id.video_btn_normal_screen:
            case R.id.item_fullscreen:
                onFullscreenClicked();
                break;
            case R.id.item_share:
                onShareClicked();
                break;
            case R.id.item_save:
                onSaveClicked();
                break;
        }
    }

    /**
     * State 0 reconnects from the start of the range with the connecting view shown, 3 pauses and
     * 4 resumes; taps in other states do nothing.
     */
    private void onPlayClicked(){
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        switch (player.getPlayState()){
            case 0:
                connectingView.setVisibility(View.VISIBLE);
                seekTo(seekStartMillis);
                break;
            case 3:
                pausePlayback();
                break;
            case 4:
                resumePlayback();
                break;
        }
    }


    private void onShareClicked(){

    }

    /**
     * Without the permission for flag 2 the request is made and the tap ends, so the user has to
     * press save again.
     */
    private void onSaveClicked(){
        if (!PermissionUtils.hasPermissions(activity, 2)) {
            PermissionUtils.requestPermissionsForFlags(activity, 2, 1);
            return;
        }

        showDownloadDialog();
        // Save stays disabled until message 3 arrives, which keeps a second conversion from
        // starting while one runs.
        controller.setSaveEnabled(false);
        String fileName = buildFlashbackFileName();
        // The observer is registered before H264toMP4 is called so the result event can't arrive
        // before anyone is listening.
        mp4NameObserver = this.new Mp4NameObserver(fileName);
        ServerEngine.getInstance().addObserver(mp4NameObserver);
        ClientCore.H264toMP4(fileName);
    }

    @Override
    public void onDestroy() {
        // A conversion still running when the screen closes no longer reports to it.
        if (mp4NameObserver != null) {
            ServerEngine.getInstance().removeObserver(mp4NameObserver);
        }
        super.onDestroy();
    }

    /**
     * Only toggles orientation; onConfigurationChanged then applies the matching layout.
     */
    private void onFullscreenClicked(){
        if (orientationLock != null) {
            orientationLock.toggleOrientation();
        }
    }

    /**
     * The name has the form physicalId_channel_yyyy-MM-dd.H264, using the UTC date of startTime,
     * so ranges on the same day and channel share one cached file.
     */
    private String buildFlashbackFileName() {
        String strTime = TimeUtil.formatTimeUtc("yyyy-MM-dd", startTime);
        String fileName = deviceItem.physical_id + "_" + channelIndex + "_" + strTime + ".H264";

        return FileCacheHelper.getDirPath("/examplecam/flashback/") + fileName;
    }

    /**
     * Example: a 600,000 ms range with recvLastTs 40 and time 20 gives current_time 60,000 and
     * progress 10 percent.
     */
    private void updateProgress(long time){
        long total_time = (seekEndMillis - seekStartMillis);
        long current_time = (recvLastTs + time) * 1000;
        int progress = (int) (current_time * 100 / total_time);
        progressBar.setProgress(progress);
        long curTime = current_time + seekStartMillis + getCurrentDevice().offset_seconds * 1000L;
        String strCurTime = TimeUtil.formatTimeUtcMillis("M/d hh:mm:ss a", curTime);
        currentTimeView.setText(strCurTime);
    }

    /**
     * Holds the .H264 path it was created for, so it can tell its own conversion result from
     * others.
     */
    class Mp4NameObserver implements GlobalObserver.OnServerObserver {

        String h264Path = null;
        public Mp4NameObserver(String h264Path) {
            this.h264Path = h264Path;
        }

        @Override
        public void onEvent(ZEventCode sid, String jsonData) {
            switch (sid) {
                case Z_GET_MP4_NAME_OK:
                    String srcFilePath = JsonUtils.getJsonString(jsonData, "file_path");
                    String srcFileName = srcFilePath.substring(0,  srcFilePath.indexOf(".mp4"));

                    // Both paths are cut at their extension so the MP4 and the .H264 file can be
                    // compared by base path.
                    String dstFileName = h264Path.substring(0,  h264Path.indexOf(".H264"));
                    // Matches by path without extension, ignoring case, so only the conversion
                    // started for this file is handled. The observer removes itself here and on failure.
                    if (srcFileName.equalsIgnoreCase(dstFileName)) {
                        ServerEngine.getInstance().removeObserver(this);
                        // The MP4 is copied into the photo directory under its own file name; the
                        // original is deleted only after a successful copy, and a media scan
                        // broadcast makes the copy visible to other apps.
                        String destFilePath = FileCacheHelper.getDirPath("/examplecam/photo/")
                                + srcFilePath.substring(srcFilePath.lastIndexOf("/") + 1, srcFilePath.length());
                        boolean copyFile = FileCacheHelper.copyFile(destFilePath, srcFilePath);
                        if (copyFile) {
                            FileCacheHelper.deleteFile(srcFilePath);
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ destFilePath)));
                            ResourceHelper.showShortToastRes(R.string.device_updating_downloaded);
                        } else {
                            ResourceHelper.showShortToastRes(R.string.txt_download_failed);
                        }
                        // Closes the loading dialog and re-enables save.
                        handler.sendEmptyMessage(3);
                    }
                    break;

                // Failure events carry no path check, so any failure ends this observer and
                // reports the download as failed.
                case Z_GET_MP4_NAME_FAILED:
                    ServerEngine.getInstance().removeObserver(this);
                    ResourceHelper.showShortToastRes(R.string.txt_download_failed);
                    handler.sendEmptyMessage(3);
                    break;
            }
        }
    }

    /**
     * A new dialog is created only when none is showing, so repeated saves don't stack dialogs.
     */
    private void showDownloadDialog() {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogUtils.showLoadingDialog(activity);
        }

    }

    /**
     * The reference is cleared so the next save creates a fresh dialog.
     */
    private void dismissDialog(){
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}

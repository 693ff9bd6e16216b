/*
 * Plays one fixed window of a cloud recording for a device and lets the user save the downloaded
 * stream as a video. onCreate reads start_time and end_time from the arguments and shifts both by
 * the device's offset_seconds into seekStartMillis and playEndMillis, which initData and the play
 * button hand to the player's startTimeRange. Player callbacks update the play button, the connect
 * overlay and the save button, and frame callbacks reach the progress bar through the handler as
 * message 1. Saving registers an Mp4NameObserver with ServerEngine and then asks ClientCore to
 * convert the file at getH264Path. The observer copies the result into a gallery or photo folder
 * and posts message 3, which closes the loading dialog and re-enables save.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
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
import com.cydedex.common.SimpleDate;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.FastCloudNewPlayer;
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

import java.util.SimpleTimeZone;

public class FlashBackFragment extends PlayerFragment implements View.OnClickListener
{
    private PlayerControls controller;

    private TextView timeView;

    private TextView currentTimeView;

    private TextView deviceNameView;

    private View connectLayout;

    private View playButton;

    private SimpleDraweeView pictureView;

    private ProgressBar progressBar;

    /**
     * UTC millis taken unshifted from the arguments and used for the labels and the progress bar;
     * both stay 0 when the arguments have no "start_time".
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Player-side bounds, equal to startTime and endTime minus offset_seconds in millis; for
     * example startTime 10,000,000 with offset_seconds 3600 gives 6,400,000.
     */
    private long seekStartMillis = 0;
    private long playEndMillis = 0;
    /**
     * Holds the loading dialog from showProgressDialog, and is reset to null when
     * dismissProgressDialog closes it.
     */
    private Dialog progressDialog;
    /**
     * Last observer registered by onSaveClicked, kept so onDestroy can unregister it; each new
     * save click overwrites this reference.
     */
    private Mp4NameObserver mp4NameObserver;

    // 1: progress update, 2: re-enable saving, 3: mp4 conversion finished
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The no-argument Handler is bound to the looper of the thread that builds the
            // fragment, so each of these view updates runs on that thread.
            switch (msg.what)
            {
                case 1:
                    // arg1 carries the rangeSeconds value posted by onEncryptedData.
                    long timeSeconds = msg.arg1;
                    updateTimeDisplay(timeSeconds);
                    return;
                case 2:
                    // Posted by onMessage cmd 2 after the player is rebuilt; until then save stays
                    // disabled as set in initViews.
                    controller.setSaveEnabled(true);
                    return;
                case 3:
                    // Posted by Mp4NameObserver after both a matching result and a failure, so the
                    // dialog closes and save comes back either way.
                    dismissProgressDialog();
                    controller.setSaveEnabled(true);
                    return;
            }
        }
    };

    /**
     * Only the device goes into the bundle; onCreate and createPlayer read "start_time",
     * "end_time" and "dev_channel" from the same arguments, so without them the window is 0 to 0
     * and the channel is 0.
     */
    public static FlashBackFragment newInstance(DeviceItem deviceItem)
    {
        FlashBackFragment f = new FlashBackFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // end_time is read only together with start_time.
        if (arg.containsKey("start_time"))
        {
            startTime = arg.getLong("start_time", 0);
            endTime = arg.getLong("end_time", 0);
        }
        // Multiplying by 1000L keeps the arithmetic in long; both bounds get the same shift, so
        // playEndMillis > seekStartMillis exactly when endTime > startTime.
        seekStartMillis = startTime - getCurrentDevice().offset_seconds * 1000L;
        playEndMillis = endTime - getCurrentDevice().offset_seconds * 1000L;

    }

    /**
     * Left empty; playback in this fragment starts from seekTo, called by initData and the play
     * button.
     */
    @Override
    public void setupPlayer()
    {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        View view;
        // Narrow-screen devices get the doorbell layout and have autoplay turned off.
        if (getCurrentDevice().isNarrowScreenDevice())
        {
            setAutoPlay(false);
            view = inflater.inflate(R.layout.media_fragment_play_cloud_doorbell_flash, container, false);
        }
        else
        {
            view = inflater.inflate(R.layout.media_fragment_play_cloud_flash, container, false);
        }
        return view;
    }

    @Override
    protected void initViews()
    {
        View controlView = findView(R.id.control_container_media_port);
        View fullscreenView = findView(R.id.video_btn_normal_screen);
        controller = new PlayerControls(controlView, null, fullscreenView);

        pictureView = (SimpleDraweeView) findView(R.id.sdv_picture);
        connectLayout = findView(R.id.rl_start_connect);
        ImageCache.getInstance().showDeviceImage(pictureView, deviceItem, 0);
        playButton = findView(R.id.iv_video_play);
        playButton.setOnClickListener(this);
        progressBar = (ProgressBar) findView(R.id.video_progressbar);
        currentTimeView = (TextView) findView(R.id.tv_cur_time);
        timeView = (TextView) findView(R.id.tv_time);
        deviceNameView = (TextView) findView(R.id.tv_device_name);
        // Narrow-screen devices have no fullscreen control.
        if (getCurrentDevice().isNarrowScreenDevice())
        {
            controller.setFullscreenVisibility(View.GONE);
        }
        // Save starts disabled and is enabled by handler message 2 after onMessage cmd 2.
        controller.setSaveEnabled(false);
        controller.setPlayClickListener(this);
        controller.setShareClickListener(this);
        controller.setSaveClickListener(this);
        controller.setFullscreenClickListener(this);
    }

    @Override
    protected AbsPlayView createPlayView(View v)
    {
        YuvPlayView playView = (YuvPlayView) v.findViewById(R.id.yuvplayer_view);
        return playView;
    }

    /**
     * Channel comes from args when given, otherwise from the fragment arguments with the current
     * channelIndex as default; reloadPlayer passes null and so takes the second path. channelIndex
     * is set before any getH264Path call because that path embeds the channel. Types 1 and 2 use
     * the channel's child device at channel 0 when one exists, else the parent with channelIndex;
     * 65535 uses the current device at channel 0; every other type uses deviceItem at channel 0.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle args)
    {
        VideoPlayer newPlayer = null;
        if (args != null)
        {
            // getInt without a default yields 0 when "dev_channel" is absent.
            channelIndex = args.getInt("dev_channel");
        }
        else if (getArguments() != null)
        {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }

        switch (deviceItem.type())
        {
            case 1:
            case 2:
            {
                DeviceItem child = getChannelDevice(channelIndex);
                if (child != null)
                {
                    newPlayer = new FastCloudNewPlayer(child, 0, getH264Path());
                }
                else
                {
                    newPlayer = new FastCloudNewPlayer(deviceItem, channelIndex, getH264Path());
                }
                break;
            }
            case 65535:
                newPlayer = new FastCloudNewPlayer(getCurrentDevice(), 0, getH264Path());
                break;
            default:
                newPlayer = new FastCloudNewPlayer(deviceItem, 0, getH264Path());
                break;
        }
        return newPlayer;
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // For device types 3 and 8, autoplay is on only when the device is a wide-screen doorbell.
        if (getCurrentDevice().type() == 3 || getCurrentDevice().type() == 8)
        {
            setAutoPlay(isDoorbellWideScreen(getCurrentDevice()));
        }
        // Date and clock times come from the unshifted startTime and endTime in UTC, while
        // playback uses the shifted bounds.
        timeView.setText(String.format("%s %s - %s", TimeUtil.formatTimeUtcMillis("MMM dd, yyyy", startTime), TimeUtil.formatTimeUtcMillis("hh:mm:ss a", startTime), TimeUtil.formatTimeUtcMillis("hh:mm:ss a", endTime)));
        deviceNameView.setText(getCurrentDevice().device_name);
        // Does nothing when no player exists yet, since seekTo checks for null.
        seekTo(seekStartMillis);
    }

    /**
     * time is expected already shifted by the device offset; the end is fixed at playEndMillis.
     */
    protected void seekTo(long time)
    {
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if (player != null)
        {
            player.startTimeRange(time, playEndMillis);
        }
    }

    /**
     * Destroys the current player, builds a new one from the fragment arguments and registers this
     * fragment as its observer; it does not start playback and returns true in every case.
     */
    private boolean reloadPlayer()
    {
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if (player != null)
        {
            player.destroy();
        }
        videoPlayer = createPlayer(null);
        videoPlayer.setObserver(this);
        return true;
    }

    // for play view data
    @Override
    public void onEncryptedData(byte[] buffer, byte[] uBuffer, byte[] vBuffer, int rangeSeconds)
    {
        super.onEncryptedData(buffer, uBuffer, vBuffer, rangeSeconds);
        // Progress is posted only for a non-empty window; this also keeps updateTimeDisplay, which
        // divides by endTime - startTime, from running when the window is 0 to 0.
        if (playEndMillis > seekStartMillis)
        {
            Message msg = handler.obtainMessage(1);
            msg.arg1 = rangeSeconds;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onMessage(int cmd, String jsonData)
    {
        // Callbacks that arrive once the fragment is no longer active are dropped.
        if (!isStateActive())
        {
            return;
        }

        switch (cmd)
        {
            // Rebuilds the player, hides the connect overlay, refreshes the play button with flag
            // 1 so it passes the bit test, and enables save through message 2.
            case 2:
            {
                Logger.print("flash back content:" + jsonData);
                reloadPlayer();
                connectLayout.setVisibility(View.GONE);
                updatePlayButton(1);
                handler.sendEmptyMessage(2);
                break;
            }
        }
    }

    @Override
    public void onProgress(int status, int msg)
    {
        if (!isStateActive())
        {
            return;
        }

        // The status value doubles as the flag; updatePlayButton acts only when its lowest bit is
        // set.
        updatePlayButton(status);
    }

    @Override
    public void onComplete(int cmd, boolean ok, String msg)
    {
        if (!isStateActive())
        {
            return;
        }
        Logger.print("flag = " + cmd + " -- ok = " + ok + " -- content = " + msg);
        switch (cmd)
        {
            case 1:
                // Each failure branch hides the connect overlay and shows msg as a toast.
                if (!ok)
                {
                    if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Final timeout"))
                    {
                        connectLayout.setVisibility(View.GONE);
                        ResourceHelper.showShortToast(msg);
                    }
                    else if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("Connect cvr failed"))
                    {
                        connectLayout.setVisibility(View.GONE);
                        ResourceHelper.showShortToast(msg);
                    }
                    else
                    {
                        connectLayout.setVisibility(View.GONE);
                        ResourceHelper.showShortToast(msg);
                    }
                }
                break;
            case 16:
                // On success the cover picture is faded out so the play view is no longer covered.
                if (ok)
                {
                    updatePlayButton(1);
                    connectLayout.setVisibility(View.GONE);
                    fadeInPicture();
                }
                break;
            case 3:
                // The play button is refreshed whether or not the command succeeded; only failures
                // show the message.
                updatePlayButton(1);
                if (!ok)
                {
                    ResourceHelper.showShortToast(msg);
                }
                break;
            case 4:
                updatePlayButton(1);
                if (!ok)
                {
                    ResourceHelper.showShortToast(msg);
                }
                break;
        }

    }

    /**
     * Despite its name, this fades the device cover picture out and hides it, with a duration of
     * 200.
     */
    private void fadeInPicture()
    {
        AnimationHelper.fadeOutAndHide(pictureView, 200);
    }

    // only flags with the lowest bit set affect the play button
    private void updatePlayButton(int flag)
    {
        // For example, flag 2 returns at once and flag 3 goes on. States 3, 1 and 6 show the pause
        // icon and hide the large play button; 5, 4, 0 and 2 show the play icon and the button;
        // any other state leaves both as they are.
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if (player == null || (flag & 1) == 0)
        {
            return;
        }
        final int playState = player.getPlayState();
        if (playState == 3 || playState == 1 || playState == 6)
        {
            controller.setPlayIcon(R.drawable.flash_back_pause);
            playButton.setVisibility(View.INVISIBLE);
        }
        else if (playState == 5 || playState == 4 || playState == 0 || playState == 2)
        {
            controller.setPlayIcon(R.drawable.flash_back_play);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Landscape is passed as portrait false, which turns fullscreen on for the play view and
        // the controls.
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        setFullScreen(isPortrait);
    }

    public void setFullScreen(boolean portrait)
    {
        if(playerView != null)
            playerView.setFullscreen(!portrait);
        controller.setLandscapeMode(!portrait);
    }

    @Override
    public void onClick(View clickView)
    {
        // The items inside the control bar and the overlay buttons lead to the same handlers.
        switch (clickView.getId())
        {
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

    private void onPlayClicked()
    {
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        // State 0 shows the connect overlay and requests the window again from seekStartMillis; 3
        // pauses and 4 resumes; any other state is ignored.
        switch (player.getPlayState())
        {
            case 0:
                connectLayout.setVisibility(View.VISIBLE);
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

    private void onShareClicked()
    {

    }

    private void onSaveClicked()
    {
        // Without the permission, the request is made with request code 1 and nothing is saved;
        // the user has to tap save again.
        if(!PermissionUtils.hasPermissions(activity, 2))
        {
            PermissionUtils.requestPermissionsForFlags(activity, 2, 1);
        }
        else
        {
            // Dialog and disabled save stay until handler message 3 from the observer.
            showProgressDialog();
            controller.setSaveEnabled(false);
            String h264Path = getH264Path();
            Logger.printTagged("h264Path","h264Path:"+h264Path);
            // The observer is keyed on the same path that is passed to H264toMP4, and it is
            // registered before the conversion starts so it is in place when the result event is
            // raised.
            mp4NameObserver = new Mp4NameObserver(h264Path);
            ServerEngine.getInstance().addObserver(mp4NameObserver);
            ClientCore.H264toMP4(h264Path);
        }

    }


    @Override
    public void onDestroy()
    {
        // A conversion still running when the screen closes no longer reports to it.
        if (mp4NameObserver != null)
        {
            ServerEngine.getInstance().removeObserver(mp4NameObserver);
        }
        super.onDestroy();
    }

    private void onFullscreenClicked()
    {
        // orientationLock may be null, in which case the click does nothing.
        if(orientationLock != null)
            orientationLock.toggleOrientation();
    }

    /**
     * Picks out the conversion result for one h264 path. A matching result or a failure ends with
     * message 3, which closes the dialog and re-enables save.
     */
    class Mp4NameObserver implements GlobalObserver.OnServerObserver
    {
        /**
         * Holds the full path from getH264Path, directory included, not just a file name.
         */
        String h264FileName = null;

        public Mp4NameObserver(String h264FileName)
        {
            this.h264FileName = h264FileName;
        }

        @Override
        public void onEvent(ZEventCode eventCode, String data)
        {
            // Other event codes are ignored and leave the observer registered.
            switch (eventCode)
            {
                case Z_GET_MP4_NAME_OK:
                {
                    // Both paths are cut at their extension and compared without case, so
                    // directories must match too; for example ".../flashback/P_0_D.h264" and
                    // ".../flashback/P_0_D.mp4" both become ".../flashback/P_0_D". The extension
                    // cut is chosen by the same extend flag 24 that getH264Path uses.
                    String mp4FilePath = JsonUtils.getJsonString(data, "file_path");
                    String mp4Name = mp4FilePath.substring(0,mp4FilePath.indexOf(".mp4"));
                    Logger.printTagged("h264Path","mp4FilePath:"+mp4FilePath);
                    Logger.printTagged("h264Path","mp4Name:"+mp4Name);
                    String h264Name = "";
                    if(deviceItem.isExtendValid(24, false))
                    {
                        h264Name = h264FileName.substring(0,h264FileName.indexOf(".h265"));
                    }else{
                        h264Name = h264FileName.substring(0,h264FileName.indexOf(".h264"));
                    }
                    Logger.printTagged("h264Path","h264Name:"+h264Name);
                    if (mp4Name.equalsIgnoreCase(h264Name))
                    {
                        // The observer stays registered until a matching name, a failure or onDestroy.
                        ServerEngine.getInstance().removeObserver(this);
                        // Destination is the photo folder plus the mp4 file name after its last
                        // slash.
                        String toPath = FileCacheHelper.getDirPath("/funlux/photo/") + mp4FilePath.substring(mp4FilePath.lastIndexOf("/")+1, mp4FilePath.length());
                        Logger.printTagged("h264Path","toPath:"+toPath);
                        // Above SDK 29 the video goes through saveVideoToGallery and the mp4 is
                        // deleted whatever the result; otherwise it is copied to toPath, and only
                        // a successful copy deletes the source and triggers a media scan of the
                        // new file.
                        if(Build.VERSION.SDK_INT > 29){
                            boolean result = FileCacheHelper.saveVideoToGallery(mp4FilePath);
                            ResourceHelper.showShortToastRes(result ? R.string.device_updating_downloaded : R.string.txt_download_failed);
                            FileCacheHelper.deleteFile(mp4FilePath);
                        }else{
                            boolean result = FileCacheHelper.copyFile(toPath, mp4FilePath);
                            if(result)
                            {
                                FileCacheHelper.deleteFile(mp4FilePath);
                                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + toPath)));
                                ResourceHelper.showShortToastRes(R.string.device_updating_downloaded);
                            }
                            else
                            {
                                ResourceHelper.showShortToastRes(R.string.txt_download_failed);
                            }
                        }
                        // Posted through the handler so the dialog and the save button are updated
                        // on the handler's thread.
                        handler.sendEmptyMessage(3);
                    }
                    break;
                }
                case Z_GET_MP4_NAME_FAILED:
                    // A failure also unregisters the observer, so a later save registers a fresh
                    // one.
                    ServerEngine.getInstance().removeObserver(this);
                    ResourceHelper.showShortToastRes(R.string.txt_download_failed);
                    handler.sendEmptyMessage(3);
                    break;
            }
        }

    }

    /**
     * Builds physical_id + "_" + channel + "_" + UTC day of startTime, with ".h265" when extend
     * flag 24 is set and ".h264" otherwise, under the flashback folder; for example physical_id P,
     * channel 2 gives "P_2_<day>.h264". The result depends on startTime and channelIndex, so it
     * changes if either changes.
     */
    private String getH264Path()
    {
        String timeDir = TimeUtil.formatTimeUtc("yyyy-MM-dd", startTime);
        String fileName = "";
        boolean isH265 = deviceItem.isExtendValid(24, false);
        if(isH265){
            Logger.printTagged("h264Path","support h265:");
            fileName = deviceItem.physical_id + "_" + channelIndex + "_" + timeDir + ".h265";
        }else{
            fileName = deviceItem.physical_id + "_" + channelIndex + "_" + timeDir + ".h264";
        }
        return FileCacheHelper.getDirPath("/funlux/flashback/")+ fileName;
    }

    private void updateTimeDisplay(long timeSeconds)
    {
        // timeSeconds is counted from the begin millis of startTime's SimpleDate in GMT. With
        // begin B, startTime B + 3,600,000, endTime B + 3,660,000 and timeSeconds 3630, the
        // current point is B + 3,630,000 and progress is 100 * 30,000 / 60,000 = 50.
        final long refStartTime = new SimpleDate(startTime, new SimpleTimeZone(0, "GMT")).getBeginMillis();
        long currentTimePoint = refStartTime + 1000 * timeSeconds;
        long totalPeriod = (endTime - startTime);
        // The product is computed in long before the cast to int.
        int progressValue = (int) (100 * (currentTimePoint - startTime) / totalPeriod);
        progressBar.setProgress(progressValue);
        String currentTimeText = TimeUtil.formatTimeUtcMillis("M/d hh:mm:ss a", currentTimePoint);
        currentTimeView.setText(currentTimeText);
    }

    private void showProgressDialog()
    {
        // A dialog that is still showing is reused, so repeated calls do not stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing())
        {
            progressDialog = DialogUtils.showLoadingDialog(this.activity);
        }
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            // Cleared so the next showProgressDialog builds a new dialog.
            progressDialog = null;
        }
    }

}

/*
 * Plays the live stream of a public device picked from a discovery list, with a recording toggle,
 * snapshot saving, a sound toggle, a like button and view and like counters. onCreate builds a
 * private DeviceItem from the PublicDeviceItem argument, and both the DevicePlayer and the preview
 * image use it. Playback starts in onResume and stops in onPause and onStop. Player callbacks
 * (onProgress, onComplete, onMessage) feed updatePlayerState, which reads a bit mask to choose
 * which widgets to refresh. Finished recordings and snapshots are stored through MediaItemDao,
 * exported into a photo folder, and then deleted again from the DAO. On exit, the device id and
 * the current click and like counts go back as an activity result.
 */
package com.cydedex.ui.discovery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.DownloadManager;
import com.cydedex.manager.ImageCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.BaseMediaFragment;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.io.File;

/**
 * 发现列表监控界面
 */
@SuppressLint("ValidFragment")
public class DiscoveryPlayFragment extends PlayerFragment implements View.OnClickListener
{
    protected static final float LOG_2 = (float) Math.log(2.0);

    /** 公开设备 */
    private PublicDeviceItem publicDevice = null;

    /** 播放图片视图 */
    private YuvImgView imageView = null;

    protected int displayMode = 0;

    @Override
    protected AbsPlayView createPlayView(View containerView)
    {
        // The play view is looked up in the inflated layout, and findPlayView also wires the
        // preview image view.
        return findPlayView(containerView);
    }

    /**
     * 创建监控Fragment
     * 
     * @param publicDevice 公开设备实例
     * @return DiscoveryPlayFragment
     */
    public static DiscoveryPlayFragment newInstance(PublicDeviceItem publicDevice)
    {
        // The argument key written here is the one onCreate reads back with getSerializableArg.
        DiscoveryPlayFragment f = new DiscoveryPlayFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_device_item_discovery", publicDevice);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The order matters: publicDevice must be set before initDeviceItem copies its fields, and
        // the download manager must be set before initData calls requestLike.
        publicDevice = (PublicDeviceItem) getSerializableArg("extra_device_item_discovery");
        discoveryActions = DownloadManager.getInstance();
        initDeviceItem();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        // Auto play is turned off because onResume starts playback itself through startPlay.
        setAutoPlay(false);
        return inflater.inflate(R.layout.media_fragment_play_live_discovery, container, false);
    }

    protected YuvPlayView findPlayView(View containerView)
    {
        YuvPlayView playView = (YuvPlayView) containerView.findViewById(R.id.yuv_play_view);
        imageView = (YuvImgView) containerView.findViewById(R.id.yuv_play_image);

        // The preview image and the video surface share one click handler, which toggles the
        // control overlay.
        imageView.setOnClickListener(this);
        playView.setOnClickListener(this);
        return playView;
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState)
    {
        // Type and channel come from saved state first and from the arguments second, and default
        // to 0. newInstance stores neither key, so a fresh instance always plays type 0 on channel
        // 0.
        int type = 0, channel = 0;

        if (savedInstanceState != null)
        {
            type = savedInstanceState.getInt("play_type");
            channel = savedInstanceState.getInt("dev_channel");
        }
        else if (getArguments() != null)
        {
            type = getArguments().getInt("play_type", 0);
            channel = getArguments().getInt("dev_channel", 0);
        }

        // The player is bound to the deviceItem built in initDeviceItem.
        return new DevicePlayer(deviceItem, type, channel);
    }

    private TextView locationView = null;
    private TextView recordTimeView = null;
    private View shadeLayer = null;
    private View loadingContainer = null;
    private View statusContainer = null;
    private ImageView statusIcon = null;
    private TextView statusText = null;
    private LoadingSwitch statusSwitch = null;
    private View buttonsContainer = null;
    private View countContainer = null;
    private TextView clickCountView;
    private TextView likeCountView;
    private ImageView recordButton = null;
    private ImageView snapshotButton = null;
    private ImageView soundButton = null;
    private ImageView exitFullscreenButton = null;
    private ImageView likeButton = null;

    @Override
    protected void initViews()
    {
        locationView = (TextView) findView(R.id.tv_public_device_location);
        recordTimeView = (TextView) findView(R.id.player_statusbar_tv_record_time);
        shadeLayer = findView(R.id.video_shade_layer);
        loadingContainer = findView(R.id.loading_container);
        statusContainer = findView(R.id.status_container);
        statusIcon = (ImageView) findView(R.id.iv_dev_status);
        statusText = (TextView) findView(R.id.tv_dev_status);
        statusSwitch = (LoadingSwitch) findView(R.id.status_switch);
        buttonsContainer = findView(R.id.container_buttons);
        countContainer = findView(R.id.container_count);
        recordButton = (ImageView) findView(R.id.btn_record);
        snapshotButton = (ImageView) findView(R.id.btn_snapshot);
        soundButton = (ImageView) findView(R.id.btn_sound);
        exitFullscreenButton = (ImageView) findView(R.id.player_statusbar_iv_exit_fullscreen);
        likeButton = (ImageView) findView(R.id.btn_like);
        likeCountView = (TextView) findView(R.id.discovery_tv_like_count);
        clickCountView = (TextView) findView(R.id.discovery_tv_click_count);

        // 强制显示退出全屏按钮
        exitFullscreenButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        exitFullscreenButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);

        // The counters are filled from the list data first, and LikeCountListener overwrites them
        // once the server replies.
        locationView.setText(publicDevice.device_name);
        clickCountView.setText(TextUtil.formatCountK(publicDevice.click));
        likeCountView.setText(TextUtil.formatCountK(publicDevice.like));
        Logger.d("Discovery", "is like:" + publicDevice.is_like);
        if (publicDevice.is_like == 1)
        {
            likeButton.setSelected(true);
        }
        // The cached preview image shows until updatePlayerState hides it on the first play state
        // that is not loading.
        ImageCache.showImage(imageView, deviceItem, getChannel());

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);

        // Type 1 reports one view of this device, and its callback updates the click counter.
        // Controls stay disabled until command 16 succeeds in onComplete.
        requestLike(1);
        setControlsEnabled(false);
    }

    /**
     * 显示Loading状态
     */
    protected void showLoadingState(boolean showLoading)
    {
        // Every status widget is hidden and the loading container stays visible. Only the shade
        // layer follows the flag, so passing false just uncovers the video.
        statusSwitch.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        statusContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
        shadeLayer.setVisibility(showLoading ? View.VISIBLE : View.GONE);
    }

    protected void startPlay(int channel, long seek)
    {
        // The result of switchPlayType is not used.
        if (switchPlayType(channel))
        {
        }

        // The returned state (1 offline, 2 online but switched off, 0 otherwise) is discarded
        // here.
        getDeviceState();
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null)
        {
            showLoadingState(true);
            // playerStatus is -1 until bit 8 of an updatePlayerState mask records the player's
            // media type, so a first start uses type 2. A later restart in onResume reuses the
            // last reported type.
            if (playerStatus != -1)
            {
                player.playLive(playerStatus);
            }
            else
            {
                player.playLive(2);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Portrait passes true, which setFullscreen inverts, so both views end up non-fullscreen
        // in portrait.
        setFullscreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startPlay(getChannel(), 0);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null)
        {
            // The shade covers the last frame while the stream is stopped, so onResume restarts
            // from a loading look.
            showLoadingState(true);
            player.stop();
        }
    }

    @Override
    public void onStop()
    {
        
        // The player is stopped again here, so it is also stopped when onStop runs without a
        // matching onPause having stopped it.
        if (getPlayer() != null)
        {
            getPlayer().stop();
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Only landscape is handled, and passing false makes both views fullscreen.
                // Returning to portrait leaves them unchanged until the next onStart.
                setFullscreen(false);
                break;
            default:
                break;
        }
    }

    /**
     * Both views get the inverted flag, so passing true sets them to false. onStart passes true in
     * portrait, and a switch to landscape passes false.
     */
    protected void setFullscreen(boolean isFullscreen)
    {
        playerView.setFullscreen(!isFullscreen);
        imageView.setFullscreen(!isFullscreen);
    }


    @Override
    public void onClick(View v)
    {
        // Every click, including exit, is ignored while no player exists.
        if (videoPlayer == null) return;

        switch (v.getId())
        {
            case R.id.yuv_play_view:
            case R.id.yuv_play_image:
                // The visibility of countContainer is the single shown or hidden flag for the
                // whole overlay, and the hide timer checks it too.
                if (countContainer.getVisibility() == View.VISIBLE)
                {
                    hideControls();
                }
                else
                {
                    showControls();
                }
                break;
            case R.id.btn_record:
                onRecordClick();
                break;
            case R.id.btn_sound:
                onSoundClick();
                break;
            case R.id.btn_snapshot:
                saveSnapshot(v);
                break;
            case R.id.btn_like:
                // The like request is sent only once; when is_like is already 1, the button does
                // nothing.
                if (publicDevice.is_like != 1)
                {
                    requestLike(2);
                }

                break;
            case R.id.player_statusbar_iv_exit_fullscreen:
                finishWithResult();
                break;
        }
    }

    @Override
    public boolean onBackPressed()
    {
        finishWithResult();
        // Returning true consumes Back, so every exit path goes through finishWithResult and
        // returns the counters.
        return true;
    }

    @Override
    public void setupPlayer()
    {
    }

    private void finishWithResult()
    {
        // The orientation lock is turned off before finishing, so it no longer reacts while the
        // activity closes.
        if (orientationLock != null)
        {
            orientationLock.disable();
        }
        Intent intent = new Intent();
        // The caller gets the device id with the possibly updated click and like counts, so it can
        // refresh its list entry.
        intent.putExtra("physical_id", publicDevice.physical_id);
        intent.putExtra("clickCount", publicDevice.click);
        intent.putExtra("like", publicDevice.like);
        setResultWithIntent(Activity.RESULT_OK, intent);
        finishActivity();
    }

    protected void onRecordClick()
    {
        // The two calls act as a toggle keyed on the record state each one reads: state 0 starts a
        // recording, and state 3 stops it.
        takeSnapshot();
        stopRecording();
    }

    /**
     * 开启录像
     */
    private void takeSnapshot()
    {
        // Permission flag 2 is checked first; without it, a request is made and nothing is
        // recorded on this click.
        if (!PermissionUtils.hasPermissions(activity, 2))
        {
            PermissionUtils.requestPermissionsForFlags(activity, 2, 1);
        }
        else
        {
            DevicePlayer player = (DevicePlayer) getPlayer();
            switch (player.getRecordState())
            {
                case 0:

                    String filePath = FileCacheHelper.getH264VideoPath(player.getDeviceId(), player.getChannel());
                    // The pending record keeps the path for a thumbnail and the video path.
                    // Command 13 fills in its bitmap, and saveRecording persists it when recording
                    // ends.
                    pendingRecord = new MediaRecord(filePath + ".jpg", filePath, publicDevice.device_name, publicDevice.physical_id, getChannel(), deviceItem.channelCount(), deviceItem.version());

                    player.startRecord(filePath);
                    break;
                default:
                    break;
            }
        }
    }

    private void stopRecording()
    {
        DevicePlayer player = (DevicePlayer) getPlayer();
        // Only state 3 is stopped; any other record state is left alone.
        switch (player.getRecordState())
        {
            case 3:
                player.stopRecord();
                break;
            default:
                break;
        }
    }

    /**
     * 保存快照
     *
     * @param view 触发的按钮
     */
    protected void saveSnapshot(final View view)
    {
        if (!PermissionUtils.hasPermissions(activity, 2))
        {
            PermissionUtils.requestPermissionsForFlags(activity, 2, 1);
        }
        else
        {
            // The snapshot file is keyed by device id and channel, and the callback passes the
            // saved item on to saveImage whether or not the save succeeded.
            String filePath = FileCacheHelper.getSnapshotPath(publicDevice.physical_id, getChannel());
            takeSnapshotWithCallback(new MediaItem(filePath, 0, publicDevice.device_name, publicDevice.physical_id, getChannel(), deviceItem.channelCount(), deviceItem.version()), new BaseMediaFragment.SnapshotCallback2()
            {
                @Override
                public void onSnapshotSaved(boolean ok, MediaItem bean)
                {
                    saveImage(view, bean);
                }
            });
        }
    }

    /**
     * 声音的开启和关闭
     */
    protected void onSoundClick()
    {
        toggleAudio();
    }

    private DownloadManager discoveryActions;

    /**
     * 点赞和点击计数
     */
    private boolean requestLike(int type)
    {
        // Type 1 counts a view and type 2 sends a like, and LikeCountListener receives the count
        // back for either one.
        return discoveryActions.startRequest(type, publicDevice.physical_id, new LikeCountListener());
    }

    /**
     * 点击计数和点赞结果回调
     */
    private class LikeCountListener implements DownloadManager.ProgressCallback
    {
        @Override
        public void onProgress(int type, int count)
        {
            // A like reply marks the device as liked and replaces the like count. A click reply
            // replaces only the click count. Both values are kept in publicDevice so that
            // finishWithResult can return them.
            if (type == 2)
            {
                publicDevice.is_like = 1;
                publicDevice.like = count;
                likeButton.setSelected(true);
                likeCountView.setText(TextUtil.formatCountK(count));
            } 
            else if(type == 1)
            {
                publicDevice.click = count;
                clickCountView.setText(TextUtil.formatCountK(count));
            }
        }
    }

    /**
     * 获取设备状态
     */
    public int getDeviceState()
    {
        // Offline is checked before power state, so an offline device reports 1 even when it is
        // also switched off.
        return !deviceItem.isOnline() ? 1 : !deviceItem.isDeviceon() ? 2 : 0;
    }

    private void setControlsEnabled(boolean enabled)
    {
        this.recordButton.setEnabled(enabled);
        this.snapshotButton.setEnabled(enabled);
        this.soundButton.setEnabled(enabled);
        // The like button is enabled and disabled together with the playback controls.
        likeButton.setEnabled(enabled);
    }

    /**
     * This is the last media type reported by the player; -1 means none has been reported yet, and
     * startPlay then uses 2.
     */
    private int playerStatus = -1;

    /**
     * Each bit of state picks a part to refresh: 0x10 is recording, 2 is audio, 8 is media type
     * and 1 is play state. For example, 31 (16+8+4+2+1) refreshes all four handled parts, and bit
     * 4 has no branch here.
     */
    protected void updatePlayerState(int state)
    {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player == null) return;

        if ((state & 0x10) != 0)
        {
            if (player.getRecordState() == 3)
            {
                // A new TimeOfDay is created only when none exists, so repeated record refreshes
                // keep counting from the same start.
                if (recordTimer == null) recordTimer = new TimeOfDay();
                recordButton.setSelected(true);
                recordTimeView.setVisibility(View.VISIBLE);

                // The timer ticks every 1000 ms, and timerListener adds one second to the label on
                // each tick.
                addTimerTask(timerListener, 1000);
            }
            else
            {
                removeTimerTask(timerListener);
                recordTimeView.setText(R.string.txt_player_init_recording_time);
                recordTimeView.setVisibility(View.GONE);
                recordButton.setSelected(false);

                // Clearing the timer makes the next recording count from a new TimeOfDay.
                recordTimer = null;
            }
        }
        if ((state & 2) != 0)
        {
            if (player.getAudioState() == 3)
            {
                soundButton.setSelected(true);
            }
            else
            {
                soundButton.setSelected(false);
            }
        }

        if ((state & 8) != 0)
        {
            playerStatus = player.getMediaType();
        }

        if ((state & 1) != 0)
        {
            int playState = player.getPlayState();
            // Play states 1 and 6 keep the loading shade and disabled controls. Any other state
            // uncovers the video, hides the preview and schedules the overlay to hide in 3
            // seconds.
            if (playState == 1 || playState == 6)
            {
                showLoadingState(true);
                setControlsEnabled(false);
            }
            else
            {
                showLoadingState(false);
                imageView.setVisibility(View.GONE);

                messageHandler.sendEmptyMessageDelayed(
                        MSG_HIDE_BUTTONS, HIDE_BUTTONS_TIMEOUT);
            }
        }
    }

    /**
     * recordTimer is null when no recording is being timed.
     */
    private TimeOfDay recordTimer = null;
    private MediaRecord pendingRecord = null;

    private void saveRecording(boolean result)
    {
        // A pending record with no thumbnail is dropped without being saved. Either way, the field
        // is cleared at the end.
        if (pendingRecord != null)
        {
            if (pendingRecord.thumbnail != null)
            {
                if (!result)
                {
                    // A failed recording changes its media type to 0 before saving, and the
                    // callback then reports it as saved as an image.
                    pendingRecord.setMediaType(0);
                }

                // The callback keeps its own reference because pendingRecord is set to null before
                // the asynchronous save finishes.
                final MediaRecord record = pendingRecord;
                MediaItemDao mediaDao = MediaItemDao.getInstance();
                if (mediaDao != null
                        && !mediaDao.saveItemWithPicture(pendingRecord.mediaItem, pendingRecord.thumbnail, new DaoCache.ItemResultCallback<MediaItem>()
                {
                    @Override
                    public void onItemResult(int type, MediaItem item)
                    {
                        // A successful save goes on to saveVideo, which does nothing for items
                        // that are not video.
                        if (ErrorCodes.isSuccessCode(type))
                        {
                            if (item.isVideo())
                            {
                                ResourceHelper.showShortToastRes(R.string.tip_record_save_success);
                            }
                            else
                            {
                                ResourceHelper.showShortToastRes(R.string.tip_record_saved_as_image);
                            }
                            saveVideo(item);
                        }
                        else
                        {
                            ResourceHelper.showShortToastRes(R.string.tip_record_save_failed);
                        }

                        // The bitmap is recycled after the DAO has finished with it.
                        record.thumbnail.recycle();
                        record.thumbnail = null;
                    }
                }))
                {
                    // When the save could not be started, no callback will run, so the bitmap is
                    // recycled here.
                    pendingRecord.thumbnail.recycle();
                    pendingRecord.thumbnail = null;
                }
            }
        }
        pendingRecord = null;
    }

    @Override
    public void onEncryptedData(byte[] y, byte[] u, byte[] v, int frameCode)
    {
        super.onEncryptedData(y, u, v, frameCode);
    }

    @Override
    public void onIndexes(int[] check, int length)
    {
        super.onIndexes(check, length);
    }

    @Override
    public void onComplete(int command, boolean ok, String tips)
    {
        if (isStateActive())
        {
            switch (command)
            {
                case 1:
                {
                    // A failed start (command 1) stops any recording, disables the controls and
                    // refreshes the play state. It then shows the offline message only when tips
                    // matches "Device is offline" ignoring case, and a timeout message otherwise.
                    if (!ok)
                    {
                        stopRecording();
                        setControlsEnabled(ok);
                        updatePlayerState(1);

                        if (!TextUtils.isEmpty(tips) && tips.equalsIgnoreCase("Device is offline"))
                        {
                            ResourceHelper.showShortToastRes(R.string.tip_device_offline);
                        }
                        else
                        {
                            ResourceHelper.showShortToastRes(R.string.tip_play_connection_timeout);
                        }
                    }
                }
                break;
                case 6:
                case 7:
                    // Commands 6 and 7 refresh only the sound button on success, and show the
                    // player's tips text on failure.
                    if (ok)
                    {
                        updatePlayerState(2);
                    }
                    else
                    {
                        ResourceHelper.showShortToast(tips);
                    }
                    break;
                case 13:
                {
                    if (ok)
                    {
                        updatePlayerState(16);
                        if (pendingRecord != null)
                        {
                            // A full-size frame (-1, -1) is captured as the thumbnail as soon as
                            // recording starts.
                            pendingRecord.thumbnail = getSnapBitmap(-1, -1);
                        }
                    }
                    else
                    {
                        ResourceHelper.showShortToast(tips);
                    }

                }
                break;
                case 14:
                    updatePlayerState(16);
                    // The outcome of the recording (command 14) decides in saveRecording whether
                    // the item stays a video.
                    saveRecording(ok);
                    break;
                case 16:
                    // Command 16 enables or disables the controls by its outcome, and on success
                    // it refreshes every state bit.
                    setControlsEnabled(ok);
                    if (ok)
                    {
                        updatePlayerState(31);
                    }
                    break;
                case 17:
                    // Only failure is handled, and it saves the pending record with a result of
                    // true.
                    if (!ok) saveRecording(!ok);
                    break;
            }
        }
    }

    @Override
    public void onMessage(int reason, String path)
    {
        if (isStateActive())
        {
            switch (reason)
            {
                // Reasons 1 and 2 are handled the same way: they save any recording, reset the
                // record label, refresh play state and disable the controls. Reason 3 only saves
                // the recording.
                case 1:
                    updatePlayerState(16);
                    saveRecording(true);
                    removeTimerTask(timerListener);
                    recordTimeView.setText(R.string.txt_player_init_recording_time);
                    recordTimeView.setVisibility(View.GONE);
                    updatePlayerState(1);

                    setControlsEnabled(false);
                    break;
                case 2:
                    updatePlayerState(16);
                    saveRecording(true);
                    removeTimerTask(timerListener);
                    recordTimeView.setText(R.string.txt_player_init_recording_time);
                    recordTimeView.setVisibility(View.GONE);
                    updatePlayerState(1);

                    setControlsEnabled(false);
                    break;
                case 3:
                    updatePlayerState(16);
                    saveRecording(true);
                    break;
            }
        }
    }

    @Override
    public void onProgress(int status, int state)
    {
        if (isStateActive())
        {
            // The status argument is passed through as the updatePlayerState bit mask, and the
            // second argument is not used.
            updatePlayerState(status);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        if (messageHandler != null)
        {
            // Pending hide messages are removed, so the handler does not touch views after
            // destroy.
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (pendingRecord != null)
        {
            // A thumbnail still held when the fragment is destroyed is recycled here, because no
            // save will run for it.
            if (pendingRecord.thumbnail != null)
            {
                pendingRecord.thumbnail.recycle();
                pendingRecord.thumbnail = null;
            }
            pendingRecord = null;
        }
    }

    /* ========== 播放控制按钮可视性时间控制 ========== */

    private static final int MSG_HIDE_BUTTONS = 0x01;
    /**
     * This is the delay in milliseconds before the overlay fades out after playback leaves the
     * loading state.
     */
    private static final long HIDE_BUTTONS_TIMEOUT = 3000;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * The handler runs on the main looper, so hideControls touches views on the UI thread. It
     * hides the overlay only if it is still shown.
     */
    protected Handler messageHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_HIDE_BUTTONS)
            {
                if (countContainer.getVisibility() == View.VISIBLE)
                {
                    hideControls();
                }
            }
        }
    };

    private synchronized void showControls()
    {
        // Any running fade is cleared first, so a half-finished fade-out cannot end after the
        // fade-in starts.
        clearControlAnimations();
        buttonsContainer.startAnimation(fadeInAnimation);
        countContainer.startAnimation(fadeInAnimation);
        exitFullscreenButton.startAnimation(fadeInAnimation);
        buttonsContainer.setVisibility(View.VISIBLE);
        countContainer.setVisibility(View.VISIBLE);
        exitFullscreenButton.setVisibility(View.VISIBLE);
    }

    private synchronized void hideControls()
    {
        clearControlAnimations();
        buttonsContainer.startAnimation(fadeOutAnimation);
        countContainer.startAnimation(fadeOutAnimation);
        exitFullscreenButton.startAnimation(fadeOutAnimation);
        // INVISIBLE keeps the layout space, so the video does not shift when the controls hide.
        buttonsContainer.setVisibility(View.INVISIBLE);
        countContainer.setVisibility(View.INVISIBLE);
        exitFullscreenButton.setVisibility(View.INVISIBLE);
    }

    private void clearControlAnimations()
    {
        buttonsContainer.clearAnimation();
        countContainer.clearAnimation();
        exitFullscreenButton.clearAnimation();
    }

    /* ========== 本地录像功能 ========== */

    final TimerScheduler.TimerListener timerListener = new TimerScheduler.TimerListener()
    {
        @Override
        public void onTimer(int id)
        {
            // A tick that arrives after the timer was cleared does nothing.
            if (recordTimer != null)
            {
                recordTimer.addSeconds(1);
                recordTimeView.setText(recordTimer.toString());
            }
        }
    };

    private void initDeviceItem() {
        // The DeviceItem is built from the public device's fields, so the player and image cache
        // can treat the public device like an owned one. initData and createPlayer both read it.
        deviceItem = DeviceItem.newInstance(publicDevice.physical_id, 0);
        deviceItem.device_name = publicDevice.device_name;
        //传入时区值
        deviceItem.time_zone = publicDevice.time_zone;
        //传入aes_key
        deviceItem.aes_key = publicDevice.aes_key;
        deviceItem.image_url = publicDevice.toJsonUrl();
        deviceItem.device_extend_capacity = publicDevice.device_extend_capacity;
        deviceItem.device_supply_capacity = publicDevice.device_supply_capacity;
    }

    private void saveImage(final View view, final MediaItem bean)
    {
        // The permission request does not stop the rest of this method.
        if (!PermissionUtils.hasPermissions(activity, 2))
        {
            PermissionUtils.requestFragmentPermissionsForFlags(DiscoveryPlayFragment.this, 2, 1);
        }
        if (!bean.isVideo())
        {
            Logger.v("bean.mPicture=" + bean.mPicture);
            // A picture that is already cached only shows a notice. Otherwise it is saved under
            // the MD5 of its source plus .jpg, and only when that file does not exist yet.
            if (FileCacheHelper.isPhotoCached(activity, bean.mPicture))
            {
                ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
            }
            else
            {
                if (!TextUtils.isEmpty(bean.mPicture))
                {
                    String path = DigestCipher.md5(bean.mPicture) + ".jpg";
                    final String filePath = FileCacheHelper.getDirPath("/funlux/photo/") + path;

                    File file = new File(filePath);
                    if (!file.exists())
                    {
                        ImageLoader.loadImage(ImageUrlHelper.getImageUrl(bean.mPicture), filePath, new OnSaveListener()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                // The result is posted to the view's thread. Whatever the outcome,
                                // the file is announced to the media scanner and the item is
                                // passed to scanMedia.
                                view.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            Uri uri = Uri.parse("file://" + filePath);
                                            Intent intentBc = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                            activity.sendBroadcast(intentBc);
                                            scanMedia(bean);
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }
                                });

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Matches a completion event to this conversion by output path, compared case-insensitively.
     * It removes itself on a matching success or on a failure. Every event it receives, whatever
     * the code, ends with scanMedia on the item.
     */
    class H264ConvertObserver implements GlobalObserver.OnServerObserver
    {
        /**
         * outputPath is the MP4 path this observer waits for, and item is the entry handed to
         * scanMedia after each event.
         */
        String outputPath = null;
        MediaItem item;

        public H264ConvertObserver(String path, MediaItem item)
        {
            this.outputPath = path;
            this.item = item;
        }

        @Override
        public void onEvent(ZEventCode code, String msg)
        {
            switch (code)
            {
                case Z_H264_TO_MP4_OK:
                {
                    String nativeOut = JsonUtils.getJsonString(msg, "file_path");
                    if (outputPath.equalsIgnoreCase(nativeOut))
                    {
                        ServerEngine.getInstance().removeObserver(this);
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath)));
                    }
                    else
                    {
                        ResourceHelper.showShortToastRes(R.string.txt_download_failed);
                    }
                    break;
                }
                case Z_H264_TO_MP4_FAILED:
                    ServerEngine.getInstance().removeObserver(this);
                    ResourceHelper.showShortToastRes(R.string.txt_download_failed);
                    break;
                default:
                    break;
            }

            scanMedia(item);
        }
    }

    private void saveVideo(final MediaItem bean)
    {
        if (!PermissionUtils.hasPermissions(activity, 2))
        {
            PermissionUtils.requestFragmentPermissionsForFlags(DiscoveryPlayFragment.this, 2, 2);
        }
        // Only video items are exported; pictures go through saveImage instead.
        if (bean.isVideo())
        {
            DeviceManager manager = DeviceManager.getInstance();
            if (manager != null)
            {
                manager.loadDevice(bean.mDevId, new DeviceManager.DeviceCallback()
                {
                    @Override
                    public void onDevice(DeviceItem device)
                    {

                        // A device with a hub_id is skipped. Any other device that is neither
                        // owned nor granted vdownload only gets a notice.
                        if (device != null && !TextUtils.isEmpty(device.hub_id))
                        {
                        }
                        else
                        {
                            if (device != null && !device.isOwned() && !device.hasPermission("vdownload"))
                            {
                                ResourceHelper.showShortToastRes(R.string.tip_status_video_download_limited);
                            }
                            else
                            {
                                String fullPath = bean.mVideo;
                                String format = "h264";
                                String h264FilePath = fullPath;
                                int start = fullPath.lastIndexOf("/");
                                Logger.d("h624FilePath", "h624FilePath:" + h264FilePath);
                                String path;

                                // The MP4 name is the video's file name from just after the last
                                // slash up to its extension. For example, /a/b/clip.h264 gives
                                // clip.mp4, and /a/b/cam.h265 switches the format to h265 and
                                // gives cam.mp4.
                                if (h264FilePath.endsWith("h265"))
                                {
                                    format = "h265";
                                }
                                path = h264FilePath.substring(start + 1, h264FilePath.indexOf("." + format)) + ".mp4";
                                final String filePath = FileCacheHelper.getDirPath("/funlux/photo/") + path;

                                File file = new File(filePath);
                                // An MP4 that already exists is not converted again.
                                if (file.exists())
                                {
                                    ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
                                }
                                else
                                {
                                    String h264InputFilepath = bean.mVideo;
                                    String h264OutputFilepath = FileCacheHelper.getDirPath("/funlux/photo/") + path;
                                    // The observer is registered before the conversion starts, so
                                    // it can receive the completion event the conversion produces.
                                    ServerEngine.getInstance().addObserver(new H264ConvertObserver(h264OutputFilepath, bean));
                                    ClientCore.H264ToMP4(bean.mVideo, h264OutputFilepath);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * In spite of its name, this removes the item from MediaItemDao, once it has been exported,
     * and only logs whether that worked.
     */
    private void scanMedia(MediaItem item) {
        MediaItemDao mediaDao = MediaItemDao.getInstance();
        if (mediaDao != null) {
            mediaDao.deleteItem(item, new DaoCache.BoolCallback() {
                @Override
                public void onBoolResult(boolean b) {
                    Logger.i("---is ok:" + b);
                }
            });
        }

    }

}

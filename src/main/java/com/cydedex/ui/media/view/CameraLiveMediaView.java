/*
 * Shows the button bar for a live camera view and turns its taps into player actions: recording,
 * snapshots, two-way talk, sound, playback, backlight and leaving fullscreen or multi-channel
 * view. A portrait instance builds its buttons in code and spreads them over one or two swipeable
 * pages. A landscape instance takes its buttons from an inflated layout and hides itself after a
 * delay. Nothing works until onPlaybackSetup supplies the controller fragment, the player and the
 * message callback. After that, player status and completion callbacks come in through the
 * PlayerStatusListener methods, and each one enables, selects or hides buttons through
 * bit-filtered helpers. A recording or a talk session is started here, but it is finished in a
 * later callback: the recording is saved there, and the microphone only starts streaming there.
 */
package com.cydedex.ui.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.audio.AudioFrame;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.IconSets;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.BackLightSetPopupWnd;
import com.cydedex.ui.media.LivePlayFragment;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.multichannel.LiveSingleCameraFragment;
import com.cydedex.ui.media.multichannel.MultiChannelLiveFragment;
import com.cydedex.ui.media.playback.BaseMediaFragment;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which buttons exist depends on the portrait flag read in the constructor, so many view fields
 * stay null in one of the two modes. That is why the setItems helpers check each view for null
 * before using it. The fields mediaController, player and playerCallback are only set by
 * onPlaybackSetup, and most handlers use them without a null check.
 */
public class CameraLiveMediaView extends LinearLayout implements View.OnClickListener, PlayerStatusListener {

    private final String logTag = "CameraLiveMediaView";

    private Context context;

    // ================================================================ //
    // 播放器
    private DevicePlayer player;

    private PlayerFragment mediaController;
    private PlayerMessageListener playerCallback;

    // 竖屏视图
    private ViewPager pager;//左右滑动切换
    private View indicatorContainer;//切换指示箭头容器
    private ImageView firstIndicator;//第一页指示箭头
    private ImageView secondIndicator;//第二页指示箭头
    private LinearLayout firstPage;
    private LinearLayout secondPage;
    private ArrayList<View> pageViews;

    // 相机控件
    private ImageView recordButton;//录像
    private AnimateImage talkButton;//通话动画
    private ImageView snapshotButton;//截屏
    private ImageView playbackButton;//回看
    private LinearLayout recordOuter;
    private LinearLayout recordWrapper;
    private LinearLayout talkOuter;
    private LinearLayout talkWrapper;
    private LinearLayout snapshotOuter;
    private LinearLayout snapshotWrapper;
    private LinearLayout playbackButtonWrapper;
    private LinearLayout playbackContainer;
    private LinearLayout soundButtonWrapper;
    private ImageView soundButton;//声音调节
    private LinearLayout soundContainer;
    private LinearLayout backLightWrapper;
    private LinearLayout backLightContainer;
    private ImageView backLightButton;//背光亮度调节

    // 横屏视图
    private View landscapeContainer;//横屏容器
    private ImageView exitFullscreenButton;//退出全屏

    private ImageView multiToSingleButton;//退出多画面
    /**
     * Captures microphone audio while a talk session is active. It exists only between
     * beginTalkSession and stopTalk, and each buffer it records is passed straight to
     * player.sendTalkData.
     */
    private AudioRecorder audioTalker;
    /**
     * Set to true as soon as talk is requested, before the player confirms it. It stops the
     * landscape auto-hide and keeps the bar visible while the user is speaking.
     */
    private boolean talking = false;
    /**
     * Set by onStatusCode case 2 when the video is not playing yet. resumePendingTalk then starts
     * talk once STATUS_DO_PLAYING arrives.
     */
    private boolean pendingTalk = false;
    private final LinkedBlockingDeque<AudioFrame> audioQueue = new LinkedBlockingDeque<>();
    /**
     * The metadata for a recording in progress. toggleRecord creates it, the record-start
     * completion (flag 13) fills in its thumbnail, and saveRecording stores it and clears it to
     * null.
     */
    private PlayerFragment.MediaRecord pendingRecord;
    /**
     * Read from the first styleable attribute and fixed after construction. It chooses the layout
     * and which buttons are created.
     */
    private boolean portrait = true;
    /**
     * Read from the second styleable attribute. When true, landscape show and hide act on
     * landscapeContainer; when false they act on this whole view.
     */
    private boolean useContainerVisibility = false;// 横屏是否切换全部 View 的可见性
    /**
     * The press-and-hold talk mode, used when the controller does not report isSupportExtend27.
     * Pressing starts talk, and lifting or cancelling the touch stops it.
     */
    final View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.isEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startTalk();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        stopTalk();
                        break;
                }
                // The event is consumed only while the button is enabled. A disabled button
                // returns false, so the touch passes on and talk never starts.
                return true;
            }
            return false;
        }
    };

    /**
     * Works out which button was tapped by comparing the view with the button fields. Any other
     * view that shares this listener, such as the wrapper layouts, matches no branch and is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            toggleRecord();
        } else if (v == snapshotButton) {
            takeSnapshot();
        } else if (v == talkButton) {
            // Taps are ignored for 500 ms after a talk toggle, because toggleTalk stamps lastTime.
            // For example, with a toggle at t=1000 and a tap at t=1300, the gap is 300 ms, which
            // is under 500, so nothing happens.
            if (System.currentTimeMillis() - mediaController.lastTime >= 500) {
                toggleTalk();
            }
        } else if (v == playbackButton) {
            playerCallback.onEvent(1048576);
        } else if (v == soundButton) {
            playerCallback.onEvent(2);
            Logger.debug("tobi","mPlayer.getAudioState():"+player.getAudioState());
            // The callback is asked to switch sound first, and then the icon is chosen from the
            // player's audio state afterwards. States 3 and 1 show the "on" icon; any other state
            // shows "off".
            if(player.getAudioState()==3||player.getAudioState()==1){
                soundButton.setImageResource(R.drawable.play_sound_round_on_normal_new);
            }else {
                soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
            }
        } else if (v == exitFullscreenButton) {
            mediaController.toggleOrientationLock();
        } else if (v == multiToSingleButton) {
            playerCallback.onEvent(33554432);
        } else if (v == backLightButton) {
            // The backlight button works as a toggle. If a popup is showing, it is dismissed and
            // its reference is dropped; otherwise the popup is created or reused and then shown.
            if (backLightPopup != null && backLightPopup.isShowing()) {
                dismissBackLight();
            } else {
                showBackLight();
            }
        }
    }

    /**
     * The auto-hide delay, in milliseconds, for the landscape controls. It is used with the
     * Handler's sendEmptyMessageDelayed.
     */
    private final int hideDelayMs = 2500;
    // 隐藏自定义的媒体控制栏的消息
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 2 hides the landscape controls after the delay. If a talk session is active,
            // the hide is skipped, so the controls stay visible while the user speaks.
            switch (msg.what) {
                case 2:
                    Logger.info("MSG_HIDE_LAND_MEDIA");
                    if (talking) {
                        return;
                    }
                    if (useContainerVisibility) {
                        landscapeContainer.setVisibility(View.GONE);
                    } else {
                        CameraLiveMediaView.this.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    public CameraLiveMediaView(Context context) {
        this(context, null);
    }

    public CameraLiveMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the two boolean attributes first, because they decide which layout is inflated and
     * which buttons get built.
     */
    public CameraLiveMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Index 0 of this styleable is the portrait flag and index 1 is the container-visibility
        // flag. Each defaults to the current field value when it is absent.
        TypedArray mTypeArr = context.obtainStyledAttributes(attrs, R.styleable.CameraLivemediaView);
        portrait = mTypeArr.getBoolean(0, portrait);
        useContainerVisibility = mTypeArr.getBoolean(1, useContainerVisibility);
        mTypeArr.recycle();

        // 初始化竖屏界面
        if (portrait) {
            // In portrait, the layout supplies only the pager and the page indicators. The buttons
            // themselves are built by createControls and placed on pages later, in
            // onPlaybackSetup.
            View.inflate(context, R.layout.media_view_camera_live_media, this);

            pager = (ViewPager) findViewById(R.id.view_pager);
            indicatorContainer = findViewById(R.id.indicator_container);
            firstIndicator = (ImageView) findViewById(R.id.indicator_0);
            secondIndicator = (ImageView) findViewById(R.id.indicator_1);

            firstPage = new LinearLayout(context);
            firstPage.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            firstPage.setOrientation(HORIZONTAL);
            firstPage.setGravity(Gravity.CENTER_VERTICAL);
            // The weight sum 5.28 matches five buttons on the first page: record 1, snapshot 1,
            // talk 1.28, sound 1, plus either playback 1 or backlight 1. That adds up to exactly
            // 5.28, so together they fill the width.
            firstPage.setWeightSum(5.28f);
            firstPage.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            secondPage = new LinearLayout(context);
            secondPage.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            secondPage.setOrientation(HORIZONTAL);
            secondPage.setGravity(Gravity.CENTER_VERTICAL);
            // The second page only ever gets the backlight button, whose weight is 1. With a
            // weight sum of 5, it takes a fifth of the width instead of stretching across the
            // page.
            secondPage.setWeightSum(5);
            secondPage.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            createControls();
            pageViews = new ArrayList<>();
            // The adapter keeps a reference to the same pageViews list, not a copy. Pages added to
            // the list later show up after notifyDataSetChanged is called.
            pager.setAdapter(new ViewListAdapter(pageViews));
        }

        // 初始化横屏界面
        else {
            // The landscape layout provides record, talk, snapshot, exit-fullscreen and
            // multi-to-single buttons. The sound, playback and backlight buttons stay null in this
            // mode.
            View.inflate(context, R.layout.media_view_camera_live_media_land, this);

            // Only a landscape instance has this container. Code that changes its visibility runs
            // only when the portrait flag is false.
            landscapeContainer = findViewById(R.id.rl_container);

            recordButton = (ImageView) findViewById(R.id.item_record);
            talkButton = (AnimateImage) findViewById(R.id.item_talk);
            snapshotButton = (ImageView) findViewById(R.id.item_snapshot);

            multiToSingleButton = (ImageView) findViewById(R.id.iv_multi_to_single);
            exitFullscreenButton = (ImageView) findViewById(R.id.iv_exit_fullscreen);

            recordOuter = (LinearLayout) findViewById(R.id.ll_record_out);
            recordWrapper = (LinearLayout) findViewById(R.id.ll_record);

            talkOuter = (LinearLayout) findViewById(R.id.ll_talk_out);
            talkWrapper = (LinearLayout) findViewById(R.id.ll_talk);

            snapshotOuter = (LinearLayout) findViewById(R.id.ll_snapshot_out);
            snapshotWrapper = (LinearLayout) findViewById(R.id.ll_snapshot);

            recordButton.setOnClickListener(this);
            talkButton.setOnClickListener(this);
            snapshotButton.setOnClickListener(this);
            multiToSingleButton.setOnClickListener(this);
            exitFullscreenButton.setOnClickListener(this);
        }
    }

    /**
     * Builds each portrait button as a three-level nest: an outer cell that carries the layout
     * weight, a round-background wrapper, and the icon. The cells are not attached to any page
     * here; onPlaybackSetup chooses where they go.
     */
    private void createControls() {

        recordOuter = new LinearLayout(context);
        recordOuter.setGravity(Gravity.CENTER);
        recordOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        recordWrapper = new LinearLayout(context);
        recordWrapper.setOnClickListener(this);
        recordWrapper.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        recordWrapper.setEnabled(true);
        recordWrapper.setGravity(Gravity.CENTER);
        recordWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        recordButton = new ImageView(context);
        recordButton.setOnClickListener(this);
        recordButton.setImageResource(R.drawable.play_record_normal_new);
        recordButton.setEnabled(true);
        recordButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        recordWrapper.addView(recordButton);
        recordOuter.addView(recordWrapper);

        snapshotOuter = new LinearLayout(context);
        snapshotOuter.setGravity(Gravity.CENTER);
        snapshotOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        snapshotWrapper = new LinearLayout(context);
        snapshotWrapper.setOnClickListener(this);
        snapshotWrapper.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        snapshotWrapper.setEnabled(true);
        snapshotWrapper.setGravity(Gravity.CENTER);
        snapshotWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        snapshotButton = new ImageView(context);
        snapshotButton.setOnClickListener(this);
        snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
        snapshotButton.setEnabled(true);
        snapshotButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        snapshotWrapper.addView(snapshotButton);
        snapshotOuter.addView(snapshotWrapper);

        talkOuter = new LinearLayout(context);
        talkOuter.setGravity(Gravity.CENTER);
        // Talk gets weight 1.28 instead of 1, so its cell is a little wider than the other
        // buttons' cells.
        talkOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.28f));

        talkWrapper = new LinearLayout(context);
        talkWrapper.setOnClickListener(this);
        talkWrapper.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media_talk);
        talkWrapper.setEnabled(true);
        talkWrapper.setGravity(Gravity.CENTER);
        talkWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        talkButton = new AnimateImage(context);
        talkButton.setOnClickListener(this);
        talkButton.setImageResource(R.drawable.talk_icon_normal_new);
        talkButton.setEnabled(true);
        talkButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.28f));
        talkWrapper.addView(talkButton);
        talkOuter.addView(talkWrapper);

        playbackContainer = new LinearLayout(context);
        playbackContainer.setGravity(Gravity.CENTER);
        playbackContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        playbackButtonWrapper = new LinearLayout(context);
        playbackButtonWrapper.setOnClickListener(this);
        playbackButtonWrapper.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        playbackButtonWrapper.setEnabled(true);
        playbackButtonWrapper.setGravity(Gravity.CENTER);
        playbackButtonWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        playbackButton = new ImageView(context);
        playbackButton.setOnClickListener(this);
        playbackButton.setImageResource(R.drawable.play_playback);
        playbackButton.setEnabled(true);
        playbackButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        playbackButtonWrapper.addView(playbackButton);

        playbackContainer.addView(playbackButtonWrapper);


        soundContainer = new LinearLayout(context);
        soundContainer.setGravity(Gravity.CENTER);
        soundContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        soundButtonWrapper = new LinearLayout(context);
        soundButtonWrapper.setOnClickListener(this);
        soundButtonWrapper.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        soundButtonWrapper.setEnabled(true);
        soundButtonWrapper.setGravity(Gravity.CENTER);
        soundButtonWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        soundButton = new ImageView(context);
        soundButton.setOnClickListener(this);
        soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
        // Sound starts disabled. It is enabled through setItemsEnable once playback begins and the
        // controller reports sub-stream support.
        soundButton.setEnabled(false);
        soundButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        soundButtonWrapper.addView(soundButton);
        soundContainer.addView(soundButtonWrapper);

        backLightContainer = new LinearLayout(context);
        backLightContainer.setGravity(Gravity.CENTER);
        backLightContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        backLightWrapper = new LinearLayout(context);
        backLightWrapper.setOnClickListener(this);
        backLightWrapper.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        backLightWrapper.setEnabled(true);
        backLightWrapper.setGravity(Gravity.CENTER);
        backLightWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        backLightButton = new ImageView(context);
        backLightButton.setOnClickListener(this);
        backLightButton.setImageResource(R.drawable.devset_backlight_adjustment_new);
        backLightButton.setEnabled(true);
        backLightButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        backLightWrapper.addView(backLightButton);
        backLightContainer.addView(backLightWrapper);
    }

    /**
     * Saves the current frame of this channel as a snapshot. When the save finishes, it posts the
     * MediaItem to the callback and copies the picture into the shared photo folder.
     */
    private void takeSnapshot() {
        Log.d("mira", "snapshot in cmaeraliveview");
        // If permission flag 2 is missing, this asks for it and returns. The user has to tap again
        // after granting it, because the snapshot is not retried.
        if (!PermissionUtils.hasPermissions(context, 2)) {
            PermissionUtils.requestPermissionsForFlags((Activity) context, 2, 1);
            return;
        }
        DeviceItem device = mediaController.deviceItem;
        String basePath = FileCacheHelper.getSnapshotPath(device.physical_id, player.getChannel());
        final MediaItem mediaItem = new MediaItem(basePath, 0, device.device_name, device.physical_id, player.getChannel(), device.channelCount(), device.version());
        // The callback runs whatever the value of result is. It always posts the item and tries
        // the gallery copy.
        mediaController.saveSnapshot(mediaItem, basePath, new BaseMediaFragment.SnapshotCallback() {
            @Override
            public void onSaveFinished(boolean result) {
                Message message = new Message();
                message.obj = mediaItem;
                playerCallback.onMessage(1024, message);
                // 保存图片到图库
                saveSnapshotToGallery(mediaItem.mPicture);
            }
        });
    }

    /**
     * Copies a snapshot into the app's photo folder under the MD5 of its source path, then asks
     * the media scanner to index the copy.
     */
    private void saveSnapshotToGallery(final String pic) {
        String mD5 = DigestCipher.md5(pic);
        // Hashing the source path gives each picture a stable name. A second save of the same
        // picture finds the file already there and is skipped.
        final String destPath = FileCacheHelper.getDirPath("/examplecam/photo/") + mD5 + ".jpg";
        File file = new File(destPath);
        if (!file.exists()) {
            ImageLoader.loadImage(ImageUrlHelper.getImageUrl(pic), destPath, new OnSaveListener() {
                @Override
                public void onResult(boolean success) {
                    try
                    {
                        // 通知图库更新
                        Uri uri = Uri.parse("file://" + destPath);
                        // The scan broadcast is sent whether or not the load succeeded. Any
                        // exception from building or sending the broadcast is caught and dropped.
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                        context.sendBroadcast(intent);
                    } catch (Exception ee) {
                    }
                }
            });
        }
    }

    /**
     * Starts a recording when the record state is 0 and stops it when the state is 3. In any other
     * state, the tap does nothing.
     */
    private void toggleRecord() {
        if (!PermissionUtils.hasPermissions(context, 2)) {
            PermissionUtils.requestPermissionsForFlags((Activity) context, 2, 1);
            return;
        }
        DeviceItem device = mediaController.deviceItem;
        // For an SbellPlayer, record state and start/stop go to the player from getSubPlayer().
        // A null result means recording is not possible, so the tap is ignored.
        DevicePlayer realPlayer = player instanceof SbellPlayer ? ((SbellPlayer) player).getSubPlayer() : player;
        if (realPlayer == null) return;

        if (realPlayer.getRecordState() == 0) {//录像
            // The output is marked as type 1, H.265, only when the player's media type is 2 and
            // device extend flag 24 is set. Otherwise it is type 0. That type selects the cache
            // path and is saved with the record.
            boolean isH265 = device.isExtendValid(24, false);
            Logger.debug(logTag, "media type:" + player.getMediaType() + " h265:" + device.isExtendValid(24, false));
            int videoType = (player.getMediaType() == 2 && isH265) ? 1 : 0;
            String basePath = FileCacheHelper.getVideoCachePath(player.getDeviceId(), player.getChannel(), videoType);
            // The thumbnail path is the video base path plus ".jpg". The thumbnail bitmap itself
            // is added later, when onComplete flag 13 reports that recording started.
            pendingRecord = new PlayerFragment.MediaRecord(
                    basePath + ".jpg",
                    basePath,
                    device.device_name,
                    device.physical_id,
                    player.getChannel(),
                    device.channelCount(),
                    device.version(),
                    videoType);
            realPlayer.startRecord(basePath);
        } else if (realPlayer.getRecordState() == 3) {//停止录像
            realPlayer.stopRecord();
        }
    }

    /**
     * Stores pendingRecord in the media database together with its thumbnail, shows a toast with
     * the outcome, and clears the field. isSendMsg decides whether the callback also gets message
     * 512 with the saved item.
     */
    private void saveRecording(boolean success, final boolean isSendMsg) {
        // A record with no thumbnail means the start was never confirmed. Such a record is dropped
        // without being saved.
        if (pendingRecord == null || pendingRecord.thumbnail == null) {
            pendingRecord = null;
            return;
        } else {
            // 录像失败的情况
            if (!success) {
                // Media type 0 is set when recording failed. The save callback then treats the
                // item as a non-video, shows the "saved as image" toast, and skips MP4 conversion.
                pendingRecord.setMediaType(0);
            }
            Logger.debug(logTag, "saveRecording media = " + pendingRecord.mediaItem.toString());
            // The callback uses this final local instead of the field, because pendingRecord is
            // set to null at the end of this method.
            final PlayerFragment.MediaRecord record = pendingRecord;
            // When saveItemWithPicture returns false, the callback is not relied on, so the bitmap
            // is recycled here instead. When it returns true, the callback recycles the bitmap.
            if (!MediaItemDao.getInstance().saveItemWithPicture(pendingRecord.mediaItem, pendingRecord.thumbnail, new DaoCache.ItemResultCallback<MediaItem>() {
                @Override
                public void onItemResult(int result, MediaItem item) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        ResourceHelper.showShortToastRes(item.isVideo() ? R.string.tip_record_save_success : R.string.tip_record_saved_as_image);
                        if (isSendMsg) {
                            Message message = new Message();
                            message.obj = item;
                            playerCallback.onMessage(512, message);
                        }

                        // 录像成功
                        Logger.debug(logTag, "item.isVideo() = " + item.isVideo());
                        if (item.isVideo()) {
                            // Only saved videos get an MP4 copy. Its path is taken from the stored
                            // raw stream file and vType.
                            convertH264ToMp4(item.mVideo, item.vType);
                        }
                    } else {
                        ResourceHelper.showShortToastRes(R.string.tip_record_save_failed);
                    }
                    record.thumbnail.recycle();
                    record.thumbnail = null;
                }
            })) {
                pendingRecord.thumbnail.recycle();
                pendingRecord.thumbnail = null;
            }
        }
        // Runs on both branches, so the next recording always starts with a fresh pendingRecord.
        pendingRecord = null;
    }

    /**
     * Converts a saved raw stream into an MP4 in the photo folder, keeping the file's base name.
     * For example, ".../clip.h264" becomes photo folder + "clip.mp4". When vtype is 1, the ".h265"
     * extension is stripped instead.
     */
    private void convertH264ToMp4(String h264FilePath, int vtype) {
        String toPath;
        if (vtype == 1) {
            toPath = FileCacheHelper.getDirPath("/examplecam/photo/") + h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h265")) + ".mp4";
        } else {
            toPath = FileCacheHelper.getDirPath("/examplecam/photo/") + h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264")) + ".mp4";
        }
        // The observer is registered before the conversion call, so the completion event for this
        // path is not missed.
        ServerEngine.getInstance()
                .addObserver(new Mp4ConvertObserver(toPath));
        Logger.debug(logTag, "h264FileToMP4 = toPath:" + toPath + " vtype:" + vtype + "  h264FilePath:" + (h264FilePath));
        ClientCore.H264ToMP4(h264FilePath, toPath);
    }

    /**
     * Waits for the conversion-finished event for one MP4 path. Only then does it unregister
     * itself and publish the file to the gallery.
     */
    class Mp4ConvertObserver implements GlobalObserver.OnServerObserver {
        String filePath = null;

        public Mp4ConvertObserver(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onEvent(ZEventCode event, String message) {
            switch (event) {
                case Z_H264_TO_MP4_OK:
                    String filePathInfo = JsonUtils.getJsonString(message, "file_path");
                    // Several conversions can be in progress, each with its own observer. The
                    // file_path in the event is compared case-insensitively, so only the matching
                    // observer acts.
                    if (filePath.equalsIgnoreCase(filePathInfo)) {
                        ServerEngine.getInstance().removeObserver(this);
                        // 通知图库更新
                        Uri uri = Uri.parse("file://" + filePath);
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                        context.sendBroadcast(intent);

                        // On API levels above 29, the scan broadcast alone is not relied on. The
                        // file is also saved to the gallery through FileCacheHelper.
                        if (Build.VERSION.SDK_INT > 29) {
                            FileCacheHelper.saveVideoToGallery(filePathInfo);
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Syncs the record button's selected state and icon with the player that actually records. For
     * an SbellPlayer that is its sub-player, and for any other player it is the player itself.
     * State 3 shows as recording.
     */
    public void updateRecordState() {
        DevicePlayer realPlayer = player instanceof SbellPlayer ? ((SbellPlayer) player).getSubPlayer() : player;
        if (realPlayer == null) return;

        if (realPlayer.getRecordState() == 3) {
            setItemsSelected(512, true);
        } else {
            setItemsSelected(512, false);
        }
    }

    /**
     * Must run before any other handler. It stores the controller, player and callback, places the
     * portrait buttons onto pages, and sets the talk mode. In portrait it also registers a page
     * listener, so calling it again means calling removeAllViews first.
     */
    @Override
    public void onPlaybackSetup(PlayerFragment controller, DevicePlayer player, PlayerMessageListener callback) {
        playerCallback = callback;
        mediaController = controller;
        this.player = player;
        if (portrait) {
            DeviceItem device = mediaController.getCurrentDevice();
            // Transparent page backgrounds are used for type 6 devices that are not wide-screen,
            // and for types 3 and 8 that are not doorbell wide-screen.
            if (device.type() == 6 && !device.isWideScreen() || ((device.type() == 3 || device.type() == 8) && !device.isDoorbellWideScreen())) {
                firstPage.setBackgroundColor(getResources().getColor(R.color.transparent));
                secondPage.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            firstPage.addView(recordOuter);
            firstPage.addView(snapshotOuter);
            firstPage.addView(talkOuter);
            firstPage.addView(soundContainer);

            // When isPlayBlack is true, the playback button is left out, and the backlight button
            // takes its place on the first page. When it is false, playback fills the fifth slot
            // and backlight moves to the second page.
            boolean needSoundButton = controller.getCurrentDevice().isPlayBlack();
            if (!needSoundButton) {
                firstPage.addView(playbackContainer);
            }

            // The backlight button is added only when device extend flag 9 is set and the user
            // owns the device.
            boolean needBacklightButton = controller.getCurrentDevice().isExtendValid(9, true) && controller.getCurrentDevice().isOwned();
            if (needBacklightButton) {
                if (needSoundButton) {
                    firstPage.addView(backLightContainer);
                } else {
                    secondPage.addView(backLightContainer);
                }
            }
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    firstIndicator.setSelected(position == 0);
                    secondIndicator.setSelected(position == 1);
                    // Swiping to page 1 sends arg1 4 and page 0 sends arg1 0 under message what 1.
                    // This only happens when the controller supports intercom.
                    if (mediaController.isSupportIntercom()) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = position == 1 ? 4 : 0;
                        playerCallback.onMessage(2097152, msg);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The second page and its indicator arrows are added only if the backlight button was
            // placed there. With a single page, the indicator is hidden.
            pageViews.add(firstPage);
            if (secondPage.getChildCount() > 0) {
                pageViews.add(secondPage);
                indicatorContainer.setVisibility(VISIBLE);
                firstIndicator.setSelected(true);
                secondIndicator.setSelected(false);
            } else {
                indicatorContainer.setVisibility(GONE);
            }
            pager.setPageMargin(0);
            pager.getAdapter().notifyDataSetChanged();
        }
        // With isSupportExtend27, talk is a tap toggle; without it, talk is press-and-hold. Only
        // one of the two listeners is kept on the talk button, and the matching hint text goes to
        // the callback as message what 2.
        if (mediaController.isSupportIntercom()) {
            Message msg = new Message();
            msg.what = 2;
            if (mediaController.isSupportExtend27()) {
                msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
                talkButton.setOnTouchListener(null);
                talkButton.setOnClickListener(this);
            } else {
                msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                talkButton.setOnClickListener(null);
                talkButton.setOnTouchListener(talkTouchListener);
            }
            playerCallback.onMessage(2097152, msg);
        }
        setItemsVisibility(65536, GONE);
    }

    /**
     * Empties the two button pages and the page list so onPlaybackSetup can add the buttons again.
     * The children inflated into this view itself are left in place.
     */
    @Override
    public void removeAllViews() {
        if (firstPage != null) {
            firstPage.removeAllViews();
        }
        if (secondPage != null) {
            secondPage.removeAllViews();
        }
        if (pageViews != null) {
            pageViews.clear();
        }
    }

    /**
     * Each bit in filter selects one button: 0x400 snapshot, 0x200 record, 0x800 talk, 2 sound,
     * 0x400000 backlight. The button and its outer cell both get the given visibility, so a hidden
     * button also frees its layout space.
     */
    public void setItemsVisibility(int filter, int visible) {
        if ((filter & 0x400) != 0 && snapshotButton != null) {
            snapshotButton.setVisibility(visible);
            if (snapshotOuter != null) snapshotOuter.setVisibility(visible);
        }
        if ((filter & 0x200) != 0 && recordButton != null) {
            recordButton.setVisibility(visible);
            if (recordOuter != null) recordOuter.setVisibility(visible);
        }
        if ((filter & 0x800) != 0 && talkButton != null) {
            talkButton.setVisibility(visible);
            if (talkOuter != null) talkOuter.setVisibility(visible);
        }
        if ((filter & 2) != 0 && soundButton != null) {
            soundButton.setVisibility(visible);
            if (soundContainer != null) soundContainer.setVisibility(visible);
        }
        // Backlight visibility is not changed when the controller is a LiveSingleCameraFragment.
        if ((filter & 0x400000) != 0 && backLightButton != null && !(mediaController instanceof LiveSingleCameraFragment)) {
            backLightButton.setVisibility(visible);
            if (backLightContainer != null) backLightContainer.setVisibility(visible);
        }
    }

    /**
     * Uses the same bits as setItemsVisibility, plus 0x100000 for playback. A disabled button is
     * dimmed to alpha 100 out of 255 but keeps the same image. For example, a filter of 3586 sets
     * talk, snapshot, record and sound together.
     */
    public void setItemsEnable(int filter, boolean enable) {
        if ((filter & 0x400) != 0 && snapshotButton != null) {
            snapshotButton.setEnabled(enable);
            if (enable) {
                snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
                snapshotButton.setAlpha(255);
            } else {
                snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
                snapshotButton.setAlpha(100);
            }
        }
        if ((filter & 0x200) != 0 && recordButton != null) {
            recordButton.setEnabled(enable);
            if (enable) {
                recordButton.setImageResource(R.drawable.play_record_normal_new);
                recordButton.setAlpha(255);
            } else {
                recordButton.setImageResource(R.drawable.play_record_normal_new);
                recordButton.setAlpha(100);
            }
        }
        // Before it enables or disables the talk button, this sends the callback message what 1.
        // arg1 is 0 when intercom is supported and enable is true, and 4 otherwise. The touch or
        // click listener is also re-bound to match isSupportExtend27.
        if ((filter & 0x800) != 0 && talkButton != null) {
            Message msg = new Message();
            msg.what = 1;
            if (mediaController.isSupportIntercom()) {
                msg.arg1 = enable ? 0 : 4;
                if (mediaController.isSupportExtend27()) {
                    msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
                    talkButton.setOnTouchListener(null);
                    talkButton.setOnClickListener(this);
                } else {
                    msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                    talkButton.setOnClickListener(null);
                    talkButton.setOnTouchListener(talkTouchListener);
                }
            } else {
                msg.arg1 = 4;
            }
            playerCallback.onMessage(2097152, msg);
            // Talk becomes enabled only when the controller supports intercom and enable is true.
            // Without intercom, it stays disabled and dimmed even when asked to enable.
            talkButton.setEnabled(mediaController.isSupportIntercom() && enable);
            if (!mediaController.isSupportIntercom() || !enable) {
                talkButton.setAlpha(100);
            } else {
                talkButton.setAlpha(255);
            }
        }
        if ((filter & 0x100000) != 0 && playbackButton != null) {
            playbackButton.setEnabled(enable);
        }

        // Sound is enabled only with sub-stream support. When enable is true, the icon follows the
        // player's audio state: state 0 shows off, and any other state shows on. When enable is
        // false, the icon is forced off.
        if ((filter & 2) != 0 && soundButton != null) {
            Logger.info("-----enable:" + enable);
            soundButton.setEnabled(mediaController.isSupportSubStream() && enable);
            if (enable) {
                if (player.getAudioState() == 0)
                    soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                else
                    soundButton.setImageResource(R.drawable.play_sound_round_on_normal_new);
                soundButton.setAlpha(255);
            } else {
                soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                soundButton.setAlpha(100);
            }
        }
        // Backlight has no icon change; only its enabled flag and alpha follow enable.
        if ((filter & 0x400000) != 0 && backLightButton != null) {
            backLightButton.setEnabled(enable);
            backLightButton.setAlpha(enable ? 255 : 100);
        }
    }

    /**
     * Same bit layout as the other setItems helpers. In the selected state, record also swaps to
     * its "on" image, but only when its wrapper exists.
     */
    public void setItemsSelected(int filter, boolean enable) {
        if ((filter & 0x200) != 0 && recordButton != null) {
            recordButton.setSelected(enable);
            if (recordWrapper != null) {
                recordWrapper.setSelected(enable);
                if (enable) {
                    recordButton.setImageResource(R.drawable.play_record_normal_new_on);
                } else {
                    recordButton.setImageResource(R.drawable.play_record_normal_new);
                }
            }
        }
        if ((filter & 0x800) != 0 && talkButton != null)
            talkButton.setSelected(enable);

        if ((filter & 2) != 0 && soundButton != null)
            soundButton.setSelected(enable);

        if ((filter & 0x400000) != 0 && backLightButton != null)
            backLightButton.setSelected(enable);
    }

    /**
     * Only the sound bit, 2, is handled. Any other bits in filter are ignored.
     */
    public void setItemsImageRes(int filter, int resId) {
        if ((filter & 2) != 0 && soundButton != null)
            soundButton.setImageResource(resId);
    }

    /**
     * Maps each player status to the button states. Failure and stop statuses disable the media
     * buttons, and STATUS_DO_PLAYING enables them again and starts any talk deferred by
     * onStatusCode.
     */
    @Override
    public void onStatusUpdate(PlayerStatus status) {
        Logger.info("VideoPlayStatus:" + status);
        switch (status) {
            case STATUS_SLEEP:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_PLAY_FAILED:
            case STATUS_OFFLINE:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_CAMERA_OFF:
            case STATUS_PERMISSION_LIMITED:
                // 3586 = 0x800 talk + 0x400 snapshot + 0x200 record + 2 sound. Any of these
                // failure statuses also ends an active recording, record state 3.
                setItemsEnable(3586, false);
                // Uses the player field directly, not the sub-player chosen in toggleRecord.
                if (player.getRecordState() == 3) {
                    player.stopRecord();
                }
                break;
            case STATUS_INITIAL:
                // 1052162 is 0x100000 plus 3586, so the initial status also disables the playback
                // button.
                setItemsEnable(1052162, false);
                break;
            case STATUS_START_PLAY:
                setItemsEnable(3586, false);
                break;
            // Once video is playing, the buttons are enabled, sound is selected when the audio
            // state is 3, record is re-synced, and a deferred talk request is started.
            case STATUS_DO_PLAYING:
                Logger.debug("tobi","mPlayer.getAudioState():"+player.getAudioState());
                setItemsEnable(3586, true);
                setItemsSelected(2,(player.getAudioState() == 3));
                updateRecordState();
                resumePendingTalk();
                break;
            case STATUS_PAUSE_PLAYING:
            case STATUS_CHANGE_STREAM://切换码流
                // A pause or a stream switch ends any talk session and disables only the sound
                // button.
                stopTalk();
                setItemsEnable(2, false);
                break;
            case STATUS_STOP_PLAYING:
                setItemsEnable(3586, false);
                setItemsSelected(2,(player.getAudioState() == 3));
                stopTalk();
                updateRecordState();
                break;
            case STATUS_REFRESH_DEV_INFO:
            case STATUS_UPDATE_DEV_INFO:
                // Playback's enabled state is recomputed from canTalk whenever device info
                // changes.
                setItemsEnable(1048576, canTalk());
                break;
        }
    }

    /**
     * Only a portrait instance responds to these codes. Each one sets this view's visibility and
     * the playback button's state. A landscape instance ignores them.
     */
    @Override
    public void onStatusCode(int status) {
        if (portrait) {
            switch (status) {
                case 0:
                    setVisibility(View.VISIBLE);
                    setItemsEnable(1048576, canTalk());
                    break;
                case 1:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;
                // Code 2 shows the bar, makes sure sound is open, and, in tap-talk mode, starts
                // talk. If the play state is not 3 yet, the start is deferred through pendingTalk
                // until STATUS_DO_PLAYING.
                case 2:
                    setVisibility(View.VISIBLE);
                    setItemsEnable(1048576, false);
                    if (player.getAudioState() != 3) {
                        player.openSound();
                    }
                    if (mediaController.isSupportExtend27()) {
                        if (player.getPlayState() == 3) {
                            toggleTalk();
                        } else {
                            pendingTalk = true;
                        }
                    }
                    break;
                case 3:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;
                case 4:
                    setVisibility(View.VISIBLE);
                    // Code 4 asks the player to stop talk. The talking flag and talk UI are left
                    // as they are here; stopTalk is what resets them.
                    player.stopTalk();
                    setItemsEnable(1048576, false);
                    break;
                case 5:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;
            }
        }
    }

    /**
     * Returns the flag set by startTalk or setTalking. It is true from the moment talk is
     * requested, not only once audio is flowing.
     */
    public boolean getTalking() {
        return talking;
    }

    public void setTalking(boolean isTalking) {
        talking = isTalking;
    }

    public void setAudioPlayData(byte[] data, int len) {
    }

    // ================================================================ //
    // 生命周期

    @Override
    public void onScreenConfigChanged(Configuration config) {
        // Hands the orientation on as a boolean: true for portrait, false for anything else.
        setScreenState(config.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Replaces only the player used for later actions. The button states and listeners are not
     * rebuilt here.
     */
    @Override
    public void onPlayerChanged(DevicePlayer player) {
        this.player = player;
    }

    @Override
    public void onDeviceChanged(DeviceItem device) {

    }

    /**
     * Stops microphone capture, keeping the recorder object, and saves any recording left pending,
     * treated as successful and with no callback message.
     */
    @Override
    public void onStart() {
        setAudioEnabled(false);
        if (pendingRecord != null) {
            saveRecording(true, false);
        }
    }

    /**
     * Handles only message 4096. It cancels any pending auto-hide, then applies msg.what as a View
     * visibility constant.
     */
    @Override
    public void onPlayerMessage(int msgId, Message msg) {
        switch (msgId) {
            case 4096:
                hideHandler.removeMessages(2);
                // A portrait instance follows the message only for 9x16 devices.
                if (portrait) {
                    if (mediaController.is9x16Device()) {
                        setVisibility(msg.what);
                    }
                } else if (!ResourceHelper.isPortrait()) {
                    // A landscape instance acts only while the screen is actually in landscape. A
                    // new hide is scheduled only in whole-view mode, and only when the bar is
                    // being shown and no talk is active.
                    updateVisibility(msg.what);
                    if (!useContainerVisibility) {
                        if (msg.what == VISIBLE && !talking)
                            hideHandler.sendEmptyMessageDelayed(2, hideDelayMs);
                    }
                }
                break;
        }

    }

    /**
     * Any visibility change re-evaluates whether playback may be enabled.
     */
    @Override
    public void onVisibilityChanged(int visibility) {
        setItemsEnable(1048576, canTalk());
    }

    /**
     * The result is used as the enable state of the 0x100000 playback button. It is true when the
     * controller allows playback or playback control, or the device type is 30 or 14, and only
     * while the calling controller's call state is 0.
     */
    private boolean canTalk() {
        return (mediaController.canPlayback() || (mediaController.canPlaybackControl())
                || (mediaController.deviceItem.type() == 30)
                || (mediaController.deviceItem.type() == 14))
                && CallingController.getInstance().getCallState() == 0;
    }

    /**
     * Receives results of asynchronous player operations. The flag tells which one: 6 or 7 sound,
     * 8 talk open, 9 and 10 talk, 13 record started, 14 record stopped, and 17 a record failure.
     */
    @Override
    public void onComplete(int flag, boolean success, String message) {
        switch (flag) {
            // A successful sound change re-syncs the selection with audio state 3. A failure shows
            // the message text as a toast.
            case 6:
            case 7:
                if (success) {
                    setItemsSelected(2,(player.getAudioState() == 3));
                } else {
                    ResourceHelper.showShortToast(message);
                }
                break;
            // The player has answered the talk request. The microphone session starts only if talk
            // is still wanted, because the user may have let go meanwhile. Talk is re-enabled
            // either way.
            case 8:
                if (success) {
                    if (talking) beginTalkSession();
                } else {
                    ResourceHelper.showShortToastRes(R.string.open_talking_failed);
                }
                setItemsEnable(2048, true);
                break;
            case 9:
                if (success) {
                    stopTalk();
                }
                break;
            // When recording starts, the current frame is grabbed as the thumbnail. saveRecording
            // needs it and drops any record without one.
            case 13://录像
                if (success) {
                    updateRecordState();
                    if (this.pendingRecord != null) {
                        this.pendingRecord.thumbnail = this.mediaController.getSnapBitmap(-1, -1);
                    }
                } else {
                    ResourceHelper.showShortToast(message);
                }
                break;
            // When recording stops, the record is saved and message 512 is sent to the callback,
            // because isSendMsg is true.
            case 14://录像
                updateRecordState();
                saveRecording(success, true);
                break;
            case 10:
                if (!success) {
                    stopTalk();
                    // A failed talk step ends talk. One known message text is swapped for a
                    // localized hint; any other text is shown as it is.
                    ResourceHelper.showShortToast(message.equalsIgnoreCase("Talk is not enable")?context.getResources().getString(R.string.tip_play_talk_switch_not_turnon):message);
                }
                break;
            // A failure here still saves what was recorded, treated as a success, and clears the
            // record highlight.
            case 17:
                if (!success) {
                    saveRecording(true, false);
                    setItemsSelected(512, false);
                }
                break;
        }
    }

    /**
     * Message 1 disables talk, snapshot and record, since 3584 is 0x800 plus 0x400 plus 0x200.
     * Messages 2 and 3 both re-sync record state and save any pending recording without a callback
     * message.
     */
    @Override
    public void onMessage(int flag, String message) {
        switch (flag) {
            case 1:
                setItemsEnable(3584, false);
                break;
            case 2:
                updateRecordState();
                saveRecording(true, false);
                break;
            case 3:
                updateRecordState();
                saveRecording(true, false);
                break;
        }
    }

    /**
     * Recording progress, flag 16, keeps the record button highlight in sync with the player.
     */
    @Override
    public void onProgress(int flag, int progress) {
        switch (flag) {
            case 16:// 录像
                updateRecordState();
                break;
        }
    }

    // ================================================================ //
    // 对讲
    protected void resumePendingTalk() {
        // Clears the flag after toggling, so a later STATUS_DO_PLAYING does not start talk a
        // second time.
        if (pendingTalk) {
            toggleTalk();
            pendingTalk = false;
        }
    }

    protected void toggleTalk() {
        // Stamps the time that onClick compares against, which blocks a second tap within 500 ms.
        mediaController.lastTime = System.currentTimeMillis();
        if (talking) {
            stopTalk();
        } else {
            startTalk();
        }
    }

    /**
     * Sends the talk request and marks talking at once. The microphone is not opened here; that
     * waits for onComplete flag 8 to call beginTalkSession.
     */
    private void startTalk() {
        if (player != null) {
            // Without permission flag 16, the fragment asks for it and this returns, leaving
            // talking false.
            if (!PermissionUtils.hasPermissions(context, 16)) {
                PermissionUtils.requestFragmentPermissionsForFlags(mediaController, 16, 0);
                return;
            }
            player.startTalk();
            talking = true;
            Message msg = new Message();
            msg.what = 6;
            msg.obj = getResources().getString(R.string.txt_talkback_initiating);
            playerCallback.onMessage(2097152, msg);
            setItemsSelected(2048, true);
        }
    }

    /**
     * Resets talk completely, whatever state it is in. It clears the flag and highlight, sends the
     * idle hint as message what 10, restores the icon, releases the recorder, and tells the player
     * to stop. The hint text depends on the talk mode.
     */
    private void stopTalk() {
        talking = false;
        setItemsSelected(2048, false);
        Message msg = new Message();
        msg.what = 10;
        msg.obj = getResources().getString(mediaController.isSupportExtend27() ? R.string.txt_talkback_click_talk : R.string.txt_talkback_hold_talk);
        playerCallback.onMessage(2097152, msg);
        if (talkButton != null && talkButton.isRunning()) {
            talkButton.stopAnimation(true);
        }
        talkButton.setImageResource(R.drawable.talk_icon_normal_new);
        // The recorder is stopped and released before player.stopTalk, so no further buffers reach
        // sendTalkData after the player ends the session.
        setAudioEnabled(false);
        if (audioTalker != null)
            audioTalker.release();
        player.stopTalk();
        audioTalker = null;
    }

    /**
     * Does nothing when no recorder exists. Stopping keeps the recorder object, so a later call
     * can start it again.
     */
    public void setAudioEnabled(boolean enabled) {
        if (audioTalker != null && enabled) {
            audioTalker.start();
        } else if (audioTalker != null && !enabled) {
            audioTalker.stop();
        }
    }

    /**
     * Runs once the player has confirmed talk. It shows the "talking" hint, animates the talk
     * icon, and starts a new recorder that streams each buffer into the player.
     */
    private void beginTalkSession() {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = getResources().getString(R.string.txt_talkback_talking);
        playerCallback.onMessage(2097152, msg);
        talkButton.setImageResources(IconSets.ICON_SET_D);
        talkButton.startAnimation(280, true);
        // Any previous recorder is released first, so only one capture feeds sendTalkData.
        if (audioTalker != null)
            audioTalker.release();
        audioTalker = new AudioRecorder(new AudioRecorder.RecordDataListener() {
            @Override
            public void onRecordData(byte[] buffer, int len) {
                Logger.debug(logTag, "---len---" + len);
                player.sendTalkData(buffer, len);
            }
        });
        setAudioEnabled(true);
    }

    // ================================================================ //
    private void updateVisibility(int visibility) {
        // Runs only for a landscape instance while the screen is landscape. In any other case,
        // calls do nothing.
        boolean horiz = !ResourceHelper.isPortrait();
        if (!portrait && horiz) {
            // During talk, the icon animates only while this view is not visible, and its
            // animation stops once the view is visible. Outside talk, it is always stopped.
            if (talking) {
                if (this.getVisibility() == VISIBLE)
                    talkButton.stopAnimation();
                else
                    talkButton.startAnimation(280, true);
            } else {
                talkButton.stopAnimation();
            }
            // In container mode, the visibility argument is ignored and the container is toggled.
            // A showing container with no talk becomes GONE; any other case becomes VISIBLE, and
            // then a hide is scheduled unless isSupportExtend27 is true.
            if (useContainerVisibility) {
                boolean controllerShowing = landscapeContainer.getVisibility() == VISIBLE;
                if (!controllerShowing || talking) {
                    landscapeContainer.setVisibility(VISIBLE);
                    if (!mediaController.isSupportExtend27())
                        hideHandler.sendEmptyMessageDelayed(2, 2500);
                } else {
                    landscapeContainer.setVisibility(GONE);
                }
                landscapeContainer.setVisibility(controllerShowing && !talking ? GONE : VISIBLE);
            } else {
                // In whole-view mode, the visibility from the message is applied directly.
                this.setVisibility(visibility);
            }
        }
    }

    /**
     * The portrait parameter is the new screen orientation. this.portrait is the instance's fixed
     * mode.
     */
    private void setScreenState(boolean portrait) {
        // Any pending auto-hide is cancelled first, so a timer from the old orientation cannot
        // hide controls after rotation.
        hideHandler.removeMessages(2);
        // A portrait instance is visible only in a portrait screen, and stays hidden whenever the
        // call state is 1.
        if (this.portrait) {
            if (CallingController.getInstance().getCallState() == 1) {
                setVisibility(View.GONE);
            } else {
                setVisibility(portrait ? View.VISIBLE : View.GONE);
            }
        } else {
            // A landscape instance is visible only in landscape, and always closes the backlight
            // popup on rotation.
            setVisibility(portrait ? View.GONE : View.VISIBLE);
            dismissBackLight();
            // On entering landscape, either the whole container is shown, or in whole-view mode
            // the exit-fullscreen and multi-to-single buttons are hidden. Auto-hide is then
            // scheduled unless isSupportExtend27 is true.
            if (!portrait) {
                if (useContainerVisibility) {
                    landscapeContainer.setVisibility(View.VISIBLE);
                } else {
                    if (exitFullscreenButton != null) {
                        exitFullscreenButton.setVisibility(View.GONE);
                    }
                    if (multiToSingleButton != null) {
                        multiToSingleButton.setVisibility(View.GONE);
                    }
                }
                if (!mediaController.isSupportExtend27())
                    hideHandler.sendEmptyMessageDelayed(2, hideDelayMs);
            }
        }
        // If the player still reports talk state 3 but the talking flag is false, the talk
        // highlight and animation are restored so the button matches the live session.
        if (player.getTalkState() == 3 && !talking) {
            setItemsSelected(2048, true);
            talkButton.setImageResources(IconSets.ICON_SET_D);
            talkButton.startAnimation(280, true);
        }
    }

    /**
     * Null whenever no popup is open. dismissBackLight clears it, so the next showBackLight builds
     * a new popup with a fresh offset.
     */
    private BackLightSetPopupWnd backLightPopup;

    private void dismissBackLight() {
        if (backLightPopup != null) {
            backLightPopup.dismiss();
        }
        backLightPopup = null;
    }

    /**
     * The vertical offset is worked out only when a new popup is created. It defaults to dimension
     * x72, and is replaced by the video height for a LivePlayFragment or by the channel offset for
     * a MultiChannelLiveFragment.
     */
    private void showBackLight() {
        if (backLightPopup == null) {
            int offset = context.getResources().getDimensionPixelOffset(R.dimen.x72);
            if (mediaController instanceof LivePlayFragment) {
                offset = ((LivePlayFragment) mediaController).getVideoHeight();
            } else if (mediaController instanceof MultiChannelLiveFragment) {
                offset = ((MultiChannelLiveFragment) mediaController).getChannelOffset();
            }
            backLightPopup = new BackLightSetPopupWnd(context, this, offset);
        }
        // The slider range is 1 to 255, and it starts at the controller's cached backlight value.
        backLightPopup.setMinValue(1);
        backLightPopup.setMaxValue(255);

        int backlightValue = mediaController.getBacklight();
        backLightPopup.setValue(backlightValue);
        backLightPopup.setOnValueChangedListener(new BackLightSetPopupWnd.OnValueChangedListener() {
            @Override
            public void onValueChanged(final int value) {
                setBackLight(value);
            }
        });
        backLightPopup.show();
    }

    /**
     * Device type 30 is updated through the hub call with a JSON list. Every other device type
     * gets the device_backlight parameter directly. Only after a success is the new value cached
     * in the controller, so a failed call leaves the next popup showing the old value.
     */
    private void setBackLight(final int value) {
        if (mediaController.getCurrentDevice().device_type == 30) {
            DeviceApi.bindDevicesToHub(mediaController.getCurrentDevice(), buildBacklightJson(value), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        mediaController.setBacklight(value);
                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        } else {
            DeviceApi.setDeviceIntParam(mediaController.getCurrentDevice(),
                    "device_backlight", value, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            if (ErrorCodes.isSuccessCode(result)) {
                                mediaController.setBacklight(value);
                                ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                            } else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }

                    });
        }
    }

    /**
     * Builds a one-element array holding the device bound at the controller's channel index and
     * the new level. For example, value 128 gives [{"physical_id":<bound
     * id>,"device_backlight":128}]. If a put throws, the trace is printed and the array may come
     * back empty as "[]".
     */
    private String buildBacklightJson(int value) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject child = new JSONObject();
            child.put("physical_id", mediaController.getCurrentDevice()
                    .getBindDeviceId(mediaController.channelIndex));
            child.put("device_backlight", value);
            jsonArray.put(child);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * A pager adapter over ready-made page views. Each page object is the View itself, so
     * isViewFromObject compares by identity.
     */
    private class ViewListAdapter extends PagerAdapter {
        private List<View> views;

        public ViewListAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is added to the pager and returned as its own key. destroyItem removes it
            // from the pager, but the list entry stays for reuse.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }
    }
}

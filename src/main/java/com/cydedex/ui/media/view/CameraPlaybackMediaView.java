/*
 * A playback toolbar view holding six buttons (clip, record, snapshot, alert, calendar,
 * flash-back), each addressed by the bit flag listed in the class comment. The constructor
 * inflates a portrait or landscape layout from a styled attribute, and onPlaybackSetup must then
 * supply the fragment, player and listener, since later callbacks read them without null checks.
 * Player status, completion, message and progress callbacks switch buttons on, off or selected
 * through the setItems* methods. A recording started by toggleRecord is held in pendingSnapshot,
 * gets a thumbnail on completion code 13, and is saved by finishRecord, which then converts the
 * H.264 file to MP4 and asks the media scanner to index it. In landscape, hideHandler hides the
 * bar 2500 ms after a configuration change unless a screen tap cancels it.
 */
package com.cydedex.ui.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.media.CameraPlayCloudFragment;
import com.cydedex.ui.media.ClipPlayFragment;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.playback.BaseMediaFragment;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.io.File;

/**
 * Description   视频回看主界面菜单栏
 * 按钮标记: 0x4000 剪辑, 0x200 录制, 0x400 截图, 0x10000 告警, 0x40 日历, 0x8000000 闪回
 */
public class CameraPlaybackMediaView extends LinearLayout implements View.OnClickListener, PlayerStatusListener {

    /**
     * Supplies the current device, snapshot bitmaps and the child fragment manager; the clip path
     * also casts it to CameraPlayCloudFragment.
     */
    private PlayerFragment mediaFragment;                               // Fragment逻辑控制器
    /**
     * Source of play type, record state and channel; onPlayerChanged replaces it, so each read
     * sees the latest player.
     */
    private DevicePlayer devicePlayer;                                  // 视频流控制器
    private PlayerMessageListener playbackListener;                     // 消息监听器
    /**
     * Created by toggleRecord when a recording starts, given a thumbnail on completion code 13,
     * and cleared by finishRecord or onStart; while null, no recording is saved.
     */
    private PlayerFragment.MediaRecord pendingSnapshot = null;          // 录制\截图内存对象
    /**
     * Read once in the constructor before inflating, so each instance stays either the portrait
     * bar or the landscape bar for its whole life; defaults to true when the attribute is absent.
     */
    private boolean portrait = true;                                    // 小屏显示状态/横竖屏
    /**
     * Only stored and read back here; its value is passed to the clip dialog when it opens.
     */
    private boolean osdEnabled = false;
    /**
     * Milliseconds before hideHandler's message 2 hides the landscape bar.
     */
    private final int autoHideDelay = 2500;                             // 延迟隐藏时间
    private ImageView clipImage;                                        // 剪辑按钮
    private ImageView recordImage;                                      // 录制按钮
    private ImageView snapshotImage;                                    // 截图按钮
    private ImageView alertImage;                                       // 告警按钮
    private ImageView calendarImage;                                    // 日历按钮
    private ImageView flashBackImage;                                   // 闪回按钮
    private ClipDialogFragment clipDialog;                                     // 剪辑弹窗
    private Context context;
    /**
     * Each use of these containers null-checks them, so a layout that lacks one of these ids still
     * inflates and works.
     */
    private LinearLayout calendarContainer;
    private LinearLayout clipContainer;
    private LinearLayout flashContainer;
    private LinearLayout recordContainer;
    private LinearLayout snapshotContainer;
    /**
     * Outer wrappers of the same buttons; setItemsVisibility shows or hides them together with the
     * inner containers and images.
     */
    private LinearLayout calendarOutContainer;
    private LinearLayout clipOutContainer;
    private LinearLayout flashOutContainer;
    private LinearLayout recordOutContainer;
    private LinearLayout snapshotOutContainer;

    public CameraPlaybackMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute index 0 of the styleable picks the orientation; recycle returns the
        // TypedArray, so it comes after the read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewPlayBackMediaBar);
        portrait = typedArray.getBoolean(0, portrait);
        typedArray.recycle();
        this.context = context;
        // The portrait bar is at least as wide as the screen, the landscape bar at least as tall.
        if (portrait) {
            View.inflate(context, R.layout.media_view_camera_playback_media_port, this);
            setMinimumWidth(DisplayUtils.getScreenWidth(context));
        } else {
            View.inflate(context, R.layout.media_view_camera_playback_media_land, this);
            setMinimumHeight(DisplayUtils.getScreenHeight(context));
        }

        // These casts assume both layouts give these ids to ImageViews; all six route clicks to
        // onClick.
        clipImage = (ImageView) findViewById(R.id.item_clip);
        recordImage = (ImageView) findViewById(R.id.item_record);
        snapshotImage = (ImageView) findViewById(R.id.item_snapshot);
        alertImage = (ImageView) findViewById(R.id.item_alert);
        calendarImage = (ImageView) findViewById(R.id.item_calendar);
        flashBackImage = (ImageView) findViewById(R.id.item_flash_back);

        calendarContainer = (LinearLayout) findViewById(R.id.ll_calendar);
        clipContainer = (LinearLayout) findViewById(R.id.ll_clip);
        flashContainer = (LinearLayout) findViewById(R.id.ll_flash);
        recordContainer = (LinearLayout) findViewById(R.id.ll_record);
        snapshotContainer = (LinearLayout) findViewById(R.id.ll_snapshot);

        calendarOutContainer = (LinearLayout) findViewById(R.id.ll_calendar_out);
        clipOutContainer = (LinearLayout) findViewById(R.id.ll_clip_out);
        flashOutContainer = (LinearLayout) findViewById(R.id.ll_flash_out);
        recordOutContainer = (LinearLayout) findViewById(R.id.ll_record_out);
        snapshotOutContainer = (LinearLayout) findViewById(R.id.ll_snapshot_out);

        clipImage.setOnClickListener(this);
        recordImage.setOnClickListener(this);
        snapshotImage.setOnClickListener(this);
        alertImage.setOnClickListener(this);
        calendarImage.setOnClickListener(this);
        flashBackImage.setOnClickListener(this);
    }

    public CameraPlaybackMediaView(Context context) {
        // Passes null attributes, so the styled read yields its default and the view is built as
        // the portrait bar.
        this(context, null);
    }

    public CameraPlaybackMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Stores the three collaborators that every later callback uses, so it must run before them.
     * The landscape bar hides calendar and flash-back (0x8000000 | 0x40 = 0x8000040) along with
     * their containers.
     */
    @Override
    public void onPlaybackSetup(PlayerFragment mediaFragment, DevicePlayer devicePlayer, PlayerMessageListener playbackListener) {
        this.mediaFragment = mediaFragment;
        this.devicePlayer = devicePlayer;
        this.playbackListener = playbackListener;
        setItemsEnable(1, mediaFragment.getCurrentDevice().isOwned());
        if (!portrait) {
            // 横屏隐藏日历、闪回
            setItemsVisibility(0x8000000 | 0x40, View.GONE);
        }
    }

    /**
     * Each status touches only the buttons it names; the rest keep their previous state. For
     * example, a pause disables snapshot and record but enables flash-back and clip, and a later
     * resume re-enables only snapshot and record.
     */
    @Override
    public void onStatusUpdate(PlayerStatus status) {
        switch (status) {
            case STATUS_INITIAL:
                // The calendar is enabled only when play type is 1. Otherwise it keeps its
                // previous state.
                if (devicePlayer.getPlayType() == 1)
                    setItemsEnable(0x40, true);
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, false);
                break;

            case STATUS_CHANGE_DATE:
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, false);
                break;

            case STATUS_NO_RECORD:
            case STATUS_START_PLAY:
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, false);
                break;

            // All four playback buttons come on, then the record button's selected state is synced
            // with the recorder, which may still be recording.
            case STATUS_DO_PLAYING:
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, true);
                // 更新录制标记
                updateRecordSelected();
                break;

            case STATUS_PAUSE_PLAYING:
                // 暂停
                setItemsEnable(0x400 | 0x200, false);
                setItemsEnable(0x8000000 | 0x4000, true);
                break;

            case STATUS_RESUME_PLAYING:
                // 播放
                setItemsEnable(0x400 | 0x200, true);
                break;

            case STATUS_STOP_PLAYING:
                // 更新录制标记
                updateRecordSelected();
                break;

            // Flash-back and alert are left as they were; clip, snapshot, record and calendar go
            // off.
            case STATUS_PERMISSION_LIMITED:
                // 权限受限制
                setItemsEnable(0x4000 | 0x400 | 0x200 | 0x40, false);
                break;

            case STATUS_WAKE_UP_FAILED: // 远程唤醒失败
            case STATUS_PLAY_FAILED: // 播放失败
            case STATUS_SLEEP:     // 设备休眠
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_CAMERA_OFF:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_CONNECTED_TIME_OUT:
                // 截屏、录制按钮不可用
                setItemsEnable(0x400 | 0x200, false);
                break;

            // The calendar is switched off too only when play type is 1.
            case STATUS_OFFLINE:
                // 如果是播放,则不可用［截屏，录制，日历］按钮
                // 如果不是播放，则不可用［截屏，录制］按钮
                if (devicePlayer.getPlayType() == 1) {
                    setItemsEnable(0x400 | 0x200 | 0x40, false);
                } else {
                    setItemsEnable(0x400 | 0x200, false);
                }
                break;

            // Record stays as it was; only clip and snapshot are disabled.
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_NO_RECORD_CLOUD_NOW:
                setItemsEnable(0x4000 | 0x400, false);
                break;
            // On narrow-screen devices only the portrait bar stays visible while the alert list is
            // shown; on any device the alert icon switches to its selected drawable.
            case STATUS_SHOW_ALERT_VIEW:
                // 显示告警列表
                if (mediaFragment.getCurrentDevice().isNarrowScreenDevice()) {
                    setVisibility(portrait ? VISIBLE : GONE);
                }
                setItemsImageRes(0x10000, R.drawable.play_alert_selected);
                break;
            case STATUS_HIDE_ALERT_VIEW:
                // 隐藏告警列表
                if (mediaFragment.getCurrentDevice().isNarrowScreenDevice()) {
                    if (portrait) {
                        setVisibility(VISIBLE);
                    } else {
                        setVisibility(GONE);
                    }
                } else {
                    // For other devices the bar is visible only when its own orientation matches
                    // the screen: a landscape bar on a portrait screen becomes GONE, and on a
                    // landscape screen becomes VISIBLE.
                    boolean isPort = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    if (isPort) {
                        setVisibility(portrait ? VISIBLE : GONE);
                    } else {
                        setVisibility(portrait ? GONE : VISIBLE);
                    }
                }
                setItemsImageRes(0x10000, R.drawable.play_alert);
                break;
            default:
        }
    }

    @Override
    public void onStatusCode(int code) {

    }

    /**
     * Uses the same rule as above: the bar is visible only when the new orientation matches its
     * own. A landscape bar entering landscape drops any pending hide and schedules a fresh one
     * 2500 ms away, so only one hide is ever queued. Any open clip dialog is dismissed, since it
     * was built with this bar's orientation flag.
     */
    @Override
    public void onScreenConfigChanged(Configuration config) {
        boolean isLandscape = config.orientation != Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
            setVisibility(isLandscape ? GONE : VISIBLE);
        } else {
            setVisibility(isLandscape ? VISIBLE : GONE);
        }
        if (!portrait && isLandscape) {
            hideHandler.removeMessages(2);
            hideHandler.sendEmptyMessageDelayed(2, autoHideDelay);
        }
        if (clipDialog != null) clipDialog.dismiss();
    }

    /**
     * Read back by getOsdState when the clip dialog opens; nothing else uses it.
     */
    public void setOSDState(boolean state) {
        this.osdEnabled = state;
    }

    public boolean getOsdState() {
        return osdEnabled;
    }

    @Override
    public void onPlayerChanged(DevicePlayer player) {
        this.devicePlayer = player;
    }

    @Override
    public void onDeviceChanged(DeviceItem device) {
    }

    /**
     * Code 13 success refreshes the record button and grabs the current frame as the pending
     * record's thumbnail; code 13 failure shows the message. Code 14 finishes the record as a user
     * action. Code 17 acts only on failure and clears the record button's selection.
     */
    @Override
    public void onComplete(int code, boolean success, String out_msg) {
        switch (code) {
            case 13:
                if (success) {
                    updateRecordSelected();
                    // Null when the recording was not started through toggleRecord; then no
                    // thumbnail is set and finishRecord saves nothing.
                    if (pendingSnapshot != null) {
                        pendingSnapshot.thumbnail = mediaFragment.getSnapBitmap(-1, -1);
                    }
                } else {
                    ResourceHelper.showShortToast(out_msg);
                }
                break;

            case 14:
                // 录制停止
                updateRecordSelected();
                // The button is refreshed first so it reflects the recorder's state. finishRecord
                // saves only if code 13 earlier supplied a thumbnail.
                finishRecord(success, true);
                if (!success) {
                    ResourceHelper.showShortToast(getResources().getString(R.string.tip_record_save_failed));
                }
                break;

            case 17:
                if (!success) {
                    finishRecord(!success, false);
                    setItemsSelected(0x200, false);
                }
                break;
        }
    }

    /**
     * Type 1 only disables snapshot and record. Types 2 and 3 both close the pending record as a
     * success with isUserAction false, so no 512 message is posted for it; type 2 also disables
     * snapshot and record.
     */
    @Override
    public void onMessage(int type, String msg) {
        switch (type) {
            case 1:
                setItemsEnable(0x400 | 0x200, false);
                break;

            case 2:
                updateRecordSelected();
                finishRecord(true, false);
                setItemsEnable(0x400 | 0x200, false);
                break;

            case 3:
                updateRecordSelected();
                finishRecord(true, false);
                break;
        }

    }

    /**
     * Progress type 16 only resyncs the record button's selection; other types are ignored.
     */
    @Override
    public void onProgress(int type, int param) {
        switch (type) {
            case 16:
                updateRecordSelected();
                break;
        }
    }

    /**
     * 设置播放控制栏状态
     *
     * @param itemFlags  媒体控制组件TAG
     * @param visibility 可视状态
     */
    public void setItemsVisibility(int itemFlags, int visibility) {
        // Flags can be OR'ed, and each set bit is handled on its own. For example, 0x4000 | 0x400
        // = 0x4400 changes clip and snapshot with their containers. Alert has no containers, so
        // only its image changes.
        if ((itemFlags & 0x4000) != 0) {
            clipImage.setVisibility(visibility);
            if (clipContainer != null) {
                clipContainer.setVisibility(visibility);
            }
            if (clipOutContainer != null) {
                clipOutContainer.setVisibility(visibility);
            }
        }

        if ((itemFlags & 0x200) != 0) {
            recordImage.setVisibility(visibility);
            if (recordContainer != null) {
                recordContainer.setVisibility(visibility);
            }
            if (recordOutContainer != null) {
                recordOutContainer.setVisibility(visibility);
            }
        }

        if ((itemFlags & 0x400) != 0) {
            snapshotImage.setVisibility(visibility);
            if (snapshotContainer != null) {
                snapshotContainer.setVisibility(visibility);
            }
            if (snapshotOutContainer != null) {
                snapshotOutContainer.setVisibility(visibility);
            }
        }

        if ((itemFlags & 0x10000) != 0) {
            alertImage.setVisibility(visibility);
        }

        if ((itemFlags & 0x40) != 0) {
            calendarImage.setVisibility(visibility);
            if (calendarContainer != null) {
                calendarContainer.setVisibility(visibility);
            }
            if (calendarOutContainer != null) {
                calendarOutContainer.setVisibility(visibility);
            }
        }
        if ((itemFlags & 0x8000000) != 0) {
            flashBackImage.setVisibility(visibility);
            if (flashContainer != null) {
                flashContainer.setVisibility(visibility);
            }
            if (flashOutContainer != null) {
                flashOutContainer.setVisibility(visibility);
            }
        }
    }

    /**
     * Disabled buttons are drawn at alpha 100 of 255 and enabled ones at full 255, using
     * ImageView's integer alpha. Example: 0x400 | 0x200 = 0x600 toggles snapshot and record only.
     */
    public void setItemsEnable(int itemFlags, boolean isenable) {
        if ((itemFlags & 0x4000) != 0) {
            clipImage.setEnabled(isenable);
            clipImage.setAlpha(isenable ? 255 : 100);
        }
        if ((itemFlags & 0x200) != 0) {
            recordImage.setEnabled(isenable);
            recordImage.setAlpha(isenable ? 255 : 100);
        }
        if ((itemFlags & 0x400) != 0) {
            snapshotImage.setEnabled(isenable);
            snapshotImage.setAlpha(isenable ? 255 : 100);
        }
        if ((itemFlags & 0x10000) != 0) {
            alertImage.setEnabled(isenable);
            alertImage.setAlpha(isenable ? 255 : 100);
        }
        if ((itemFlags & 0x40) != 0) {
            calendarImage.setEnabled(isenable);
            calendarImage.setAlpha(isenable ? 255 : 100);
        }
        if ((itemFlags & 0x8000000) != 0) {
            flashBackImage.setEnabled(isenable);
            flashBackImage.setAlpha(isenable ? 255 : 100);
        }
    }

    /**
     * Changes only the selected state; enabled state and visibility stay as they were.
     */
    public void setItemsSelected(int itemFlags, boolean isSelected) {
        if ((itemFlags & 0x4000) != 0) {
            clipImage.setSelected(isSelected);
        }
        if ((itemFlags & 0x200) != 0) {
            recordImage.setSelected(isSelected);
        }
        if ((itemFlags & 0x400) != 0) {
            snapshotImage.setSelected(isSelected);
        }
        if ((itemFlags & 0x10000) != 0) {
            alertImage.setSelected(isSelected);
        }
        if ((itemFlags & 0x40) != 0) {
            calendarImage.setSelected(isSelected);
        }
        if ((itemFlags & 0x8000000) != 0) {
            flashBackImage.setSelected(isSelected);
        }
    }

    /**
     * Only the alert bit is honoured; any other bits in itemFlags are ignored.
     */
    public void setItemsImageRes(int itemFlags, int resId) {
        if ((itemFlags & 0x10000) != 0) {
            alertImage.setImageResource(resId);
        }
    }

    /**
     * All clicks are ignored until onPlaybackSetup sets the listener. Snapshot and record are
     * handled here, while calendar, alert and flash-back are only forwarded as their flag through
     * onEvent.
     */
    @Override
    public void onClick(View v) {
        if (playbackListener == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.item_snapshot:
                Logger.logClick();
                takeSnapshot();
                break;
            case R.id.item_record:
                Logger.logClick();
                toggleRecord();
                break;
            case R.id.item_calendar:
                playbackListener.onEvent(0x40);
                break;
            case R.id.item_clip:
                Logger.logClick();
                // When if_cvr is 2 and an alarm item with view_type 3 is present, a tip is shown
                // and neither the event nor the dialog follows.
                if (mediaFragment.deviceItem.if_cvr == 2 && mediaFragment.alarmItem != null && mediaFragment.alarmItem.view_type == 3) {
                    ResourceHelper.showLongToastRes(R.string.txt_cloud_alarm_clip_tip);
                    return;
                }

                playbackListener.onEvent(0x4000);
                //剪切视频弹窗
                clipDialog = ClipDialogFragment.newInstance(portrait, ((CameraPlayCloudFragment) mediaFragment).getTimelineTime(),getOsdState()).setListener(clipCallback);
                clipDialog.show(mediaFragment.getChildFragmentManager(), ClipDialogFragment.class.getName());
                break;
            case R.id.item_alert:
                playbackListener.onEvent(0x10000);
                break;
            case R.id.item_flash_back:
                playbackListener.onEvent(0x8000000);
                break;
        }
    }

    /**
     * Launches clip playback at the current timeline time. The device offset is turned from
     * seconds into milliseconds as a long, e.g. 3600 → 3600000. The clip time is multiplied by 60,
     * e.g. 5 → 300.
     */
    private ClipDialogFragment.OnClipListener clipCallback = new ClipDialogFragment.OnClipListener() {
        @Override
        public void onClip(int clipTime, boolean isOsdEnable) {
            DeviceItem deviceItem = mediaFragment.getCurrentDevice();
            ClipPlayFragment.launch(getContext(), deviceItem.physical_id, deviceItem.getDeviceName(), ((CameraPlayCloudFragment) mediaFragment).getTimelineTime(),
                    mediaFragment.getCurrentDevice().offset_seconds * 1000L, clipTime * 60, isOsdEnable);
        }
    };


    /**
     * Drops any pending record and recycles its thumbnail to free its pixel memory. Nulling both
     * keeps finishRecord from touching a recycled bitmap.
     */
    @Override
    public void onStart() {
        if (pendingSnapshot != null) {
            if (pendingSnapshot.thumbnail != null) {
                pendingSnapshot.thumbnail.recycle();
                pendingSnapshot.thumbnail = null;
            }
            pendingSnapshot = null;
        }
    }

    /**
     * A screen tap (4096) cancels any pending auto-hide, then applies msg.what directly as the
     * visibility value. The portrait bar reacts only for 9x16 devices, and the landscape bar only
     * when the screen is not in portrait.
     */
    @Override
    public void onPlayerMessage(int what, Message msg) {
        switch (what) {
            case 4096: // 屏幕点击
                hideHandler.removeMessages(2);
                if (portrait) {
                    if (mediaFragment.is9x16Device()) {
                        setVisibility(msg.what);
                    }
                } else {
                    if (!ResourceHelper.isPortrait()) {
                        setVisibility(msg.what);
                    }
                }
                break;
        }
    }

    @Override
    public void onVisibilityChanged(int status) {
    }

    /**
     * Checks flags in a fixed order (clip, record, snapshot, alert, calendar, flash-back) and
     * returns the first match. So 0x600 yields the record button, not snapshot, and zero or
     * unknown bits yield null.
     */
    public ImageView getItemView(int itemFlags) {
        if ((itemFlags & 0x4000) != 0) {
            return clipImage;
        }
        if ((itemFlags & 0x200) != 0) {
            return recordImage;
        }
        if ((itemFlags & 0x400) != 0) {
            return snapshotImage;
        }
        if ((itemFlags & 0x10000) != 0) {
            return alertImage;
        }
        if ((itemFlags & 0x40) != 0) {
            return calendarImage;
        }
        if ((itemFlags & 0x8000000) != 0) {
            return flashBackImage;
        }
        return null;
    }

    /**
     * 截图
     */
    private void takeSnapshot() {
        // Without permission flag 2 it only requests permission, so the user must tap again after
        // granting. The cast requires the context to be an Activity.
        if (!PermissionUtils.hasPermissions(context, 2)) {
            PermissionUtils.requestPermissionsForFlags((Activity) context, 2, 1);
        } else {
            DeviceItem device = mediaFragment.getCurrentDevice();
            // The save path depends on the device id and channel. Once the save finishes, whatever
            // the result, the item goes to the listener as message 1024 and its picture is copied
            // to the shared photo folder.
            final String savePath = FileCacheHelper.getSnapshotPath(device.physical_id, devicePlayer.getChannel());
            final MediaItem mediaItem = new MediaItem(savePath, 0, device.device_name, device.physical_id,
                    devicePlayer.getChannel(), device.channelCount(), device.version());
            mediaFragment.saveSnapshot(mediaItem, savePath, new BaseMediaFragment.SnapshotCallback() {
                @Override
                public void onSaveFinished(boolean result) {
                    Message msg = new Message();
                    msg.obj = mediaItem;
                    playbackListener.onMessage(1024, msg);
                    saveSnapshot(mediaItem.mPicture);
                }
            });
        }
    }

    /**
     * The file name is the MD5 of the url plus ".jpg", so the same url always maps to the same
     * file, and an existing file skips the download. After loading, a media-scanner broadcast lets
     * other apps see the file; the broadcast is sent whatever data reports, and any exception from
     * it is swallowed.
     */
    private void saveSnapshot(String url) {
        String md5 = DigestCipher.md5(url) + ".jpg";
        final String targetPath = FileCacheHelper.getDirPath("/funlux/photo/") + md5;
        if (!new File(targetPath).exists()) {
            ImageLoader.loadImage(ImageUrlHelper.getImageUrl(url),
                    targetPath, new OnSaveListener() {
                        @Override
                        public void onResult(boolean data) {
                            try {
                                Uri uri = Uri.parse("file://" + targetPath);
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        uri);
                                context.sendBroadcast(intent);
                            } catch (Exception ex) {
                            }
                        }
                    }
            );
        }
    }

    /**
     * 录制
     */
    private void toggleRecord() {
        // Record state 0 starts a new recording; its thumbnail path is the record path plus
        // ".jpg". State 3 stops the recording, and any other state does nothing.
        if (!PermissionUtils.hasPermissions(context, 2)) {
            PermissionUtils.requestPermissionsForFlags((Activity) context, 2, 1);
            return;
        }
        DeviceItem deviceItem = mediaFragment.getCurrentDevice();
        // 开始录制
        if (devicePlayer.getRecordState() == 0) {
            String recordPath = FileCacheHelper.getH264VideoPath(devicePlayer.getDeviceId(),
                    devicePlayer.getChannel());
            pendingSnapshot = new PlayerFragment.MediaRecord(recordPath + ".jpg", recordPath, deviceItem.device_name,
                    deviceItem.physical_id, devicePlayer.getChannel(), deviceItem.channelCount(), deviceItem.version());
            devicePlayer.startRecord(recordPath);
        } else if (devicePlayer.getRecordState() == 3) {
            // 停止录制
            devicePlayer.stopRecord();
        }
    }

    /**
     * Saves only when the pending record has a thumbnail; on failure the item is first switched to
     * media type 0. When saveItemWithPicture returns false, the thumbnail is recycled here at
     * once.
     */
    private void finishRecord(boolean issuccess, final boolean isUserAction) {
        if (pendingSnapshot != null && pendingSnapshot.thumbnail != null) {
            // 录制回调
            if (!issuccess) {
                pendingSnapshot.setMediaType(0);
            }
            final MediaItemDao dao = MediaItemDao.getInstance();
            if (dao != null && !dao.saveItemWithPicture(pendingSnapshot.mediaItem, pendingSnapshot.thumbnail,
                    new DaoCache.ItemResultCallback<MediaItem>() {
                        @Override
                        public void onItemResult(int Result, MediaItem object) {
                            if (ErrorCodes.isSuccessCode(Result)) {
                                if (object.isVideo()) {
                                    ResourceHelper.showShortToastRes(R.string.tip_record_save_success);
                                } else {
                                    ResourceHelper.showShortToastRes(R.string.tip_record_saved_as_image);
                                }
                                // Only user-initiated stops (code 14) post the saved item to the
                                // listener as message 512.
                                if (isUserAction) {
                                    Message msg = new Message();
                                    msg.obj = object;
                                    playbackListener.onMessage(512, msg);
                                }

                                if (object.isVideo()) {
                                    convertH264ToMp4(object.mVideo);
                                }
                            } else {
                                ResourceHelper.showShortToastRes(R.string.tip_record_save_failed);
                            }
                            pendingSnapshot.thumbnail.recycle();
                            pendingSnapshot.thumbnail = null;
                        }
                    })) {
                pendingSnapshot.thumbnail.recycle();
                pendingSnapshot.thumbnail = null;
            }
        }
        // Cleared on every path, so the next recording always starts with a new record.
        pendingSnapshot = null;
    }

    /**
     * The name is the text between the last '/' and ".h264", e.g. "/d/rec1.h264" → "rec1" → photo
     * dir + "rec1.mp4"; the path must contain ".h264" after its last '/'. The observer is
     * registered before the conversion starts, so the completion event cannot arrive first.
     */
    private void convertH264ToMp4(String video) {
        String filePath = video.substring(video.lastIndexOf("/") + 1, video.indexOf(".h264"));
        final String path = FileCacheHelper.getDirPath("/funlux/photo/") + filePath + ".mp4";
        ServerEngine.getInstance().addObserver(new Mp4ConvertObserver(path));
        ClientCore.H264ToMP4(video, path);
    }

    /**
     * Each conversion adds its own observer. Each one ignores completion events whose file_path
     * differs from its path (case-insensitively), and removes itself only on its own match before
     * broadcasting the media scan.
     */
    class Mp4ConvertObserver implements GlobalObserver.OnServerObserver {
        String filePath = null;

        public Mp4ConvertObserver(String path) {
            filePath = path;
        }

        @Override
        public void onEvent(ZEventCode event, String msg) {
            switch (event) {
                case Z_H264_TO_MP4_OK: {
                    String file = JsonUtils.getJsonString(msg, "file_path");
                    if (filePath.equalsIgnoreCase(file)) {
                        ServerEngine.getInstance().removeObserver(this);
                        Uri data = Uri.parse("file://" + filePath);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                data));
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Only record state 3, the state toggleRecord stops from, marks the record button selected;
     * every other state clears it.
     */
    private void updateRecordSelected() {
        if (devicePlayer.getRecordState() == 3) {
            setItemsSelected(0x200, true);
        } else {
            setItemsSelected(0x200, false);
        }
    }

    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that creates the
     * view. Message 2 hides the whole bar, and removeMessages(2) elsewhere cancels a pending hide.
     */
    private Handler hideHandler = new Handler() {
        // 处理接收到的消息

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    setVisibility(GONE);
                    break;
                default:
                    break;
            }
        }
    };
}

/*
 * Plays one recorded video item. It builds a LocalPlayer from the "video_path" extra, or else from
 * the item's own video, and shows the item's cover picture until frames start to arrive. Player
 * time callbacks post message 1 to progressHandler, which scales the time between startTime and
 * endTime (read from the file in initData) onto the progress bar. Player events funnel into
 * updateControls, a bitmask refresh that toggles the play mark and reports to PlayStateListener.
 * Clicks on the play view, the cover or the mark all go through onPlayViewClicked. Snapshots fall
 * back to saving the cover picture when the player's own capture fails.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.AnimationHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.playback.BaseMediaFragment;

@SuppressLint({"ValidFragment", "HandlerLeak"})
public class BrowseVideoFragment extends BaseMediaFragment implements View.OnClickListener {
    // Both stay null until the getVideoInfo callback in initData succeeds; they bound the progress
    // scaling and give the start point for playFrom.
    private TimeOfDay startTime;
    private TimeOfDay endTime;
    // View 控件
    private SimpleDraweeView coverImage;
    private View rootView;
    private TextView startTimeView, endTimeView;
    private ProgressBar progressBar;
    private View markImage;

    private MediaItem mediaItem;
    private PlayStateListener listener;

    // Pending snapshot saves: raised for each non-null bitmap handed to the DAO and lowered when
    // it answers; the fallback save only runs while fewer than 2 are pending.
    private int snapshotCount = 0;
    private final int defaultMode = 1;
    // Last time or index sent to progressHandler, shared by onEncryptedData and onIndexes;
    // onMessage status 2 resets it to 0 so the next nonzero position is sent again.
    private int lastPosition = 0;
    // Lets only the first progress message swap the cover for the player view.
    private boolean firstProgress = true;
    // 控制进度跳转的Handler
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                // Scales arg1 into the bar's range, e.g. max 100, start 3600 s, end 3660 s, arg1
                // 3630 gives 100 * 30 / 60 = 50; multiplying before dividing keeps integer
                // precision, and a zero or negative range leaves progress at 0.
                int total = progressBar.getMax();
                int base = startTime.getSeconds();
                int range = endTime.getSeconds() - base;
                int progress = 0;
                if (range > 0) {
                    progress = total * (msg.arg1 - base) / range;
                }

                progressBar.setProgress(progress);

                // The first progress message means frames are arriving, so the cover is faded out
                // once and the player view shown.
                if (firstProgress) {
                    firstProgress = false;
                    fadeInCover();
                }
            }
        };
    };

    // 显示录像播放界面
    public static BrowseVideoFragment newInstance(MediaItem item) {
        // The item is stored under "device_item", the key onCreate reads back.
        BrowseVideoFragment fragment = new BrowseVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Important! call setter for property update
        setMediaItem((MediaItem)getSerializableArg("device_item"));
    }

    // The cover reloads only when the reference changes. coverImage is still null when onCreate
    // calls this, so the load takes effect through the second call in initViews.
    private void setMediaItem(MediaItem item) {
        if (item != mediaItem) {
            mediaItem = item;

            loadCoverImage();
        }
    }

    public void setListener(PlayStateListener listener) {
        this.listener = listener;
    }

    // onDetach also clears the listener, so no state reports arrive after the page closes.
    public void clearListener() {
        listener = null;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // screen_type 1 selects the alternate layout; both layouts must hold every id looked up in
        // initViews and findPlayView.
        if (mediaItem.screen_type == 1) {
            rootView = inflater.inflate(R.layout.fragment_browse_video2, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_browse_video, container, false);
        }
        // Forces the root to fill its container whatever the inflated layout declares.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    @Override
    protected void initViews() {
        progressBar = (ProgressBar)findView(R.id.video_progressbar);
        startTimeView = (TextView)findView(R.id.video_starttime);
        endTimeView = (TextView)findView(R.id.video_endtime);
        coverImage = (SimpleDraweeView)findView(R.id.imageview_picture);
        markImage = findView(R.id.video_mark_image);

        // Taps on the cover and the mark go through onClick to the same play/pause toggle as the
        // player view.
        coverImage.setOnClickListener(this);
        markImage.setOnClickListener(this);

        loadCoverImage();
    }

    private void loadCoverImage() {
        try {
            if (coverImage != null && mediaItem != null) {
                // Does nothing until both the view and the item exist, and any exception is only
                // printed. Resizing runs through progressBar.post so it happens on the view's
                // thread; the height keeps the picture's aspect at screen width, e.g. width 1080
                // with a 640x360 bitmap gives 1080 * 360 / 640 = 607.
                ImageLoader.loadImage(ImageUrlHelper.getImageUrl(mediaItem.mPicture), new SimpleImageLoadingListener() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        if (bitmap != null) {
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
                                    layoutParams.width = DisplayUtils.getScreenWidth(activity);
                                    layoutParams.height = layoutParams.width * bitmap.getHeight() / bitmap.getWidth();
                                    coverImage.requestLayout();
                                    coverImage.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A "video_path" extra overrides the item's mVideo; the item's vType is used either way.
    @Override
    public VideoPlayer createPlayer(Bundle extra) {
        // 返回录像播放器
        return extra != null ? new LocalPlayer(extra.getString("video_path"), mediaItem.vType)
                : new LocalPlayer(mediaItem.mVideo, mediaItem.vType);
    }

    @Override
    public AbsPlayView createPlayView(View rootView) {
        return findPlayView(rootView);
    }

    public YuvPlayView findPlayView(View rootView) {
        // The play view also reports clicks to onClick.
        YuvPlayView playView = (YuvPlayView)rootView.findViewById(R.id.yuvplayer_view);
        playView.setOnClickListener(this);
        return playView;
    }

    @Override
    public void initData(Bundle extra) {
        // Always reads the times from mediaItem.mVideo and ignores extra. On failure or null times
        // startTime stays null, and onPlayViewClicked then shows the open-failed tip instead of
        // playing.
        Logger.enter();
        // 从录像文件中获取时间
        LocalPlayer.getVideoInfo(mediaItem.mVideo, new LocalPlayer.VideoInfoCallback() {
            @Override
            public void onVideoInfo(boolean success, TimeOfDay start, TimeOfDay end) {
                if (success && start != null && end != null) {
                    // 显示开始和结束时间
                    startTime = start;
                    endTime = end;
                    startTimeView.setText(start.toString());
                    endTimeView.setText(end.toString());
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The override below only pauses in states 1, 3 and 6, so pausing here is a no-op when
        // nothing is playing.
        pausePlayback();
    }

    @Override
    public void onDetach() {
        // avoid callback after page close
        listener = null;
        // avoid progress change after page close
        if (hasPlayer()) {
            videoPlayer.stop();
        }

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued progress messages so none touch the progress bar after the fragment is
        // destroyed.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    public void takeSnapshot() {
        if (mediaItem != null) {
            // The snapshot goes to a path derived from device id and channel, saved as a new
            // type-0 item that copies the source item's name, device, channel and version fields.
            String picPath = FileCacheHelper.getSnapshotPath(mediaItem.mDevId, mediaItem.mCurrChannel);
            final MediaItem item = new MediaItem(picPath, 0, mediaItem.mName, mediaItem.mDevId, mediaItem.mCurrChannel, mediaItem.mChannelNum, mediaItem.device_version);
            takeSnapshot(item, new SnapshotCallback() {
                @Override
                public void onSaveFinished(boolean success) {
                    // The base class capture failed; with fewer than 2 saves pending, the cover
                    // picture is saved in its place.
                    if (!success && snapshotCount < 2) {
                        // With a player present the cover picture is fetched again through
                        // ImageLoader; otherwise the cover view's drawing cache is used, and a
                        // null cache leaves saveSnapshot doing nothing.
                        if (hasPlayer()) {
                            // load the cover picture
                            ImageLoader.loadImage(ImageUrlHelper.getImageUrl(mediaItem.mPicture), new SimpleImageLoadingListener() {
                                @Override
                                public void onSuccess(final Bitmap bitmap) {
                                    progressBar.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveSnapshot(item, bitmap);
                                        }
                                    });
                                }
                            });
                        } else {
                            // get image drawn on canvas
                            Bitmap oldBitmap = coverImage.getDrawingCache();
                            saveSnapshot(item, oldBitmap);
                        }
                    }
                }
            });
        }
    }

    private void saveSnapshot(final MediaItem item, Bitmap bitmap) {
        // Null bitmaps are ignored without touching the counter.
        if (bitmap != null) {
            ++ snapshotCount;
            MediaItemDao dao = MediaItemDao.getInstance();
            if (dao != null) {
                dao.saveItemWithPicture(item, bitmap, new DaoCache.ItemResultCallback<MediaItem>() {
                    @Override
                    public void onItemResult(int result, MediaItem mediaItem) {
                        // Guards the counter from going negative.
                        if (snapshotCount > 0) {
                            -- snapshotCount;
                        }

                        // show save result
                        if (ErrorCodes.isSuccessCode(result) && isStateActive()) {
                            playSnapSound();
                            ResourceHelper.showShortToastRes(R.string.tip_snapshot_save_success);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onComplete(int event, boolean success, String errorInfo) {
        // Every callback is ignored once the fragment is inactive, so no views are touched after
        // it closes.
        if (!isStateActive()) {
            return;
        }

        // Event 1 refreshes the play state only on failure, while 3 and 4 always refresh it.
        // Events 6 and 7 refresh play and audio state and also go to the base class. Event 16
        // refreshes only on success.
        switch (event) {
            case 1:
                if (!success) {
                    updateControls(1);
                    ResourceHelper.showShortToast(errorInfo);
                }
                break;
            case 3:
                updateControls(1);
                if (!success) ResourceHelper.showShortToast(errorInfo);
                break;
            case 4:
                updateControls(1);
                if (!success) ResourceHelper.showShortToast(errorInfo);
                break;
            case 6:
            case 7:
                // Mask 7 has bits 1 and 2 set, so both play and audio states are reported.
                updateControls(7);
                if (!success) ResourceHelper.showShortToast(errorInfo);
                super.onComplete(event, success, errorInfo);
                break;
            case 16:
                if (success) {
                    updateControls(1);
                }
                break;
            default:
                // Do nothing
                break;
        }
    }

    @Override
    public void onMessage(int status, String reason) {
        if (!isStateActive()) {
            return;
        }

        switch (status) {
            case 1:
                // Mask 3 refreshes both the play and audio state.
                updateControls(3);
                break;
            case 2:
                updateControls(3);
                lastPosition = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(int state, int what) {
        if (!isStateActive()) {
            return;
        }

        // The progress state is used directly as the updateControls mask.
        updateControls(state);
    }

    // bit 1: play state, bit 2: audio state
    private void updateControls(int type) {
        // The cast holds because createPlayer only ever builds a LocalPlayer.
        LocalPlayer player = (LocalPlayer)getPlayer();

        if ((type & 1) != 0) {
            int playState = player.getPlayState();
            // States 0 and 4 show the mark image, and 0 also rewinds the bar to zero; every other
            // state hides the mark. The listener gets (state, 1) for play and (state, 2) for
            // audio.
            if (playState == 0
                    || playState == 4) {
                markImage.setVisibility(View.VISIBLE);
                if (playState == 0) {
                    progressBar.setProgress(0);
                }
            } else {
                markImage.setVisibility(View.INVISIBLE);
            }

            if (listener != null)
                listener.onPlayStateChanged(playState, 1);
        }

        if ((type & 2) != 0) {
            int audioState = player.getAudioState();

            if (listener != null) {
                listener.onPlayStateChanged(audioState, 2);
            }
        }
    }

    private void fadeInCover() {
        playerView.setVisibility(View.VISIBLE);
        // The player view is shown first, so it is in place as the cover fades over 200.
        AnimationHelper.fadeOutAndHide(coverImage, 200);
    }

    @Override
    public void onError(int w, int h) {
        super.onError(w, h);

        // fit ratio
        if (playerView != null) {
            // The callback's w and h set the aspect ratio, e.g. 1280 and 720 give about 1.78.
            playerView.setViewRatio((float)w / h);
        }
    }

    @Override
    public void onEncryptedData(byte[] yuv, byte[] nv, byte[] nt, int time) {

        super.onEncryptedData(yuv, nv, nt, time);

        // Sends a message only when the time changes, to avoid flooding the handler every frame.
        // lastPosition is shared with onIndexes.
        if (lastPosition != time) {
            android.os.Message msg = progressHandler.obtainMessage(1);
            msg.arg1 = time;
            lastPosition = time;
            progressHandler.sendMessage(msg);
        }
    }

    @Override
    public void onIndexes(int[] timeVal, int index) {
        super.onIndexes(timeVal, index);

        // Here the index, not a time, is sent as arg1 to the same scaling handler.
        if (lastPosition != index) {
            android.os.Message msg = progressHandler.obtainMessage(1);
            msg.arg1 = index;
            lastPosition = index;
            progressHandler.sendMessage(msg);
        }
    }

    public void onPlayViewClicked() {
        LocalPlayer player = (LocalPlayer)getPlayer();
        // State 0 starts playback from startTime's text form, 3 pauses and 4 resumes; other states
        // ignore the tap.
        switch (player.getPlayState()) {
            case 0:
                Logger.debug("mStartTime = " + startTime);
                if (startTime != null) {
                    player.playFrom(startTime.toString());
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_record_file_open_failed);
                }
                break;
            case 3:
                pausePlayback();
                break;
            case 4:
                resumePlayback();
                break;
            default:
                break;
        }
    }

    // get player state
    public int getPlayerState() {
        return videoPlayer.getPlayState();
    }

    @Override
    public void pausePlayback() {
        // Only states 1, 3 and 6 are passed to the base pause; other states are left untouched.
        switch (videoPlayer.getPlayState()) {
            case 1:
            case 3:
            case 6:
                super.pausePlayback();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // All three views share one play/pause action.
        switch (v.getId()) {
            case R.id.yuvplayer_view:
            case R.id.imageview_picture:
            case R.id.video_mark_image:
                onPlayViewClicked();
                break;
        }
    }

    // what is 1 when state is the play state and 2 when it is the audio state.
    public interface PlayStateListener {
        void onPlayStateChanged(int state, int what);
    }
}

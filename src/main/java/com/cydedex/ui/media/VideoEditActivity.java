/*
 * Hosts a video editor that plays the current clip, shows a strip of one thumbnail per second
 * under the screen center, and turns filter, text, sticker, music and delete actions into FFmpeg
 * commands. Each successful edit writes a new timestamped .mp4. That file becomes videoPath, is
 * reloaded into the player and is pushed on undoStack, whose bottom entry is the opening file;
 * undo and redo move paths between undoStack and redoStack. The duration is read off the main
 * thread first, and the strip, the range bar and msPerPixel are built only once it arrives, so
 * range and cut values depend on that step having finished. A self-rescheduling handler message
 * keeps the progress bar, the time label and the strip scroll in step with playback.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.playview.VideoViewEx;
import com.cydedex.ui.AddStickerActivity;
import com.cydedex.ui.adapter.VideoThumbAdapter;
import com.cydedex.ui.media.thumbnail.ThumbnailSpacingDecoration;
import com.cydedex.ui.media.thumbnail.ThumbnailThread;
import com.cydedex.ui.media.thumbnail.VideoEditInfo;
import com.cydedex.ui.media.thumbnail.VideoMetadataReader;
import com.cydedex.ui.media.view.AddMusicDialog;
import com.cydedex.ui.media.view.FilterDialog;
import com.cydedex.ui.media.view.RangeSeekBar;
import com.cydedex.ui.media.view.TextEditDialogFragment;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * The activity is its own listener for clicks and for the filter, music and text dialogs, so each
 * dialog reports its choice back here, where the matching FFmpeg job starts.
 */
public class VideoEditActivity extends BaseActivity implements View.OnClickListener, FilterDialog.OnFilterSelectedListener, AddMusicDialog.OnMusicSelectedListener, TextEditDialogFragment.OnTextAddedListener {

    private static final String TAG = "VideoEditActivity";

    private HorizontalScrollView thumbnailScroll;
    private VideoViewEx videoView;
    private FrameLayout seekBarContainer;
    private RangeSeekBar rangeSeekBar;
    private ProgressBar statusProgress;
    private ProgressBar playProgress;
    private TextView timeText;
    private RecyclerView thumbnailList;
    private ImageView playButton;
    private ImageView textButton;
    private ImageView filterButton;
    private ImageView musicButton;
    private ImageView stickerButton;
    private ImageView cutButton;
    private TextView undoButton;
    private TextView redoButton;
    private TextView saveButton;
    private TextView deleteButton;
    private LinearLayout filterLayout, textLayout, musicLayout, stickerLayout,leftLayout;
    private Dialog loadingDialog;
    private MediaPlayer mediaPlayer;
    private int lastScrollX;
    private boolean scrolling;

    private FilterDialog filterFragment;
    private TextEditDialogFragment textFragment;
    private AddMusicDialog musicFragment;

    private String videoPath;
    private String originalPath;
    private String outputDir;
    /**
     * History of file paths. The top is the file on screen and the bottom is the opening file
     * pushed in onCreate; undo keeps that bottom entry by disabling its button once only it
     * remains.
     */
    private Stack<String> undoStack = new Stack<>();
    /**
     * Paths that were undone, with the most recent on top; redo moves them back onto undoStack.
     */
    private Stack<String> redoStack = new Stack<>();

    private VideoMetadataReader mediaInfo;

    private ThumbnailThread thumbnailTask;
    private VideoThumbAdapter thumbnailAdapter;
    /**
     * Receives thumbnail frames from ThumbnailThread on the main thread; it is created once per
     * activity and holds only a weak reference back to it.
     */
    private final ThumbnailHandler frameHandler = new ThumbnailHandler(this);

    /**
     * Milliseconds of video per pixel of strip, set in setupThumbnails. It stays 0 until the
     * duration is known, so any position scaled by it before then comes out as 0.
     */
    private float msPerPixel;
    /**
     * Stays -1 until setupThumbnails sets it to one thumbnail per second of video.
     */
    private int thumbnailCount = -1;
    /**
     * Static, so it counts delivered thumbnails across activity instances until onDestroy resets
     * it to 0.
     */
    private static int frameCount = 0;
    /**
     * Last horizontal offset of thumbnailScroll, written only by the listener registered on API 23
     * and above; the cut button uses it as the cut position in pixels.
     */
    private int scrollX = 0;
    private boolean touching = false;
    /**
     * Cut times in milliseconds, taken from scrollX when the cut button is tapped and sorted again
     * on each touch of the strip.
     */
    private List<Integer> cutPoints = new ArrayList<>();

    /**
     * Half the screen width in pixels. It sizes the left pane and the thumbnails and offsets the
     * scroll target and touch positions.
     */
    private int halfScreenWidth;
    private int touchSlop;
    private boolean dragging;
    /**
     * Rounded to whole seconds but kept in milliseconds, for example 11000.
     */
    private long videoDuration;

    /**
     * Absolute range bounds in ms, computed as range bar value plus scrollOffsetMs; the delete
     * action reads them.
     */
    private long leftPosition;
    private long rightPosition;

    // Message 5 refreshes the playback progress and reschedules itself
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 5:
                    try {
                        if (mediaPlayer != null) {
                            // The bar works in ms because onPrepared set its max to getDuration().
                            playProgress.setProgress(mediaPlayer.getCurrentPosition());
                            Logger.debug(TAG, "----current:" + mediaPlayer.getCurrentPosition() + "  Duration:" + mediaPlayer.getDuration());
                            //通过定时器和Handler来更新进度条
                            if (!touching) {
                                thumbnailScroll.setSmoothScrollingEnabled(true);
                                // Converts playback ms to strip pixels. At 5000 ms with 1000/270
                                // ms per px that is 1350 px, and adding halfScreenWidth 540 gives
                                // 1890. This is skipped while a finger is on the strip, so
                                // playback doesn't pull the strip away from the user.
                                thumbnailScroll.smoothScrollTo((int) (mediaPlayer.getCurrentPosition() / msPerPixel) + halfScreenWidth, 0);
                            }
                            timeText.setText(TimeUtil.formatMinutesHm(mediaPlayer.getCurrentPosition() / 1000) + "/" + TimeUtil.formatMinutesHm(mediaPlayer.getDuration() / 1000));
                            // Reschedules itself every 500 ms. The loop ends when mediaPlayer is
                            // null, when any call above throws before this line, or when
                            // completion removes pending messages.
                            progressHandler.sendEmptyMessageDelayed(5, 500);
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    @Override
    protected void initViewsAndEvents(Bundle mSavedInstanceState) {
    }

    /**
     * Cache file names for stickers, indexed by the same position as
     * AddStickerActivity.stickerResIds; there are twelve entries.
     */
    private String[] stickerNames = new String[]{"stickers_1", "stickers_2", "stickers_3", "stickers_4", "stickers_5", "stickers_6", "stickers_7",
            "stickers_8", "stickers_9", "stickers_10", "stickers_11", "stickers_12"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit_new);

        videoPath = getIntent().getStringExtra("video_edit_path");
        Logger.debug(TAG, "---mVideoPath:" + videoPath);

        // Kept so that filter type 0 can show the unedited file again.
        originalPath = videoPath;
        // Seeds the history with the opening file, the entry undo stops at.
        undoStack.push(videoPath);

        halfScreenWidth = DisplayUtils.getScreenWidth(this) / 2;
        videoView = (VideoViewEx) findViewById(R.id.video_edit_view);
        videoView.setVisibility(View.VISIBLE);
        statusProgress = (ProgressBar) findViewById(R.id.status_progressbar);
        statusProgress.setVisibility(View.GONE);
        seekBarContainer = (FrameLayout) findViewById(R.id.id_seekBarLayout);
        playProgress = (ProgressBar) findViewById(R.id.progress_bar_play);
        timeText = (TextView) findViewById(R.id.tv_time);

        playButton = (ImageView) findViewById(R.id.item_play);
        playButton.setOnClickListener(this);
        textButton = (ImageView) findViewById(R.id.iv_text);
        textButton.setOnClickListener(this);
        filterButton = (ImageView) findViewById(R.id.iv_filter);
        filterButton.setOnClickListener(this);
        musicButton = (ImageView) findViewById(R.id.iv_music);
        musicButton.setOnClickListener(this);
        stickerButton = (ImageView) findViewById(R.id.iv_stickers);
        stickerButton.setOnClickListener(this);
        cutButton = (ImageView) findViewById(R.id.iv_cut);
        cutButton.setOnClickListener(this);
        cutButton.setEnabled(true);

        undoButton = (TextView) findViewById(R.id.tv_undo);
        undoButton.setOnClickListener(this);
        // Undo stays disabled until a processed file sits on top of the original.
        undoButton.setEnabled(false);
        redoButton = (TextView) findViewById(R.id.tv_redo);
        redoButton.setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.text_save);
        saveButton.setOnClickListener(this);
        deleteButton = (TextView) findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(this);
        leftLayout = (LinearLayout)findViewById(R.id.ll_left);
        filterLayout = (LinearLayout) findViewById(R.id.ll_filter);
        filterLayout.setOnClickListener(this);
        textLayout = (LinearLayout) findViewById(R.id.ll_text);
        textLayout.setOnClickListener(this);
        musicLayout = (LinearLayout) findViewById(R.id.ll_music);
        musicLayout.setOnClickListener(this);
        stickerLayout = (LinearLayout) findViewById(R.id.ll_sticker);
        stickerLayout.setOnClickListener(this);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
        // Left pane width is half the screen minus 36 px.
        layoutParams.width = halfScreenWidth - 36;
        leftLayout.setLayoutParams(layoutParams);

        thumbnailScroll = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        thumbnailScroll.setHorizontalScrollBarEnabled(false);

        // setOnScrollChangeListener exists only from API 23, so on older devices scrollX stays 0
        // and cuts are placed at 0.
        if (Build.VERSION.SDK_INT >= 23) {
            thumbnailScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    VideoEditActivity.this.scrollX = scrollX;
                    if (touching) {
                    }
                    if ((scrollX > 0) && (scrollX != oldScrollX)) {
                        if (frameCount == thumbnailCount) {
                        }
                    } else if (scrollX == 0) {
                        // At the very start of the strip the cut action is disabled and the range
                        // bar is hidden.
                        cutButton.setImageResource(R.drawable.video_edit_cut);
                        cutButton.setEnabled(false);
                        rangeSeekBar.setVisibility(View.GONE);
                    }
                }
            });
        }
        //底部缩略图列表
        thumbnailList = (RecyclerView) findViewById(R.id.rv);
        // The RecyclerView itself never scrolls horizontally; the strip moves only through the
        // enclosing HorizontalScrollView.
        LinearLayoutManager linearLayout = new LinearLayoutManager(VideoEditActivity.this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };
        thumbnailList.setLayoutManager(linearLayout);
        // Each thumbnail is halfScreenWidth/2 px wide, the same per-second width setupThumbnails
        // uses, for example 270 px per second on a 1080 px screen.
        thumbnailAdapter = new VideoThumbAdapter(VideoEditActivity.this, halfScreenWidth / 2);
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug(TAG, " --touch me--");
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        // Converts the touch x to milliseconds: x is taken relative to the screen
                        // center and scaled by msPerPixel.
                        int t = (int) ((event.getX() - halfScreenWidth) * msPerPixel);

                        Logger.debug(TAG, " --touch me  t:" + t);
                        // Sorting lets the search below treat consecutive cut points as segment
                        // bounds.
                        Collections.sort(cutPoints);
                        Logger.debug(TAG, " --cutList:" + cutPoints.toString());
                        // Finds the segment around t. With cuts [2000, 5000], t=1000 gives
                        // 0..2000, t=3000 gives 2000..5000 with target 1, and t=6000 gives
                        // 5000..videoDuration.
                        if (cutPoints.size() >= 1) {
                            int min = 0;
                            int max = 0;
                            int target = 0;
                            if (t <= cutPoints.get(0)) {
                                min = 0;
                                max = cutPoints.get(0);
                                target = 0;
                            } else if (t < cutPoints.get(cutPoints.size() - 1)) {
                                // In this branch t lies above the first cut, so the loop stops at
                                // an index of at least 1 and target - 1 is a valid index.
                                for (int i = 0; i < cutPoints.size(); i++) {
                                    if (t < cutPoints.get(i)) {
                                        target = i;
                                        break;
                                    }
                                }
                                min = cutPoints.get(target - 1);
                                max = cutPoints.get(target);
                            } else {
                                min = cutPoints.get(cutPoints.size() - 1);
                                max = (int) videoDuration;
                                target = 0;

                            }
                            Logger.debug(TAG, " --touch me  target:" + target);
                            Logger.debug(TAG, " --min:" + min + " max:" + max);
                        }
                        break;
                }
                // Returning false leaves the event to the view's normal handling.
                return false;
            }
        });


        // Playback starts right away, in parallel with the duration lookup below.
        loadVideo(videoPath);

        RxFFmpegInvoke.getInstance().setDebug(false);
        // This reader supplies the duration and is released in onNext once it has been read.
        mediaInfo = new VideoMetadataReader(videoPath);

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        // Reads the duration on an io thread and delivers it on the main thread, where the UI that
        // depends on it is built.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) {
                e.onNext(mediaInfo.extractDuration());
                e.onComplete();
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(String s) {
                //此处获取的时长为小数，将时长进行四舍五入
                videoDuration = Long.valueOf(mediaInfo.extractDuration());
                mediaInfo.release();
                float d = videoDuration / 1000f;
                BigDecimal decimal = new BigDecimal(d);
                //获取视频原始总时长，四舍五入
                videoDuration = decimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue() * 1000;
                Log.e(TAG, "视频总时长 duration：" + videoDuration);
                // Everything that needs the duration starts from this call.
                setupThumbnails();
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }




    // Builds the thumbnail strip and the range bar once the duration is known
    private void setupThumbnails() {
        // A quarter of halfScreenWidth, passed to ThumbnailThread as its first argument.
        int screenWidth = halfScreenWidth / 4;
        int thumbWidth = DisplayUtils.dpToPx(this, 62);
        // Dividing by 4000 and multiplying by 4 gives one thumbnail per second, so 11000 ms gives
        // 11.
        thumbnailCount = (int) (videoDuration * 1.0F / 4000.0F * 4.0F);
        // Strip width in px uses integer 2*halfScreenWidth/4 per thumbnail: 2*540/4 = 270, times
        // 11 gives 2970.
        int rangeWidth = 2 * halfScreenWidth / 4 * thumbnailCount;
        Log.d(TAG, "-------thumbnailsCount--->>>>" + thumbnailCount);
        Log.d(TAG, "-------width--->>>>" + DisplayUtils.getScreenWidth(this));
        thumbnailList.addItemDecoration(new ThumbnailSpacingDecoration(DisplayUtils.getScreenWidth(this) / 2, thumbnailCount));
        List<String> thumbnailsNames = new ArrayList<>();

        // Each label is mm:ss for its second index: 5 gives 00:05, 42 gives 00:42 and 75 gives
        // 01:15.
        for (int i = 0; i < thumbnailCount; i++) {
            if (i < 10) {
                thumbnailsNames.add("00:0" + i);
            } else if (i < 60) {
                thumbnailsNames.add("00:" + i);
            } else {
                String value = i % 60 < 10 ? "0" + i % 60 : i % 60 + "";
                thumbnailsNames.add("0" + i / 60 + ":" + value);
            }
        }
        thumbnailAdapter.addNames(thumbnailsNames);

        // The range bar spans the whole video in ms and starts fully selected but hidden; the cut
        // button makes it visible.
        rangeSeekBar = new RangeSeekBar(this, 0L, videoDuration, halfScreenWidth);
        rangeSeekBar.setSelectedMinValue(0L);
        rangeSeekBar.setSelectedMaxValue(videoDuration);
        // The selected range can't be narrower than 2000 ms.
        rangeSeekBar.setMin_cut_time(2000L);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(seekBarListener);
        seekBarContainer.addView(rangeSeekBar);
        rangeSeekBar.setVisibility(View.GONE);

        // For example, 11000 ms / 2970 px is about 3.70 ms per px, that is 1000/270.
        msPerPixel = (videoDuration * 1.0F) / rangeWidth * 1.0F;
        outputDir = getOutputDir(this);
        Log.d(TAG, "-------rangeWidth--->>>>" + rangeWidth);
        Log.d(TAG, "-------localMedia.getDuration()--->>>>" + videoDuration);
        Log.d(TAG, "-------averageMsPx--->>>>" + msPerPixel);
        Log.d(TAG, "-------OutPutFileDirPath--->>>>" + outputDir);
        // Frames are extracted off the main thread and posted to frameHandler one by one, each
        // with what 0.
        thumbnailTask = new ThumbnailThread(screenWidth
                , thumbWidth, frameHandler, videoPath, outputDir
                , 0L, videoDuration, thumbnailCount);
        thumbnailTask.start();
    }


    /**
     * The handler is static and holds a weak reference, so a queued message doesn't keep a
     * destroyed activity alive. Only what 0 is handled, and it carries a VideoEditInfo for the
     * strip.
     */
    private static class ThumbnailHandler extends Handler {
        private final WeakReference<VideoEditActivity> activityRef;

        ThumbnailHandler(VideoEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            VideoEditActivity activity = activityRef.get();
            if ((activity != null) && (msg.what == 0)) {
                if (activity.thumbnailAdapter != null) {
                    VideoEditInfo videoEditItem = (VideoEditInfo) msg.obj;
                    // Counts delivered frames in the static counter that the scroll-change
                    // listener compares with thumbnailCount.
                    frameCount += 1;
                    Logger.debug(TAG, "VideoEditInfo ----:" + videoEditItem.toString() + " CurFrameCount:" + frameCount);
                    activity.thumbnailAdapter.addMediaItem(videoEditItem);
                }
            }
        }
    }

    /**
     * Offset in ms added to range bar values to make them absolute; it starts at 0.
     */
    private long scrollOffsetMs = 0;

    /**
     * Turns range bar values into absolute positions and moves playback along with the dragged
     * thumb.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener seekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long leftProgress, long rightProgress
                , int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {

            Log.d(TAG, "SeekBar-----minValue----->>>>>>" + leftProgress);
            Log.d(TAG, "SeekBar-----maxValue----->>>>>>" + rightProgress);

            leftPosition = scrollOffsetMs + leftProgress;
            rightPosition = scrollOffsetMs + rightProgress;

            Log.d(TAG, "SeekBar-----leftProgress----->>>>>>" + leftPosition);
            Log.d(TAG, "SeekBar-----rightProgress----->>>>>>" + rightPosition);

            switch (action) {
                // Pressing a thumb pauses playback before any drag seeks.
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "SeekBar-----ACTION_DOWN---->>>>>>");
                    dragging = false;
                    pausePlayback();
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "SeekBar-----ACTION_UP--leftProgress--->>>>>>" + leftPosition);
                    dragging = false;
                    // On release, playback returns to the start of the range.
                    videoView.seekTo((((int) leftPosition)));
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "SeekBar-----ACTION_MOVE---->>>>>>");
                    dragging = true;
                    // While dragging, seeks to the pressed thumb: leftPosition for MIN,
                    // rightPosition otherwise, so the frame at that edge is shown. This relies on
                    // mediaPlayer having been set in onPrepared.
                    mediaPlayer.seekTo((pressedThumb == RangeSeekBar.Thumb.MIN) ? (((int) leftPosition)) : (((int) rightPosition)));
                    break;
            }
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.d(TAG, "RV-------newState:>>>>>" + newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                dragging = false;
            } else {
                dragging = true;
                if (scrolling) {
                    pausePlayback();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            dragging = false;
            int currScrollX = computeScrollX();
            //滑动过程中，要实时更新缩略图起始地址和终止地址
            if (Math.abs(lastScrollX - currScrollX) < touchSlop) {
                scrolling = false;
                return;
            } else {
                scrolling = true;
                Log.d(TAG, "RV-------scrollX:>>>>>" + currScrollX);
                //滑动过程中更新左右的进度，左右进度的精确度必须在毫秒
                if (currScrollX == -(DisplayUtils.getScreenWidth(VideoEditActivity.this) / 2)) {
                    scrollOffsetMs = 0;
                } else {
                    pausePlayback();
                    dragging = true;
                    int pos = currScrollX + 0;
                    scrollOffsetMs = (long) (msPerPixel * pos);
                    Log.d(TAG, "RV-------scrollPos:>>>>>" + scrollOffsetMs);
                    leftPosition = rangeSeekBar.getSelectedMinValue() + scrollOffsetMs;
                    rightPosition = rangeSeekBar.getSelectedMaxValue() + scrollOffsetMs;
                    Log.d(TAG, "RV-------leftProgress:>>>>>" + leftPosition);
                    Log.d(TAG, "RV-------rightProgress:>>>>>" + rightPosition);

                    cutButton.setImageResource(R.drawable.video_cut_white);
                    cutButton.setEnabled(true);
                    videoView.seekTo((((int) leftPosition)));
                }
                lastScrollX = currScrollX;
            }
        }
    };

    /**
     * Points the player at path, wires the prepare, completion and error listeners and starts
     * playing. For a missing file it only shows a toast and returns, so the player keeps whatever
     * it had loaded before.
     */
    private void loadVideo(String path) {
        if (!(new File(path)).exists()) {
            ResourceHelper.showShortToastRes(R.string.file_not_exist);
            return;
        }

        Logger.trace();
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            //当播放资源已经加载好，准备就绪时
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;//取得VideoView的MediaPlayer对象
                //设置进度条的最大进度为视频流的最大播放时长
                playProgress.setMax(mp.getDuration());
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (mediaPlayer != null) {
                        // On completion the bar is pinned at full, the play icon is restored and
                        // the progress loop is stopped.
                        playProgress.setProgress(mediaPlayer.getDuration());
                    }
                } catch (Exception e) {
                }
                playButton.setImageResource(R.drawable.flash_back_play);
                progressHandler.removeMessages(5);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ResourceHelper.showCenteredToastRes(R.string.tip_media_play_failed);
                // Returning true marks the error as handled, so MediaPlayer doesn't follow it with
                // a completion callback.
                return true;
            }
        });
        // Sets the volume to 0.8 on both channels.
        setVolume(0.8f, videoView);
        startPlayback();
    }

    /**
     * Sets the volume of the VideoView's internal MediaPlayer via reflection.
     **/
    public void setVolume(float left, Object videoView) {
        try {
            // Reads VideoView's private mMediaPlayer field. Any failure, such as a missing field
            // or a null player, is swallowed and leaves the volume unchanged.
            Class<?> mVideoView = Class.forName("android.widget.VideoView");
            Field mMediaPlayer = mVideoView.getDeclaredField("mMediaPlayer");
            mMediaPlayer.setAccessible(true);
            MediaPlayer mPlayer = (MediaPlayer) mMediaPlayer.get(videoView);
            mPlayer.setVolume(left, left);
        } catch (Exception e) {
        }
    }


    /**
     * Schedules the first progress tick 500 ms ahead and then starts playback; each tick
     * reschedules the next one.
     */
    private void startPlayback() {
        progressHandler.sendEmptyMessageDelayed(5, 500);
        videoView.start();
        playButton.setImageResource(R.drawable.flash_back_pause);
    }

    private void pausePlayback() {
        if (videoView.canPause()) {
            videoView.pause();
        }
        playButton.setImageResource(R.drawable.flash_back_play);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Save copies nothing: it asks the media scanner to index the current file where it
            // already is.
            case R.id.text_save:
                ResourceHelper.showShortToast(getText(R.string.ve_save));
                CydedexApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));
                break;
            case R.id.item_play:
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    //恢复自动播放
                    startPlayback();
                }
                break;
            case R.id.iv_filter:
            case R.id.ll_filter:
                // Each dialog gets the current path, and its result comes back through this
                // activity's listener methods.
                filterFragment = FilterDialog.newInstance(videoPath);
                filterFragment.setOnFilterSelectedListener(this);
                filterFragment.show(getSupportFragmentManager(), FilterDialog.class.getName());
                break;
            case R.id.iv_text:
            case R.id.ll_text:
                textFragment = TextEditDialogFragment.newInstance(videoPath);
                textFragment.setListener(this);
                textFragment.show(getSupportFragmentManager(), TextEditDialogFragment.class.getName());
                break;
            case R.id.iv_music:
            case R.id.ll_music:
                // Playback is paused before the music dialog opens.
                pausePlayback();
                musicFragment = AddMusicDialog.newInstance(videoPath);
                musicFragment.setOnMusicSelectedListener(this);
                musicFragment.show(getSupportFragmentManager(), AddMusicDialog.class.getName());
                break;
            case R.id.iv_stickers:
            case R.id.ll_sticker: {
                Intent intent = new Intent(VideoEditActivity.this, AddStickerActivity.class);
                // Request code 200 is matched in onActivityResult.
                startActivityForResult(intent, 200);
            }
            break;
            case R.id.tv_undo:
                // Undo moves the current path to redoStack and reloads the path now on top. Its
                // button is disabled once only the original remains.
                if (undoStack.size() >= 1) {
                    redoStack.push(undoStack.pop());
                    if (redoStack.size() > 0) {
                        redoButton.setEnabled(true);
                    }
                    videoPath = undoStack.peek();
                    loadVideo(videoPath);
                    if (undoStack.size() == 1) {
                        undoButton.setEnabled(false);
                    }
                }
                break;
            case R.id.tv_redo:
                // Redo moves the latest undone path back onto undoStack as the current file and
                // re-enables undo.
                if (redoStack.size() > 0) {
                    videoPath = redoStack.peek();
                    redoStack.pop();
                    undoStack.push(videoPath);
                    undoButton.setEnabled(true);
                    loadVideo(videoPath);
                    if (redoStack.size() == 0) {
                        redoButton.setEnabled(false);
                    }
                }
                break;
            case R.id.tv_delete: {
                // Deleting needs the range bar, which only the cut button makes visible.
                if (rangeSeekBar.getVisibility() == View.VISIBLE) {
                    Logger.debug(TAG, "duration:" + videoDuration + "  leftProgress:" + leftPosition + " rightProgress:" + rightPosition);
                    //视频秒数取整
                    int leng = (int) videoDuration / 1000;
                    //校验起始位置
                    if ((rightPosition <= videoDuration) && (leftPosition >= (0 - 20L))) {
                        // Positions are truncated to whole seconds: left 2500 ms gives 2 and right
                        // 7900 ms gives 7, so with leng 11 the part from 2 s to 7 s is removed.
                        int leftpos = (leftPosition < 0) ? 0 : ((int) leftPosition / 1000);
                        int rightpos = (int) rightPosition / 1000;
                        Logger.debug(TAG, "leng:" + leng + "  leftpos:" + leftpos + " rightpos:" + rightpos);
                        cutVideo(videoPath, leftpos, rightpos, leng);
                    } else {
                        ResourceHelper.showShortToast("please choose the right position");
                    }
                } else {
                    ResourceHelper.showShortToast("click clip button to select the region you want to delete");
                }
            }
            break;
            case R.id.iv_cut:
                // Marks a cut by adding a 5 px gray line at the current scroll offset over the
                // range area and recording the matching time in ms, for example 1350 px × 3.70 ≈
                // 5000 ms.
                LinearLayout line = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(5, seekBarContainer.getHeight());
                params.leftMargin = scrollX;
                cutPoints.add((int) (scrollX * msPerPixel));
                line.setLayoutParams(params);
                line.setBackgroundColor(Color.GRAY);
                seekBarContainer.addView(line);
                // rangeSeekBar exists only after setupThumbnails has run.
                if (rangeSeekBar != null) {
                    rangeSeekBar.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Receives an overlay file path and the tap position in view pixels, then burns that file into
     * the current video.
     */
    @Override
    public void onTextAdded(String path, int x, int y) {
        addTextOverlay(path, x, y);
    }


    private void addTextOverlay(String path, int x, int y) {
        loadingDialog =  DialogUtils.showLoadingDialog(mContext);
        overlayImage(videoPath, path, x, y);
    }

    /**
     * Builds a name from a 14-digit local timestamp followed by the epoch milliseconds, so calls
     * made in different milliseconds get different names.
     */
    private String buildTimestampName() {
        Calendar cal = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String fileName = formatter.format(cal.getTime());
        fileName += System.currentTimeMillis();
        return fileName;
    }

    /**
     * Shared success path: close the dialog, adopt the new file, play it and record it in the
     * history.
     */
    private void onVideoProcessed(String videoPath) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        this.videoPath = videoPath;
        loadVideo(this.videoPath);
        undoStack.push(this.videoPath);
        // A size above 1 means a processed file sits on top of the original, so undo becomes
        // possible.
        if (undoStack.size() > 1) {
            undoButton.setEnabled(true);
        }
    }


    /**
     * Runs one FFmpeg command and, on success, adopts outputPath as the current video. Cancel and
     * error close the loading dialog and show a toast.
     */
    private void runFFmpeg(RxFFmpegCommandList cmdList,String outputPath){
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdList.build()).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                Logger.print("-------onFinish------");
                onVideoProcessed(outputPath);
            }
            @Override
            public void onProgress(int progress, long progressTime) {
                Logger.print("-------onProgress:" + progress);
                // The loading dialog title shows the progress percentage.
                if (loadingDialog != null) {
                    loadingDialog.setTitle("waiting...." + progress + "%");
                }
            }

            @Override
            public void onCancel() {
                Logger.print("-------onCancel------");
                onProcessFailed();
            }
            @Override
            public void onError(String message) {
                Logger.print("-------onError------" + message);
                onProcessFailed();
            }
        });
    }

    /**
     * Shared failure path for cancel and error; the current video and the history stay as they
     * were.
     */
    private void onProcessFailed() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        ResourceHelper.showShortToast("processing did not finish");
    }


    /**
     * Classifies a tap in a frame that is the screen width wide and 250 dp high. Within 50 px of
     * the center on both axes gives 4, and the center column above or below gives 5 or 6.
     * Otherwise the quadrants give 0 top-left, 1 bottom-left, 2 top-right and 3 bottom-right. On a
     * 1080×750 frame, (560,100) gives 5 and (900,600) gives 3. A point exactly on the horizontal
     * center line outside the column matches no branch and stays 0.
     */
    private int getOverlayPosition(int x, int y) {
        int pos = 0;
        int mainW = DisplayUtils.getScreenWidth(this);
        int mainH = DisplayUtils.dpToPx(this, 250);


        if ((Math.abs(x - (mainW / 2)) <= 50) && (Math.abs(y - (mainH / 2)) <= 50)) {
            pos = 4;//MainW/2-OverLeyW/2:MainH/2-OverLayH/2
        } else if ((Math.abs(x - (mainW / 2)) <= 50) && ((mainH / 2) - y > 50)) {
            pos = 5;//MainW/2-overW/2:h-overH/2
        } else if ((Math.abs(x - (mainW / 2)) <= 50) && (y - (mainH / 2) > 50)) {
            pos = 6;
        } else if ((x < (mainW / 2)) && (y < (mainH / 2))) {
            pos = 0;
        } else if ((x < (mainW / 2)) && (y > (mainH / 2))) {
            pos = 1;
        } else if ((x > (mainW / 2)) && (y < (mainH / 2))) {
            pos = 2;
        } else if ((x > (mainW / 2)) && (y > (mainH / 2))) {
            pos = 3;
        }
        return pos;
    }

    /**
     * Builds one FFmpeg overlay command that places overlay on in at the tap point (w, h),
     * choosing the pixel arithmetic by region. runFFmpeg then makes the output the current video.
     */
    private void overlayImage(String in, String overlay, int w, int h) {
        int mainW = DisplayUtils.getScreenWidth(this);
        int mainH = DisplayUtils.dpToPx(this, 260);
        int pos = getOverlayPosition(w, h);
        Logger.debug(TAG, "pos:" + pos + "  w:" + w + "  h:" + h + " mainW:" + mainW + " mainH:" + mainH);
        final String timestampName = buildTimestampName();
        String outFile = FileCacheHelper.getDirPath("/funlux/photo/") + timestampName + ".mp4";
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i").append(in).append("-i").append(overlay);
        cmdList.append("-filter_complex");
        switch (pos) {
            case 0:
                // Centers the overlay on the tap point, with both offsets measured from the
                // top-left.
                cmdList.append("overlay=" + w + "-overlay_w/2:" + h + "-overlay_h/2");
                break;
            case 1:
                // Bottom regions measure y from the bottom edge: main_h minus the tap's distance
                // (mainH - h) from the bottom of the reference frame.
                cmdList.append("overlay=" + w + "-overlay_w/2:main_h-" + (mainH - h));
                break;
            case 2:
                // Right regions measure x from the right edge: main_w - overlay_w/2 - (mainW - w).
                cmdList.append("overlay=main_w-overlay_w/2-" + (mainW - w) + ":" + h + "-overlay_h/2");
                break;
            case 3:
                cmdList.append("overlay=main_w-overlay_w/2-" + (mainW - w) + ":main_h-" + (mainH - h));
                break;
            case 4:
                // The center region ignores the tap and centers the overlay in the video.
                cmdList.append("overlay=main_w/2-overlay_w/2:main_h/2-overlay_h/2");
                break;
            case 5:
                cmdList.append("overlay=main_w/2-overlay_w/2:" + h + "-overlay_h/2");
                break;
            case 6:
                cmdList.append("overlay=main_w/2-overlay_w/2:main_h-" + (mainH - h));
                break;
            case 7:
                break;
            case 8:
                break;
            default:
                cmdList.append("overlay=" + w + ":" + h);

        }
        // Audio is copied unchanged while video is re-encoded with the superfast x264 preset,
        // which favors speed.
        cmdList.append("-codec:a").append("copy");
        cmdList.append("-preset").append("superfast");
        cmdList.append(outFile);
        Logger.print("--dir:" + FileCacheHelper.getDirPath("/funlux/photo/"));
        runFFmpeg(cmdList,outFile);
    }

    /**
     * Mixes an audio file with the video's sound. Audio is the first input, so amix duration=first
     * follows its length, and -t then limits the output to videoDuration/1000 seconds, for example
     * 11. A null audio path runs no command.
     */
    private void mixAudio(String in, String audio) {
        final String timestampName = buildTimestampName();

        String outFile = FileCacheHelper.getDirPath("/funlux/photo/") + timestampName + ".mp4";
        if (audio != null) {
            RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
            cmdList.append("-i").append(audio).append("-i").append(in);
            cmdList.append("-filter_complex").append("amix=inputs=2:duration=first:dropout_transition=2");
            cmdList.append("-ss").append("-0").append("-t").append((videoDuration / 1000) + "");
            cmdList.append("-y").append("-preset").append("superfast");
            cmdList.append(outFile);
            runFFmpeg(cmdList,outFile);
        }
    }

    /**
     * Mixes the selected music into the current video.
     *
     * @param path audio file path
     */
    @Override
    public void onMusicSelected(String path) {
        loadingDialog = DialogUtils.showLoadingDialog(mContext);
        mixAudio(videoPath, path);
    }

    /*
    * video filter
    * */
    @Override
    public void onFilterSelected(int filterType) {
        loadingDialog = DialogUtils.showLoadingDialog(mContext);
        // Type 0 shows the original file again without changing videoPath or the history. Types 1
        // to 4 each start a re-encode of the current file.
        switch (filterType) {
            case 0:
                loadVideo(originalPath);
                loadingDialog.cancel();
                break;
            case 1:
                applyGrayscale(videoPath);
                break;
            case 2:
                applySharpen(videoPath);
                break;
            case 3:
                applyContrast(videoPath);
                break;
            case 4:
                applyBlur(videoPath);
                break;
        }
    }

    /**
     * The eq filter with contrast 1 leaves contrast at its neutral value and raises brightness by
     * 0.2.
     */
    public void applyContrast(String in) {
        String outFile = FileCacheHelper.getDirPath("/funlux/photo/") + buildTimestampName() + ".mp4";
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(in);
        cmdList.append("-vf");
        cmdList.append("eq=contrast=1:brightness=0.2");
        cmdList.append(outFile);
        runFFmpeg(cmdList,outFile);
    }

    /**
     * unsharp over a 7×7 luma window with a positive amount of 2.5 sharpens the picture.
     */
    public void applySharpen(String in) {
        String outFile = FileCacheHelper.getDirPath("/funlux/photo/") + buildTimestampName() + ".mp4";
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(in);
        cmdList.append("-vf");
        cmdList.append("unsharp=luma_msize_x=7:luma_msize_y=7:luma_amount=2.5");
        cmdList.append(outFile);
        runFFmpeg(cmdList,outFile);
    }

    /**
     * boxblur blurs luma with radius 5 in one pass; a radius of 0 for chroma and alpha leaves them
     * unblurred.
     */
    public void applyBlur(String in) {
        String outFile = FileCacheHelper.getDirPath("/funlux/photo/") + buildTimestampName() + ".mp4";
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(in);
        cmdList.append("-vf");
        cmdList.append("boxblur=5:1:cr=0:ar=0");
        cmdList.append(outFile);
        runFFmpeg(cmdList,outFile);
    }

    /**
     * Setting U and V to 128, the neutral chroma value, drops the color and keeps brightness.
     */
    public void applyGrayscale(String in) {
        String outFile = FileCacheHelper.getDirPath("/funlux/photo/") + buildTimestampName() + ".mp4";
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(in);
        cmdList.append("-vf");
        cmdList.append("lutyuv=u=128:v=128");
        cmdList.append(outFile);
        runFFmpeg(cmdList,outFile);
    }

    // Cuts out [leftpos, rightpos]: extracts the part before and after, then concatenates them
    private void cutVideo(final String in, final int leftpos, final int rightpos, final int leng) {

        // The concat list tsFile gets one line for each extracted part; its .txt extension keeps
        // it apart from the .mp4 even if both names match.
        String outFile = FileCacheHelper.getDirPath("/funlux/photo/") + buildTimestampName() + ".mp4";
        String tsFile = FileCacheHelper.getDirPath("/funlux/photo/") + buildTimestampName() + ".txt";
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();

        // Part one runs from 0 for leftpos seconds and is stream-copied.
        cmdList.append("-ss").append("0").append("-t").append(leftpos + "");
        cmdList.append("-accurate_seek");
        cmdList.append("-i");
        cmdList.append(in);
        cmdList.append("-codec").append("copy");
        cmdList.append("-avoid_negative_ts").append("1");
        cmdList.append(outFile);
        // This dialog stays up across all three steps and is closed by onVideoProcessed or
        // onProcessFailed.
        loadingDialog = DialogUtils.showLoadingDialog(mContext);
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdList.build()).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                Logger.print("-------onFinish------1+outputFile:" + outFile);
                // Listed first, so part one comes first in the joined file; part two starts only
                // after this step has finished.
                appendToConcatList(tsFile, outFile);
                String out2 = FileCacheHelper.getDirPath("/funlux/photo/") + buildTimestampName() + ".mp4";
                RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
                // Part two starts at rightpos and runs leng - rightpos + 1 seconds, so with
                // rightpos 7 and leng 11 that is 5 s starting at 7 s.
                cmdList.append("-ss").append(rightpos + "");
                cmdList.append("-t").append((leng - rightpos + 1) + "");
                cmdList.append("-accurate_seek");
                cmdList.append("-i");
                cmdList.append(in);
                cmdList.append("-codec").append("copy");
                cmdList.append("-avoid_negative_ts").append("1");
                cmdList.append(out2);
                RxFFmpegInvoke.getInstance().runCommandRxJava(cmdList.build()).subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        Logger.print("-------onFinish------2,outputFile2:" + out2);
                        // Listed second, after part one. Thumbnail indices are seconds, one per
                        // second, so the removeRange below gets the same second bounds as the cut.
                        appendToConcatList(tsFile, out2);
                        // The thumbnail strip is updated once both parts have been extracted.
                        thumbnailAdapter.removeRange(leftpos, rightpos);
                        String out3 = FileCacheHelper.getDirPath("/funlux/photo/") + buildTimestampName() + ".mp4";
                        Logger.print("-------onFinish------3,outputFile3:" + out3);
                        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();

                        // The concat demuxer joins the listed files without re-encoding, and -safe
                        // 0 lets it accept the absolute paths written into the list. Only this
                        // last step goes through runFFmpeg, so only out3 enters the history.
                        cmdList.append("-f").append("concat");
                        cmdList.append("-safe").append("0");
                        cmdList.append("-i").append(tsFile);
                        cmdList.append("-c").append("copy");
                        cmdList.append(out3);
                        runFFmpeg(cmdList,out3);
                    }
                    @Override
                    public void onProgress(int progress, long progressTime) {
                        Logger.print("-------onProgress:" + progress);
                        if (loadingDialog != null) {
                            loadingDialog.setTitle("waiting...." + progress + "%");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Logger.print("-------onCancel------");
                        onProcessFailed();
                    }

                    @Override
                    public void onError(String message) {
                        Logger.print("-------onError------" + message);
                        onProcessFailed();
                    }
                });
            }
            @Override
            public void onProgress(int progress, long progressTime) {
                Logger.print("-------onProgress:" + progress);
                if (loadingDialog != null) {
                    loadingDialog.setTitle("waiting...." + progress + "%");
                }
            }

            @Override
            public void onCancel() {
                Logger.print("-------onCancel------");
                onProcessFailed();
            }
            @Override
            public void onError(String message) {
                Logger.print("-------onError------" + message);
                onProcessFailed();
            }
        });
    }

    /**
     * Appends one concat line, file '<path>' ending in CRLF, and creates the list on first use.
     * Write errors are printed and not rethrown, so after a failure the list lacks that entry.
     */
    public void appendToConcatList(String concatFile, String outFile) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(concatFile, true)));

            String aLine = "file '" + outFile + "'";
            bw.write(aLine + "\r\n");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the chosen sticker to a PNG and overlays it at (x, y); if the PNG can't be written,
     * no command runs.
     */
    private void addStickerAt(int pos, int x, int y) {
        loadingDialog =  DialogUtils.showLoadingDialog(mContext);
        String path = saveStickerImage(pos);
        if (path != null) {
            overlayImage(videoPath, path, x, y);
        }
    }

    /**
     * Caches the sticker as a PNG named after stickerNames[pos]. An existing file is reused
     * without being rewritten, and a write failure returns null. pos must be a valid index for
     * both stickerResIds and stickerNames.
     */
    private String saveStickerImage(int pos) {
        Drawable drawable = getResources().getDrawable(AddStickerActivity.stickerResIds[pos]);
        // The cast assumes the resource loads as a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        String imgName = stickerNames[pos] + ".png";
        String stickerPath = FileCacheHelper.getDirPath("/funlux/photo/") + File.separator + imgName;
        File file = new File(stickerPath);
        if (!file.exists()) {
            try {
                OutputStream stream = new FileOutputStream(stickerPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            } catch (Exception e) {
                Logger.debug("TAG", e.toString());
                stickerPath = null;
            }
        }
        return stickerPath;
    }

    /**
     * Pixel offset of the list: the first visible position times its width, minus its left edge.
     * Position 3, width 270 and left -100 give 910. This assumes all items have the same width.
     */
    private int computeScrollX() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) thumbnailList.getLayoutManager();
        View firstVisView = null;
        final int firstVisiPos = layoutManager.findFirstVisibleItemPosition();
        Logger.debug(TAG, "get position:" + firstVisiPos);
        firstVisView = layoutManager.findViewByPosition(firstVisiPos);
        final int piex = firstVisView.getLeft();
        final int width = firstVisView.getWidth();
        return firstVisiPos * width - piex;
    }

    /**
     * Uses the external cache when storage is mounted and the internal cache otherwise, and
     * creates small_video/thumb under it; setupThumbnails passes the result to ThumbnailThread.
     */
    public static String getOutputDir(Context context) {
        File cacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        File file = new File(cacheDir.getAbsolutePath() + File.separator + "small_video" + File.separator + "thumb");
        if (file == null) {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "videoeditor" + File.separator + "picture");
        }

        if (!file.exists()) {
            if (file.mkdirs()) {

            }
        }
        return file.getAbsolutePath();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "requestCode:" + requestCode + "  resultCode:" + resultCode);
        // Any result code is accepted as long as data is present; missing extras default to 0.
        if ((requestCode == 200) && (null != data)) {
            int pos = data.getIntExtra("external_sticker_pos", 0);
            int w = data.getIntExtra("external_sticker_w", 0);
            int h = data.getIntExtra("external_sticker_h", 0);
            Logger.debug(TAG, "pos:" + pos + "  w:" + w + " h:" + h);
            addStickerAt(pos, w, h);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the static frame counter so the next editor instance counts from 0.
        frameCount = 0;
    }


}

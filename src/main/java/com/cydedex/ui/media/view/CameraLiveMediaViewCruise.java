/*
 * Drives the button strip shown with a live camera stream and sends its taps to the player, the
 * hosting PlayerFragment and a PlayerMessageListener. The constructor picks one of two layouts
 * from a styled attribute. onPlaybackSetup stores the controller, player and callback that nearly
 * every other method reads, so it has to run before buttons are used. Player callbacks
 * (onStatusUpdate, onComplete, onStatusCode, onMessage) then enable, select or restyle buttons
 * through the bitmask helpers setItemsEnable, setItemsSelected and setItemsVisibility. Talk and
 * recording each take several steps: a tap asks the player to start, and a later onComplete starts
 * the microphone or attaches a thumbnail, with the talking flag and pendingRecord carrying the
 * state between calls.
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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.draralia.ClientCore;
import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.ServerConfig;
import com.cydedex.audio.AudioFrame;
import com.cydedex.audio.AudioRecorder;
import com.cydedex.common.IconSets;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.manager.DaoCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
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
 * Live-view control strip. The pager layout builds its buttons in code and spreads them over up to
 * three pages. The landscape layout takes fewer buttons from XML. onPlaybackSetup decides which buttons
 * appear.
 */
public class CameraLiveMediaViewCruise extends LinearLayout implements View.OnClickListener, PlayerStatusListener {
    
    /**
     * Context from the constructor, used for inflation, permissions, resources and broadcasts.
     * takeSnapshot and startRecord cast it to Activity, so on those paths the view needs an
     * Activity context or the cast throws.
     */
    private Context context;
    /**
     * Set by onPlaybackSetup and replaced by onPlayerChanged. Many handlers use it without a null
     * check, so they depend on onPlaybackSetup having run first.
     */
    private DevicePlayer player;
    /**
     * Receives button events through onEvent(int) and status text or results through
     * onMessage(int, Message). It is assigned only in onPlaybackSetup.
     */
    private PlayerMessageListener playerCallback;
    
    // 录像
    private ImageView recordIcon;
    /**
     * Recording in progress. startRecord creates it, onComplete(13) attaches its thumbnail bitmap,
     * and stopRecording saves it when a thumbnail exists and then clears it.
     */
    private PlayerFragment.MediaRecord pendingRecord;

    // 全屏相关
    private View landscapeContainer;
    private ImageView exitFullscreenIcon;
    private ImageView multiToSingleIcon;
    
    // 抓拍
    private ImageView snapshotIcon;
    
    // 对讲
    private AnimateImage talkIcon;
    
    // 回放
    private ImageView playbackIcon;

    // 声音
    private ImageView soundIcon;
    /**
     * Cleared while the device reports privacy on. In onClick it gates the cruise, motion,
     * favourite, manage, reset, alarm and pet containers. The privacy container is not gated, so
     * it stays clickable in that state.
     */
    boolean controlsEnabled = true;

    private ImageView backlightIcon;
    /**
     * Created lazily by showBackLightPopup and set back to null by dismissBackLightPopup, so each
     * new show builds a popup with a freshly read anchor height.
     */
    private BackLightSetPopupWnd backLightPopup;
    
    // Controls for pager page 1
    private LinearLayout liveControlsPage;
    /**
     * Each button has three layers: an outer wrapper that carries the layout weight and is added
     * to a page, an inner container that holds the round background and selection state, and the
     * icon. Visibility changes target the outer wrapper; background changes target the inner one.
     */
    private LinearLayout recordContainerOut;
    private LinearLayout recordContainer;
    private LinearLayout snapshotContainerOut;
    private LinearLayout snapshotContainer;
    private LinearLayout talkContainerOut;
    private LinearLayout talkContainer;
    private LinearLayout playbackContainerOut;
    private LinearLayout playbackContainer;
    private LinearLayout soundContainerOut;
    private LinearLayout soundContainer;

    private LinearLayout backlightContainerOut;
    private LinearLayout backlightContainer;

    // Cruise function containers and icons for pager page 2
    private LinearLayout ownerControlsPage;
    private LinearLayout cruiseContainerOut;
    private LinearLayout cruiseContainer;
    private ImageView cruiseIcon;
    private LinearLayout motionContainerOut;
    private LinearLayout motionContainer;
    private ImageView motionIcon;
    private LinearLayout privacyContainerOut;
    private LinearLayout privacyContainer;
    private ImageView privacyIcon;
    private LinearLayout favouriteContainerOut;
    private LinearLayout favouriteContainer;
    private ImageView favouriteIcon;
    private LinearLayout manageContainerOut;
    private LinearLayout manageContainer;
    private ImageView manageIcon;
    /**
     * Hosting fragment. It supplies device capabilities, the last talk-tap time, snapshots,
     * backlight state and orientation control.
     */
    private PlayerFragment controller;
    private LinearLayout resetContainerOut;
    private LinearLayout resetContainer;
    private ImageView resetIcon;
    private LinearLayout alarmContainerOut;
    private LinearLayout alarmContainer;
    private ImageView alarmIcon;
    private LinearLayout petContainerOut;
    private LinearLayout petContainer;
    private ImageView petIcon;
    private final String logTag = "CameraLiveMediaView";

    /**
     * The pager and page indicators exist only in the pager layout and stay null in the landscape
     * layout.
     */
    private ViewPager viewPager;
    private View indicatorContainer;
    private ImageView indicator0;
    private ImageView indicator1;
    private ImageView indicator2;
    /**
     * The list object is shared with MediaPagerAdapter, which reads its size on every getCount
     * call.
     */
    private ArrayList<View> pages;
    /**
     * Third pager page, holding reset, alarm and pet. It is added to the pager only for owned
     * devices with the privacy button available.
     */
    private LinearLayout extraControlsPage;

    /**
     * Set by beginTalk once permission is held and cleared first thing in endTalk. onComplete(8)
     * reads it to decide whether to start the microphone, and the hide handler reads it to keep
     * the controls on screen.
     */
    private boolean talking = false;

    /**
     * Set by onStatusCode(2) when the player's talk state is not yet 3. resumePendingTalk consumes
     * it when STATUS_DO_PLAYING arrives.
     */
    private boolean pendingResume = false;

    private final LinkedBlockingDeque<AudioFrame> talkQueue = new LinkedBlockingDeque<>();
    /**
     * Microphone recorder. Its data listener forwards each captured buffer to player.sendTalkData.
     * startTalkback creates it, setTalkMode starts and stops it, and endTalk releases it and drops
     * the reference.
     */
    private AudioRecorder talkBackSession;
    /**
     * True selects the pager layout built in code, false the XML landscape layout. The styled
     * attribute at index 1 overrides the default.
     */
    private boolean cruiseLayout = true;
    /**
     * Read from styled attribute index 0. In the landscape layout it decides whether hiding
     * affects only landscapeContainer or this whole view.
     */
    private boolean fullscreenMode = false;

    /**
     * Delegates to the three-argument constructor with null attributes and style 0, so the
     * defaults of cruiseLayout and fullscreenMode apply.
     */
    public CameraLiveMediaViewCruise(Context context) {
        this(context, null);
    }
    
    private void showBackLightPopup() {
        // Anchor height defaults to the x72 dimension. It is replaced by the video height under
        // LivePlayFragment or by the channel offset under MultiChannelLiveFragment. It is read
        // only when the popup is built, which is why dismissing nulls the popup.
        if (backLightPopup == null) {
            int popupAnchorHeight = context.getResources().getDimensionPixelOffset(R.dimen.x72);
            if (controller instanceof LivePlayFragment) {
                 popupAnchorHeight = ((LivePlayFragment) controller).getVideoHeight();
            } else if (controller instanceof MultiChannelLiveFragment) {
                 popupAnchorHeight = ((MultiChannelLiveFragment) controller).getChannelOffset();
            }
            backLightPopup = new BackLightSetPopupWnd(context, this, popupAnchorHeight);
        }

        // The slider range is 1 to 255 and starts at the controller's cached backlight. Each
        // change goes straight to setBackLight, which writes to the device remotely and updates
        // the cache only on success.
        backLightPopup.setMinValue(1);
        backLightPopup.setMaxValue(255);
        backLightPopup.setValue(this.controller.getBacklight());
        backLightPopup.setOnValueChangedListener(new BackLightSetPopupWnd.OnValueChangedListener() {
            @Override
            public void onValueChanged(final int value) {
                setBackLight(value);
            }
        });
        backLightPopup.show();
    }

    /**
     * Runs from onComplete(8) after the player confirms the talk channel opened, and only if
     * talking is still true. It posts the talking hint, starts the animated talk icon, and
     * replaces any earlier recorder so only one microphone session is held.
     */
    private void startTalkback() {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = getResources().getString(R.string.txt_talkback_talking);
        playerCallback.onMessage(2097152, msg);

        talkIcon.setImageResources(IconSets.ICON_SET_D);
        talkIcon.startAnimation(280, true);

        if (talkBackSession != null) {
            talkBackSession.release();
        }
        
        // The listener reads the player field at call time, so after onPlayerChanged the captured
        // audio goes to the new player.
        talkBackSession = new AudioRecorder(new AudioRecorder.RecordDataListener() {
            @Override
            public void onRecordData(byte[] data, int length) {
                player.sendTalkData(data, length);
            }
        });
        // The new recorder has to be assigned before this call, because setTalkMode starts the
        // microphone only when talkBackSession is non-null.
        setTalkMode(true);
    }

    /**
     * First step of talking. Without permission flag 16 it only asks the fragment for permission
     * and leaves every state untouched, and no retry follows here. With permission it asks the
     * player to open talk, sets talking, posts the initiating hint and selects the talk button
     * (2048 is bit 0x800). The microphone starts later, in onComplete(8).
     */
    private void beginTalk() {
        if (player == null) return;
        if (!PermissionUtils.hasPermissions(context, 16)) {
            PermissionUtils.requestFragmentPermissionsForFlags(controller, 16, 0);
        } else {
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
     * Its result is used as the enable flag for bit 0x100000, which setItemsEnable applies to the
     * playback icon. It is true when the controller reports either playback capability or the
     * device type is 30 or 14, and only while CallingController's call state is 0.
     */
    private boolean isTalkAvailable() {
        return (controller.canPlayback() || controller.canPlaybackControl()
                || controller.deviceItem.type() == 30
                || controller.deviceItem.type() == 14)
                && CallingController.getInstance().getCallState() == 0;
    }

    /**
     * Ends talk at every level and can run when no talk is active. The flag is cleared first, so a
     * late onComplete(8) will not start the microphone. The hint text depends on isSupportExtend27
     * (click or hold mode). setTalkMode(false) stops the recorder before it is released, and
     * player.stopTalk is called in every case.
     */
    private void endTalk() {
        talking = false;

        setItemsSelected(2048, false);

        Message msg = new Message();
        msg.what = 10;
        msg.obj = getResources().getString(controller.isSupportExtend27() ? R.string.txt_talkback_click_talk : R.string.txt_talkback_hold_talk);
        playerCallback.onMessage(2097152, msg);

        if (talkIcon != null && talkIcon.isRunning()) {
            talkIcon.stopAnimation(true);
        }
        talkIcon.setImageResource(R.drawable.talk_icon_normal_new);
        setTalkMode(false);

        if (talkBackSession != null) {
            talkBackSession.release();
        }

        player.stopTalk();
        talkBackSession = null;
    }

    /**
     * Starts the talk deferred by onStatusCode(2). The flag is cleared afterwards, so each
     * deferral resumes at most once.
     */
    protected void resumePendingTalk() {
        if (pendingResume) {
            toggleTalk();
            pendingResume = false;
        }
    }

    protected void toggleTalk() {
        // onClick compares this timestamp with the next talk tap and drops taps less than 500 ms
        // apart.
        controller.lastTime = System.currentTimeMillis();

        if (talking) {
            endTalk();
        } else {
            beginTalk();
        }
    }

    public CameraLiveMediaViewCruise(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Delay before message 2 hides the controls. For example, showing them at t=0 hides them at
     * t=2500 ms unless a newer show removes and reschedules the message.
     */
    private final int hideDelayMs = 2500;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the view. It handles
     * only message 2, and does nothing while talking so the talk button stays reachable.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // 2: 隐藏横屏控制区
            if (message.what == 2) {
                Logger.i("MSG_HIDE_LAND_MEDIA");
                if (!talking) {
                    if (fullscreenMode) {
                        landscapeContainer.setVisibility(View.GONE);
                    } else {
                        setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Reads two booleans from the CameraLivemediaView styleable (index 0 fullscreen, index 1 pager
     * layout) and recycles the TypedArray before inflating the layout they select.
     */
    public CameraLiveMediaViewCruise(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraLivemediaView);
        cruiseLayout = a.getBoolean(1, cruiseLayout);
        fullscreenMode = a.getBoolean(0, fullscreenMode);
        a.recycle();
        
        if (cruiseLayout) {
            inflate(context, R.layout.media_view_camera_live_media_curise, this);

            viewPager = (ViewPager) findViewById(R.id.view_pager);
            indicatorContainer =  findViewById(R.id.indicator_container);
            indicator0 = (ImageView) findViewById(R.id.indicator_0);
            indicator1 = (ImageView) findViewById(R.id.indicator_1);
            indicator2 = (ImageView) findViewById(R.id.indicator_2);

            // The first page's weight sum 5.28 matches its five buttons: record, snapshot, sound
            // and playback at weight 1 plus talk at 1.28, that is 1+1+1.28+1+1 = 5.28.
            liveControlsPage = new LinearLayout(context);
            liveControlsPage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            liveControlsPage.setOrientation(HORIZONTAL);
            liveControlsPage.setGravity(Gravity.CENTER_VERTICAL);
            liveControlsPage.setWeightSum(5.28f);
            liveControlsPage.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            // Weight sum 5.0 gives five equal slots of weight 1 for the owner page.
            ownerControlsPage = new LinearLayout(context);
            ownerControlsPage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ownerControlsPage.setOrientation(HORIZONTAL);
            ownerControlsPage.setGravity(Gravity.CENTER_VERTICAL);
            ownerControlsPage.setWeightSum(5.0f);
            ownerControlsPage.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            // The third page uses the same five-slot weight sum of 5.0.
            extraControlsPage = new LinearLayout(context);
            extraControlsPage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            extraControlsPage.setOrientation(HORIZONTAL);
            extraControlsPage.setGravity(Gravity.CENTER_VERTICAL);
            extraControlsPage.setWeightSum(5.0f);
            extraControlsPage.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            // buildControls must run before onPlaybackSetup, because it adds the containers it creates to
            // the pages.
            buildControls();

            pages = new ArrayList<>();
            // The adapter keeps this list object itself. onPlaybackSetup fills it later and then notifies.
            viewPager.setAdapter(new MediaPagerAdapter(pages));
        } else {
            // The landscape XML supplies only record, talk, snapshot and the two fullscreen icons.
            // Fields for sound, playback, backlight and the cruise buttons stay null in this
            // layout, which is why the item helpers check icons for null.
            inflate(context, R.layout.media_view_camera_live_media_land, this);
            landscapeContainer = findViewById(R.id.rl_container);
            recordIcon = (ImageView) findViewById(R.id.item_record);
            talkIcon = (AnimateImage) findViewById(R.id.item_talk);
            snapshotIcon = (ImageView) findViewById(R.id.item_snapshot);
            multiToSingleIcon = (ImageView) findViewById(R.id.iv_multi_to_single);
            exitFullscreenIcon = (ImageView) findViewById(R.id.iv_exit_fullscreen);

            recordContainerOut = (LinearLayout) findViewById(R.id.ll_record_out);
            recordContainer = (LinearLayout) findViewById(R.id.ll_record);
            talkContainerOut = (LinearLayout) findViewById(R.id.ll_talk_out);
            talkContainer = (LinearLayout) findViewById(R.id.ll_talk);
            snapshotContainerOut = (LinearLayout) findViewById(R.id.ll_snapshot_out);
            snapshotContainer = (LinearLayout) findViewById(R.id.ll_snapshot);

            // These icons are the views onClick compares against, so the listener goes on the
            // icons themselves.
            recordIcon.setOnClickListener(this);
            talkIcon.setOnClickListener(this);
            snapshotIcon.setOnClickListener(this);
            multiToSingleIcon.setOnClickListener(this);
            exitFullscreenIcon.setOnClickListener(this);
        }
    }

    /**
     * Last value received in a 0x8000 message. The value 1 shows the motion button as on.
     */
    int indicatorState;
    /**
     * Counts taps on the pet button. Its parity is sent as message.what, and onPageSelected
     * re-sends the page-3 message only while the count is exactly 1.
     */
    int pageClickCount = 0;
    /**
     * Message 0x1000 carries a visibility value in obj.what. The pager layout applies it only for
     * 9:16 devices. The landscape layout on a phone routes it through updateVisibility and
     * schedules an automatic hide when the controls become visible outside fullscreen and not
     * during talk. Message 0x8000 restyles the motion button.
     */
    @Override
    public void onPlayerMessage(int which, Message obj) {
        switch (which) {
            case 0x1000:
                // Any pending hide is cancelled, so each new toggle restarts the 2.5 s countdown
                // instead of letting an older one fire early.
                hideHandler.removeMessages(2);

                if (cruiseLayout) {
                    if (controller.is9x16Device())
                        setVisibility(obj.what);
                } else {
                    if (!ResourceHelper.isTablet()) {
                        updateVisibility(obj.what);

                        // 在全屏模式下，不自动隐藏media区域
                        if (!fullscreenMode && obj.what == View.VISIBLE && !talking)
                            hideHandler.sendEmptyMessageDelayed(2, hideDelayMs);
                    }
                }

                break;
            case 0x8000:
                indicatorState = obj.what;
                motionContainer.setBackgroundResource(indicatorState == 1 ? R.drawable.shape_imagview_round_bg_cruise_on : R.drawable.shape_imagview_round_bg_new_media);
                motionIcon.setImageResource(indicatorState == 1 ? R.drawable.play_lowpower_detect_on : R.drawable.play_lowpower_detect_off);
                break;
            default:
                break;
        }
    }

    // 设置竖屏时的控制
    private void setScreenState(boolean portrait) {
        // Dropping the pending hide keeps a countdown from the old orientation from hiding
        // controls just shown for the new one.
        hideHandler.removeMessages(2);

        if (cruiseLayout) {
            // Call state 1 hides the pager strip even in portrait. Otherwise the strip shows in
            // portrait only.
            if (CallingController.getInstance().getCallState() == 1) {
                this.setVisibility(View.GONE);
            } else {
                this.setVisibility(portrait ? View.VISIBLE : View.GONE);
            }
        } else {
            // The landscape layout is the opposite: shown in landscape and gone in portrait. The
            // backlight popup is dismissed and nulled, so its next show reads the anchor height
            // again.
            this.setVisibility(portrait ? View.GONE : View.VISIBLE);

            dismissBackLightPopup();
            
            // 横屏时在全屏模式下才显示landscapeContainer
            if (!portrait) {
                if (fullscreenMode) {
                    landscapeContainer.setVisibility(View.VISIBLE);
                } else {
                    // 非全屏模式下，隐藏退出全屏和多画面转单画面按钮
                    if (exitFullscreenIcon != null) {
                        exitFullscreenIcon.setVisibility(View.GONE);
                    }
                    if (multiToSingleIcon != null) {
                        multiToSingleIcon.setVisibility(View.GONE);
                    }
                }
                
                // Only in click-talk mode (isSupportExtend27) do the landscape controls stay up.
                // Otherwise they hide after hideDelayMs.
                if (!controller.isSupportExtend27()) {
                    // 竖屏 -> 进入全屏: 2.5s后自动隐藏功能选择区
                    hideHandler.sendEmptyMessageDelayed(2, hideDelayMs);
                }
            }
        }

        // When the player reports talk state 3 while the talking flag is false, the selected,
        // animated talk icon is restored. The talking flag itself is left unchanged.
        if (player.getTalkState() == 3 && !talking) {
            setItemsSelected(2048, true);
            talkIcon.setImageResources(IconSets.ICON_SET_D);
            talkIcon.startAnimation(280, true);
        }
    }

    // 横屏时更新控制区的显示
    private void updateVisibility(int visibilityStatus) {
        // Runs only in the landscape layout on a phone. While talking, the icon animates when the
        // strip is hidden and stops when it is visible; the visibility is read before this call
        // changes it.
        if (!cruiseLayout && !ResourceHelper.isTablet()) {
            if (talking) {
                if (getVisibility() == View.VISIBLE)
                    talkIcon.stopAnimation();
                else
                    talkIcon.startAnimation(280, true);
            } else {
                talkIcon.stopAnimation();
            }

            if (fullscreenMode) {
                // 全屏模式下，切换landscapeContainer的显示，对讲中保持可见
                boolean showContainer = !(landscapeContainer.getVisibility() == View.VISIBLE) || talking;
                landscapeContainer.setVisibility(showContainer ? View.VISIBLE : View.GONE);
                if (showContainer && !controller.isSupportExtend27())
                    hideHandler.sendEmptyMessageDelayed(2, hideDelayMs);
            } else {
                // 非全屏模式下，按原逻辑处理
                setVisibility(visibilityStatus);
            }
        }
    }

    @Override
    public void onScreenConfigChanged(Configuration newConfig) {
        // Any orientation other than portrait, including undefined, is handled as landscape.
        setScreenState(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPlaybackSetup(PlayerFragment controller, DevicePlayer player, PlayerMessageListener callback) {
        // These three references have to be stored before anything else, because the layout code
        // below and all later handlers read them.
        playerCallback = callback;
        this.controller = controller;
        this.player = player;

        if (cruiseLayout) {
            DeviceItem device = controller.getCurrentDevice();

            // The privacy button is hidden only when the feature list contains "no-privacy-btn". A
            // null or empty list keeps it available.
            String feature_list = device.feature_list;
            boolean privacyAvailable;
            if (TextUtils.isEmpty(feature_list)) {
                privacyAvailable = true;
            } else if (feature_list.contains("no-privacy-btn")) {
                privacyAvailable = false;
            } else {
                privacyAvailable = true;
            }

            // && binds tighter than ||, so this reads (type 6 and not wide) or ((type 3 or 8) and
            // not doorbell-wide). In those cases the first two pages turn transparent, while the
            // third page keeps its smoke-white background.
            if (device.type() == 6 && (!device.isWideScreen()) ||
                    (device.type() == 3 || device.type() == 8) && !device.isDoorbellWideScreen()) {
                liveControlsPage.setBackgroundColor(getResources().getColor(R.color.transparent));
                ownerControlsPage.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // Record, snapshot, talk and sound go on the first page every time. Playback joins
            // them only when isPlayBlack is false.
            liveControlsPage.addView(recordContainerOut);
            liveControlsPage.addView(snapshotContainerOut);
            liveControlsPage.addView(talkContainerOut);
            liveControlsPage.addView(soundContainerOut);
            boolean isPlayBlack = this.controller.getCurrentDevice().isPlayBlack();

            if (!isPlayBlack) {
                liveControlsPage.addView(playbackContainerOut);
            }

            // Backlight shows when extension 9 is valid (treated as valid by default) and the
            // device is owned. When playback is absent it takes the freed fifth slot on page one;
            // otherwise it goes to the owner page.
            boolean showBacklight = this.controller.getCurrentDevice().isExtendValid(9, true) && this.controller.getCurrentDevice().isOwned();
            if (showBacklight) {
                if (isPlayBlack) {
                    liveControlsPage.addView(backlightContainerOut);
                } else {
                    ownerControlsPage.addView(backlightContainerOut);
                }
            }

            // Owned type-37 devices get the cruise set on page two. With privacy the page holds
            // cruise, motion, privacy, favourite and manage (5 slots), and reset moves to page
            // three. Without privacy, reset fills the fifth slot instead, and indicator2 is hidden
            // because no third page is added.
            if (device.type() == 37 && device.isOwned()) {
                ownerControlsPage.addView(cruiseContainerOut);
                ownerControlsPage.addView(motionContainerOut);
                if (privacyAvailable) {
                    ownerControlsPage.addView(privacyContainerOut);
                }
                ownerControlsPage.addView(favouriteContainerOut);
                ownerControlsPage.addView(manageContainerOut);

                if (privacyAvailable) {
                    indicator2.setVisibility(VISIBLE);
                    extraControlsPage.addView(resetContainerOut);
                } else {
                    indicator2.setVisibility(GONE);
                    ownerControlsPage.addView(resetContainerOut);
                }
            }

            // Alarm and pet go on page three. That page reaches the pager only for owned devices
            // with privacy available, so in other cases these buttons are built but never shown.
            if (hasAlarmButton()) {
                    extraControlsPage.addView(alarmContainerOut);
            }

            if (hasPetButton()){
                extraControlsPage.addView(petContainerOut);
            }

            // A listener is added on every onPlaybackSetup call, and earlier ones are not removed.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    Log.e("aaa", "============  " + position);
                    indicator0.setSelected(0 == position);
                    indicator1.setSelected(1 == position);
                    indicator2.setSelected(2 == position);

                    // With intercom support, pages two and three send arg1 4 and page one sends 0.
                    // These are the same values setItemsEnable sends for a disabled or enabled
                    // talk button.
                    if (CameraLiveMediaViewCruise.this.controller.isSupportIntercom()) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = (1 == position || 2 == position) ? 4 : 0;
                        playerCallback.onMessage(0x200000, message);
                    }

                    // Pages one and two send the -8 message with arg1 10. Page three sends arg1
                    // 20, and only while pageClickCount is exactly 1.
                    if (position != 2) {
                        Message message = new Message();
                        message.arg1 = 10;
                        playerCallback.onMessage(-8, message);
                    } else {
                        Message message = new Message();
                        message.arg1 = 20;
                        if (pageClickCount == 1) {
                            playerCallback.onMessage(-8, message);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The first page is always added. The owner page, and the indicators with it, appear
            // only for owned devices whose owner page received buttons. Device types other than 37
            // without backlight therefore show a single page.
            pages.add(liveControlsPage);
            if (device.isOwned()) {
                if (ownerControlsPage.getChildCount() > 0) {
                    pages.add(ownerControlsPage);
                    indicatorContainer.setVisibility(VISIBLE);
                    indicator0.setSelected(true);
                    indicator1.setSelected(false);
                } else {
                    indicatorContainer.setVisibility(GONE);
                }

                if (device.isOwned() && privacyAvailable) {
                    pages.add(extraControlsPage);
                }
            } else {
                indicatorContainer.setVisibility(GONE);
            }

            viewPager.setPageMargin(0);
            // The adapter was attached in the constructor while the list was empty, so it has to
            // be told the list has filled.
            viewPager.getAdapter().notifyDataSetChanged();
        }

        // Click-talk (isSupportExtend27) toggles talk on each tap. Otherwise the touch listener
        // talks only while the button is held. The other listener is removed so the two modes
        // never both fire.
        if (this.controller.isSupportIntercom()) {
            Message message = new Message();
            message.what = 2;
            if (this.controller.isSupportExtend27()) {
                message.obj = getResources().getString(R.string.txt_talkback_click_talk);
                talkIcon.setOnTouchListener(null);
                talkIcon.setOnClickListener(this);
            } else {
                message.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                talkIcon.setOnClickListener(null);
                talkIcon.setOnTouchListener(talkTouchListener);
            }
            playerCallback.onMessage(0x200000, message);
        }

        setItemsVisibility(0x10000, GONE);
    }

    /**
     * Masks follow the bits of setItemsEnable: 0xe02 is talk 0x800, snapshot 0x400, record 0x200
     * and sound 2, and 0x100e02 adds playback 0x100000. STATUS_INITIAL disables all five, while
     * start-play leaves playback as it was.
     */
    @Override
    public void onStatusUpdate(PlayerStatus status) {
        Logger.i("VideoPlayStatus:" + status);
        switch (status) {
            case STATUS_INITIAL:
                setItemsEnable(0x100e02, false);
                break;
            case STATUS_START_PLAY:
                setItemsEnable(0xe02, false);
                break;
            // Playback reached: controls are re-enabled, sound and record show their real state,
            // and a talk deferred by onStatusCode(2) is started.
            case STATUS_DO_PLAYING:
                Logger.d("dev", "mPlayer.getAudioState():" + player.getAudioState());
                setItemsEnable(0xe02, true);
                setItemsSelected(2, player.getAudioState() == 3);
                updateRecordSelected();
                resumePendingTalk();
                break;
            // A pause or stream change ends any talk and disables only the sound button. Record
            // and snapshot keep their current state.
            case STATUS_PAUSE_PLAYING:
            case STATUS_CHANGE_STREAM:
                endTalk();
                setItemsEnable(2, false);
                break;
            case STATUS_STOP_PLAYING:
                setItemsEnable(0xe02, false);
                // Selection is read from the player before talk ends, so the sound button shows
                // whatever audio state the stopped player reports.
                setItemsSelected(2, player.getAudioState() == 3);
                endTalk();
                updateRecordSelected();
                break;
            case STATUS_UPDATE_DEV_INFO:
            case STATUS_REFRESH_DEV_INFO:
                setItemsEnable(0x100000, isTalkAvailable());
                break;
            // Every failure or offline state disables the four media buttons and stops an active
            // recording (record state 3). The save of that recording then depends on the player's
            // completion callbacks.
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_PLAY_FAILED:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_SLEEP:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
                setItemsEnable(0xe02, false);
                if (player.getRecordState() == 3) {
                    player.stopRecord();
                }
                break;
            // The cruise on/off states only restyle the cruise button's background and icon. No
            // other state changes.
            case STATUS_START_CRUISE_ON:
                Log.e("aaa", "===================  ");
                cruiseContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                cruiseIcon.setImageResource(R.drawable.icon_liveview_cruise_on);
                break;
            case STATUS_START_CRUISE_OFF:
                Log.e("aaa", "===================  ");
                cruiseContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                cruiseIcon.setImageResource(R.drawable.icon_liveview_cruise_off);
                break;
            case STATUS_START_CRUISE_TRACE_ON:
                Log.e("aaa", "===================  ");
                motionContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                motionIcon.setImageResource(R.drawable.play_lowpower_detect_on);
                break;
            case STATUS_START_CRUISE_TRACE_OFF:
                motionContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                motionIcon.setImageResource(R.drawable.play_lowpower_detect_off);
                break;
            // Alpha 255 removes the 100-alpha dimming applied when privacy turned on, and
            // controlsEnabled lets onClick forward taps on the cruise buttons again.
            case STATUS_START_CRUISE_PRIVATE_OFF:
                // 隐私模式关闭，恢复其它功能
                privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                privacyIcon.setImageResource(R.drawable.icon_liveview_private_on);
                cruiseIcon.setAlpha(255);
                motionIcon.setAlpha(255);
                favouriteIcon.setAlpha(255);
                manageIcon.setAlpha(255);
                resetIcon.setAlpha(255);
                alarmIcon.setAlpha(255);
                petIcon.setAlpha(255);
                controlsEnabled = true;
                setItemsEnable(0x100e02, true);
                setItemsEnable(0x100000, true);
                break;
            // The 0x100e02 mask disables all five media buttons, and the final call turns playback
            // (0x100000) back on. Playback is the only one of the five left usable while privacy
            // is on, and the cruise buttons are dimmed and blocked through controlsEnabled.
            case STATUS_START_CRUISE_PRIVATE_ON:
                // 隐私模式开启，禁用其它功能
                privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                privacyIcon.setImageResource(R.drawable.icon_liveview_private_off);
                setItemsEnable(0x100e02, false);
                cruiseIcon.setAlpha(100);
                motionIcon.setAlpha(100);
                favouriteIcon.setAlpha(100);
                manageIcon.setAlpha(100);
                resetIcon.setAlpha(100);
                alarmIcon.setAlpha(100);
                petIcon.setAlpha(100);
                controlsEnabled = false;
                setItemsEnable(0x100000, true);
                break;
            // Alarm and pet states change only the inner container background. The icons keep
            // their images.
            case STATUS_ALARM_ON:
                alarmContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                break;
            case STATUS_ALARM_OFF:
                alarmContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                break;
            case STATUS_PET_ON:
                petContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                break;
            case STATUS_PET_OFF:
                petContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                break;
            default:
                break;
        }
    }

    public boolean hasAlarmButton() {
        // A server-wide switch overrides the device. When it is off, no alarm button appears
        // whatever the feature list holds.
        if (!ServerConfig.isExtraButtonEnabled())
            return false;

        String featureList = controller.getCurrentDevice().feature_list;
        // A null or empty feature list counts as no alarm button. Otherwise a plain substring
        // match on "show-alarm-button" decides.
        return !TextUtils.isEmpty(featureList) && featureList.contains("show-alarm-button");
    }

    public boolean hasPetButton() {
        if (!ServerConfig.isExtraButtonEnabled())
            return false;
        // Same server-wide switch as the alarm button, then a substring match on "5a" in the
        // device capacities.
        return controller.getCurrentDevice().device_capacities.contains("5a");
    }

    public void setAudioPlayData(byte[] data, int size) {

    }

    /**
     * An SbellPlayer keeps its record state in its sub-player, so that player is checked instead.
     * A null sub-player leaves the record button as it is. Record state 3 selects the button (512
     * is bit 0x200).
     */
    public void updateRecordSelected() {
        VideoPlayer mp = player;
        if (mp instanceof SbellPlayer) {
            mp = ((SbellPlayer)mp).getSubPlayer();
        }

        if (mp != null) {
            if (mp.getRecordState() == 3)
                setItemsSelected(512, true);
            else
                setItemsSelected(512, false);
        }
    }

    /* 停止录像 */
    private void stopRecording(boolean showTips, boolean updateList) {
        // A recording is saved only when onComplete(13) attached a thumbnail. Otherwise
        // pendingRecord is simply dropped. With showTips false, the media type is set to 0 before
        // saving.
        if (pendingRecord != null && pendingRecord.thumbnail != null) {
            if (!showTips) {
                pendingRecord.setMediaType(0);
            }

            Logger.d(logTag, "saveRecording media = " + pendingRecord.mediaItem.toString());
            // The final local copy is needed because pendingRecord is nulled at the end of this
            // method, before the asynchronous save callback runs.
            final PlayerFragment.MediaRecord record = pendingRecord;
            if (!MediaItemDao.getInstance().saveItemWithPicture(pendingRecord.mediaItem, pendingRecord.thumbnail, new DaoCache.ItemResultCallback<MediaItem>() {
                @Override
                public void onItemResult(int retcode, MediaItem result) {

                    // On success the toast wording depends on whether the saved item is a video.
                    // updateList sends the item out through message 0x200, and a video file is
                    // handed to MP4 conversion.
                    if (ErrorCodes.isSuccess(retcode)) {
                        ResourceHelper.showShortToastRes(result.isVideo() ? R.string.tip_record_save_success : R.string.tip_record_saved_as_image);
                        if (updateList) {
                            Message message = new Message();
                            message.obj = result;
                            playerCallback.onMessage(0x200, message);
                        }

                        Logger.d("CameraLiveMediaView", "item.isVideo() = " + result.isVideo());
                        if (result.isVideo()) {
                            convertH264ToMp4(result.mVideo, result.vType);
                        }
                    } else {
                        ResourceHelper.showShortToastRes(R.string.tip_record_save_failed);
                    }
                    // The thumbnail bitmap is recycled after either outcome, so the record does
                    // not keep it once the save has answered.
                    record.thumbnail.recycle();
                    record.thumbnail = null;
                }
            })) {
                // When saveItemWithPicture returns false, the thumbnail is recycled here instead
                // of in the callback.
                pendingRecord.thumbnail.recycle();
                pendingRecord.thumbnail = null;
            }
        }

        pendingRecord = null;
    }

    /**
     * Views are matched by identity: icons for record, snapshot, talk, playback, sound and
     * backlight, and inner containers for the cruise-page buttons. The cruise-page buttons send
     * events -1 to -7, and all but privacy are gated by controlsEnabled.
     */
    @Override
    public void onClick(final View view) {
        if (view == recordIcon) {
            startRecord();
        } else if (view == snapshotIcon) {
            takeSnapshot();
        } else if (view == talkIcon) {
            // Talk taps within 500 ms of the last toggle are dropped. For example, lastTime 1000
            // and a tap at 1300 gives 300 < 500, so nothing happens.
            long interrupt = System.currentTimeMillis() - controller.lastTime;
            if (interrupt < 500) {
                return;
            }
            toggleTalk();
        } else if (view == playbackIcon) {
            playerCallback.onEvent(0x100000);
        } else if (view == soundIcon) {
            playerCallback.onEvent(2);
            Logger.d("dev", "mPlayer.getAudioState():" + player.getAudioState());
            // After the sound event, the icon is chosen from the audio state read right away:
            // states 3 and 1 show sound on, anything else shows off.
            if (player.getAudioState() == 3 || player.getAudioState() == 1) {
                soundIcon.setImageResource(R.drawable.play_sound_round_on_normal_new);
            } else {
                soundIcon.setImageResource(R.drawable.play_sound_round_off_normal_new);
            }
        } else if (view == exitFullscreenIcon) {
            controller.toggleOrientationLock();
        } else if (view == multiToSingleIcon) {
            playerCallback.onEvent(0x2000000);
        } else if (view == backlightIcon) {
            if (backLightPopup != null && backLightPopup.isShowing()) {
                dismissBackLightPopup();
            } else {
                showBackLightPopup();
            }
        } else if (view == cruiseContainer) {
            if(controlsEnabled)
            playerCallback.onEvent(-1);
        } else if (view == motionContainer) {
            if(controlsEnabled)
            playerCallback.onEvent(-2);
        } else if (view == privacyContainer) {
            playerCallback.onEvent(-3);
        } else if (view == favouriteContainer) {
            if(controlsEnabled)
                playerCallback.onEvent(-4);
        } else if (view == manageContainer) {
            if(controlsEnabled)
                playerCallback.onEvent(-5);
        } else if (view == resetContainer) {
            if(controlsEnabled)
                playerCallback.onEvent(-6);
        } else if (view == alarmContainer) {
            Log.e("aaa", "点击一键报警");
            if(controlsEnabled)
                playerCallback.onEvent(-7);
        } else if (view == petContainer) {
            // 点击逗宠功能
            Log.e("aaa", "点击逗宠功能");
            if(controlsEnabled) {
                Message message = new Message();
                // The count rises first, so taps send what = 1, 0, 1, 0 and so on. The first tap
                // gives 1 % 2 = 1.
                message.what = (++pageClickCount)%2;
                playerCallback.onMessage(-8, message);
            }

        }
    }

    /**
     * Press-and-hold talk. Returning true while enabled keeps the MOVE and UP events coming to
     * this view. A disabled view returns false, so neither beginTalk nor endTalk runs. CANCEL ends
     * talk too, for example when a parent such as the pager takes over the gesture.
     */
    final View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view.isEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        beginTalk();
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        endTalk();
                        break;
                    default:
                        break;
                }
                return true;
            } else {
                return false;
            }
        }
    };

    private void takeSnapshot() {
        // Without storage permission flag 2 it only asks the Activity and returns, so the user has
        // to tap again after granting.
        if (!PermissionUtils.hasPermissions(context, 2)) {
            PermissionUtils.requestPermissionsForFlags((Activity) context, 2, 1);
            return;
        }

        DeviceItem device = controller.deviceItem;
        // The snapshot path is keyed by the device's physical id and the player's current channel.
        // The MediaItem records the same channel together with the device's channel count and
        // version.
        String fileName = com.cydedex.support.util.FileCacheHelper.getSnapshotPath(device.physical_id, player.getChannel());
        final MediaItem media = new MediaItem(fileName, 0,
                device.device_name, device.physical_id,
                player.getChannel(), device.channelCount(), device.version());
        controller.saveSnapshot(media, fileName, new BaseMediaFragment.SnapshotCallback() {
            @Override
            public void onSaveFinished(boolean suc) {
                // When the fragment finishes saving, the item is sent out through message 0x400
                // and its picture is copied to the gallery folder.
                Message message = new Message();
                message.obj = media;
                playerCallback.onMessage(0x400, message);
                savePhotoToGallery(media.mPicture);
            }
        });
    }

    /**
     * The copy goes to the photo dir as the MD5 of the path plus ".jpg". It is skipped when that
     * file already exists, and a scanner broadcast follows each save attempt.
     */
    private void savePhotoToGallery(String path) {
        // The digest depends only on the source path, so saving the same snapshot again maps to
        // the same gallery file and the existence check skips the copy.
        String fileName = com.cydedex.support.util.DigestCipher.md5(path);
        fileName = fileName + ".jpg";
        final String filePath = com.cydedex.support.util.FileCacheHelper.getDirPath("/funlux/photo/")+ fileName;
        if (!new File(filePath).exists()) {
            ImageLoader.loadImage(ImageUrlHelper.getImageUrl(path), filePath, new OnSaveListener() {
                @Override
                public void onResult(boolean success) {
                    // Any exception from building or sending the scanner broadcast is swallowed.
                    // The broadcast is sent whether or not the image load succeeded.
                    try {
                        Uri uri = Uri.parse("file://" + filePath);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        context.sendBroadcast(intent);
                    } catch (Exception e) {}
                }
            });
        }
    }

    private void startRecord() {
        // Uses the same permission flag 2 and Activity request as takeSnapshot. The tap is lost
        // until it is repeated.
        if (!PermissionUtils.hasPermissions(context, 2)) {
            PermissionUtils.requestPermissionsForFlags((Activity) context, 2, 1);
            return;
        }

        DeviceItem device = controller.deviceItem;
        VideoPlayer mp = player;
        if (mp instanceof SbellPlayer) {
            mp = ((SbellPlayer)mp).getSubPlayer();
        }

        if (mp != null) {
            // One button toggles recording: record state 0 starts and state 3 stops. Any other
            // state makes the tap do nothing.
            if (mp.getRecordState() == 0) {
                boolean supportH265 = device.isExtendValid(24, false);
                Logger.d(logTag, "media type:" + player.getMediaType() + " h265:" + device.isExtendValid(24, false));
                // The H.265 file type is used only when the player's media type is 2 and the
                // device has extension 24. For example, media type 2 with the extension gives
                // vType 1; media type 1 gives 0 even with the extension.
                int vType = (player.getMediaType() == 2 && supportH265) ? 1 : 0;
                String fileName = com.cydedex.support.util.FileCacheHelper.getVideoCachePath(player.getDeviceId(), player.getChannel(), vType);

                // The thumbnail file name is the record name plus ".jpg". The bitmap itself is
                // attached later in onComplete(13).
                pendingRecord = new PlayerFragment.MediaRecord(fileName + ".jpg", fileName, device.device_name, device.physical_id,
                        player.getChannel(), device.channelCount(), device.version(), vType);
                // pendingRecord is built before recording starts, so onComplete(13) finds it when
                // it attaches the thumbnail.
                mp.startRecord(fileName);

            } else if (mp.getRecordState() == 3) {
                // Stopping only tells the player. The file is saved later, when onComplete(14) or
                // onMessage(2/3) calls stopRecording.
                mp.stopRecord();
            }
        }
    }
    private void setBackLight(int value) {
        // Device type 30 writes the backlight through bindDevicesToHub with a JSON array. Other
        // devices set the integer parameter "device_backlight". Either way the controller's cached
        // value changes only on success, so the next popup opens at a confirmed level.
        if (controller.getCurrentDevice().device_type == 30) {
            DeviceApi.bindDevicesToHub(controller.getCurrentDevice(), buildBackLightJson(value), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    if (ErrorCodes.isSuccess(code)) {
                        controller.setBacklight(value);
                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                    }
                }
            });
        } else {
            DeviceApi.setDeviceIntParam(controller.getCurrentDevice(), "device_backlight", value, new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    if (ErrorCodes.isSuccess(code)) {
                        controller.setBacklight(value);
                        ResourceHelper.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                    }
                }
            });
        }
    }

    private void dismissBackLightPopup() {
        if (backLightPopup != null) {
            backLightPopup.dismiss();
        }
        // The reference is cleared even when no popup existed, so showBackLightPopup always builds
        // the next popup from scratch.
        backLightPopup = null;
    }

    /**
     * Produces a one-element array such as [{"physical_id":<bound id for
     * controller.channel>,"device_backlight":value}]. If a put throws before the item is added,
     * the result is "[]".
     */
    private String buildBackLightJson(int mode) {
        JSONArray array = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("physical_id", controller.getCurrentDevice().getBindDeviceId(controller.channel));
            item.put("device_backlight", mode);
            array.put(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }
    /**
     * Creates every pager-layout button with the three-layer wrapper, container and icon
     * structure. Nothing is attached to a page here; onPlaybackSetup decides placement. The first
     * six buttons put the click listener on both container and icon, while the cruise-page buttons
     * put it on the container only.
     */
    private void buildControls() {
        // 构建录像功能
        recordContainerOut = new LinearLayout(context);
        recordContainerOut.setGravity(Gravity.CENTER);
        recordContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        recordContainer = new LinearLayout(context);
        recordContainer.setOnClickListener(this);
        recordContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        recordContainer.setEnabled(true);
        recordContainer.setGravity(Gravity.CENTER);
        recordContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        recordIcon = new ImageView(context);
        recordIcon.setOnClickListener(this);
        recordIcon.setImageResource(R.drawable.play_record_normal_new);
        recordIcon.setEnabled(true);
        recordIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        recordContainer.addView(recordIcon);
        recordContainerOut.addView(recordContainer);

         // 构建抓拍功能
        snapshotContainerOut = new LinearLayout(context);
        snapshotContainerOut.setGravity(Gravity.CENTER);
        snapshotContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        snapshotContainer = new LinearLayout(context);
        snapshotContainer.setOnClickListener(this);
        snapshotContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        snapshotContainer.setEnabled(true);
        snapshotContainer.setGravity(Gravity.CENTER);
        snapshotContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        snapshotIcon = new ImageView(context);
        snapshotIcon.setOnClickListener(this);
        snapshotIcon.setImageResource(R.drawable.play_snapshot_normal_new);
        snapshotIcon.setEnabled(true);
        snapshotIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        snapshotContainer.addView(snapshotIcon);
        snapshotContainerOut.addView(snapshotContainer);

        // 构建对讲功能
        talkContainerOut = new LinearLayout(context);
        talkContainerOut.setGravity(Gravity.CENTER);
        // Talk's weight of 1.28 is what the first page's 5.28 weight sum allows for.
        talkContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.28f));

        talkContainer = new LinearLayout(context);
        talkContainer.setOnClickListener(this);
        talkContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media_talk);
        talkContainer.setEnabled(true);
        talkContainer.setGravity(Gravity.CENTER);
        talkContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        talkIcon = new AnimateImage(context);
        talkIcon.setOnClickListener(this);
        talkIcon.setImageResource(R.drawable.talk_icon_normal_new);
        talkIcon.setEnabled(true);
        talkIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.28f));

        talkContainer.addView(talkIcon);
        talkContainerOut.addView(talkContainer);

        // 构建回放功能
        playbackContainerOut = new LinearLayout(context);
        playbackContainerOut.setGravity(Gravity.CENTER);
        playbackContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        playbackContainer = new LinearLayout(context);
        playbackContainer.setOnClickListener(this);
        playbackContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        playbackContainer.setEnabled(true);
        playbackContainer.setGravity(Gravity.CENTER);
        playbackContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        playbackIcon = new ImageView(context);
        playbackIcon.setOnClickListener(this);
        playbackIcon.setImageResource(R.drawable.play_playback);
        playbackIcon.setEnabled(true);
        playbackIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        playbackContainer.addView(playbackIcon);
        playbackContainerOut.addView(playbackContainer);

        // 构建声音开关功能
        soundContainerOut = new LinearLayout(context);
        soundContainerOut.setGravity(Gravity.CENTER);
        soundContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        soundContainer = new LinearLayout(context);
        soundContainer.setOnClickListener(this);
        soundContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        soundContainer.setEnabled(true);
        soundContainer.setGravity(Gravity.CENTER);
        soundContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        soundIcon = new ImageView(context);
        soundIcon.setOnClickListener(this);
        soundIcon.setImageResource(R.drawable.play_sound_round_off_normal_new);
        // Sound starts disabled and is enabled by setItemsEnable(2, true) once playback is
        // reached.
        soundIcon.setEnabled(false);
        soundIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        soundContainer.addView(soundIcon);
        soundContainerOut.addView(soundContainer);

        // 构建背光功能
        backlightContainerOut = new LinearLayout(context);
        backlightContainerOut.setGravity(Gravity.CENTER);
        backlightContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        backlightContainer = new LinearLayout(context);
        backlightContainer.setOnClickListener(this);
        backlightContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        backlightContainer.setEnabled(true);
        backlightContainer.setGravity(Gravity.CENTER);
        backlightContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        backlightIcon = new ImageView(context);
        backlightIcon.setOnClickListener(this);
        backlightIcon.setImageResource(R.drawable.devset_backlight_adjustment_new);
        backlightIcon.setEnabled(true);
        backlightIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        backlightContainer.addView(backlightIcon);
        backlightContainerOut.addView(backlightContainer);

        // 构建巡航功能
        cruiseContainerOut = new LinearLayout(context);
        cruiseContainerOut.setGravity(Gravity.CENTER);
        cruiseContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        cruiseContainerOut.setOnClickListener(this);

        cruiseContainer = new LinearLayout(context);
        cruiseContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        cruiseContainer.setEnabled(true);
        cruiseContainer.setOnClickListener(this);
        cruiseContainer.setGravity(Gravity.CENTER);
        cruiseContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cruiseIcon = new ImageView(context);
        cruiseIcon.setImageResource(R.drawable.icon_liveview_auto_cruise);
        cruiseIcon.setEnabled(true);
        cruiseIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        cruiseContainer.addView(cruiseIcon);
        cruiseContainerOut.addView(cruiseContainer);

        // 构建动态检测功能
        motionContainerOut = new LinearLayout(context);
        motionContainerOut.setGravity(Gravity.CENTER);
        motionContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        motionContainer = new LinearLayout(context);
        motionContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        motionContainer.setEnabled(true);
        motionContainer.setGravity(Gravity.CENTER);
        motionContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        motionContainer.setOnClickListener(this);

        motionIcon = new ImageView(context);
        motionIcon.setImageResource(R.drawable.icon_liveview_motiondetetion);
        motionIcon.setEnabled(true);
        motionIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        motionContainer.addView(motionIcon);
        motionContainerOut.addView(motionContainer);

        // 构建隐私功能
        privacyContainerOut = new LinearLayout(context);
        privacyContainerOut.setGravity(Gravity.CENTER);
        privacyContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        privacyContainer = new LinearLayout(context);
        privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        privacyContainer.setEnabled(true);
        privacyContainer.setGravity(Gravity.CENTER);
        privacyContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        privacyContainer.setOnClickListener(this);

        privacyIcon = new ImageView(context);
        privacyIcon.setImageResource(R.drawable.icon_liveview_private_on);
        privacyIcon.setEnabled(true);
        privacyIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));


        privacyContainer.addView(privacyIcon);
        privacyContainerOut.addView(privacyContainer);


        // 构建复位功能
        resetContainerOut = new LinearLayout(context);
        resetContainerOut.setGravity(Gravity.CENTER);
        resetContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        resetContainer = new LinearLayout(context);
        resetContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        resetContainer.setEnabled(true);
        resetContainer.setGravity(Gravity.CENTER);
        resetContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        resetContainer.setOnClickListener(this);

        resetIcon = new ImageView(context);
        resetIcon.setImageResource(R.drawable.icon_liveview_reset);
        resetIcon.setEnabled(true);
        resetIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        resetContainer.addView(resetIcon);
        resetContainerOut.addView(resetContainer);


        // 构建 收藏 功能
        favouriteContainerOut = new LinearLayout(context);
        favouriteContainerOut.setGravity(Gravity.CENTER);
        favouriteContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        favouriteContainer = new LinearLayout(context);
        favouriteContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        favouriteContainer.setEnabled(true);
        favouriteContainer.setGravity(Gravity.CENTER);
        favouriteContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        favouriteContainer.setOnClickListener(this);

        favouriteIcon = new ImageView(context);
        favouriteIcon.setImageResource(R.drawable.icon_liveview_favourite);
        favouriteIcon.setEnabled(true);
        favouriteIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        favouriteContainer.addView(favouriteIcon);
        favouriteContainerOut.addView(favouriteContainer);


        // 构建管理功能
        manageContainerOut = new LinearLayout(context);
        manageContainerOut.setGravity(Gravity.CENTER);
        manageContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        manageContainer = new LinearLayout(context);
        manageContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        manageContainer.setEnabled(true);
        manageContainer.setGravity(Gravity.CENTER);
        manageContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        manageContainer.setOnClickListener(this);

        manageIcon = new ImageView(context);
        manageIcon.setImageResource(R.drawable.icon_liveview_manage);
        manageIcon.setEnabled(true);
        manageIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        manageContainer.addView(manageIcon);
        manageContainerOut.addView(manageContainer);

        // 构建报警功能
        alarmContainerOut = new LinearLayout(context);
        alarmContainerOut.setGravity(Gravity.CENTER);
        alarmContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        alarmContainer = new LinearLayout(context);
        alarmContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        alarmContainer.setEnabled(true);
        alarmContainer.setGravity(Gravity.CENTER);
        alarmContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        alarmContainer.setOnClickListener(this);

        alarmIcon = new ImageView(context);
        alarmIcon.setImageResource(R.drawable.devset_alarm_off);
        alarmIcon.setEnabled(true);
        alarmIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        alarmContainer.addView(alarmIcon);
        alarmContainerOut.addView(alarmContainer);

        // 构建逗宠功能
        petContainerOut = new LinearLayout(context);
        petContainerOut.setGravity(Gravity.CENTER);
        petContainerOut.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        petContainer = new LinearLayout(context);
        petContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        petContainer.setEnabled(true);
        petContainer.setGravity(Gravity.CENTER);
        petContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        petContainer.setOnClickListener(this);

        petIcon = new ImageView(context);
        petIcon.setImageResource(R.drawable.devset_pet_on);
        petIcon.setEnabled(true);
        petIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        petContainer.addView(petIcon);
        petContainerOut.addView(petContainer);
    }


    @Override
    public void onVisibilityChanged(int items) {
        // Any change reported by the host re-evaluates the playback button's enable flag from
        // isTalkAvailable.
        setItemsEnable(0x100000 ,isTalkAvailable());
    }

    @Override
    public void onDeviceChanged(DeviceItem device) {

    }

    @Override
    public void onPlayerChanged(DevicePlayer player) {
        // Only the reference changes. The running talk recorder reads this field for every buffer,
        // so audio goes to the new player.
        this.player = player;
    }

    @Override
    public void onProgress(int command, int arg) {
        // Progress command 16 re-syncs the record button with the player's record state.
        if (command == 16)
            updateRecordSelected();
    }

    /**
     * Completion results from the player. 17 and 14 settle a stopped recording, 13 a started one,
     * 6 and 7 sound, and 8 to 10 talk.
     */
    @Override
    public void onComplete(int operation, boolean result, String msg) {
        switch (operation) {
            // A failed 17 saves any pending recording with tips on: showTips is !result, so false
            // becomes true. The list is not updated, and the record button is deselected.
            case 17:
                if (!result) {
                    stopRecording(!result, false);
                    setItemsSelected(0x200, false);
                }

                break;
            case 14:
                updateRecordSelected();
                // Recording stopped: the record button is re-synced first, then the pending record
                // is saved with the list update, showing tips only when the stop succeeded.
                stopRecording(result, true);
                break;
            case 13:
                if (result) {
                    updateRecordSelected();

                    if (pendingRecord != null) {
                        // The thumbnail is taken from the current frame right after recording
                        // starts. stopRecording saves only when this bitmap exists.
                        pendingRecord.thumbnail = controller.getSnapBitmap(-1, -1);
                    }
                } else {
                    ResourceHelper.showShortToast(msg);
                }

                break;
            case 6:
            case 7:
                if (result) {
                    setItemsSelected(2, player.getAudioState() == 3);
                } else {
                    ResourceHelper.showShortToast(msg);
                }
                break;
            case 8:
                if (result) {
                    if (talking) {
                        // The talk channel opened. The microphone starts only if the user has not
                        // already ended talk. The talk button is re-enabled whatever the result.
                        startTalkback();
                    }
                } else {
                    ResourceHelper.showShortToastRes(R.string.open_talking_failed);
                }
                setItemsEnable(0x800, true);
                break;
            case 9:
                if (result) {
                    endTalk();
                }
                break;
            case 10:
                if (!result) {
                    endTalk();
                    // This one player message, matched without regard to case, is replaced by a
                    // localized hint. Any other failure text is shown unchanged.
                    if (msg.equalsIgnoreCase("Talk is not enable"))
                        msg = context.getResources().getString(R.string.tip_play_talk_switch_not_turnon);
                    ResourceHelper.showShortToast(msg);
                }
                break;
        }
    }

    /**
     * Reacts only in the pager layout. Every state sets the strip's visibility and the playback
     * button's enable flag; states 2 and 4 also act on audio or talk.
     */
    @Override
    public void onStatusCode(int playerState) {
        if (cruiseLayout) {
            switch (playerState) {
                case 0:
                    setVisibility(VISIBLE);
                    setItemsEnable(0x100000, isTalkAvailable());
                    break;
                case 1:
                    setVisibility(GONE);
                    setItemsEnable(0x100000, false);
                    break;
                case 2:
                    setVisibility(VISIBLE);
                    setItemsEnable(0x100000, false);
                    // State 2 turns sound on unless the audio state is already 3. In click-talk
                    // mode it starts talk now when the player's talk state is already 3, and
                    // otherwise defers it through pendingResume until STATUS_DO_PLAYING.
                    if (player.getAudioState() != 3)
                        player.openSound();
                    if (controller.isSupportExtend27()) {
                        if (player.getTalkState() == 3)
                            toggleTalk();
                        else
                            pendingResume = true;
                    }
                    break;
                case 3:
                    setVisibility(GONE);
                    setItemsEnable(0x100000, false);
                    break;
                case 4:
                    setVisibility(VISIBLE);
                    // State 4 stops talk only at the player. The talking flag and the microphone
                    // recorder are left unchanged.
                    player.stopTalk();
                    setItemsEnable(0x100000, false);
                    break;
                case 5:
                    setVisibility(GONE);
                    setItemsEnable(0x100000, false);
                    break;
            }
        }
    }

    /**
     * Empties the first two pages and the shared page list rather than this layout's own children.
     * The adapter is not notified here.
     */
    @Override
    public void removeAllViews() {
        if (liveControlsPage != null) {
            liveControlsPage.removeAllViews();
        }
        if (ownerControlsPage != null) {
            ownerControlsPage.removeAllViews();
        }
        if (pages != null) {
            pages.clear();
        }
    }

    /**
     * Bits: 0x400 snapshot, 0x200 record, 0x800 talk, 0x100000 playback, 2 sound, 0x400000
     * backlight; several may be combined. Disabled icons keep their image and are dimmed to alpha
     * 100, and an icon that does not exist in the current layout is skipped.
     */
    public void setItemsEnable(int items, boolean enable) {//items为功能ID值，enable为true或false
        if ((items & 0x400) != 0) {//抓拍功能可用
            if (snapshotIcon != null) {
                snapshotIcon.setEnabled(enable);
                if (enable) {
                    snapshotIcon.setImageResource(R.drawable.play_snapshot_normal_new);
                    snapshotIcon.setAlpha(255);
                } else {
                    snapshotIcon.setImageResource(R.drawable.play_snapshot_normal_new);
                    snapshotIcon.setAlpha(100);
                }
            }
        }
        if ((items & 0x200) != 0) {//录像功能可用
            if (recordIcon != null) {
                recordIcon.setEnabled(enable);
                if (enable) {
                    recordIcon.setImageResource(R.drawable.play_record_normal_new);
                    recordIcon.setAlpha(255);
                } else {
                    recordIcon.setImageResource(R.drawable.play_record_normal_new);
                    recordIcon.setAlpha(100);
                }
            }
        }
        if ((items & 0x800) != 0) {//对讲功能可用
            if (talkIcon != null) {
                Message msg = new Message();
                msg.what = 1;
                // The talk bit also posts a hint: arg1 0 when enabled, 4 when disabled or without
                // intercom. It also re-binds click or hold mode, so the mode stays consistent
                // after every enable change. The button is enabled only with intercom support.
                if (controller.isSupportIntercom()) {
                    msg.arg1 = enable ? 0 : 4;
                    if (controller.isSupportExtend27()) {
                        msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
                        talkIcon.setOnTouchListener(null);
                        talkIcon.setOnClickListener(this);
                    } else {
                        msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                        talkIcon.setOnClickListener(null);
                        talkIcon.setOnTouchListener(talkTouchListener);
                    }
                } else {
                    msg.arg1 = 4;
                }

                playerCallback.onMessage(0x200000, msg);
                talkIcon.setEnabled(controller.isSupportIntercom() && enable);
                if(controller.isSupportIntercom() && enable){
                    talkIcon.setAlpha(255);
                }else{
                    talkIcon.setAlpha(100);
                }
            }
        }

        if ((items & 0x100000) != 0) {//回放功能可用
            if (playbackIcon != null) {
                playbackIcon.setEnabled(enable);
            }
        }

        if ((items & 2) != 0) {//声音开关功能可用
            if (soundIcon != null) {
                Logger.i("-----enable:" + enable);
                // Sound is clickable only when the controller supports the sub stream. When
                // enabled, the image follows the audio state: 0 shows off, any other value shows
                // on.
                soundIcon.setEnabled(controller.isSupportSubStream() && enable);
                if (enable) {
                    if (player.getAudioState() == 0) {
                        soundIcon.setImageResource(R.drawable.play_sound_round_off_normal_new);
                    } else {
                        soundIcon.setImageResource(R.drawable.play_sound_round_on_normal_new);
                    }
                    soundIcon.setAlpha(255);
                } else {
                    soundIcon.setImageResource(R.drawable.play_sound_round_off_normal_new);
                    soundIcon.setAlpha(100);
                }
            }
        }

        if ((items & 0x400000) != 0) {//背光功能可用
            if (backlightIcon != null) {
                backlightIcon.setEnabled(enable);
                backlightIcon.setAlpha(enable ? 255 : 100);
            }
        }
    }

    /**
     * Uses the same bit values as setItemsEnable, minus playback. Each affected icon and its outer
     * wrapper get the visibility together, so the page slot follows the button.
     */
    public void setItemsVisibility(int items, int visibility) {//items为功能ID，visibility为可见性
        if ((items & 0x400) != 0) {//抓拍显示
            if (snapshotIcon != null) {
                snapshotIcon.setVisibility(visibility);
                if (snapshotContainerOut != null) {
                    snapshotContainerOut.setVisibility(visibility);
                }
            }
        }
        if ((items & 0x200) != 0) {//录像显示
            if (recordIcon != null) {
                recordIcon.setVisibility(visibility);
                if (recordContainerOut != null) {
                    recordContainerOut.setVisibility(visibility);
                }
            }
        }
        if ((items & 0x800) != 0) {//对讲显示
            if (talkIcon != null) {
                talkIcon.setVisibility(visibility);
                if (talkContainerOut != null) {
                    talkContainerOut.setVisibility(visibility);
                }
            }
        }
        if ((items & 2) != 0) {//声音开关显示
            if (soundIcon != null) {
                soundIcon.setVisibility(visibility);
                if (soundContainerOut != null) {
                    soundContainerOut.setVisibility(visibility);
                }
            }
        }
        if ((items & 0x400000) != 0) {//背光开关显示
            // Backlight visibility is left untouched under a LiveSingleCameraFragment.
            if (backlightIcon != null && !(controller instanceof LiveSingleCameraFragment)) {
                backlightIcon.setVisibility(visibility);
                if (backlightContainerOut != null) {
                    backlightContainerOut.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Only the sound bit is honoured. Other bits in items are ignored.
     */
    public void setItemsImageRes(int items, int resid) {//items为功能ID，resid为图片id值
        if ((items & 2) != 0) {//声音开关
            if (soundIcon != null) {
                soundIcon.setImageResource(resid);
            }
        }
    }

    /**
     * Record is the only button whose drawable changes with selection, and only when its inner
     * container exists. Talk, sound and backlight change only their selected state.
     */
    public void setItemsSelected(int items, boolean enable) {//items为功能ID值，enable为true或false
        if ((items & 0x200) != 0) {//录像开启
            if (recordIcon != null) {
                recordIcon.setSelected(enable);
                if (recordContainer != null) {
                    recordContainer.setSelected(enable);
                    if (enable) {
                        recordIcon.setImageResource(R.drawable.play_record_normal_new_on);
                    } else {
                        recordIcon.setImageResource(R.drawable.play_record_normal_new);
                    }
                }
            }
        }
        if ((items & 0x800) != 0) {//对讲开启
            if (talkIcon != null) {
                talkIcon.setSelected(enable);
            }
        }
        if ((items & 2) != 0) {// 声音开关
            if (soundIcon != null) {
                soundIcon.setSelected(enable);
            }
        }
        if ((items & 0x400000) != 0) {//背光亮度
            if (backlightIcon != null) {
                backlightIcon.setSelected(enable);
            }
        }
    }

    /**
     * With no recorder this does nothing, which lets onStart call it before any talk has begun.
     * Starting the microphone also turns off monitoring on a LivePlayFragment host.
     */
    public void setTalkMode(boolean mode) {
        if (talkBackSession != null && mode) {
            talkBackSession.start();

            if (controller != null && controller instanceof LivePlayFragment) {
                Log.e("aaa", "手动关闭 ##");
                ((LivePlayFragment)controller).setMonitorEnabled(false);
            }
        } else if (talkBackSession != null && !mode) {
            talkBackSession.stop();
            if (controller != null && controller instanceof LivePlayFragment) {
                Log.e("aaa", "手动打开 ##");
            }
        }
    }

    public boolean getTalking() {
        return talking;
    }

    /**
     * Changes only the flag. The player's talk channel and the microphone recorder are not
     * touched.
     */
    public void setTalking(boolean talking) {
        this.talking = talking;
    }

    /**
     * Event 1 disables record, snapshot and talk (0x200 | 0xc00 = 0xe00). Events 2 and 3 both
     * re-sync the record button and save any pending recording with tips, without updating the
     * list.
     */
    @Override
    public void onMessage(final int events, final String message) {
        switch (events) {
            case 1:
                setItemsEnable(0x200 | 0xc00, false);
                break;
            case 2:
                updateRecordSelected();
                stopRecording(true, false);
                break;
            case 3:
                updateRecordSelected();
                stopRecording(true, false);
                break;
        }
    }

    /**
     * Stops the microphone without releasing it and saves a recording left pending.
     */
    @Override
    public void onStart() {
        setTalkMode(false);
        if (pendingRecord != null)
            stopRecording(true, false);
    }

    /**
     * Waits for the conversion event whose "file_path" matches its target path, ignoring case, and
     * ignores events for other files. The h264Path field holds the MP4 target passed by
     * convertH264ToMp4.
     */
    class CruiseEventObserver implements GlobalObserver.OnServerObserver {
        String h264Path = null;

        public CruiseEventObserver(String filePath) {
            h264Path = filePath;
        }

        @Override
        public void onEvent(ZEventCode event, String result) {
            switch (event) {
                case Z_H264_TO_MP4_OK:
                    String mp4Path = JsonUtils.getJsonString(result, "file_path");
                    if (h264Path.equalsIgnoreCase(mp4Path)) {
                        // Removing the observer after the first matching event keeps one observer
                        // per conversion from staying registered.
                        ServerEngine.getInstance().removeObserver(this);

                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + h264Path)));
                        // Above API level Q the MP4 is also copied into the gallery through
                        // FileCacheHelper. Older levels rely on the scanner broadcast alone.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            com.cydedex.support.util.FileCacheHelper.saveVideoToGallery(mp4Path);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The target is the photo directory plus the source's base name with .mp4. For example,
     * ".../cam_1.h264" with vtype 0 becomes "cam_1.mp4"; vtype 1 cuts at ".h265" instead.
     */
    private void convertH264ToMp4(String path, int vtype) {
        String toPath;
        if (vtype == 1) {
            toPath = com.cydedex.support.util.FileCacheHelper.getDirPath("/funlux/photo/")
                    + path.substring(path.lastIndexOf("/") + 1, path.indexOf(".h265")) + ".mp4";
        } else {
            toPath = com.cydedex.support.util.FileCacheHelper.getDirPath("/funlux/photo/")
                    + path.substring(path.lastIndexOf("/") + 1, path.indexOf(".h264")) + ".mp4";
        }

        // The observer is registered before conversion starts, so a completion event raised during
        // or right after the call is not missed.
        ServerEngine.getInstance().addObserver(new CruiseEventObserver(toPath));
        Logger.d("CameraLiveMediaView", "h264FileToMP4 = toPath:" + toPath + " vtype:" + vtype + "  h264FilePath:" + path);
        ClientCore.H264ToMP4(path, toPath);
    }

    /**
     * Serves the page views straight from the shared list. Each page view is its own key, so
     * isViewFromObject compares identity, and destroyItem only detaches the view, leaving it in
     * the list for reuse.
     */
    private class MediaPagerAdapter extends PagerAdapter {
        private List<View> views;

        public MediaPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
    }
}//end class CameraLiveMediaViewCruise

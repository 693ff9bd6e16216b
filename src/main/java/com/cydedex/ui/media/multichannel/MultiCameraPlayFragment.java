/*
 * Shows up to four live channels of one device in a grid, with one slot selected at a time, and
 * sends that slot's player to the portrait and landscape media views and the action bar. initData
 * creates one child fragment per channel in the group of four chosen by cameraPosition, and each
 * child reports through the shared playerCallback with its own slot index. Events from slots other
 * than currentIndex are mostly ignored, except a stream change, which moves the selection to that
 * slot. The messageListener handed to the media views receives the selected player's messages and
 * forwards them to the dispatcher and the selected child. The dispatcher is built in initData and
 * is used by onStart, onConfigurationChanged and onDestroy.
 */
package com.cydedex.ui.media.multichannel;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.ui.media.callback.PlayerCallback;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.callback.ProgressCallback;
import com.cydedex.ui.media.playback.MediaLauncher;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.MediaEventDispatcher;
import com.cydedex.ui.media.view.MultiCameraActionBarView;

/**
 * 摘要：多画面播放
 */
@SuppressLint("ValidFragment")
public class MultiCameraPlayFragment extends SwipeBackFragment {

    /**
     * Portrait and landscape variants; both are rebuilt on every selection, so whichever one is
     * showing follows the selected channel.
     */
    private CameraLiveMediaView portMediaView;
    private CameraLiveMediaView landMediaView;

    private ProgressCallback progressCallback;

    private DeviceItem device;

    /**
     * Slots 0 to 3 map to fl_play_1 to fl_play_4; a slot stays null when the device has too few
     * channels, e.g. channelCount 6 with cameraPosition 1 fills slots 0 and 1 with channels 4 and
     * 5 and leaves slots 2 and 3 null.
     */
    private MultiChannelLiveFragment[] channelFragments = new MultiChannelLiveFragment[4];
    private MultiCameraActionBarView actionBar;

    /**
     * Their aspect ratio is reset on every orientation change in applyOrientation.
     */
    private YuvImgView placeholder1, placeholder2, placeholder3, placeholder4;
    /**
     * Index of the group of four channels on this page; the absolute channel of a slot is
     * cameraPosition * 4 + slot.
     */
    private int cameraPosition;
    /**
     * 当前的frgment 位置
     */
    private int currentIndex = 0;

    /**
     * Forwards player events to the media views.
     */
    private MediaEventDispatcher dispatcher;

    private View tipsView;
    private View tipsScrollView;

    /**
     * onCreate reads these back with the same keys; childIndex becomes cameraPosition and
     * currentIndex the initially selected slot.
     */
    public static MultiCameraPlayFragment newInstance(DeviceItem device, int childIndex, int currentIndex) {
        MultiCameraPlayFragment fragment = new MultiCameraPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putSerializable("extra_multi_camera_position", childIndex);
        bundle.putSerializable("extra_current_index", currentIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        device = (DeviceItem) getSerializableArg(("device_item"));
        cameraPosition = getIntArg("extra_multi_camera_position", 0);
        // Falls back to slot 0 when the argument is absent.
        currentIndex = getIntArg("extra_current_index", 0);
        Logger.log("mInex = " + currentIndex);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.media_fragment_play_live_multi, parent, false);

    }

    @Override
    protected void initViews() {
        portMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_port);
        landMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);
        actionBar = (MultiCameraActionBarView) findView(R.id.camera_action_view);

        tipsView = findView(R.id.view_multi_screen_play_tips);

        tipsScrollView = findView(R.id.view_multi_screen_play_tips_scroll);
        /** Placeholder set*/
        placeholder1 = (YuvImgView) findView(R.id.yuv_placeholder_1);
        placeholder2 = (YuvImgView) findView(R.id.yuv_placeholder_2);
        placeholder3 = (YuvImgView) findView(R.id.yuv_placeholder_3);
        placeholder4 = (YuvImgView) findView(R.id.yuv_placeholder_4);

        refreshTips();
    }

    /**
     * Shows two tips in sequence: tip 1 until it is tapped, then tip 2 until it is tapped; each
     * tap stores false under its key and calls refreshTips again to advance. Because both prefs
     * default to true, a user who has never tapped sees tip 1.
     */
    private void refreshTips() {
        if (UserPrefs.getBoolean("key_is_shown_multi_screen_play_tips_1", true)) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPrefs.putBoolean("key_is_shown_multi_screen_play_tips_1", false);
                    refreshTips();
                }
            });
        } else {
            tipsView.setVisibility(View.GONE);
            tipsView.setOnClickListener(null);
        }

        // Tip 2 appears only once tip 1 has been dismissed, so the two are never visible together.
        if (!UserPrefs.getBoolean("key_is_shown_multi_screen_play_tips_1", true)
                && UserPrefs.getBoolean("key_is_shown_multi_screen_play_tips_2", true)) {
            tipsScrollView.setVisibility(View.VISIBLE);
            tipsScrollView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPrefs.putBoolean("key_is_shown_multi_screen_play_tips_2", false);
                    refreshTips();
                }
            });
        } else {
            tipsScrollView.setVisibility(View.GONE);
            tipsScrollView.setOnClickListener(null);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Slot 0 is always created; slots 1 to 3 only when their absolute channel index is below
        // device.channelCount().
        channelFragments[0] = MultiChannelLiveFragment.newInstance(device, cameraPosition * 4, 0);
        channelFragments[0].setPlayerCallback(0, playerCallback);
        transaction.replace(R.id.fl_play_1, channelFragments[0]);
        // E.g. cameraPosition 0 with 3 channels: 1 < 3 and 2 < 3 pass, 3 < 3 fails, so fl_play_4
        // stays empty and channelFragments[3] stays null.
        if (cameraPosition * 4 + 1 < device.channelCount()) {
            channelFragments[1] = MultiChannelLiveFragment.newInstance(device, cameraPosition * 4 + 1, 1);
            channelFragments[1].setPlayerCallback(1, playerCallback);
            transaction.replace(R.id.fl_play_2, channelFragments[1]);
        }
        if (cameraPosition * 4 + 2 < device.channelCount()) {
            channelFragments[2] = MultiChannelLiveFragment.newInstance(device, cameraPosition * 4 + 2, 2);
            channelFragments[2].setPlayerCallback(2, playerCallback);
            transaction.replace(R.id.fl_play_3, channelFragments[2]);
        }
        if (cameraPosition * 4 + 3 < device.channelCount()) {
            channelFragments[3] = MultiChannelLiveFragment.newInstance(device, cameraPosition * 4 + 3, 3);
            channelFragments[3].setPlayerCallback(3, playerCallback);
            transaction.replace(R.id.fl_play_4, channelFragments[3]);
        }
        // commit() runs the transaction later, so the children's players are not available yet;
        // the media views are wired once a child reports onStatusChanged for the selected slot.
        transaction.commit();

        // onStart, onConfigurationChanged and onDestroy call the dispatcher directly, so it has to
        // be built here before they run.
        dispatcher = new MediaEventDispatcher();
        dispatcher.addListener(portMediaView);
        dispatcher.addListener(landMediaView);
        dispatcher.addListener(actionBar);
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatcher.onScreenConfigChanged(getResources().getConfiguration());
        // Any orientation other than portrait, including undefined, is treated as landscape.
        applyOrientation(getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dispatcher.onScreenConfigChanged(newConfig);
        applyOrientation(newConfig.orientation != Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Landscape hides both tips and sets the placeholders to the screen's aspect ratio; portrait
     * restores the tips through refreshTips and uses 16:9 (1.7777778). E.g. a 2340x1080 landscape
     * screen gives about 2.1667, a 1920x1080 one gives the same 1.7777778.
     */
    private void applyOrientation(boolean landscape) {
        if (landscape) {
            if (tipsView.getVisibility() == View.VISIBLE) {
                tipsView.setVisibility(View.GONE);
            }
            if (tipsScrollView.getVisibility() == View.VISIBLE) {
                tipsScrollView.setVisibility(View.GONE);
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The 1.0f factor forces float division; integer division would turn 2340/1080 into 2.
            final float viewRatio = dm.widthPixels * 1.0f / dm.heightPixels;
            placeholder1.setViewRatio(viewRatio);
            placeholder2.setViewRatio(viewRatio);
            placeholder3.setViewRatio(viewRatio);
            placeholder4.setViewRatio(viewRatio);
        } else {
            refreshTips();
            placeholder1.setViewRatio(1.7777778F);
            placeholder2.setViewRatio(1.7777778F);
            placeholder3.setViewRatio(1.7777778F);
            placeholder4.setViewRatio(1.7777778F);
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        // Returns true without calling super while the host activity reports its channel panel as
        // shown.
        return (activity instanceof MultiCameraPlayActivity && ((MultiCameraPlayActivity) activity).isChannelPanelShown()) || super.onBackPressed();
    }

    public void setProgressCallback(ProgressCallback callback) {
        this.progressCallback = callback;
    }

    /**
     * DevicePlayer message listener
     */
    private PlayerMessageListener messageListener = new PlayerMessageListener() {
        @Override
        public void onEvent(int what) {
            // Events carry no payload, so they go through onMessage with a null Message.
            onMessage(what, null);
        }

        @Override
        public void onMessage(int what, Message message) {
            // Every message reaches the dispatcher and the selected child first; only the two
            // cases below add handling here.
            dispatcher.onPlayerMessage(what, message);
            channelFragments[currentIndex].onMessage(what, message);
            switch (what) {
                // Message 8 forces the landscape layout; message 33554432 opens the single-channel
                // player for the selected absolute channel.
                case 8:
                    applyOrientation(true);
                    break;
                case 33554432:
                    // E.g. cameraPosition 1 and currentIndex 2 launch channel 6.
                    MediaLauncher.launchSingle(getActivity(), device, cameraPosition * 4 + currentIndex, 0, 0L, 2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A unified player callback of four surface views.
     */
    private PlayerCallback playerCallback = new PlayerCallback() {
        @Override
        public void onStatusChanged(int index) {
            // Only the selected slot's status change rebuilds the views, so children that become
            // ready later in other slots do not take the selection.
            if (index == currentIndex) {
                selectChannel(index);
            }
        }

        @Override
        public void onStreamChanged(int index) {
            Logger.trace();
            Message message = new Message();
            // The landscape view gets message 4096 with what set to 8 when the reporting slot is
            // selected and 0 otherwise.
            message.what = index == currentIndex ? 8 : 0;
            landMediaView.onPlayerMessage(4096, message);
            // Before moving to another slot, recording, sound and talk on the currently selected
            // player are stopped when their state equals 3.
            if (index != currentIndex) {
                DevicePlayer player = channelFragments[currentIndex].getDevicePlayer();
                if (player.getRecordState() == 3) {
                    player.stopRecord();
                }

                if (player.getAudioState() == 3) {
                    player.closeSound();
                }

                if (player.getTalkState() == 3) {
                    player.stopTalk();
                }

                // Any exception from switchChannel is caught and discarded, leaving whatever part
                // of the switch already ran in place.
                try {
                    switchChannel(index);
                } catch (Exception e) {
                }

            }
        }

        @Override
        public void onRecordChanged(int index) {
            // Ignores index and launches the single player for the currently selected channel.
            MediaLauncher.launchSingle(getActivity(), device, cameraPosition * 4 + currentIndex, 0, 0L, 2);
        }

        @Override
        public void onPlayResult(int index, int type, boolean result, String desc) {
            dispatcher.onComplete(type, result, desc);
        }

        @Override
        public void onPlayerStatusChanged(int index, PlayerStatusListener.PlayerStatus status) {
            // Status and progress are forwarded only when they come from the selected slot.
            if (index == currentIndex)
                dispatcher.onStatusUpdate(status);
        }

        @Override
        public void onProgressChanged(int index, int progress, int max) {
            if (currentIndex == index)
                dispatcher.onProgress(progress, max);
        }

        @Override
        public void onPlayerAttached(int index, DevicePlayer player) {
            if (currentIndex == index) {
                dispatcher.onPlayerChanged(player);
            }
        }
    };


    /**
     * Makes index the selected slot: rebuilds both media views and the action bar around its
     * fragment and player with the shared messageListener, reports index to progressCallback,
     * moves the highlight and refreshes the play status. channelFragments[index] must be non-null,
     * since it is dereferenced before the later null check.
     */
    public void selectChannel(int index) {
        currentIndex = index;
        /**
         * Attach the selected channel's player to the media views
         * */
        portMediaView.removeAllViews();
        portMediaView.onPlaybackSetup(channelFragments[index], channelFragments[index].getDevicePlayer(), messageListener);

        landMediaView.removeAllViews();
        landMediaView.onPlaybackSetup(channelFragments[index], channelFragments[index].getDevicePlayer(), messageListener);

        actionBar.onPlaybackSetup(channelFragments[index], channelFragments[index].getDevicePlayer(), messageListener);

        if (progressCallback != null) {
            progressCallback.onProgress(index);
        }
        // Clears the highlight on every created slot first so exactly one slot ends up
        // highlighted.
        for (int i = 0; i < channelFragments.length; i++) {
            if (channelFragments[i] != null) {
                channelFragments[i].setSelectedState(false);
            }
        }
        if (channelFragments[index] != null) {
            channelFragments[index].setSelectedState(true);
        }
        portMediaView.onPlayerChanged(channelFragments[index].getDevicePlayer());
        landMediaView.onPlayerChanged(channelFragments[index].getDevicePlayer());
        updatePlayStatus();
    }

    /**
     * Precedence: an NVR reports playing or stopped from play state 3 alone; otherwise an offline
     * channel device (or the whole device when no group member is found) reports offline;
     * otherwise playing or stopped as for the NVR.
     */
    private void updatePlayStatus() {
        final DevicePlayer player = channelFragments[currentIndex].getDevicePlayer();
        if (device.isNvr())//if type is nvr
        {
            dispatcher.onStatusUpdate(player.getPlayState() == 3 ?
                    PlayerStatusListener.PlayerStatus.STATUS_DO_PLAYING : PlayerStatusListener.PlayerStatus.STATUS_STOP_PLAYING);
        } else if (!(getCurrentChannelDevice() != null ? getCurrentChannelDevice() : device).isOnline())//if the channel's device is offline
        {
            dispatcher.onStatusUpdate(PlayerStatusListener.PlayerStatus.STATUS_OFFLINE);
        } else {
            dispatcher.onStatusUpdate(player.getPlayState() == 3 ?
                    PlayerStatusListener.PlayerStatus.STATUS_DO_PLAYING : PlayerStatusListener.PlayerStatus.STATUS_STOP_PLAYING);
        }
    }


    /**
     * Switch to channelFragments at some index
     */
    private void switchChannel(int index) {
        // Same rewiring as selectChannel, but it also refreshes the record state of both media
        // views and sends STATUS_UPDATE_DEV_INFO, and it does not call onPlayerChanged.
        for (int i = 0; i < channelFragments.length; i++) {
            if (channelFragments[i] != null) {
                channelFragments[i].setSelectedState(false);
            }
        }
        channelFragments[index].setSelectedState(true);

        currentIndex = index;

        portMediaView.removeAllViews();
        portMediaView.onPlaybackSetup(channelFragments[currentIndex], channelFragments[currentIndex].getDevicePlayer(), messageListener);
        portMediaView.updateRecordState();

        landMediaView.removeAllViews();
        landMediaView.onPlaybackSetup(channelFragments[currentIndex], channelFragments[currentIndex].getDevicePlayer(), messageListener);
        landMediaView.updateRecordState();
        actionBar.onPlaybackSetup(channelFragments[currentIndex], channelFragments[currentIndex].getDevicePlayer(), messageListener);
        updatePlayStatus();
        dispatcher.onStatusUpdate(PlayerStatusListener.PlayerStatus.STATUS_UPDATE_DEV_INFO);
        if (progressCallback != null) {
            progressCallback.onProgress(currentIndex);
        }
    }

    /**
     * Device of the selected channel in a group, or null
     */
    public DeviceItem getCurrentChannelDevice() {
        // Members are indexed by absolute channel; returns null for non-groups, a missing list or
        // an index past the end, e.g. 5 members with cameraPosition 1 and slot 1 gives 5 <= 5, so
        // null.
        if (!device.isGroup() || device.devices == null || device.devices.size() <= currentIndex + cameraPosition * 4) {
            return null;
        }
        return device.devices.get(currentIndex + cameraPosition * 4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the dispatcher built in initData.
        dispatcher.release();
    }
}

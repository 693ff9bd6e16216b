/*
 * A bar with two image buttons, enter full screen and single screen, that forward clicks as event
 * codes 8 and 0x2000000 to the listener passed to onPlaybackSetup. The setItems methods take a bit
 * mask built from the same two values and change the visibility, enabled state, selected state or
 * image of each button whose bit is set. The bar shows itself for status code 0 and in portrait
 * orientation. It hides for codes 1 to 5 and for any other orientation.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.playback.PlayerFragment;

public class MultiCameraActionBarView extends LinearLayout implements View.OnClickListener, PlayerStatusListener {
    private Context context;
    private DevicePlayer devicePlayer;
    private PlayerFragment mediaInfo;
    private ImageView singleScreenButton;
    private ImageView fullScreenButton;
    private PlayerMessageListener actionListener;

    public MultiCameraActionBarView(Context context) {
        this(context, null);
    }

    public MultiCameraActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiCameraActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Logger.trace();
        this.context = context;
        inflate(context, R.layout.media_view_camera_bar_multi, this);
        fullScreenButton = (ImageView) findViewById(R.id.item_enter_full_screen);
        singleScreenButton = (ImageView) findViewById(R.id.item_single_screen);
        // The styled attributes are obtained and recycled without reading any value.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewCameraBar);
        ta.recycle();

        fullScreenButton.setOnClickListener(this);
        singleScreenButton.setOnClickListener(this);
    }

    /**
     * Until this runs, actionListener is null and clicks are only logged.
     */
    @Override
    public void onPlaybackSetup(PlayerFragment playbackFragment, DevicePlayer player, PlayerMessageListener listener) {
        mediaInfo = playbackFragment;
        devicePlayer = player;
        actionListener = listener;
        // single screen (0x2000000) and full screen (8) items
        setItemsVisibility(33554440, VISIBLE);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    // /////////////////// PlayerStatusListener Func ///////////////////////////
    @Override
    public void onStatusUpdate(PlayerStatus status) {
        // No status is handled; the bar ignores status updates.
        switch (status) {
            default:
                break;
        }
    }

    @Override
    public void onStatusCode(int code) {
        // Codes above 5 or below 0 leave the visibility unchanged.
        switch (code) {
            case 0: {
                setVisibility(VISIBLE);
                break;
            }
            case 1: {
                setVisibility(GONE);
                break;
            }
            case 2: {
                setVisibility(GONE);
                break;
            }
            case 3: {
                setVisibility(GONE);
                break;
            }
            case 4: {
                setVisibility(GONE);
                break;
            }
            case 5: {
                setVisibility(GONE);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onScreenConfigChanged(Configuration config) {
        // Landscape and undefined orientations both count as not portrait and hide the bar.
        boolean flag = config.orientation ==Configuration.ORIENTATION_PORTRAIT;
        if (flag) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onPlayerChanged(DevicePlayer player) {
        devicePlayer = player;
    }

    @Override
    public void onProgress(int count, int cur) {
    }

    @Override
    public void onComplete(int what, boolean ok, String msg) {
    }

    @Override
    public void onMessage(int what, String msg) {
    }

    @Override
    public void onPlayerMessage(int what, Message msg) {
    }

    @Override
    public void onDeviceChanged(DeviceItem item) {
    }

    // //////////////////// Control Func ///////////////////////////////////////
    public void setItemsVisibility(int items, int visibility) {
        // Both bits can be set at once, which updates both buttons in one call.
        if ((items & 0x2000000) != 0 && null != singleScreenButton) singleScreenButton.setVisibility(visibility);
        if ((items & 8) != 0 && null != fullScreenButton) fullScreenButton.setVisibility(visibility);
    }

    /**
     * Bit 8 targets the full-screen button and bit 0x2000000 the single-screen button. The same
     * mapping is used by the next two methods.
     */
    public void setItemsEnable(int items, boolean enable) {
        if ((items & 8) != 0) fullScreenButton.setEnabled(enable);
        if ((items & 0x2000000) != 0 && null != singleScreenButton) singleScreenButton.setEnabled(enable);
    }

    public void setItemsSelected(int items, boolean flag) {
        if ((items & 8) != 0) fullScreenButton.setSelected(flag);
        if ((items & 0x2000000) != 0 && null != singleScreenButton) singleScreenButton.setSelected(flag);
    }

    public void setItemsImageRes(int items, int resId) {
        if ((items & 8) != 0) fullScreenButton.setImageResource(resId);
        if ((items & 0x2000000) != 0 && null != singleScreenButton) singleScreenButton.setImageResource(resId);
    }

    @Override
    public void onClick(View view) {
        // Without a listener the click is logged and dropped.
        if (null == actionListener) {
            Logger.log("this.mActionListener == null");
            return;
        }
        // The event codes sent here are the same bits the setItems methods test.
        switch (view.getId()) {
            case R.id.item_enter_full_screen: {
                actionListener.onEvent(8);
                break;
            }
            case R.id.item_single_screen: {
                actionListener.onEvent(33554432);
                break;
            }
            default: {
                break;
            }
        }
    }
}

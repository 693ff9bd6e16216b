/*
 * A bar of playback controls (stream quality, full screen, multi-screen and an angle indicator)
 * that a PlayerFragment drives through PlayerStatusListener callbacks. onPlaybackSetup must run
 * first: it stores the fragment, player and action listener that later callbacks and clicks use,
 * and picks which buttons show for the current device. Status, status-code, configuration and
 * completion callbacks then toggle the bar's visibility and the stream button's enabled state, and
 * refreshStreamButton swaps the stream icon to match the player's media type. Controls are
 * addressed by bit flags: 4 is the stream button, 8 full screen, 0x800000 the angle indicator and
 * 0x1000000 multi-screen.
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
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.support.prefs.PlayerPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AngleIndicator;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.multichannel.LiveSingleCameraFragment;
import com.cydedex.ui.media.playback.PlayerFragment;

/**
 * 播放控制栏
 */
public class CameraActionBarView extends LinearLayout implements View.OnClickListener, PlayerStatusListener {
  private Context            context;
  /**
   * Set in onPlaybackSetup; onComplete, onPlayerMessage and refreshStreamButton dereference it, so
   * they assume setup has already run.
   */
  private PlayerFragment     playController;
  private PlayerMessageListener actionListener;
  /**
   * Replaced by onPlayerChanged, so refreshStreamButton always reads the latest player.
   */
  private DevicePlayer       player;

  private AngleIndicator angleIndicator;
  private ImageView      streamButton;
  private ImageView      fullScreenButton;
  private ImageView      multiScreenButton;
  private RelativeLayout containerLayout;

  public CameraActionBarView(Context context) {
    this(context, null);
  }

  public CameraActionBarView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CameraActionBarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Logger.trace();
    this.context = context;
    View.inflate(context, R.layout.media_view_camera_bar, this);
    containerLayout = (RelativeLayout) findViewById(R.id.view_camera_bar_container_rl);
    streamButton = (ImageView) findViewById(R.id.item_stream);
    fullScreenButton = (ImageView) findViewById(R.id.item_enter_full_screen);
    multiScreenButton = (ImageView) findViewById(R.id.item_multi_screen);
    angleIndicator = (AngleIndicator) findViewById(R.id.angle_indicator);

    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ViewCameraBar);
    array.recycle();

    streamButton.setOnClickListener(this);
    fullScreenButton.setOnClickListener(this);
    multiScreenButton.setOnClickListener(this);
  }

  @Override
  public void onPlaybackSetup(final PlayerFragment playFragment, DevicePlayer player, PlayerMessageListener actionListener) {
    playController = playFragment;
    this.player = player;
    this.actionListener = actionListener;
    final DeviceItem item = this.playController.getCurrentDevice();

    // 不同设备不同播放条
    if (item.type() == 30) {
      // Type 30 gets flag 8 only, which shows full screen and hides the stream button; every other
      // type gets 12 and shows both.
      setVisibleItems(8);
    } else {
      setVisibleItems(12);
    }

    // 非宽屏设备背景需要透明
    if ((item.type() == 6 && !item.isWideScreen()) ||
        (item.type() == 3 || item.type() == 8) && !item.isDoorbellWideScreen()) {
      containerLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    // Live single-camera screens show the multi-screen button (0x1000000 = 16777216) and pass the
    // angle-indicator flag (0x800000 = 8388608) to be hidden.
    if (playFragment instanceof LiveSingleCameraFragment) {
      setItemsVisibility(16777216, View.VISIBLE);
      setItemsVisibility(8388608, View.GONE);
    }

    // 直播和当前设备播放不满足需要全屏播放时 不能进行切换
    if (player.isLive()) {
      // The full-screen button (flag 8) is disabled only when the device cannot play full screen
      // and is one of the same narrow types as above; non-live players keep it enabled.
      if (!item.isSupportFullScreenPlay() && (item.type() == 6 && !item.isWideScreen()
          || (item.type() == 3 || item.type() == 8) && !item.isDoorbellWideScreen())) {
        setItemsEnable(8, false);
      }
    }

    // Devices for which is180IpcCam() holds, outside the single-camera live view, show the angle
    // indicator, which is fed by the YUV view's angle callbacks. They also start its gyroscope
    // sensor unless the use_gyroscope preference is false (default true).
    if (item.is180IpcCam() && !(playFragment instanceof LiveSingleCameraFragment)) {
      AbsPlayView playView = this.playController.getPlayView();
      // A missing or non-YUV play view leaves the indicator's visibility as it was.
      if (angleIndicator != null && playView != null && playView instanceof YuvPlayView) {
        angleIndicator.setVisibility(View.VISIBLE);
        ((YuvPlayView) playView).setPlayerObserver(new AbsPlayView.PlayerObserver() {

          @Override
          public void onAngleChanged(float x, float y) {
            angleIndicator.setAngle(x, y);
          }
        });
        if (PlayerPrefs.getBoolean("use_gyroscope", true)) {
          ((YuvPlayView) playView).initSensor();
        }
      }
    } else {
      angleIndicator.setVisibility(View.GONE);
    }
  }

  @Override
  public void onStatusUpdate(final PlayerStatus status) {
    Logger.debug("111111111111111111115>" + status);
    // Every listed status except STOP_PLAYING and DO_PLAYING disables the stream button.
    // DO_PLAYING enables it and refreshes its icon; STOP_PLAYING only refreshes, which resets
    // enablement from whether the device is on.
    switch (status) {
      case STATUS_INITIAL: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_START_PLAY: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_PAUSE_PLAYING: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_STOP_PLAYING: {
        refreshStreamButton();
      }
      break;

      case STATUS_DO_PLAYING: {
        setItemsEnable(4, true);
        refreshStreamButton();
      }
      break;

      case STATUS_PERMISSION_LIMITED: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_CAMERA_OFF: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_CAMERA_OPEN_FAILED: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_OFFLINE: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_CONNECTION_BROKEN: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_CONNECTED_TIME_OUT: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_PLAY_FAILED: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_WAKE_UP_FAILED: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_CHANGE_STREAM: {
        setItemsEnable(4, false);
      }
      break;

      case STATUS_SLEEP: {
        setItemsEnable(4, false);
      }
      break;

      default:
        break;
    }
  }

  @Override
  public void onStatusCode(int code) {
    Logger.debug("11111111111111111113>" + code);
    // Codes 0 and 2 show the bar, with the stream and full-screen buttons (4|8 = 12) shown or
    // hidden respectively; codes 1, 3, 4 and 5 hide the whole bar; other codes change nothing.
    switch (code) {
      case 0:
        setVisibility(View.VISIBLE);
        setItemsVisibility(12, View.VISIBLE);
        break;

      case 1:
        setVisibility(View.GONE);
        break;

      case 2:
        setVisibility(View.VISIBLE);
        setItemsVisibility(12, View.GONE);
        break;

      case 3:
        setVisibility(View.GONE);
        break;

      case 4:
        setVisibility(View.GONE);
        break;

      case 5:
        setVisibility(View.GONE);
        break;

      default:
        break;
    }
  }

  @Override
  public void onScreenConfigChanged(Configuration newConfiguration) {
    boolean portrait = (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT);

    // The bar appears only in portrait while CallingController's call state is 0; landscape or any
    // other call state hides it.
    if (portrait && CallingController.getInstance().getCallState() == 0) {
      setVisibility(View.VISIBLE);
    } else {
      setVisibility(View.GONE);
    }
  }

  @Override
  public void onPlayerChanged(DevicePlayer player) {
    this.player = player;
  }

  @Override
  public void onStart() {

  }

  @Override
  public void onComplete(int ev, boolean success, String msg) {
    // Event 5 refreshes the stream icon on success or shows msg as a toast on failure; 13 disables
    // the stream button and 14 re-enables it only while the fragment reports playing.
    switch(ev) {
      case 5: {
        if (success) {
          refreshStreamButton();
        } else {
          ResourceHelper.showShortToast(msg);
        }
      }
      break;
      case 13: {
        setItemsEnable(4, false);
      }
      break;
      case 14:
        if (playController.isPlaying()) {
          setItemsEnable(4, true);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onMessage(int errno, String cause) {

  }

  @Override
  public void onProgress(int playState, int mediaType) {
  }

  @Override
  public void onDeviceChanged(DeviceItem device) {
  }

  /**
   * Unlike setItemsVisibility, a clear bit hides its button instead of leaving it alone: 8 shows
   * full screen and hides the stream button.
   */
  public void setVisibleItems(int items) {
    streamButton.setVisibility(((items & 4) != 0) ? View.VISIBLE : View.GONE);
    fullScreenButton.setVisibility(((items & 8) != 0) ? View.VISIBLE : View.GONE);
  }

  /**
   * Only views whose bit is set change. The angle indicator is never touched while the controller
   * is a LiveSingleCameraFragment, and the null checks cover layouts without these views.
   */
  public void setItemsVisibility(int items, int visibility) {
    if ((items & 0x800000) != 0) {
      if (angleIndicator != null && !(playController instanceof LiveSingleCameraFragment)) {
        angleIndicator.setVisibility(visibility);
      }
    }

    if ((items & 0x1000000) != 0) {
      if (multiScreenButton != null) {
        multiScreenButton.setVisibility(visibility);
      }
    }
    if ((items & 4) != 0) {
      streamButton.setVisibility(visibility);
    }
    if ((items & 8) != 0) {
      fullScreenButton.setVisibility(visibility);
    }
  }

  /**
   * Only bits 4 and 8 are honoured; any other bits are ignored.
   */
  public void setItemsEnable(int items, boolean enabled) {
    if ((items & 4) != 0) {
      streamButton.setEnabled(enabled);
    }
    if ((items & 8) != 0) {
      fullScreenButton.setEnabled(enabled);
    }
  }

  public void setItemsSelected(int items, boolean selected) {
    if ((items & 4) != 0) {
      streamButton.setSelected(selected);
    }
    if ((items & 8) != 0) {
      fullScreenButton.setSelected(selected);
    }
  }

  /**
   * The stream button's content description follows the icon: HD for play_stream_hd, LD for any
   * other resource.
   */
  public void setItemsImageRes(int items, int res) {
    if ((items & 4) != 0) {
      streamButton.setImageResource(res);
      streamButton.setContentDescription(res == R.drawable.play_stream_hd ? "HD" : "LD");
    }
    if ((items & 8) != 0) {
      fullScreenButton.setImageResource(res);
    }
  }

  @Override
  public void onClick(View view) {
    // Clicks that arrive before onPlaybackSetup has supplied a listener are logged and dropped.
    if (actionListener == null) {
      Logger.error("this.mActionListener == null");
      return;
    }

    // Each button sends its own flag value as the event code: 4, 0x1000000 or 8.
    switch (view.getId()) {
      case R.id.item_stream: {
        actionListener.onEvent(4);
      }
      break;

      case R.id.item_multi_screen: {
        actionListener.onEvent(16777216);
      }
      break;

      case R.id.item_enter_full_screen: {
        actionListener.onEvent(8);
      }
      break;

      default:
        break;
    }
  }

  @Override
  public void onPlayerMessage(int code, Message msg) {
    switch (code) {
      // Code 4096 applies msg.what directly as this view's visibility, so senders must put a View
      // visibility constant there; it is ignored unless the fragment reports a 9x16 device.
      case 4096:{
        if (playController.is9x16Device()) {
          setVisibility(msg.what);
        }
      }
      break;
      default:
        break;
    }
  }

  @Override
  public void onVisibilityChanged(int visibility) {

  }

  /**
   * For an SbellPlayer the icon follows its sub-player. Media type 2 shows the HD icon and any
   * other type the LD one; a null player or sub-player leaves the button unchanged.
   */
  private void refreshStreamButton() {
    DevicePlayer physicalPlayer;

    if (player instanceof SbellPlayer) {
      physicalPlayer = ((SbellPlayer) player).getSubPlayer();
    } else {
      physicalPlayer = player;
    }

    if (physicalPlayer != null) {
      if (physicalPlayer.getMediaType() == 2) {
        setItemsImageRes(4, R.drawable.play_stream_hd);
      } else {
        setItemsImageRes(4, R.drawable.play_stream_ld);
      }
      // Enablement here depends only on whether the current device is on, not on which status
      // triggered the refresh.
      setItemsEnable(4, playController.getCurrentDevice().isDeviceon());
    }
  }
}

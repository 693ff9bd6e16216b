/*
 * A one-time banner warning that a device's free cloud service ends within three days.
 * onPlaybackSetup checks the current device against the cloud cache and a per-device flag in
 * UserPrefs, then sets the flag and shows the banner with the device name and end date. Tapping
 * close hides it; tapping subscribe also opens a page keyed by the device's physical id. The view
 * registers with the default EventBus when it is constructed.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.manager.CloudDeviceCache;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.playback.PlayerFragment;

import com.cydedex.library.event.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 免费云即将到期播放界面
 */
public class CameraPlayFreeCloudExpiringView extends RelativeLayout implements View.OnClickListener, PlayerStatusListener {
  /**
   * Set in onPlaybackSetup and read on the subscribe tap to get the current device's physical id.
   */
  private PlayerFragment     playController;
  private PlayerMessageListener actionListener;
  private DevicePlayer player;

  private TextView  expiringText;
  private TextView  subscribeText;
  private ImageView closeButton;

  public CameraPlayFreeCloudExpiringView(Context context) {
    this(context,  null);
  }

  public CameraPlayFreeCloudExpiringView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CameraPlayFreeCloudExpiringView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    View.inflate(context, R.layout.media_merge_cloud_expiring_soon, this);
    expiringText = (TextView) findViewById(R.id.tv_free_cloud_expiring_soon);
    subscribeText = (TextView) findViewById(R.id.tv_free_cloud_expiring_soon_subscribe);
    closeButton = (ImageView) findViewById(R.id.iv_free_cloud_expiring_soon_close);

    // HTML collapses raw newlines, so they become <br/> before Html.fromHtml to keep the string's
    // line breaks.
    subscribeText.setText(
        Html.fromHtml(getResources()
            .getString(R.string.txt_free_cloud_expiring_soon_subscribe).replace("\n", "<br/>")));
    subscribeText.setOnClickListener(this);
    closeButton.setOnClickListener(this);
    // EventBus rejects registering an object that has no @Subscribe method, and handleEventBus
    // supplies one.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onPlaybackSetup(PlayerFragment playController, DevicePlayer player, PlayerMessageListener actionListener) {
    this.playController = playController;
    this.player = player;
    this.actionListener = actionListener;

    // 当云到期在3天之内,并且是第一次展示,提示
    final DeviceItem device = this.playController.getCurrentDevice();
    // Only owned devices with support_cvr and if_cvr both equal to 1 qualify; any other device
    // returns without touching the visibility.
    if (device.isOwned() && device.support_cvr == 1 && device.if_cvr == 1) {
      CloudDeviceItem cloudDev = CloudDeviceCache.getInstance().findByPhysicalId(device.physical_id);

      // A missing cached cloud record, or one whose status is not 1, shows nothing.
      if (cloudDev == null || cloudDev.status != 1) {
        return;
      }

      // Both values are in Unix seconds, so the difference is the remaining time in seconds.
      long curTime = System.currentTimeMillis() / 1000L;
      long remainTime = cloudDev.end_time - curTime;
      boolean has = UserPrefs.getBoolean("free_cloud_expiring" + device.physical_id, false);

      // 259200 seconds is 3 × 24 × 3600, three days. With 100000 seconds left on a device not yet
      // warned, the banner shows; an expired plan (0 or less) or one more than three days away
      // shows nothing.
      if (remainTime > 0L && remainTime <= 259200L && !has) {
        // The flag is stored before the banner appears, so each physical_id is warned at most once
        // while this preference is kept.
        UserPrefs.putBoolean("free_cloud_expiring" + device.physical_id, true);
        setVisibility(View.VISIBLE);
        String hint = getResources().getString(R.string.txt_free_cloud_expiring_soon);
        // end_time is converted to milliseconds for the formatter; the format string takes the
        // device name first and the date second.
        String date = TimeUtil.formatTimeLocal("MM/dd/yyyy", cloudDev.end_time * 1000L);
        String addHint = String.format(hint, device.getDeviceName(), date);
        expiringText.setText(addHint);
      }
    }
  }

  @Override
  public void onStart() {

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_free_cloud_expiring_soon_close: { // 关闭免费云即将到期提示
        setVisibility(View.GONE);
      }
      break;

      case R.id.tv_free_cloud_expiring_soon_subscribe: {
        // Hides the banner before opening the page for the current device.
        setVisibility(View.GONE);
        BrowserLauncher.openFormattedPage(getContext(), playController.getCurrentDevice().physical_id);
      }
      break;

      default:
        break;
    }
  }

  @Override
  public void onStatusUpdate(PlayerStatus status) {

  }

  @Override
  public void onStatusCode(int code) {
  }

  @Override
  public void onScreenConfigChanged(Configuration newConfiguration) {
  }

  @Override
  public void onPlayerChanged(DevicePlayer player) {
    this.player = player;
  }

  @Override
  public void onComplete(int ev, boolean success, String msg) {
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

  @Override
  public void onPlayerMessage(int code, Message msg) {

  }

  @Override
  public void onVisibilityChanged(int visibility) {

  }

  public void setItemsVisibility(int items, int visibility) {

  }

  public void setItemsEnable(int items, boolean enabled) {

  }

  public void setItemsSelected(int items, boolean selected) {

  }

  public void setItemsImageRes(int items, int res) {

  }

  /**
   * Receives EventMessage posts on the main thread and ignores them.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleEventBus(EventMessage event) {
  }
}

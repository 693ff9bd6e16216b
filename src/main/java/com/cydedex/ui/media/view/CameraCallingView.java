/*
 * A doorbell call prompt whose voice-message, refuse and accept buttons forward to the shared
 * CallingController singleton. onPlaybackSetup fetches that singleton and stores the fragment, so
 * it must run before onStart or any click. onStatusCode shows the prompt for codes 1, 3 and 5 and
 * hides it for 0, 2 and 4, the reverse of what CameraActionBarView does for the same codes. The
 * remaining listener and item methods have empty bodies.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.media.callback.PlayerMessageListener;
import com.cydedex.ui.media.callback.PlayerStatusListener;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.playback.PlayerFragment;

/**
 * 设备呼叫入口界面
 */
public class CameraCallingView extends LinearLayout implements View.OnClickListener, PlayerStatusListener {

  /**
   * The singleton obtained in onPlaybackSetup; it is null until then.
   */
  private CallingController callingController;
  private PlayerFragment      playController;

  private TextView voiceMsgText;
  private TextView refuseText;
  private TextView acceptText;

  public CameraCallingView(Context context) {
    this(context, null);
  }

  public CameraCallingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CameraCallingView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    View.inflate(context, R.layout.media_view_doorbell_calling, this);
    voiceMsgText = (TextView) findViewById(R.id.calling_tv_voice_msg);
    refuseText = (TextView) findViewById(R.id.calling_tv_refuse);
    acceptText = (TextView) findViewById(R.id.calling_tv_accept);

    voiceMsgText.setOnClickListener(this);
    acceptText.setOnClickListener(this);
    refuseText.setOnClickListener(this);
  }

  @Override
  public void onPlaybackSetup(PlayerFragment playFragment, DevicePlayer player, PlayerMessageListener actionListener) {
    this.playController = playFragment;
    this.callingController = CallingController.getInstance();
    // The voice-message option appears only for devices the user owns; refuse and accept keep the
    // visibility the layout gives them.
    voiceMsgText.setVisibility(playFragment.getCurrentDevice().isOwned() ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onStart() {
    // Calls stopCalling on every start and relies on callingController having been assigned.
    callingController.stopCalling();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.calling_tv_voice_msg: {
        // Uses the fragment's activity both as the context and for its support fragment manager,
        // so the fragment must be attached when this is clicked.
        callingController.showVoiceMessageSheet(playController.getActivity(), playController.getActivity().getSupportFragmentManager());
      }
      break;

      case R.id.calling_tv_refuse: {
        callingController.refuseCall();
      }
      break;

      case R.id.calling_tv_accept: {
        callingController.acceptCall();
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
    // Codes outside 0 to 5 leave the visibility unchanged.
    switch (code) {
      case 0: {
        setVisibility(View.GONE);
        break;
      }

      case 1: {
        setVisibility(View.VISIBLE);
        break;
      }

      case 2: {
        setVisibility(View.GONE);
        break;
      }

      case 3: {
        setVisibility(View.VISIBLE);
        break;
      }

      case 4: {
        setVisibility(View.GONE);
        break;
      }

      case 5: {
        setVisibility(View.VISIBLE);
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onScreenConfigChanged(Configuration newConfiguration) {

  }

  @Override
  public void onPlayerChanged(DevicePlayer player) {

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

  public void setItemsVisibility(int items, int visibility) {

  }

  public void setItemsEnable(int items, boolean enabled) {

  }

  public void setItemsSelected(int items, boolean selected) {

  }

  public void setItemsImageRes(int items, int res) {

  }


  @Override
  public void onPlayerMessage(int code, Message msg) {

  }

  @Override
  public void onVisibilityChanged(int visibility) {

  }
}

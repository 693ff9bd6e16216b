/*
 * Lets the user turn sound detection on or off for a device and choose its sensitivity with three
 * buttons. The device id and a type value come from the arguments. initViews wires the listeners
 * and immediately queries the device by id, then fills the switch and the sensitivity from the
 * first item of the response's "data" array. Each change goes out through
 * DeviceApi.setDeviceParamById, and the local fields and views change only after the server
 * reports success. As a result, soundDetectionState and soundSensitivity hold the last confirmed
 * values. The sensitivity panel is shown only while detection is on.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ThreeButtonsView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundDetectionFragment extends SwipeBackFragment implements LoadingSwitch.OnSwitchListener, ThreeButtonsView.OnButtonClickListener

{

  private TextTextItemView soundDetectionItem;
  private LoadingSwitch soundDetectionSwitch;
  private View containerView;
  private ThreeButtonsView sensitivityView;
  private Dialog loadingDialog;
  private DeviceItem deviceItem;
  /**
   * Passed unchanged into every setDeviceParamById call.
   */
  private int type;

  private String deviceId;
  /**
   * Last confirmed detection state; 1 means on, and any other value is treated as off.
   */
  private int soundDetectionState;
  /**
   * Compared with each tapped position, so tapping the current choice sends nothing.
   */
  private int soundSensitivity;

  public static SoundDetectionFragment newInstance (String deviceId, int type) {
    SoundDetectionFragment fragment = new SoundDetectionFragment();
    Bundle bundle = new Bundle();
    bundle.putString("extra_device_id", deviceId);
    bundle.putInt("type", type);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    deviceId = getArguments().getString("extra_device_id");
    type = getArguments().getInt("type");
  }

  @Override
  protected View createContentView (LayoutInflater inflater, ViewGroup container) {
    return inflater.inflate(R.layout.fragment_set_sound_detection, null);
  }

  @Override
  protected void initViews () {
    soundDetectionItem = (TextTextItemView)findView(R.id.item_sound_detection_switch);
    soundDetectionSwitch = soundDetectionItem.getLoadingSwitchView();
    containerView = findView(R.id.ll_container);
    sensitivityView = (ThreeButtonsView)findView(R.id.tbv_sound_detection_sensitivity);
    // The switch starts as on before the device query answers; applySoundDetectionState then sets
    // it to the loaded value.
    soundDetectionSwitch.setSwitchState(1);

    setListeners();
    // Loading has to follow the findView calls, because its callback writes into these views.
    loadSoundDetection();
  }

  @Override
  protected void initData (Bundle savedInstanceState) {
    setTitleRes(R.string.txt_setting_item_sound_detection);
  }

  public void setListeners () {
    soundDetectionSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

      @Override
      public void onCheckedChanged (View v, int checkedState) {
        // A checked state of 1 requests detection on (value 1); any other state requests off (0).
        if (checkedState == 1) {
          setSoundDetection(1);
        } else {
          setSoundDetection(0);
        }
      }
    });

    sensitivityView.setOnButtonClickListener(this);
  }

  public void loadSoundDetection () {
    // The callback dismisses this dialog on every outcome, success or error.
    loadingDialog = DialogUtils.showLoadingDialog(getContext());
    DeviceApi.queryDevicesByIds(deviceId, new HttpRequestManager.ResultCallback() {

      @Override
      public void onHttpResult (int errCode, JSONObject result) {
        loadingDialog.dismiss();
        if (ErrorCodes.isSuccessCode(errCode)) {
          try {
            // The query is for a single id, so only the first element of "data" is used. A parse
            // error leaves deviceItem unchanged, which is null on the first load, and that leads
            // to the error toast below.
            JSONObject dataJson = result.getJSONArray("data").getJSONObject(0);
            deviceItem = DeviceItem.createFromJson(dataJson);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          if (deviceItem != null) {
            applySoundDetectionState(deviceItem.sound_detection);
            applySensitivity(deviceItem.sound_sensitivity);

          } else
            ResourceHelper.showShortToastRes(R.string.errcode_100100107);
        } else {
          ResourceHelper.showShortToastRes(R.string.errcode_100100107);
        }
      }
    });
  }

  @Override
  public void onSwitchClick (View v, int checkedState) {
    // Sends the opposite of the reported state: 1 sends 0, and anything else sends 1.
    if (checkedState == 1) {
      setSoundDetection(0);
    } else {
      setSoundDetection(1);
    }
  }

  @Override
  public void onClick (int position) {
    // The position comes from ThreeButtonsView. If it equals the confirmed value, no dialog
    // appears and no request is made.
    if (soundSensitivity != position) {
      loadingDialog = DialogUtils.showLoadingDialog(activity);
      DeviceApi.setDeviceParamById(deviceId, type, "sound_sensitivity", position, new HttpCallbacks.ResultCallback() {

        @Override
        public void onResult (int result) {
          loadingDialog.dismiss();
          if (ErrorCodes.isSuccessCode(result)) {
            // soundSensitivity changes only on success, so a failed request keeps the previous
            // confirmed value.
            applySensitivity(position);

            ResourceHelper.showShortToastRes(R.string.errcode_100100074);
          } else {
            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
          }
        }
      });
    }
  }

  private void applySensitivity (int position) {
    soundSensitivity = position;
    this.sensitivityView.setPosition(position);
  }

  /**
   * Any value other than 1 turns the switch off and hides the sensitivity panel with GONE, which
   * also frees its layout space.
   */
  private void applySoundDetectionState (int result) {
    soundDetectionState = result;
    if (soundDetectionState == 1) {
      containerView.setVisibility(View.VISIBLE);
      this.soundDetectionSwitch.setSwitchState(1);

    } else {
      this.soundDetectionSwitch.setSwitchState(0);
      containerView.setVisibility(View.GONE);
    }
  }

  private void setSoundDetection (final int result) {
    // The switch stays in its loading state until the reply comes. On failure it is cancelled and
    // the error text for the code is shown, and soundDetectionState keeps its old value.
    soundDetectionSwitch.setLoading(true);
    DeviceApi.setDeviceParamById(deviceId, type, "sound_detection", result, new HttpCallbacks.ResultCallback() {

      @Override
      public void onResult (int errCode) {
        soundDetectionSwitch.setLoading(false);
        if (ErrorCodes.isSuccessCode(errCode)) {
          // result is final so the callback can apply exactly the value that was requested.
          applySoundDetectionState(result);
          ResourceHelper.showShortToastRes(R.string.errcode_100100074);
        } else {
          soundDetectionSwitch.cancel();
          ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errCode));
        }
      }
    });
  }
}

/*
 * Builds a settings screen with two groups of toggles. The master, sound, vibrate and light
 * switches are stored locally in UserPrefs: the master flag as a boolean and the other three as
 * bits of one int. initData reads them and the listeners write them. The four detection category
 * switches are kept on the server. They start disabled, and checkCvrSupport enables them only when
 * a device reports if_cvr equal to 1. refreshSwitchStates then loads their values, and each change
 * posts all four values through saveMotionConfig. The four state fields are the cache shared by
 * the load, the listener and the request body, and the listener keeps at least one category on.
 */
package com.cydedex.ui.settings;

import android.app.Notification;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.service.PushNotifier;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment answers LoadingSwitch.OnSwitchListener through onSwitchClick, while initViews wires
 * every switch to checkedListener.
 */
public class NotificationManageFragment extends SwipeBackFragment implements LoadingSwitch.OnSwitchListener{
    private TextTextItemView notificationItem;
    private TextTextItemView soundItem;
    private TextTextItemView vibrateItem;
    private TextTextItemView lightItem;
    private LoadingSwitch notificationSwitch;
    private LoadingSwitch soundSwitch;
    private LoadingSwitch vibrateSwitch;
    private LoadingSwitch lightSwitch;
    private LinearLayout subContainer;
    /**
     * Cached category values, 1 for on and 0 for off, as passed to the switches. They start at 1,
     * so the switches show on if the fetch fails before parsing. Each listener branch compares
     * against these fields and updates them before it builds the request body.
     */
    private int peopleState = 1 ;
    private int animalState = 1;
    private int vehicleState = 1;
    private int otherState = 1;
    private TextTextItemView peopleItem;
    private TextTextItemView animalItem;
    private TextTextItemView vehicleItem;
    private TextTextItemView otherItem;
    private LoadingSwitch peopleSwitch;
    private LoadingSwitch animalSwitch;
    private LoadingSwitch vehicleSwitch;
    private LoadingSwitch otherSwitch;
    /**
     * This hint is visible while the category switches are disabled and hidden once
     * setSwitchesEnabled(true) runs.
     */
    private TextView hintText;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.setting_fragment_notification_manage, null);
    }

    @Override
    protected void initViews() {
        notificationItem = (TextTextItemView) findView(R.id.item_notification);
        soundItem = (TextTextItemView) findView(R.id.item_notification_mgr_sound);
        vibrateItem = (TextTextItemView) findView(R.id.item_notification_mgr_vibrate);
        lightItem = (TextTextItemView) findView(R.id.item_notification_mgr_light);
        peopleItem = (TextTextItemView) findView(R.id.item_ai_people);
        animalItem = (TextTextItemView) findView(R.id.item_ai_animal);
        vehicleItem = (TextTextItemView) findView(R.id.item_ai_vehicles);
        otherItem = (TextTextItemView) findView(R.id.item_ai_other);
        hintText = (TextView) findView(R.id.tv_hint);
        // Only the people row's value text is grayed here; the key text of all four category rows
        // is colored in setSwitchesEnabled.
        peopleItem.getValueView().setTextColor(Color.GRAY);

        notificationSwitch = notificationItem.getLoadingSwitchView();
        soundSwitch = soundItem.getLoadingSwitchView();
        vibrateSwitch = vibrateItem.getLoadingSwitchView();
        lightSwitch = lightItem.getLoadingSwitchView();

        peopleSwitch = peopleItem.getLoadingSwitchView();
        vehicleSwitch = vehicleItem.getLoadingSwitchView();
        animalSwitch = animalItem.getLoadingSwitchView();
        otherSwitch  = otherItem.getLoadingSwitchView();
        // The category switches start disabled with the hint visible until checkCvrSupport's
        // callback decides, so they can't be toggled before their server values are known.
        setSwitchesEnabled(false);

        subContainer = (LinearLayout) findView(R.id.item_notification_sub_container);

        // All eight switches share one listener, which tells them apart by comparing view
        // references.
        notificationSwitch.setOnCheckedChangedListener(checkedListener);
        soundSwitch.setOnCheckedChangedListener(checkedListener);
        vibrateSwitch.setOnCheckedChangedListener(checkedListener);
        lightSwitch.setOnCheckedChangedListener(checkedListener);

        peopleSwitch.setOnCheckedChangedListener(checkedListener);
        vehicleSwitch.setOnCheckedChangedListener(checkedListener);
        animalSwitch.setOnCheckedChangedListener(checkedListener);
        otherSwitch.setOnCheckedChangedListener(checkedListener);
        // This runs last because its callback uses the category switches and items assigned above.
        checkCvrSupport();
    }

    /**
     * 根据CVR支撑决定是否启用/禁用switch
     */
    private void setSwitchesEnabled(boolean enabled) {
        // Both the switch and the row-click toggle are changed, so a disabled row can't be flipped
        // by tapping either one.
        peopleSwitch.setEnabled(enabled);
        vehicleSwitch.setEnabled(enabled);
        animalSwitch.setEnabled(enabled);
        otherSwitch.setEnabled(enabled);
        peopleItem.setClickForToggle(enabled);
        animalItem.setClickForToggle(enabled);
        vehicleItem.setClickForToggle(enabled);
        otherItem.setClickForToggle(enabled);
        // Gray key text with a visible hint marks the unavailable state; black text with the hint
        // gone restores the normal look.
        if (!enabled) {
            peopleItem.setKeyTextColor(Color.GRAY);
            animalItem.setKeyTextColor(Color.GRAY);
            vehicleItem.setKeyTextColor(Color.GRAY);
            otherItem.setKeyTextColor(Color.GRAY);
            hintText.setVisibility(View.VISIBLE);
        } else {
            peopleItem.setKeyTextColor(Color.BLACK);
            animalItem.setKeyTextColor(Color.BLACK);
            vehicleItem.setKeyTextColor(Color.BLACK);
            otherItem.setKeyTextColor(Color.BLACK);
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * 检查是否有设备支撑CVR
     */
    private void checkCvrSupport() {
        DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> devList) {
                // This starts false, so an empty device list leaves the category switches
                // disabled. The first device with if_cvr of 1 is enough to enable them and ends
                // the scan.
                boolean ai_enable = false;

                for (DeviceItem item : devList) {
                    if (item.if_cvr == 1) {
                        ai_enable = true;
                        break;
                    }
                }

                setSwitchesEnabled(ai_enable);
                if (ai_enable) {
                    // Server values are fetched only when the switches are usable; otherwise the
                    // switches keep their initial display.
                    refreshSwitchStates();
                }
            }
        });
    }

    /**
     * 刷新开关的状态设置
     */
    private void refreshSwitchStates() {
        AccountManager2.fetchUserSettings(new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject object) {
                // Only a success code leads to parsing; a failure just logs and falls through to
                // apply the cached fields.
                if (ErrorCodes.isSuccessCode(result)) {
                    Logger.log("---getConfigMode:" + object.toString());
                    JSONObject ai_notification_object = null;
                    try {
                        // Fields are assigned one at a time, so a missing key throws after the
                        // earlier fields are updated. For example, without vehicle_motion, people
                        // and animal take the server values while vehicle and other keep their
                        // previous values (1 on a first load).
                        ai_notification_object = (JSONObject) object.get("ai_notification");
                        peopleState = (int) ai_notification_object.get("people_motion");
                        animalState = (int) ai_notification_object.get("animal_motion");
                        vehicleState = (int) ai_notification_object.get("vehicle_motion");
                        otherState = (int) ai_notification_object.get("other_motion");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.log("---get mode fail ---");
                }
                // These calls run after both branches, so after each fetch the switches show
                // whatever the four fields hold.
                peopleSwitch.setState(peopleState);
                animalSwitch.setState(animalState);
                vehicleSwitch.setState(vehicleState);
                otherSwitch.setState(otherState);
            }
        });
    }
    private void saveMotionConfig(String msg) {
        // The body is the full four-key JSON built by the listener. The callback only logs, so on
        // failure the switch and the cached field keep the new value.
        AccountManager2.setAiNotification(msg,new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject object) {
                if (ErrorCodes.isSuccessCode(result)) {
                    Logger.log("---set mode ok ---");
                }else {
                    Logger.log("---set mode fail ---");
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.setting_notification_manager);
        // A missing key defaults to true, so the master switch starts on and the sub-settings
        // container visible.
        boolean show = UserPrefs.getBoolean("dose_show_notification", true);
        notificationSwitch.setState(show ? 1 : 0);
        subContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        // The default -1 has every bit set, so with no stored value sound, vibrate and lights all
        // read as on. Each switch tests its own Notification.DEFAULT_* bit (1, 2 and 4).
        int action = UserPrefs.getInt("notification_alert_action", -1);
        soundSwitch.setState((action & Notification.DEFAULT_SOUND) != 0 ? 1 : 0);
        vibrateSwitch.setState((action & Notification.DEFAULT_VIBRATE) != 0 ? 1 : 0);
        lightSwitch.setState((action & Notification.DEFAULT_LIGHTS) != 0 ? 1 : 0);
    }

    @Override
    public void onSwitchClick(View view, int currentState) {
        // Here currentState is the state before the click, so check is the opposite state to
        // apply; for example, currentState 1 gives check false and the switch is set to 0.
        boolean check = currentState != 1;
        if (view == notificationSwitch) {
            notificationSwitch.setState(check ? 1 : 0);
            subContainer.setVisibility(check ? View.VISIBLE : View.GONE);
            UserPrefs.putBoolean("dose_show_notification", check);
        } else if (view == soundSwitch) {
            soundSwitch.setState(check ? 1 : 0);
            // This reads and rewrites the whole int, setting or clearing just one bit. From the
            // default -1, turning sound off stores -1 & ~1 = -2, which leaves vibrate and lights
            // on.
            int action = UserPrefs.getInt("notification_alert_action", -1);
            UserPrefs.putInt("notification_alert_action", check ? action | Notification.DEFAULT_SOUND : action & ~Notification.DEFAULT_SOUND);
        } else if (view == vibrateSwitch) {
            vibrateSwitch.setState(check ? 1 : 0);
            int action = UserPrefs.getInt("notification_alert_action", -1);
            UserPrefs.putInt("notification_alert_action", check ? action | Notification.DEFAULT_VIBRATE : action & ~Notification.DEFAULT_VIBRATE);
        } else if (view == lightSwitch) {
            lightSwitch.setState(check ? 1 : 0);
            int action = UserPrefs.getInt("notification_alert_action", -1);
            UserPrefs.putInt("notification_alert_action", check ? action | Notification.DEFAULT_LIGHTS : action & ~Notification.DEFAULT_LIGHTS);
        } else {
            // Any other view only logs a trace; the category switches are not handled on this
            // path.
            Logger.logTrace();
        }
    }
    /**
     * Unlike in onSwitchClick, currentState here is the new state, so 1 means the switch is now
     * on.
     */
    LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int currentState) {
            boolean check = currentState == 1;
            // This flag is set on every call, for any of the eight switches, before the branch for
            // that switch runs.
            PushNotifier.chatPending = true;
            if (view == notificationSwitch) {
                subContainer.setVisibility(check ? View.VISIBLE : View.GONE);
                UserPrefs.putBoolean("dose_show_notification", check);
            } else if (view == soundSwitch) {
                // These branches use the same read-modify-write of the shared alert int as
                // onSwitchClick, without calling setState, since the switch already shows the new
                // state.
                int action = UserPrefs.getInt("notification_alert_action", -1);
                UserPrefs.putInt("notification_alert_action", check ? action | Notification.DEFAULT_SOUND : action & ~Notification.DEFAULT_SOUND);
            } else if (view == vibrateSwitch) {
                int action = UserPrefs.getInt("notification_alert_action", -1);
                UserPrefs.putInt("notification_alert_action", check ? action | Notification.DEFAULT_VIBRATE : action & ~Notification.DEFAULT_VIBRATE);
            } else if (view == lightSwitch) {
                int action = UserPrefs.getInt("notification_alert_action", -1);
                UserPrefs.putInt("notification_alert_action", check ? action | Notification.DEFAULT_LIGHTS : action & ~Notification.DEFAULT_LIGHTS);
            }else if (view  == peopleSwitch) {
                // A state equal to the cached value sends nothing, so a callback that repeats the
                // known state causes no request.
                if (currentState == peopleState) return ;
                // The field is updated before the all-off test, so the test and the log reflect
                // the new value.
                peopleState = currentState;
                Logger.logWithTag("jb:","currentState="+currentState+" people_motion_state:"+peopleState+" animal_motion_state:"+animalState
                        +" vehicle_motion_state:"+vehicleState+" other_motion_state:"+otherState
                );
                // This keeps at least one category on. With animal, vehicle and other already 0,
                // turning people off shows the toast and puts the switch and field back to 1
                // without sending a request.
                if (currentState == 0 && animalState == 0 && vehicleState == 0 && otherState == 0) {
                    ResourceHelper.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    peopleSwitch.setState(1);
                    peopleState = 1;
                } else {
                    // The request carries all four values, not just the changed one: the new state
                    // comes from currentState and the rest from the cached fields.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("people_motion",currentState);
                        jsonObject.put("animal_motion",animalState);
                        jsonObject.put("vehicle_motion",vehicleState);
                        jsonObject.put("other_motion",otherState);
                        Logger.log("jb:"+jsonObject.toString());
                        saveMotionConfig(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else if (view == animalSwitch) {
                // The animal branch follows the same rules as the people branch: skip an unchanged
                // state, refuse to turn off the last category, and otherwise send all four values.
                if (currentState == animalState) return ;
                animalState = currentState;
                Logger.logWithTag("jb:","currentState="+currentState+" people_motion_state:"+peopleState+" animal_motion_state:"+animalState
                        +" vehicle_motion_state:"+vehicleState+" other_motion_state:"+otherState
                );
                if (currentState == 0 && peopleState == 0 && vehicleState == 0 && otherState == 0) {
                    ResourceHelper.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    animalSwitch.setState(1);
                    animalState = 1;
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("people_motion",peopleState);
                        jsonObject.put("animal_motion",currentState);
                        jsonObject.put("vehicle_motion",vehicleState);
                        jsonObject.put("other_motion",otherState);
                        animalState = currentState;
                        Logger.log("jb:"+jsonObject.toString());
                        saveMotionConfig(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else if (view == vehicleSwitch) {
                // The vehicle branch follows the same pattern, with vehicle_motion taken from
                // currentState.
                if (currentState == vehicleState) return ;
                vehicleState = currentState;
                Logger.logWithTag("jb:","currentState="+currentState+" people_motion_state:"+peopleState+" animal_motion_state:"+animalState
                        +" vehicle_motion_state:"+vehicleState+" other_motion_state:"+otherState
                );
                if (currentState == 0 && peopleState == 0 && animalState == 0 && otherState == 0) {
                    ResourceHelper.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    vehicleSwitch.setState(1);
                    vehicleState = 1;
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("people_motion",peopleState);
                        jsonObject.put("animal_motion",animalState);
                        jsonObject.put("vehicle_motion",currentState);
                        jsonObject.put("other_motion",otherState);
                        vehicleState = currentState;
                        Logger.log("jb:"+jsonObject.toString());
                        saveMotionConfig(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else if (view == otherSwitch) {
                if (currentState == otherState) return ;
                otherState = currentState;
                Logger.logWithTag("jb:","currentState="+currentState+" people_motion_state:"+peopleState+" animal_motion_state:"+animalState
                        +" vehicle_motion_state:"+vehicleState+" other_motion_state:"+otherState
                );
                // For example, with people, animal and vehicle at 0 and other turned off, the
                // toast shows and other returns to 1.
                if (currentState == 0 && peopleState == 0 && animalState == 0 && vehicleState == 0) {
                    ResourceHelper.showCenteredToastRes(R.string.setting_notification_manager_ai_atleast_one);
                    otherSwitch.setState(1);
                    otherState = 1;
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("people_motion",peopleState);
                        jsonObject.put("animal_motion",animalState);
                        jsonObject.put("vehicle_motion",vehicleState);
                        jsonObject.put("other_motion",currentState);
                        otherState = currentState;
                        Logger.log("jb:"+jsonObject.toString());
                        saveMotionConfig(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    };

}

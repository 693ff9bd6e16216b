/*
 * Drives a four-page light control screen for one device. Opening it loads the device by the
 * intent id, builds the tab bar and a non-swipeable pager of switch, white, color and theme pages,
 * and then queries the server to refresh the device status. Tab clicks and the pages' applyColor
 * calls all go through sendLightControl. On success it copies the sent values into the shared
 * deviceItem, saves it through DeviceManager and moves to the page matching the new state.
 * selectTab keeps the tab styling and currentPage in step with the shown page.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 设备灯光控制
 */
public class LightControlActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Shared with the pages through getDeviceItem and mutated in place after each successful
     * request, so pages read the latest sent state.
     */
    private DeviceItem deviceItem;
    private TextView titleView;
    private LazyViewPager viewPager;
    private TextView switchButton, sunLightButton, colorButton, themeButton;
    private FrameLayout container;
    /**
     * Written only in selectTab, so this is the last page whose tab was styled.
     */
    private int currentPage = 0;
    /**
     * Holds at most one loading dialog; sendLightControl replaces it and its callback uses null
     * here to mean the response was already handled.
     */
    private Dialog loadingDialog;
    /**
     * Timestamp for the 500 ms throttle in applyColor.
     */
    private long lastClickTime = 0;

    @Override protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_light_control);
        setTitle("");
        titleView = (TextView)mToolbar.findViewById(R.id.common_toolbar_title);
        titleView.setText(R.string.txt_setting_light);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setVisibility(View.VISIBLE);
        // Stays up until the status query answers; if DeviceManager is null, no load starts and
        // nothing here dismisses it.
        loadingDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_please);
        DeviceManager manager = DeviceManager.getInstance();
        if (manager != null) {
            manager.loadDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
                @Override public void onDevice(DeviceItem item) {
                    if (item != null) {
                        deviceItem = item;
                        // Tabs and pager are built only after the device is known, because
                        // syncViewPager reads deviceItem right away.
                        initTabViews();
                        DeviceApi.queryDevicesByIds(deviceItem.physical_id, new StatusResultListener());
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    private void initTabViews() {
        container = (FrameLayout)findViewById(R.id.fl_container);
        switchButton = (TextView)findViewById(R.id.tv_turn_off);
        sunLightButton = (TextView)findViewById(R.id.tv_sun_light);
        colorButton = (TextView)findViewById(R.id.tv_color);
        themeButton = (TextView)findViewById(R.id.tv_theme);

        switchButton.setOnClickListener(this);
        sunLightButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        themeButton.setOnClickListener(this);

        // The switch tab starts white; selectTab restyles it each time a page is selected.
        switchButton.setTextColor(getResources().getColor(R.color.white));

        viewPager = (LazyViewPager)findViewById(R.id.view_pager);
        // Swiping is off, so the page changes only through setCurrentItem calls in this class.
        viewPager.setTouchable(false);
        viewPager.setAdapter(new LazyBaseViewPagerAdapter(getSupportFragmentManager()) {
            @Override public Fragment getItem(int position) {
                // Tab styling happens when a page fragment is created and on every page change.
                selectTab(position);
                SwipeBackFragment fragment = null;
                switch (position) {
                case 0:
                    fragment = new SwitchFragment();
                    break;

                case 1:
                    fragment = new WhiteLightFragment();
                    break;

                case 2:
                    fragment = new LightColorFragment();
                    break;

                case 3:
                    fragment = new ColorThemeFragment();
                    break;

                default:
                    fragment = new LightColorFragment();
                    break;
                }
                return fragment;
            }

            @Override public int getCount() {
                return 4;
            }
        });
        syncViewPager();
    }

    /**
     * Maps the device state to a page: light_switch not 1 gives 0; light on with white_switch 1
     * gives 1; light on without white gives 3 when color_template_id is above 6, else 2. Example:
     * light_switch 1, white_switch 2, color_template_id 8 gives page 3.
     */
    private void syncViewPager() {
        int index = 0;
        if (deviceItem.light_switch == 1) {
            index = 1;
            if (deviceItem.white_switch != 1) {
                if (deviceItem.color_template_id > 6) {
                    index = 3;
                } else {
                    index = 2;
                }
            }
        }
        // Skips the jump when the page is already current, which avoids restyling tabs again.
        if (index != currentPage) {
            viewPager.setCurrentItem(index, false);
            selectTab(index);
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_turn_off:// 关灯或启动灯光
            // Turning off jumps to page 0 after success. Turning on passes position -1, so
            // syncViewPager then chooses the page from the stored white and template values.
            if (deviceItem.light_switch == 1) {
                sendLightControl("2", null, null, null, -1, -1, -1, 0, null);
            } else {
                sendLightControl("1", null, null, null, -1, -1, -1, -1, null);
            }
            break;

        case R.id.tv_sun_light:// 开白色灯
            // Does nothing while the light is off or white light is already on.
            if (deviceItem.light_switch == 1 && deviceItem.white_switch != 1) {
                sendLightControl(null, "1", null, null, -1, -1, -1, 1, null);
            }
            break;

        case R.id.tv_color:// 开彩色灯
            if (deviceItem.light_switch == 1) {
                // Sends white_switch "2" with color template 1, the device's color_id and its
                // current color string, and lands on page 2, which also writes that rgb into
                // template "1".
                sendLightControl(null, "2", null, LightColorFragment.getDeviceColorString(deviceItem), 1, deviceItem.color_id, -1, 2, null);
            }
            break;

        case R.id.tv_theme:
            if (deviceItem.light_switch == 1) {
                // Sends the current theme_id as both template and theme id. Theme 49 gets
                // breathe_switch "1" and rgb "0,0,0" instead of the ColorThemeFragment color.
                sendLightControl(null, "2", deviceItem.theme_id == 49 ? "1" : null,
                        deviceItem.theme_id == 49 ? "0,0,0" : ColorThemeFragment.getThemeColor(deviceItem.theme_id),
                        deviceItem.theme_id, -1, deviceItem.theme_id, 3, null);
            }
            break;
        }
    }

    /**
     * Leaves the switch tab out, so it stays clickable on every page.
     */
    private void setTabsEnabled(boolean enable) {
        sunLightButton.setEnabled(enable);
        colorButton.setEnabled(enable);
        themeButton.setEnabled(enable);
    }

    private void setTabsSelected(boolean selected) {
        sunLightButton.setSelected(selected);
        colorButton.setSelected(selected);
        themeButton.setSelected(selected);
        switchButton.setSelected(selected);
    }

    /**
     * Records the shown page and styles the tabs for it. Every case first clears all tab
     * selections, then selects one.
     */
    private void selectTab(int position) {
        currentPage = position;
        // Resets the switch tab to gray "turn off" text; only page 0 turns it back to white "turn
        // on".
        switchButton.setTextColor(getResources().getColor(R.color.text_color_gray));
        switchButton.setText(R.string.light_switch_turn_off);
        setTabsSelected(false);
        titleView.setTextColor(getResources().getColor(R.color.black));
        switch (position) {
        case 0:
            // On page 0 the other three tabs are disabled, matching onClick ignoring them while
            // the light is off.
            setTabsEnabled(false);
            switchButton.setSelected(true);
            titleView.setTextColor(getResources().getColor(R.color.white));
            container.setBackgroundColor(getResources().getColor(R.color.gray_14));
            switchButton.setText(R.string.light_switch_turn_on);
            switchButton.setTextColor(getResources().getColor(R.color.white));
            break;

        case 1:
            setTabsEnabled(true);
            sunLightButton.setSelected(true);
            titleView.setTextColor(getResources().getColor(R.color.white));
            container.setBackgroundColor(getResources().getColor(R.color.gray_14));
            break;

        case 2:
            setTabsEnabled(true);
            colorButton.setSelected(true);
            container.setBackgroundColor(getResources().getColor(R.color.pink_2));
            break;

        case 3:
            setTabsEnabled(true);
            container.setBackgroundColor(getResources().getColor(R.color.pink_2));
            themeButton.setSelected(true);
            break;
        }
    }

    /**
     * Lets a page run code once a request it started has succeeded without a page jump.
     */
    public interface ActionCallback {
        void onComplete();
    }

    public DeviceItem getDeviceItem() {
        return deviceItem;
    }

    /**
     * Drops any call made within 500 ms of the last accepted one, so rapid picker changes send at
     * most about two requests per second. The light and white switches are sent as null, so only
     * color fields change.
     */
    public void applyColor(String rgb, int colortemplate_id, String strength, int color_id, int theme_id, int position, ActionCallback call) {
        if (System.currentTimeMillis() - lastClickTime >= 500) {
            lastClickTime = System.currentTimeMillis();
            Logger.log("aaa", "rgb:" + rgb + "   color_template_id:" + colortemplate_id + "   breathe_switch:" + strength
                    + "   color_id:" + color_id + "   theme_id:" + theme_id + "   position:" + position);
            sendLightControl(null, null, strength, rgb, colortemplate_id, color_id, theme_id, position, call);
        }
    }

    public void sendLightControl(String light_switch, String white_switch, String breathe_switch,
            String rgb, int colortemplate_id, int color_id, int theme_id, int position, final ActionCallback call) {
        // A second request before the first answers replaces the dialog reference, so the first
        // response cancels the newer dialog and the second response then finds null and is
        // ignored.
        loadingDialog = DialogUtils.showLoadingDialog(this);
        DeviceApi.updateLightSettings(deviceItem.physical_id, light_switch, white_switch, breathe_switch, rgb, colortemplate_id, 0, null, null,
                color_id, theme_id, new HttpCallbacks.ResultCallback() {
            @Override public void onResult(int result) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog = null;
                    if (ErrorCodes.isSuccessCode(result)) {
                        // null strings and -1 ints mean "not sent" and leave the stored field
                        // unchanged; sent switch values are "1" or "2" and parse directly.
                        if (light_switch != null) {
                            deviceItem.light_switch = Integer.parseInt(light_switch);
                        }
                        if (white_switch != null) {
                            deviceItem.white_switch = Integer.parseInt(white_switch);
                        }
                        Logger.debug("mColor,breathe_switch=" + breathe_switch);
                        if (breathe_switch != null) {
                            deviceItem.breathe_switch = Integer.parseInt(breathe_switch);
                            Logger.debug("mColor,breathe_switch parseInt=" + breathe_switch);
                        }
                        if (rgb != null) {
                            deviceItem.rgb = rgb;
                        }
                        if (colortemplate_id != -1) {
                            deviceItem.color_template_id = colortemplate_id;
                        }
                        if (color_id != -1) {
                            deviceItem.color_id = color_id;
                        }
                        if (theme_id != -1) {
                            deviceItem.theme_id = theme_id;
                        }
                        // Page 2 also stores the sent rgb as template "1" in color_template_list.
                        if (position == 2) {
                            updateColorTemplate(rgb);
                        }
                        // Saves the changed deviceItem through DeviceManager.
                        DeviceManager manager = DeviceManager.getInstance();
                        if (manager != null) {
                            manager.updateDevice(deviceItem, null);
                        }
                        // A jump to another page skips the callback; the callback runs only when
                        // the request asked for no page (-1) or for the current one.
                        if (position != -1 && position != currentPage) {
                            viewPager.setCurrentItem(position, false);
                            selectTab(position);
                        } else {
                            syncViewPager();
                            if (call != null) {
                                call.onComplete();
                            }
                        }
                    } else {
                        showToast(getString(R.string.tip_operation_failed));
                    }
                }
            }
        });
    }

    /**
     * Parses color_template_list, overwrites key "1" with rgb and writes it back; on a JSON error
     * the list is kept as it was.
     */
    public void updateColorTemplate(String rgb) {
        try {
            JSONObject tempJson = new JSONObject(deviceItem.color_template_list);
            tempJson.put("1", rgb);
            deviceItem.color_template_list = tempJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the status query started at load. Success loads the first entry of "data" into
     * deviceItem and syncs the page, while an error code shows its message and closes the screen.
     */
    class StatusResultListener implements HttpRequestManager.ResultCallback {
        @Override public void onHttpResult(int error_code, JSONObject result) {
            try {
                // Cancels without clearing the field, so a later sendLightControl response still
                // sees a dialog reference.
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                if (ErrorCodes.isSuccessCode(error_code)) {
                    JSONObject statusJson = result.getJSONArray("data").getJSONObject(0);
                    deviceItem.fromJsonObj(statusJson);
                    syncViewPager();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(error_code));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

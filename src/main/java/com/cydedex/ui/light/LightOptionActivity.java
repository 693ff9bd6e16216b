/*
 * Shows light settings for one device, found by the intent's extra id, in a two-tab pager of
 * colors and themes. initViewsAndEvents loads the cached device, fills the template color map,
 * asks the server for fresh device data and starts a LAN check; HttpResultHandler then merges the
 * reply into deviceItem and builds the pager. The fragments report changes through onLightUpdated,
 * which leads to sendLightCommand and DeviceApi.updateLightSettings. A successful reply updates
 * the cached device, and for a dialog-backed type 2 change with lanEnabled set it also pushes the
 * light state over the LAN engine. Back returns RESULT_OK with the starting intent.
 */
package com.cydedex.ui.light;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.FragmentTabAdapter;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightOptionActivity extends BaseActivity2 implements DeviceLanSetEngine.OperateCallback,
        LightColorFragment2.LightChangeListener {

    /**
     * Null until loadDevice calls back; sendLightCommand, the HTTP handler and the page listener
     * all read it, so they must only run after onDevice has set it.
     */
    private DeviceItem deviceItem = null;
    private ViewPager viewPager;
    private LightColorFragment2 colorFragment;
    private LightThemesFragment themeFragment;
    private FragmentTabAdapter pagerAdapter;

    private PagerSlidingTabStrip tabStrip;

    private DeviceLanSetEngine lanSetEngine = null;
    private Dialog waitDialog;

    /**
     * Kept so the existence check started on Wi-Fi can finish; its answer only flips lanEnabled.
     */
    private DeviceBindManager lanSwitchTask = null;
    private boolean lanEnabled = false;
    private Dialog operationDialog = null;
    /**
     * Time of the last accepted command. Both onLightUpdated and sendLightCommand measure the 500
     * ms window from it.
     */
    private long lastSwitchTime = 0;

    /**
     * Static, so one value is shared by every instance; the update callback resets it to false
     * when each reply arrives.
     */
    public static boolean isOperating = false;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_light_option);
        setTitle(R.string.txt_setting_light);

        // The wait dialog stays up until HttpResultHandler receives the device query reply,
        // whether it succeeds or fails.
        waitDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_please);

        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.loadDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        deviceItem = item;
                        // The map has to be filled before any command is sent, because
                        // sendLightCommand looks up template ids above 6 in it.
                        initColorTemplates();
                        DeviceApi.queryDevicesByIds(deviceItem.physical_id, new HttpResultHandler());
                        waitDialog.setCanceledOnTouchOutside(false);

                        // The engine is keyed by the physical id and only called when a type 2
                        // change succeeds with LAN enabled.
                        lanSetEngine = new DeviceLanSetEngine(deviceItem.physical_id);
                        lanSetEngine.setCallback(LightOptionActivity.this);

                        checkLanStatus();
                    } else {
                        // A missing device closes the screen before any view or network work
                        // starts.
                        finish();
                    }
                }
            });
        }
    }

    private void checkLanStatus() {
        // Without Wi-Fi no check runs and lanEnabled stays false, so every later command goes over
        // HTTP only.
        if (TextUtil.isWifiConnected(this)) {
            lanSwitchTask = new DeviceBindManager();
            lanSwitchTask.checkDeviceExists(deviceItem.physical_id, new DeviceBindManager.ExistenceListener() {

                @Override
                public void onExistenceResult(int status, boolean exists) {

                    // lanEnabled is set asynchronously; a command whose reply comes back before
                    // this result skips the LAN push.
                    if (ErrorCodes.isSuccessCode(status) && exists) {
                        lanEnabled = true;
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // lanSetEngine is still null if the device never loaded, so the callback is only cleared
        // when it exists.
        if (lanSetEngine != null) {
            lanSetEngine.clearCallback();
        }
    }

    /**
     * send light command to device
     * @param type
     */
    public void sendLightCommand(int type) {

        // Drops calls that come within 500 ms of the last accepted one. Example: last at 1000, now
        // 1300, 300 < 500, so nothing is sent.
        if (System.currentTimeMillis() - lastSwitchTime < 500L) {
            return;
        }
        lastSwitchTime = System.currentTimeMillis();
        int light_switch = deviceItem.light_switch;
        int white_switch = deviceItem.white_switch;
        int breathe_switch = deviceItem.breathe_switch;
        // Integer.valueOf throws NumberFormatException if color_template_id is not a decimal
        // string.
        int color_template_id = Integer.valueOf(deviceItem.color_template_id);

        String rgb = deviceItem.rgb;
        // Ids above 6 are themes whose color comes from colorTemplates. Example: id 53 sets rgb
        // and deviceItem.rgb to "255,120,0". An id above 6 with no map entry gives null.
        if (color_template_id > 6) {
            rgb = colorTemplates.get(color_template_id);
            deviceItem.rgb = rgb;
            deviceItem.breathe_switch = breathe_switch;
            deviceItem.white_switch = white_switch;
            deviceItem.rgb = rgb;
        }

        String lightState = String.valueOf(light_switch);
        String whiteState = String.valueOf(white_switch);
        String breathState = String.valueOf(breathe_switch);
        // Type 0 sends only the light on/off state: the other fields become null and the template
        // id becomes -1.
        if(type == 0) {
            whiteState = null;
            breathState = null;
            rgb = null;
            color_template_id = -1;
        }
        DeviceApi.updateLightSettings(deviceItem.physical_id,
        		lightState, whiteState, breathState,
                rgb, color_template_id,
                0, null, null, -1, -1, new HttpCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int res) {
                        // Reset on every reply, whether it succeeds or fails.
                        isOperating = false;
                        // The success and failure toasts and the LAN push only happen when a
                        // loading dialog was opened, which onLightUpdated does for type 2. The LAN
                        // push also needs a successful result and lanEnabled.
                        if (operationDialog != null) {
                            operationDialog.cancel();
                            operationDialog = null;
                            if (res == 0) {
                                if (lanEnabled) {
                                    lanSetEngine.setDoorLight(deviceItem, deviceItem.upnp_ip, deviceItem.upnp_port);
                                }
                                showToast(getString(R.string.tip_operation_success));
                            } else {
                                showToast(getString(R.string.tip_operation_failed));
                            }
                        }

                        if (res == 0) {
                            // Only a zero result writes deviceItem back to the DeviceManager
                            // cache; a failure leaves the cached copy as it was.
                            DeviceManager.getInstance().updateDevice(deviceItem, null);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        // The intent that started the screen is handed back unchanged as the RESULT_OK data.
        Intent result = getIntent();
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState, PersistableBundle outPersistentState) {

    }

    public DeviceItem getDeviceItem() {
        return deviceItem;
    }

    @Override
    public void onLightUpdated(int type) {
        if (2 == type) {
            // The dialog uses the same 500 ms test that sendLightCommand applies next, so a dialog
            // only appears when the command will really be sent and its reply will close it.
            if (System.currentTimeMillis() - lastSwitchTime >= 500L) {
                operationDialog = DialogUtils.showLoadingDialog(this);
            }
            sendLightCommand(type);
        } else {
            sendLightCommand(type);
        }
    }

    @Override
    public void onOperateResult(int colorValue, boolean sendCommand, String rgb) {
    }

    class HttpResultHandler implements HttpRequestManager.ResultCallback {
        @Override
        public void onHttpResult(int arg0, JSONObject json) {

            try {
                if (waitDialog != null) {
                    waitDialog.cancel();
                }
                if (ErrorCodes.isSuccessCode(arg0)) {
                    JSONArray dataArr = json.getJSONArray("data");
                    // Only the first entry of "data" is used, since the query asked for a single
                    // physical id.
                    JSONObject deviceJson = dataArr.getJSONObject(0);
                    deviceItem.fromJsonObj(deviceJson);
                    initViewPager();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(arg0));
                    // A failed query shows the mapped error text and closes the screen.
                    finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        colorFragment = LightColorFragment2.newInstance();
        themeFragment = LightThemesFragment.newInstance();

        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment[] getFragments() {
                // The order sets the tab positions: 0 is colors and 1 is themes, which the switch
                // in onPageSelected relies on.
                return new Fragment[] { colorFragment, themeFragment };
            }

            @Override
            public CharSequence[] getTitles() {
                return new CharSequence[] {
                        getResources().getString(R.string.light_colors),
                        getResources().getString(R.string.light_themes)
                };
            }
        };

        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);

        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                super.onPageSelected(arg0);
                Logger.debug(arg0 + "===============mDeviceItem.color_template_id="+ deviceItem.color_template_id);
                switch (arg0) {
                case 0:
                    // Going back to colors lets the color fragment reset its selection for a
                    // non-custom state.
                    colorFragment.resetSelectionIfNotCustom();
                    break;
                case 1:
                    // The themes tab is given the current template id so it can mark the active
                    // theme.
                    themeFragment.refreshTheme(deviceItem.color_template_id);
                    break;
                default:
                    break;
                }

            }

        });
    }

    /**
     * Maps theme template ids to "r,g,b" strings. Every key is above 6, so sendLightCommand's
     * lookup can find each one.
     */
    public HashMap<Integer, String> colorTemplates = new HashMap<>();

    public void initColorTemplates() {
        colorTemplates.put(50, "255,50,0");
        colorTemplates.put(51, "255,0,7");
        colorTemplates.put(52, "204,30,0");
        colorTemplates.put(53, "255,120,0");
        colorTemplates.put(54, "138,255,0");
        colorTemplates.put(55, "88,0,255");
        colorTemplates.put(56, "200,0,100");
        colorTemplates.put(100, "255,255,255");
    }
}

package com.cydedex.ui.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.HomeList;
import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DevsetRig;
import com.cydedex.ui.sensor.ceilinglamp.CeilingLampActivity;
import com.cydedex.ui.sensor.curtain.CurtainSettingActivity;
import com.cydedex.ui.sensor.irrigation.IrrigationActivity;
import com.cydedex.ui.sensor.irrigation.IrrigationSettingsFragment;
import com.cydedex.ui.sensor.irrigation.MaxTimeFragment;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 51 (curtains, ceiling lamp), 52 (temperature) and 56 (irrigation), opened from the home list. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    @Rule public ServerRule rule = new ServerRule();

    private HomeList homeScreen;

    @Before
    public void openHome() {
        rule.admin("/admin/seed", "{\"devices\":["
                + "{\"physical_id\":\"CUR01\",\"device_type\":28,\"device_name\":\"Curtain\",\"owner\":\"demo@example.com\"},"
                + "{\"physical_id\":\"CUR02\",\"device_type\":28,\"device_name\":\"Old curtain\",\"owner\":\"demo@example.com\",\"device_online\":0},"
                + "{\"physical_id\":\"LAMP32\",\"device_type\":32,\"device_name\":\"Ceiling\",\"hub_id\":\"HUB0001\",\"light_switch\":1},"
                + "{\"physical_id\":\"IRR01\",\"device_type\":25,\"device_name\":\"Garden\",\"hub_id\":\"HUB0001\",\"max_run_time\":3600,"
                + "\"holes\":[{\"hole_id\":0,\"name\":\"Roses\",\"default_time\":600,\"enabled\":1}]},"
                + "{\"physical_id\":\"TEMP01\",\"device_type\":9,\"device_name\":\"Cellar\",\"owner\":\"demo@example.com\","
                + "\"temperature_humidity_list\":[{\"type\":1,\"value\":18.4}]}],"
                + "\"readings\":[{\"physical_id\":\"TEMP01\",\"flag\":1,\"value\":18.4,\"ago\":600}]}");
        homeScreen = new HomeList();
    }

    @After
    public void closeHome() {
        homeScreen.close();
    }

    /** Taps the device's row in the home list and starts the screen it opens. */
    private <T extends Activity> T tapHomeRow(String name, Class<T> screen) {
        return Robolectric.buildActivity(screen, homeScreen.tap(name, screen)).setup().get();
    }

    @Test
    public void curtainOpensThroughTheDevice() {
        CurtainSettingActivity curtain = tapHomeRow("Curtain", CurtainSettingActivity.class);
        curtain.findViewById(R.id.iv_curtain_open).performClick();
        ServerRule.idleUntil(() -> curtain.getString(R.string.errcode_100100074).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An offline curtain is not opened; the home list says it is offline. */
    @Test
    public void offlineCurtainDoesNotOpen() {
        homeScreen.row("Old curtain").findViewById(R.id.ll).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(homeScreen.main.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(CurtainSettingActivity.class.getName(), String.valueOf(next.getComponent()));
        }
    }

    /** The screen shows the lamp on, as the hub reports it; a tap turns it off. */
    @Test
    public void ceilingLampSwitchesThroughTheHub() {
        CeilingLampActivity lamp = tapHomeRow("Ceiling", CeilingLampActivity.class);
        View switchButton = lamp.findViewById(R.id.iv_turn_off);
        ServerRule.idleUntil(switchButton::isSelected);
        switchButton.performClick();
        ServerRule.idleUntil(() -> !switchButton.isSelected());
        assertEquals(0, rule.device("LAMP32").optInt("light_switch"));
    }

    @Test
    public void temperatureUnitSwitchesToCelsius() {
        Intent intent = new Intent(homeScreen.main, TemperatureActivity.class).putExtra("extra_device_id", "TEMP01");
        TemperatureActivity temperature = Robolectric.buildActivity(TemperatureActivity.class, intent).setup().get();
        ServerRule.idleUntil(() -> temperature.findViewById(R.id.item_change_switch) != null);
        ImageView unit = temperature.findViewById(R.id.item_change_switch);
        unit.performClick();
        ServerRule.idleUntil(() -> shadowOf(unit.getDrawable()).getCreatedFromResId() == R.drawable.switch_c);
    }

    @Test
    public void irrigationZoneWatersForTheChosenTime() {
        IrrigationActivity irrigation = tapHomeRow("Garden", IrrigationActivity.class);
        ServerRule.idleUntil(() -> irrigation.findViewById(R.id.item_hole_action) != null);
        // A user looks at the zones a moment, while their watering status arrives from the hub.
        long looked = System.currentTimeMillis() + 2000;
        ServerRule.idleUntil(() -> System.currentTimeMillis() > looked);
        irrigation.findViewById(R.id.item_hole_action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTv_confirm).performClick();
        TextView status = irrigation.findViewById(R.id.item_hole_action_status);
        ServerRule.idleUntil(() -> irrigation.getString(R.string.txt_water_status_stop).equals(status.getText().toString()));
        assertTrue(irrigation.findViewById(R.id.item_hole_action).isSelected());
    }

    /** Max Time saved as it opens keeps the accessory's run time (3600 s shows as 60 min). */
    @Test
    public void irrigationMaxTimeSavedUnchangedKeepsTheRunTime() {
        IrrigationActivity irrigation = tapHomeRow("Garden", IrrigationActivity.class);
        shadowOf(irrigation).clickMenuItem(R.id.option_setting);
        StandardActivity settings = Robolectric.buildActivity(StandardActivity.class, HomeList.nextScreen(StandardActivity.class)).setup().get();
        GridView grid = DevsetRig.await(settings, IrrigationSettingsFragment.class).getView().findViewById(R.id.items_conatiner);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        DevsetRig.click(DevsetRig.await(settings, MaxTimeFragment.class), R.id.text_right);
        ServerRule.idleUntil(() -> settings.getString(R.string.errcode_100100074).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3600, rule.device("IRR01").optInt("max_run_time"));
    }
}

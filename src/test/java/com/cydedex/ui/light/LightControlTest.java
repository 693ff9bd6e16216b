/*
 * Robolectric tests that open the lamp control screen and the lamp settings fragment against the
 * server run by ServerRule. Each test then checks both the screen and the device record the server
 * holds, read through rule.device. Before each test, the server is seeded with two lamps. LAMP01
 * belongs to the demo account. LAMP02 belongs to another account and is shared with the demo
 * account as accepted. The home screen is then opened and kept open until after the test, because
 * the tests look lamps up in DeviceManager.
 */
package com.cydedex.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cydedex.HomeList;
import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.activity.StandardActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Light control, light settings and timers on seeded lamps. */
@RunWith(RobolectricTestRunner.class)
public class LightControlTest {
    /**
     * Runs the server for each test; seeding, device reads and the idle helpers all go through it.
     */
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Held only so it can be closed after the test; opening it is what fills DeviceManager.
     */
    private HomeList homeScreen;

    /** Logs in and opens the home screen, which opens the account's database and lists the devices. */
    @Before
    public void openHome() {
        // LAMP01 starts with light_switch 2, so its page shows the turn-on label, light_mode 0 and
        // light_off_after 30. LAMP02 starts with light_switch 1 and white_switch 1, so its page
        // opens straight on the brightness controls.
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"LAMP01\",\"device_type\":6,\"device_model\":\"L1\",\"device_name\":\"Lamp\","
                + "\"owner\":\"demo@example.com\",\"light_switch\":2,\"light_brightness\":128,\"light_mode\":0,\"light_off_after\":30},"
                + "{\"physical_id\":\"LAMP02\",\"device_type\":6,\"device_name\":\"Friend's lamp\",\"owner\":\"friend@example.com\","
                + "\"light_switch\":1,\"white_switch\":1}],"
                + "\"shares\":[{\"physical_id\":\"LAMP02\",\"to\":\"demo@example.com\",\"accepted\":true}]}");
        homeScreen = new HomeList();
        // Both lookups must be non-null before any test runs; the settings test passes LAMP01's
        // device object as an extra and would get null otherwise.
        ServerRule.idleUntil(() -> DeviceManager.getInstance().getDevice("LAMP01") != null
                && DeviceManager.getInstance().getDevice("LAMP02") != null);
    }

    @After
    public void closeHome() {
        // Closes the screen opened in openHome so the next test starts from a fresh home screen.
        homeScreen.close();
    }

    @Test
    public void turningTheLightOnShowsTheWhiteLightPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightControlActivity.class)
                .putExtra("extra_device_id", "LAMP01");
        LightControlActivity activity = Robolectric.buildActivity(LightControlActivity.class, intent).setup().get();
        TextView switchButton = activity.findViewById(R.id.tv_turn_off);
        // The button shows the turn-on label only once the seeded state has reached the screen, so
        // clicking earlier could act on stale state.
        ServerRule.idleUntil(() -> activity.getString(R.string.light_switch_turn_on).equals(switchButton.getText().toString()));
        // Lets outstanding loading finish before the click.
        ServerRule.idleUntilLoaded();
        switchButton.performClick();
        // The brightness view exists only once the page has switched to the lit-lamp controls.
        ServerRule.idleUntil(() -> activity.findViewById(R.id.tv_brightness) != null);
        // The click must reach the server: light_switch goes from 2 to 1.
        assertEquals(1, rule.device("LAMP01").optInt("light_switch"));
        assertTrue(activity.findViewById(R.id.tv_sun_light).isSelected());
    }

    /** A guest's command is refused by the server: the screen says so and keeps the light's page. */
    @Test
    public void aGuestCannotSwitchOffASharedLight() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightControlActivity.class)
                .putExtra("extra_device_id", "LAMP02");
        LightControlActivity activity = Robolectric.buildActivity(LightControlActivity.class, intent).setup().get();
        // The shared lamp is already on, so the page comes up with brightness controls without any
        // click.
        ServerRule.idleUntil(() -> activity.findViewById(R.id.tv_brightness) != null);
        // The same tv_turn_off button that turned LAMP01 on is tapped here to switch the lit lamp
        // off.
        activity.findViewById(R.id.tv_turn_off).performClick();
        ServerRule.idleUntil(() -> activity.getString(R.string.tip_operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The server kept light_switch 1, so the refused command changed nothing stored.
        assertEquals(1, rule.device("LAMP02").optInt("light_switch"));
        assertTrue(activity.findViewById(R.id.tv_sun_light).isSelected());
    }

    @Test
    public void autoOffModeTurnsTheLightOffAfterTheChosenTime() {
        // The settings screen is a fragment hosted in StandardActivity, named by extra_fragment,
        // and it gets the lamp as device_item.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", LightSettingsFragment.class)
                .putExtra("device_item", DeviceManager.getInstance().getDevice("LAMP01"));
        StandardActivity activity = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        ServerRule.idleUntil(() -> activity.findViewById(R.id.tv_light_mode_auto) != null);
        activity.findViewById(R.id.tv_light_mode_auto).performClick();
        // The timer choices appear only after auto mode is picked.
        ServerRule.idleUntil(() -> activity.findViewById(R.id.tv_turn_off_after_60s) != null);
        // The server must record auto mode as light_mode 2 before the timer is chosen; the seed
        // had 0.
        ServerRule.idleUntil(() -> rule.device("LAMP01").optInt("light_mode") == 2);
        ServerRule.idleUntilLoaded();
        activity.findViewById(R.id.tv_turn_off_after_60s).performClick();
        ServerRule.idleUntil(() -> activity.findViewById(R.id.tv_turn_off_after_60s).isSelected());
        // The seeded 30 seconds is replaced by the 60 seconds that was picked.
        assertEquals(60, rule.device("LAMP01").optInt("light_off_after"));
    }
}

/*
 * Robolectric tests of firmware upgrades started from a device's general settings. versionRow
 * opens the general screen and waits for the version row to fill. openUpgrade taps that row,
 * checks that UpdateDeviceActivity is what starts, builds it from that intent and waits for its
 * update log. The camera tests press the upgrade button and check the _upgrade key on the stored
 * device. The hub tests check that the row instead opens UpgradeListActivity with hub and
 * accessory, and that coming back shows the hub's new version.
 */
package com.cydedex.ui.devset.devupgrade;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.devset.GeneralSettingFragment;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A device with newer firmware on the server is upgraded from its general settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeTest {
    @Rule public ServerRule rule = new ServerRule();

    /** The owner's general settings of the device, its version row once the firmware check answered. */
    private static TextTextItemView versionRow(StandardActivity settings) {
        shadowOf(settings).clickMenuItem(5);
        GeneralSettingFragment g = await(settings, GeneralSettingFragment.class);
        TextTextItemView row = view(g, R.id.item_device_version);
        ServerRule.idleUntil(() -> row.getValueView().length() > 0);
        return row;
    }

    /** Taps the version row and opens the upgrade screen it starts. */
    private static UpdateDeviceActivity openUpgrade(StandardActivity settings, TextTextItemView row) {
        row.performClick();
        Intent next = nextActivity(settings);
        // Asserting the component first makes a wrong target fail here rather than inside
        // buildActivity.
        assertEquals(UpdateDeviceActivity.class.getName(), next.getComponent().getClassName());
        UpdateDeviceActivity u = Robolectric.buildActivity(UpdateDeviceActivity.class, next).setup().get();
        // Waiting for ll_update_logs to be visible puts the version and log text checks after that
        // block appears.
        ServerRule.idleUntil(() -> u.findViewById(R.id.ll_update_logs).getVisibility() == View.VISIBLE);
        return u;
    }

    /**
     * Reads the text of the view with that id; a view that is not a TextView would throw
     * ClassCastException.
     */
    private static String text(UpdateDeviceActivity u, int id) {
        return ((TextView) u.findViewById(id)).getText().toString();
    }

    @Test
    public void newerFirmwareIsInstalledOnTheDevice() throws Exception {
        // CAM0001 is not seeded here, so its newer firmware 1.2.0 with the log Stability fixes
        // comes from the rule's starting data.
        loginAndSync();
        StandardActivity settings = openSettings("CAM0001");
        TextTextItemView row = versionRow(settings);
        assertEquals("New update available", row.getValueView().getText().toString());
        UpdateDeviceActivity u = openUpgrade(settings, row);
        assertEquals("Latest version: 1.2.0", text(u, R.id.tv_device_latest_version));
        assertEquals("Stability fixes", text(u, R.id.tv_device_update_log));
        u.findViewById(R.id.loading_btn_txt).performClick();
        ServerRule.idleUntil(() -> u.findViewById(R.id.ll_updating).getVisibility() == View.VISIBLE);
        // On the server side, the started upgrade shows as an _upgrade key on CAM0001.
        assertTrue(rule.device("CAM0001").has("_upgrade"));
        // the device has worked for the upgrade's minute
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'_upgrade':{'version':'1.2.0','start':"
                + (System.currentTimeMillis() / 1000 - 60) + "}}]}");
        // The start seeded above is the current time in seconds minus 60: a clock of 1,000,000 ms
        // gives 1000 − 60 = 940. The upgrade is therefore a minute old, and awaitSlow waits for
        // the screen to report the result.
        awaitSlow(() -> u.findViewById(R.id.ll_update_result).getVisibility() == View.VISIBLE);
        assertEquals("Updated successfully.", text(u, R.id.tv_update_result));
        // The stored device_version becomes 1.2.0, the version named in the seeded _upgrade.
        assertEquals("1.2.0", rule.device("CAM0001").optString("device_version"));
    }

    @Test
    public void offlineDeviceIsNotUpgraded() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'device_online':0}]}");
        loginAndSync();
        StandardActivity settings = openSettings("CAM0001");
        UpdateDeviceActivity u = openUpgrade(settings, versionRow(settings));
        u.findViewById(R.id.loading_btn_txt).performClick();
        // idle() lets the click be handled before the latest toast is read.
        idle();
        assertEquals("The device is offline.", ShadowToast.getTextOfLatestToast());
        // No _upgrade key is written for the offline device.
        assertFalse(rule.device("CAM0001").has("_upgrade"));
    }

    /** A hub whose accessory has newer firmware too opens the list of both; a row opens that device's upgrade. */
    @Test
    public void hubAndAccessoryAreListedForUpgrade() throws Exception {
        // Only firmware entries are seeded. HUB0001 and SEN0001 come from the rule's data, and
        // each gets a newer version to compare against.
        seed(rule, "{'firmware':{'H10':{'version':'3.2.0','url':'fw/h10.bin','desc':'Hub'},'T1':{'version':'1.1.0','url':'fw/t1.bin','desc':'Sensor'}}}");
        loginAndSync();
        StandardActivity settings = openSettings("HUB0001");
        versionRow(settings).performClick();
        Intent next = nextActivity(settings);
        assertEquals(UpgradeListActivity.class.getName(), next.getComponent().getClassName());
        UpgradeListActivity list = Robolectric.buildActivity(UpgradeListActivity.class, next).setup().get();
        ListView rows = list.findViewById(R.id.device_upgrade_list);
        // Two rows are expected, the hub and its sensor, in no fixed order.
        ServerRule.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // The sensor's index is found by physical_id: 0 if row 0 is SEN0001, otherwise 1.
        int sensor = "SEN0001".equals(((DeviceItem) rows.getAdapter().getItem(0)).physical_id) ? 0 : 1;
        View row = rows.getAdapter().getView(sensor, null, rows);
        assertEquals("1.1.0", ((TextView) row.findViewById(R.id.tv_device_version)).getText().toString());
        rows.performItemClick(row, sensor, sensor);
        // The started intent carries the chosen DeviceItem under device_item, so the sensor's row
        // leads to the sensor's own upgrade.
        assertEquals("SEN0001", ((DeviceItem) nextActivity(list).getSerializableExtra("device_item")).physical_id);
    }

    /** Back from the list once the hub and its accessory run the new firmware, the hub's version row shows its new version. */
    @Test
    public void hubsNewVersionIsShownOnceItAndItsAccessoryAreUpgraded() throws Exception {
        seed(rule, "{'firmware':{'H10':{'version':'3.2.0','url':'fw/h10.bin','desc':'Hub'},'T1':{'version':'1.1.0','url':'fw/t1.bin','desc':'Sensor'}}}");
        loginAndSync();
        StandardActivity settings = openSettings("HUB0001");
        TextTextItemView row = versionRow(settings);
        row.performClick();
        // The intent is kept so the list's result can be fed back to the settings screen below.
        Intent list = nextActivity(settings);
        // The stored devices are moved to the new versions before the result is delivered, so the
        // refreshed row can only show 3.2.0 if the new data was synced.
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'device_version':'3.2.0'},"
                + "{'physical_id':'SEN0001','device_type':19,'device_version':'1.1.0'}]}");
        // the home tab syncs the devices that now run the new firmware
        loginAndSync();
        // Delivering RESULT_OK for the list intent is how the settings screen learns the list has
        // closed. The row must then change from New update available to the hub's version 3.2.0.
        shadowOf(settings).receiveResult(list, Activity.RESULT_OK, null);
        ServerRule.idleUntil(() -> !"New update available".equals(row.getValueView().getText().toString()));
        assertEquals("3.2.0", row.getValueView().getText().toString());
    }
}

/*
 * Robolectric tests of a hub accessory's detail screen. The @Before step seeds a hub, opens its
 * accessory grid from item 1 and clicks the first cell, so each test starts on the
 * AccessDetailFragment of that accessory. That accessory is SEN0001, which this seed does not add.
 * Renaming is checked on the server copy and on the detail row. Removing is checked by the grid
 * emptying and by SEN0001's hub_id becoming empty.
 */
package com.cydedex.ui.devset.access;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.ModifyDeviceInfoFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A hub's accessories (DSA 1): list, detail, rename, remove. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryTest {
    @Rule public ServerRule rule = new ServerRule();

    private StandardActivity a;

    @Before
    public void openTheSensor() throws Exception {
        // capacity_setting_item 2 is 1 << 1, matching item 1.
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'capacity_setting_item':2}]}");
        loginAndSync();
        a = openSettings("HUB0001");
        tapItem(a, 1);
        GridView grid = view(await(a, AccessoryListFragment.class), R.id.item_conatiner);
        // The adapter can exist before its data arrives, so a non-null item 0 is what shows the
        // accessory has loaded.
        ServerRule.idleUntil(() -> grid.getAdapter().getItem(0) != null);
        // performItemClick with a null view still calls the grid's item click listener for
        // position 0, and idle() then lets the detail fragment open.
        grid.performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void renamesAHubAccessory() {
        AccessDetailFragment detail = await(a, AccessDetailFragment.class);
        click(detail, R.id.ittav_itemview_device_name);
        ModifyDeviceInfoFragment m = await(a, ModifyDeviceInfoFragment.class);
        ((InputEditTextView) view(m, R.id.edit_new_name)).setText("Kitchen");
        click(m, R.id.btn_sumbit);
        ServerRule.idleUntil(detail::isVisible);
        assertEquals("Kitchen", rule.device("SEN0001").optString("device_name"));
        assertEquals("Kitchen", ((TextTextItemView) view(detail, R.id.ittav_itemview_device_name)).getValueView().getText().toString());
    }

    @Test
    public void removesAnAccessoryFromTheHub() {
        click(await(a, AccessDetailFragment.class), R.id.item_delete);
        confirm();
        GridView grid = view(await(a, AccessoryListFragment.class), R.id.item_conatiner);
        // The test goes back to the grid and waits for item 0 to turn null: the reverse of the
        // check the @Before step waited on.
        ServerRule.idleUntil(() -> grid.getAdapter().getItem(0) == null);
        assertEquals("", rule.device("SEN0001").optString("hub_id"));
    }
}

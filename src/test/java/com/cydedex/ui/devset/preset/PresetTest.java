/*
 * Robolectric tests of a hub's presets. The first test switches the one preset, Night, off and
 * looks for preset_on 0 in the stored hub. The second adds a preset through PresetEditFragment,
 * renames it and deletes it, checking each step by searching the hub's stored JSON text. The
 * shared steps work together: tap finds an on-screen row or cell by its text, edit uses tap to
 * open a named preset from the list, and save waits for the trigger list before naming and
 * submitting.
 */
package com.cydedex.ui.devset.preset;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Presets (DSA 2): the list and its on/off switches; adding, renaming and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void listsPresetsAndSwitchesOneOff() throws Exception {
        // 4 is 1 << 2, matching item 2. The Night preset is not seeded, so it comes from the
        // rule's data.
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'capacity_setting_item':4}]}");
        loginAndSync();
        StandardActivity a = openSettings("HUB0001");
        tapItem(a, 2);
        ListView list = view(await(a, PivotPresetFragment.class), R.id.preset_list);
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Night", ((TextView) row.findViewById(R.id.tv_item_title)).getText().toString());
        flip(row.findViewById(R.id.ls_preset_switch));
        // The preset's state is matched as text anywhere in the hub's stored JSON, not by its
        // path.
        ServerRule.idleUntil(() -> rule.device("HUB0001").toString().contains("\"preset_on\":0"));
    }

    /** Supply bit 5: the presets are set through the device session. */
    @Test
    public void addsRenamesAndDeletesAPreset() throws Exception {
        // 1073741856 is 2^30 + 32, so it has bit 5 (32) set.
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'capacity_setting_item':4,'device_supply_capacity':1073741856},"
                + "{'physical_id':'SEN0003','device_type':19,'device_name':'Porch','hub_id':'HUB0001'}]}");
        loginAndConnect();
        StandardActivity a = openSettings("HUB0001");
        tapItem(a, 2);
        click(await(a, PivotPresetFragment.class), R.id.iv_footer_add);
        PresetEditFragment add = await(a, PresetEditFragment.class);
        // Porch is the name the seed gives SEN0003, so tapping its cell picks that accessory for
        // the new preset.
        tap(view(add, R.id.access_conatiner), R.id.tv_access_name, "Porch");
        save(add, "Door");
        ServerRule.idleUntil(() -> rule.device("HUB0001").toString().contains("\"Door\""));
        // The rename reopens Door from the list and saves it under a new name. The quotes in each
        // check match a whole JSON string value, not part of one.
        save(edit(a, "Door"), "Porch light");
        ServerRule.idleUntil(() -> rule.device("HUB0001").toString().contains("\"Porch light\""));
        click(edit(a, "Porch light"), R.id.tv_preset_delete);
        // Deletion is checked by Porch light no longer appearing anywhere in the stored hub.
        ServerRule.idleUntil(() -> !rule.device("HUB0001").toString().contains("Porch light"));
    }

    /** Opens the preset of that name from the list, as tapping its picture does. */
    private static PresetEditFragment edit(StandardActivity a, String name) {
        tap(view(await(a, PivotPresetFragment.class), R.id.preset_list), R.id.tv_item_title, name);
        return await(a, PresetEditFragment.class);
    }

    /** Taps the item_container of the row or cell on screen whose text is the name. */
    private static void tap(AbsListView items, int textId, String name) {
        // A one-element array lets the lambda keep the match, since a captured local must be
        // effectively final.
        View[] hit = new View[1];
        ServerRule.idleUntil(() -> {
            // Only the children now on screen are searched, so a row scrolled out of view is never
            // found. The loop stops at the first match.
            for (int i = 0; i < items.getChildCount() && hit[0] == null; i++) {
                TextView text = items.getChildAt(i).findViewById(textId);
                hit[0] = text.getText().toString().equals(name) ? items.getChildAt(i) : null;
            }
            return hit[0] != null;
        });
        // The click goes to the item_container inside the matched row, not to the row itself.
        hit[0].findViewById(R.id.item_container).performClick();
        idle();
    }

    /** Names the preset and saves it once its triggers are shown (the one of an edited preset is then chosen). */
    private static void save(PresetEditFragment f, String name) {
        AbsListView accesses = view(f, R.id.access_conatiner);
        // childCount > 0 means at least one trigger row is laid out before the name is set and
        // saved.
        ServerRule.idleUntil(() -> accesses.getChildCount() > 0);
        ((EditText) view(f, R.id.et_preset_name)).setText(name);
        click(f, R.id.text_right);
    }
}

package com.cydedex.ui.devset.preset;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 39: presets (DSA 2): the list and its on/off switches. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void listsPresetsAndSwitchesOneOff() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'HUB0001','device_type':30,'capacity_setting_item':4}]}");
        loginAndSync();
        StandardActivity a = openSettings("HUB0001");
        tapItem(a, 2);
        ListView list = view(await(a, PivotPresetFragment.class), R.id.preset_list);
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Night", ((TextView) row.findViewById(R.id.tv_item_title)).getText().toString());
        flip(row.findViewById(R.id.ls_preset_switch));
        ServerRule.idleUntil(() -> rule.device("HUB0001").toString().contains("\"preset_on\":0"));
    }
}

/*
 * Works the switch and item rows of a device's settings screen against the server: an online
 * camera's mute is sent, a frame-rate row is found by its label, and an offline lamp's light
 * switch is refused. The last four tests build a ToggleButton, a LoadingSwitch or a
 * TextTextItemView on its own to check restored state, a layout background colour and the drawn
 * state after cancel.
 */
package com.cydedex.ui.devset;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ToggleButton;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The switch rows of the owner's device settings (DeviceSettingActions.applySettingChange). */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingSwitchTest {
    @Rule public ServerRule rule = new ServerRule();

    /** Flips the switch row on screen of the given switch index (0 light, 1 mute, ...). */
    private void flipSwitch(StandardActivity a, int type) {
        // top(a) is the settings fragment here, since flipSwitch is called straight after
        // openSettings.
        DeviceSettingFragment f = (DeviceSettingFragment) top(a);
        // Shown positions differ from switch indexes; getRealPosition maps each shown position to
        // its index, so the loop finds the shown row of the wanted switch.
        for (int i = 0; i < f.switchAdapter.getCount(); i++) {
            if (f.switchAdapter.getRealPosition(i) == type) {
                // getChildAt counts only the grid's laid-out children from the first visible row,
                // so the adapter position is shifted by getFirstVisiblePosition; for position 3
                // with row 1 first visible, child 2 is taken.
                View row = f.switchGrid.getChildAt(i - f.switchGrid.getFirstVisiblePosition());
                assertTrue("the switch shows", row.findViewById(R.id.toggle_btn).isShown());
                flip(row);
                return;
            }
        }
        // Reached when no shown position maps to the index, as for a switch that the device's
        // capacity does not list.
        throw new AssertionError("no switch " + type);
    }

    @Test
    public void muteSwitchIsSentToTheDevice() throws Exception {
        // capacity_setting_switch 2 is 1 << 1, the bit of the switch index 1 flipped below.
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'capacity_setting_switch':2,'mute':0}]}");
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        flipSwitch(a, 1);
        ServerRule.idleUntil(() -> rule.device("CAM0001").optInt("mute") == 1);
        // Runs the looper longer and checks again, so a value that flips back after the first
        // match fails the test.
        idle();
        assertEquals(1, rule.device("CAM0001").optInt("mute"));
    }

    /** The row labelled Frame Rate (beside Talk Volume) opens the frame rate screen. */
    @Test
    public void frameRateRowOpensTheFrameRateScreen() throws Exception {
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'capacity_setting_item':" + ((1L << 23) | (1L << 24)) + "}]}");
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        DeviceSettingFragment f = (DeviceSettingFragment) top(a);
        // itemAdapter is null until the screen builds its grid, so the loop below waits for it.
        ServerRule.idleUntil(() -> f.itemAdapter != null);
        for (int i = 0; i < f.itemAdapter.getCount(); i++) {
            // The adapter builds each row fresh; its TextTextItemView sits in the tag, and its key
            // text is compared with the frame rate label.
            View row = f.itemAdapter.getView(i, null, f.itemsGrid);
            if (a.getString(R.string.txt_setting_item_frame_rate).equals(((TextTextItemView) row.getTag()).getKeyView().getText().toString())) {
                f.itemsGrid.performItemClick(row, i, i);
            }
        }
        await(a, FrameRateSettingFragment.class);
    }

    @Test
    public void lightSwitchOfAnOfflineLampSendsNothing() throws Exception {
        // capacity_setting_switch 1 is 1 << 0, the bit of the switch index 0 flipped below, and
        // device_online 0 makes the lamp offline.
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':15,'capacity_setting_switch':1,'light_switch':0,'device_online':0}]}");
        loginAndSync();
        StandardActivity a = openSettings("CAM0001");
        flipSwitch(a, 0);
        assertEquals(a.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
        // light_switch stays at its seeded 0, so nothing reached the server.
        assertEquals(0, rule.device("CAM0001").optInt("light_switch"));
    }

    /** A switch turned on and then recreated with its screen is drawn on, so a tap turns it off. */
    @Test
    public void aRestoredSwitchThatIsOnIsDrawnOn() {
        ToggleButton on = new ToggleButton(RuntimeEnvironment.getApplication());
        // saveHierarchyState stores a view's state only when the view has an id, so both buttons
        // get the same id for the state to carry across.
        on.setId(R.id.toggle_btn);
        // Turns the button on without firing its listener.
        on.turnOnWithoutCallback();
        SparseArray<Parcelable> saved = new SparseArray<>();
        on.saveHierarchyState(saved);
        ToggleButton recreated = new ToggleButton(RuntimeEnvironment.getApplication());
        recreated.setId(R.id.toggle_btn);
        recreated.restoreHierarchyState(saved);
        assertEquals(ToggleButton.TOGGLE_STATE_ON, recreated.getCurrentState());
    }

    /** A row given a background colour in its layout shows that colour. */
    @Test
    public void aRowShowsTheBackgroundColourItsLayoutGives() {
        // Robolectric builds the attribute set as inflation would pass it, with itemBgColor set.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.itemBgColor, "#ff336699").build();
        TextTextItemView row = new TextTextItemView(RuntimeEnvironment.getApplication(), attrs);
        Drawable background = row.findViewById(R.id.root_container).getBackground();
        // A background that is not a ColorDrawable maps to 0, so the assertion fails on a value
        // instead of a ClassCastException.
        assertEquals(0xff336699, background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0);
    }

    /** Cancelling a switch that is off turns it back on, and its knob slides to the on side. */
    @Test
    public void aCancelledSwitchIsDrawnAtItsNewSide() {
        ToggleButton toggle = new ToggleButton(RuntimeEnvironment.getApplication());
        toggle.cancel();
        // Runs the main looper so the knob's slide finishes before the drawn state is read.
        idle();
        assertEquals(ToggleButton.TOGGLE_STATE_ON, toggle.getState());
        // Both the state and the drawn state, which getCurrentState gives as in the restore test,
        // must be on.
        assertEquals(ToggleButton.TOGGLE_STATE_ON, toggle.getCurrentState());
    }

    /** A switch tapped on and at once reverted, as after a failed request, is drawn off. */
    @Test
    public void aSwitchRevertedDuringItsSlideIsDrawnOff() {
        LoadingSwitch toggle = new LoadingSwitch(RuntimeEnvironment.getApplication());
        // Toggles and cancels at once, before the looper has run any of the slide.
        toggle.toggle();
        toggle.cancel();
        idle();
        assertEquals(LoadingSwitch.STATE_OFF, toggle.getState());
    }
}

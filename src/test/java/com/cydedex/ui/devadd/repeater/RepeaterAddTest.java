/*
 * Adds a camera through a repeater from the add menu. It checks that the result screen reports one
 * camera found and that the server now lists NEW0001 under hub HUB0001, then closes the flow.
 */
package com.cydedex.ui.devadd.repeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ui.devadd.DevAddScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The repeater waits for one camera, which joins it as a new channel. */
@RunWith(RobolectricTestRunner.class)
public class RepeaterAddTest extends DevAddScreens {

    @Test
    public void repeaterGainsTheCameraAsAChannel() throws Exception {
        login();
        openAddMenu();
        tap(R.id.item_automatic_new);
        waitFor(RepeaterCountFragment.class);
        tap(R.id.btn_submit);
        waitFor(RepeaterResultFragment.class);
        // The tip string is formatted with the found count 1.
        assertEquals(text(R.string.txt_tips_succeed_to_find, 1), ((TextView) view(R.id.tv_tips)).getText().toString());
        assertEquals("HUB0001", rule.device("NEW0001").getString("hub_id"));
        tap(R.id.btn_submit);
        // The second submit, on the result screen, finishes the host activity.
        assertTrue(host.isFinishing());
    }
}

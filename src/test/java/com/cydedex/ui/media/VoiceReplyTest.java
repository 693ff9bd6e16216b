/*
 * Tests adding a doorbell voice reply. openAddScreen opens VoiceMessageFragment in
 * StandardActivity for DB0001, waits for the reply list to load, and opens the add screen. One
 * test names, records and uploads a reply, then checks the toast, the list row and what
 * queryVoiceMessages returns from the server. The other checks that the title bar's save asks
 * first for a name and then for a recording.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.api.VoiceMessageRequest;
import com.cydedex.data.VoiceMessage;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.doorbell.VoiceMessageFragment;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceReplyTest {
    @Rule public ServerRule rule = new ServerRule();

    /** The doorbell's voice replies (settings item 11), then the add screen. */
    private static StandardActivity openAddScreen() {
        MediaRig.home();
        // The fragment class and the device travel as extras, and StandardActivity is built from
        // them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", VoiceMessageFragment.class);
        intent.putExtra("device_item", MediaRig.device("DB0001"));
        StandardActivity screen = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        // Waits for both an adapter and the end of loading, so the add button acts on a loaded
        // list.
        ServerRule.idleUntil(() -> ((ListView) screen.findViewById(R.id.record_list)).getAdapter() != null);
        ServerRule.idleUntilLoaded();
        screen.findViewById(R.id.btn_add_message).performClick();
        // The record button exists only once the add screen has been shown.
        ServerRule.idleUntil(() -> screen.findViewById(R.id.btn_record) != null);
        return screen;
    }

    @Test
    public void recordedReplyIsUploadedAndListed() {
        StandardActivity screen = openAddScreen();
        ((EditText) screen.findViewById(R.id.edit_name)).setText("Be right there");
        // The record button is pressed twice, the second time only after it is enabled again; the
        // upload button's enablement is awaited after that.
        screen.findViewById(R.id.btn_record).performClick();
        ServerRule.idleUntil(() -> screen.findViewById(R.id.btn_record).isEnabled());
        screen.findViewById(R.id.btn_record).performClick();
        ServerRule.idleUntil(() -> screen.findViewById(R.id.btn_upload).isEnabled());
        screen.findViewById(R.id.btn_upload).performClick();
        // Any toast ends the wait, and the assert then requires it to be the success tip, so a
        // failure toast fails here.
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.tip_upload_success), ShadowToast.getTextOfLatestToast());
        // After the upload, the list must refresh to exactly one row.
        ServerRule.idleUntil(() -> ((ListView) screen.findViewById(R.id.record_list)).getAdapter().getCount() == 1);

        // Java forbids generic array creation, so a raw List[] holds the callback's result.
        List<VoiceMessage>[] stored = new List[1];
        VoiceMessageRequest.queryVoiceMessages("DB0001", (code, messages) -> stored[0] = messages);
        ServerRule.idleUntil(() -> stored[0] != null);
        // The stored reply carries the name typed into edit_name.
        assertEquals("Be right there", stored[0].get(0).name);
    }

    @Test
    public void uploadWantsANameThenARecording() {
        StandardActivity screen = openAddScreen();
        // before recording, only the title bar's save is open to the user
        assertFalse(screen.findViewById(R.id.btn_upload).isEnabled());
        // With no name entered, save shows the empty-name tip first.
        screen.findViewById(R.id.text_right).performClick();
        assertEquals(screen.getString(R.string.txt_voice_msg_record_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_name)).setText("Be right there");
        // With a name but no recording, save shows the missing-file tip instead.
        screen.findViewById(R.id.text_right).performClick();
        assertEquals(screen.getString(R.string.txt_voice_msg_record_file_empty), ShadowToast.getTextOfLatestToast());
    }
}

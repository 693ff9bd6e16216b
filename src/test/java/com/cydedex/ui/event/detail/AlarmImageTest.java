/*
 * Robolectric tests of the alarm picture page. The first two tests query CAM0001's alarms through
 * AlarmManagerHelper and open the first with AlarmNavigator, the last argument being false or
 * true. They build AlarmDetailImageActivity from the started intent and wait until menu item 3 is
 * visible. One of them deletes the alarm and checks _deleted_by on the server; the other checks
 * that item 4 is visible too. The third test shows HProgressDlg built from a plain Activity.
 */
package com.cydedex.ui.event.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.AlarmItem;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.support.widget.HProgressDlg;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.AlarmNavigator;
import com.cydedex.ui.event.EventRig;
import com.cydedex.ui.event.detail.image.AlarmDetailImageActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An alarm with a picture opens its image page; the owner deletes it there. */
@RunWith(RobolectricTestRunner.class)
public class AlarmImageTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Clears statics that an earlier test left, as in a fresh process.
     */
    @Before
    public void freshProcess() {
        EventRig.freshProcess();
    }

    @Test
    public void anAlarmPictureOpensAndItsOwnerDeletesIt() throws Exception {
        MainActivity main = EventRig.home();
        List<AlarmItem> alarms = new ArrayList<>();
        // The callback appends the result items; the wait below needs exactly one alarm.
        AlarmManagerHelper.getInstance().queryAlarms("CAM0001", null, null, "", 0, (result, items, count) -> alarms.addAll(items));
        ServerRule.idleUntil(() -> alarms.size() == 1);
        // Opens the alarm at index 0, with the whole list passed alongside it.
        AlarmNavigator.openAlarm(main, alarms.get(0), 0, alarms, false);
        Intent intent = EventRig.nextStarted(main);

        AlarmDetailImageActivity page = Robolectric.buildActivity(AlarmDetailImageActivity.class, intent).setup().get();
        // the owner's device offers download and delete
        ServerRule.idleUntil(() -> shadowOf(page).getOptionsMenu() != null && shadowOf(page).getOptionsMenu().findItem(3).isVisible());
        // Item 3 is followed by a confirm, and the alarm's _deleted_by entry is then checked on
        // the server.
        shadowOf(page).clickMenuItem(3);
        EventRig.confirm();
        ServerRule.idleUntil(page::isFinishing);
        // The alarm's server row is keyed by its id.
        JSONObject alarm = rule.table("alarms").getJSONObject(alarms.get(0).id);
        assertEquals(1, alarm.getJSONArray("_deleted_by").length());
    }

    /** Opened with the alarm's camera attached, as the navigator does when it loads it first, the page still offers download and delete. */
    @Test
    public void anAlarmPictureOpenedWithItsCameraOffersDownloadAndDelete() {
        MainActivity main = EventRig.home();
        List<AlarmItem> alarms = new ArrayList<>();
        AlarmManagerHelper.getInstance().queryAlarms("CAM0001", null, null, "", 0, (result, items, count) -> alarms.addAll(items));
        ServerRule.idleUntil(() -> alarms.size() == 1);
        // Here the last argument is true, unlike the test above.
        AlarmNavigator.openAlarm(main, alarms.get(0), 0, alarms, true);
        Intent intent = EventRig.nextStarted(main);

        AlarmDetailImageActivity page = Robolectric.buildActivity(AlarmDetailImageActivity.class, intent).setup().get();
        ServerRule.idleUntil(() -> shadowOf(page).getOptionsMenu() != null && shadowOf(page).getOptionsMenu().findItem(3).isVisible());
        // Item 4 must be visible together with item 3.
        assertTrue(shadowOf(page).getOptionsMenu().findItem(4).isVisible());
    }

    /** The download progress dialog built from a context alone shows its progress and buttons. */
    @Test
    public void aDownloadProgressDialogFromAContextAloneShows() {
        // Built from a plain Activity rather than one of the app's own screens.
        HProgressDlg dialog = new HProgressDlg(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        // A shown cancel button means the dialog's layout was inflated and displayed.
        assertTrue(dialog.findViewById(R.id.btn_cancel).isShown());
    }
}

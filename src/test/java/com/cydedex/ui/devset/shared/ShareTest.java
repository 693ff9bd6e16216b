package com.cydedex.ui.devset.shared;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.manager.DeviceManager;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The owner shares a device (DSA 0); the guest's view of a shared device. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Supplies the server that the app talks to, and the device and row reads that the assertions
     * use.
     */
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Returns the fragment only once its adapter holds the seeded share and the add cell, so
     * position 1 is the add cell in the tests that follow.
     */
    private SharingManageFragment openShareManager() {
        loginAndSync();
        StandardActivity settings = openSettings("CAM0001");
        tapItem(settings, 0);
        // Robolectric only records the intent that settings starts, so the test builds
        // ShareMgrActivity from that intent itself.
        ShareMgrActivity m = Robolectric.buildActivity(ShareMgrActivity.class, nextActivity(settings)).setup().get();
        SharingManageFragment f = await(m, SharingManageFragment.class);
        // the seeded share with friend@example.com, then the add cell
        ServerRule.idleUntil(() -> f.sharingAdapter.getCount() == 2);
        return f;
    }

    @Test
    public void ownerSharesTheDeviceByEmail() {
        SharingManageFragment f = openShareManager();
        ((GridView) view(f, R.id.item_conatiner)).performItemClick(null, 1, 1);
        ShareDeviceActivity share = Robolectric.buildActivity(ShareDeviceActivity.class, nextActivity(f.getActivity())).setup().get();
        click(await(share, ShareWithFragment.class), R.id.ll_email);
        ShareOptionFragment option = await(share, ShareOptionFragment.class);
        ((EditText) view(option, R.id.tv_share_to)).setText("neighbour@example.com");
        click(option, R.id.btn_submit);
        // The share reaches the server asynchronously, so the row is awaited rather than read
        // once.
        JSONObject s = awaitRow(rule, "shares", "neighbour@example.com");
        assertEquals("CAM0001", s.optString("physical_id"));
        // live video is the one permission on by default
        assertTrue(s.toString(), s.toString().contains("\\\"rb\\\":1"));
    }

    @Test
    public void sharingSwitchOffHidesTheListOnServerAnswer() {
        SharingManageFragment f = openShareManager();
        // The list is hidden only after the server answers, so the wait is on INVISIBLE rather
        // than on the flip itself.
        flip(view(f, R.id.switch_container));
        ServerRule.idleUntil(() -> view(f, R.id.share_container).getVisibility() == View.INVISIBLE);
        // The default of 1 makes the assertion fail when share_on is absent.
        assertEquals(0, rule.device("CAM0001").optInt("share_on", 1));
    }

    @Test
    public void guestSeesTheSharerAndLeavesTheShare() {
        loginAndSync("friend@example.com", "friend1234");
        // The device object comes from DeviceManager, which the friend's login and sync filled.
        Intent extras = new Intent().putExtra("device_item", DeviceManager.getInstance().getDevice("CAM0001"));
        StandardActivity a = open(ShareSettingFragment.class, extras);
        ShareSettingFragment f = await(a, ShareSettingFragment.class);
        String from = ((TextView) view(f, R.id.tv_share_info)).getText().toString();
        assertTrue(from, from.contains("Demo") || from.contains("demo@example.com"));
        // The options item with id Menu.FIRST + 4 is followed by a confirm dialog and a return to
        // MainActivity.
        shadowOf(a).clickMenuItem(Menu.FIRST + 4);
        confirm();
        assertEquals(MainActivity.class.getName(), nextActivity(a).getComponent().getClassName());
        // The friend's share row records the leave through is_owner, which is expected to be 8.
        assertEquals(8, row(rule, "shares", "friend@example.com").optInt("is_owner"));
    }
}

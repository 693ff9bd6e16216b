/*
 * Exercises the home tab against the test server as the demo user. startHome signs in, builds the
 * main screen, takes its first fragment as the HomeDeviceFragment and waits for the Front yard
 * row. Most tests then click through to other screens and check the intents started, the toasts
 * shown or the server's tables. Screens hosted in StandardActivity change through fragment
 * transactions, so top settles the main looper and returns the fragment added last. The list
 * helpers build fresh row views from the adapter rather than reading what is on screen.
 */
package com.cydedex.ui.homedevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.result.HostConfig;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.event.HomeEventsFragment;
import com.cydedex.ui.homedevice.group.GroupAddFragment;
import com.cydedex.ui.homedevice.group.GroupInfoFragment;
import com.cydedex.ui.homedevice.group.GroupNameFragment;
import com.cydedex.ui.settings.GoogleMapLocationActivity;
import com.cydedex.ui.settings.HomeSettingActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tab's device list, its place and background, device management, orders. */
@RunWith(RobolectricTestRunner.class)
public class HomeDeviceFragmentTest {
    @Rule public ServerRule rule = new ServerRule();

    private MainActivity main;
    /**
     * Null until startHome runs; the order history and action sheet tests never set it, and
     * closeMain skips the teardown when it is null.
     */
    private ActivityController<MainActivity> mainScreen;

    /** The home screen goes, so that it hears no events of the next test. */
    @After
    public void closeMain() {
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
    }

    private HomeDeviceFragment startHome() {
        ServerRule.loginDemo();
        mainScreen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = mainScreen.get();
        // The first fragment of the main screen is taken as the home fragment; the cast throws if
        // another fragment comes first.
        HomeDeviceFragment home = (HomeDeviceFragment) main.getSupportFragmentManager().getFragments().get(0);
        // The Front yard row appearing means the device list has loaded from the server.
        ServerRule.idleUntil(() -> row(home.getView().findViewById(R.id.dev_list), "Front yard") != null);
        return home;
    }

    /** The row the list shows for the named device, or null. */
    private static View row(ListView list, String name) {
        // Each position gets a new view from getView with no view to recycle, so rows off screen
        // are found too. Rows without a tv_device_name are skipped.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            TextView tv = v.findViewById(R.id.tv_device_name);
            if (tv != null && name.equals(tv.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Names come in adapter order, which the order test compares between lists.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView tv = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_device_name);
            if (tv != null) {
                names.add(tv.getText().toString());
            }
        }
        return names;
    }

    /** Runs the main looper past the next frame, so that layouts and fragment transactions are done. */
    private static void settle() {
        // The 100 ms of looper time also runs any delayed posts that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Fragment top(FragmentActivity a) {
        settle();
        // The last fragment in the manager's list is the one added most recently; an empty list
        // throws.
        List<Fragment> fs = a.getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1);
    }

    @Test
    public void deviceListShowsTheAccountsDevicesAndOpensTheirEvents() {
        HomeDeviceFragment home = startHome();
        ListView list = home.getView().findViewById(R.id.dev_list);
        assertTrue(row(list, "Hallway thermostat") != null);
        // The seeded hub must not be listed as a device row.
        assertNull(row(list, "Home hub"));
        row(list, "Front yard").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The row's click starts an intent that names HomeEventsFragment and carries the camera's
        // physical id.
        assertEquals(HomeEventsFragment.class, next.getSerializableExtra("extra_fragment"));
        assertEquals("CAM0001", next.getStringExtra("extra_hub_physical_id"));
    }

    /** A newer version on the app store's page (the server's latest app version) shows the update notice. */
    @Test
    public void aNewerStoreVersionShowsTheUpdateNotice() {
        rule.admin("/admin/seed", "{\"app_version\":{\"version_code\":2,\"version_name\":\"6.1.0\"}}");
        View notice = startHome().getView().findViewById(R.id.rl_notice);
        // The seeded app_version must make the notice row visible once the home tab has heard from
        // the server.
        ServerRule.idleUntil(() -> notice.getVisibility() == View.VISIBLE);
    }

    /** A banner the server sends with the login shows at home, opens what its redirect names, and closes for good. */
    @Test
    public void aServersBannerOpensItsPageAndItsCloseButtonReportsIt() throws Exception {
        rule.admin("/admin/seed", "{\"files\":[{\"url\":\"banner/sale.jpg\",\"image\":{\"text\":\"Sale\"}}],"
                + "\"popup_list\":{\"main_top_banner\":[{\"id\":\"7\",\"url\":\"banner/sale.jpg\","
                + "\"redirect\":14,\"version\":1,\"title\":\"Sale\"}]}}");
        HomeDeviceFragment home = startHome();
        ListView list = home.getView().findViewById(R.id.dev_list);
        // Position 0 of the adapter is the header that holds the banner box.
        View header = list.getAdapter().getView(0, null, list);
        View box = header.findViewById(R.id.fl_banner);
        // Waits until the box is on screen with a nonzero height and its image view exists.
        ServerRule.idleUntil(() -> box.isShown() && box.getHeight() > 0 && box.findViewById(R.id.banner_image_view) != null);
        // Draining the started intents leaves the banner's own intent as the next one.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the home tab started on its own (the permission request)
        }
        ((View) box.findViewById(R.id.banner_image_view).getParent()).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        // The seeded redirect leads to the checkout URL, with the banner title Sale added as
        // utm_campaign.
        assertTrue(page.getStringExtra("load_url"), page.getStringExtra("load_url").startsWith(HostConfig.getCheckoutUrl() + "&utm_campaign=Sale"));
        header.findViewById(R.id.iv_close_banner).performClick();
        // The box hides at once, before the server has been told.
        assertEquals(View.GONE, box.getVisibility());
        // String.valueOf turns a missing array into "null", so polling continues until the server
        // stores banner id 7 in the user's closed_banners.
        ServerRule.idleUntil(() -> "[\"7\"]".equals(String.valueOf(rule.row("users", "email", ServerRule.DEMO_EMAIL).optJSONArray("closed_banners"))));
    }

    @Test
    public void anOfflineCurtainOnlySaysItIsOffline() throws Exception {
        // Seeds a device of type 28, owned by the demo user, with device_online 0.
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"CUR0001\",\"device_type\":28,\"device_name\":\"Blinds\","
                + "\"owner\":\"demo@example.com\",\"device_online\":0}]}");
        HomeDeviceFragment home = startHome();
        ListView list = home.getView().findViewById(R.id.dev_list);
        ServerRule.idleUntil(() -> row(list, "Blinds") != null);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the home tab started on its own (the permission request)
        }
        row(list, "Blinds").performClick();
        // The click only shows the offline toast and starts nothing.
        assertEquals(main.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void homeSettingKeepsTheBackgroundAndShowsThePickedPlaceAtHome() {
        HomeDeviceFragment home = startHome();
        home.getView().findViewById(R.id.ll_weather).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Coarse location is granted before the setting screen is built, so the screen finds the
        // permission already given.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeSettingActivity setting = Robolectric.buildActivity(HomeSettingActivity.class, next).setup().get();
        settle();
        ((RecyclerView) setting.findViewById(R.id.mRc_pic)).getChildAt(2).findViewById(R.id.mPic_scence).performClick();
        // Empties the for-result queue so that the next check sees only what the location row
        // starts.
        while (shadowOf(setting).getNextStartedActivityForResult() != null) {
            // what was started before (this screen itself)
        }
        // without Play services the place picker cannot run
        setting.findViewById(R.id.item_location).performClick();
        // With Play services missing, the location row shows a toast and starts nothing.
        assertEquals(setting.getString(R.string.txt_homesetting_map_invalide), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setting).getNextStartedActivityForResult());
        GooglePlayServicesUtil.setTestAnswer(ConnectionResult.SUCCESS);
        // The try/finally restores SERVICE_MISSING even if the click throws, so later steps and
        // tests see services missing again.
        try {
            setting.findViewById(R.id.item_location).performClick();
        } finally {
            GooglePlayServicesUtil.setTestAnswer(ConnectionResult.SERVICE_MISSING);
        }
        Intent picker = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(GoogleMapLocationActivity.class.getName(), picker.getComponent().getClassName());
        // what the place picker hands back through GoogleMapLocationActivity
        shadowOf(setting).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("latlng", new LatLng(52.5, 13.4))
                .putExtra("name", "Mitte").putExtra("address", "Unter den Linden 1, Berlin"));
        // Home's subtitle must show the returned address, not the place name.
        TextView subtitle = home.getView().findViewById(R.id.tv_sub_title_location);
        ServerRule.idleUntil(() -> "Unter den Linden 1, Berlin".equals(subtitle.getText().toString()));
        // A fresh setting screen built from the same intent must show the select mark on the
        // background picked earlier.
        HomeSettingActivity again = Robolectric.buildActivity(HomeSettingActivity.class, next).setup().get();
        settle();
        assertEquals(View.VISIBLE, ((RecyclerView) again.findViewById(R.id.mRc_pic)).getChildAt(2)
                .findViewById(R.id.mIv_select).getVisibility());
    }

    @Test
    public void homeSettingOffersAnOwnPhotoAsTheBackground() {
        HomeDeviceFragment home = startHome();
        home.getView().findViewById(R.id.ll_weather).performClick();
        HomeSettingActivity setting = Robolectric.buildActivity(HomeSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        RecyclerView pics = setting.findViewById(R.id.mRc_pic);
        // The thumbnail at position 4 may start off screen, so the list scrolls and settles before
        // its holder is looked up; without a layout pass the holder would be null.
        pics.scrollToPosition(4);
        settle();
        RecyclerView.ViewHolder own = pics.findViewHolderForAdapterPosition(4);
        assertTrue("no own-photo thumbnail", own != null);
        own.itemView.findViewById(R.id.mPic_scence).performClick();
        // Tapping the own-photo thumbnail must open an ActionListSheet as the top fragment.
        assertTrue(top(setting) instanceof ActionListSheet);
    }

    /** An action sheet closed with its cancel button tells its listener it was cancelled. */
    @Test
    public void actionSheetReportsItsCancelToItsListener() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        List<Boolean> dismissed = new ArrayList<>();
        ActionListSheet sheet = ActionListSheet.createBuilder(host, host.getSupportFragmentManager())
                .setOtherButtonTitles("Album", "Camera").setListener(new ActionListSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(boolean isCancel) {
                        dismissed.add(isCancel);
                    }

                    @Override
                    public void onOtherButtonClick(int index) {
                    }
                }).show();
        // Runs the show transaction now so that the sheet has a view to search.
        host.getSupportFragmentManager().executePendingTransactions();
        ViewGroup items = sheet.getView().findViewById(R.id.item_container);
        // The last child of item_container is taken as the cancel button, after Album and Camera.
        items.getChildAt(items.getChildCount() - 1).performClick();
        settle();
        // Exactly one dismissal must be reported, flagged as a cancel.
        assertEquals(Collections.singletonList(true), dismissed);
    }

    @Test
    public void deviceManagerCreatesAGroupOfTheCheckedCameras() throws Exception {
        HomeDeviceFragment home = startHome();
        home.getView().findViewById(R.id.container_dev_mgr).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        StandardActivity sa = Robolectric.buildActivity(StandardActivity.class, next).setup().get();
        // The device manager screen opens on DeviceSortFragment.
        DeviceSortFragment sort = (DeviceSortFragment) top(sa);
        ServerRule.idleUntil(() -> ((ListView) sort.getView().findViewById(R.id.lv_sort_device_list)).getAdapter().getCount() > 0);
        sort.getView().findViewById(R.id.item_add_cluster).performClick();
        GroupAddFragment add = (GroupAddFragment) top(sa);
        ListView devices = add.getView().findViewById(R.id.list_view);
        ServerRule.idleUntil(() -> row(devices, "Front yard") != null);
        // Checks the camera by clicking item_rll inside the row view built by row.
        row(devices, "Front yard").findViewById(R.id.item_rll).performClick();
        add.getView().findViewById(R.id.text_right).performClick();
        // Saving before a name is given only shows the toast that the name cannot be empty.
        assertEquals(sa.getString(R.string.txt_group_name_cannot_be_null), ShadowToast.getTextOfLatestToast());
        add.getView().findViewById(R.id.item_group_name).performClick();
        GroupNameFragment name = (GroupNameFragment) top(sa);
        ((EditText) name.getView().findViewById(R.id.item_group_name).findViewById(R.id.edit_text)).setText("Yard");
        name.getView().findViewById(R.id.text_right).performClick();
        // Saving the name returns to the same GroupAddFragment instance.
        assertSame(add, top(sa));
        add.getView().findViewById(R.id.text_right).performClick();
        // After the second save, the sort fragment is back on top.
        ServerRule.idleUntil(() -> top(sa) == sort);
        // The server row g1 must carry the name Yard and the checked camera as its only member.
        JSONObject group = rule.table("groups").getJSONObject("g1");
        assertEquals("Yard", group.getString("gname"));
        assertEquals("[\"CAM0001\"]", group.getJSONArray("members").toString());
        // the new group is listed, and deleting it from its page removes it from the server
        ListView sortList = sort.getView().findViewById(R.id.lv_sort_device_list);
        ServerRule.idleUntil(() -> names(sortList).contains("Yard"));
        int at = names(sortList).indexOf("Yard");
        // The item click is given the row view, and its position is passed as both position and
        // id.
        sortList.performItemClick(sortList.getAdapter().getView(at, null, sortList), at, at);
        GroupInfoFragment info = (GroupInfoFragment) top(sa);
        info.getView().findViewById(R.id.item_delete_group).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete empties the server's groups table.
        ServerRule.idleUntil(() -> rule.table("groups").length() == 0);
    }

    /** Drags the first row by its handle down onto the last row, as a finger does. */
    private static void dragFirstToLast(ListView rows) {
        View handle = rows.getChildAt(0).findViewById(R.id.drag_handle);
        int[] list = new int[2];
        int[] at = new int[2];
        rows.getLocationInWindow(list);
        handle.getLocationInWindow(at);
        // The handle's centre in the list's own coordinates: with the list at window (0, 100) and
        // a 40 by 40 handle at (300, 120), x is 320 and y is 40.
        float x = at[0] - list[0] + handle.getWidth() / 2f;
        float y = at[1] - list[1] + handle.getHeight() / 2f;
        // Two pixels above the last row's bottom keeps the drop inside that row.
        float end = rows.getChildAt(rows.getChildCount() - 1).getBottom() - 2;
        // Down, move and up at times 0, 10 and 20 with the same x make one vertical drag.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, end, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, end, 0));
    }

    @Test
    public void theOrderSavedInTheEditorIsTheHomeListsOrder() {
        HomeDeviceFragment home = startHome();
        ListView homeList = home.getView().findViewById(R.id.dev_list);
        home.getView().findViewById(R.id.container_dev_mgr).performClick();
        StandardActivity sa = Robolectric.buildActivity(StandardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        DeviceSortFragment sort = (DeviceSortFragment) top(sa);
        ListView sorted = sort.getView().findViewById(R.id.lv_sort_device_list);
        ServerRule.idleUntil(() -> sorted.getAdapter().getCount() > 0);
        // The manager screen's menu item with id 12 starts DeviceOrderEditActivity.
        shadowOf(sa).clickMenuItem(12);
        DeviceOrderEditActivity editor = Robolectric.buildActivity(DeviceOrderEditActivity.class,
                shadowOf(sa).getNextStartedActivity()).setup().get();
        settle();
        ListView rows = editor.findViewById(R.id.lv_sort_device_list);
        // Names are taken before the drag to know which device was first.
        List<String> before = names(rows);
        dragFirstToLast(rows);
        editor.findViewById(R.id.text_right).performClick();
        // Saving closes the editor.
        assertTrue(editor.isFinishing());
        // The home list must end with the device that was first before the drag.
        ServerRule.idleUntil(() -> names(homeList).indexOf(before.get(0)) == names(homeList).size() - 1);
        // The manager's list must match the editor's new order as well.
        assertEquals(names(rows), names(sorted));
    }

    @Test
    public void orderHistoryShowsTheShopsOrderPageAndLeavesOnBack() {
        ServerRule.loginDemo();
        // as the Me tab's order history row opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", OrderHistoryFragment.class);
        StandardActivity sa = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        OrderHistoryFragment orders = (OrderHistoryFragment) top(sa);
        // The fragment's web view must load the shop's order history path.
        assertTrue(shadowOf(orders.webView).getLastLoadedUrl().endsWith("/sales/order/history"));
        Toolbar bar = orders.getView().findViewById(R.id.common_toolbar);
        // Every ImageButton in the toolbar is clicked, and one of them must finish the screen.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(sa.isFinishing());
    }
}

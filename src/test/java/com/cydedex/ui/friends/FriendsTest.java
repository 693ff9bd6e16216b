/*
 * Tests friend features through the UI as the demo user, while other users act through direct form
 * posts to the test server. The call helper builds a form body and posts it through rule.admin,
 * signIn turns an email and password into a token, and newcomer seeds a third user. The contacts
 * helper signs in the demo user, opens the contact list from the Me tab and waits for the row
 * named Friend; friendsProfile builds on it to open that friend's profile. The next and start
 * helpers move between screens by polling for the started intent and building the activity it
 * names, while row and find locate list positions and views.
 */
package com.cydedex.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.ContactInfo;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends and moments, from the contact list of the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Set by contacts, which every test here reaches directly or through friendsProfile, so
     * closeMain always has a controller to destroy.
     */
    private ActivityController<MainActivity> main;

    @After
    public void closeMain() {
        main.pause().stop().destroy();
    }

    /** Another user's phone: a form post to the server, signed in as that user when a token is given. */
    private JSONObject call(String token, String path, String... params) throws Exception {
        // With no token, the body starts at the first ampersand: call(null, p, "a", "b") posts
        // "&a=b".
        StringBuilder form = new StringBuilder(token == null ? "" : "tokenid=" + token);
        // Params are read as name and value pairs, and only the values are URL-encoded. So call(t,
        // p, "content", "At the beach") sends "tokenid=t&content=At+the+beach", and an odd count
        // throws on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return rule.admin(path, form.toString());
    }

    private String signIn(String email, String password) throws Exception {
        // The password is sent as an MD5 hex digest. BigInteger with sign 1 keeps the digest
        // positive, and %032x pads it to 32 digits, so a digest starting with a zero byte keeps
        // its leading zeros.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        // The token comes back in the login response's addition field.
        return call(null, "/user/usrlogin", "username", email, "password", String.format("%032x", new BigInteger(1, md5)))
                .getString("addition");
    }

    /** A third user, not yet anyone's friend; returns the user's token. */
    private String newcomer() throws Exception {
        rule.admin("/admin/seed", "{\"users\": [{\"email\": \"new@example.com\", \"password\": \"new12345\", \"nickname\": \"Newbie\"}]}");
        return signIn("new@example.com", "new12345");
    }

    private boolean listsDemo(String token) throws Exception {
        // Searches the whole JSON text of the contact list response for the demo email, so a match
        // anywhere in it counts.
        return call(token, "/user/getcontact", "contact_synckey", "0").toString().contains(ServerRule.DEMO_EMAIL);
    }

    private static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        // Polls until the activity has started something and takes the first intent seen; the
        // one-slot array carries it out of the lambda.
        ServerRule.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views exist
        // when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The contact list opened from the Me tab (demo signed in), once it lists the friend. */
    private ListView contacts() {
        ServerRule.loginDemo();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().selectTab(3);
        ServerRule.idleUntil(() -> main.get().findViewById(R.id.item_contacts) != null);
        main.get().findViewById(R.id.item_contacts).performClick();
        Activity host = start(StandardActivity.class, next(main.get()));
        // The pull-to-refresh wrapper holds the real ListView, which is the view used for rows and
        // clicks.
        ListView list = ((PullToRefreshListView) host.findViewById(R.id.contact_listview)).getRefreshableView();
        // The Friend row showing up means the server's contacts have reached the adapter.
        ServerRule.idleUntil(() -> row(list, "Friend") >= 0);
        return list;
    }

    private static int row(ListView list, String name) {
        // Only ContactInfo items are compared, so any other entries in the adapter are skipped; -1
        // means no match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ContactInfo && ((ContactInfo) item).showName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: the root itself is checked first, then each child in index order, and the
        // first match wins. A leaf that does not match yields null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private FriendProfileActivity friendsProfile() {
        ListView list = contacts();
        // A null view is enough for this click; the position alone picks the friend's row.
        list.performItemClick(null, row(list, "Friend"), 0);
        return start(FriendProfileActivity.class, next((Activity) list.getContext()));
    }

    @Test
    public void friendsMomentIsCommentedFromTheContactList() throws Exception {
        // The friend posts a moment as its own user before the demo opens anything, so the profile
        // already has one.
        call(signIn("friend@example.com", "friend1234"), "/user/snspost", "client_msgid", "m1", "content", "At the beach");
        FriendProfileActivity profile = friendsProfile();
        assertEquals("Friend", ((TextView) profile.findViewById(R.id.nice_profiles_name)).getText().toString());
        profile.findViewById(R.id.albumrelative).performClick();

        UserMomentsActivity moments = start(UserMomentsActivity.class, next(profile));
        ListView rows = moments.findViewById(R.id.moment_list);
        // More items than footers means at least one moment row has loaded.
        ServerRule.idleUntil(() -> rows.getAdapter().getCount() > rows.getFooterViewsCount());
        rows.performItemClick(null, 0, 0);

        MomentDetailActivity detail = start(MomentDetailActivity.class, next(moments));
        EditText input = detail.findViewById(R.id.et_foot_post_content);
        input.setText("Nice");
        detail.findViewById(R.id.btn_foot_post_send).performClick();
        // The input clears once the comment has gone through, which is the signal to read the
        // server's comments.
        ServerRule.idleUntil(() -> input.getText().length() == 0);
        JSONObject comments = rule.table("comments");
        // The first row in the comments table must hold the text sent.
        assertEquals("Nice", comments.getJSONObject(comments.keys().next()).getString("text"));
    }

    @Test
    public void requestFromAnotherUserIsAcceptedInNewFriends() throws Exception {
        String newcomer = newcomer();
        // The demo user must be signed in before the request so that AccountManager2 has the
        // demo's user id to address it to.
        ServerRule.loginDemo();
        call(newcomer, "/user/friendadd", "friend_id", AccountManager2.getUserId());
        ListView list = contacts();
        View count = list.findViewById(R.id.newfriend_num);
        // The new-friend count becomes visible once the request has arrived; its parent row is
        // what opens the request list.
        ServerRule.idleUntil(() -> count.getVisibility() == View.VISIBLE);
        ((View) count.getParent()).performClick();

        Activity requests = start(StandardActivity.class, next((Activity) list.getContext()));
        ListView rows = requests.findViewById(R.id.friend_request_list);
        ServerRule.idleUntil(() -> rows.getAdapter().getCount() > rows.getFooterViewsCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Newbie", ((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString());
        row.findViewById(R.id.add_friend).performClick();
        // The toast marks the accept as finished before the server is asked.
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Accepting makes the demo user appear in the newcomer's contacts.
        assertTrue(listsDemo(newcomer));
    }

    @Test
    public void searchSendsARequestAndReportsUnknownUsers() throws Exception {
        String newcomer = newcomer();
        ListView list = contacts();
        Activity contacts = (Activity) list.getContext();
        // The contact list's menu item with id 7 opens the search screen.
        shadowOf(contacts).clickMenuItem(7);
        SearchNewFriendActivity search = start(SearchNewFriendActivity.class, next(contacts));
        ServerRule.idleUntil(() -> find(search.getWindow().getDecorView(), SearchView.class) != null);
        SearchView box = find(search.getWindow().getDecorView(), SearchView.class);
        // Submitting an address with no account must end in the not-exist toast.
        box.setQuery("nobody@example.com", true);
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(search.getString(R.string.tip_people_friend_not_exist), ShadowToast.getTextOfLatestToast());

        box.setQuery("new@example.com", true);
        ListView rows = ((PullToRefreshListView) search.findViewById(R.id.addfriend_contact_list)).getRefreshableView();
        // More rows than headers and footers means a search result has loaded.
        ServerRule.idleUntil(() -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        rows.performItemClick(null, 1, 0);
        Activity add = start(StandardActivity.class, next(search));
        View button = add.findViewById(R.id.addfriend_sumbit);
        ServerRule.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        // The click goes to the inner text view of the loading button.
        button.findViewById(R.id.loading_btn_txt).performClick();
        // The add screen finishing marks the request as sent.
        ServerRule.idleUntil(add::isFinishing);
        assertEquals(search.getString(R.string.tip_people_add_friend_has_post), ShadowToast.getTextOfLatestToast());
        // The request shows in the newcomer's pending requests with the demo's email.
        assertTrue(call(newcomer, "/user/friendrequest", "friend_synckey", "0").toString().contains(ServerRule.DEMO_EMAIL));
    }

    @Test
    public void aliasIsSavedAndFriendIsDeletedInFriendSettings() throws Exception {
        // The friend's token is taken first so that the deletion can be checked from the friend's
        // side.
        String friend = signIn("friend@example.com", "friend1234");
        FriendProfileActivity profile = friendsProfile();
        shadowOf(profile).clickMenuItem(5);

        StandardActivity settings = start(StandardActivity.class, next(profile));
        settings.findViewById(R.id.item_alias).performClick();
        ServerRule.idleUntil(() -> settings.findViewById(R.id.friend_username) != null);
        View alias = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
        ((EditText) alias.findViewById(R.id.friend_username).findViewById(R.id.edit_text)).setText("Buddy");
        alias.findViewById(R.id.text_right).performClick();
        TextView shown = ((TextTextItemView) settings.findViewById(R.id.item_alias)).getValueView();
        // The settings row shows the alias once it is saved, and the profile still open behind it
        // shows the alias as the name.
        ServerRule.idleUntil(() -> "Buddy".equals(shown.getText().toString()));
        assertEquals("Buddy", ((TextView) profile.findViewById(R.id.nice_profiles_name)).getText().toString());

        settings.findViewById(R.id.deletefriend_sumbit).findViewById(R.id.loading_btn_txt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.idleUntil(profile::isFinishing);
        // After the deletion, the demo user no longer appears in the friend's contacts.
        assertFalse(listsDemo(friend));
    }
}

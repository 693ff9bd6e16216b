/*
 * Drives the Me tab, the profile and the settings screens through Robolectric against the server
 * behind ServerRule, checking both the shown text and the users row on the server. Screens appear
 * as fragments inside MainActivity or StandardActivity; after each click top() idles the main
 * looper and returns the newest fragment, which is the next screen. When a click starts an
 * activity instead, the test builds a StandardActivity from the shadow's next started intent. Text
 * goes in through type(), which reaches the EditText inside a compound input view.
 */
package com.cydedex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.homedevice.HomeStoreFragment;
import com.cydedex.ui.homedevice.OrderHistoryFragment;
import com.cydedex.ui.settings.userinfos.AccountInfoFragment;
import com.cydedex.ui.settings.userinfos.ModifyNicknameFragment;
import com.cydedex.ui.settings.userinfos.ResetPasswordFragment;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Me tab, the profile and the app settings. */
@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Runs 100 ms of main-looper time so queued fragment transactions run first, then returns the
     * last fragment the manager holds, taken as the one on screen; with no fragments the get
     * throws.
     */
    private static Fragment top(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<Fragment> fs = a.getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1);
    }

    /**
     * input is the id of a container view whose inner EditText has id edit_text; inputs built
     * otherwise are not reachable this way.
     */
    private static void type(Fragment f, int input, String text) {
        ((EditText) f.getView().findViewById(input).findViewById(R.id.edit_text)).setText(text);
    }

    @Test
    public void theMeTabShowsTheProfileWhoseNicknameCanBeChanged() throws Exception {
        ServerRule.loginDemo();
        // setup() takes the activity through create, start and resume, so the tab views exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.riv_me).performClick();
        MeFragment me = (MeFragment) top(main);
        TextView name = me.getView().findViewById(R.id.tv_user_name);
        assertEquals("Demo", name.getText().toString());
        assertEquals(ServerRule.DEMO_EMAIL, ((TextView) me.getView().findViewById(R.id.tv_account_info)).getText().toString());
        me.getView().findViewById(R.id.item_user).performClick();
        // The profile opens in a new activity, not a fragment swap, so the started intent is
        // replayed in a StandardActivity built by hand.
        StandardActivity sa = Robolectric.buildActivity(StandardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AccountInfoFragment account = (AccountInfoFragment) top(sa);
        account.getView().findViewById(R.id.item_nickname).performClick();
        ModifyNicknameFragment nickname = (ModifyNicknameFragment) top(sa);
        type(nickname, R.id.nicename_username, "Dee");
        nickname.getView().findViewById(R.id.text_right).performClick();
        // Saving returns to the account screen; top() idles the looper on each poll, which lets
        // the save finish.
        ServerRule.idleUntil(() -> top(sa) == account);
        // The nickname is checked in three places: the server row, the account screen's value, and
        // the Me tab's name view held from before, which must update in place.
        assertEquals("Dee", rule.row("users", "email", ServerRule.DEMO_EMAIL).getString("nickname"));
        assertEquals("Dee", ((TextView) account.getView().findViewById(R.id.item_nickname).findViewById(R.id.item_tv_value)).getText().toString());
        assertEquals("Dee", name.getText().toString());
    }

    /** The store tab and the Me tab's order history show the store's pages, which the replacement server serves. */
    @Test
    public void theStoreTabAndTheOrderHistoryShowTheStorePages() throws Exception {
        ServerRule.loginDemo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.riv_store).performClick();
        WebView store = ((HomeStoreFragment) top(main)).getView().findViewById(R.id.webview);
        // The shadow WebView does not render, so the page at its last loaded URL is fetched
        // through ServerRule.page and its HTML checked.
        assertTrue(ServerRule.page(shadowOf(store).getLastLoadedUrl()).contains("<h1>shop</h1>"));
        main.findViewById(R.id.riv_me).performClick();
        top(main).getView().findViewById(R.id.order_history).performClick();
        StandardActivity sa = Robolectric.buildActivity(StandardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The order history fragment's WebView is read through its webView field, not by view id.
        WebView orders = ((OrderHistoryFragment) top(sa)).webView;
        assertTrue(ServerRule.page(shadowOf(orders).getLastLoadedUrl()).contains("<h1>shop sales order history</h1>"));
    }

    @Test
    public void thePasswordChangesOnlyFromTheRightPasswordToANewStrongOne() throws Exception {
        ServerRule.loginDemo();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", UserSettingFragment.class);
        StandardActivity sa = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        top(sa).getView().findViewById(R.id.item_password).performClick();
        ResetPasswordFragment reset = (ResetPasswordFragment) top(sa);
        // Each row holds the current password, the new one (typed twice) and the expected toast's
        // string resource id as text. The order matters: both failing tries leave the password
        // unchanged, so the last still gives DEMO_PASSWORD as current.
        String[][] tries = {
                {"wrong1234", "Better2024", R.string.txt_more_modify_pwd_current_pwd_not_match + ""},
                {ServerRule.DEMO_PASSWORD, "better", R.string.txt_more_modify_pwd_pwd_error + ""},
                {ServerRule.DEMO_PASSWORD, "Better2024", R.string.tip_more_modify_pwd_success + ""}};
        for (String[] t : tries) {
            type(reset, R.id.edit_current_pwd, t[0]);
            type(reset, R.id.edit_new_pwd, t[1]);
            type(reset, R.id.edit_confirm_pwd, t[1]);
            reset.getView().findViewById(R.id.text_right).performClick();
            // The id text is parsed back to an int, and the wait lasts until the latest toast
            // shows that string.
            ServerRule.idleUntil(() -> sa.getString(Integer.parseInt(t[2])).equals(ShadowToast.getTextOfLatestToast()));
        }
        // The server stores the password as its md5 hash.
        assertEquals(DigestCipher.md5("Better2024"), rule.row("users", "email", ServerRule.DEMO_EMAIL).getString("password"));
    }

    @Test
    public void theContactEmailSavedIsTheAddressTheCodeWasSentTo() throws Exception {
        ServerRule.loginDemo();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", AccountInfoFragment.class);
        StandardActivity sa = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        AccountInfoFragment account = (AccountInfoFragment) top(sa);
        account.getView().findViewById(R.id.item_contact_email).performClick();
        Fragment email = top(sa);
        type(email, R.id.iet_email, "first@example.com");
        email.getView().findViewById(R.id.tv_sendcode).performClick();
        // Polls until a code for the first address exists; code() gives null until then.
        ServerRule.idleUntil(() -> code("first@example.com") != null);
        int[] reading = {0};
        // The condition is true on its 21st check, so the looper gets 20 more polls of running
        // before the address is changed.
        ServerRule.idleUntil(() -> ++reading[0] > 20); // the user reads the mail
        // the address is edited after the code was sent, then the code sent to the first is entered
        type(email, R.id.iet_email, "second@example.com");
        // The code entered is the one sent to the first address, not to the address now in the
        // field.
        type(email, R.id.iet_code, code("first@example.com"));
        email.getView().findViewById(R.id.lb_submit).findViewById(R.id.loading_btn_txt).performClick();
        ServerRule.idleUntil(() -> top(sa) == account);
        // The saved contact address is the one the code went to, although the field shows the
        // second.
        assertEquals("first@example.com", rule.row("users", "email", ServerRule.DEMO_EMAIL).getString("contact_email"));
        assertEquals("first@example.com", ((TextView) account.getView().findViewById(R.id.item_contact_email)
                .findViewById(R.id.item_tv_value)).getText().toString());
    }

    /**
     * Returns the last code the server sent to the address; a NoSuchFileException means no mail
     * for it yet and gives null, any other failure fails the test.
     */
    private String code(String address) {
        try {
            return rule.lastCodeFor(address);
        } catch (java.nio.file.NoSuchFileException e) {
            return null; // no mail sent yet
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

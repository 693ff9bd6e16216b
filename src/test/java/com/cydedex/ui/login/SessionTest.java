/*
 * Drives the sign-in screens under Robolectric against the stub server the ServerRule runs. Each
 * test starts from a logged-in demo account, then checks one of four paths: Splash signs in again
 * from the stored account, Splash falls back to StartActivity when that fails, logging out from
 * the Me tab clears the server's tokens and returns to the start screen, or the player's
 * forced-offline dialog comes back when logging in again fails with the server stopped.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.Screens.assertNext;
import static com.cydedex.ui.login.Screens.next;
import static com.cydedex.ui.login.Screens.open;
import static com.cydedex.ui.login.Screens.root;
import static com.cydedex.ui.login.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.MediaRig;
import com.cydedex.ui.settings.MeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A stored login signs in again at start; logout ends the session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Frames are paused first so the start screen's endless slideshow cannot drive the clock; the
     * wait on the stored email makes every test begin after the login has been saved.
     */
    @Before
    public void setUp() {
        Screens.pauseFrames();
        ServerRule.loginDemo();
        ServerRule.idleUntil(() -> AccountManager2.getCydedexEmail() != null);
    }

    /** Drops the app's token, as a forced logout does; the stored account and password stay. */
    private static void dropToken() {
        AccountManager2.markLoggedOut(RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashSignsTheStoredAccountInAgain() {
        // Only the token goes, so Splash has to log in again with the stored password; a valid
        // session afterwards shows that it did.
        dropToken();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNext(splash, IntroduceActivity.class);
        assertTrue(AccountManager2.isSessionValid());
    }

    @Test
    public void splashFallsBackToStartWhenTheStoredPasswordNoLongerWorks() throws Exception {
        // Reseeding the demo account with another password makes the stored one fail at the
        // server.
        rule.admin("/admin/seed", "{\"users\":[{\"email\":\"" + ServerRule.DEMO_EMAIL + "\",\"password\":\"changed99\"}]}");
        ServerRule.setTopActivity(Splash.class);
        dropToken();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNext(splash, StartActivity.class);
        assertFalse(AccountManager2.isSessionValid());
    }

    @Test
    public void logoutFromMeReturnsToStartAndDropsTheToken() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(root(main), R.id.riv_me);
        View[] me = new View[1];
        // A fragment that is not a visible MeFragment leaves me[0] as it was, so the loop keeps
        // the last match and the wait ends only once that tab's view exists.
        ServerRule.idleUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                me[0] = f instanceof MeFragment && f.isVisible() ? f.getView() : me[0];
            }
            return me[0] != null;
        });
        tap(me[0], R.id.item_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartActivity start = open(StartActivity.class, next(main));
        assertTrue(main.isFinishing());
        assertFalse(AccountManager2.isSessionValid());
        // The server's tokens table must be empty, so the logout reached the server as well as
        // ending the local session.
        assertEquals(0, rule.table("tokens").length());
        // The account stays as the one to log in with next.
        assertNext(start, EmailLoginActivity.class);
    }

    /** A player told it was signed out asks again when logging in again fails offline, instead of retrying over and over. */
    @Test
    public void aFailedLoginAgainFromThePlayerAsksAgain() {
        CameraPlayActivity live = MediaRig.liveView();
        live.showForceOfflineDialog();
        // The server stops before the dialog's button is tapped, so the login started from it
        // fails.
        rule.server.stop();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only on a different, showing dialog whose message is the force-offline
        // title again, that is, a new prompt rather than the one just tapped.
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing()
                && live.getString(R.string.title_dlg_force_offline).contentEquals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
    }
}

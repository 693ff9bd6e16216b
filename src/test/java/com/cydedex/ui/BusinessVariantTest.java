/*
 * Signs in through the business email screen with the demo account and checks both outcomes. On
 * success the sign-in finishes, BusinessMainActivity's web view loads a URL ending in a session
 * the server's tokens table holds, and logging out from the Me panel returns to StartActivity.
 * With the server stopped, the same sign-in shows the wrong-credentials toast and starts no
 * screen. Both tests share signInAsDemo().
 */
package com.cydedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.fragment.WebViewFragment;
import com.cydedex.ui.login.EmailBusinessLoginActivity;
import com.cydedex.ui.login.Screens;
import com.cydedex.ui.login.StartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The business sign-in opens the business home on the portal's page for the session. */
@RunWith(RobolectricTestRunner.class)
public class BusinessVariantTest {
    @Rule public ServerRule rule = new ServerRule();

    private EmailBusinessLoginActivity signInAsDemo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailBusinessLoginActivity.class);
        EmailBusinessLoginActivity screen = Robolectric.buildActivity(EmailBusinessLoginActivity.class, intent).setup().get();
        // The fields are typed into and tapped through the window's decor view rather than found
        // on the activity.
        View root = screen.getWindow().getDecorView();
        Screens.retype(root, R.id.login_edit_email, ServerRule.DEMO_EMAIL);
        Screens.retype(root, R.id.login_edit_password, ServerRule.DEMO_PASSWORD);
        Screens.tap(root, R.id.login_btn_submit);
        return screen;
    }

    @Test
    public void theDemoAccountOpensTheBusinessHomeAndLogsOutToTheStartScreen() {
        EmailBusinessLoginActivity screen = signInAsDemo();
        ServerRule.idleUntil(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BusinessMainActivity.class.getName(), next.getComponent().getClassName());

        BusinessMainActivity home = Robolectric.buildActivity(BusinessMainActivity.class, next).setup().get();
        // Idling the main looper lets the home's fragment load its first URL before that URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = ((WebViewFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_activity_content1)).webView;
        String url = shadowOf(page).getLastLoadedUrl();
        // the page carries the session the portal gave
        String session = url.substring(url.lastIndexOf('/') + 1);
        assertTrue(rule.table("tokens").has(session));

        home.findViewById(R.id.riv_me).performClick();
        ServerRule.idleUntil(() -> home.findViewById(R.id.item_logout) != null);
        home.findViewById(R.id.item_logout).performClick();
        // Logging out must both start StartActivity and finish the business home.
        assertEquals(StartActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void anUnreachablePortalIsToldAsAWrongSignIn() {
        // Stopping the server before the sign-in makes the request fail, and the screen reports
        // that with the same toast it shows for bad credentials.
        rule.server.stop();
        EmailBusinessLoginActivity screen = signInAsDemo();
        Screens.awaitToast("Wrong Email or Password");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

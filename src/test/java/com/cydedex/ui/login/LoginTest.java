/*
 * Robolectric tests of signing in from the start screen by e-mail, phone, Facebook and Google
 * against the ServerRule server. Screens are driven through the Screens helpers: the activity a
 * screen starts is taken with next and built with open. Success is judged by the next activity
 * being IntroduceActivity and by AccountManager2's session. Failure is judged by an error toast,
 * no started activity and an empty tokens table on the server. Social buttons are shown only after
 * socialPanel turns a manifest flag on.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.Screens.assertNext;
import static com.cydedex.ui.login.Screens.awaitToast;
import static com.cydedex.ui.login.Screens.enabled;
import static com.cydedex.ui.login.Screens.next;
import static com.cydedex.ui.login.Screens.open;
import static com.cydedex.ui.login.Screens.root;
import static com.cydedex.ui.login.Screens.tap;
import static com.cydedex.ui.login.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.guide.IntroduceActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E-mail, phone and social login from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A fresh server per test, so tokens start empty and seeds from one test don't leak into
     * another.
     */
    @Rule public ServerRule rule = new ServerRule();

    @Before
    public void setUp() {
        // Runs before each test, ahead of any activity being built.
        Screens.pauseFrames();
    }

    /**
     * Opens the start screen, taps its login button to reveal the login choices, then taps the
     * chosen one.
     */
    private static StartActivity startPanel(int button) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        tap(root(start), R.id.btn_login);
        tap(root(start), button);
        return start;
    }

    @Test
    public void emailLoginFromStartOpensMain() {
        // The intent the start screen fires for the e-mail choice is built into the e-mail login
        // screen.
        EmailLoginActivity login = open(EmailLoginActivity.class, next(startPanel(R.id.login_tv_email)));
        type(root(login), R.id.login_edit_email, ServerRule.DEMO_EMAIL);
        type(root(login), R.id.login_edit_password, ServerRule.DEMO_PASSWORD);
        tap(root(login), R.id.login_btn_submit);
        assertNext(login, IntroduceActivity.class);
        assertTrue(login.isFinishing());
        // A valid session in AccountManager2 shows the server issued a token.
        assertTrue(AccountManager2.isSessionValid());
    }

    @Test
    public void emailLoginNeedsBothFieldsAndTheRightPassword() throws Exception {
        ServerRule.setTopActivity(EmailLoginActivity.class);
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        type(root(login), R.id.login_edit_email, ServerRule.DEMO_EMAIL);
        // With only the e-mail filled in, submit stays disabled.
        assertFalse(enabled(root(login), R.id.login_btn_submit));
        type(root(login), R.id.login_edit_password, "wrong-password");
        tap(root(login), R.id.login_btn_submit);
        // A wrong password draws errcode_100000003 from the server.
        awaitToast(login.getString(R.string.errcode_100000003));
        assertNull(shadowOf(login).getNextStartedActivity());
        // No token row means the server granted no session.
        assertEquals(0, rule.table("tokens").length());
    }

    @Test
    public void phoneLoginFromStartOpensMain() throws Exception {
        // Seeds the phone account whose number 5550100 and password phone1234 are used below.
        rule.admin("/admin/seed", Screens.PHONE_USER);
        PhoneLoginActivity login = open(PhoneLoginActivity.class, next(startPanel(R.id.login_tv_phone)));
        type(root(login), R.id.ce_phone_num, "5550100");
        type(root(login), R.id.ce_pwd, "phone1234");
        tap(root(login), R.id.btn_submit);
        assertNext(login, IntroduceActivity.class);
        // The phone screen reports RESULT_OK to its caller as well as starting the next screen.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("5550100", AccountManager2.getCydedexUserPhone());
    }

    @Test
    public void phoneLoginOfAnUnknownNumberShowsTheServerError() throws Exception {
        // 5550199 is not the seeded number, so the server answers with errcode_100000002.
        ServerRule.setTopActivity(PhoneLoginActivity.class);
        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        type(root(login), R.id.ce_phone_num, "5550199");
        type(root(login), R.id.ce_pwd, "phone1234");
        tap(root(login), R.id.btn_submit);
        awaitToast(login.getString(R.string.errcode_100000002));
        assertEquals(0, rule.table("tokens").length());
    }

    /** The brand flag that shows the social buttons is on here. */
    private static StartActivity socialPanel(int button) {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is written into the app's manifest meta-data before the start screen is built,
        // so it is read when that screen sets up its buttons.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("key_is_support_third_login", true);
        StartActivity start = startPanel(button);
        // Fails early if the flag did not take effect, since the social buttons would otherwise
        // not be tappable.
        assertTrue(start.findViewById(R.id.third_loging_container).isShown());
        return start;
    }

    @Test
    public void facebookLoginEndsInAnErrorAndNobodyIsSignedIn() throws Exception {
        StartActivity start = socialPanel(R.id.login_tv_facebook);
        // Facebook login ends in errcode_login_error without starting a screen or storing a token.
        awaitToast(start.getString(R.string.errcode_login_error));
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals(0, rule.table("tokens").length());
    }

    @Test
    public void googleLoginWithAPickedAccountEndsInAnError() throws Exception {
        // Play Services reports SUCCESS, so tapping Google starts the account picker instead of an
        // availability error.
        GooglePlayServicesUtil.setTestAnswer(ConnectionResult.SUCCESS);
        StartActivity start = socialPanel(R.id.login_tv_google);
        Intent picker = next(start);
        // Answers the picker with an account under authAccount, the extra the picker result
        // carries.
        shadowOf(start).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "someone@gmail.com"));
        // Even with an account picked, the flow ends in errcode_default_tip and nobody is signed
        // in.
        awaitToast(start.getString(R.string.errcode_default_tip));
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals(0, rule.table("tokens").length());
    }
}

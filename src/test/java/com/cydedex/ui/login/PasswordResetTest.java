/*
 * Robolectric tests of resetting a password with a code, by e-mail from the e-mail login screen
 * and by phone from the phone login screen. Codes are not read from the screen. They are fetched
 * from the ServerRule server with Screens.code, keyed by address or number and a purpose. After a
 * reset, the users row is read back and its password column is compared with DigestCipher.md5 of
 * the new password. One test also walks through the errors: a malformed address, an unknown
 * address, a short password and a wrong code, and then a resent code.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.Screens.assertNext;
import static com.cydedex.ui.login.Screens.awaitToast;
import static com.cydedex.ui.login.Screens.code;
import static com.cydedex.ui.login.Screens.enabled;
import static com.cydedex.ui.login.Screens.next;
import static com.cydedex.ui.login.Screens.open;
import static com.cydedex.ui.login.Screens.retype;
import static com.cydedex.ui.login.Screens.root;
import static com.cydedex.ui.login.Screens.tap;
import static com.cydedex.ui.login.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterCodeActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A new password through a code sent by e-mail or to the phone. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {
    @Rule public ServerRule rule = new ServerRule();

    @Before
    public void setUp() {
        // Every test either starts on or returns to the e-mail login screen.
        ServerRule.setTopActivity(EmailLoginActivity.class);
    }

    /**
     * Reads the password column of the users row whose field equals value; the asserts compare it
     * with an MD5 digest, not with plain text.
     */
    private String serverPassword(String field, String value) throws Exception {
        return rule.row("users", field, value).getString("password");
    }

    /**
     * The current code the server issued for the demo e-mail under the reset purpose.
     */
    private String resetCode() {
        return code(rule, ServerRule.DEMO_EMAIL, "reset");
    }

    @Test
    public void forgotPasswordFromEmailLoginSetsTheNewPassword() throws Exception {
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        tap(root(login), R.id.login_text_forgetpwd);
        ForgotPwdEnterEmailActivity enterEmail = open(ForgotPwdEnterEmailActivity.class, next(login));
        type(root(enterEmail), R.id.itv_forget_username, ServerRule.DEMO_EMAIL);
        tap(root(enterEmail), R.id.forget_next);

        ForgotPwdEnterCodeActivity enterCode = open(ForgotPwdEnterCodeActivity.class, next(enterEmail));
        type(root(enterCode), R.id.iet_forget_code, resetCode());
        type(root(enterCode), R.id.iet_forget_new_pwd, "newpass123");
        tap(root(enterCode), R.id.forget_sumbit);
        // A completed reset leads back to the e-mail login screen.
        assertNext(enterCode, EmailLoginActivity.class);
        assertEquals(DigestCipher.md5("newpass123"), serverPassword("email", ServerRule.DEMO_EMAIL));
    }

    @Test
    public void forgotPasswordChecksTheAddressThePasswordAndTheCode() throws Exception {
        ForgotPwdEnterEmailActivity enterEmail = Robolectric.buildActivity(ForgotPwdEnterEmailActivity.class).setup().get();
        type(root(enterEmail), R.id.itv_forget_username, "demo@");
        tap(root(enterEmail), R.id.forget_next);
        // demo@ fails the address format check on the screen, with no server call needed.
        awaitToast(enterEmail.getString(R.string.txt_start_account_error_email_addr));
        type(root(enterEmail), R.id.itv_forget_username, "example.org");
        tap(root(enterEmail), R.id.forget_next);
        // The second tap gets past the format check and fails on the server with
        // errcode_100000002, and no code screen is opened.
        awaitToast(enterEmail.getString(R.string.errcode_100000002));
        assertNull(shadowOf(enterEmail).getNextStartedActivity());

        // Replaces the field's text with the seeded address so a real reset request is made.
        retype(root(enterEmail), R.id.itv_forget_username, ServerRule.DEMO_EMAIL);
        tap(root(enterEmail), R.id.forget_next);
        ForgotPwdEnterCodeActivity enterCode = open(ForgotPwdEnterCodeActivity.class, next(enterEmail));
        View form = root(enterCode);
        String first = resetCode();
        // Picks a code sure to differ from the issued one: if first is 000000, 000001 is typed,
        // otherwise 000000.
        type(form, R.id.iet_forget_code, first.equals("000000") ? "000001" : "000000");
        type(form, R.id.iet_forget_new_pwd, "newpass");
        // newpass is refused on the screen: the message shows and submit is disabled.
        assertTrue(form.findViewById(R.id.tv_msg).isShown());
        assertFalse(enabled(form, R.id.forget_sumbit));
        // Adding 123 makes newpass123, which enables submit, so the wrong code reaches the server
        // and gets errcode_100000007.
        type(form, R.id.iet_forget_new_pwd, "123");
        tap(form, R.id.forget_sumbit);
        awaitToast(enterCode.getString(R.string.errcode_100000007));

        // A code sent again replaces the first one under the same reset request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        tap(form, R.id.tv_sendcode);
        // Waits both for the tap to disable the button again and for the server to hold a code
        // other than first.
        ServerRule.idleUntil(() -> !enabled(form, R.id.tv_sendcode) && !first.equals(resetCode()));
        // Only the latest code is accepted, so the field is replaced with it before submitting.
        retype(form, R.id.iet_forget_code, resetCode());
        tap(form, R.id.forget_sumbit);
        assertNext(enterCode, EmailLoginActivity.class);
    }

    @Test
    public void phoneResetFromPhoneLoginSetsTheNewPassword() throws Exception {
        // Seeds the phone account with number 5550100.
        rule.admin("/admin/seed", Screens.PHONE_USER);
        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        tap(root(login), R.id.tv_forgetpwd);
        PhoneResetPwdActivity reset = open(PhoneResetPwdActivity.class, next(login));
        View form = root(reset);
        type(form, R.id.ce_phone_num, "5550100");
        type(form, R.id.pe_pwd, "newpass123");
        tap(form, R.id.btn_verify_code);
        ServerRule.idleUntil(() -> !enabled(form, R.id.btn_verify_code));
        // Phone codes are stored under the number with its country prefix, +1-5550100, not the
        // bare number typed in.
        type(form, R.id.ce_verify_code, code(rule, "+1-5550100", "reset"));
        tap(form, R.id.btn_submit);
        awaitToast(reset.getString(R.string.tip_start_reset_pwd_success));
        // The phone reset screen closes itself on success instead of opening a login screen.
        assertTrue(reset.isFinishing());
        assertEquals(DigestCipher.md5("newpass123"), serverPassword("phone_number", "5550100"));
    }
}

/*
 * Robolectric tests of creating an account by e-mail or phone against the ServerRule server. After
 * the first form, registration moves into StandardActivity, which hosts three fragments in turn:
 * verification for e-mail only, base info, then contact e-mail. Each step's view is found with
 * Screens.fragmentView. Codes are read from the server by address and purpose: register for
 * sign-up and contact for the contact e-mail. Finishing leads to IntroduceActivity with the new
 * account signed in in AccountManager2. Other tests cover form checks: matching passwords, the
 * agreement box, a wrong or resent code and a number already in use.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.Screens.assertNext;
import static com.cydedex.ui.login.Screens.awaitToast;
import static com.cydedex.ui.login.Screens.code;
import static com.cydedex.ui.login.Screens.enabled;
import static com.cydedex.ui.login.Screens.fragmentView;
import static com.cydedex.ui.login.Screens.next;
import static com.cydedex.ui.login.Screens.open;
import static com.cydedex.ui.login.Screens.retype;
import static com.cydedex.ui.login.Screens.root;
import static com.cydedex.ui.login.Screens.tap;
import static com.cydedex.ui.login.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.manager.AccountManager2;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.register.ContactEmailFragment;
import com.cydedex.ui.login.register.RegisterBaseInfoFragment;
import com.cydedex.ui.login.register.RegisterVerificationFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** E-mail and phone register, through the base info and contact e-mail steps. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * An address not present in any seed, so registering it creates a new users row.
     */
    private static final String EMAIL = "new@example.com";

    @Rule public ServerRule rule = new ServerRule();

    @Before
    public void setUp() {
        Screens.pauseFrames();
        // The later steps run inside StandardActivity, so it is set up as the top activity before
        // each test.
        ServerRule.setTopActivity(StandardActivity.class);
    }

    @Test
    public void emailRegisterFromStartSignsTheNewAccountIn() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        tap(root(start), R.id.btn_register);
        EmailRegisterActivity register = open(EmailRegisterActivity.class, next(start));
        type(root(register), R.id.register_edit_email, EMAIL);
        type(root(register), R.id.register_edit_password, "secret123");
        type(root(register), R.id.register_edit_repassword, "secret123");
        // Ticks the agreement box, which submit also needs.
        tap(root(register), R.id.cb);
        tap(root(register), R.id.register_submit);

        StandardActivity steps = open(StandardActivity.class, next(register));
        // E-mail registration goes to the verification step first.
        View verification = fragmentView(steps, RegisterVerificationFragment.class);
        type(verification, R.id.it_verify_code, code(rule, EMAIL, "register"));
        tap(verification, R.id.verify_submit);

        View baseInfo = fragmentView(steps, RegisterBaseInfoFragment.class);
        type(baseInfo, R.id.register_edit_first_name, "Ann");
        type(baseInfo, R.id.register_edit_last_name, "Lee");
        tap(baseInfo, R.id.register_edit_birthday);
        // Confirms the birthday dialog without changing its date, so a birthday is set.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        tap(baseInfo, R.id.register_next);

        View contact = fragmentView(steps, ContactEmailFragment.class);
        // The contact step submits with nothing typed here; the contact code is then sent to the
        // registered address.
        tap(contact, R.id.register_submit);
        assertNext(steps, IntroduceActivity.class);
        assertTrue(steps.isFinishing());
        assertEquals(EMAIL, AccountManager2.getEmail());
        // The server stores the nickname as first name, a space, then last name.
        assertEquals("Ann Lee", rule.row("users", "email", EMAIL).getString("nickname"));
        // A contact code was issued for the address, showing the contact step reached the server.
        assertNotNull(code(rule, EMAIL, "contact"));
    }

    @Test
    public void phoneRegisterWithSkippedBaseInfoSignsTheNewAccountIn() throws Exception {
        PhoneRegisterActivity register = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        View form = root(register);
        type(form, R.id.ce_phone_num, "5550123");
        type(form, R.id.pe_pwd, "secret123");
        tap(form, R.id.btn_verify_code);
        // The send-code button turns disabled once the request has gone out, so the code can now
        // be read from the server.
        ServerRule.idleUntil(() -> !enabled(form, R.id.btn_verify_code));
        // Phone codes are keyed by the number with its country prefix.
        type(form, R.id.ce_verify_code, code(rule, "+1-5550123", "register"));
        tap(form, R.id.btn_submit);

        // Phone registration goes straight to base info, with no separate verification step.
        StandardActivity steps = open(StandardActivity.class, next(register));
        fragmentView(steps, RegisterBaseInfoFragment.class);
        // The menu item with id 13 leaves base info unfilled and moves on to the contact step.
        shadowOf(steps).clickMenuItem(13);
        View contact = fragmentView(steps, ContactEmailFragment.class);
        // For a phone account, submit on the contact step stays disabled until an address is
        // typed.
        assertFalse(enabled(contact, R.id.register_submit));
        type(contact, R.id.iet_contact_email, "phone@example.com");
        tap(contact, R.id.register_submit);
        assertNext(steps, IntroduceActivity.class);
        JSONObject user = rule.row("users", "phone_number", "5550123");
        // The new phone account is stored with country US.
        assertEquals("US", user.getString("country"));
        // The signed-in session belongs to the row just created.
        assertEquals(user.getString("id"), AccountManager2.getUserId());
        assertNotNull(code(rule, "phone@example.com", "contact"));
    }

    @Test
    public void emailRegisterNeedsMatchingPasswordsAndTheCodeLastSent() throws Exception {
        EmailRegisterActivity register = Robolectric.buildActivity(EmailRegisterActivity.class).setup().get();
        type(root(register), R.id.register_edit_email, EMAIL);
        type(root(register), R.id.register_edit_password, "secret123");
        // secret12 differs from secret123, so the mismatch message shows and submit is disabled.
        type(root(register), R.id.register_edit_repassword, "secret12");
        tap(root(register), R.id.cb);
        assertTrue(register.findViewById(R.id.txt_repwd_wrong).isShown());
        assertFalse(enabled(root(register), R.id.register_submit));
        // Adding 3 makes the second field secret123 as well, so submit works.
        type(root(register), R.id.register_edit_repassword, "3");
        tap(root(register), R.id.register_submit);

        StandardActivity steps = open(StandardActivity.class, next(register));
        View verification = fragmentView(steps, RegisterVerificationFragment.class);
        String first = code(rule, EMAIL, "register");
        // A code sure to differ from the one issued: 000001 if the issued one is 000000, otherwise
        // 000000.
        type(verification, R.id.it_verify_code, first.equals("000000") ? "000001" : "000000");
        tap(verification, R.id.verify_submit);
        awaitToast(steps.getString(R.string.errcode_100000007));
        // A rejected code must not advance the steps: no base info fragment is added.
        assertNull(steps.getSupportFragmentManager().findFragmentByTag(RegisterBaseInfoFragment.class.getSimpleName()));

        tap(verification, R.id.bt_resend);
        // Waits until the server has replaced the first register code.
        ServerRule.idleUntil(() -> !first.equals(code(rule, EMAIL, "register")));
        // The field is cleared and given the newest code; the first one is no longer accepted.
        retype(verification, R.id.it_verify_code, code(rule, EMAIL, "register"));
        tap(verification, R.id.verify_submit);
        fragmentView(steps, RegisterBaseInfoFragment.class);
    }

    /**
     * Ticking the agreement box before typing must still enable submit once the fields are filled.
     */
    @Test
    public void emailRegisterAgreedBeforeTheFieldsAreFilledCanSubmit() throws Exception {
        EmailRegisterActivity register = Robolectric.buildActivity(EmailRegisterActivity.class).setup().get();
        tap(root(register), R.id.cb);
        type(root(register), R.id.register_edit_email, EMAIL);
        type(root(register), R.id.register_edit_password, "secret123");
        type(root(register), R.id.register_edit_repassword, "secret123");
        assertTrue(enabled(root(register), R.id.register_submit));
    }

    @Test
    public void phoneRegisterOfAUsedNumberStops() throws Exception {
        rule.admin("/admin/seed", Screens.PHONE_USER);
        PhoneRegisterActivity phone = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        // 5550100 is the seeded phone user's number.
        type(root(phone), R.id.ce_phone_num, "5550100");
        type(root(phone), R.id.pe_pwd, "secret123");
        type(root(phone), R.id.ce_verify_code, "123456");
        tap(root(phone), R.id.btn_submit);
        // Submitting a number already in use shows txt_start_register_the_account_has_been_used
        // and opens no further screen.
        awaitToast(phone.getString(R.string.txt_start_register_the_account_has_been_used));
        assertNull(shadowOf(phone).getNextStartedActivity());
    }
}

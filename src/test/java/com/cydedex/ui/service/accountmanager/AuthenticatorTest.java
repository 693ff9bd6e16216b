/*
 * Binds AccountAuthenService as the system account manager would, finding it through the
 * authenticator intent in the manifest with ACCOUNT_MANAGER granted, and calls its
 * IAccountAuthenticator binder directly. Answer records what the authenticator reports through the
 * response stub, so each test reads the result bundle, the continued flag or the error code once
 * the call returns. The tests check that addAccount returns an intent for the authenticator
 * screen, and that getAuthToken rejects an unknown token type and an account missing from the
 * device, returns a login screen when no token is stored, and returns a stored token.
 */
package com.cydedex.ui.service.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's account manager finds the authenticator through the manifest and calls it
 * over its binder, as it does for Settings > Accounts > Add account.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    /**
     * The account type passed to addAccount and given to the test account.
     */
    private static final String TYPE = "com.cydedex";

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the account manager's caller receives. */
    private static class Answer extends IAccountAuthenticatorResponse.Stub {
        /**
         * The last bundle given to onResult; it stays null if the authenticator answered only
         * through onError or onRequestContinued.
         */
        Bundle result;
        /**
         * Stays 0 unless onError is called; the message is dropped.
         */
        int error;
        boolean continued;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
            continued = true;
        }

        @Override
        public void onError(int code, String message) {
            error = code;
        }
    }

    private IAccountAuthenticator authenticator;

    @Before
    public void bindAsTheSystemDoes() {
        // the system holds ACCOUNT_MANAGER, which the authenticator's binder asks of its caller
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        // Checks that the manifest declares AccountAuthenService for the authenticator action, so
        // the system would find it.
        assertEquals(AccountAuthenService.class.getName(), found.get(0).serviceInfo.name);
        // asInterface returns the local stub for an in-process binder, so calls run on this thread
        // and Answer is filled by the time each call returns.
        authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AccountAuthenService.class, bind).create().get().onBind(bind));
    }

    @Test
    public void addingAnAccountOpensTheAuthenticatorScreenWithTheCallersResponse() throws Exception {
        Answer answer = new Answer();
        authenticator.addAccount(answer, TYPE, "Full access", null, new Bundle());
        Intent screen = answer.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountAuthenticatorActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(TYPE, screen.getStringExtra("ACCOUNT_TYPE"));
        assertTrue(screen.getBooleanExtra("IS_ADDING_ACCOUNT", false));

        // the account manager starts the screen; leaving it without a result cancels the request
        Robolectric.buildActivity(AccountAuthenticatorActivity.class, screen).setup().get().finish();
        // AccountAuthenticatorActivity calls onRequestContinued on the response it finds in its
        // intent when created, and on finish without a result set it calls onError with
        // ERROR_CODE_CANCELED.
        assertTrue(answer.continued);
        assertEquals(AccountManager.ERROR_CODE_CANCELED, answer.error);
    }

    @Test
    public void aTokenIsGivenOnlyForAnAccountOnThePhoneAndAKnownType() throws Exception {
        Account account = new Account("demo@example.com", TYPE);
        Answer unknownType = new Answer();
        // "Write" is not an accepted token type; the refusal comes back as KEY_ERROR_MESSAGE in
        // the result bundle, not through onError.
        authenticator.getAuthToken(unknownType, account, "Write", new Bundle());
        assertEquals("invalid authTokenType", unknownType.result.getString(AccountManager.KEY_ERROR_MESSAGE));
        Answer notOnPhone = new Answer();
        // The token type is valid here, but the account has not yet been added to the device's
        // AccountManager.
        authenticator.getAuthToken(notOnPhone, account, "Read only", new Bundle());
        assertEquals("account does not exists", notOnPhone.result.getString(AccountManager.KEY_ERROR_MESSAGE));

        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setPassword(account, "secret");
        // The account now exists with a password but has no stored token, so the answer is an
        // intent for the screen naming that account.
        Answer noToken = new Answer();
        authenticator.getAuthToken(noToken, account, "Read only", new Bundle());
        Intent screen = noToken.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(account.name, screen.getStringExtra("ACCOUNT_NAME"));

        accounts.setAuthToken(account, "Read only", "t0k3n");
        Answer cached = new Answer();
        // Once a token is stored for this type, it is returned in KEY_AUTHTOKEN without a screen.
        authenticator.getAuthToken(cached, account, "Read only", new Bundle());
        assertEquals("t0k3n", cached.result.getString(AccountManager.KEY_AUTHTOKEN));
    }
}

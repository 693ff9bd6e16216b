/*
 * Collects an email and password for an account that signed in through a third party, and sends
 * them with AccountManager2.changeEmail. A single text watcher reruns refreshSubmitState after
 * every edit to either field, so the submit button is enabled only while both trimmed fields hold
 * text. A click on submit goes through attemptRegister, which checks the email and password
 * formats before any network call. On a success code the activity returns RESULT_OK and hands over
 * to MainActivity; any other code shows its error message. initViewsAndEvents must run first,
 * because initViews looks up views in the layout it sets.
 */
package com.cydedex.ui.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;

public class CreateAccountForThirdLoginActivity extends BaseActivity2 implements View.OnClickListener {
    protected InputEditTextView emailEdit;
    protected InputEditTextView passwordEdit;
    protected LoadingBtn submitButton;
    protected TextView privacyPolicyText;
    private Toolbar toolbar;

    private String email;
    private String password;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The layout has to be set before initViews, because every findViewById there resolves
        // against it.
        setContentView(R.layout.activity_create_account_for_third_party_login);
        setTitle(R.string.txt_create_account);

        initViews();
    }

    private void initViews() {
        emailEdit = (InputEditTextView) findViewById(R.id.register_edit_email);
        // Both fields share one watcher, so an edit to either one re-evaluates the button from the
        // state of both.
        emailEdit.addTextChangedListener(textWatcher);

        passwordEdit = (InputEditTextView) findViewById(R.id.register_edit_password);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.addTextChangedListener(textWatcher);

        privacyPolicyText = (TextView) findViewById(R.id.tv_privacy_policy);
        // LinkMovementMethod makes links in the privacy policy text respond to taps.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        submitButton = (LoadingBtn) findViewById(R.id.register_submit);
        // The button stays disabled until refreshSubmitState sees both fields filled.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);

        toolbar = (Toolbar) findViewById(R.id.common_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back arrow closes the screen without setting a result.
                finish();
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshSubmitState();
        }
    };

    public boolean refreshSubmitState() {
        if (isNotEmpty(emailEdit.getEditText()) && isNotEmpty(passwordEdit.getEditText())) {
            submitButton.setEnabled(true);
            return true;
        } else {
            submitButton.setEnabled(false);
            return false;
        }
    }

    private boolean isNotEmpty(EditText editText) {
        // Trimming first means a field holding only whitespace counts as empty.
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private void attemptRegister() {
        // The trimmed values are kept in fields and are what gets sent to changeEmail.
        email = emailEdit.getText().toString().trim();
        // Each check shows its own toast and returns early, so an invalid email or password never
        // reaches the server.
        if (!TextUtil.isValidEmail(email)) {
            showToast(getString(R.string.txt_start_account_error_email_addr));
            return;
        }

        password = passwordEdit.getText().toString().trim();
        if (!TextUtil.isValidPassword(password)) {
            showToast(getString(R.string.txt_account_error_psd));
            return;
        }

        submitButton.startLoading();

        AccountManager2.changeEmail(email, password, new AccountManager2.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                // The loading state is cleared on both the success and the error path before the
                // result is handled.
                submitButton.stopLoading();

                if (ErrorCodes.isSuccessCode(resultCode)) {
                    goToMain();
                } else {
                    showToast(ErrorCodes.getErrorMessage(resultCode));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register_submit:
            attemptRegister();
            break;

        default:
            break;
        }

    }

    private void goToMain() {
        // The result is set before readyGoThenKill, so a caller that started this screen for a
        // result sees RESULT_OK.
        setResult(RESULT_OK);
        readyGoThenKill(MainActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The home button is routed through the normal back handling; every other item is left
            // to the superclass.
            onBackPressed();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }
}

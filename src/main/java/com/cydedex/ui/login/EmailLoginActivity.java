/*
 * Signs a user in with email and password through AccountManager2.loginByEmail and routes the
 * outcome. After a success code it checks that login info can be loaded; if so it logs a Firebase
 * "login" event and opens either the intro guide or MainActivity, then finishes. If the info is
 * missing it calls login again a limited number of times, tracked in retryCount. Code 1003 marks
 * the account logged out and offers another attempt in a dialog; other codes show a toast. The
 * text watcher and the keyboard Done action both go through isInputValid, which also sets whether
 * the submit button is enabled.
 */
package com.cydedex.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydedex.R;
import com.cydedex.BrandConfig;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;

import java.util.concurrent.Executors;

import org.json.JSONObject;

public class EmailLoginActivity extends BaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    private InputEditTextView emailEdit;
    private InputEditTextView passwordEdit;
    private LoadingBtn submitButton;
    private TextView forgetPwdText;
    private TextView loginWithPhoneText;
    private Button biometricButton;

    private FirebaseAnalytics analytics;

    // retries left while the login info is not yet available after a successful login
    private int retryCount = 2;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // This runs before the layout is set, so cached login data is cleared every time this
        // screen is created.
        AccountManager2.clearLoginCache();

        setContentView(R.layout.login_activity_email);
        setTitle(R.string.title_start_login);

        analytics = FirebaseAnalytics.getInstance(this);

        emailEdit = (InputEditTextView) findViewById(R.id.login_edit_email);
        passwordEdit = (InputEditTextView) findViewById(R.id.login_edit_password);
        // Prefills the email field with the stored account email.
        emailEdit.setText(AccountManager2.getCydedexEmail()
);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);

        forgetPwdText = (TextView) findViewById(R.id.login_text_forgetpwd);
        submitButton = (LoadingBtn) findViewById(R.id.login_btn_submit);
        loginWithPhoneText = (TextView) findViewById(R.id.login_with_phone);
        biometricButton = (Button) findViewById(R.id.biometricAuthentication);

        passwordEdit.setOnEditorActionListener(EmailLoginActivity.this);

        forgetPwdText.setOnClickListener(this);
        emailEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);

        // The button starts disabled; isInputValid enables it once both fields hold text.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);

        loginWithPhoneText.setOnClickListener(this);

        Executors.newSingleThreadExecutor();

        EditText editText = emailEdit.getEditText();
        // The email field is made focusable and focused, and the window asks for the soft keyboard
        // to show, so typing can start at once.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);

        editText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // OEM and white-label brands do not get the phone login link.
        if (BrandConfig.isOemBrand() || BrandConfig.isWhiteLabelBrand()) {
            loginWithPhoneText.setVisibility(View.GONE);
        }
    }

    protected void login() {
        // The values are sent untrimmed, although isInputValid trims them when it checks for
        // emptiness.
        final String email = emailEdit.getText().toString();
        final String password = passwordEdit.getText().toString();

        // Only the failure branches stop loading; on success the activity finishes, and during
        // retries the spinner keeps running.
        submitButton.startLoading();

        AccountManager2.loginByEmail(email, password, new AccountManager2.JsonCallback() {
            @Override
            public void onJsonResult(int resultCode, JSONObject jsonObject) {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    // A null here means the login code was a success but the login info is not
                    // available yet.
                    if (AccountManager2.getOrLoadLoginInfo() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.VALUE, AccountManager2.getAccountName());
                        analytics.logEvent("login", bundle);

                        // The intro guide is shown only when the brand config asks for it and the
                        // brand is neither OEM nor white-label; otherwise the user goes straight
                        // to MainActivity.
                        if (BrandConfig.shouldShowAppGuide() && !BrandConfig.isOemBrand() && !BrandConfig.isWhiteLabelBrand())
                            startActivity(new Intent(EmailLoginActivity.this, IntroduceActivity.class));
                        else
                            startActivity(new Intent(EmailLoginActivity.this, MainActivity.class));

                        finish();
                    } else if (retryCount-- > 0) {
                        login();
                    } else {
                        submitButton.stopLoading();
                        showToast(ErrorCodes.getErrorMessage(-1));
                    }

                } else if (ErrorCodes.isCode1003(resultCode)) {
                    submitButton.stopLoading();
                    showForceOfflineDialog();

                } else {
                    submitButton.stopLoading();
                    showToast(ErrorCodes.getErrorMessage(resultCode));
                }
            }
        });
    }

    private void showForceOfflineDialog() {
        // The account is marked logged out before the dialog appears. The positive button logs in
        // again with the current field text, and any other button closes the screen.
        AccountManager2.markLoggedOut(this);

        DialogUtils.showResConfirm(this, R.string.title_dlg_force_offline,
                R.string.txt_logout, R.string.txt_login_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            login();
                        } else {
                            finish();
                        }
                    }
                });
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.login_text_forgetpwd) {
            Intent intent = new Intent(EmailLoginActivity.this, ForgotPwdEnterEmailActivity.class);
            // The email is passed to the forgot-password screen as "currentEmail" only when its
            // trimmed text is not blank.
            if (!TextUtils.isEmpty(emailEdit.getText().toString().trim()))
                intent.putExtra("currentEmail", emailEdit.getText().toString().trim());
            startActivity(intent);
        } else if (id == R.id.login_btn_submit) {
            login();
        } else if (id == R.id.login_with_phone) {
            // Phone login replaces this screen instead of stacking on top of it.
            readyGoThenKill(PhoneLoginActivity.class);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Done hides the keyboard and, if both fields are filled, starts login and returns true to
        // consume the action; otherwise false lets the default handling run.
        if (i == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager manager = (InputMethodManager) textView.getContext()
                    .getSystemService(INPUT_METHOD_SERVICE);
            if (manager.isActive()) {
                manager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
            }

            if (isInputValid()) {
                login();
                return true;
            }
        }

        return false;
    }

    /**
     * This check also enables or disables the submit button as a side effect, so calling it
     * changes the UI.
     */
    public boolean isInputValid() {
        if (isNotEmpty(emailEdit.getEditText()) && isNotEmpty(passwordEdit.getEditText())) {
            submitButton.setEnabled(true);
            return true;
        } else {
            submitButton.setEnabled(false);
            return false;
        }
    }

    private boolean isNotEmpty(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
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
            // Every edit re-evaluates the submit button.
            isInputValid();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
}

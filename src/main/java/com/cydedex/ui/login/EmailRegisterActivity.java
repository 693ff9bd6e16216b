/*
 * Runs the first step of email sign-up. It collects an email, a password and its repeat, and an
 * agreement checkbox, and enables submit only when updateSubmitState sees passwordValid, agreed
 * and a non-blank email. The shared text watcher sets passwordValid and the error labels, and the
 * checkbox listener sets agreed. Submit requests an email verification code. A non-empty verify_id
 * starts StandardActivity hosting RegisterVerificationFragment with a RegisterRequest built from
 * the fields. Because the screen is bound to the event bus, it finishes when an event with what ==
 * 321 arrives.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.data.RegisterRequest;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.register.RegisterVerificationFragment;

public class EmailRegisterActivity extends BaseActivity2 implements View.OnClickListener {
    protected InputEditTextView emailEdit, repasswordEdit;
    protected InputEditTextView passwordEdit;
    protected LoadingBtn submitButton;
    protected TextView privacyPolicyText;

    private TextView passwordErrorText;
    private TextView repasswordErrorText;
    private CheckBox agreeCheckBox;

    /**
     * passwordValid is written only by the watcher, and agreed only by the checkbox listener;
     * updateSubmitState reads both.
     */
    private boolean passwordValid;
    private boolean agreed;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_register_email);
        setTitle(R.string.title_start_register);

        initViews();
    }

    private void initViews() {
        emailEdit = (InputEditTextView) findViewById(R.id.register_edit_email);
        emailEdit.addTextChangedListener(textWatcher);

        agreeCheckBox = (CheckBox) findViewById(R.id.cb);

        passwordEdit = (InputEditTextView) findViewById(R.id.register_edit_password);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.addTextChangedListener(textWatcher);

        repasswordEdit = (InputEditTextView) findViewById(R.id.register_edit_repassword);
        repasswordEdit.setTypeface(Typeface.SANS_SERIF);
        repasswordEdit.addTextChangedListener(textWatcher);

        // CheckBox is a TextView, so this watcher also runs if the checkbox label text changes.
        agreeCheckBox.addTextChangedListener(textWatcher);

        passwordErrorText = (TextView) findViewById(R.id.txt_pwd_wrong);
        repasswordErrorText = (TextView) findViewById(R.id.txt_repwd_wrong);

        privacyPolicyText = (TextView) findViewById(R.id.tv_privacy_policy);
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        submitButton = (LoadingBtn) findViewById(R.id.register_submit);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);


        // Clicks on the checkbox reach onClick, whose switch has no case for it; the checked state
        // is tracked by the listener below.
        agreeCheckBox.setOnClickListener(this);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                agreed = b;
                updateSubmitState();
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
            // This first call uses passwordValid from the previous edit; later calls in this
            // method use the value computed here.
            updateSubmitState();

            String passwordStr = passwordEdit.getEditText().getText().toString();

            // An empty password leaves the error label as it was and goes straight to the repeat
            // check.
            if (!TextUtils.isEmpty(passwordStr)) {
                if (TextUtil.isStrongPassword(passwordStr)) {
                    // When the password passes the strength check, the branch chosen here decides
                    // only the password error label. Alphanumeric or Chinese-only hides it,
                    // special characters only hides it, and every other case shows the
                    // invalid-symbol text.
                    if (TextUtil.isAlnumChineseOnly(passwordStr)) {
                        Log.d("LoginDebug", "password good 0");
                        passwordValid = false;
                        passwordErrorText.setVisibility(View.GONE);
                        updateSubmitState();

                    } else if (TextUtil.hasSpecialChar(passwordStr)) {
                        if (TextUtil.isSpecialCharsOnly(passwordStr)) {
                            passwordValid = true;
                            Log.d("LoginDebug", "password good 1");

                            Logger.debug("contail spe symbol");
                            passwordErrorText.setVisibility(View.GONE);
                        }
                        else {
                            passwordValid = false;
                            Log.d("LoginDebug", "password not good 0");

                            Logger.debug("not contail spe symbol");
                            passwordErrorText.setVisibility(View.VISIBLE);
                            passwordErrorText.setText(R.string.txt_pwd_invalid_symbol);
                            submitButton.setEnabled(false);
                            updateSubmitState();
                        }
                    } else {
                        passwordValid = false;
                        Log.d("LoginDebug", "password not good 1");
                        passwordErrorText.setVisibility(View.VISIBLE);
                        passwordErrorText.setText(R.string.txt_pwd_invalid_symbol);
                        submitButton.setEnabled(false);
                        updateSubmitState();
                    }
                } else {
                    // A password that fails the strength check shows the require text instead.
                    Log.d("LoginDebug", "password not good 2");
                    passwordValid = false;
                    passwordErrorText.setVisibility(View.VISIBLE);
                    passwordErrorText.setText(R.string.txt_start_register_repwd_require);
                    submitButton.setEnabled(false);
                    updateSubmitState();
                }
            }

            String repasswordStr = repasswordEdit.getEditText().getText().toString();
            // Whatever the block above set, passwordValid is overwritten here. It ends true only
            // when the repeat is non-empty, the password passes isStrongPassword, the two strings
            // are equal, and the password error label is hidden.
            if (!TextUtils.isEmpty(repasswordStr) && TextUtil.isStrongPassword(passwordStr)) {
                if (repasswordStr.equals(passwordStr)) {
                    repasswordErrorText.setVisibility(View.GONE);
                    passwordValid = passwordErrorText.getVisibility() == View.GONE;
                    checkAllFilled();
                    Log.d("LoginDebug", "password is good");
                } else {
                    Log.d("LoginDebug", "password not good 4");
                    passwordValid = false;
                    updateSubmitState();

                    // A mismatch shows the repeat error; it is hidden again on the next edit where
                    // both fields match.
                    repasswordErrorText.setVisibility(View.VISIBLE);
                }
            } else {
                passwordValid = false;
                Log.d("LoginDebug", "password not good 3");
                updateSubmitState();
            }
        }
    };

    /**
     * Calls updateSubmitState only when email, password and repeat all hold non-blank text;
     * otherwise it returns false and leaves the button unchanged.
     */
    public boolean checkAllFilled() {
        if (isNotEmpty(emailEdit.getEditText()) && isNotEmpty(passwordEdit.getEditText()) &&
                isNotEmpty(repasswordEdit.getEditText())) {
            updateSubmitState();
            return true;
        } else {
            return false;
        }
    }

    private void updateSubmitState() {
        // Button state comes from the stored flags plus the email check; the repeat field is taken
        // into account only through passwordValid.
        if (passwordValid && agreed && isNotEmpty(emailEdit.getEditText())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    private boolean isNotEmpty(EditText editText) {
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    public void requestVerifyCode() {
        // The spinner is stopped in the callback before the result is handled.
        submitButton.startLoading();

        AccountManager2.requestEmailVerifyCode(emailEdit.getEditText().getText().toString().trim(),
                new AccountManager2.VerifyIdCallback() {
                    @Override
                    public void onVerifyId(int resultCode, String verify_id) {
                        submitButton.stopLoading();

                        if (ErrorCodes.isSuccessCode(resultCode)) {
                            Logger.debug("verify_id:" + verify_id);
                            // A success code with an empty verify_id does nothing visible.
                            if (!TextUtils.isEmpty(verify_id)) {
                                goToRegisterDetail(verify_id);
                            }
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
            requestVerifyCode();
            break;

        default:
            break;
        }

    }

    private void goToRegisterDetail(String verify_id) {
        RegisterRequest request = new RegisterRequest();

        request.login_type = 1;
        // Email and password are trimmed here, while the watcher checked the untrimmed password.
        request.email = emailEdit.getText().toString().trim();
        request.password = passwordEdit.getText().toString().trim();
        request.verify_id = verify_id;
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("register_account_data", request);
        // verify_id travels both inside the request and as its own extra.
        intent.putExtra("register_verify_id", verify_id);
        intent.putExtra("extra_fragment", RegisterVerificationFragment.class);
        startActivity(intent);
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    @Override
    protected boolean isBindEventBusHere() {
        // Returning true binds this screen to the event bus so that onEventComming receives
        // events.
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);

        // An event with what equal to 321 closes this screen; every other event is left to the
        // superclass handling above.
        if (event.what == 321) {
            finish();
        }
    }
}

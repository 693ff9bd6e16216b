/*
 * Second step of the password reset. The screen receives an email and a reset token through Intent
 * extras, then takes a verification code and a new password and sends email, code, token and
 * password to AccountManager2.resetPasswordByEmail. On success it moves to EmailLoginActivity. A
 * 60-second countdown keeps the resend link disabled. A successful resend stores a new token in
 * the token field, which the next submit uses, and restarts the countdown, so the token field and
 * the link's enabled state are shared between sendCode, submit and the timer.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.login.EmailLoginActivity;

public class ForgotPwdEnterCodeActivity extends BaseActivity2 implements View.OnClickListener {

    // views
    private TextView tipsView;
    /**
     * Shown while the new password fails TextUtil.isStrongPassword, and hidden once it passes.
     */
    private TextView msgView;
    /**
     * Resend link. It is disabled while the countdown runs and while a resend request is pending.
     */
    private TextView sendCodeView;
    private InputEditTextView codeInput;
    private InputEditTextView newPwdInput;
    private LoadingBtn submitButton;
    /**
     * Runs for 60 seconds with a tick each second. It is started in initViews and started again
     * after each successful resend.
     */
    private CountDownTimer countDownTimer;


    // vars
    private String email;
    /**
     * Starts as the value passed to launch and is overwritten by each successful resend, so submit
     * always sends the most recent token.
     */
    private String token;

    /**
     * The extra keys used here must match the ones read in initViewsAndEvents.
     */
    public static void launch(Context context, String email, String token) {
        Intent intent = new Intent(context, ForgotPwdEnterCodeActivity.class);
        intent.putExtra("extra_email", email);
        intent.putExtra("extra_token", token);
        context.startActivity(intent);
    }



    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_fragment_forgetpwd_enter_code);
        setTitle(R.string.title_start_forgetpwd);
        // If the extra is missing, email is null, and sendCode then sends nothing.
        email = getIntent().getStringExtra("extra_email");
        token = getIntent().getStringExtra("extra_token");
        // Must run after setContentView, because initViews looks up views in that layout.
        initViews();
    }

    private void initViews() {
        tipsView = (TextView) findViewById(R.id.tv_forget_tips);
        tipsView.setText(getString(R.string.txt_start_login_forget_tips_2, email));

        msgView = (TextView) findViewById(R.id.tv_msg);

        sendCodeView = (TextView) findViewById(R.id.tv_sendcode);
        sendCodeView.setOnClickListener(this);
        // Stays disabled until the countdown's onFinish, so no resend is possible during the first
        // 60 seconds.
        sendCodeView.setEnabled(false);

        codeInput  = (InputEditTextView) findViewById(R.id.iet_forget_code);
        newPwdInput = (InputEditTextView) findViewById(R.id.iet_forget_new_pwd);
        newPwdInput.addTextChangedListener(textWatcher);
        newPwdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done the keyboard is hidden, but the form is submitted only if
                // updateSubmitState accepts it. Returning false otherwise leaves the action to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    if (updateSubmitState()) {
                        submit();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        submitButton = (LoadingBtn) findViewById(R.id.forget_sumbit);
        submitButton.setOnClickListener(this);
        // Sets the button's first state. With both fields empty it starts disabled.
        updateSubmitState();

        // 60 * 1000 = 60000 ms in total with 1000 ms steps. onTick shows whole seconds left by
        // integer division, so 59400 ms shows "(59s)".
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeView.setText(getString(R.string.txt_edit_verification_resend) + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                sendCodeView.setText(getString(R.string.txt_edit_verification_resend));
                sendCodeView.setEnabled(true);
            }
        };
        countDownTimer.start();
    }

    /**
     * Attached only to the new-password field, so edits to the code field do not refresh the
     * button. updateSubmitState runs only while the strong-password check passes.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Strength follows TextUtil.isStrongPassword, and the message view stays visible
            // while the check fails.
            boolean isPwdValid = TextUtil.isStrongPassword(newPwdInput.getEditText().getText().toString());
            if (isPwdValid) {
                updateSubmitState();
                msgView.setVisibility(View.GONE);
            } else {
                msgView.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * The button is disabled when both fields are blank or when the trimmed password is outside 8
     * to 15 characters. Otherwise it is enabled and the method returns true. Example: code empty
     * and password "abcdefgh" (8 chars) enables it and returns true, and submit then stops on the
     * empty code with a toast.
     */
    public boolean updateSubmitState() {
        boolean isAllOk = false;
        tipsView.setVisibility(View.VISIBLE);
        if (isEmpty(codeInput.getEditText()) && isEmpty(newPwdInput.getEditText())) {
            submitButton.setEnabled(false);
        } else if (!isPasswordValid(newPwdInput.getEditText())) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
            isAllOk = true;
        }
        return isAllOk;
    }

    /**
     * Checks again before sending because the button rule is looser. It needs a non-blank code and
     * a password that passes isStrongPassword, in that order, and shows the first failure as a
     * toast.
     */
    protected void submit() {
        if (isEmpty(codeInput.getEditText())) {
            showToast(getString(R.string.txt_verification_code_not_null));
            return;
        }

        if (!TextUtil.isStrongPassword(newPwdInput.getEditText().getText().toString())) {
            showToast(getString(R.string.txt_account_error_psd));
            return;
        }

        // The return value tells whether a request actually started. The spinner is shown only in
        // that case, and the callback always stops it before it branches on the result.
        boolean isLoading = AccountManager2.resetPasswordByEmail(email, codeInput.getText().toString(), token, newPwdInput.getText().toString(), new AccountManager2.ResultCallback() {
            @Override
            public void onResult(int result) {
                submitButton.stopLoading();
                if (ErrorCodes.isSuccessCode(result)) {
                    // Success opens the email login screen through readyGoThenKill.
                    readyGoThenKill(EmailLoginActivity.class);
                } else {
                    showToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });

        if (isLoading) {
            submitButton.startLoading();
        }
    }

    /**
     * Trims first, so a field holding only spaces counts as empty.
     */
    private boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    // password must be 8 to 15 characters long
    private boolean isPasswordValid(EditText editText) {
        // Trimming means "  abcdefgh  " counts as 8 characters and passes.
        String password = editText.getText().toString().trim();
        return password.length() >= 8 && password.length() <= 15;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_sendcode:
                // Disabled on tap so a resend can't be requested twice. The countdown's onFinish,
                // or a failed request, enables it again.
                sendCodeView.setEnabled(false);
                // sendCode does nothing when email is empty. In that case the link, already
                // disabled above, stays disabled.
                sendCode();
                break;

            case R.id.forget_sumbit:
                submit();
                break;
        }
    }



    private void sendCode() {
        if(!TextUtils.isEmpty(email)) {
            AccountManager2.sendResetEmail(email, new AccountManager2.NewTokenCallback() {
                @Override
                public void onNewToken(int errorCode, String token) {
                    submitButton.stopLoading();
                    if (ErrorCodes.isSuccessCode(errorCode)) {
                        // Replaces the token from the Intent, so the next reset request uses the
                        // token for the newest code.
                        ForgotPwdEnterCodeActivity.this.token = token;
                        if (countDownTimer != null) {
                            // Restarting the countdown keeps the link disabled for another 60
                            // seconds. onFinish then enables it.
                            countDownTimer.start();
                        }

                    } else {
                        // A failed resend enables the link right away so the user can try again.
                        sendCodeView.setEnabled(true);
                        showToast(ErrorCodes.getErrorMessage(errorCode));
                    }
                }
            });
        }
    }


}

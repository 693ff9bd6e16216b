/*
 * First step of the password reset. The user enters an email address, and the Next button is
 * enabled only while the field is not blank. submit checks the address with TextUtil.isValidEmail
 * and asks AccountManager2.sendResetEmail for a reset token. On success the screen opens
 * ForgotPwdEnterCodeActivity with the email and token and finishes itself. Errors appear as toasts
 * and leave the user on this screen.
 */
package com.cydedex.ui.login.forgotpwd;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

public class ForgotPwdEnterEmailActivity extends BaseActivity2 implements View.OnClickListener {

    // views
    private TextView tipsView;
    /**
     * Each change runs the text watcher, which refreshes the Next button.
     */
    private InputEditTextView emailInput;
    private LoadingBtn nextButton;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_fragment_forgetpwd_enter_email);
        setTitle(R.string.title_start_forgetpwd);
        initViews();
    }

    private void initViews() {
        tipsView = (TextView) findViewById(R.id.tv_forget_tips);
        emailInput  = (InputEditTextView) findViewById(R.id.itv_forget_username);
        emailInput.addTextChangedListener(textWatcher);
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done the keyboard is hidden, and the form is submitted only when
                // updateNextState reports a non-blank email.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    if (updateNextState()) {
                        submit();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        nextButton = (LoadingBtn) findViewById(R.id.forget_next);
        nextButton.setOnClickListener(this);
        // Sets the button's first state. With an empty field it starts disabled.
        updateNextState();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            updateNextState();
        }
    };


    /**
     * Checks only that the email is not blank and does not check its format. For example, "abc"
     * enables the button and returns true, and submit then rejects it with the invalid-address
     * toast.
     */
    public boolean updateNextState() {
        boolean isAllOk = false;
        tipsView.setVisibility(View.VISIBLE);
        if (isEmpty(emailInput.getEditText())) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
            isAllOk = true;
        }
        return isAllOk;
    }


    /**
     * Validates in order: not blank, then a valid email format. A request is sent only if both
     * pass.
     */
    protected void submit() {
        if (isEmpty(emailInput.getEditText())) {
            showToast(getString(R.string.txt_start_register_email_not_null));
            return;
        }
        if (!TextUtil.isValidEmail(emailInput.getText().toString())) {
            showToast(getString(R.string.txt_start_account_error_email_addr));
            return;
        }

        // The return value tells whether a request actually started. The spinner is shown only
        // then.
        boolean isLoading = AccountManager2.sendResetEmail(emailInput.getText().toString(), new AccountManager2.NewTokenCallback() {
            @Override
            public void onNewToken(int result, String token) {
                // Stopped before branching so the button leaves its loading state on both success
                // and failure.
                nextButton.stopLoading();

                if (ErrorCodes.isSuccessCode(result) ) {

                    Log.d("jordan", "token received");
                    // The email is read from the field again when the callback runs, so the next
                    // screen gets whatever the field holds at that time.
                    ForgotPwdEnterCodeActivity.launch(ForgotPwdEnterEmailActivity.this, emailInput.getText().toString(),token);
                    // Finishing means Back from the code screen does not return to this one.
                    finish();

                } else {
                    showToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });

        if (isLoading) {
            nextButton.startLoading();
        }
    }

    /**
     * Trims first, so an input of only spaces counts as empty.
     */
    private boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        // Only the Next button is registered with this listener.
        switch (v.getId()){
            case R.id.forget_next:
                submit();
                break;
        }
    }
}

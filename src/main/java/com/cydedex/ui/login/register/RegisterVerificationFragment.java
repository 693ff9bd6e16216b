/*
 * Handles the email verification step of registration. A 60-second countdown limits how soon a new
 * code can be requested, the resend button asks the server for a new code and stores the returned
 * verification id, and submit checks the entered code against that id. After a successful check,
 * the code and the keep-informed choice are written into accountData, which is passed to the
 * base-info step. verifyId starts from the fragment arguments and is replaced after each
 * successful resend.
 */
package com.cydedex.ui.login.register;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class RegisterVerificationFragment extends BaseRegisterFragment implements View.OnClickListener {
    private Button resendButton;
    private LoadingBtn submitButton;
    private InputEditTextView codeEdit;
    private CheckBox keepInformedBox;

    /**
     * Resend countdown, created and started in findViews, restarted on each resend and cancelled
     * in onDestroy.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_register_verification, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.title_start_register);
        findViews();
    }

    private void findViews() {
        resendButton = (Button) findView(R.id.bt_resend);
        resendButton.setOnClickListener(this);

        codeEdit = (InputEditTextView) findView(R.id.it_verify_code);
        codeEdit.setTypeface(Typeface.SANS_SERIF);
        codeEdit.addTextChangedListener(codeWatcher);

        submitButton = (LoadingBtn) findView(R.id.verify_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);

        keepInformedBox = (CheckBox) findView(R.id.cb);

        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds remaining, since integer division drops the fraction. For
                // example, 42,300 ms remaining shows the resend label followed by (42s).
                resendButton.setText(getString(R.string.txt_edit_verification_resend) + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                resendButton.setText(R.string.txt_edit_verification_resend);
                resendButton.setEnabled(true);
            }
        };

        countDownTimer.start();
    }

    @Override
    protected void initData(Bundle savedInstance) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_resend:
                // Both buttons are disabled while a new code is requested. Submit is enabled again
                // by the next edit that leaves the code field non-blank.
                resendButton.setEnabled(false);
                submitButton.setEnabled(false);
                requestVerifyCode();
                if (countDownTimer != null)
                    countDownTimer.start();
                break;

            case R.id.verify_submit:
                // Uses the current verifyId, which a completed resend may have replaced.
                verifyCode(verifyId, codeEdit.getEditText().getText().toString().trim());
                break;

            default:
                break;
        }
    }

    private void requestVerifyCode() {
        AccountManager2.requestEmailVerifyCode(accountData.email, new AccountManager2.VerifyIdCallback() {
            @Override
            public void onVerifyId(int resultCode, String verifyId) {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    Logger.log("verify_id:" + verifyId);
                    // Updates both the id that submit uses and the id carried in the request
                    // object.
                    RegisterVerificationFragment.this.verifyId = verifyId;
                    accountData.verify_id = verifyId;
                } else {
                    showToast(ErrorCodes.getErrorMessage(resultCode));
                }
            }
        });
    }

    private void verifyCode(String id, String code) {
        // A blank id or code shows a toast without calling the server.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(code)) {
            AccountManager2.checkVerifyCode(id, code, new AccountManager2.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        Log.d("casey","id inregister is "+id);
                        Logger.log("result:" + result);
                        accountData.verify_code = code;
                        // Stored as 1 when the box is checked, otherwise 0.
                        accountData.keep_informed = keepInformedBox.isChecked() ? 1 : 0;

                        openBaseInfo();
                    } else {
                        Log.d("casey","id inregister is "+id);
                        showToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        } else {
            ResourceHelper.showShortToast("param cannot be empty");
        }
    }

    private void openBaseInfo() {
        Logger.logWithTag("robin",":"+accountData.login_type);
        Logger.logWithTag("robin",":"+accountData.email);
        Bundle args = new Bundle();
        args.putSerializable("register_account_data", accountData);
        startFragmentClassWithArgs(RegisterBaseInfoFragment.class, args);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.traceMethod();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.traceMethod();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.traceMethod();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.traceMethod();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching the resend button after destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Enables submit when the trimmed code is non-blank. Clearing the field does not
            // disable it again.
            String code = codeEdit.getEditText().getText().toString().trim();
            if (!TextUtils.isEmpty(code))
                submitButton.setEnabled(true);
        }
    };
}

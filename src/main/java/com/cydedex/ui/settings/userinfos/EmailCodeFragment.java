/*
 * Verifies a contact e-mail in two steps: sendVerifyCode asks AccountManager2 for a verify id for
 * the typed address, then submit sends that id and the typed code to confirmVerifyCode. Text
 * watchers turn the send and submit buttons on, and a 60-second CountDownTimer runs after each
 * send. verifyId and verifyIdEmail are set together, only when a send succeeds with a non-empty
 * id, so submit does nothing before that. On success the verified address is posted as event 421
 * and the page closes.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class EmailCodeFragment extends SwipeBackFragment implements View.OnClickListener {
    private InputEditTextView emailInput;
    private InputEditTextView codeInput;
    private TextView sendCodeView;
    private LoadingBtn submitButton;
    private CheckBox agreeCheckBox;
    private LinearLayout agreeLayout;
    private TextView agreeText;
    private TextView expireView;
    /**
     * Created once in initViews, restarted on each send and cancelled in onDestroy.
     */
    private CountDownTimer resendTimer;
    private AlertDialog contactDialog = null;
    /**
     * Set only by a successful send. verifyIdEmail keeps the address that this id was issued for.
     */
    private String verifyId;
    private String verifyIdEmail;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_contact_email, null);
    }

    @Override
    protected void initViews() {
        agreeCheckBox = (CheckBox) findView(R.id.cb);
        emailInput = (InputEditTextView) findView(R.id.iet_email);
        codeInput = (InputEditTextView) findView(R.id.iet_code);
        sendCodeView = (TextView) findView(R.id.tv_sendcode);
        sendCodeView.setOnClickListener(this);
        sendCodeView.setEnabled(false);

        submitButton = (LoadingBtn) findView(R.id.lb_submit);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);

        agreeLayout = (LinearLayout) findView(R.id.ll_agree);
        agreeText = (TextView) findView(R.id.tv_agree);

        expireView = (TextView) findView(R.id.tv_expire);
        //限制发送验证码按键可用情况
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String acount_email = emailInput.getEditText().getText().toString().trim();
                Logger.log("ContactEmailFragment", acount_email);
                    // The send button is enabled once the trimmed text passes
                    // TextUtil.isValidEmail.
                    if (TextUtil.isValidEmail(acount_email)) {
                        sendCodeView.setEnabled(true);
                    }
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String verifycode_email = codeInput.getEditText().getText().toString().trim();
                Logger.log("ContactEmailFragment", verifycode_email);
                // Submit is enabled exactly while the trimmed code is not empty.
                if (!TextUtils.isEmpty(verifycode_email)) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only unchecking shows the agreement dialog; checking the box does nothing.
                if (!isChecked) {
                    showAgreementDialog();
                }
            }
        });

        // Runs 60000 ms with a tick every 1000 ms, and the label counts whole seconds. For
        // example, 42300 ms left shows "(42s)". onFinish restores the plain label and enables the
        // button again.
        resendTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeView.setText(getString(R.string.txt_edit_verification_resend) + "(" + millisUntilFinished / 1000 + "s" + ")");
            }

            @Override
            public void onFinish() {
                sendCodeView.setText(getString(R.string.txt_edit_verification_resend));
                sendCodeView.setEnabled(true);
            }

        };
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.contactemail);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sendcode:
                //获取验证码
                sendVerifyCode();
                // Shows the agreement section, whose text names the address that was just typed.
                agreeLayout.setVisibility(View.VISIBLE);
                agreeText.setText(getString(R.string.contactemail1, emailInput.getEditText().getText().toString().trim()));
                resendTimer.start();
                break;

            case R.id.lb_submit:
                //提交认证
                String code = codeInput.getEditText().getText().toString().trim();
                // Submit does nothing until a send has produced a verify id.
                if (!TextUtils.isEmpty(verifyId) && !TextUtils.isEmpty(code)) {
                    verifyEmail(verifyId, code);
                }
                break;

        }
    }

    /**
     * The address posted with event 421 is the one the current verifyId was issued for. A change to
     * the input after the code was sent does not change the posted address. On failure the
     * result is only logged.
     */
    private void verifyEmail(String verifyId, String verifycode) {
        final String contactEmail = verifyIdEmail;
        AccountManager2.confirmVerifyCode(verifyId, verifycode, new AccountManager2.ResultCallback() {
            @Override
            public void onResult(int error_code) {
                if (ErrorCodes.isSuccessCode(error_code)) {
                    Logger.log("ContactEmailFragment", "verifyEmail---ok");
                    ResourceHelper.showCenteredToast("verify ContactEmail successful! ");
                    String newContactEmail = contactEmail;
                    // event 421 carries the newly verified contact e-mail
                    PermissionEventBus.post(new EventMessage(421, newContactEmail));
                    goBack();
                } else {
                    Logger.log("ContactEmailFragment", "verifyEmail---fail");
                }
            }
        });
    }

    private void sendVerifyCode() {
        // Disabling the button right away stops repeated taps from sending more requests while one
        // is pending.
        expireView.setVisibility(View.VISIBLE);
        sendCodeView.setEnabled(false);
        sendCodeView.setText("Resend");
        // The address is captured now, so the callback stores the address that was requested even
        // if the input changes before the reply.
        final String email = emailInput.getEditText().getText().toString().trim();
        AccountManager2.requestVerifyIdByEmail(email, new AccountManager2.VerifyIdCallback() {
            @Override
            public void onVerifyId(int error_code, String verify_id) {
                if (ErrorCodes.isSuccessCode(error_code)) {
                    Logger.log("verify_id:" + verify_id);
                    // A success with an empty id leaves any earlier id and address unchanged.
                    if (!TextUtils.isEmpty(verify_id)) {
                        verifyId = verify_id;
                        verifyIdEmail = email;
                    }
                } else {
                    // On failure the error is shown, the expiry note is hidden and the send button
                    // is enabled again.
                    showToast(ErrorCodes.getErrorMessage(error_code));
                    expireView.setVisibility(View.GONE);
                    sendCodeView.setEnabled(true);
                    sendCodeView.setText("Resend");
                }
            }
        });
    }

    private void showAgreementDialog() {
        final LayoutInflater factory = getLayoutInflater();
        View agreedialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_contact_email_updata, null);
        // The dialog is built and shown on the first call; later calls only show the same dialog
        // again.
        if (contactDialog == null) {
            contactDialog = new AlertDialog.Builder(getContext()).create();
            contactDialog.show();
            contactDialog.setCancelable(true);
            Window dialogWindow = contactDialog.getWindow();
            // A BitmapDrawable with no bitmap draws nothing, so the window background is
            // see-through around the custom layout.
            dialogWindow.setBackgroundDrawable(new BitmapDrawable());
            WindowManager.LayoutParams lp = contactDialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
            // Set after show(), because AlertDialog installs its own content when it is first
            // shown, which would replace a view set earlier.
            dialogWindow.setContentView(agreedialogView);
        } else {
            contactDialog.show();
        }
        TextView ok = (TextView) agreedialogView.findViewById(R.id.tv_ok);
        TextView cancle = (TextView) agreedialogView.findViewById(R.id.tv_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactDialog.dismiss();
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel checks the box again, which undoes the uncheck that opened the dialog.
                agreeCheckBox.setChecked(true);
                contactDialog.dismiss();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops its callbacks from changing the views after the fragment is
        // destroyed.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }
}

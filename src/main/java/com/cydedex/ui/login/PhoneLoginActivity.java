/*
 * Signs a user in with the country code, phone number and the text of the confirm-password field,
 * then opens the main screen. findViews reshapes the shared phone form by hiding the
 * verification-code, protocol and password views and showing the email-login link. Each input
 * change goes through readInputs, which enables or disables the submit button. Pressing Done on
 * the confirm field hides the keyboard, re-checks the inputs and submits. onSubmitRequested
 * handles four outcomes: success with loadable login info, success without it (resubmit while
 * retries remain), code 1003 (a force-offline dialog that resubmits or closes), and any other
 * error (shown as a message).
 */
package com.cydedex.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONObject;

/**
 * 手机登录
 */
public class PhoneLoginActivity extends PhoneLoginBaseActivity implements TextView.OnEditorActionListener {

    /**
     * Resubmit budget for a success code whose login info cannot be loaded. The post-decrement
     * test passes at 2 and at 1, so at most two extra submits run, and the third such result shows
     * the error. The counter is not reset in this class, so the budget covers the whole activity
     * lifetime.
     */
    private int retryCount = 2;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears cached login data each time the screen is created, before any submit can run.
        AccountManager2.clearLoginCache();
        setTitle(R.string.title_start_login);
    }

    @Override protected void findViews() {
        super.findViews();
        
        // 隐藏不需要的视图
        hideView(verifyCodeLayout);
        hideView(protocolText);
        hideView(pwdEdit);
        loginWithEmailText.setVisibility(View.VISIBLE);

        // Gives the confirm field a Done key so that its editor action reaches onEditorAction
        // below.
        confirmPwdEdit.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmPwdEdit.setOnEditorActionListener(this);

        submitBtn.setText(R.string.title_start_login);
    }

    @Override protected void initViewState() {
        super.initViewState();
    }

    @Override protected void onSubmitRequested() {
        submitBtn.startLoading();
        // The confirm-password field's text is sent as the password. The callback then decides
        // whether the loading state ends.
        AccountManager2.loginWithPhone(countryItem.mCode, phoneNum, confirmPassword, new AccountManager2.JsonCallback() {
            @Override public void onJsonResult(int result, JSONObject json) {
                if (ErrorCodes.isSuccessCode(result)) {
                    // A success code alone is not enough: login info must also be loadable before
                    // the main screen opens.
                    if (AccountManager2.getOrLoadLoginInfo() != null) {
                        submitBtn.stopLoading();
                        gotoMainScreen();
                    } else {
                        // 登录失败，重试2次
                        if (retryCount-- > 0) {
                            onSubmitRequested();
                        } else {
                            submitBtn.stopLoading();
                            showToast(ErrorCodes.getErrorMessage(-1));
                        }
                    }
                } else if (ErrorCodes.isCode1003(result)) {
                    // Loading stays on while the force-offline dialog shows, because its buttons
                    // either resubmit or close the screen.
                    submitBtn.startLoading();
                    showForceOfflineDialog();
                } else {
                    submitBtn.stopLoading();
                    showMessage(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    @Override protected void readInputs(){
        super.readInputs();
        if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(confirmPassword)) {
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setEnabled(false);
        }
    }

    /**
     * 校验输入是否完整，并更新提交按钮状态
     */
    protected boolean openCountryPicker() {
        // Calls the base readInputs rather than this class's override, then repeats the same empty
        // checks so the outcome can also be returned. It returns true only when both the phone
        // number and the password text are non-empty.
        super.readInputs();
        if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(confirmPassword)) {
            submitBtn.setEnabled(true);
            return true;
        } else {
            submitBtn.setEnabled(false);
            return false;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showForceOfflineDialog() {
        // The account is marked logged out before the dialog appears, so this holds whichever
        // button is chosen.
        AccountManager2.markLoggedOut(PhoneLoginActivity.this);
        DialogUtils.showResConfirm(PhoneLoginActivity.this,
                R.string.title_dlg_force_offline, R.string.cancel, R.string.ok, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button resubmits; the negative button or any other
                        // value closes the screen.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            onSubmitRequested();
                        } else {
                            finish();
                        }
                    }
                });
    }

    @Override protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    /**
     * Acts only on IME_ACTION_DONE. It returns true only when the inputs were complete and a
     * submit was started; in every other case the editor keeps its default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only while the input method is active.
                if (imm.isActive()) {
                    // 隐藏键盘
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }

                if (openCountryPicker()) {
                    onSubmitRequested();
                    result = true;
                } else {
                    result = false;
                }
                break;
            default:
                break;
        }
        return result;
    }
}

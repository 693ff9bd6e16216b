/*
 * Changes the login password using three fields: current, new and confirm. The TextWatcher caches
 * all three texts into fields on every edit and enables the toolbar's right button only when none
 * is empty. onRightClick and the Done action then validate the cached values and call
 * resetPassword, which flags a pending reset in UserPrefs, asks AccountManager2 to change the
 * password, and on success stores the returned token in the login info. Validation failures are
 * reported as toasts through showError, keyed by the local error codes.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.InputEditTextView;

/**
 * update login password
 */
public class ResetPasswordFragment extends CustomToolbarFragment {

    /**
     * Local codes used only to pick a toast string in showError; they are never passed to
     * ErrorCodes.
     */
    private final int ERROR_CURRENT_PWD_EMPTY = 0x1001;
    private final int ERROR_NEW_PWD_EMPTY = 0x1002;
    private final int ERROR_CONFIRM_PWD_EMPTY = 0x1003;
    private final int ERROR_CURRENT_PWD_MISMATCH = 0x1004;
    private final int ERROR_CONFIRM_PWD_MISMATCH = 0x1005;
    private final int ERROR_PWD_FORMAT = 0x1006;
    private final int ERROR_SERVER = 0x1007;

    private InputEditTextView currentPwdView;
    private InputEditTextView newPwdView;
    private InputEditTextView confirmPwdView;

    /**
     * Cached field texts, refreshed by hasEmptyInput on each edit and by the Done handler;
     * onRightClick reads them without re-reading the views.
     */
    private String currentPwd;
    private String newPwd;
    private String confirmPwd;

    private Dialog loadingDialog = null;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_reset_account_pwd, null);
    }

    @Override
    protected void initViews() {
        currentPwdView = (InputEditTextView) findView(R.id.edit_current_pwd);
        newPwdView = (InputEditTextView) findView(R.id.edit_new_pwd);
        confirmPwdView = (InputEditTextView) findView(R.id.edit_confirm_pwd);
        currentPwdView.addTextChangedListener(textWatcher);
        newPwdView.addTextChangedListener(textWatcher);
        confirmPwdView.addTextChangedListener(textWatcher);
        confirmPwdView.setOnEditorActionListener(editorActionListener);
        currentPwdView.setTypeface(Typeface.SANS_SERIF);
        newPwdView.setTypeface(Typeface.SANS_SERIF);
        confirmPwdView.setTypeface(Typeface.SANS_SERIF);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_editpwd_reset);
        // The button starts disabled and only the watcher enables it, which also ensures the
        // cached strings are set before onRightClick can run.
        setRightEnabled(false);
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // Checks run in a fixed order and stop at the first failure: format of both new entries,
        // new equals confirm, current entry matches the stored value, and new differs from
        // current.
        String accountPwd = AccountManager2.getPassword();
        String encoded = DigestCipher.md5(currentPwd);
        if (!TextUtil.isStrongPassword(newPwd) ||
                !TextUtil.isStrongPassword(confirmPwd)) {
            showError(ERROR_PWD_FORMAT);
        } else if (!newPwd.equals(confirmPwd)) {
            showError(ERROR_CONFIRM_PWD_MISMATCH);
        } else if (!encoded.equalsIgnoreCase(accountPwd)) {
            showError(ERROR_CURRENT_PWD_MISMATCH);
        } else if (currentPwd.equals(confirmPwd)) {
            showError(ERROR_SERVER);
        } else {
            resetPassword(currentPwd, newPwd);
        }
    }

    private void resetPassword(String curPwd, String newPwd) {
        // A second TextUtil rule, applied on both submit paths just before the request; failing it
        // shows a toast and sends nothing.
        if (!TextUtil.isValidPassword(newPwd)) {
            ResourceHelper.showShortToastRes(R.string.txt_account_error_psd);
            return;
        }

        // The flag is set before the request and cleared again only in the callback's failure
        // branch.
        UserPrefs.putBoolean("key_app_reset_pwd", true);
        if (AccountManager2.changePassword(curPwd, newPwd, new AccountManager2.NewTokenCallback() {
            @Override
            public void onNewToken(int result, String newToken) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // Success needs both a success code and a non-empty token; a success code with an
                // empty token takes the failure branch and toasts ErrorCodes' message for that
                // code.
                if (ErrorCodes.isSuccessCode(result) && !TextUtils.isEmpty(newToken)) {
                    ResourceHelper.showShortToastRes(R.string.tip_more_modify_pwd_success);
                    // Replaces the token in the login info returned by getOrLoadLoginInfo.
                    AccountManager2.getOrLoadLoginInfo().mTokenID = newToken;
                    goBack();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    UserPrefs.putBoolean("key_app_reset_pwd", false);
                }
            }
        })) {
            // The loading dialog is created only when changePassword returns true and no dialog
            // exists yet.
            if (loadingDialog == null) {
                loadingDialog = DialogUtils.showLoadingDialog(getContext());
            }
        }
    }

    private void showError(int errno) {
        // An unknown code leaves errStr empty and toasts an empty string.
        String errStr = "";
        switch (errno) {
            case ERROR_CURRENT_PWD_EMPTY:
                errStr = getResources().getString(
                        R.string.txt_more_modify_pwd_current_pwd_empty);
                break;
            case ERROR_NEW_PWD_EMPTY:
                errStr = getResources().getString(
                        R.string.txt_more_modify_pwd_new_pwd_empty);
                break;
            case ERROR_CONFIRM_PWD_EMPTY:
                errStr = getResources().getString(
                        R.string.txt_more_modify_pwd_confirm_pwd_empty);
                break;
            case ERROR_CURRENT_PWD_MISMATCH:
                errStr = getResources()
                        .getString(
                                R.string.txt_more_modify_pwd_current_pwd_not_match);
                break;
            case ERROR_CONFIRM_PWD_MISMATCH:
                errStr = getResources()
                        .getString(
                                R.string.txt_more_modify_pwd_confirm_pwd_not_match);
                break;
            case ERROR_PWD_FORMAT:
                errStr = getResources().getString(
                        R.string.txt_more_modify_pwd_pwd_error);
                break;
            case ERROR_SERVER:
                errStr = getResources().getString(
                        R.string.errcode_100000030);
                break;
        }
        ResourceHelper.showShortToast(errStr);
    }

    private boolean hasEmptyInput() {
        // Besides testing the fields, this refreshes the three cached strings that onRightClick
        // depends on.
        currentPwd = currentPwdView.getText().toString();
        newPwd = newPwdView.getText().toString();
        confirmPwd = confirmPwdView.getText().toString();
        return TextUtils.isEmpty(currentPwd)
                || TextUtils.isEmpty(newPwd)
                || TextUtils.isEmpty(confirmPwd);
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
            if (hasEmptyInput()) {
                setRightEnabled(false);
            } else {
                setRightEnabled(true);
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only Done is handled; every other action returns false.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard is hidden first, so it closes even when validation fails below.
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(
                            v.getApplicationWindowToken(), 0);
                }
                currentPwd = currentPwdView.getText().toString();
                newPwd = newPwdView.getText().toString();
                confirmPwd = confirmPwdView.getText().toString();

                // Empty fields disable the button and stop without a toast.
                if (TextUtils.isEmpty(currentPwd)) {
                    setRightEnabled(false);
                    return false;
                } else if (TextUtils.isEmpty(newPwd)) {
                    setRightEnabled(false);
                    return false;
                } else if (TextUtils.isEmpty(confirmPwd)) {
                    setRightEnabled(false);
                    return false;
                } else {
                    setRightEnabled(true);
                }
                // Mirrors onRightClick's checks in the same order, except the comparison with the
                // stored hash; true is returned only when resetPassword is called.
                if (!TextUtil.isStrongPassword(newPwd) ||
                        !TextUtil.isStrongPassword(confirmPwd)) {
                    showError(ERROR_PWD_FORMAT);
                    return false;
                } else if (!newPwd.equals(confirmPwd)) {
                    showError(ERROR_CONFIRM_PWD_MISMATCH);
                    return false;
                } else if (currentPwd.equals(confirmPwd)) {
                    showError(ERROR_SERVER);
                    return false;
                } else {
                    resetPassword(currentPwd, newPwd);
                    return true;
                }
            }
            return false;
        }
    };
}

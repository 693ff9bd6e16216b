/*
 * Edits the nickname. The field is prefilled from the cached profile, and each change re-runs
 * checkInput, which enables the toolbar's right button only when the trimmed text is non-empty.
 * Submitting through that button or the keyboard's Done action sends a UserInfo holding only the
 * trimmed nickname. On a success code it toasts, returns the nickname to the caller under the
 * extra "result" with RESULT_OK and goes back; otherwise it toasts a failure and stays.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.InputEditTextView;

/**
 * update nickname
 */
public class ModifyNicknameFragment extends CustomToolbarFragment {

    private InputEditTextView nicknameView;


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkInput();
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_reset_nickname, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.nickname);
        // Disabled up front so the screen opens with no submit until the input passes checkInput.
        setRightEnabled(false);
        setupInput();
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        submitNickname();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    private void setupInput() {
        nicknameView = (InputEditTextView) findView(R.id.nicename_username);
        UserInfo userInfo = AccountManager2.getUserInfo();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.nickname)) {
            nicknameView.setText(userInfo.nickname);
        }
        // The listener is added after setText, so the prefilled nickname does not trigger
        // checkInput and the button stays disabled until the user edits.
        nicknameView.addTextChangedListener(textWatcher);
        nicknameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Done submits only when checkInput passes, and returning true consumes the
                // action; otherwise false lets the keyboard's default handling run.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        && checkInput()) {
                    submitNickname();
                    return true;
                }
                return false;
            }
        });
        setRightEnabled(false);
    }

    public boolean checkInput() {
        boolean success = false;

        // Whitespace-only text counts as empty, matching the trim applied when submitting.
        if (isInputEmpty(nicknameView.getEditText())) {
            setRightEnabled(false);
        } else {
            setRightEnabled(true);
            success = true;
        }
        return success;
    }

    Dialog loadingDialog = null;

    protected void submitNickname() {
        // Leading and trailing spaces are dropped before sending, so "  abc " is saved as "abc".
        final String nickname = nicknameView.getText().toString().trim();
        UserInfo userInfo = new UserInfo();
        userInfo.nickname = nickname;
        // The loading dialog is created only when updateUserProfile returns true and no dialog
        // exists yet; the callback closes it before checking the result.
        if (AccountManager2.updateUserProfile(userInfo, new AccountManager2.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(result)) {
                    ResourceHelper.showShortToastRes(R.string.usererr_nice_success);
                    Intent intent = new Intent();
                    // The caller gets the trimmed nickname that was sent, not the raw field text.
                    intent.putExtra("result", nickname);
                    setResultWithIntent(Activity.RESULT_OK, intent);
                    goBack();
                } else {
                    ResourceHelper.showShortToastRes(R.string.usererr_nice_filed);
                }
            }
        })) {
            if (loadingDialog == null) {
                loadingDialog = DialogUtils
                        .showLoadingDialog(getContext());
            }
        }
    }


    private boolean isInputEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

}

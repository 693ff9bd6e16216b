/*
 * Edits the user's description. The field is prefilled from the cached profile, a counter shows
 * how much of a 60-unit budget remains, and an input filter rejects insertions that would exceed
 * it. Each edit recounts and re-validates through the TextWatcher, which enables the toolbar's
 * right button only for non-blank text. Submitting through that button or the keyboard's Done
 * action sends a UserInfo holding only the trimmed description, and on success returns it to the
 * caller under the extra "result" before going back.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * update user description
 */
public class ModifyDescriptionFragment extends CustomToolbarFragment {

    private TextView successTipView;
    private EditText descriptionEdit;
    private TextView charCountView;

    /**
     * Recounts first and then validates, so both the counter and the button state follow each
     * edit.
     */
    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCharCount();
            checkInput();
        }
    };

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_reset_desc, null);
    }


    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_user_desceription);
        setRightEnabled(false);
        initDescriptionViews();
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
        submitDescription();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    protected void initDescriptionViews() {
        successTipView = (TextView) findView(R.id.description_success_text);
        descriptionEdit = ((EditText) findView(R.id.description_username));
        charCountView = (TextView) findView(R.id.enable_input_desc_char_num);
        UserInfo userInfo = AccountManager2.getUserInfo();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.about)) {
            descriptionEdit.setText(userInfo.about);
            // Places the cursor at the end of the prefilled text.
            descriptionEdit.setSelection(userInfo.about.length());
        }
        // The watcher is attached only after setText, so the counter must be filled by hand here,
        // and the prefilled text leaves the right button disabled until the user edits.
        updateCharCount();
        descriptionEdit.addTextChangedListener(textWatcher);
        // The filter caps the text at 60 units, where a CJK ideograph costs two and every other
        // char costs one.
        InputFilter[] filters = {new LengthLimitFilter(60)};
        descriptionEdit.setFilters(filters);
        descriptionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Done submits only when checkInput passes; returning false otherwise lets the
                // keyboard handle the action normally.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        && checkInput()) {
                    submitDescription();
                    return true;
                }
                return false;
            }
        });
        setRightEnabled(false);
    }

    public boolean checkInput() {
        boolean success = false;
        // Each check hides the success tip, so it does not stay visible after further typing.
        successTipView.setVisibility(View.INVISIBLE);
        if (isInputEmpty(descriptionEdit)) {
            setRightEnabled(false);
        } else {
            setRightEnabled(true);
            success = true;
        }
        return success;
    }


    private int countChineseChars(String str) {
        // Matches single chars in the range U+4E00 to U+9FA5 (CJK ideographs).
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = pattern.matcher(str);
        int count = 0;
        while (matcher.find()) {
            // The pattern has no groups, so groupCount() is 0 and this loop adds exactly one per
            // match; for "ab中文" the result is 2.
            for (int i = 0; i <= matcher.groupCount(); i++) {
                count++;
            }
        }
        return count;

    }

    private void updateCharCount() {
        // Weighted length in which CJK chars count twice: for "ab中" that is 3 + 1 = 4, so the
        // counter shows 56.
        int count = countChineseChars(descriptionEdit.getText().toString()) +
                descriptionEdit.getText().length();
        int charCount = 60 - count;
        charCountView.setText("" + charCount);
    }

    Dialog loadingDialog = null;

    protected void submitDescription() {
        final String text = descriptionEdit.getText().toString().trim();
        UserInfo userInfo = new UserInfo();
        userInfo.about = text;
        // The loading dialog is created only when updateUserProfile returns true and no dialog
        // exists yet; the callback dismisses it before checking the result.
        if (AccountManager2.updateUserProfile(userInfo, new AccountManager2.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(result)) {
                    ResourceHelper.showShortToastRes(R.string.usererr_desceription_success);
                    Intent intent = new Intent();
                    // The caller receives the trimmed text, matching what was sent.
                    intent.putExtra("result", text);
                    setResultWithIntent(Activity.RESULT_OK, intent);
                    goBack();
                } else {
                    ResourceHelper.showShortToastRes(R.string.usererr_desceription_failed);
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

    class LengthLimitFilter implements InputFilter {
        int maxLength;

        public LengthLimitFilter(int max) {
            this.maxLength = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // kept is the current text with the replaced range dest[dstart, dend) removed, i.e.
            // what survives the edit before the insertion.
            String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
            String added = source.subSequence(start, end).toString();
            int oldCount = kept.length() + countChineseChars(kept);
            int newCount = added.length() + countChineseChars(added);
            // The whole insertion is rejected, not truncated: with 58 units kept, pasting "中" (2)
            // gives 60 and passes, while "中a" (3) gives 61 and inserts nothing.
            if ((oldCount + newCount) > maxLength) {
                return "";
            }
            return source;
        }
    }
}

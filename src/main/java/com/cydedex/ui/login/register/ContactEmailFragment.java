package com.cydedex.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.RegisterRequest;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONObject;

/**
 * Last register step: takes the contact e-mail, registers the account collected in accountData
 * (by e-mail or by phone, as login_type says) and signs in. Once signed in, a verification code
 * is requested for the contact e-mail, so the account shows it as waiting for verification. Event
 * 321 closes the register screens before the main screen opens.
 */
public class ContactEmailFragment extends BaseRegisterFragment implements View.OnClickListener {
    private InputEditTextView emailInput;
    private LoadingBtn submitButton;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_register_contact_email, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.contactemail);

        emailInput = (InputEditTextView) findView(R.id.iet_contact_email);
        submitButton = (LoadingBtn) findView(R.id.register_submit);
        submitButton.setOnClickListener(this);

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                submitButton.setEnabled(TextUtil.isValidEmail(getContactEmail()));
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstance) {
        // An e-mail account offers its own address as the contact e-mail.
        if (accountData.login_type == RegisterRequest.LOGIN_TYPE_EMAIL && !TextUtils.isEmpty(accountData.email)) {
            emailInput.setText(accountData.email);
        }
        submitButton.setEnabled(TextUtil.isValidEmail(getContactEmail()));
    }

    private String getContactEmail() {
        return emailInput.getEditText().getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register_submit) {
            register(getContactEmail());
        }
    }

    /**
     * The country is the one chosen on the phone register screen when the earlier steps left it
     * empty.
     */
    private void register(final String contactEmail) {
        if (TextUtils.isEmpty(accountData.country)) {
            accountData.country = GlobalPrefs.getString("key_country_id", "");
        }
        submitButton.startLoading();

        AccountManager2.JsonCallback callback = new AccountManager2.JsonCallback() {
            @Override
            public void onJsonResult(int result, JSONObject info) {
                submitButton.stopLoading();
                if (ErrorCodes.isSuccessCode(result)) {
                    requestContactVerification(contactEmail);
                    ResourceHelper.showShortToastRes(R.string.tip_start_account_register_success);
                    // event 321 closes the register screens
                    PermissionEventBus.post(new EventMessage(321));
                    gotoMainScreen();
                } else {
                    showToast(ErrorCodes.getErrorMessage(result));
                }
            }
        };

        boolean sent;
        if (accountData.login_type == RegisterRequest.LOGIN_TYPE_PHONE) {
            sent = AccountManager2.registerByPhone(accountData.phone_region, accountData.phone_number,
                    accountData.verify_id, accountData.verify_code, accountData.password,
                    accountData.firstname, accountData.lastname, accountData.birthday, accountData.gender,
                    accountData.country, accountData.location_level1, accountData.location_level2,
                    accountData.location_level3, accountData.zip_code, true, callback);
        } else {
            sent = AccountManager2.registerByEmail(accountData.email, accountData.password,
                    accountData.verify_id, accountData.verify_code,
                    accountData.firstname, accountData.lastname, accountData.birthday, accountData.gender,
                    accountData.country, accountData.location_level1, accountData.location_level2,
                    accountData.location_level3, accountData.zip_code, true, accountData.keep_informed, callback);
        }
        if (!sent) {
            submitButton.stopLoading();
        }
    }

    /**
     * Needs the session of the new account, so it runs only after the sign-in. A failure is only
     * logged: the address can be verified later from the account screen.
     */
    private void requestContactVerification(String contactEmail) {
        AccountManager2.requestVerifyIdByEmail(contactEmail, new AccountManager2.VerifyIdCallback() {
            @Override
            public void onVerifyId(int result, String verifyId) {
                Logger.debug("contact email verify: result = " + result);
            }
        });
    }

    private void gotoMainScreen() {
        if (BrandConfig.shouldShowAppGuide() && !BrandConfig.skipsAppGuide()) {
            startActivity(new Intent(activity, IntroduceActivity.class));
        } else {
            startActivity(new Intent(activity, MainActivity.class));
        }
        finishActivity();
    }
}

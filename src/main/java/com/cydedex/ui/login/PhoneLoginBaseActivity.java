/*
 * Runs the shared phone-number sign-up and login form. It picks a default country from the SIM
 * region, restores the country chosen last time from preferences, and binds the form views. After
 * each edit to the phone, password, confirm or code field, all four values are copied into
 * phoneNum, password, confirmPassword and verifyCode. Subclasses fill the empty
 * onVerifyCodeRequested and onSubmitRequested hooks and can use startCountDown, resetVerifyCode
 * and gotoMainScreen. loadDefaultCountry must run before findViews, because findViews reads
 * countryItem to build the phone prefix and country label.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.PhoneNumEditText;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.CountryCodeActivity;
import com.cydedex.ui.activity.CountryCodeItem;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginBaseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so a SIM country found by one instance stays the fallback for later instances in the
     * same process; it starts as US.
     */
    protected static String defaultCountry = "US";

    protected InputEditTextView countryEdit = null;
    protected PhoneNumEditText phoneEdit = null;
    protected InputEditTextView pwdEdit = null;
    protected InputEditTextView confirmPwdEdit = null;
    protected TextView forgetPwdText = null;
    protected ViewGroup verifyCodeLayout = null;
    protected InputEditTextView verifyCodeEdit = null;
    protected TextView verifyCodeBtn = null;
    protected LoadingBtn submitBtn = null;
    protected TextView protocolText = null;
    protected TextView loginWithEmailText = null;

    protected ScrollView scrollView = null;

    protected String phoneNum = null;
    protected String password = null;
    protected String confirmPassword = null;
    protected String verifyCode = null;

    /**
     * Country currently shown: its mCode becomes the phone prefix and its mRegion is what gets
     * saved under key_country_id.
     */
    protected CountryCodeItem countryItem = null;

    /**
     * Created lazily by startCountDown, so it is null until the first countdown;
     * isCountDownRunning and resetVerifyCode check for that.
     */
    private TimerScheduler countDownTimer;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Order matters: countryItem is set first, findViews dereferences it, initViewState
        // changes views that findViews looked up, and listeners are attached last to those same
        // views.
        setContentView(R.layout.login_activity_phone_signup_login);
        loadDefaultCountry();
        findViews();
        initViewState();
        bindListeners();
    }

    public void loadDefaultCountry() {
        // A non-empty SIM country replaces the default, but a country id saved from the picker
        // still wins over both.
        if (!TextUtils.isEmpty(TextUtil.getSimCountryCode(this))) {
            defaultCountry = TextUtil.getSimCountryCode(this);
        }

        final String lastCountryId = GlobalPrefs.getString("key_country_id", defaultCountry);
        countryItem = findCountryItem(lastCountryId);
    }

    public void bindListeners() {
        countryEdit.setOnClickListener(this);

        forgetPwdText.setOnClickListener(this);
        verifyCodeBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        loginWithEmailText.setOnClickListener(this);

        phoneEdit.addTextChangedListener(textWatcher);
        pwdEdit.addTextChangedListener(textWatcher);
        confirmPwdEdit.addTextChangedListener(textWatcher);
        verifyCodeEdit.addTextChangedListener(textWatcher);

        // The inner edit text opens the picker too, so a tap on either the wrapper or its text
        // field leads to the same screen.
        countryEdit.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountryPicker();
            }
        });
    }

    protected void findViews() {
        if (mImmersionBar != null) {
            mImmersionBar.keyboardEnable(true).init();
        }
        countryEdit = (InputEditTextView) findViewById(R.id.iet_country);
        phoneEdit = (PhoneNumEditText) findViewById(R.id.ce_phone_num);
        pwdEdit = (InputEditTextView) findViewById(R.id.pe_pwd);
        confirmPwdEdit = (InputEditTextView) findViewById(R.id.ce_pwd);
        forgetPwdText = (TextView) findViewById(R.id.tv_forgetpwd);

        verifyCodeLayout = (ViewGroup) findViewById(R.id.ll_verify_code);
        verifyCodeEdit = (InputEditTextView) findViewById(R.id.ce_verify_code);
        verifyCodeBtn = (TextView) findViewById(R.id.btn_verify_code);
        submitBtn = (LoadingBtn) findViewById(R.id.btn_submit);
        protocolText = (TextView) findViewById(R.id.tv_protocol);
        loginWithEmailText = (TextView) findViewById(R.id.login_with_email);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // For a country item with mCode "1" the phone field shows the prefix "+1 ".
        phoneEdit.setPreString("+" + countryItem.mCode + " ");
        countryEdit.setText(countryItem.mCountry);
        countryEdit.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
    }

    protected void initViewState() {
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());

        // Both buttons start disabled; in this class verifyCodeBtn is enabled only by
        // resetVerifyCode, and submitBtn is never enabled.
        verifyCodeBtn.setEnabled(false);
        submitBtn.setEnabled(false);

        pwdEdit.setTypeface(Typeface.SANS_SERIF);
        confirmPwdEdit.setTypeface(Typeface.SANS_SERIF);
        // The inner field is made unfocusable and disabled so the country cannot be typed, only
        // chosen through the picker.
        countryEdit.getEditText().setFocusable(false);
        countryEdit.getEditText().setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the one openCountryPicker uses; other results, such as code 1 from the
        // reset-password screen, are ignored here.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data.hasExtra("result_country_code_item")) {
                countryItem = (CountryCodeItem) data.getSerializableExtra("result_country_code_item");
                // Saving mRegion makes the next loadDefaultCountry open with this country.
                GlobalPrefs.getPrefs().putString("key_country_id", countryItem.mRegion);
                phoneEdit.setPreString("+" + countryItem.mCode + " ");
                countryEdit.setText(countryItem.mCountry);
                countryEdit.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));
            }
        }
    }

    // 根据国家ID，从国家列表中找到一国家
    public CountryCodeItem findCountryItem(String countryId) {
        // Scans the whole list loaded for the current language, Chinese or English, and matches
        // the region string exactly; if several entries share a region, the last one wins. When
        // nothing matches or parsing throws, it falls back to US with code 1.
        CountryCodeItem countryItem = null;

        final JSONObject json;
        if (TextUtil.isChineseLanguage()) {
            json = JsonUtils.loadJsonResource(this, R.raw.country_list_zh);
        } else {
            json = JsonUtils.loadJsonResource(this, R.raw.country_list_en);
        }
        try {
            final JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); ++i) {
                final JSONObject temp = data.getJSONObject(i);
                final String region = temp.getString("region");
                if (region.contentEquals(countryId)) {
                    final String code = temp.getString("code");
                    final String country = temp.getString("country");

                    countryItem = new CountryCodeItem(region, code, country);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (countryItem == null) {
            countryItem = new CountryCodeItem("US", "1", TextUtil.isChineseLanguage() ? "美国" : "United States");
        }

        return countryItem;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iet_country:
                openCountryPicker();
                break;
            case R.id.tv_forgetpwd:
                openResetPassword();
                break;
            case R.id.btn_verify_code:
                onVerifyCodeRequested();
                break;
            case R.id.btn_submit:
                onSubmitRequested();
                break;
            case R.id.login_with_email:
                readyGoThenKill(EmailLoginActivity.class);
                break;
        }
    }

    /**
     * Empty hook called by the verify-code button; subclasses put the code request here and may
     * call startCountDown.
     */
    protected void onVerifyCodeRequested() {

    }

    protected void onSubmitRequested() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any pending countdown so onTimer stops touching the button once the screen is
        // destroyed.
        resetVerifyCode();
    }

    protected void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * False before the first startCountDown and again after resetVerifyCode cancels the scheduler.
     */
    protected boolean isCountDownRunning() {
        return countDownTimer != null && countDownTimer.hasTask(timerListener);
    }

    protected void startCountDown() {
        if (countDownTimer == null) {
            countDownTimer = new TimerScheduler();
        }

        // An existing schedule for the same listener is cancelled first, so it is never scheduled
        // twice.
        if (countDownTimer.hasTask(timerListener)) {
            countDownTimer.cancel(timerListener);
        }
        verifyCodeBtn.setEnabled(false);
        // Fires every 1000 ms; each tick hands onTimer a count that is compared with 60.
        countDownTimer.scheduleRepeating(timerListener, 1000L);
    }

    /**
     * Cancels every task on the scheduler, not only timerListener, then restores the button's
     * colour, its retry label and its enabled state.
     */
    protected void resetVerifyCode() {
        if (countDownTimer != null) {
            countDownTimer.cancelAll();
        }

        verifyCodeBtn.setTextColor(getResources().getColorStateList(R.color.color_selector_orange_gray));
        verifyCodeBtn.setText(R.string.txt_start_get_it_again);
        verifyCodeBtn.setEnabled(true);
    }

    private TimerScheduler.TimerListener timerListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int timer) {
            // At tick 15 the button reads "45"; when the count reaches 60 or more, the button is
            // reset for another request.
            final int cdTime = 60;
            if (cdTime <= timer) {
                resetVerifyCode();
            } else {
                verifyCodeBtn.setText("" + (cdTime - timer));
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit in one of the four watched fields re-reads all of them, so subclasses see
            // the current values in the fields.
            readInputs();
        }
    };

    private void openCountryPicker() {
        Intent countryIntent = new Intent(this, CountryCodeActivity.class);
        startActivityForResult(countryIntent, 2);
    }

    // 动作：密码重置
    protected void openResetPassword() {
        final Intent resetPasswordIntent = new Intent(this, PhoneResetPwdActivity.class);
        startWithPhoneNum(resetPasswordIntent);
    }

    private void startWithPhoneNum(Intent intent) {
        // A null phoneNum, which means no edit has happened yet, is sent as an empty string.
        intent.putExtra("cur_phone_num", phoneNum == null ? "" : phoneNum);
        startActivityForResult(intent, 1);
    }

    protected void gotoMainScreen() {
        // RESULT_OK is set before finishing, so a caller that started this screen for a result
        // sees success.
        setResult(RESULT_OK);

        // The guide screen is shown only when the brand enables it and does not skip it; otherwise
        // the user goes straight to MainActivity.
        if (BrandConfig.shouldShowAppGuide() && !BrandConfig.skipsAppGuide()) {
            startActivity(new Intent(this, IntroduceActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }

        finish();
    }

    protected void readInputs() {
        // All four values are trimmed, so leading or trailing spaces never count as input.
        phoneNum = phoneEdit.getNonSeparatorText().trim();
        password = pwdEdit.getText().toString().trim();
        confirmPassword = confirmPwdEdit.getText().toString().trim();
        verifyCode = verifyCodeEdit.getText().toString().trim();
    }

    public void showMessage(String msg) {
        showToast(msg);
    }
}

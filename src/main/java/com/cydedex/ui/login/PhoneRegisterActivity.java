/*
 * Registers a new account with a country code, phone number, password and SMS verification code.
 * onVerifyCodeRequested asks the server for a code, keeps the returned verify_id in verifyId and
 * starts the resend countdown. readInputs enables the code and submit buttons from the current
 * inputs. On submit, the is_use_new_register_page resource picks the flow. One flow checks whether
 * the number is taken and, if it is free, hands all inputs to RegisterBaseInfoFragment inside
 * StandardActivity. The other registers directly and opens the main screen. Event 321 on the event
 * bus closes the screen.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.RegisterRequest;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.login.register.RegisterBaseInfoFragment;

import org.json.JSONObject;

/**
 * 手机注册
 */
public class PhoneRegisterActivity extends PhoneLoginBaseActivity {

    // 验证码id
    String verifyId = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_start_register);
    }

    @Override protected void findViews(){
        super.findViews();
        hideView(confirmPwdEdit);
        hideView(forgetPwdText);
    }

    /**
     * 请求验证码
     */
    @Override protected void onVerifyCodeRequested(){
        super.onVerifyCodeRequested();

        // The country code becomes a string by concatenation. The reset-password subclass sends 2
        // where this sends 1.
        AccountManager2.requestPhoneVerifyCode("" + countryItem.mCode, phoneNum, 1, BrandConfig.chatPlatformId,
                new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int result, JSONObject json) {
                        if (ErrorCodes.isSuccessCode(result)) {
                            // A missing or unreadable verify_id is ignored and leaves verifyId
                            // unchanged; the countdown still starts.
                            try {
                                verifyId = json.getString("verify_id");
                            } catch (Exception e) {
                            }

                            startCountDown();
                        }
                    }
                });
    }

    @Override protected void onSubmitRequested(){

        // A boolean resource, read on every submit, chooses between the two-step flow and direct
        // registration.
        if (ResourceHelper.getBoolean(R.bool.is_use_new_register_page)) {
            submitBtn.startLoading();
            AccountManager2.queryPhoneStatus(countryItem.mCode, phoneNum, new AccountManager2.StatusCallback() {
                @Override
                public void onStatus(int result, int status) {
                    // Loading ends before any branch, so every result leaves the button usable
                    // again.
                    submitBtn.stopLoading();
                    if (ErrorCodes.isSuccessCode(result)) {
                        if (status == 0) { // 未注册
                            // For a free number, the chosen region is saved in global preferences
                            // under key_country_id before the base-info page opens.
                            GlobalPrefs.putString("key_country_id", countryItem.mRegion);
                            openCountryPicker();
                        } else if ( 1 == status) { // 已注册
                            showToast(getString(R.string.txt_start_register_the_account_has_been_used));
                        } else { // 其它
                            showToast(getString(R.string.tip_operation_failed));
                        }
                    } else {
                        showToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        } else {
            submitBtn.startLoading();
            // On the direct path the verification code itself is sent; verifyId is not part of
            // this request.
            AccountManager2.registerWithPhoneCode(countryItem.mCode, phoneNum, password, verifyCode, true,new AccountManager2.JsonCallback(){

                @Override public void onJsonResult(int result,JSONObject json){
                    submitBtn.stopLoading();

                    if(ErrorCodes.isSuccessCode(result)){
                        // The region is saved the same way as in the two-step flow, before the
                        // success toast and the main screen.
                        GlobalPrefs.putString("key_country_id",countryItem.mRegion);
                        ResourceHelper.showShortToastRes(R.string.tip_start_account_register_success);
                        gotoMainScreen();
                    }else{
                        showMessage(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        }
    }

    /**
     * 打开注册基本信息页面
     */
    private void openCountryPicker() {
        // Because it is private, this method is not replaced by the same-named method in
        // PhoneResetPwdActivity, so calls from this class always open the base-info page. The
        // request bundles every collected input, including the verify_id from the last successful
        // code request; that value stays empty if no request has succeeded.
        RegisterRequest registerInfo = new RegisterRequest();
        registerInfo.login_type = 2;
        registerInfo.phone_region = countryItem.mCode;
        registerInfo.phone_number = phoneNum;
        registerInfo.password = password;
        registerInfo.verify_id = verifyId;
        registerInfo.verify_code = verifyCode;

        Intent intent = new Intent(this, StandardActivity.class);
        // The request object and the fragment class are both passed as extras for StandardActivity
        // to read.
        intent.putExtra("register_account_data",registerInfo);
        intent.putExtra("extra_fragment", RegisterBaseInfoFragment.class);
        startActivity(intent);
    }

    @Override protected void readInputs(){
        super.readInputs();

        // Example: with the phone and password filled but the code empty while the countdown runs,
        // both buttons are disabled. The first readInputs after the countdown ends re-enables the
        // code button, and submit follows once a code is typed.
        if(!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(password)){
            verifyCodeBtn.setEnabled(!isCountDownRunning());
            if(!TextUtils.isEmpty(verifyCode)){
                submitBtn.setEnabled(true);
            }else{
                submitBtn.setEnabled(false);
            }
        }else{
            verifyCodeBtn.setEnabled(false);
            submitBtn.setEnabled(false);
        }
    }

    @Override protected ActivityTransition.TransitionMode getOverridePendingTransitionMode(){
        return ActivityTransition.TransitionMode.FADE;
    }

    /**
     * Returning true subscribes this screen to the event bus, so onEventComming receives messages.
     */
    @Override protected boolean isBindEventBusHere(){
        return true;
    }

    @Override protected void onEventComming(EventMessage event){
        super.onEventComming(event);

        switch(event.what){
            // Only what == 321 is acted on, and it closes the screen; other events get only the
            // base handling.
            case 321:
                finish();
                break;
        }
    }
}

/*
 * Resets a forgotten password by phone. It reuses the register screen's views and input checks but
 * replaces its code request, submit and back behaviour. A code request sent with type 2 stores its
 * verify_id in resetVerifyId. Submit first checks password strength, then sends the reset with
 * that id, the code and the password. A successful reset shows a toast and closes the screen, and
 * so does the back key.
 */
package com.cydedex.ui.login;

import android.os.Bundle;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;

import org.json.JSONObject;

/**
 * 手机重设密码
 */
public class PhoneResetPwdActivity extends PhoneRegisterActivity {

    /**
     * Kept separate from the inherited verifyId; only this class's code request fills it.
     */
    private String resetVerifyId = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_start_forgetpwd);
    }

    @Override protected void findViews(){
        super.findViews();

        // Prefixes the phone field with the dialling code; for example, code 86 gives "+86 ".
        phoneEdit.setPreString("+"+countryItem.mCode+" ");
        
        countryEdit.setText(countryItem.mCountry);
        countryEdit.getEditText().setTextColor(getResources().getColor(R.color.text_color_black));

        hideView(protocolText);
        pwdEdit.setHint(R.string.txt_editpwd_hint_new_pwd);

        // 检查权限，未授予则请求
        boolean hasPermission = PermissionUtils.hasPermissions(PhoneResetPwdActivity.this, 8);
        // Permission set 8 is requested only if it is not already granted, and the screen
        // continues either way.
        if(!hasPermission){
            PermissionUtils.requestPermissionsForFlags(this, 8, 0);
        }
    }

    @Override protected void onSubmitRequested(){
        String newPwd = pwdEdit.getEditText().getText().toString();

        // A weak password stops here with a toast and no request; loading starts only for a strong
        // one.
        if(!TextUtil.isStrongPassword(newPwd)){
            ResourceHelper.showShortToastRes(R.string.txt_account_error_psd);
        }else{
            submitBtn.startLoading();

            AccountManager2.resetPasswordByVerify(resetVerifyId,countryItem.mCode,phoneNum,verifyCode,password,
                    BrandConfig.chatPlatformId,new AccountManager2.ResultCallback(){
                @Override public void onResult(int result){
                    submitBtn.stopLoading();

                    if(ErrorCodes.isSuccessCode(result)){
                        ResourceHelper.showShortToastRes(R.string.tip_start_reset_pwd_success);
                        openCountryPicker();
                    }else{
                        showMessage(ErrorCodes.getErrorMessage(result));
                    }
                }
            });
        }
    }

    /**
     * Unlike the register screen, this skips super.onVerifyCodeRequested and starts the countdown
     * before reading verify_id, so a missing id still counts down.
     */
    @Override protected void onVerifyCodeRequested(){
        AccountManager2.requestPhoneVerifyCode("" + countryItem.mCode, phoneNum, 2, BrandConfig.chatPlatformId,
                new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int result, JSONObject json) {
                        if (ErrorCodes.isSuccessCode(result)) {
                            startCountDown();

                            try {
                                resetVerifyId = json.getString("verify_id");
                            } catch (Exception e) {
                            }
                        }
                    }
                });
    }

    /**
     * The back key closes the screen through openCountryPicker instead of the default handling.
     */
    @Override public void onBackPressed() {
        openCountryPicker();
    }

    /**
     * 关闭当前页面
     */
    private void openCountryPicker(){
        // This private method is separate from the parent's, so calls in this class close the
        // screen rather than open the base-info page.
        finish();
    }
}

/*
 * Screen for an email that is already registered, offering email login or a password reset. The
 * email comes from the launching intent's Email extra and is forwarded to the reset screen when
 * present.
 */
package com.cydedex.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.login.EmailLoginActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;

public class RegisteredActivity extends BaseActivity {
    private LoadingBtn submitButton;
    private TextView forgotPwdText;
    private String email;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_registered);
        email = getIntent().getStringExtra("Email");
        Logger.logWithTag("robin", "mEmail:" + email);
        initViews();
    }

    private void initViews() {
        submitButton = (LoadingBtn) findViewById(R.id.register_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing removes this screen, so pressing Back from the login screen does not
                // return here.
                startActivity(new Intent(RegisteredActivity.this, EmailLoginActivity.class));
                finish();
            }
        });
        forgotPwdText = (TextView) findViewById(R.id.login_text_forgetpwd);
        forgotPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisteredActivity.this, ForgotPwdEnterEmailActivity.class);
                // An empty or missing email is left out, so the reset screen receives no
                // currentEmail extra.
                if (!TextUtils.isEmpty(email))
                    intent.putExtra("currentEmail", email);
                startActivity(intent);
            }
        });
    }
}

/*
 * Signs a business user in by posting the email and a hashed password as JSON to /api/login on the
 * host read from the app metadata key key_business_host. Control flows from a submit click to
 * attemptLogin, then hashPassword, then login, whose OkHttp call runs asynchronously. Its
 * callbacks switch to the UI thread to show a toast or to read the authorization header. The token
 * from that header, with "Bearer" stripped, is placed in a web URL that BusinessMainActivity
 * opens, and this screen then finishes. The token fields are written only on the UI thread in the
 * success path.
 */
package com.cydedex.ui.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.BusinessMainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailBusinessLoginActivity extends BaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    private InputEditTextView emailEdit;
    private InputEditTextView passwordEdit;
    private LoadingBtn submitButton;

    /**
     * token holds the raw authorization header from the last successful login, and accessToken
     * holds the same value with "Bearer" removed and the result trimmed.
     */
    private String token;
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.business_login_activity);
        setTitle(R.string.title_business_login);

        emailEdit = (InputEditTextView) findViewById(R.id.login_edit_email);
        passwordEdit = (InputEditTextView) findViewById(R.id.login_edit_password);
        // Prefills the email field with the stored account email.
        emailEdit.setText(AccountManager2.getCydedexEmail()
);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);

        submitButton = (LoadingBtn) findViewById(R.id.login_btn_submit);

        passwordEdit.setOnEditorActionListener(this);
        passwordEdit.addTextChangedListener(textWatcher);
        emailEdit.addTextChangedListener(textWatcher);

        // The button is enabled from the start and is never re-evaluated, because the watcher
        // below does nothing; empty fields are sent as they are.
        submitButton.setEnabled(true);
        submitButton.setOnClickListener(this);
    }

    /**
     * Hashes the input with DigestCipher.md5 and uppercases the resulting string; an empty
     * password is hashed like any other input.
     */
    public String hashPassword(final String plainTextInput) {
        final String passwordHash = DigestCipher.md5(plainTextInput);
        return passwordHash.toUpperCase();
    }

    public void attemptLogin() {
        // The raw text is used untrimmed, so surrounding spaces become part of the email and of
        // the hashed password.
        String login_email = emailEdit.getText().toString();
        String login_password = passwordEdit.getText().toString();
        String hashed_password = hashPassword(login_password);
        login(login_email, hashed_password);

    }

    private void login(final String login_email, final String login_password) {
        // A new client is built for each login attempt.
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");

        JSONObject postData = new JSONObject();
        // If a put throws, the error is only printed and the request still goes out with whatever
        // fields were added before it.
        try {
            postData.put("email", login_email);
            postData.put("password", login_password);
            // for_mobile is sent as the string "1", not as a number.
            postData.put("for_mobile", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody formBody = RequestBody.create(JSON, postData.toString());
        final Request request = new Request.Builder()
                .url(CydedexApp.getMetaDataString("key_business_host") + "/api/login")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                // the callback runs on a worker thread, toasts need the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure shows the same message as rejected credentials.
                        Toast.makeText(mContext, "Wrong Email or Password", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Only the response header is used, so the body is closed at once to release
                    // the connection; headers stay readable afterwards.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            token = response.header("authorization");
                            // replaceAll removes every occurrence of "Bearer" and trim drops the
                            // space left behind, so "Bearer abc123" becomes "abc123".
                            accessToken = token.replaceAll("Bearer","").trim();
                            openBusinessWeb(accessToken);
                        }
                    });
                } else {
                    // A non-2xx status is reported with the same toast as a network failure.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Wrong Email or Password", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

    public String openBusinessWeb(String accessToken){

        // Builds host + "/#/mobile/" + token; for example, token abc123 gives
        // <host>/#/mobile/abc123. The URL is passed as the "url" extra and also returned.
        String businessAccountUrl = CydedexApp.getMetaDataString("key_business_host") + "/#/mobile/" + accessToken;
        Intent intent = new Intent(EmailBusinessLoginActivity.this, BusinessMainActivity.class);
        intent.putExtra("url", businessAccountUrl);
        startActivity(intent);
        // Finishing removes the login screen, so going back from the business screen does not
        // return here.
        finish();
        return businessAccountUrl;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // The Done key only hides the keyboard; every path returns false, so the default editor
        // handling still runs and no login starts from here.
        if (i == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager manager = (InputMethodManager) textView.getContext().
                    getSystemService(INPUT_METHOD_SERVICE);
            if (manager.isActive()) {
                manager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
            }

            return false;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.login_btn_submit:
            attemptLogin();
            break;

        default:
            break;
        }
    }

    /**
     * Every callback is empty, so typing does not change the submit button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}

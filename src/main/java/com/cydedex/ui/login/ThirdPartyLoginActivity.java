/*
 * Runs a third-party sign-in with Facebook or Google, chosen by the extra_login_type extra (1 for
 * Facebook, 2 for Google). The resulting SocialUser is then passed to
 * AccountManager2.loginWithSocial. Facebook results arrive through the callback registered with
 * FacebookLogin, and a Graph "me" request then supplies the name and avatar. Google results come
 * back in onActivityResult, where an OAuth token is fetched on a background thread. Both paths
 * show waitDialog and end in loginCallback, which dismisses it and opens either the main screen or
 * account creation. pendingUser keeps the last user so a forced-offline retry can log in again.
 */
package com.cydedex.ui.login;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.ActivityStack;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.social.SocialLogin;
import com.cydedex.social.SocialPlatform;
import com.cydedex.social.SocialUser;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.facebook.FacebookLogin;
import com.cydedex.ui.login.facebook.FacebookLoginCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLoginActivity extends BaseActivity implements View.OnClickListener{
    private ImageView bgImage;
    private LoadingBtn submitBtn;
    private View signUpView;
    private TextView tipText;

    /**
     * Facebook is 1; Google is checked as the literal 2 in initViewsAndEvents and onClick.
     */
    private final int LOGIN_TYPE_FACEBOOK = 1;

    /**
     * Kept apart from request code 1, which the email registration screen uses.
     */
    private final int REQUEST_PICK_ACCOUNT = 1000;
    private final int REQUEST_GOOGLE_LOGIN_FAIL = 1001;
    private final int REQUEST_GOOGLE_SIGN_IN = 1002;

    /**
     * Stays 0 when the extra is absent; for any value other than 1 or 2 the button keeps its
     * layout text and tapping it does nothing.
     */
    private int loginType;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        loginType = getIntFromExtra("extra_login_type", loginType);
        AccountManager2.clearLoginCache();
        setContentView(R.layout.login_activity_third_party);
        setTitle(R.string.user_authorization);
        bgImage = (ImageView) findViewById(R.id.iv_bg_create_account_third_party);
        submitBtn = (LoadingBtn) findViewById(R.id.login_btn_submit);
        signUpView = findViewById(R.id.tv_sign_up_for_cydedex);
        tipText = (TextView) findViewById(R.id.tv_new);

        if (loginType == LOGIN_TYPE_FACEBOOK) {
            bgImage.setBackgroundResource(R.drawable.bg_create_account_facebook);
            submitBtn.setText(R.string.txt_start_login_facebook);
            tipText.setText(R.string.txt_auth_sing_up_for_cydedex_tip_facebook);
        } else if (loginType == 2) {
            bgImage.setBackgroundResource(R.drawable.bg_create_account_google_plus);
            submitBtn.setText(R.string.txt_start_login_google);
            tipText.setText(R.string.txt_auth_sing_up_for_cydedex_tip_google);
        }

        submitBtn.setOnClickListener(this);
        signUpView.setOnClickListener(this);

        // The Google client and the Facebook callback are set up for every login type, whichever
        // one was chosen.
        initGoogleClient();
        registerFacebookCallback();
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login_btn_submit) {
            if (loginType == LOGIN_TYPE_FACEBOOK) {
                FacebookLogin.getInstance().login(this);
            } else if (loginType == 2) {
                startGoogleSignIn();
            }
        } else if (view.getId() == R.id.tv_sign_up_for_cydedex) {
            // Registration uses request code 1, which lands in the last branch of
            // onActivityResult, where RESULT_OK finishes this screen.
            readyGoForResult(EmailRegisterActivity.class, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("aaaaaaassssszzzzzzzzz>"+requestCode+"     >"+resultCode);
        // Google sign-in result: on success, the account id, display name and account name fill
        // the SocialUser, and the Plus profile supplies the gender.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            final GoogleSignInAccount account = result.getSignInAccount();
            Log.e("aaa","account:"+account.toString());
            final Person person  = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            System.out.println("aaaaaaassssszzzzzzzzz1>"+result.getStatus()+"     >"+person.getNickname()+"    >"+person.getBirthday());
            if (result.isSuccess()) {
                final SocialUser user = new SocialUser(SocialPlatform.GOOGLEPLUS);

                user.setUserId(account.getId());
                user.setUserName(account.getDisplayName());
                user.setGoogleAccount(account.getAccount().name);
                Log.e("aaa","----url:"+account.getPhotoUrl());
                if (account.getPhotoUrl() != null){
                    // Only the path part of the photo URL is stored as the icon.
                    user.setUserIcon(account.getPhotoUrl().getPath());
                }

                // Plus gender 0 becomes 2, 1 stays 1, and any other value becomes 0 in the
                // SocialUser.
                if (person.getGender() == 0){
                    user.setUserGender(2);
                } else if (person.getGender() == 1) {
                    user.setUserGender(1);
                } else {
                    user.setUserGender(0);
                }

                waitDialog = DialogUtils.showLoadingDialogRes(this, R.string.dlg_start_wait_login);
                // GoogleAuthUtil.getToken blocks on network I/O and must not run on the main
                // thread, so the token fetch and the following loginWithSocialUser run on this
                // worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String token = GoogleAuthUtil.getToken(
                                    CydedexApp.currentContext(),
                                    account.getAccount().name,
                                    "oauth2:https://www.googleapis.com/auth/plus.me");

                            user.setAccessToken(token);
                            loginWithSocialUser(user);
                        } catch (IOException e) {
                            // On either failure the dialog is dismissed and no login is attempted.
                            e.printStackTrace();
                            dismissWaitDialog();
                        } catch (GoogleAuthException e) {
                            e.printStackTrace();
                            dismissWaitDialog();
                        }

                    }
                }).start();

            }
        } else if (requestCode == REQUEST_PICK_ACCOUNT) {
            // A chosen account name is handed to googleLoginHelper; a cancelled pick or an empty
            // name dismisses the dialog and asks the user to pick an account.
            if (googleLoginHelper != null && resultCode == RESULT_OK) {
                waitDialog = DialogUtils.showLoadingDialogRes(this, R.string.dlg_start_wait_login);

                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (!TextUtils.isEmpty(accountName)) {
                    googleLoginHelper.saveGoogleAccount(accountName);
                } else {
                    dismissWaitDialog();
                    ResourceHelper.showShortToastRes(R.string.tip_start_pick_account);
                }
            } else {
                dismissWaitDialog();
                ResourceHelper.showShortToastRes(R.string.tip_start_pick_account);
            }
        } else if (requestCode == REQUEST_GOOGLE_LOGIN_FAIL) {
            // RESULT_OK retries the helper's login; anything else ends with the Google failure
            // message.
            if (googleLoginHelper != null && resultCode == RESULT_OK) {
                googleLoginHelper.login();
            } else {
                dismissWaitDialog();
                ResourceHelper.showShortToast(ResourceHelper.getString(R.string.errcode_login_google_fail));
            }

        } else if (requestCode == 64206) {
            // Results with this request code are forwarded to the Facebook callback manager, which
            // then calls the callback set in registerFacebookCallback.
            FacebookLogin.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);

        } else {
            if (resultCode == RESULT_OK) {
                // Any other request, such as registration's code 1, finishes this screen only on
                // RESULT_OK.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The helper's listener is cleared before super.onDestroy so the helper no longer calls
        // back into this screen.
        if (googleLoginHelper != null) {
            googleLoginHelper.clearListener();
            googleLoginHelper = null;
        }
        super.onDestroy();
    }

    // social login
    private SocialLogin googleLoginHelper = null;
    /**
     * Last user sent to the server, reused by the force-offline dialog's retry.
     */
    private SocialUser pendingUser = null;

    private Dialog waitDialog = null;

    //#####################facebook#######################//
    private void registerFacebookCallback() {
        // Cancel and error are left empty, so the screen simply stays open with no dialog.
        FacebookLogin.getInstance().registerLoginCallback(this, new FacebookLoginCallback() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("aaaaaaassssszzzzzzzzz0>");
                onFacebookLoginResult(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    public void onFacebookLoginResult(final LoginResult loginResult) {
        // Only a response without error goes on to onFacebookUserInfo; a failed request leaves the
        // screen unchanged with no wait dialog shown.
        final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        // Get facebook data from the JSONObject
                        if (response.getError() == null) {
                            onFacebookUserInfo(loginResult.getAccessToken(), jsonObject);
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // The field list sent to the Graph request; of these, only first_name, last_name and email
        // are read in onFacebookUserInfo.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void onFacebookUserInfo(AccessToken accessToken, JSONObject user) {
        // A null user object means no login attempt and no dialog.
        if (user != null) {
            // Get the user's name
            String email = user.optString("email");
            String name = user.optString("first_name");
            String surname = user.optString("last_name");
            String avatar = null;
            // Get the user's avatar
            if (Profile.getCurrentProfile() != null) {
                // The avatar is the current Profile's 100x100 picture URI and stays null when no
                // profile is loaded.
                avatar = Profile.getCurrentProfile().getProfilePictureUri(100, 100).toString();
            }
            SocialUser facebookUser = new SocialUser(SocialPlatform.FACEBOOK);
            // The user id and token come from the access token, not from the Graph JSON.
            facebookUser.setUserId(accessToken.getUserId());
            facebookUser.setAccessToken(accessToken.getToken());
            facebookUser.setUserName(name);
            facebookUser.setUserIcon(avatar);

            // Log ID  name and other messages
            Log.e("aaa", "Step01  --  ID  是   " + accessToken.getUserId());
            Log.e("aaa", "Step01  --  名字是   " + name);
            Log.e("aaa", "Step01  --  姓氏是   " + surname);
            Log.e("aaa", "Step01  --  头像是   " + avatar);

            // The wait dialog opens here and is dismissed by loginCallback.
            waitDialog = DialogUtils.showLoadingDialogRes(this, R.string.dlg_start_wait_login);
            loginWithSocialUser(facebookUser);
        }
    }

    //#######################googleplus###################//
    GoogleApiClient googleApiClient;

    private void initGoogleClient() {
        // Adds the plus.login scope and email to default sign-in; Plus.API is added so
        // onActivityResult can read the current person.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle;
        // connection failures are only logged.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.e("aaa","----onConnectionFailed----");
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build();

    }

    private void startGoogleSignIn() {
        // The result comes back under REQUEST_GOOGLE_SIGN_IN in onActivityResult.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
    }

    protected void dismissWaitDialog() {
        // Clearing the field makes repeated calls harmless: a second dismiss does nothing.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    // 用第三方平台去登陆美刷
    final AccountManager2.JsonCallback loginCallback = new AccountManager2.JsonCallback() {
        @Override
        public void onJsonResult(int result, JSONObject data) {
            // The dialog is dismissed first, whatever the result.
            dismissWaitDialog();

            System.out.println("11111111111111111sdsasd>"+"result=" + result + "  " + data.toString());
            Log.e("aaa", "result=" + result + "  " + data.toString());

            // On success, a non-empty data.email opens MainActivity; otherwise, including a
            // missing data object or a JSONException, the user goes to
            // CreateAccountForThirdLoginActivity.
            if (ErrorCodes.isSuccessCode(result)) {
                Log.e("aaa","登录=========================000");

                String email = null;

                try {
                    if(data!=null) {
                        if (data.has("data")) {
                            JSONObject obj = data.getJSONObject("data");
                            if(obj!=null) {
                                if (obj.has("email")) {
                                    email = obj.getString("email");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {

                    // Navigation sits in finally so it still happens when reading the email
                    // throws.
                    if (!TextUtils.isEmpty(email)) {
                        readyGoThenKill(MainActivity.class);
                    }else {
                        readyGoThenKill(CreateAccountForThirdLoginActivity.class);
                    }
                }

            } else if (ErrorCodes.isCode1003(result)) {
                // isCode1003 leads to the force-offline dialog, isCode1004 to a not-supported
                // toast, and any other failure to its error message.
                showForceOfflineDialog();
            } else if (ErrorCodes.isCode1004(result)) {
                ResourceHelper.showShortToastRes(R.string.txt_this_feature_no_supported);
            } else {
                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
            }
        }
    };


    private void loginWithSocialUser(SocialUser socialUser) {
        // Stored before the request so the force-offline dialog can resend the same user.
        pendingUser = socialUser;
        AccountManager2.loginWithSocial(socialUser, loginCallback);
    }

    private void showForceOfflineDialog() {
        // AccountManager2.markLoggedOut is called before asking; OK sends pendingUser again, and
        // any other button exits the app.
        AccountManager2.markLoggedOut(this);
        DialogUtils.showResConfirm(this, R.string.title_dlg_force_offline,
                R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            loginWithSocialUser(pendingUser);
                        } else {
                            ActivityStack.exitApp(getApplicationContext());
                        }
                    }
                });
    }
}

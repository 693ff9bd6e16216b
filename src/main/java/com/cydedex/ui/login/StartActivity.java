/*
 * Runs the welcome screen where the user chooses to log in or register, with a background that
 * loops through zoom and fade animations. Three panels slide in and out: the login-or-register
 * choice, the login methods and the register methods. Clicks open the email, phone or third-party
 * screens for a result, and a RESULT_OK from those screens closes this one. Facebook and Google
 * login run through a SocialLogin whose result codes lead to an account picker, an authorization
 * screen, a Play services error dialog or a server login through AccountManager2, which opens
 * MainActivity on success.
 */
package com.cydedex.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.BrandConfig;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.base.ActivityStack;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.social.SocialLogin;
import com.cydedex.social.SocialPlatform;
import com.cydedex.social.SocialUser;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.MainActivity;

import org.json.JSONObject;

public class StartActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Codes 1 and 2 are only told apart from the two Google codes in onActivityResult, so a
     * RESULT_OK on either one closes this screen.
     */
    private final int       requestLoginCode        = 1;
    private final int       requestRegisterCode     = 2;
    private final int       requestAccountPicker    = 1000;
    private final int       requestGoogleAuth       = 1001;

    private ImageView       backgroundView;
	private ImageView       startBgView;
    /**
     * Holds one image in OEM and partner flavors and three otherwise. The % 3 indexing is used
     * only in the three-image case, because only that case runs the animation loop.
     */
    private BitmapDrawable[] welcomeDrawables;
    private int[] welcomeDrawableIds;


    /**
     * Set when a social login shows its loading dialog and nulled by hideWaitDialog, so each
     * dialog is dismissed at most once.
     */
    private Dialog          waitDialog              = null;

    /**
     * Reused while the user stays on the same platform; see startSocialLogin.
     */
    private SocialLogin     socialLogin             = null;
    /**
     * Kept so the force-offline dialog can retry the login with the same user.
     */
    private SocialUser      socialUser              = null;
    private View            loginOrRegisterContainer;
    private LoadingBtn       loginButton;
    private LoadingBtn       registerButton;

    private View            registerContainer;
    private TextView        registerPhoneText;
    private TextView        registerEmailText;
    private TextView        registerCancelText;

    private View            loginContainer, thirdLoginContainer;
    private TextView        phoneLoginText;
    private TextView        loginEmailText;
    private TextView        googleLoginText;
    private TextView        facebookLoginText;
    private TextView        loginCancelText;

    private View            loginAltContainer;
    private TextView        conditionalTextFirst;
    private TextView        conditionalTextSecond;
    private TextView        conditionalTextThird;

    private Animation slideInAnimation, slideOutAnimation;

    private ScaleAnimation scaleAnimation;
    private AlphaAnimation fadeOutAnimation;
    /**
     * Goes up by one per fade cycle. startBgView shows image pageIndex % 3 on top and
     * backgroundView shows the next one, so the next image is already visible beneath while the
     * top one fades. At 0, the top shows index 0 and the one below shows index 1.
     */
    private int pageIndex = 0;
    /**
     * Each message arrives 3000 ms into a zoom and starts the fade. Pending messages are removed
     * in onPause and onDestroy.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            startFadeAnimation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the stack is initialized before any setup done by the
        // base class.
        ActivityStack.init();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.login_activity_start);
        // A missing network only brings up a warning toast; setup goes on.
        if (!TextUtil.isNetworkAvailable(this))
        {
            ResourceHelper.showShortToastRes(R.string.tip_network_unavailable);
        }
        // bindViews must run first because setClickListeners and initLoginState both use the views
        // it looks up.
        bindViews();
        setClickListeners();
        initLoginState();
    }

    private void bindViews(){
        backgroundView = (ImageView) findViewById(R.id.background);
		startBgView = (ImageView) findViewById(R.id.start_bg_view);
        loginOrRegisterContainer = findViewById(R.id.container_login_or_register);
        loginButton = (LoadingBtn) loginOrRegisterContainer.findViewById(R.id.btn_login);

        registerButton  = (LoadingBtn) loginOrRegisterContainer.findViewById(R.id.btn_register);

        loginContainer = findViewById(R.id.container_login);
        thirdLoginContainer = findViewById(R.id.third_loging_container);
        phoneLoginText  = (TextView) loginContainer.findViewById(R.id.login_tv_phone);
        loginEmailText = (TextView) loginContainer.findViewById(R.id.login_tv_email);
        googleLoginText = (TextView) loginContainer.findViewById(R.id.login_tv_google);
        facebookLoginText = (TextView) loginContainer.findViewById(R.id.login_tv_facebook);
        loginCancelText = (TextView) loginContainer.findViewById(R.id.login_tv_cancel);

        registerContainer = findViewById(R.id.container_register);
        registerPhoneText = (TextView) registerContainer.findViewById(R.id.register_tv_phone);
        registerEmailText = (TextView) registerContainer.findViewById(R.id.register_tv_email);
        registerCancelText = (TextView) registerContainer.findViewById(R.id.register_tv_cancel);


        // OEM and partner flavors get one static image. startZoomAnimation and startFadeAnimation
        // check the same two flags, so these flavors never animate.
        if(BrandConfig.isOemFlavor() || BrandConfig.isPartnerFlavor()){
            welcomeDrawables = new BitmapDrawable[]{
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_1)
            };
            backgroundView.setBackground(welcomeDrawables[0]);
			startBgView.setBackground(welcomeDrawables[0]);
            registerButton.setTextColor(getResources().getColor(R.color.white));
        }else{
            welcomeDrawables = new BitmapDrawable[]{
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_1),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_2),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.ic_welcome_3)
            };
            // With pageIndex at 0, the top view shows index 0 and the view beneath shows index 1.
            backgroundView.setBackground(welcomeDrawables[(pageIndex + 1) % 3]);
			startBgView.setBackground(welcomeDrawables[pageIndex % 3]);
            welcomeDrawableIds = new int[] {
                    R.drawable.ic_welcome_1,
                    R.drawable.ic_welcome_2,
                    R.drawable.ic_welcome_3
            };
        }
    }

    private void setClickListeners(){
        // Every listener is this activity, so all clicks go to onClick, which dispatches on the
        // view id.
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        googleLoginText.setOnClickListener(this);
        facebookLoginText.setOnClickListener(this);
        phoneLoginText.setOnClickListener(this);
        loginEmailText.setOnClickListener(this);
        loginCancelText.setOnClickListener(this);
        // The alternate panel's three entries get listeners only when BrandConfig reports that
        // panel.
        if(BrandConfig.hasAltLoginPanel()) {
            conditionalTextFirst.setOnClickListener(this);
            conditionalTextSecond.setOnClickListener(this);
            conditionalTextThird.setOnClickListener(this);
        }
        registerPhoneText.setOnClickListener(this);
        registerEmailText.setOnClickListener(this);
        registerCancelText.setOnClickListener(this);


    }

    private void initLoginState() {
        CydedexApp.initialize();
        // 标记为未登录
        GlobalPrefs.putBoolean("key_is_log_out", true);
        Intent intent = getIntent();
        // An optional message passed in by whoever started this screen, shown as a long toast.
        if(intent != null && intent.hasExtra("extra_show_toast_info")) {
            Toast.makeText(this, intent.getStringExtra("extra_show_toast_info"), Toast.LENGTH_LONG).show();;
        }

        // Loaded once here and shared by every switchPanel call.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_500);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_500);
        // The third-party login row is hidden unless the app flag is set; the flag defaults to
        // false.
        thirdLoginContainer.setVisibility(CydedexApp.getMetaDataBoolean("key_is_support_third_login", false) ? View.VISIBLE : View.GONE);
        String email = AccountManager2.getCydedexEmail()
;
        String phone = AccountManager2.getCydedexUserPhone()
;
        // A stored valid email wins over a stored phone, and the matching login screen opens right
        // away. The switchPanel call resets this screen to the choice panel, which is what the
        // user sees on returning.
        if (!TextUtils.isEmpty(email) && TextUtil.isValidEmail(email)) {
            readyGoForResult(EmailLoginActivity.class, requestLoginCode);
            switchPanel(R.id.login_tv_cancel);
        } else if (!TextUtils.isEmpty(phone)) {
            readyGoForResult(PhoneLoginActivity.class, requestLoginCode);
            switchPanel(R.id.login_tv_cancel);
        }
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()){
            case R.id.btn_login:
                // OEM and partner flavors skip the method panel and go straight to email login.
                if(BrandConfig.isOemFlavor() || BrandConfig.isPartnerFlavor()){
                    readyGoForResult(EmailLoginActivity.class, requestLoginCode);
                    switchPanel(R.id.login_tv_cancel);
                }else {
                    switchPanel(view.getId());
                    switchPanel(R.id.btn_login);
                }
                break;
            case R.id.btn_register:
                readyGoForResult(EmailRegisterActivity.class, requestRegisterCode);
                switchPanel(R.id.register_tv_cancel);
                break;

            case R.id.login_tv_phone:
                readyGoForResult(PhoneLoginActivity.class, requestLoginCode);
                switchPanel(R.id.login_tv_cancel);

                break;
            case R.id.login_tv_email:
                readyGoForResult(EmailLoginActivity.class, requestLoginCode);
                switchPanel(R.id.login_tv_cancel);
                break;
            case R.id.login_tv_google:
                // A resource flag chooses between ThirdPartyLoginActivity, with extra_login_type 2
                // for Google (1 for Facebook below), and running the social login inside this
                // activity.
                if(ResourceHelper.getBoolean(R.bool.is_third_part_loin_goto_account_modify)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_login_type", 2);
                    readyGoForResult(ThirdPartyLoginActivity.class, requestLoginCode, bundle);
                    switchPanel(R.id.login_tv_cancel);
                } else
                    loginWithGoogle();
                break;
            case R.id.login_tv_facebook:
                if(ResourceHelper.getBoolean(R.bool.is_third_part_loin_goto_account_modify)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_login_type", 1);
                    readyGoForResult(ThirdPartyLoginActivity.class, requestLoginCode, bundle);
                    switchPanel(R.id.login_tv_cancel);
                } else
                    loginWithFacebook();
                break;
            // Both cancel entries return to the login-or-register panel.
            case R.id.login_tv_cancel:
            case R.id.register_tv_cancel:
                switchPanel(view.getId());
                break;
            case R.id.register_tv_phone:
                readyGoForResult(PhoneRegisterActivity.class, requestRegisterCode);
                switchPanel(R.id.register_tv_cancel);
                break;
            case R.id.register_tv_email:
                readyGoForResult(EmailRegisterActivity.class, requestRegisterCode);
                switchPanel(R.id.register_tv_cancel);
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // While a sub-panel is showing, back slides it out and brings back the choice panel. Only
        // from the choice panel does back leave the activity.
        if(loginOrRegisterContainer.getVisibility() != View.VISIBLE){
            if(registerContainer.getVisibility() == View.VISIBLE){
                switchPanel(R.id.register_tv_cancel);
            }
            if(loginContainer.getVisibility() == View.VISIBLE){
                switchPanel(R.id.login_tv_cancel);
            }
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The zoom loop restarts on every resume. Status bar text is set light while this screen
        // shows and dark again in onPause.
        startZoomAnimation();
        mImmersionBar.statusBarDarkFont(false, 0.2f).init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending fade trigger so the loop does not go on while paused.
        handler.removeCallbacksAndMessages(null);
        mImmersionBar.statusBarDarkFont(true, 0.2f).init();
    }

    private void startZoomAnimation() {
        if(!BrandConfig.isOemFlavor() && !BrandConfig.isPartnerFlavor()) {
            // Scales from 1 to 1.1 around the center over 4000 ms. The fade is posted for 3000 ms
            // and replaces this animation on the same view, so about the last second of the zoom
            // never plays.
            scaleAnimation = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            scaleAnimation.setDuration(4000);
            // clearAnimation removes the previous fade, whose fillAfter kept the view transparent.
            // Cancel then start restart the timing of the new animation.
            startBgView.clearAnimation();
            startBgView.setAnimation(scaleAnimation);
            scaleAnimation.cancel();
            scaleAnimation.start();
            handler.sendEmptyMessageDelayed(0, 3000);
        }
    }

    private void startFadeAnimation() {
        if(!BrandConfig.isOemFlavor() && !BrandConfig.isPartnerFlavor()) {
            // Fades from opaque to transparent over 1000 ms. fillAfter keeps the view transparent
            // until the end listener swaps the images.
            fadeOutAnimation = new AlphaAnimation(1, 0);
            fadeOutAnimation.setDuration(1000);
            fadeOutAnimation.setFillAfter(true);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Moves to the next pair and restarts the zoom, which closes the loop: 3 s of
                    // zoom, 1 s of fade, then a swap. At pageIndex 2 the top shows index 2 and the
                    // view beneath shows (2 + 1) % 3 = 0, which wraps back to the first image.
                    pageIndex++;
                    backgroundView.setBackground(welcomeDrawables[(pageIndex + 1) % 3]);
					startBgView.setBackground(welcomeDrawables[pageIndex % 3]);
                    startZoomAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startBgView.clearAnimation();
            startBgView.setAnimation(fadeOutAnimation);
            fadeOutAnimation.cancel();
            fadeOutAnimation.start();
        }
    }

    /**
     * The view in target slides out and is hidden, and the one in targetPlan slides in and is
     * shown. The switch maps only the four ids below.
     */
    private void switchPanel(int viewID){
        View target = null, targetPlan = null;
        switch (viewID){
            case R.id.btn_login:
                Log.d("StartActivity", " btn_login");
                target = loginOrRegisterContainer;
                if(BrandConfig.hasAltLoginPanel()) {
                    targetPlan = loginAltContainer;
                }else{
                    targetPlan = loginContainer;
                }
                break;
            case R.id.btn_register:
                Log.d("StartActivity", " btn_register");
                target = loginOrRegisterContainer;
                targetPlan = registerContainer;
                break;
            case R.id.login_tv_cancel:
                target = loginContainer;
                targetPlan = loginOrRegisterContainer;
                break;
            case R.id.register_tv_cancel:
                target = registerContainer;
                targetPlan = loginOrRegisterContainer;
                break;
        }

        target.startAnimation(slideOutAnimation);
        targetPlan.startAnimation(slideInAnimation);
        target.setVisibility(View.GONE);
        targetPlan.setVisibility(View.VISIBLE);

    }

    private void loginWithFacebook()
    {
        // Facebook shows the waiting dialog before starting. Google shows it only after an account
        // is picked, in onActivityResult.
        waitDialog = DialogUtils.showLoadingDialogRes(this,R.string.dlg_start_wait_login);
        startSocialLogin(SocialPlatform.FACEBOOK);
    }

    /***谷歌第三方登录***/
   private void loginWithGoogle()
   {
       startSocialLogin(SocialPlatform.GOOGLEPLUS);
   }


    /***第三方登录****/
    private void startSocialLogin(SocialPlatform platform)
    {
        // A new SocialLogin is built only when there is none or the platform differs; otherwise
        // the existing instance and its listener are reused.
        if (socialLogin == null || socialLogin.getType() != platform)
        {
            socialLogin = new SocialLogin(platform, new SocialLogin.ResultListener() {
                @Override
                public void onResult(int code, Object arg) {
                    // The code from SocialLogin picks the action. -65285 opens the account picker,
                    // limited to com.google accounts. -65286 launches the Intent passed in arg
                    // under requestGoogleAuth. -65284 carries a Play services status code in arg.
                    // 0 carries the SocialUser. Any other code dismisses the dialog and shows the
                    // ErrorCodes message.
                    switch (code) {
                        case -65285:
                            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                                    new String[]{"com.google"},
                                    false, null, null, null, null);
                            startActivityForResult(intent, requestAccountPicker);
                            break;
                        case -65286:
                            //  此处处理解决Google登录authority验证
                            startActivityForResult((Intent) arg, requestGoogleAuth);
                            break;
                        case -65284:
                            try {
                                // A failed cast or dialog error is caught and printed. The error
                                // dialog uses request code 0, which goes to the final branch of
                                // onActivityResult.
                                int statusCode = ((Integer) arg).intValue();
                                if(GooglePlayServicesUtil.isUserRecoverableError(statusCode))
                                {
                                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, StartActivity.this, 0);
                                    if(dialog != null)
                                        dialog.show();
                                }
                                else
                                {
                                    ResourceHelper.showShortToastRes(R.string.errcode_login_google_fail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 0:
                            loginWithSocialUser((SocialUser) arg);
                            break;
                        default:
                            hideWaitDialog();

                            ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
                            break;
                    }

                }
            });

        }
        socialLogin.login();
    }



    /***取消加载对话框*/
    protected void hideWaitDialog() {
        // Does nothing when no dialog is showing.
        if(waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener before the reference is dropped.
        if (socialLogin != null) {
            socialLogin.clearListener();
            socialLogin = null;
        }
        if(scaleAnimation != null) {
            scaleAnimation.cancel();
            scaleAnimation = null;
        }
        if(fadeOutAnimation != null) {
            fadeOutAnimation.cancel();
            fadeOutAnimation =null;
        }
        if (handler != null) {
            // Removes any fade trigger still queued, so none arrives after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //AccountPicker是Google提供的高版本上用来获取Google帐号的，比较方便
        if (requestCode == requestAccountPicker) {

            // With OK and a non-empty authAccount, the account goes to SocialLogin while the
            // waiting dialog shows. Otherwise the dialog is closed and the pick-account tip is
            // shown. The dialog opens before the account is checked, which is why the empty branch
            // closes it again.
            if (socialLogin != null && resultCode == RESULT_OK)
            {
                waitDialog = DialogUtils.showLoadingDialogRes(this,R.string.dlg_start_wait_login);
                String account = data.getStringExtra("authAccount");
                if (!TextUtils.isEmpty(account))
                    socialLogin.onGoogleAccountSelected(account);
                else
                {
                    hideWaitDialog();
                    ResourceHelper.showShortToastRes(R.string.tip_start_pick_account);
                }
            }
            else
            {
                hideWaitDialog();
                ResourceHelper.showShortToastRes(R.string.tip_start_pick_account);
            }
        }
        else if(requestCode == requestGoogleAuth)
        {
            // After authorization is granted, login() runs again on the same instance to retry.
            if (socialLogin != null && resultCode == RESULT_OK)
            {
                socialLogin.login();
            }
            else
            {
                hideWaitDialog();

                ResourceHelper.showShortToast(ResourceHelper.getString(R.string.errcode_login_google_fail));
            }
        }
        else {
            // Any other request code, including the login and register screens, closes this screen
            // on RESULT_OK.
            if(resultCode == RESULT_OK)
                finish();
        }
    }

    /**
     * Handles the server reply to loginWithSocial and always closes the waiting dialog first.
     * Success replaces this activity with MainActivity. A code that matches isCode1003 opens the
     * force-offline dialog, isCode1004 shows a not-supported toast, and anything else shows its
     * ErrorCodes message.
     */
    final AccountManager2.JsonCallback loginListener = new AccountManager2.JsonCallback() {
        @Override
        public void onJsonResult(int code, JSONObject jsonObject) {
            hideWaitDialog();
            if (ErrorCodes.isSuccessCode(code))
            {
                readyGoThenKill(MainActivity.class);
            }
            else if(ErrorCodes.isCode1003(code))
            {
                showForceOfflineDialog();
            }
            else if(ErrorCodes.isCode1004(code))
            {
                ResourceHelper.showShortToastRes(R.string.txt_this_feature_no_supported);
            }
            else
            {
                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(code));
            }
        }
    };

    /**
     * Stores the user first so a later force-offline retry can reuse it.
     */
    private void loginWithSocialUser(SocialUser user){
        socialUser = user;
        AccountManager2.loginWithSocial(user, loginListener);
    }

    private void showForceOfflineDialog(){
        // Marks the account logged out before asking. The positive button retries with the stored
        // socialUser, and any other button exits the app through ActivityStack.
        AccountManager2.markLoggedOut(this);
        DialogUtils.showResConfirm(this, R.string.title_dlg_force_offline, R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == dialog.BUTTON_POSITIVE)
                    loginWithSocialUser(socialUser);
                else
                    ActivityStack.exitApp(getApplicationContext());
            }
        });
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        // Opening and closing this screen use the fade transition.
        return ActivityTransition.TransitionMode.FADE;
    }
}

package com.cydedex.ui.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.LoginInfo;
import com.cydedex.library.base.ActivityStack;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;

import org.json.JSONObject;

public class Splash extends BaseActivity implements AccountManager2.JsonCallback{

    /**
     * Applied to every routing message, so the delay counts from when the decision is made, not
     * from launch.
     */
    private final int splashDelay = 500;// Splash页的显示时间长度

    /**
     * Message 1 goes through jumpToNextPage and message 2 opens StartActivity; any other value is
     * only logged.
     */
    @SuppressLint("HandlerLeak") private Handler handler = new Handler(){
        @Override public void handleMessage(Message msg) {
            Logger.debug("msg = "+msg.what);

            if (msg.what == 1){
                jumpToNextPage();
            }else if (msg.what == 2){
                readyGoThenKill(StartActivity.class);
            }
        }
    };

    private TextView smartHomeLifeView;

    private TextView copyRightView;

    private TextView copyRightAppView;

    @Override protected void initViewsAndEvents(Bundle savedInstanceState) {
        Logger.trace();

        // The bundled host list is parsed only when no login info can be loaded.
        if(AccountManager2.getOrLoadLoginInfo()==null){
            // 读取服务器列表
            HostConfig.parseHostList(JsonUtils.loadJsonResource(this,R.raw.default_host));
        }

        CydedexApp.initialize();

        DisplayUtils.getScreenWidth(this);

        setContentView(R.layout.activity_splash);

        mImmersionBar.statusBarDarkFont(true, 0.2f).init();

        smartHomeLifeView = (TextView) findViewById(R.id.tv_smart_home_life);
        copyRightView = (TextView) findViewById(R.id.tv_copy_right);
        copyRightAppView = (TextView) findViewById(R.id.tv_copy_right_cydedex);
        if (BrandConfig.showsSplashRights() || BrandConfig.showsSplashSlogan()) {
            copyRightAppView.setText(R.string.txt_about_rights_splash);
            copyRightAppView.setVisibility(View.VISIBLE);
            copyRightView.setVisibility(View.GONE);
        } else if (!BrandConfig.keepsSplashCopyright()) {
            copyRightAppView.setVisibility(View.GONE);
            copyRightView.setVisibility(View.VISIBLE);
        }
        if (BrandConfig.showsSplashSlogan()) {
            smartHomeLifeView.setText(R.string.txt_splash);
        }

        // This runs after the slogan check, so the brand name wins when both flags are set.
        if(BrandConfig.showsSplashBrandName()){
            smartHomeLifeView.setText("ExampleBrand");
        }

        // Posting defers the routing check until setup has returned.
        handler.post(new Runnable() {
            @Override public void run() {
                LoginInfo loginInfo = AccountManager2.getOrLoadLoginInfo();
                // Example: a stored login with an empty password goes straight to message 2, and
                // so does a missing login.
                if (loginInfo == null || !(!TextUtils.isEmpty(loginInfo.password()))) {
                    handler.sendEmptyMessageDelayed(2, splashDelay);
                } else {
                    if (!TextUtil.isNetworkAvailable(Splash.this)) {
                        handler.sendEmptyMessageDelayed(2, splashDelay);
                    } else {
                        if(AccountManager2.isSessionValid()) {
                            handler.sendEmptyMessageDelayed(1, splashDelay);
                        } else {
                            // When autoLogin returns true, no message is sent here, so routing
                            // depends on a later call such as onJsonResult.
                            boolean logining = AccountManager2.autoLogin(Splash.this);
                            if (!logining) {
                                handler.sendEmptyMessageDelayed(2, splashDelay);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override public void onJsonResult(int result, JSONObject json) {
        // After onDestroy the handler is null, so results that arrive once the screen is gone are
        // dropped.
        if (handler == null) {
            return;
        }
        if (ErrorCodes.isSuccessCode(result)) {
            handler.sendEmptyMessageDelayed(1, splashDelay);
        } else {
            handler.sendEmptyMessageDelayed(2, splashDelay);
        }
    }
    
    @Override protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    private void jumpToNextPage() {
        // The introduction opens only when the guide is enabled and none of the three other
        // conditions hold. For example, when showsSplashBrandName is true, the user goes to
        // MainActivity.
        if (BrandConfig.shouldShowAppGuide() && !(BrandConfig.skipsAppGuide()) && !(BrandConfig.skipsIntroduce()) && !(BrandConfig.showsSplashBrandName())) {
            readyGoThenKill(IntroduceActivity.class);
        } else {
            readyGoThenKill(MainActivity.class);
        }
    }

    @Override protected void onDestroy() {
        if(handler!=null){
            // Removes queued routing messages so that no screen opens after this one is destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        ActivityStack.finishActivity(this);
        super.onDestroy();
    }
}

/*
 * Shows a splash layout that can turn the screen on over the lock screen, then sends the user on.
 * checkIntentExtra runs for the first intent and for every new one. It cancels the notification
 * named by "alarm_id" and keeps any "alarm_info" payload. It then opens the main screen if the
 * session is valid, the start screen if there is no network, or else tries an automatic login.
 * onJsonResult sends a successful login to the main screen and a failed one to the start screen.
 * Both routes pass the alarm payload along and finish this activity, and onDestroy clears the
 * window flags set at start.
 */
package com.cydedex.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.StartActivity;

import org.json.JSONObject;

/**
 * 过渡页面，根据登录状态跳转到主界面或启动界面
 */
public class InformationActivity extends BaseActivity implements AccountManager2.JsonCallback
{
    private PushAlarmInfo alarmInfo;


    /**
     * The window flags keep the screen on, dismiss the keyguard, show this screen over a locked
     * keyguard and turn the screen on.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        // set the flags.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_splash);

        checkIntentExtra(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        checkIntentExtra(intent);
    }


    private void checkIntentExtra(Intent intent)
    {
        Logger.log("sam", " ---checkIntentExtra---");
        if (intent != null && intent.hasExtra("alarm_id"))
        {
            int id = intent.getIntExtra("alarm_id", 0);
            Logger.log("sam", " ---checkIntentExtra---id:"+id);
            // getIntExtra gives 0 when the value can't be read as an int, and then no notification
            // is cancelled.
            if (id != 0)
            {
                NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(id);
            }
        }
        if (intent != null && intent.hasExtra("alarm_info"))
        {
            alarmInfo = (PushAlarmInfo)intent.getSerializableExtra("alarm_info");
            Logger.log("sam", " checkIntentExtra--info:"+alarmInfo.toString());
        }
        // 判断session是否有效
        if (AccountManager2.isSessionValid())
        {
            gotoMainActivity();
        }
        else if (!TextUtil.isNetworkAvailable(this))
        {
            gotoStartActivity();
        }
        else
        {
            // 自动登录
            if (!AccountManager2.autoLogin(this))
            {
                // When autoLogin returns false the start screen opens at once; otherwise this
                // activity, passed as the JsonCallback, waits for onJsonResult to choose the
                // route.
                gotoStartActivity();
            }
        }
    }


    private void gotoMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        if (alarmInfo != null)
            intent.putExtra("alarm_info", alarmInfo);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it this
        // intent rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    private void gotoStartActivity()
    {
        Intent intent = new Intent(this, StartActivity.class);
        if (alarmInfo != null)
            intent.putExtra("alarm_info", alarmInfo);
        // Uses the same reuse rule for the start screen, but without NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    public void onJsonResult(int what, JSONObject json)
    {
        if (ErrorCodes.isSuccessCode(what))
        {
            gotoMainActivity();
        }
        else
        {
            gotoStartActivity();
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}

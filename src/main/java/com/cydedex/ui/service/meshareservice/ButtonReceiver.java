/*
 * Handles two notification-button broadcasts. The click action cancels every notification this app
 * has posted. The live action reads an alarm id and a serialized PushAlarmInfo from the intent and
 * sets the alarm type to 33. It then opens InformationActivity with that info, cancels the
 * matching notification and collapses the status bar through reflection.
 */
package com.cydedex.ui.service.meshareservice;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cydedex.BrandConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.InformationActivity;

import java.lang.reflect.Method;

public class ButtonReceiver extends BroadcastReceiver

{

    private final String tag = "ButtonRecvier";

    @Override
    public void onReceive(Context context, Intent intent)

    {
        if (intent.getAction().equals(BrandConfig.notificationClickAction) && intent != null) {
            // Defaults to 0 when the extra is missing; this branch only logs the id.
            int alarm_id = intent.getIntExtra("alarm_id", 0);
            Logger.log("jdoe", "-----notification---alert---id:" + alarm_id);
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll clears every notification this app posted, not only the one that was
            // tapped.
            mNotifyMgr.cancelAll();
        }

        else if (intent.getAction().equals(BrandConfig.notificationLiveAction) && intent != null) {
            int id = intent.getIntExtra("alarm_id", 0);
            // The sender must include the alarm_info extra, because the following lines
            // dereference it without a check.
            PushAlarmInfo pushInfo = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
            Logger.log(tag, "-----ButtonRecvier---live---id:" + id);
            Logger.log(tag, "-----ButtonRecvier---live---dev_info:" + pushInfo.toString());

            pushInfo.alarm_type = 33;

            Intent alarmIntent = new Intent(context, InformationActivity.class);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.putExtra("alarm_info", pushInfo);

            alarmIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setFlags replaces the flag added above, so this combined set is the one that
            // applies; with CLEAR_TOP plus SINGLE_TOP, an InformationActivity already on top gets
            // the intent instead of a new instance.
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(alarmIntent);

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both tag and id must match the ones used when the notification was posted; for id 7
            // the tag is "7_push".
            mNotifyMgr.cancel(id + "_push", id);// 使用Tag 和Id 关闭 Notification
            collapseStatusBar(context);
        }

    }

    /**
     * 通过反射收起状态栏
     */
    public static void collapseStatusBar(Context context) {

        try {
            // The status bar service has no public constant, so it is looked up by its string name
            // and its methods are found by reflection.
            Object statusBarManager = context.getSystemService("statusbar");

            Method collapse;
            // API 16 and lower expose collapse(); later versions name the method collapsePanels().
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

}

/*
 * Receives FCM data messages and, when the FCM path is active, turns their string fields into a
 * PushAlarmInfo. Only messages that carry alarm_type are shown through PushNotifier. While this
 * service lives it also holds a ButtonReceiver for the brand's notification-click action and
 * "notification_live_click". The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.cydedex.ui.service.fcm;

import android.content.IntentFilter;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cydedex.BrandConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.service.PushNotifier;
import com.cydedex.ui.service.meshareservice.ButtonReceiver;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {
    private ButtonReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info("FCM MSG service onCreate()");

        // The receiver exists only between onCreate and onDestroy, so these click actions are
        // handled only while this service is alive.
        receiver = new ButtonReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BrandConfig.notificationClickAction);
        filter.addAction("notification_live_click");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info("FCM MSG service onDestroy()");

        // receiver is assigned only in onCreate; the null check skips unregistering when it was
        // never set.
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logs the whole data map before the gate below, so messages that end up dropped are still
        // logged.
        Logger.info("FCM onMessageReceived() -- form = " + remoteMessage.getData().toString());

        // 只有在 FCM token 绑定成功且未登出时才处理 FCM 推送消息
        if (!UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false) ||
                GlobalPrefs.getBoolean("key_is_log_out", false))
            return;

        // The map is raw and each value is cast to String. Any key that is absent leaves that
        // field as the new PushAlarmInfo set it.
        Map msg = remoteMessage.getData();
        if (msg != null && msg.size() > 0) {
            PushAlarmInfo alarmInfo = new PushAlarmInfo();

            if ( msg.containsKey("dev_id"))
                alarmInfo.dev_id = (String) msg.get("dev_id");

            if ( msg.containsKey("device_name"))
                alarmInfo.device_name = (String) msg.get("device_name");

            // Numeric fields arrive as text and are parsed. For example "1" gives is_urgent 1, and
            // create_time is parsed as a Long.
            if ( msg.containsKey("is_urgent"))
                alarmInfo.is_urgent = Integer.valueOf((String) msg.get("is_urgent"));

            if ( msg.containsKey("channel"))
                alarmInfo.channel = Integer.valueOf((String) msg.get("channel"));

            if ( msg.containsKey("create_time"))
                alarmInfo.create_time = Long.valueOf((String) msg.get("create_time"));

            if ( msg.containsKey("image_url"))
                alarmInfo.image_url = (String) msg.get("image_url");

            if ( msg.containsKey("moving_object"))
                alarmInfo.moving_object = (String) msg.get("moving_object");

            if ( msg.containsKey("text"))
                alarmInfo.text = (String) msg.get("text");

            if ( msg.containsKey("title"))
                alarmInfo.title = (String) msg.get("title");

            if ( msg.containsKey("id"))
                alarmInfo.id = (String) msg.get("id");
            if ( msg.containsKey("redirect")) {
                String s = (String) msg.get("redirect");
                Logger.debug("", "redirect=" + s);
                // The raw redirect string is logged before parsing, so its text is visible in the
                // log.
                alarmInfo.redirect = Integer.valueOf(s);
            }
            // alarm_type decides whether to notify. A message with only title and text is parsed
            // but just logged, with no notification.
            if ( msg.containsKey("alarm_type")){
                alarmInfo.alarm_type = Integer.valueOf((String)msg.get("alarm_type"));
                PushNotifier.getInstance().showAlarm(this,alarmInfo);
            }else{
                Logger.info("not Alarm Message.");
            }
            // Logs the parsed info for both alarm and non-alarm messages.
            Logger.info("FCM onMessageReceived() -- msg = " + alarmInfo.toString());
        }
    }
}

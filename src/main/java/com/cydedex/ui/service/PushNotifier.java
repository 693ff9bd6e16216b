/*
 * Turns incoming push alarms into alerts for the user. showAlarm checks each alarm's type, urgency
 * and call flags and sends it to one of four outcomes: a call screen, an alarm page launched
 * directly, a call-stop event or a status-bar notification. On Android O and later, status-bar
 * notifications go through a freshly numbered "chat" channel whose sound, vibration and lights
 * follow a stored preference bitmask. Older versions set those options on the notification itself,
 * and when the keyguard is not locked they cancel it three seconds later. Motion alarms get a
 * custom expanded layout with live-view and close buttons, and when an alarm has an image URL,
 * Picasso fills the picture in later on the main thread and re-posts the notification. One lazily
 * created instance holds the shared NotificationManager, the RemoteViews being built, the channel
 * id list and the pending cancel thread.
 */
package com.cydedex.ui.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ImageLoader2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.sensor.irrigation.IrrigationHistoryActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers reach it only through getInstance, so all the state below belongs to one object, touched
 * by push handling, the main-thread image callbacks and the cancel thread.
 */
public class PushNotifier {
    private static PushNotifier instance;
    /**
     * Fetched lazily from the context in showAlarmNotification or cancelAllNotifications;
     * createChannelAndNotify, cleanOldChannels and countActiveNotifications are reached only after
     * showAlarmNotification has set it.
     */
    private NotificationManager notificationManager;
    /**
     * Most recent auto-cancel timer started on the pre-O path, kept so that a newer alarm can
     * interrupt it before starting its own.
     */
    private Thread cancelThread;

    /**
     * Expanded layout for the current notification; because it is a field, the Picasso callback
     * posted later reads whatever value the field holds when that callback runs.
     */
    private RemoteViews remoteViews = null;

    /**
     * Public and static so it can be set from outside; this class only reads and clears it, and
     * when it is true at the next channel notification the channel index advances.
     */
    public static boolean chatPending = false;
    /**
     * Channel ids handed out by showChatNotification, appended on every call, so an id appears
     * once per notification posted on it; cleanOldChannels compares existing channels against
     * these.
     */
    private List<String> channelIds = new ArrayList<>();
    /**
     * Suffix of the current channel id, starting at 0, so the first channel is "chat0".
     */
    private int chatIndex = 0;

    private PushNotifier(){}

    /**
     * Creates the instance on first use; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static PushNotifier getInstance() {
        if(instance == null) {
            synchronized (PushNotifier.class) {
                if(instance == null) {
                    instance = new PushNotifier();
                }
            }
        }

        return instance;
    }

    /**
     * When the alarm from push notify arrived, this function will be called.
     */
    public void showAlarm(Context context, PushAlarmInfo info) {
        Logger.log("PushAlarmInfo = " + info.toString());
        // Type 28 is announced on the event bus as message 21 and still falls through to the
        // routing below, so it can also produce a call, urgent page or notification.
        if(info.alarm_type == 28) {
            PermissionEventBus.post(new EventMessage(21, info));
        }
        // Calls come first, so a calling alarm is never handled as urgent; the
        // dose_show_notification preference defaults to true, so calls show until it is turned
        // off.
        if (info.isCalling()) {
            if (UserPrefs.getBoolean("dose_show_notification", true)) {
                showCallNotification(context, info);
            }
        } else if (info.isUrgent() && info.alarm_type != 24 && info.alarm_type != 25) {
            // The create time is stored before the page opens. Types 24 and 25 skip this branch
            // and are also excluded from the notification path below, leaving the is_urgent == 2
            // call-stop event as their only possible outcome there.
            UserPrefs.putLong("key_urgent_time", info.create_time);
            showUrgentAlarm(context, info);
        } else {
             // is_urgent == 2 is handled as a call-stop signal and never produces a notification,
             // whatever the alarm type.
             if (info.is_urgent == 2) {
                notifyCallStop();
             } else if(CallingController.getInstance().getCallState() != 1 && CallingController.getInstance().getCallState() != 2 && info.alarm_type != 24 && info.alarm_type != 25&& UserPrefs.getBoolean("dose_show_notification", true)) {
                showAlarmNotification(context, info);
             }

        }
    }

    private void showCallNotification(Context context, PushAlarmInfo info) {
        // Every existing notification is cleared first, even when the call-state check below then
        // shows nothing.
        cancelAllNotifications(context);
        Logger.log("call state = " + CallingController.getInstance().getCallState());
        // With call state 1 or 2, nothing is launched or posted.
        if (CallingController.getInstance().getCallState() != 2 && CallingController.getInstance().getCallState() != 1) {
            /**
             * when the app is in background, launch activity from notification
             */
            if (CydedexApp.isAppInForeground()) {
                Logger.log("front");
                // In the foreground MainActivity is started directly; SINGLE_TOP with CLEAR_TOP
                // lets an existing instance receive the alarm through onNewIntent instead of being
                // recreated.
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("alarm_info", info);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else {
                Logger.log("background");
                /**
                 * notification that cab pop up page directly
                 */
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Below Android 10 the alarm page can be started straight from the background.
                    Intent intent = new Intent(context, InformationActivity.class);
                    intent.putExtra("alarm_info", info);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else {

                    Intent intent = new Intent(context, InformationActivity.class);
                    intent.putExtra("alarm_info", info);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


                    // From Android 10 on, starting activities from the background is restricted,
                    // so the page is wrapped in the full-screen intent of a high-priority
                    // notification; the system may show it as a heads-up notification instead of
                    // launching it.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    // The channel id is always "call_1"; creating an existing channel again leaves
                    // its alert settings as first created.
                    NotificationChannel channel = new NotificationChannel("call_" + 1, "Doorbell Call", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                    Notification notification = new NotificationCompat.Builder(context, "call_" + 1)
                            .setSmallIcon(R.drawable.ic_statusbar)
                            .setContentTitle(info.getNotifyTitle())
                            .setContentText(info.getNotifyDescribe())
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setVibrate(CallingController.VIBRATE_PATTERN)
                            .setSound(Uri.parse("android.resource://" + ResourceHelper.getPackageName() + "/" + R.raw.ring))
                            .setAutoCancel(true)
                            .setFullScreenIntent(resultPendingIntent, true)
                            .build();
                    // The fixed id 1 makes a new call notification replace the previous one rather
                    // than stack.
                    notificationManager.notify(1, notification);
                }

            }

        }



    }

    private void showUrgentAlarm(Context context, PushAlarmInfo alarmInfo) {
        // A null alarm is ignored; otherwise the page opens at once with no notification, and
        // CLEAR_TOP removes activities above an existing InformationActivity in the task.
        if (alarmInfo != null) {
            Intent intent = new Intent(context, InformationActivity.class);
            intent.putExtra("alarm_info", alarmInfo);
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    private void notifyCallStop() {
        // Only posts event 213 with no payload; any effect depends on the bus subscribers.
        PermissionEventBus.post(new EventMessage(213));
    }

    private void showAlarmNotification(Context context, PushAlarmInfo info) {
        try {
            if(notificationManager == null) {
                // Kept in the field because the channel helpers reached from here use it without
                // fetching it themselves.
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            String describe = info.getNotifyDescribe();
            // The alarm text is saved before the empty-description check, so it is recorded even
            // when no notification follows.
            UserPrefs.putString("key_alarm_info", info.toString());

            // An empty description means no notification of any kind is posted.
            if(!TextUtils.isEmpty(describe)) {
                // The clock-derived value serves as the notification id and as the request code of
                // the content and live-view PendingIntents, so alarms with different ids get
                // separate intents instead of overwriting each other's extras.
                int  id = ((int) System.currentTimeMillis() / 1000);
                // The tag is used only by the delayed cancel below.
                final String tag = id + "_push";
                Logger.log("GOGO","----id: "+id);
                Intent intent;
                // Types 35 and 36 open the irrigation history; every other type opens the alarm
                // information page.
                if (info.alarm_type == 35 || info.alarm_type == 36){
                    intent = new Intent(context, IrrigationHistoryActivity.class);
                }else {
                    intent = new Intent(context, InformationActivity.class);
                }
                intent.putExtra("alarm_info", info);
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT discards an existing PendingIntent with the same request
                // code and intent, so stale extras are never delivered.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                String title = "";
                String content;
                // For motion alarms (type 0) the title is the detected object or "Motion" and is
                // put in front of the content; for example, moving_object "People" gives content
                // "People " plus the description. Unlike the channel path, "Normal" is not turned
                // into "Motion" here.
                if(info.alarm_type == 0) {
                    if (!TextUtils.isEmpty(info.moving_object)){
                        title = info.moving_object;
                    }else {
                        title = "Motion";
                    }

                    content = title + " " + info.getNotifyDescribe();
                } else {
                    content = info.getNotifyDescribe();
                }

                // Built on every call but used only on the pre-O path; on O and later the channel
                // path builds its own notification.
                Notification.Builder mBuilder = new Notification.Builder(context)
                        .setTicker(info.getNotifyTitle())
                        .setSmallIcon(R.drawable.ic_statusbar)
                        .setContentTitle(title + " " + info.getNotifyTitle())
                        .setContentText(content)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);


                // From Android O on, sound, vibration and lights belong to channels, so these
                // alarms go through showChatNotification and none of the code below runs.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    // chat channel and do notification
                    showChatNotification(context, id,info, resultPendingIntent);
                } else {
                    Notification notification;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Built once here; above Android M it is built again after the custom
                        // views are attached.
                        notification = mBuilder.build();
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            if (info.alarm_type == 0) {

                                // Motion alarms get the expanded layout; the title picks the icon,
                                // with "People", "Vehicle" and "Animal" mapped to their own icons
                                // and anything else to the generic alert icon.
                                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice);
                                remoteViews.setTextViewText(R.id.tv_title, title + " " + info.getNotifyTitle());
                                remoteViews.setTextViewText(R.id.tv_content, title + " " + info.getNotifyDescribe());
                                if(!TextUtils.isEmpty(title)) {
                                    if(title.equals("People")) {
                                        remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_people_detected);
                                    } else if(title.equals("Vehicle")) {
                                        remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_car_detected);
                                    } else if(title.equals("Animal")) {
                                        remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_pets_detected);
                                    } else {
                                        remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_alert_detected);
                                    }
                                } else {
                                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_alert_detected);
                                }

                                Intent live_intent = new Intent(context, InformationActivity.class);
                                // The live button opens the same page with a copy of the alarm
                                // whose type is set to 33. It shares request code id with the
                                // content intent, but its DEFAULT category instead of LAUNCHER
                                // keeps the two PendingIntents distinct.
                                PushAlarmInfo pushAlarmInfo = (PushAlarmInfo)info.copy();
                                pushAlarmInfo.alarm_type = 33;
                                Logger.log("GOGO","pushAlarmInfo: "+pushAlarmInfo.toString());
                                live_intent.putExtra("alarm_info", pushAlarmInfo);
                                live_intent.addCategory("android.intent.category.DEFAULT");
                                live_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent live_resultPendingIntent = PendingIntent.getActivity(context, id, live_intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                remoteViews.setOnClickPendingIntent(R.id.bt_live, live_resultPendingIntent);

                                // The close button sends the BrandConfig.notificationClickAction
                                // broadcast; with request code 0 and no flags, an existing
                                // matching PendingIntent is reused, so all such close buttons
                                // share one.
                                Intent close_intent = new Intent(BrandConfig.notificationClickAction);
                                live_intent.putExtra("alarm_id", id);
                                PendingIntent close_PendingIntent = PendingIntent.getBroadcast(context, 0, close_intent, 0);
                                remoteViews.setOnClickPendingIntent(R.id.iv_close, close_PendingIntent);

                                if (remoteViews != null) {
                                    mBuilder.setCustomBigContentView(remoteViews);
                                }


                            }

                            // Type 37 with an image uses the activity layout, which holds only
                            // info.text; the picture arrives later through the Picasso load below.
                            if(info.alarm_type == 37 && !TextUtils.isEmpty(info.image_url)){
                                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice_activity);
                                remoteViews.setTextViewText(R.id.tv_title, info.text);

                                if (remoteViews != null) {
                                    mBuilder.setCustomBigContentView(remoteViews);
                                }
                            }
                            notification = mBuilder.build();
                        }
                    } else {
                        // Below Jelly Bean, NotificationCompat builds a plain notification whose
                        // text is the raw description, with no motion title in front.
                        NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(context);
                        compatBuilder.setTicker(info.getNotifyTitle());
                        compatBuilder.setSmallIcon(R.drawable.ic_statusbar);
                        compatBuilder.setContentTitle(info.getNotifyTitle());
                        compatBuilder.setContentText(describe);
                        compatBuilder.setContentIntent(resultPendingIntent);
                        compatBuilder.setAutoCancel(true);
                        notification = compatBuilder.build();
                    }

                    // notification alert action
                    int alertAction = UserPrefs.getInt("notification_alert_action", -1);
                    // The alert-action preference is a bitmask: 1 is sound, 2 vibration, 4 lights.
                    // A missing value reads as -1, with all bits set, so all three are on; for
                    // example, 5 gives sound and lights without vibration. Defaults are cleared
                    // first so that only the chosen alerts apply.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults = 0;
                    if ((alertAction & 1) != 0) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                    if ((alertAction & 0x02) != 0) {
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    if ((alertAction & 0x04) != 0) {
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    }

                    // The colour and timing matter only when the lights bit has set
                    // FLAG_SHOW_LIGHTS: one second on, one second off.
                    notification.ledARGB = Color.GREEN;
                    notification.ledOnMS = 1000; //Set led light
                    notification.ledOffMS = 1000;

                    notificationManager.notify(id, notification);

                    Logger.log("dev", "--push--image_url---" + info.image_url);
                    // The picture is fetched via the main looper; when the load completes, Picasso
                    // sets it into the rm_iv view and re-posts the same notification under id.
                    if (!TextUtils.isEmpty(info.image_url) && remoteViews != null) {
                        final Notification finalNotification = notification;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(context).load(info.image_url).into(remoteViews, R.id.rm_iv, id, finalNotification);
                            }
                        });

                    }

                    // The auto-cancel timer applies from Lollipop on and only when the keyguard is
                    // not locked; on a locked screen the notification stays.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isKeyguardLocked(context)) {
                        mBuilder.setFullScreenIntent(null, true);
                        // An earlier timer still sleeping is interrupted, which skips its own
                        // cancel, and the current tag and id are cancelled at once, so only the
                        // newest timer remains.
                        if (cancelThread != null && cancelThread.isAlive()) {
                            notificationManager.cancel(tag, id);
                            cancelThread.interrupt();
                        }
                        // cancels the tagged notification after a short delay
                        cancelThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The wait runs on its own thread so that push handling is not
                                    // blocked; an interruption leaves the notification in place.
                                    Thread.sleep(3 * 1000);
                                    notificationManager.cancel(tag, id);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        cancelThread.start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showChatNotification(Context context, int id, PushAlarmInfo info, PendingIntent pendingIntent) {
        // Only the increment depends on chatPending; the following lines run on every call. A new
        // index gives a fresh channel id, and since Android fixes a channel's alert settings once
        // it is created, only a fresh id picks up changed preferences.
        if (chatPending)
                chatIndex++;

            Logger.log("ffffffa>" + chatIndex);
            chatPending = false;


            String channelId = "chat" + chatIndex;
            createChannelAndNotify(context, id, channelId, "General Updates", NotificationManager.IMPORTANCE_MAX, info, pendingIntent);
            // Appended after the notification is posted, so the channel created in this call is
            // not yet in the list that cleanOldChannels checked.
            channelIds.add(channelId);
    }

    private void createChannelAndNotify(Context context, int id, String channelId, String channelName, int iMax, PushAlarmInfo info, PendingIntent pending) {
        // Old channels are pruned before the new one is created.
        cleanOldChannels(channelIds);
        String title = "";

        NotificationChannel channel = new NotificationChannel(channelId, channelName, iMax);
        // notification alert action
        int alertAction = UserPrefs.getInt("notification_alert_action", -1);
        // Same bitmask as the pre-O path: bit 2 gives a one-second vibration, bit 1 keeps the
        // default sound, bit 4 gives green lights; the default -1 turns on all three.
        if ((alertAction & 2) != 0) {
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 1000});
        } else {
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
        }

        // Without the sound bit the channel is silent; with it the channel keeps the system
        // default sound.
        if ((alertAction & 1) == 0) {
            channel.setSound(null, null);
        }

        if ((alertAction & 4) != 0) {
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
        } else {
            channel.enableLights(false);
            channel.setLightColor(0);
        }

        // For motion alarms the title is the detected object, with "Normal" or an empty value
        // shown as "Motion"; for example, "Vehicle" gives the title "Vehicle " plus the notify
        // title, and the car icon.
        if (info.alarm_type == 0) {

            if (!TextUtils.isEmpty(info.moving_object)){
                title = info.moving_object;
                if(info.moving_object.equals("Normal")) {
                    title = "Motion";
                }
            }else {
                title = "Motion";
            }

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_remote_notice);
            remoteViews.setTextViewText(R.id.tv_title, title + " " + info.getNotifyTitle());
            remoteViews.setTextViewText(R.id.tv_content, title + " " + info.getNotifyDescribe());
            // In night mode, title and content are set to white so they stay readable on a dark
            // background.
            if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                Logger.log(" dark mode: yes");
                remoteViews.setTextColor(R.id.tv_title, context.getResources().getColor(R.color.white));
                remoteViews.setTextColor(R.id.tv_content, context.getResources().getColor(R.color.white));
            }

            if(!TextUtils.isEmpty(title)) {
                if(title.equals("People")) {
                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_people_detected);
                } else if(title.equals("Vehicle")) {
                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_car_detected);
                } else if(title.equals("Animal")) {
                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_pets_detected);
                } else {
                    remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_alert_detected);
                }
            } else {
                remoteViews.setImageViewResource(R.id.iv_ai_type, R.drawable.icon_alert_detected);
            }

            Logger.log("GOGO","info: "+info.toString());
            Intent live_intent = new Intent(context, InformationActivity.class);
            // The live button gets a copy of the alarm typed 33, plus the alarm id; request code
            // id with FLAG_CANCEL_CURRENT gives each notification's button its own extras.
            PushAlarmInfo pushAlarmInfo = (PushAlarmInfo)info.copy();
            pushAlarmInfo.alarm_type = 33;
            Logger.log("GOGO","pushAlarmInfo: "+pushAlarmInfo.toString());
            live_intent.putExtra("alarm_info", pushAlarmInfo);
            live_intent.putExtra("alarm_id",id);
            live_intent.addCategory("android.intent.category.DEFAULT");
            live_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent live_resultPendingIntent = PendingIntent.getActivity(context, id, live_intent, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.bt_live, live_resultPendingIntent);
            Logger.log("GOGO","pushAlarmInfo  id: "+id);

            // The close broadcast carries the original alarm, and request code id with
            // FLAG_CANCEL_CURRENT gives each notification its own close intent.
            Intent close_intent = new Intent(BrandConfig.notificationClickAction);
            close_intent.putExtra("alarm_info", info);
            live_intent.putExtra("alarm_id",id);
            PendingIntent close_PendingIntent = PendingIntent.getBroadcast(context, id, close_intent, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.iv_close, close_PendingIntent);

        }

        // The channel must exist before notify; if the id already exists, this call leaves its
        // alert settings unchanged.
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setContentTitle(title + " " + info.getNotifyTitle())
                .setContentText(title + " " + info.getNotifyDescribe())
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_statusbar)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo))
                .setAutoCancel(true)
                .setContentIntent(pending);

        // Only motion alarms attach the expanded layout built above.
        if (info.alarm_type == 0) {
            if (remoteViews != null) {
                builder.setCustomBigContentView(remoteViews);
            }
        }

        // Type 37 with an image shows the bitmap from ImageLoader2 in a big-picture style, loaded
        // before the notification is posted.
        if(info.alarm_type == 37 && !TextUtils.isEmpty(info.image_url)){
            Logger.log(" notification with pic");
            Bitmap bitmap = ImageLoader2.loadBitmap(info.image_url);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

        }

        Notification notification = builder.build();
        notificationManager.notify(id, notification);
        // When there is an image URL and a layout is held, Picasso loads the picture into rm_iv on
        // the main thread and re-posts the notification under the same id.
        if (!TextUtils.isEmpty(info.image_url) && remoteViews != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(context).load(info.image_url).into(remoteViews, R.id.rm_iv, id, notification);
                }
            });
        }

    }

    private void cleanOldChannels(List<String> channelIds) {
        // Pruning starts only once the app has five or more channels. A channel is deleted when
        // its id differs from at least one recorded id and countActiveNotifications returns zero,
        // so channels still showing notifications survive.
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        if (!TextUtil.isListEmpty(channels)) {
            if (channels.size() >= 5) {
                for (NotificationChannel channel : channels) {
                    for (String channelId : channelIds) {
                        if (channel.getId() != null && !channel.getId().equals(channelId)) {
                            if (countActiveNotifications(channel.getId()) == 0) {
                                notificationManager.deleteNotificationChannel(channel.getId());
                            }
                        }
                    }
                }
            }
        }
    }

    private int countActiveNotifications(String channelId) {
        int count = 0;
        // Returns -1 when the manager is missing or the id is empty, which the caller's zero check
        // treats as still in use.
        if (notificationManager != null && !TextUtils.isEmpty(channelId)) {
            // getActiveNotifications lists this app's posted notifications, and each is matched by
            // channel id.
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notif : notifications) {
                Notification notification = notif.getNotification();
                if (notification != null) {
                    if (channelId.equals(notification.getChannelId())) {
                        count++;
                    }
                }
            }
        } else {
            count = -1;
        }
        return count;
    }

    public void cancelAllNotifications(Context context) {
        try {
            if(notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Clears every notification this app has posted, call notifications included; failures
            // are only printed.
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isKeyguardLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the lock screen shows or input is
        // restricted.
        return myKM.inKeyguardRestrictedInputMode();
    }
}

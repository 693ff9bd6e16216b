/*
 * A long-lived job service that keeps this app connected to its server engine and turns server
 * events into notifications, broadcasts, event-bus posts and preference flags. onCreate makes a
 * notification channel on O and later, registers one receiver for token-invalid and connectivity
 * broadcasts, and initialises the reconnector listener. When the network comes up with a valid
 * session, loadServerEngine attaches an observer, and each event goes through onServerEvent.
 * onDestroy undoes this setup and schedules job 11 for this same class, so a new instance repeats
 * the cycle.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.service.PushNotifier;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CydeDexJobService extends JobService {
    private String tag = "CydeDexJobService";
    private final int jobId;

    public CydeDexJobService() {
        this.jobId = 2;
    }

    /**
     * Taken from CydeDexJobServiceReconnector.getInstance in onCreate. It sees every broadcast and
     * server event before this class handles them, and is released in onDestroy.
     */
    private ServiceListener listener;
    /**
     * Created at most once per instance, so later calls to createChannel return without touching
     * the NotificationManager.
     */
    private NotificationChannel channel;

    /**
     * Both are kept so that the previous observer can be detached from the engine it was added to,
     * in loadServerEngine and in onDestroy.
     */
    private GlobalObserver.OnServerObserver serverObserver;
    private ServerEngine serverEngine;

    /**
     * Static; set while an instance holds the receiver and cleared when that instance is
     * destroyed, so the instance its rescheduled job creates registers again.
     */
    private static boolean receiverRegistered = false;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receiver callbacks run on the main thread after onCreate has returned, so listener
            // is already set here. The listener sees every registered action, including the
            // token-invalid one that this method then ignores.
            listener.onBroadcast(context, intent);
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            // 网络被切换
            if (TextUtil.isNetworkAvailable(context)) {
                Logger.debug(tag, "-----CONNECTIVITY_CHANGE-----");
                // With the network up, a valid session reconnects the engine, and an invalid
                // session asks the reconnector to schedule a login with 200L.
                if (AccountManager2.isSessionValid()) {
                    Logger.debug(tag, "-----loadServerEngine-----");
                    loadServerEngine();
                } else {
                    CydeDexJobServiceReconnector.getInstance(CydeDexJobService.this).scheduleRandomLogin(200L);
                }
            } else {
                Logger.debug(tag, "-----disConnectServer-----");
                // 网络断开后，手动断开连接
                ServerEngine engine = ServerEngine.getInstance();
                // ServerEngine.getInstance can be null when no engine was acquired, so disconnect
                // is called only on an existing one.
                if (engine != null) {
                    engine.disconnect();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        Logger.debug(tag, "---onCreate-----");
        // NotificationChannel exists only from O onward. The same call is repeated in
        // onServerEvent and is a no-op after the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel("11", "22", NotificationManager.IMPORTANCE_HIGH);
        }
        // The receiver is registered before listener is assigned. Delivery happens only after
        // onCreate returns, so the order is safe as long as both stay in onCreate.
        registerConnectivityReceiver();
        listener = CydeDexJobServiceReconnector.getInstance(this);
        listener.init();
    }

    private void registerConnectivityReceiver() {
        Logger.trace();
        // The static flag blocks a second registration while another instance still holds the
        // receiver.
        if (receiverRegistered) return;
        Logger.trace();
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BrandConfig.tokenInvalidAction);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only senders holding BrandConfig.broadcastPermission can reach this receiver. The null
        // handler means callbacks run on the main thread.
        registerReceiver(connectivityReceiver, filter, BrandConfig.broadcastPermission, null);

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String channelID, String channelName, int channelImportance) {
        if (channel == null) {
            channel = new NotificationChannel(channelID, channelName, channelImportance);
            channel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.debug(tag, "---onStartJob-----");
        // Returning true keeps the job, and so this service, running until the system stops it.
        // Nothing here calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.debug(tag, "---onStopJob-----");
        // No retry is requested. The restart comes from onDestroy scheduling job 11 instead.
        return false;
    }

    @Override
    public void onDestroy() {
        Logger.debug(tag, "---onDestroy-----");
        // On destroy the receiver is unregistered, the server observer is removed, the listener is
        // released and job 11 is queued to run 1 to 2 s later on any network, so the service comes
        // back after being stopped.
        unregisterReceiver(connectivityReceiver);
        receiverRegistered = false;
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
        }
        listener.release();

        JobInfo jobInfo = buildJobInfo();
        scheduleJob(jobInfo);
    }

    public void scheduleJob(JobInfo jobInfo) {
        Logger.debug(tag, "schedule new jobservice!");
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling ID 11 before scheduling leaves a single pending restart job, even if
        // onDestroy runs more than once.
        scheduler.cancel(11);
        scheduler.schedule(jobInfo);
    }

    public JobInfo buildJobInfo() {
        JobInfo.Builder builder = new JobInfo.Builder(11, new ComponentName(this,
                CydeDexJobService.class));
        builder.setMinimumLatency(1000);
        builder.setOverrideDeadline(2000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(false);
        return builder.build();
    }


    /**
     * Detaching the old observer first means repeated network-up events don't stack observers, so
     * each event reaches onServerEvent once. The engine is acquired again with the current login
     * info on every call.
     */
    protected void loadServerEngine() {
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
        }
        serverObserver = new GlobalObserver.OnServerObserver() {
            @Override
            public void onEvent(ZEventCode evt, String header) {
                onServerEvent(evt, header);
            }
        };
        serverEngine = ServerEngine.acquire(AccountManager2.getOrLoadLoginInfo());
        serverEngine.addObserver(serverObserver);
    }

    /**
     * The listener sees every event first, then the switch maps known codes to app actions.
     * Unlisted codes do nothing more.
     */
    private void onServerEvent(ZEventCode evt, String header) {
        Logger.info("code = " + evt + " -- content = " + header);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel("11", "22", NotificationManager.IMPORTANCE_HIGH);
        }

        listener.onEvent(evt, header);

        switch (evt) {
            case Z_RECV_PUSH_ALARM:
            case Z_RECV_PUSH_ALARM_BACK:
                // Alarms are shown only with a token ID and while the FCM flag is false. After a
                // successful FCM binding the flag is true, these server alarms are skipped, and
                // FCMMessagingService shows them instead.
                if (AccountManager2.getTokenId() != null
                        && !UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false))
                    PushNotifier.getInstance().showAlarm(this, PushAlarmInfo.createFromString(header));
                break;
            case Z_RECV_FORCE_OFFLINE:
                // Force-offline is only announced by broadcast; the engine itself is not touched
                // here.
                sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                break;
            case Z_RECV_SHARE_OPERATE:
                PermissionEventBus.post(new EventMessage(212));
                break;
            case Z_RECV_FRIEND_ADD:
                // The flag is set before the broadcast and the bus post go out, so any receiver
                // that reads it sees true.
                UserPrefs.putBoolean("has_new_friend", true);
                sendBroadcast(new Intent(BrandConfig.friendsListChangedAction));
                PermissionEventBus.post(new EventMessage(309, true));
                break;
            case Z_CHAT_NEW_MSG:
                UserPrefs.putBoolean("has_unread_message", true);
                sendBroadcast(new Intent(BrandConfig.chatNewMsgAction));
                PermissionEventBus.post(new EventMessage(214));
                break;
            case Z_REFRESH_DEVLIST:
                PermissionEventBus.post(new EventMessage(308));
                break;
            case Z_MODE_CHANGE:
                //修改全局变量的防区状态
                handleSceneMode(header);
                break;
            case Z_RECV_COMMON_MSG:
                // There is no break, but control falls into default, which only breaks, so the
                // result is the same.
                handleCommonMessage(header);
            default:
                break;
        }
    }

    /**
     * Stores the mode only when "mode" is present. If it is absent the stored mode is left
     * unchanged, and malformed JSON is printed and ignored.
     */
    private void handleSceneMode(String header){
        try {
            JSONObject object = new JSONObject(header);
            if (object.has("mode")) {
                int mode = object.getInt("mode");
                UserPrefs.putInt("key_current_scene_mode", mode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an int msg_type and a content string that is itself JSON. For example
     * {"msg_type":3,"content":"{\"a\":1}"} posts 314 with {"a":1}. Content is parsed even for type
     * 4, which sends none. Types outside 3 to 6 post nothing, and any JSON error stops the method
     * before a post.
     */
    private void handleCommonMessage(String header){
        try {
            JSONObject object = new JSONObject(header);
            int msgType = object.getInt("msg_type");
            JSONObject content = new JSONObject(object.getString("content"));
            switch (msgType) {
                case 3:
                    PermissionEventBus.post(new EventMessage(314,content));
                    break;
                case 4:
                    PermissionEventBus.post(new EventMessage(315));
                    break;
                case 5:
                    PermissionEventBus.post(new EventMessage(330,content));
                    break;
                case 6:
                    PermissionEventBus.post(new EventMessage(326,content));
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls arrive in this order: init from onCreate, then onBroadcast and onEvent as they occur,
     * then release from onDestroy.
     */
    public interface ServiceListener {
        void init();

        void release();

        void onEvent(ZEventCode evt, String header);

        void onBroadcast(Context context, Intent intent);
    }


}

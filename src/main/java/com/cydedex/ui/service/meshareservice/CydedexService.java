/*
 * Keeps the ServerEngine push channel connected and turns its events into notifications,
 * preference flags, broadcasts and PermissionEventBus messages. A connectivity receiver and
 * onStartCommand start the engine when the session is valid, and otherwise hand off to
 * CydedexServiceReconnector. That reconnector, the ServiceDelegate, also sees every broadcast and
 * server event. InnerCydedexService runs a watchdog thread that binds to this service when it is
 * not running and run_after_exit is set. The bound connection then starts the engine through
 * LocalBinder.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.service.PushNotifier;
import com.cydedex.ui.service.remote.CoreService;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cydedex Service
 */
public class CydedexService extends Service {
    /**
     * Returns the service object itself, so a client in the same process can call it directly; the
     * cast in CydedexServiceConnection depends on that.
     */
    public class LocalBinder extends Binder {
        public CydedexService getService() {
            return CydedexService.this;
        }
    }
    /**
     * Assigned in onCreate and used by the receiver, onServerEvent and onDestroy, so it must be
     * set before any of them run.
     */
    private ServiceDelegate delegate;


    public interface ServiceDelegate {
        void init();

        void onServerEvent(ZEventCode code, String arg);

        void onReceive(Context context, Intent intent);

        void destroy();

    }

    /**
     * push消息通道
     */
    private ServerEngine serverEngine;
    /**
     * Rebuilt on every startServerEngine call and removed from the engine before it is replaced or
     * stopped.
     */
    private GlobalObserver.OnServerObserver serverObserver;
    private NotificationManager notificationManager;
    private NotificationChannel notificationChannel;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The delegate sees every broadcast first, including the token-invalid action that
            // this receiver otherwise ignores.
            delegate.onReceive(context, intent);
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (TextUtil.isNetworkAvailable(CydedexService.this)) {
                    if (AccountManager2.isSessionValid()) {
                        startServerEngine();
                    } else {
                        CydedexServiceReconnector.getInstance(CydedexService.this).scheduleRandomLogin(200);
                    }
                } else {
                    ServerEngine engine = ServerEngine.getInstance();
                    if (engine != null) {
                        engine.disconnect();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        Logger.trace();
        super.onCreate();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 18 the service is put in the foreground with an empty Notification under
            // id 10000.
            startForeground(10000, new Notification());
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BrandConfig.tokenInvalidAction);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only broadcasts from senders holding BrandConfig.broadcastPermission are delivered to
        // this receiver.
        registerReceiver(networkReceiver, intentFilter, BrandConfig.broadcastPermission, null);
        // EventBus requires at least one @Subscribe method on the registered object;
        // handleEventBus provides it.
        EventBus.getDefault().register(this);

        delegate = CydedexServiceReconnector.getInstance(this);
        delegate.init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 重新建立与服务器的连接
        if (AccountManager2.isSessionValid() && intent != null) {
            startServerEngine();
        } else if (!AccountManager2.isLoggedIn()) {
            CydedexServiceReconnector.getInstance(this).checkLoginState();
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The engine is stopped and the receiver and EventBus are unregistered before the delegate
        // is destroyed, so no late event reaches a destroyed delegate.
        stopServerEngine();
        unregisterReceiver(networkReceiver);

        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        EventBus.getDefault().unregister(this);
        delegate.destroy();
        super.onDestroy();
    }

    protected void startServerEngine() {
        // Detaches the previous observer so the engine does not call this service through two
        // observers.
        if (serverEngine != null && serverObserver != null) {
            serverEngine.removeObserver(serverObserver);
        }
        serverObserver = new GlobalObserver.OnServerObserver() {

            @Override
            public void onEvent(ZEventCode code, String arg1) {
                onServerEvent(code, arg1);
            }
        };
        LoginInfo loginInfo = AccountManager2.getOrLoadLoginInfo();
        serverEngine = ServerEngine.acquire(loginInfo);
        serverEngine.addObserver(serverObserver);
    }

    private void stopServerEngine() {
        if (serverEngine != null) {
            serverEngine.removeObserver(serverObserver);
            ServerEngine.release();
            serverObserver = null;
            serverEngine = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String id, String channelName, int importance) {
        // The channel is created once per service instance; later calls keep the existing one.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(id, channelName, importance);
            notificationChannel.setShowBadge(true);    //桌面长按显示未读消息数
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }
    }



    private void onServerEvent(ZEventCode code, String arg) {
        Logger.debug("code = " + code + " -- content = " + arg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the channel must exist before any alarm notification can be
            // shown.
            createNotificationChannel("11", "22", NotificationManager.IMPORTANCE_HIGH);
        }
        // The delegate gets every event before the local handling below.
        delegate.onServerEvent(code, arg);
        switch (code) {
            case Z_RECV_PUSH_ALARM:
            case Z_RECV_PUSH_ALARM_BACK: {

                // Alarms are shown only with a token id present and the ignore-push preference
                // off.
                if (AccountManager2.getTokenId() != null) {
                    // 没有登录时，不处理消息
                    if (!UserPrefs.getBoolean("key_is_ignore_evdavel_push_msg", false)) // 免打招扰
                    {
                        Logger.debug("----Z_RECV_PUSH_ALARM_BACK---- ");
                        PushAlarmInfo pushInfo = PushAlarmInfo.createFromString(arg);
                        PushNotifier.getInstance().showAlarm(this, pushInfo);
                    }
                }
                break;
            }
            case Z_RECV_FORCE_OFFLINE:
                sendBroadcast(new Intent(BrandConfig.tokenForceOfflineAction));
                break;
            case Z_RECV_SHARE_OPERATE:
            {
                EventMessage msg = new EventMessage(212);
                PermissionEventBus.post(msg);
                break;
            }

            case Z_RECV_FRIEND_ADD:// 添加好友成功
                UserPrefs.putBoolean("has_new_friend", true);
                sendBroadcast(new Intent(BrandConfig.friendsListChangedAction));
                // Sets the new-friend flag and notifies listeners both by broadcast and through
                // PermissionEventBus.
                EventMessage msg = new EventMessage(309, true);
                PermissionEventBus.post(msg);
                break;
            case Z_CHAT_NEW_MSG:// 判断是否有未读消息
                UserPrefs.putBoolean("has_unread_message", true);
                sendBroadcast(new Intent(BrandConfig.chatNewMsgAction));
                PermissionEventBus.post(new EventMessage(214));
                break;
            case Z_REFRESH_DEVLIST:
                PermissionEventBus.post(new EventMessage(308));
                break;
            case Z_MODE_CHANGE:{
                handleModeChange(arg);
            }
                break;
            case Z_RECV_COMMON_MSG:{
                handleCommonMessage(arg);
            }
                break;
            default:
                break;

        }
    }

    private void handleModeChange(String arg){
        JSONObject object = null;
        try {
            object = new JSONObject(arg);
            // The mode key is optional; text that is not JSON, or a mode that is not an int, is
            // caught and logged and leaves the stored mode unchanged.
            if(object.has("mode")){
                UserPrefs.putInt("key_current_scene_mode",
                        object.getInt("mode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleCommonMessage(String arg){
        JSONObject object = null;
        try {
            object = new JSONObject(arg);
            // Both msg_type and content are required, and content is itself a JSON string parsed
            // into an object; {"msg_type":4,"content":"{}"} posts 315 with no payload.
            int msgType = object.getInt("msg_type");
            JSONObject jsonObject = new JSONObject(
                    object.getString("content"));
            // Types other than 3 to 6 are ignored; a missing key throws before the switch, so
            // nothing is posted.
            switch (msgType){
                case 3:
                    PermissionEventBus.post(new EventMessage(314,jsonObject));
                    break;
                case 4:
                    PermissionEventBus.post(new EventMessage(315));
                    break;
                case 5:
                    PermissionEventBus.post(new EventMessage(330,jsonObject));
                    break;
                case 6:
                    PermissionEventBus.post(new EventMessage(326,jsonObject));
                    break;
                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBus(EventMessage message) {
        if(message == null){
            return;
        }
        int what = message.what;
    }


    /**
     * Started from InnerCydedexService. It stops itself right after onCreate, using the same
     * notification id 10000 as the outer services.
     */
    public static class InnerService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Below API 25 the service briefly enters the foreground with id 10000 before stopping
            // itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                Notification notification = new Notification();
                this.startForeground(10000, notification);
            }
            this.stopSelf();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            ResourceHelper.startForegroundCompat(this);
            // Not sticky, so the system does not restart this service after it is killed.
            return Service.START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }
    public static class InnerCydedexService extends Service {

        /**
         * Set when the watchdog binds and cleared when it unbinds; both happen on the watchdog
         * thread.
         */
        private CydedexServiceConnection serviceConnection;
        private CydedexService service;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            ResourceHelper.startForegroundCompat(this);
            // 强制使用service异常自动重启的方案
            return Service.START_STICKY;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            ResourceHelper.startForegroundCompat(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(10000, new Notification());
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    Notification notification = new Notification();
                    this.startForeground(10000, notification);
                }
                // From API 18 on, InnerService is also started alongside this service.
                ResourceHelper.startServiceCompat(this,new Intent(this,InnerService.class));
            }

            // Runs for the life of the process. It waits 10 s, connects to the local port, then
            // writes a line and checks CydedexService every 30 s.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(10 * 1000);
                            // A refused or failed connection throws into the catch below, which
                            // restarts CoreService.
                            Socket socket = new Socket("127.0.0.1", 38459);
                            socket.setTrafficClass(123);

                            OutputStream outputStream = socket.getOutputStream();
                            PrintWriter pWriter = new PrintWriter(outputStream);

                            while (true) {
                                pWriter.println("keep alive CydedexService$InnerCydedexService");
                                pWriter.flush();

                                ActivityManager activityManager = (ActivityManager) InnerCydedexService.this.getSystemService(ACTIVITY_SERVICE);
                                // Since API 26 this lists only this app's own services, which is
                                // enough to find CydedexService.
                                List<RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
                                boolean check = false;
                                // Matches by fully qualified class name, so only a running
                                // CydedexService sets check.
                                for (RunningServiceInfo serviceInfo : serviceList) {
                                    if (serviceInfo.service.getClassName().equals(CydedexService.class.getName())) {
                                        check = true;
                                        break;
                                    }
                                }

                                // If CydedexService is not running, the "run_after_exit"
                                // preference decides: false drops any binding, true binds with
                                // BIND_AUTO_CREATE so the service is recreated.
                                if (!check) {
                                    if (!GlobalPrefs.getBoolean("run_after_exit", false)) {
                                        if (serviceConnection != null) {
                                            unbindService(serviceConnection);
                                            serviceConnection = null;
                                        }
                                    } else {
                                        serviceConnection = new CydedexServiceConnection();
                                        Intent intent = new Intent(InnerCydedexService.this, CydedexService.class);
                                        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                                    }
                                }
                                Thread.sleep(30 * 1000);
                            }
                        } catch (Exception e1) {
                            Intent intent = new Intent(InnerCydedexService.this, CoreService.class);
                            stopService(intent);
                            ResourceHelper.startServiceCompat(InnerCydedexService.this,intent);
                            e1.printStackTrace();
                            try {
                                Thread.sleep(30 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();

        }

        /**
         * On connection it stores the bound service and starts its engine; a binder that is not a
         * LocalBinder throws a ClassCastException, which is caught and printed.
         */
        public class CydedexServiceConnection implements ServiceConnection {

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }

            @Override
            public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                try {
                    LocalBinder iBinder = (LocalBinder) arg1;
                    if (iBinder != null) {
                        service = iBinder.getService();
                        service.startServerEngine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

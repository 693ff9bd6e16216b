/*
 * Application class whose onCreate, only in the main process, records the process-wide instance
 * and then sets up cache directories, crash reporting, image loading, the server engines, Stetho,
 * a notification channel, a permission-guarded broadcast receiver and a keep-alive job. The static
 * instance set there backs currentContext, getInstance and the version, certificate and meta-data
 * helpers, so they need onCreate to have run in the main process first. The other static helpers
 * report language, version, Play services availability and whether the app is in the foreground.
 */
package com.cydedex;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.DraweeConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.helper.config.PinelineConfig;
import com.facebook.stetho.Stetho;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.draralia.ClientCore;
import cn.sharesdk.framework.ShareSDK;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.JsonUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.service.CydedexBroadcastReceiver;
import com.cydedex.ui.service.fcm.FcmKeepAliveService;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class CydedexApp extends MultiDexApplication
{
    /**
     * Set in initApp or lazily by getAppContext. In other processes instance is never set, so
     * getAppContext returns null there.
     */
    private static Context appContext;
    /**
     * Set only in the main process by initApp; currentContext, getInstance and the version,
     * certificate and meta-data helpers read it.
     */
    private static CydedexApp instance;
    private boolean debugMode = false;
    private boolean initialized = false;
    private boolean appVisible = false;
    private boolean callIncoming = false;
    /**
     * Cache for loadCertificates; it stays null after a failed load, so the next call tries again.
     */
    private static Collection certificates = null;
    /**
     * Shared customisation data; it is filled from the customise raw resource only in the
     * customised build.
     */
    public static CustomItem customItem = new CustomItem();
    private CydedexBroadcastReceiver networkReceiver = null;
    /**
     * Non-null once the alert channel exists, which keeps createNotificationChannel to one channel
     * per application object.
     */
    private NotificationChannel notificationChannel;


    @Override
    public void onCreate() {
        super.onCreate();
        initApp();
    }

    /**
     * Channel id "11" with high importance; it is only created on API 26 and later, where
     * notification channels exist.
     */
    private void createMotionAlertChannel() {
        createNotificationChannel(
                "11",
                "Motion Alerts",
                NotificationManager.IMPORTANCE_HIGH);
    }

    @TargetApi(26)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        if(notificationChannel == null){
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel = channel;
            channel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initApp(){
        // Finds this process's name by matching its pid in the running-process list; a null result
        // (no match) skips all the setup below.
        String appName = getProcessName(this, android.os.Process.myPid());
        String packName = this.getPackageName();

        Logger.log("appName:" + appName + ",  packName:" + packName);

        // Only initialize in the main process, whose name equals the package name
        if (!TextUtils.isEmpty(appName) && appName.equalsIgnoreCase(packName)) {
            appContext = currentContext();
            // BrandConfig's class initialization reads meta-data through currentContext(), which
            // returns this field, so it must be set before BrandConfig is first used, as in
            // loadCustomConfig and registerNetworkReceiver below.
            instance = this;
            // Runs before initCrashAndFresco, which asks FileCacheHelper for the crash directory
            // path.
            FileCacheHelper.initDirs(this);
            initCrashAndFresco();
            CrashHandler.initUncaughtExceptionHandler(this);
            // Engine creation starts on a background thread, so the remaining steps do not wait
            // for it.
            initEngines();
            loadCustomConfig();
            Stetho.initializeWithDefaults(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createMotionAlertChannel();
            }
            registerNetworkReceiver();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // JobScheduler exists only from API 21, hence the guard.
                scheduleFcmJob();
            }
        }
    }

    @TargetApi(21)
    private void scheduleFcmJob(){
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Clears any pending job with id 10 before a new one with the same id is built.
        jobScheduler.cancel(10);

        JobInfo.Builder builder = new JobInfo.Builder(10,
                new ComponentName(this, FcmKeepAliveService.class));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24 the job repeats every 5*60*1000 = 300000 ms, which is five minutes;
            // from API 24 it runs once, 1 to 2 seconds after scheduling.
            builder.setPeriodic(5*60*1000);
        } else {
            builder.setMinimumLatency(1000);
            builder.setOverrideDeadline(2000);
        }

        // schedule returns 1 on success and 0 on failure, so a positive result means the job was
        // accepted.
        if (jobScheduler != null && jobScheduler.schedule(builder.build()) > 0) {
            Logger.log("corvelAPP","---startFcmJobService--success-");
        } else {
            Logger.log("corvelAPP","---startFcmJobService-- fail-");
        }
    }

    private void registerNetworkReceiver() {
        // The null check means repeated calls never register a second receiver on the same
        // application object.
        if (networkReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000000);
            filter.addAction("android.net.wifi.RSSI_CHANGED");
            filter.addAction("android.intent.action.BOOT_COMPLETED");
            filter.addAction("android.intent.action.USER_PRESENT");
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            filter.addAction("android.intent.action.MEDIA_MOUNTED");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // Of BrandConfig's actions only five are added: login, logout, invalid password, token
            // invalid and the old-platform login.
            filter.addAction(BrandConfig.loginSuccessAction);
            filter.addAction(BrandConfig.logoutSuccessAction);
            filter.addAction(BrandConfig.invalidPasswordAction);
            filter.addAction(BrandConfig.tokenInvalidAction);
            filter.addAction(BrandConfig.oldLoginSuccessAction);
            networkReceiver = new CydedexBroadcastReceiver();
            // Only senders holding the permission reach it: the app itself and the system.
            registerReceiver(networkReceiver, filter, BrandConfig.broadcastPermission, null);
        }
    }

    public static Context getAppContext(){
        // Falls back to the instance when initApp stored no context; it returns null if the
        // instance is also unset.
        if(appContext == null) {
            appContext = currentContext();
        }
        return appContext;
    }

    private void initCrashAndFresco(){
        Logger.setup(false, "lumora");
        // An empty path skips native crash setup; otherwise the path is passed without its last
        // character, so a path ending in '/' loses that separator.
        String dirPath = FileCacheHelper.getDirPath("/lumora/crash/");
        if(!TextUtils.isEmpty(dirPath)){
            ClientCore.InitBreakpad(dirPath.substring(0, dirPath.length() - 1));
        }
        // GlobalPrefs gets its context before its first write just below, which records whether
        // the network was available at startup.
        GlobalPrefs.setContext(this);
        GlobalPrefs.putBoolean("key_network_available", TextUtil.isNetworkAvailable(this));
        // Set up Fresco
        DraweeConfig config = DraweeConfig.newBuilder()
                .build();

        Fresco.initialize(this, PinelineConfig.getInstance(this, false).build(), config);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    /**
     * Get CydedexApp instance
     * @return CydedexApp
     */
    public static synchronized CydedexApp getInstance() { return instance; }

    /**
     * Returns the application context
     *
     * @return application context
     */
    public static synchronized Context currentContext() { return instance; }

    public void setAppVisible(boolean visible) { appVisible = visible; }

    public void markCallIncoming() { callIncoming = true; }

    public static void initialize() {}

    /**
     * The sign-in SDK needs the application context before any platform is looked up.
     */
    public static void initShareSdk() {
        ShareSDK.initSDK(getAppContext());
    }

    /**
     * Initialize the server engines
     */
    private void initEngines()
    {
        // onCreate does not wait for this thread. ServerEngine is acquired before the old-platform
        // engine is created, and both get a null argument.
        new Thread() {
            public void run() {
                ServerEngine.acquire(null);
                OldPlatformServerEngine.createInstance(null);
            }
        }.start();
    }

    /**
     * load server certificate file
     * @return server certificate file collection
     */
    public static Collection loadCertificates() {
        // On the first call it reads the X.509 certificates from the corvel.cer asset and caches
        // them, which needs instance to be set. A certificate or I/O error leaves the cache null,
        // so null is returned and the next call retries.
        if (certificates == null) {
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                InputStream is = instance.getAssets().open("corvel.cer");
                certificates = factory.generateCertificates(is);
                is.close();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return certificates;
    }

    /**
     * Get current configuration language code
     * @return language code
     */
    public static String getLanguageCode() {
        // Every language except Chinese, and any failed lookup, maps to "en": a default locale
        // language of "zh" gives "zh", and "fr" gives "en".
        String language = "en";
        try {
            language = Locale.getDefault().getLanguage();
            Logger.log("casey" , "language:" + language);
            if (language.equalsIgnoreCase("zh")) {
                language = "zh";
            } else {
                language = "en";
            }

        } catch (Exception e) {
            language = "en";
            e.printStackTrace();
        }
        return language;
    }

    /**
     * Get application version number
     * @return version number
     */
    public static int getVersionCode() {
        // A negative version code, or any exception during the lookup (including an unset
        // instance), gives 0.
        int vscode = 0;
        try {
            Context context = CydedexApp.getInstance();
            vscode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (vscode < 0)
                vscode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            vscode = 0;
        }

        return vscode;
    }

    public static String getVersionName() {
        // Starts empty and stays empty when the version name is null or empty or the lookup
        // throws.
        String version = "";
        try {
            Context context = CydedexApp.getInstance();
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (version == null || version.length() <= 0) {
                version = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // during startup on devices older than Lollipop.
        MultiDex.install(this);
    }

    public boolean isFcmSupported() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Play services must report SUCCESS and the build must not be the customised one;
        // isCustomised is false here, so apart from the log line the result matches
        // isGooglePlayAvailable.
        if(result == ConnectionResult.SUCCESS && !BrandConfig.isCustomised()) {
            Logger.log("is support FCM: true");
            return true;
        }else {
            Logger.log("is support FCM: false");
            return false;
        }
    }

    public boolean isGooglePlayAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        return result == ConnectionResult.SUCCESS;
    }

    private String getProcessName(Context cxt, int pid) {
        // Returns null for a null context, or when no running process has the given pid.
        if (cxt == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            try {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean isAppInForeground() {
        Context context = getAppContext();
        boolean isApp = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        /*
        * Judge the version. API higher than 5.0 (21) uses the new method to judge whether it is running in the foreground.
        * */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // This branch is for API 22 and later: the app counts as foreground when any process
            // of foreground importance lists this package. API 21 takes the task branch below
            // because the test is strictly greater.
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] activeProcess = appProcess.pkgList;
                    for (String process : activeProcess) {
                        if (process.equals(context.getPackageName())) {
                            isApp = true;
                            break;
                        }
                    }
                }
            }
        } else {
            // Older branch: the app is foreground when the top activity of the most recent task
            // belongs to this package.
            List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(1);
            ComponentName componentInfo = taskInfoList.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isApp = true;
            }
        }
        return isApp;
    }

    /**
     * Read a string value from the application's meta-data
     * @param key meta-data key
     * @return String
     */
    public static String getMetaDataString(String key) {
        // Returns null when the package lookup fails. Before returning, the values "holvet" and
        // "tarsin" are both rewritten to "corvel" for any key.
        String info = null;
        try {
            Context context = currentContext();
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(currentContext().getPackageName(), PackageManager.GET_META_DATA);
            info = appInfo.metaData.getString(key);
            Logger.log("key = " + key + " -- info = " + info);
            if("holvet".equals(info)) {
                info = "corvel";
            }else if("tarsin".equals(info)) {
                info = "corvel";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }

    /**
     * Read a boolean value from the application's meta-data
     * @param key meta-data key
     * @param defaultInfo value returned when the key is missing
     * @return boolean
     */
    public static boolean getMetaDataBoolean(String key, boolean defaultInfo) {
        // Starts at the caller's default, which is also returned when the key is absent or the
        // package lookup fails.
        boolean info = defaultInfo;
        try {
            Context context = currentContext();
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(currentContext().getPackageName(), PackageManager.GET_META_DATA);
            info = appInfo.metaData.getBoolean(key, defaultInfo);
            Logger.log("key = " + key + " -- info = " + info);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return info;
    }

    /***
     * load custom config info
     */
    private void loadCustomConfig() {
        // Only the customised build reads R.raw.customise into customItem; otherwise customItem
        // keeps what its constructor gave it.
        if(BrandConfig.isCustomised()) {
            customItem.fromJsonObj(JsonUtils.loadJsonResource(this, R.raw.customise));
            Logger.log("custom = " + customItem.toString());
        }
    }
}

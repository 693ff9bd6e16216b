/*
 * Keeps the old-platform server connection up from inside a JobService. onCreate registers a
 * receiver for token-invalid and connectivity broadcasts, then loads the server engine or fetches
 * login info. Engine events reach onServerEvent through ServerEventObserver, which tracks
 * reconnect attempts and posts delayed message 1 to m_msgHandler. That message runs checkOldLogin,
 * which refreshes the login and reloads the engine on success. In non-debug builds onDestroy
 * reschedules job 12, so the service is brought back.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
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
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.LoginInfo;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformUserManager;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

/**
 * <pre>
 * 
 * 添加网络状态监听广播来判断当前是否属于可以连接网络的状态，决策连接服务器或者断开连接
 * 
 * </pre>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CydeDexOldJobService extends JobService
{
	private String tag = "CydeDexOldJobService";

	private NotificationManager m_notificationManager = null;
	/**
	 * Replaced together with m_observer in loadServerEngine and cleared together with it in
	 * releaseServerEngine; the observer is always removed from the engine it was added to.
	 */
	private OldPlatformServerEngine m_serverEngine = null;
	private GlobalObserver.OnServerObserver m_observer = null;

	/**
	 * Static, so it outlives one service instance. onDestroy unregisters the receiver and clears
	 * this flag, so a recreated instance registers it again.
	 */
	private static boolean registered = false;
	/**
	 * A token-invalid broadcast schedules a random-delay login check. A connectivity change
	 * refreshes the login when the network is up, and otherwise disconnects the shared engine
	 * instance.
	 */
	private BroadcastReceiver p2pReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action))
			{
				Logger.debug("action = " + action );
				if(action.equals(BrandConfig.oldTokenInvalidAction))
        		{
					scheduleRetry(-1);
        		}
				else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				{
					if (TextUtil.isNetworkAvailable(context))
					{
						// No callback is passed, so the result of this refresh is not acted on
						// here.
						OldPlatformUserManager.refreshLogin(null);
					}else {
						OldPlatformServerEngine oldEngine = OldPlatformServerEngine.getInstance();
						if (oldEngine != null) {
							oldEngine.disconnect();
						}
					}
				}
			}
		}
	};

	private void registerConnectivityReceiver()
	{
		// The static flag keeps a second instance from registering while one registration is still
		// live.
		if(!registered)
		{
			registered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(BrandConfig.oldTokenInvalidAction);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(p2pReceiver, filter);
		}
	}

	private void unregisterConnectivityReceiver()
	{
		if(registered)
		{
			registered = false;
			if(p2pReceiver != null)
			{
				unregisterReceiver(p2pReceiver);
			}
		}
	}

	@Override
	public void onCreate()
	{
		Logger.debug("-----onCreate --------");
		//建立网络状态监听广播
		registerConnectivityReceiver();
		// A valid token loads the engine at once; with no user at all, login info is fetched
		// first. A user whose token is invalid gets neither here and waits for a later broadcast
		// or retry.
		if (OldPlatformUserManager.isTokenValid()) {
			Logger.debug("--old---loadServerEngine -------1-");
			loadServerEngine();
			Logger.debug("--old---loadServerEngine -------2-");
		}else if (!OldPlatformUserManager.hasUser()) {
			connectOldPlatform();
		}
	}

	@Override
	public boolean onStartJob(JobParameters params)
	{
		Logger.log(tag, "-----onStartOldJob --------");
		// Returning true tells the scheduler the job is still running; the connection work itself
		// is started from onCreate, not here.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		// Returning false asks the scheduler not to reschedule this job when it is stopped.
		return false;
	}

	public void scheduleJob(JobInfo info)
	{
		Logger.log(tag, "schedule new jobservice!");
		JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Cancelling id 12 first leaves at most one pending job under the id that buildJobInfo
		// uses.
		js.cancel(12);
		js.schedule(info);
	}

	public JobInfo buildJobInfo()
	{
		JobInfo.Builder builder = new JobInfo.Builder(12, new ComponentName(this, CydeDexOldJobService.class));
		// The job becomes eligible after 1 s; the 2 s override deadline makes it run by then even
		// if the network requirement is unmet.
		builder.setMinimumLatency(1000);
		builder.setOverrideDeadline(2000);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setRequiresCharging(false);
		builder.setRequiresDeviceIdle(false);

		return builder.build();
	}

	/**
	 * Only debug builds release the engine. Release builds detach from it and reschedule the job, so
	 * the service is brought back.
	 */
	@Override
	public void onDestroy()
	{
		Logger.log(tag, "---onDestroy-----");
		unregisterConnectivityReceiver();
		// Drops any queued login check so checkOldLogin does not run after this instance is gone.
		m_msgHandler.removeMessages(1);
		if(BrandConfig.debugEnabled)
		{
			releaseServerEngine();
		}else
		{
			// The engine singleton stays alive; only this instance's observer is detached so
			// events stop reaching it.
			if (m_serverEngine != null && m_observer != null) {
				m_serverEngine.removeObserver(m_observer);
			}
			scheduleJob(buildJobInfo());
		}
	}

	protected void connectOldPlatform()
	{
		OldPlatformUserManager.fetchLoginInfo(new OldPlatformUserManager.LoginInfoCallback() {
			@Override
			public void onDone() {
				// After the fetch, a valid token loads the engine and refreshes the device list;
				// otherwise the service stops itself.
				if (OldPlatformUserManager.isTokenValid()) {
					loadServerEngine();

					//update device list
					DeviceManager manager = DeviceManager.getInstance();
					if(manager!=null)
					{
						manager.getAllDevices(null);
					}
				}else {
					stopSelf();
				}
			}
		});
	}

	protected void loadServerEngine()
	{
		Logger.trace();
		LoginInfo loginInfo = OldPlatformUserManager.getLoginInfo();
		// Without login info, nothing changes and any existing engine and observer are kept.
		if (loginInfo != null) {
			if (m_serverEngine != null && m_observer != null) {
				// The old observer is detached before the engine is replaced, so events are not
				// delivered twice to this service.
				m_serverEngine.removeObserver(m_observer);
			}

			m_observer = new ServerEventObserver();
			m_serverEngine = OldPlatformServerEngine.createInstance(loginInfo);
			m_serverEngine.addObserver(m_observer);
		}
	}

	private void releaseServerEngine() {
		Logger.trace();
		if (m_serverEngine != null && m_observer != null) {
			m_serverEngine.removeObserver(m_observer);
			// The shared instance is released only when this service holds both an engine and an
			// observer.
			OldPlatformServerEngine.release();
			m_observer = null;
			m_serverEngine = null;
		}
	}

	protected void onServerEvent(ZEventCode event, String arg)
	{
		Logger.debug("code = " + event + " -- content = " + arg);

		switch (event) {
		case Z_CONN_ACC_TOKEN_INVALID:
			retryCount = 0;
			scheduleRetry(-1);
			break;
        case Z_CONN_ACC_SRV_OK:
        	retryCount = 0;
            break;

        case Z_CONN_ACC_SRV_FAILED:
        	retryCount = 0;
			scheduleRetry(-1);
            break;

        case Z_CONN_ACC_SRV_BROKEN:
        	// Post-increment compares before counting: counts 0 through 4 reconnect directly,
        	// which is five attempts, and the sixth consecutive break falls back to a random-delay
        	// login check. The other connection events reset the count, and so does a successful
        	// login.
        	if (retryCount++ < RECONNECT_RETRY_COUNT && OldPlatformUserManager.isTokenValid()) {
        		loadServerEngine();
        	}else {
        		scheduleRetry(-1);
        	}
            break;
        case Z_DISCONN_ACC_SRV_OK:
        	retryCount = 0;
			break;
		default:
			break;
		}
	}

	private class ServerEventObserver implements GlobalObserver.OnServerObserver
	{
		@Override
		public void onEvent(ZEventCode code, String arg1)
		{
			onServerEvent(code, arg1);
		}
	}
	/**
	 * Upper bound, in milliseconds, for the random retry delay.
	 */
	private static final int RECONNECT_DELAY_MS_LONG = 3000;
	private static final int RECONNECT_RETRY_COUNT = 5;

	private int retryCount = 0;
	private void scheduleRetry(long delayMs)
	{
		Logger.trace();
		// negative delay: pick a random delay between 10 ms and RECONNECT_DELAY_MS_LONG
		if (delayMs < 0) {
			// A negative delay gives a value from 10 to 2999 ms; for example, a random value of
			// 0.5 gives 0.5 × 2990 + 10 = 1505 ms.
			delayMs = (int) (Math.random() * (RECONNECT_DELAY_MS_LONG - 10)) + 10;
		}
		// Every call queues another message 1; m_bLoginPending keeps overlapping calls from
		// starting a second refresh.
		m_msgHandler.sendEmptyMessageDelayed(1, delayMs);
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the service, and checkOldLogin runs there as well.
	 */
	private Handler m_msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case 1:
				checkOldLogin();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Holds what refreshLogin returned and is cleared in its callback, so only one refresh is in
	 * flight at a time.
	 */
	private boolean m_bLoginPending = false;
	private void checkOldLogin()
	{
		Logger.trace();
		if (!m_bLoginPending) {
			// With no network nothing is done and no retry is queued; the connectivity receiver
			// starts a refresh once the network returns.
			if (TextUtil.isNetworkAvailable(CydedexApp.currentContext())) {
				
				m_bLoginPending = OldPlatformUserManager.refreshLogin(new OldPlatformUserManager.LoginResultCallback() {

					@Override
					public void onResult(int result) {
						m_bLoginPending = false;
						if (ErrorCodes.isSuccessCode(result)) {
							// Success cancels queued checks and rebuilds the engine with the new
							// login info.
							m_msgHandler.removeMessages(1);
							loadServerEngine();
						} else if (ErrorCodes.isCode1003(result)) {
							m_msgHandler.removeMessages(1);
                            sendBroadcast(new Intent(BrandConfig.oldTokenForceOfflineAction));
						} else if (result == 100000003) {
							// This result and an invalid session both cancel queued checks and
							// stop retrying, with no further action.
							m_msgHandler.removeMessages(1);
						}
						else if(ErrorCodes.isSessionInvalid(result)){//session invalid
							m_msgHandler.removeMessages(1);
						}else if (result == -3) {
							// no retry scheduled for this result
						} else {
                            // Any other failure retries after a fixed 12 s instead of the random
                            // delay.
                            scheduleRetry(12 * 1000);
						}

					}
				});
			}
		}
	}
}

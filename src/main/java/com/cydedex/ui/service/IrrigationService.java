/*
 * A foreground service that owns a TimerScheduler and exposes an empty local binder to clients.
 * Message 1 on its handler cancels the timer listener carried in the message and, when no timers
 * remain and stopWhenIdle is set, stops the service. Destroying the service cancels every
 * remaining timer.
 */
package com.cydedex.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimerScheduler;

public class IrrigationService extends Service
{

	private LocalBinder binder;

	private TimerScheduler timer;

	private boolean stopWhenIdle = false;

	/**
	 * Created on the thread that builds the service, which for a Service is the main thread, so
	 * cancels run there.
	 */
	private Handler timerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1)
			{
				timer.cancel((TimerScheduler.TimerListener) msg.obj);
                Logger.info("IrrigationService -- mTimer.getTimerMapKeys().size() = "+ timer.getTargets().size());
                if(timer.getTargets().size() == 0 && stopWhenIdle){
                    stopSelf();
                }
			}
		}
	};

	public class LocalBinder extends Binder{

	}

	@Override
	public void onCreate() {
		super.onCreate();
        binder = new LocalBinder();
        timer = new TimerScheduler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Enters the foreground on every start command, before returning the default restart mode.
		ResourceHelper.startForegroundCompat(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
        return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        Logger.info("IrrigationService -- onDestroy()");
		if(timer != null){
			timer.cancelAll();
		}
	}

}

package com.cydedex.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cydedex.support.util.TimerScheduler;

/**
 * Bound service that runs repeating timers for the screen bound to it. The listeners are called
 * on the main thread; release stops them all.
 */
public class TimerService extends Service
{
	private final TimerScheduler timer = new TimerScheduler();

	private final TimerBinder binder = new TimerBinder();

	public class TimerBinder extends Binder
	{
		/**
		 * First call after delay ms, then every period ms. A listener already registered is kept
		 * as it is.
		 */
		public void registerCallback(TimerScheduler.TimerListener listener, long delay, long period) {
			timer.scheduleRepeating(listener, delay, period);
		}

		public void release() {
			timer.cancelAll();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		timer.cancelAll();
		super.onDestroy();
	}
}

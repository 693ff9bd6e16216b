/*
 * Downloads a new APK and reports progress through one status-bar notification, ID 16, which each
 * update replaces. onStartCommand posts the 0% notice and starts FileDownloader when external
 * storage is mounted; onProgress throttles updates into progressHandler, and onComplete posts an
 * install or failure notice. When a forced upgrade is requested, the same events go to
 * MainActivity.messageHandler as what 1 (progress), 2 (failure) or 3 (done, with the file URI).
 * downloadStatus mirrors the last progress message code.
 */
package com.cydedex.ui.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.cydedex.AppState;
import com.cydedex.R;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.FileDownloader;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.MainActivity;

import java.io.File;

@SuppressLint(value = "NewApi") public class UpgradeService extends Service
{
	/** 下载进度条的通知 */
	private NotificationManager notificationManager = null;

	/** 是否强制更新并安装APP	 */
	private boolean forceUpgrade = false;

	private int lastProgress = 0;

	/**
	 * Starts at 1 and becomes 0 once the first progress message is handled.
	 */
	public static int downloadStatus = 1;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ResourceHelper.startForegroundCompat(this);
		if( intent != null ) {
			// A missing "is_force_upgrade_app" extra leaves the flag from an earlier start
			// unchanged.
			if( intent.hasExtra("is_force_upgrade_app"))
				forceUpgrade = intent.getBooleanExtra("is_force_upgrade_app", false);
			notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder = new Notification.Builder(this);
			builder.setSmallIcon(R.drawable.ic_statusbar)
			.setTicker(getString(R.string.txt_download_begin))
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.txt_download_downloading)+" 0%")
			.setContentIntent(null);
			notificationManager.notify(16, builder.build());
			// Without mounted storage no download starts and the notice stays at 0%.
			if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
				// The path joins the app name and AppState.versionName, and is stored in AppState
				// for other readers.
				AppState.apkPath = FileCacheHelper.getDirPath("/funlux/download/") + getString(R.string.app_name) + "_" + AppState.versionName + ".apk";
				FileDownloader.download( AppState.downloadUrl , AppState.apkPath, downloadListener );
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued progress messages so no notice is posted after the service is gone.
		if( progressHandler != null )
			progressHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	FileDownloader.ProgressCallback downloadListener = new FileDownloader.ProgressCallback(){
		@Override
		public void onComplete(int error, File file) {
			if( ErrorCodes.isSuccessCode(error) && file != null ) {
				Intent installAPKir = new Intent(Intent.ACTION_VIEW);
				Uri uri;
				// Before Android N a file URI is used; from N on, the file is shared through the
				// FileProvider authority package name plus ".provider".
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					installAPKir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					uri = Uri.fromFile(file);
				} else {
					installAPKir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installAPKir.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					uri = FileProvider.getUriForFile(UpgradeService.this, getPackageName() + ".provider", file);
				}
				installAPKir.setDataAndType(uri, "application/vnd.android.package-archive");
				final PendingIntent contentIntent = PendingIntent.getActivity(UpgradeService.this, 0, installAPKir, 0);

				final Notification.Builder builder = new Notification.Builder(UpgradeService.this);
				builder.setSmallIcon(R.drawable.ic_statusbar)
				.setTicker(getString(R.string.txt_download_begin))
				.setDefaults(Notification.DEFAULT_SOUND)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.txt_download_complete_manual_install))
				.setContentIntent(contentIntent);

				Handler usHandler = new Handler();
				// The completion notice replaces the progress notice after a 1000 ms delay on this
				// thread's looper.
				usHandler.postDelayed(new Runnable()
				{
					@Override
					public void run() {
						notificationManager.notify(16, builder.build());
					}
				}, 1000);

				if( forceUpgrade ) {
					Handler handler = MainActivity.messageHandler;
					if( handler != null ) {
						Message msg = handler.obtainMessage();
						msg.what = 3;
						msg.obj = uri;
						handler.sendMessage(msg);
					}
				}
			} else {
				Notification.Builder builder = new Notification.Builder(UpgradeService.this);
				builder.setSmallIcon(R.drawable.ic_logo)
				.setTicker(getString(R.string.txt_download_begin))
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.txt_download_failed))
				.setContentIntent(null);
				notificationManager.notify(16, builder.build());
				if( forceUpgrade ) {
					Handler handler = MainActivity.messageHandler;
					if( handler != null ) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				}
			}
		}

		@Override
		public void onProgress(long length, long byteCount) {
			// Progress is a whole percent; for example 1,250,000 of 5,000,000 bytes gives 25. A
			// zero or unknown length reports 0.
			int progress = (0 < length)? (int) (100 * byteCount / length) : 0;
			// Sends only when progress rose by at least 2 points or went backwards; from 10, a
			// value of 11 is skipped and 12 is sent.
			if( (progress - lastProgress) >= 2 || (progress - lastProgress) < 0 ) {
				lastProgress = progress;
				Message msg = progressHandler.obtainMessage();
				msg.what = 0;
				msg.arg1 = progress;
				progressHandler.sendMessage(msg);
				if( forceUpgrade ) {
					Handler handler = MainActivity.messageHandler;
					if( handler != null ) {
						Message m = handler.obtainMessage();
						m.what = 1;
						m.arg1 = progress;
						handler.sendMessage(m);
					}
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Records the message code before building the notice; only code 0 updates the
			// notification.
			downloadStatus = msg.what;
			switch( msg.what ) {
				case 0:
					Notification.Builder builder = new Notification.Builder(UpgradeService.this);
					builder.setSmallIcon(R.drawable.ic_logo)
					.setTicker(getString(R.string.txt_download_begin))
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.txt_download_downloading)+" " + msg.arg1 + "%")
					.setContentIntent(null);
					notificationManager.notify(16, builder.build());
					break;
				default: break;
			}
		}
	};
}

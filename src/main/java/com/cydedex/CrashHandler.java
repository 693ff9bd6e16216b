/*
 * Installs a process-wide handler for uncaught exceptions. On a crash it gathers the app version
 * and Build fields, then on a new thread uploads a trimmed stack trace through VersionApi and
 * writes the full report to a log file. The crashing thread fires a restart intent, waits 1.5
 * seconds and then exits the app through ActivityStack. One lazily created instance holds the
 * previously installed default handler, which is consulted only when the throwable is null.
 */
package com.cydedex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.cydedex.api.VersionApi;
import com.cydedex.library.base.ActivityStack;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler extends Exception implements UncaughtExceptionHandler {
	private static final long serialVersionUID = 1L;
	
	private static final boolean PRINT = true;
	public static final byte TYPE_NETWORK 			= 1;
	public static final byte TYPE_SOCKET			= 2;
	public static final byte TYPE_HTTP_CODE			= 3;
	public static final byte TYPE_HTTP_ERROR		= 4;
	public static final byte TYPE_XML				= 5;
	public static final byte TYPE_IO				= 6;
	public static final byte TYPE_RUN				= 7;
	public static final byte TYPE_JSON				= 8;
	
	/**
	 * Created by the first getAppExceptionHandler call and kept for the life of the process, so
	 * the Context passed on that first call is the one used for device info.
	 */
	private static CrashHandler mExceptionHandler = null; 
	private UncaughtExceptionHandler mDefaultHandler;	
	/**
	 * Filled by collectDeviceInfo during a crash and written at the head of each saved log; being
	 * a HashMap, its key order in the log is unspecified.
	 */
	private Map<String, String> mInfos = new HashMap<String, String>(); // 用于收集设备的用户设备的信息

	private CrashHandler(Context context) {	
		// Captured before initUncaughtExceptionHandler replaces it, so this is the handler
		// installed earlier; calling init again reuses this instance and never chains it to
		// itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		mContext = context;
	}

	public static void initUncaughtExceptionHandler(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(getAppExceptionHandler(context)); 
	}
		
	public static CrashHandler getAppExceptionHandler(Context context) {
		if (null == mExceptionHandler) {
			mExceptionHandler = new CrashHandler(context);
		}
        return mExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so the earlier default handler
		// runs only then; every real crash takes the restart-and-exit branch.
		if(!handleException(ex) && mDefaultHandler != null) 
		{		
			mDefaultHandler.uncaughtException(thread, ex);		
		}		
		else 
		{		
			try 
			{		
				// Gives the reporting thread started in handleException 1.5 seconds to upload and
				// write the log before the process is torn down.
				Thread.sleep(1500);
			} 
			catch (InterruptedException e) 
			{		
				// The finally block still runs after this return, so the app exits on interrupt as
				// well.
				return;
			}		
			finally {
				ActivityStack.exitApp(CydedexApp.getInstance());
			}
		}	
	}
	
	private Context mContext = null;
	
	private boolean handleException(final Throwable ex) {
		if (ex == null) {
			return false;
		}
		
		
		if (PRINT) {
			collectDeviceInfo(mContext);
			
			// The upload runs before the file write, so a slow network call delays the local log;
			// both have only the 1.5 s sleep in uncaughtException to finish.
			Thread thread = new Thread(new Runnable() {
				
				public void run() {
					// Gives this worker thread a Looper, which Android requires before a Handler
					// can be created on it.
					Looper.prepare();
					sendCrashLog2PM(ex);
					saveExceptionLog(ex);  
				}
				
			});
			
			thread.start();
		}
		
		// Fired on the crashing thread at once, without waiting for the report thread.
		restartApp();
		
		return true;
	}		

	// 使用PendingIntent,来重新启动应用
	public static void restartApp() {
		Intent intent = new Intent(BrandConfig.restartAction);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Uses request code 11 and flags 0, sent through whatever context CydedexApp reports as
		// current.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				CydedexApp.currentContext(), 11, intent, 0);

		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private String saveExceptionLog(Throwable ex) {		
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : mInfos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		ex.printStackTrace(pw);
		// Walks the cause chain, printing each cause's own trace after the top-level one.
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		
		pw.close(); // 记得关闭
		sb.append(writer.toString());
		Logger.e("crash info = " + sb.toString());
		String fileName = null;
		try {
			long timestamp = System.currentTimeMillis();
			String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
			// The name is crash- followed by the formatted local time, a dash, the epoch
			// milliseconds and .log; the millisecond part keeps two crashes in the same second
			// apart.
			fileName = "crash-" + time + "-" + timestamp + ".log";
			
			// Without mounted external storage nothing is written, yet the name built above is
			// still returned; only an exception resets it to null.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				String path = FileCacheHelper.getDirPath("/funlux/crash/");
				FileOutputStream fos = new FileOutputStream(path + fileName);
				fos.write(sb.toString().getBytes());
				fos.flush();
				fos.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			fileName = null;
		}
		 
		return fileName;
	}
	
	private void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				
				mInfos.put("versionName", versionName);
				mInfos.put("versionCode", versionCode);
			}
			
		} catch (Exception e) {
		}
		
		// Reads every static field of Build by reflection; a field whose value is null throws on
		// toString and is skipped by the empty catch, as is any field reflection refuses.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				mInfos.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
			}
		}
	}

	private void sendCrashLog2PM(Throwable ex) {
		try {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			printWriter.close();
			String result = writer.toString();
			
			JSONArray jsonArr = new JSONArray();
			JSONObject obj = new JSONObject();
			// Traces over 2048 characters are cut to their first 2000, so 3000 become 2000, while
			// one of exactly 2048 is sent whole.
			if (result.length() > 2048)
			{
				obj.put("exception", result.substring(0, 2000));
			} else
			{
				obj.put("exception", result);
			}
			jsonArr.put(obj);
			
			// Posted as a one-element array holding an exception entry, under the APP_CRASHES and
			// crash tags; any failure is only printed.
			VersionApi.sendDefault("APP_CRASHES", null, "crash", jsonArr);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

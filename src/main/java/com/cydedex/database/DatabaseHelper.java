/*
 * Keeps one SQLiteOpenHelper for one device database name in a static holder and counts its users.
 * getInstance opens or switches to the named database and adds one reference per call.
 * releaseIfUnused drops one reference and closes the helper once none are left. On a new database,
 * onCreate only sets a flag and onOpen then has every manager and DAO create its table; onUpgrade
 * hands version changes to each of them. An empty name sends a PendingIntent for the Splash
 * screen, then returns the held helper, or null if there is none.
 */
package com.cydedex.database;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.CydedexApp;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.ImageCache;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.manager.MomentDao;
import com.cydedex.manager.RecordSliceCache;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.cloud_memory.manager.CloudMemoryManager;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.login.Splash;
import com.evdavel.ndao.Ndao;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Number of getInstance calls not yet matched by releaseIfUnused.
	 */
	private int refCount = 0;
	/**
	 * Set by onCreate so that the following onOpen creates all tables, then cleared.
	 */
	private boolean needsCreate = false;
	/**
	 * Database name as the caller gave it, paired with its open helper; only one database is held
	 * at a time.
	 */
	private static Pair<String, DatabaseHelper> currentHolder;

	protected DatabaseHelper(Context context, String name)
	{
		// Uses the application context, so no activity is held; a database stored with a version
		// below 30 runs onUpgrade when opened.
		super(context.getApplicationContext(), name, null, 30);
	}

	public synchronized static DatabaseHelper getCurrent()
	{
		return null != currentHolder ? currentHolder.second : null;
	}

	public static DatabaseHelper getInstance(Context context, String dbNameDevice)
	{
		// An empty or null name launches Splash through a PendingIntent. With no helper held, the
		// call then returns null; otherwise it continues and returns the held helper.
		if (TextUtils.isEmpty(dbNameDevice))
		{
			Intent intent = new Intent(context, Splash.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent awakenPi = PendingIntent.getActivity(CydedexApp.currentContext(), 11, intent, 0);
			try {
				awakenPi.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			if (null == currentHolder)
				return null;
		}
		// A different non-empty name closes the held helper and drops it, whatever its reference
		// count.
		if (null != currentHolder && !TextUtils.isEmpty(dbNameDevice) && !dbNameDevice.equals(currentHolder.first))
		{
			currentHolder.second.close();
			currentHolder = null;
		}

		if (null == currentHolder)
		{
			// A name without .db or .DB gets .db added for the file, while the holder keeps the
			// name as given, so "dev1" and "dev1.db" count as different names.
			String fileName = dbNameDevice;
			if (!fileName.endsWith(".db") && !fileName.endsWith(".DB"))
				fileName = fileName + ".db";
			DatabaseHelper helper = new DatabaseHelper(context, fileName);
			currentHolder = new Pair<String, DatabaseHelper>(dbNameDevice, helper);
		}
		// Each call adds one reference: two calls give a count of 2, and two releaseIfUnused calls
		// are then needed before the helper closes.
		currentHolder.second.acquire();
		return currentHolder.second;
	}

	public static void releaseIfUnused()
	{
		// Each call drops one reference; at zero or below, the helper is closed and the holder
		// cleared, so the next getInstance builds a new one.
		if (null != currentHolder && 0 >= currentHolder.second.release())
		{
			currentHolder.second.close();
			currentHolder = null;
		}
	}

	private int acquire()
	{
		return ++refCount;
	}

	private int release()
	{
		return --refCount;
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);

		// Runs after onCreate on a new database; each manager or DAO singleton that exists creates
		// its table here, and any that return null are skipped.
		if ( needsCreate )
		{
			DeviceManager deviceManager = DeviceManager.getInstance();
			if (null != deviceManager)
				deviceManager.createTable(db);

			ImageCache imageCache = ImageCache.getInstance();
			if (null != imageCache)
				imageCache.createTable(db);

			TimeZoneDao tzDao = TimeZoneDao.getInstance();
			if ( tzDao != null )
				tzDao.createTable(db);
			
			RecordSliceCache recSliceCache = RecordSliceCache.getInstance();
			if ( recSliceCache != null )
				recSliceCache.createTable(db);

			MediaItemDao mediaItemDao = MediaItemDao.getInstance();
			if (null != mediaItemDao)
				mediaItemDao.createTable(db);

			MomentDao momentDao = MomentDao.getInstance();
			if ( momentDao != null )
				momentDao.createTable(db);

			ContactCache contactCache = ContactCache.getInstance();
			if (null != contactCache)
				contactCache.createTable(db);

			CloudMemoryManager cloudMemoryManager = CloudMemoryManager.getInstance();
			if (null != cloudMemoryManager)
				cloudMemoryManager.createTable(db);

			needsCreate = false;
		}
	}

	@Override
	public synchronized void close()
	{
		// Ndao.removeDaos runs before the database itself is closed.
		Ndao.removeDaos();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Only flags the database; the tables are created in onOpen.
		needsCreate = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each manager or DAO singleton that exists gets the old and new version numbers and
		// upgrades its own tables; null ones are skipped.
		Logger.debug("oldVersion = " + oldVersion + " -- newVersion = " + newVersion);

		RecordSliceCache recSliceCache = RecordSliceCache.getInstance();
		if ( recSliceCache != null )
			recSliceCache.upgradeTables( db, oldVersion, newVersion );

		DeviceManager deviceManager = DeviceManager.getInstance();
		if ( deviceManager != null )
			deviceManager.onUpgrade( db, oldVersion, newVersion );

		ImageCache iCache = ImageCache.getInstance();
		if ( iCache != null )
			iCache.upgradeTables( db, oldVersion, newVersion );

		TimeZoneDao tzDao = TimeZoneDao.getInstance();
		if ( tzDao != null )
			tzDao.upgradeTable( db, oldVersion, newVersion );

		MediaItemDao mediaItemDao = MediaItemDao.getInstance();
		if (null != mediaItemDao)
			mediaItemDao.upgradeTable(db, oldVersion, newVersion);

		MomentDao momentDao = MomentDao.getInstance();
		if (null != momentDao)
			momentDao.upgradeTable(db, oldVersion, newVersion);


		ContactCache contactCache = ContactCache.getInstance();
		if (null != contactCache)
			contactCache.upgradeTables(db, oldVersion, newVersion);

		CloudMemoryManager cloudMemoryManager = CloudMemoryManager.getInstance();
		if (null != cloudMemoryManager)
			cloudMemoryManager.upgradeTable(db, oldVersion, newVersion);
	}
}

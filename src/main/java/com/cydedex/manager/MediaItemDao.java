/*
 * Gives single-instance access to the stored media item table and sends each operation through the
 * inherited execute with an operation code, an argument and a callback. Each callback turns the
 * generic (ok, object) reply into the caller's listener type. Saving an item with a picture writes
 * the bitmap as JPEG to the item's mPicture path and then inserts the row. upgradeTable moves rows
 * from an older column layout when the stored version is 24 or lower.
 */
package com.cydedex.manager;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.cydedex.data.MediaItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.support.util.TextUtil;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

public class MediaItemDao extends DaoCache<MediaItem>{
	
	private static MediaItemDao instance = null;
	private MediaItemDao(){}
	
	public static MediaItemDao getInstance() {
        if (null == instance){
            synchronized (MediaItemDao.class) {
                if (null == instance){
                    instance = new MediaItemDao();
                }
            }
        }
        return instance;
    }
	

	@Override
	protected BaseDao<MediaItem> getDao() {
		// Uses the dao field when it is set. Otherwise it asks Ndao for a BaseDao of MediaItem on
		// the current database on every call, without storing it.
		return dao != null ? dao : Ndao
				.getBaseDao(MediaItem.class, DatabaseHelper.getCurrent());
	}
	@Override
	public void onPreExecute(BaseDao<MediaItem> dao, Object arg) {
		// Expects the two-element array built by saveItemWithPicture, with the item first and the
		// bitmap second; any other shape fails the casts.
		Object[] args = (Object[])arg;
		MediaItem item = (MediaItem)args[0];
		Bitmap bmp = (Bitmap)args[1];
		// The image file is written first and the row inserted after it.
		TextUtil.saveBitmap(item.mPicture, bmp, Bitmap.CompressFormat.JPEG);
		dao.insertItem(item);
	}
	
	public void loadAll(final ListResultListener<MediaItem> listener) {
		// When no dao is available, nothing is queued and the listener is never called.
		if (getDao() != null)
			execute(1, null, new DaoResultCallback()
			{
				@Override
				public void onCallback(boolean ok, Object obj)
				{
					if (listener != null)
					{
						List<MediaItem> ls = (List<MediaItem> )obj;
						listener.onResult(ls);
					}
				}
			});
	}
	public void loadSortedByTime(final ListResultListener<MediaItem> listener) {
		BaseDao<MediaItem> dao = getDao();
		if (dao != null) {
			// Selects only rows whose mType is 0, oldest mTime first; the 0 is fixed here.
			String sql = String.format("select * from %s where mType=%d ORDER BY mTime ASC",
					dao.getTableName(), 0);
			execute(2, sql,
					new DaoResultCallback() {
						@Override
						public void onCallback(boolean ok, Object obj) {
							if (listener != null) {
								List<MediaItem> ls = (List<MediaItem>) obj;
								// An empty result is passed on as null, so listeners see either a
								// non-empty list or null.
								if (ls != null && ls.size() > 0) {
									listener.onResult(ls);
								} else {
									listener.onResult(null);
								}
							}
						}
					});
		}
	}
	
	public boolean deleteItem(MediaItem item, final BoolCallback callback) {
		execute(4, item, new DaoResultCallback() {
			@Override
			public void onCallback(boolean ok, Object obj) {
				if (callback != null) {
					callback.onBoolResult(ok);
				}
			}
		});
		// Returns true as soon as the work is handed to execute; the real outcome arrives through
		// the callback. The same holds for insertItems and saveItemWithPicture.
		return true;
	}

	public boolean insertItems(List<MediaItem> items,final ListResultCallback<MediaItem> callback) {
		execute(12, items,
				new DaoResultCallback() {
					@Override
					public void onCallback(boolean ok, Object obj) {
						if (callback != null) {
							List<MediaItem> ls = (List<MediaItem>)obj;
							callback.onListResult(ok, ls);
						}
					}
				});
		return true;
	}
	public boolean saveItemWithPicture(MediaItem item, Bitmap bmp, final ItemResultCallback<MediaItem> callback) {
		execute(10, new Object[] {item, bmp},
				new DaoResultCallback() {
					@Override
					public void onCallback(boolean ok, Object obj) {
						if (callback != null) {
							// Reports 0 for success and -1 for failure, and always passes the item
							// given to this call rather than anything in obj.
							callback.onItemResult(ok ? 0:-1, item);
						}
					}
				});
		return true;
	}

	public void clearAll() {
		// The callback is empty, so callers get no signal when clearing finishes.
		execute(11, null, new DaoResultCallback()
		{
			@Override
			public void onCallback(boolean ok, Object obj)
			{
			}
		});
	}

	public void upgradeTable(SQLiteDatabase db, int oldVersion,
	                         int newVersion)
	{
		// Runs only for databases at version 24 or earlier; newVersion is not consulted.
		if (oldVersion <= 24)
		{
			BaseDao<MediaItem> dao = getDao();
			if (dao != null)
			{
				try
				{
					// Moves the old table aside and creates the new layout under the original
					// name. It then copies each old column into its renamed counterpart
					// (device_name to mName, create_time to mTime and so on) and drops the old
					// table.
					db.execSQL("ALTER TABLE " + dao.getTableName() + " RENAME TO "
							+ dao.getTableName() + "_Old");
					dao.createTable(db);
					db.execSQL("INSERT INTO "
							+ dao.getTableName()
							+ "(_id,mName,mDevId,mPicture,mVideo,mCurrChannel,mChannelNum,mSize,mType,mTime) SELECT "
							+ "_id,device_name,device_id,image_path,video_path,curr_channel,channel_num,file_size,type,create_time FROM "
							+ dao.getTableName() + "_Old");
					db.execSQL("DROP TABLE " + dao.getTableName() + "_Old");
				}
				catch (Exception e)
				{
					// An exception is printed and not rethrown, and any steps that already ran
					// stay applied.
					e.printStackTrace();
				}
			}
		}
	}
}

/*
 * Singleton data access for CloudMemoryFile rows. Each public method passes an integer operation
 * code and an argument to the inherited execute, then adapts the raw result in a DaoResultCallback
 * to the caller's typed listener. The methods return true as soon as execute returns, so callers
 * learn the outcome only through their callbacks. Code 1 loads every row, 2 runs a SQL query, 3
 * updates, 4 deletes and 5 inserts.
 */
package com.cydedex.cloud_memory;

import com.cydedex.database.DatabaseHelper;
import com.cydedex.manager.DaoCache;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

public class CloudMemoryDao extends DaoCache<CloudMemoryFile> {
	private static CloudMemoryDao instance;
	
	/**
	 * Creates the shared instance the first time it is requested; every later call returns that
	 * same object.
	 */
	public static CloudMemoryDao getInstance() {
		if (instance == null) {
			synchronized (CloudMemoryDao.class) {
				if (instance == null) {
					instance = new CloudMemoryDao();
				}
			}
		}
		
		return instance;
	}
	
	@Override
	protected BaseDao<CloudMemoryFile> getDao() {
		// Uses the inherited dao field when it is set; otherwise it builds a base DAO on the
		// current database, without storing it.
		return dao == null ? Ndao.getBaseDao(CloudMemoryFile.class, DatabaseHelper.getCurrent()) : dao;
	}
	
	public boolean loadAll(final ListResultListener<CloudMemoryFile> listener) {
		execute(1, null, new DaoResultCallback() {
			@Override
			public void onCallback(boolean isSuccess, Object object) {
				// The listener gets the raw result cast to a list whatever isSuccess was, so it
				// can receive null.
				if (listener != null) listener.onResult((List<CloudMemoryFile>)object);
			}
		});
		
		return true;
	}
	
	public boolean insertItem(final CloudMemoryFile cloudFile, final ItemResultCallback<CloudMemoryFile> callback) {
		execute(5, cloudFile, new DaoResultCallback() {
			@Override
			public void onCallback(boolean isSuccess, Object object) {
				// The callback runs only when isSuccess is true, so it always receives 0 and a
				// failed insert reports nothing.
				if (callback != null && isSuccess) callback.onItemResult(isSuccess ? 0 : -1, cloudFile);
			}
		});
		
		return true;
	}

	public boolean updateItem(final CloudMemoryFile cloudFile, final TypedItemCallback<CloudMemoryFile> callback) {
		execute(3, cloudFile, new DaoResultCallback() {
			@Override
			public void onCallback(boolean isSuccess, Object object) {
				if (callback != null && isSuccess) callback.onItem(isSuccess ? 0 : -1, cloudFile);
			}
		});
		
		return true;
	}
	
	public boolean deleteItem(final CloudMemoryFile cloudFile, final BoolCallback callback) {
		execute(4, cloudFile, new DaoResultCallback() {
			@Override
			public void onCallback(boolean isSuccess, Object object) {
				// As with insert and update, the callback is skipped on failure, so it only ever
				// sees true.
				if (callback != null && isSuccess) callback.onBoolResult(isSuccess);
			}
		});
		
		return true;
	}
	
	public boolean queryBySql(String sql, final ListResultListener<CloudMemoryFile> listener) {
		execute(2, sql, new DaoResultCallback() {
			@Override
			public void onCallback(boolean isSuccess, Object object) {
				List<CloudMemoryFile> datas = (List<CloudMemoryFile>)object;
				if (listener != null) listener.onResult(datas);
			}
		});
		
		return true;
	}
}

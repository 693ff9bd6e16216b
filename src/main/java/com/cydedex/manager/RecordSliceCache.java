/*
 * Caches recorded time slices in a local table through DaoCache tokens. queryOverlapping builds
 * one SELECT for a device's slices that overlap a given range and returns them in ascending
 * start_time order. replaceSlices replaces the stored rows with the given slices under token 9.
 */
package com.cydedex.manager;

import android.database.sqlite.SQLiteDatabase;

import com.cydedex.data.RecordSlice;
import com.cydedex.database.DatabaseHelper;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.List;

public class RecordSliceCache extends DaoCache<RecordSlice> 
{
    private static RecordSliceCache instance = null;
    
    private RecordSliceCache()
    {
        
    }
    
    public static RecordSliceCache getInstance()
    {
        if ( null == instance )
        {
            synchronized (RecordSliceCache.class)
            {
                if ( null == instance )
                {
                    instance = new RecordSliceCache();
                }
            }
        }
        return instance;
    }
    
    @Override
    protected BaseDao<RecordSlice> getDao() 
    {
        if (dao != null)
            return dao;
        return Ndao.getBaseDao(RecordSlice.class, DatabaseHelper.getCurrent());
    }
    
    // doubles single quotes so a value cannot break out of its SQL string literal
    private static String escapeSql(Object value)
    {
        return String.valueOf(value).replace("'", "''");
    }
    
    public void queryOverlapping(RecordSlice slice, final ListResultListener<RecordSlice> listener)
    {
        BaseDao<RecordSlice> daoT = getDao();
        // Without a DAO, the listener is never called.
        if (daoT != null) 
        {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ");
            sb.append(daoT.getTableName());
            sb.append(" WHERE physical_id = '");
            sb.append(escapeSql(slice.physical_id));
            // A stored slice matches when it ends at or after the query start and starts at or
            // before the query end. Edges count, so a stored slice from 10 to 20 matches a query
            // from 20 to 30.
            sb.append("' AND end_time >= '");
            sb.append(escapeSql(slice.start_time));
            sb.append("' AND start_time  <= '");
            sb.append(escapeSql(slice.end_time));
            sb.append("' ORDER BY start_time ASC;");
            String sql = sb.toString();
            // Token 2 runs the SQL on the DAO. The listener gets whatever list came back, which is
            // null if no DAO was available when the task ran.
            execute(2, sql, new DaoResultCallback() {
                
                @Override
                public void onCallback(boolean success, Object result) 
                {
                    if (listener != null)
                    {
                        List<RecordSlice> list = (List<RecordSlice>)result;
                        listener.onResult(list);
                    }
                    
                }
            });
        }
    }
    
    public void replaceSlices(List<RecordSlice> slices, final VoidCallback callback)
    {
        if (getDao() != null) 
        {
            // Token 9 deletes the rows matching the given slices and inserts them again. The
            // success flag comes from DaoTaskHandler, which always passes true.
            execute(9, slices, new DaoResultCallback() {    
                @Override
                public void onCallback(boolean success, Object query) 
                {
                    if (callback != null)
                    {
                        callback.onComplete(success);
                    }    
                }
            });
        }
    }
    
    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Any database at version 23 or older has its slice table dropped and recreated empty.
        if (oldVersion <= 23)
        {
            BaseDao<RecordSlice> daoT = getDao();
            if (daoT != null) 
            {
                daoT.dropTable(db);
                daoT.createTable(db);
            }
        }
        
    }

}

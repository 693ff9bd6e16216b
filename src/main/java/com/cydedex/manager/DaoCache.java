/*
 * Base for table caches that run DAO work through a RequestWorker. execute submits an integer
 * token and its data, wrapped in a DaoTaskHandler. parse turns the token into one BaseDao
 * operation and returns its result. onResult hands a result to the caller's DaoResultCallback once
 * and then drops the callback. Subclasses supply getDao and may override the three hooks, which
 * parse calls only for tokens 10, 14 and 15.
 */
package com.cydedex.manager;

import android.database.sqlite.SQLiteDatabase;

import com.cydedex.result.AsyncRequest;
import com.cydedex.result.RequestWorker;
import com.cydedex.result.ResponseListener;
import com.cydedex.support.util.Logger;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.List;

public abstract class DaoCache<T>
{
    /**
     * When non-null, the subclasses' getDao implementations return it instead of looking up a new
     * DAO.
     */
    protected BaseDao<T> dao;
    
    protected RequestWorker getService()
    {
        // A worker is acquired on every call, which means one per task that execute submits.
        return AsyncRequest.acquireWorker();
    }
    
    protected void execute(int token, Object data, DaoResultCallback handler)
    {
    	getService().submit(token, data, new DaoTaskHandler(handler));
    }
    
    protected abstract BaseDao<T> getDao();
    /**
     * These hooks run inside parse: onPreExecute for token 10, onPostExecute for 15, and
     * onSpecialExecute then onPostExecute for 14.
     */
    public void onPreExecute(BaseDao<T> dao, Object param) {}
    public void onSpecialExecute(BaseDao<T> dao, Object param) {}
    public void onPostExecute(BaseDao<T> dao, Object param) {}
    
    public void createTable(SQLiteDatabase db) 
    {
        BaseDao<T> daoT = getDao();
        // Without a DAO nothing is created and no error is raised.
        if (daoT != null) 
        {
            daoT.createTable(db);
        }
    }

    class DaoTaskHandler implements ResponseListener
    {
        /**
         * Holds the last token parsed; it stays -1 until parse runs.
         */
        int token = -1;
        DaoResultCallback callback;
        
        public DaoTaskHandler(DaoResultCallback handler)
        {
            callback = handler;
        }
        
        @Override
        public Object parse(int token, Object input)
        {
            Logger.debug("dev","---token----:"+token);
            this.token = token;
            // With no DAO, every token returns null.
            BaseDao<T> daoT = getDao();
            if (daoT != null) 
            {
                // the token selects the DAO operation to run
                switch(token)
                {
                    // Token map: 1 all rows, 2 raw SQL query, 3 update returning its result, 4
                    // delete, 5 insert, 6 clear then insert the list, 7 execSql, 8 one row by
                    // unique fields, 9 delete the listed rows then insert them, 11 clear the
                    // table, 12 delete the listed rows and return the ones flagged, 13 insert the
                    // list. Unknown tokens return null.
                    case 1:
                    {
                        return daoT.queryItems();
                    }
                    case 3:
                    {
                        T item = (T)input;
                        return daoT.updateItem(item);
                    }
                    case 2:
                    {
                        String sql = (String)input;
                        return daoT.queryItemsBySql(sql, null);
                    }
                    case 10:
                    {
                    	onPreExecute(daoT, input);
                        return null;
                    }
                    case 15:
                    {
                    	onPostExecute(daoT, input);
                        return null;
                    }
                    case 14:
                    {
                    	onSpecialExecute(daoT, input);
                    	onPostExecute(daoT, input);
                        return null;
                    }
                    case 4:
                    {
                        T item = (T)input;
                        daoT.deleteItem(item);
                        return null;
                    }
                    case 5:
                    {
                        T item = (T)input;
                        daoT.insertItem(item);
                        return null;
                    }
                    case 6:
                    {
                        @SuppressWarnings("unchecked")
						List<T> result = (List<T>)input;
                        daoT.deleteAllItems();
                        daoT.insertAllItems(result);
                        return null;
                    }
                    case 9:
                    {
						@SuppressWarnings("unchecked")
						final List<T> listV = (List<T>) input;
						Logger.debug("dev","---TOKEN_DELETE_QUERY_ITEMS----1");
						// Passing null for the result flags means per-item outcomes are not
						// collected. The same items are then inserted again, so the listed rows
						// are replaced.
						daoT.deleteAllItems(listV,true,null);
						Logger.debug("dev","---TOKEN_DELETE_QUERY_ITEMS----2");
						
						daoT.insertAllItems(listV);
						Logger.debug("dev","---TOKEN_DELETE_QUERY_ITEMS----3");
						return null;
                    }
                    case 8:
                    {
                        // The string input is the only selection argument for the unique-field
                        // selection.
                        return daoT.queryItem(daoT.getSelectionOfUniqueFields(), new String [] { (String) input }, null);
                    }
                    case 11:
                    {
                        daoT.deleteAllItems();
                        return null;
                    }
                    case 12:
                    {
                        @SuppressWarnings("unchecked")
						final List<T> listInput = (List<T>)input;
                        // One flag slot per input item, filled in by deleteAllItems. An empty list
                        // gives an empty array and an empty result.
                        int[] outResultFlag = new int[listInput.size()];
                        daoT.deleteAllItems(listInput, true, outResultFlag);
                        
                        final List<T> listN = new ArrayList<>();
                        for ( int i = 0, n = listInput.size(); i < n; i++ )
                        {
                            // Only items flagged 1 are returned. For input [a, b, c] with flags
                            // [1, 0, 1], the result is [a, c].
                            if ( 1 == outResultFlag[i] )
                            {
                                listN.add( listInput.get(i) );
                            }
                        }
                        return listN;
                    }
                    case 13:
                    {
                        @SuppressWarnings("unchecked")
                        List<T> items = (List<T>)input;
                        daoT.insertAllItems(items);
                        return null;
                    }
                    case 7:
                    {
                        String sql = (String) input;
                        daoT.execSql( sql );
                        return null;
                    }
                    default:
                        return null;
                }
            }
            return null;
        }

        @Override
        public void onResult(Object result) 
        {
            
            try
            {
                if (callback != null)
                {
                    // success is always passed as true, whatever parse did. The callback is
                    // cleared so it runs at most once per handler, and anything it throws is
                    // swallowed here.
                    callback.onCallback(true, result);
                    callback = null;
                }
            }
            catch (Exception ex)
            {
                
            }
            
        }
        
    }
    
    public interface DaoResultCallback
    {
        void onCallback(boolean success, Object result);
    }
    
    public interface ListResultCallback<T>
    {
        void onListResult(boolean isSuccess, List<T> result);
    }
    
    public interface ItemResultCallback<T>
    {
        void onItemResult(int nErrorCode, T result);
    }
    
    public interface TypedItemCallback<T>
    {
        void onItem(int errorCode, T result);
    }
    
    public interface VoidCallback
    {
    	void onComplete(boolean success);
    }
    
    public interface BoolCallback
    {
    	void onBoolResult(boolean result);
    }
    
    public interface ListResultListener<T>
    {
    	void onResult(List<T> list);
    }
}

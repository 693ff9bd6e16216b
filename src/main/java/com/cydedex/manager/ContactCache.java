/*
 * Keeps the local contact table in step with the friend service and answers contact reads from it.
 * Every database step goes through DaoCache.execute with a token, so results arrive in callbacks
 * rather than as return values. A full sync calls FriendApi.syncContacts and makes sure the
 * signed-in user is in the returned list. It then replaces the table through onPostExecute under
 * token 15 and stores the sync key when that succeeds. Finally it reloads the table, removes the
 * user unless keepSelf is set, and reports the list.
 */
package com.cydedex.manager;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cydedex.api.FriendApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.UserInfo;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TextUtil;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class ContactCache extends DaoCache<ContactInfo>
{
    private static ContactCache instance = null;
    private ContactCache()
    {
        
    }
    
    public static ContactCache getInstance()
    {
        if (instance == null)
        {
            synchronized (ContactCache.class)
            {
                if (null == instance)
                {
                    instance = new ContactCache();
                }
            }
        }
        
        return instance;
    }

    @Override
    protected BaseDao<ContactInfo> getDao() 
    {
        // A preset dao field takes priority; otherwise a DAO is looked up against
        // DatabaseHelper.getCurrent() on each call.
        if (dao != null)
            return dao;
        return Ndao.getBaseDao(ContactInfo.class, DatabaseHelper.getCurrent());
    }

    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Any database at version 27 or older has its contact table dropped and recreated empty.
        if (oldVersion <= 27)
        {
            BaseDao<ContactInfo> daoT = getDao();
            if (daoT != null) 
            {
                daoT.dropTable(db);
                daoT.createTable(db);
            }
        }
        
    }
    
    public void getContactById(String id, final ContactItemCallback callback)
    {
        // An empty id or a missing DAO returns without ever calling the callback.
        if (TextUtils.isEmpty(id) || getDao() == null)
        {
            return;
        }
        
        // Token 8 queries the single row whose unique fields match id. The callback fires only
        // when a row is found, never with null.
        execute(8, id, new DaoResultCallback() {
            
            @Override
            public void onCallback(boolean success, Object query)
            {
                if (query != null)
                {
                    ContactInfo info = (ContactInfo)query;
                    callback.onContact(info);
                }
            }
        });
    }
    
    // 更新好友到本地数据库
    public boolean syncContacts(final boolean keepSelf, boolean fromCache, final ContactsSyncCallback callback)
    {
        // When the cache is not wanted or no DAO exists, the service is asked directly with sync
        // key "0", and its boolean result is returned.
        if(!fromCache || getDao() == null)
        {
            return FriendApi.syncContacts("0", new ContactSyncListener(keepSelf, callback));
        }
    
        // Token 1 reads every stored contact. A non-empty table is reported at once with error
        // code 0 and no network call. An empty or null result falls back to a full sync with key
        // "0".
        execute(1, null, new DaoResultCallback() {
            
            @Override
            public void onCallback(boolean success, Object query) 
            {
                List<ContactInfo> list = (List<ContactInfo>)query;
                if (list != null && list.size() > 0)
                {
                    if (callback != null)
                    {
                        callback.onContactsSynced(0, list);
                    }
                }
                else
                {
                    FriendApi.syncContacts("0", new ContactSyncListener(keepSelf, callback));
                }
            }
        });
        // True here only means the read was queued; the contacts arrive later through the
        // callback.
        return true;
    }
    
    public interface ContactsSyncCallback
    {
        public void onContactsSynced(int nErrorCode, List<ContactInfo> contactList);
    }
    
    
    public void deleteContact(final ContactInfo info, final ContactSaveCallback callback)
    {
        if (getDao() == null) 
        {
            return;
        }
        
        // Token 4 deletes the row and produces no result. DaoTaskHandler.onResult always passes
        // true for success, so callers see onSaved(true) once it reports.
        execute(4, info, new DaoResultCallback() {
            
            @Override
            public void onCallback(boolean success, Object result) 
            {
                if (callback != null)
                {
                    callback.onSaved(success);
                }
                
            }
        });
        
    }
    public interface ContactSaveCallback
    {
        void onSaved(boolean success);
    }
    
    public void saveContact(final ContactInfo info, final ContactCallback callback)
    {
        if (getDao() == null) 
        {
            return;
        }
        
        // Token 3 calls updateItem and hands back whatever it returned, cast to ContactInfo. The
        // callback is used without a null check, so it must be supplied.
        execute(3, info, new DaoResultCallback() {
            
            @Override
            public void onCallback(boolean success, Object result) 
            {
                callback.onContactResult(success, (ContactInfo)result);
            }
        });
        
    }
    
    public interface ContactCallback
    {
        void onContactResult(boolean isSuccess, ContactInfo info);
    }
    
    
    /**
     * Carries FriendApi's sync result into the local table and then to the caller's
     * ContactsSyncCallback. keepSelf decides whether the signed-in user stays in the reported
     * list.
     */
    class ContactSyncListener implements FriendApi.ContactSyncCallback
    {
        ContactsSyncCallback callback = null;
        private boolean keepSelf;
        
        public ContactSyncListener(boolean keepSelf, ContactsSyncCallback callback)
        {
            this.keepSelf = keepSelf;
            this.callback = callback;
        }

        @Override
        public void onContactSyncResult(final int nErrorCode, final String syncKey, List<ContactInfo> listContacts,
                                        List<String> listEvents)
        {
            boolean isSuccess = ErrorCodes.isSuccessCode(nErrorCode);
            if (!isSuccess)
            {
                // The callback is cleared after the error report, so this listener cannot report a
                // second time.
                if (callback != null)
                {
                    callback.onContactsSynced(nErrorCode, null);
                    callback = null;
                }
                return;
            }
            
            if (listContacts == null)
            {
                // A null list is treated as empty so the signed-in user can still be appended
                // below.
                listContacts = new ArrayList<ContactInfo>();
            }
            
            // check user info is in the contact list
            final UserInfo userInfo = AccountManager2.getUserInfo();
            boolean includeSelf = false;
            // Ids are compared ignoring case. The matching entry takes the account's email, and
            // takes the account's username only if its own is empty.
            for (ContactInfo info : listContacts)
            {
                if (info.id.equalsIgnoreCase(userInfo.userId()))
                {
                    info.email = userInfo.email;
                    if (TextUtils.isEmpty(info.username))
                    {
                        info.username= userInfo.username;
                    }
                    includeSelf = true;
                    break;
                }
            }
            
            if (!includeSelf)
            {
                // Appending the user means the stored table always contains the signed-in account.
                // The reload below can remove it again when keepSelf is false.
                listContacts.add(new ContactInfo(AccountManager2.getUserInfo()));
            }
            
            Object[] params = new Object[] {listContacts, listEvents};
            // Token 15 runs onPostExecute with {contacts, deleted ids}, which rewrites the whole
            // table. The sync key is stored only when that task reports success.
            execute(15, params, new DaoResultCallback() {
                        @Override
                        public void onCallback(boolean success, Object result)
                        {
                            if (success)
                            {
                                UserPrefs.putString("contact_synckey", syncKey);
                            }
                        }
                        });

            // reload contacts from database
            execute(1, null, new DaoResultCallback() {
                
                @Override
                public void onCallback(boolean success, Object result)
                {
                    // This reload is submitted after the replacement task. A null result still
                    // reports the sync's error code, with a null list.
                    if (result != null)
                    {
                        List<ContactInfo> listInfo = (List<ContactInfo>)result;
                        if (!keepSelf)
                        {
                            // Only the first entry whose id equals the user id exactly
                            // (case-sensitive here) is removed. The loop stops right after the
                            // remove, so the index shift cannot skip an entry.
                            for (int i = 0; i < listInfo.size(); i++)
                            {
                                ContactInfo info = listInfo.get(i);
                                if (info.id.equals(AccountManager2.getUserId()))
                                {
                                    listInfo.remove(i);
                                    break;
                                }
                            }
                        }
                        
                        if (callback != null)
                        {
                            callback.onContactsSynced(nErrorCode, listInfo);
                        }
                    }
                    else
                    {
                        if (callback != null)
                        {
                            callback.onContactsSynced(nErrorCode, null);
                        }
                    }
                }
            });
        }
    }
    
    public boolean refreshContacts(boolean force, final ContactsLoadCallback callback)
    {
        // Without a valid session nothing is sent and false is returned. Otherwise the result of
        // starting the friend-request sync with key "0" is returned.
        if (!AccountManager2.isSessionValid())
        {
            return false;
        }
        
        return FriendApi.syncFriendRequests("0", new ContactLoadListener(callback));
    }
    
    @Override
    public void onPostExecute(BaseDao<ContactInfo> daoT, Object param) 
    {
        // param must be an Object[] holding {List<ContactInfo> contacts, List<String> deleted
        // ids}, as ContactSyncListener builds it.
        Object[] params = (Object[]) param;
        List<ContactInfo> newList = (List<ContactInfo>)params[0];
        List<String> deleteList = (List<String>)params[1];
        
        List<ContactInfo> result = new ArrayList<ContactInfo>();
        // Example: contacts A, B, C with deleted ids ["B"] leave A and C. A null delete list keeps
        // every contact, and an empty contact list leaves the table empty after the rewrite.
        if (!TextUtil.isListEmpty(newList))
        {
            for (ContactInfo info : newList)
            {
                if (deleteList == null) 
                {
                    result.add(info);
                }
                else if (!deleteList.contains(info.id))
                {
                    result.add(info);
                }
            }
        }
        // The table is cleared before the insert, so it ends up holding exactly the filtered list.
        daoT.deleteAllItems();
        daoT.insertAllItems(result);
    }
    
    class ContactLoadListener implements FriendApi.FriendRequestsCallback
    {
        ContactsLoadCallback callback = null;
        public ContactLoadListener(ContactsLoadCallback callback)
        {
            this.callback = callback;
        }
        @Override
        public void onFriendRequestsResult(final int nErrorCode, String syncKey,
                List<ContactInfo> listNewFriends,
                List<ContactInfo> listDeleteFriends) 
        {
            boolean isSuccess = ErrorCodes.isSuccessCode(nErrorCode);
            if (!isSuccess)
            {
                if (callback != null)
                {
                    callback.onContactsLoaded(nErrorCode, null);
                }
            }
            else if (callback != null)
            {
                // Only the new-friends list is passed on; on an error code the list is null.
                callback.onContactsLoaded(nErrorCode, listNewFriends);
            }
        }
    }
    public interface ContactsLoadCallback
    {
        void onContactsLoaded(int nErrorCode, List<ContactInfo> contactList);
    }
    
    public interface ContactItemCallback
    {
        void onContact(ContactInfo info);
    }

}

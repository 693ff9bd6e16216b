/*
 * Keeps cloud-memory file records in a SQLite table through the execute calls inherited from
 * DaoCache, and mirrors them in an in-memory map keyed by file id. uploadItems registers the items
 * by hash and sends them as a JSON list to the server. From the reply, files the server already
 * holds are set to state 3 and reported back remotely; the others are returned as missing so the
 * caller can pass them to startUpload, whose progress events update the map and database.
 * pauseTask, cancelTask and removeTask stop the stored handle and then set state 2, set state 9 or
 * delete the record. queryAll fills the id map, which isFinished, the progress listener and
 * updateRemoteState all read; the three HashMaps have no locking.
 */
package com.cydedex.cloud_memory.manager;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.cydedex.cloud_memory.CloudMemoryFile;
import com.cydedex.cloud_memory.ListResponse;
import com.cydedex.api.CloudDiskApi;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.manager.DaoCache;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CloudMemoryManager extends DaoCache<CloudMemoryFile> {
    protected static CloudMemoryManager instance;
    /**
     * Items wait here, keyed by content hash, until the server reply gives them an id; each
     * matched entry is removed.
     */
    private HashMap<String, CloudMemoryFile> pendingUploads = new HashMap<>();
    /**
     * Upload handles keyed by server-assigned file id; an entry is added in startUpload and
     * removed only by pause, cancel or remove.
     */
    private HashMap<String, TaskHandle> uploadTasks = new HashMap<>();

    /**
     * Filled by insertItem and queryAll; a record is seen by state and progress updates only if
     * its id is here.
     */
    private HashMap<String, CloudMemoryFile> itemsById = new HashMap<>();

    private CloudMemoryManager() {
    }

    /**
     * Creates the single instance on first call, rechecking inside the class lock so two racing
     * callers do not both construct it.
     */
    public static CloudMemoryManager getInstance() {
        if (instance == null) {
            synchronized (CloudMemoryManager.class) {
                if (instance == null) {
                    instance = new CloudMemoryManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected BaseDao<CloudMemoryFile> getDao() {
        // When the inherited dao is null, a dao for the current database helper is fetched on
        // every call, since the result is not stored.
        return dao != null ? dao : Ndao.getBaseDao(CloudMemoryFile.class, DatabaseHelper.getCurrent());
    }

    /**
     * Versions 29 and below get the table dropped and recreated, so all stored rows are lost; for
     * example old=29 rebuilds it and old=30 leaves it untouched.
     */
    public void upgradeTable(SQLiteDatabase db, int old, int now) {
        if (old <= 29) {
            BaseDao<CloudMemoryFile> baseDao = getDao();
            if (baseDao != null) {
                baseDao.dropTable(db);
                baseDao.createTable(db);
            }
        }
    }


    public boolean hasUploadTask(String id) {
        // An empty map answers false without a lookup.
        return !TextUtil.isMapEmpty(uploadTasks) ? uploadTasks.containsKey(id) : false;
    }

    public boolean isFinished(String id) {
        // True only for a mapped item whose state is 3; ids never loaded into itemsById report
        // false even if stored in the database.
        return !TextUtil.isMapEmpty(itemsById) && itemsById.get(id) != null ? itemsById.get(id).getState() == 3 : false;
    }


    /**
     * The handle is stopped before its elapsed duration is read, and the id is removed even when
     * no handle exists; with no handle the stored duration becomes 0.
     */
    public void pauseTask(String id) {
        long trans = 0;
        if (!TextUtil.isMapEmpty(uploadTasks)) {
            TaskHandle taskHandle = uploadTasks.get(id);
            if (taskHandle != null) {
                taskHandle.stop();
                // The cast requires every handle stored in uploadTasks to be a
                // UploadManager.UploadTask.
                trans = ((UploadManager.UploadTask) taskHandle).getDuration();
            }
            uploadTasks.remove(id);
        }

        if (!TextUtil.isMapEmpty(itemsById) && itemsById.get(id) != null) {
            CloudMemoryFile files = itemsById.get(id);
            files.setDuration(trans);
            files.setState(2);
            updateItem(files, null);
        }
    }

    /**
     * Same steps as pauseTask, but the handle is cancelled and the record gets state 9.
     */
    public void cancelTask(String id) {
        long trans = 0;
        if (!TextUtil.isMapEmpty(uploadTasks)) {
            TaskHandle taskHandle = uploadTasks.get(id);
            if (taskHandle != null) {
                taskHandle.cancel();
                trans = ((UploadManager.UploadTask) taskHandle).getDuration();
            }
            uploadTasks.remove(id);
        }

        if (!TextUtil.isMapEmpty(itemsById) && itemsById.get(id) != null) {
            CloudMemoryFile files = itemsById.get(id);
            files.setDuration(trans);
            files.setState(9);
            updateItem(files, null);
        }
    }

    /**
     * Unlike pause and cancel, no state or duration is written; the mapped record is deleted from
     * the database and dropped from the map.
     */
    public void removeTask(String id) {
        if (!TextUtil.isMapEmpty(uploadTasks)) {
            TaskHandle taskHandle = uploadTasks.get(id);
            if (taskHandle != null) {
                taskHandle.cancel();
            }
            uploadTasks.remove(id);
        }

        if (!TextUtil.isMapEmpty(itemsById)) {
            deleteItem(itemsById.get(id), null);
            itemsById.remove(id);
        }

    }


    /**
     * Items are keyed by hash before the request because the reply identifies files by hash; two
     * items with the same hash leave only the later one pending. Returns whatever sendCloudFiles
     * returns.
     */
    public boolean uploadItems(String server, String folderId, List<CloudMemoryFile> items, final ItemsCallback cb, final StateCallback stateCallback) {

        for (CloudMemoryFile it : items) {
            pendingUploads.put(it.getHash(), it);
        }

        String jsonArray = new Gson().toJson(items);
        return CloudDiskApi.sendCloudFiles(server, folderId, jsonArray, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(final int result, JSONObject jsonObject) {

                List<CloudMemoryFile> missingFiles = null;

                if (ErrorCodes.isSuccessCode(result)) {
                    ListResponse response = new Gson().fromJson(jsonObject.toString(), ListResponse.class);
                    if (response != null) {
                        List<CloudMemoryFile> remoteList = response.getData();
                        if (!TextUtil.isListEmpty(remoteList)) {
                            for (final CloudMemoryFile it : remoteList) {
                                // The server already has this content, so the local record takes
                                // the server id and limits, gets trans equal to its size and state
                                // 3, is inserted, and the server is told state 3.
                                if (it.getExists()) {
                                    String key = it.getHash();
                                    final CloudMemoryFile file = pendingUploads.get(key);
                                    if (file != null) {
                                        file.setId(it.getId());
                                        file.setLimit(it.getLimit());
                                        file.setLimitSize(it.getLimitSize());
                                        file.setLimitData(it.getLimitData());
                                        file.setTrans(file.getSize());
                                        file.setState(3);

                                        insertItem(file, null);
                                        pendingUploads.remove(key);

                                        // Copied to a final local so the inner status callback can
                                        // report it to stateCallback.
                                        final String id = file.getId();
                                        String svr = file.getServer();
                                        updateRemoteState(svr, file.getId(), 3, new HttpRequestManager.ResultCallback() {
                                            @Override
                                            public void onHttpResult(int result, JSONObject jsonObject) {
                                                if (stateCallback != null) {
                                                    stateCallback.onStateChanged(result, id, 3);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Content not yet on the server: the record gets its id and
                                    // limits and is inserted with its state unchanged, then listed
                                    // as missing so the caller can upload it.
                                    String key = it.getHash();
                                    CloudMemoryFile file = pendingUploads.get(key);
                                    if (file != null) {
                                        file.setId(it.getId());
                                        file.setLimit(it.getLimit());
                                        file.setLimitSize(it.getLimitSize());
                                        file.setLimitData(it.getLimitData());

                                        if (missingFiles == null) missingFiles = new ArrayList<>();
                                        missingFiles.add(file);

                                        insertItem(file,null);
                                        pendingUploads.remove(key);
                                    }
                                }
                            }
                        }
                    }
                }

                // missingFiles stays null on a failed request, an empty reply list, or when every
                // file already exists; reply entries whose hash is not pending are ignored.
                if (cb != null) {
                    cb.onItemsResult(result, missingFiles);
                }
            }
        });
    }

    /**
     * The listener's id parameter hides the outer id, so the map lookup uses the id reported by
     * the upload. Each progress event writes total into size, loaded into trans and state 1, and
     * then persists the record.
     */
    public void startUpload(String server, final String id, String mime, String path, long start, long duration, UploadManager.ProgressListener cb) {
        TaskHandle handle = CloudDiskApi.uploadCloudFile(server, id, mime, path, start, duration, new UploadManager.ProgressListener() {
            @Override
            public void onProgress(String id, long total, long loaded) {
                Logger.debug("totalSize:" + total + ",loadSize:" + loaded);
                CloudMemoryFile it = itemsById.get(id);
                if (it != null) {
                    it.setSize(total);
                    it.setTrans(loaded);
                    it.setState(1);
                    updateItem(it, null);
                }
            }

            @Override
            public void onResult(int result, String id, JSONObject jsonObject) {
                Logger.info("result:" + result);
                if (ErrorCodes.isSuccessCode(result)) {
                }

                // The caller is notified for every result code; nothing here removes the handle,
                // so hasUploadTask stays true after the upload ends.
                if (cb != null) {
                    cb.onResult(result, id, jsonObject);
                }
            }
        });

        // The handle is stored under id only after uploadCloudFile returns, so hasUploadTask is
        // false until then.
        if (uploadTasks != null) {
            // The handle is stored only after uploadCloudFile returns.
            uploadTasks.put(id, handle);
        }

    }


    /**
     * On a success code the mapped item takes the new state and is persisted; items missing from
     * itemsById change only on the server. The callback receives every result.
     */
    public boolean updateRemoteState(String svr, final String id, final int state,
                                     final HttpRequestManager.ResultCallback callback) {
        return CloudDiskApi.setFileStatus(svr, id, state, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObject) {
                if (ErrorCodes.isSuccessCode(result)) {
                    if (3 == state) {
                        CloudMemoryFile f = itemsById.get(id);
                        if (f != null) {
                            f.setState(state);
                            updateItem(f, null);
                        }
                    } else {
                        CloudMemoryFile f = itemsById.get(id);
                        if (f != null) {
                            f.setState(state);
                            updateItem(f, null);
                        }
                    }
                }

                if (callback != null) {
                    callback.onHttpResult(result, jsonObject);
                }
            }
        });
    }

    /**
     * Returns the live map, so a caller's changes affect every state lookup here.
     */
    public HashMap<String, CloudMemoryFile> getItemMap() {
        return itemsById;
    }


    /**
     * Builds a quoted, comma-separated list: for hashes a and b'c the query ends with In
     * ('a','b''c'). Always returns true; if building the query throws, the trace is printed and
     * the listener is never called.
     */
    public boolean queryByHashes(final List<String> hashes, final ListResultListener<CloudMemoryFile> listener) {

        final StringBuilder items = new StringBuilder();
        for (int i = 0; i < hashes.size(); i++) {
            // single quotes are doubled so a hash stays inside its SQL literal
            String hash = String.valueOf(hashes.get(i)).replace("'", "''");
            if (i != hashes.size() - 1) {
                items.append("'").append(hash).append("'").append(",");
            } else {
                items.append("'").append(hash).append("'");
            }
        }

        try {
            String sql = String.format("select * FROM %s WHERE %s In (%s);",
                    getDao().getTableName(), "hash", items.toString());
            queryBySql(sql, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public boolean queryBySql(final String sql, final ListResultListener<CloudMemoryFile> listener) {
        // Operation 2 runs the raw SQL; the listener gets the result cast to a list whether or not
        // success is set.
        execute(2, sql, new DaoResultCallback() {
            @Override
            public void onCallback(boolean success, Object result) {
                List<CloudMemoryFile> items = (List<CloudMemoryFile>) result;

                if (listener != null) {
                    listener.onResult(items);
                }
            }
        });

        return true;
    }


    public boolean queryAll(final ListResultListener<CloudMemoryFile> listener) {
        // Operation 1 loads every row, but only rows whose upload flag is set enter itemsById; the
        // listener still receives the full list.
        execute(1, null, new DaoResultCallback() {
            @Override
            public void onCallback(boolean success, Object result) {
                List<CloudMemoryFile> items = (List<CloudMemoryFile>) result;
                if (success && !TextUtil.isListEmpty(items)) {
                    for (CloudMemoryFile it : items) {
                        if (itemsById != null) {
                            if (it.isIsUpload()) {
                                itemsById.put(it.getId(), it);
                            }
                        }
                    }
                }

                if (listener != null) {
                    listener.onResult(items);
                }
            }
        });

        return true;
    }


    private boolean insertItem(final CloudMemoryFile file, final ItemResultCallback<CloudMemoryFile> cb) {
        // The map is updated before the asynchronous insert, so lookups find the file even before
        // the database write completes.
        itemsById.put(file.getId(), file);
        // The callback runs only on success, so it always receives 0.
        execute(5, file, new DaoResultCallback() {
            @Override
            public void onCallback(boolean success, Object result) {
                if (cb != null && success) {
                    cb.onItemResult(success ? 0 : -1, file);
                }
            }
        });

        return true;
    }


    private boolean updateItem(final CloudMemoryFile file, final TypedItemCallback<CloudMemoryFile> cb) {
        // Operation 3 persists the record; itemsById is left unchanged, and cb is called only on
        // success.
        execute(3, file, new DaoResultCallback() {
            @Override
            public void onCallback(boolean success, Object result) {
                if (cb != null && success) {
                    cb.onItem(success ? 0 : -1, file);
                }
            }
        });

        return true;
    }


    private boolean deleteItem(final CloudMemoryFile file, final BoolCallback cb) {
        // Operation 4 deletes the record; cb is called only on success, so it always receives
        // true.
        execute(4, file, new DaoResultCallback() {
            @Override
            public void onCallback(boolean success, Object result) {
                if (cb != null && success) {
                    cb.onBoolResult(success);
                }
            }
        });

        return true;
    }


    /**
     * Receives the result code of the upload-list request and the files the server does not yet
     * hold.
     */
    public interface ItemsCallback {
        void onItemsResult(int result, List<CloudMemoryFile> items);
    }

    /**
     * Receives the result code of the remote status call along with the file id and the state that
     * was sent.
     */
    public interface StateCallback {
        void onStateChanged(int result, String id, int state);
    }
}

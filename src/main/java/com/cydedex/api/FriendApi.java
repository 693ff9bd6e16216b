/*
 * Wraps the friend and contact server calls: each public static method checks the session, builds
 * an HttpRequest (or an UploadRequest for files) carrying the token id, and sends it with a
 * handler object. The handler parses the JSON reply and forwards the result code plus parsed data
 * to a caller-supplied callback interface. Every handler calls its callback when one is set, even
 * when parsing throws, passing whatever was parsed so far. updateContactSettings differs: it first
 * looks the contact up in ContactCache and saves the locally edited contact back only after a
 * success reply. The two sync methods send a sync key and hand back the server's new key for the
 * next call.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.ContactCache;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.RequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.result.UploadRequest;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云朋友，云联系人相关的网络请求api接口
 */
public class FriendApi {
    /**
     * Turns a contact sync reply into three outputs: the new contact sync key, the contacts to add
     * or update, and the ids to delete.
     */
    static class ContactSyncHandler implements HttpRequestManager.ResultCallback {
        ContactSyncCallback callback = null;

        public ContactSyncHandler(ContactSyncCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            // These three stay null unless the code is a success, so the callback can receive null
            // lists. dlist is also null on success when the reply has no del_contact_list.
            ArrayList<ContactInfo> clist = null;
            ArrayList<String> dlist = null;
            String synckey = null;

            try {
                if (ErrorCodes.isSuccessCode(result)) {
                    json = json.getJSONObject("data");

                    // getString throws if the key is missing, which jumps to the catch before
                    // clist is created, so the callback then gets a success code with a null key
                    // and null lists.
                    synckey = json.getString("contact_synckey");

                    // mod_contact_list
                    clist = new ArrayList<ContactInfo>();
                    if (json.has("mod_contact_list")) {
                        JSONArray jarr = json.getJSONArray("mod_contact_list");
                        for (int i = 0; i < jarr.length(); i++) {
                            // Entries for which createFromJson returns null are skipped rather
                            // than added.
                            ContactInfo info = ContactInfo.createFromJson(jarr.getJSONObject(i));
                            if (info != null) {
                                clist.add(info);
                            }
                        }
                    }

                    // del_contact_list
                    if (json.has("del_contact_list")) {
                        dlist = new ArrayList<String>();
                        JSONArray jarr = json.getJSONArray("del_contact_list");
                        for (int i = 0; i < jarr.length(); i++) {
                            dlist.add(jarr.getString(i));
                        }
                    }

                    // support_contact_list
                    if (json.has("support_contact_list")) {
                        // Support contacts are merged into the same clist as modified contacts,
                        // with their username and nickname both overwritten by the localized
                        // public name string.
                        JSONArray jarr = json.getJSONArray("support_contact_list");
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject js = jarr.getJSONObject(i);
                            ContactInfo info = ContactInfo.createFromJson(js);
                            if (info != null) {
                                info.username = ResourceHelper.getString(R.string.txt_public_name);
                                info.nickname = ResourceHelper.getString(R.string.txt_public_name);
                                clist.add(info);
                            }

                            // save support contact list id
                            String id = js.getString("id");
                            if (!TextUtils.isEmpty(id)) {
                                UserPrefs.putString("support_list_id", id);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed. The finally block still delivers the
                // original result code, so a success code can arrive with partly filled lists.
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    callback.onContactSyncResult(result, synckey, clist, dlist);
                }
            }
        }
    }

    /**
     * Splits the friend request list by each entry's "add" flag. For example, add 0 goes to flist
     * (the callback's newFriends), and any other value goes to alist (requestedFriends).
     */
    static class FriendRequestsHandler implements HttpRequestManager.ResultCallback {
        FriendRequestsCallback callback = null;

        public FriendRequestsHandler(FriendRequestsCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            // Unlike the contact sync handler, both lists start empty rather than null, so the
            // callback always gets non-null lists, empty on failure.
            ArrayList<ContactInfo> flist = new ArrayList<ContactInfo>();
            ArrayList<ContactInfo> alist = new ArrayList<ContactInfo>();
            String synckey = null;

            try {
                if (ErrorCodes.isSuccessCode(result)) {
                    json = json.getJSONObject("data");

                    synckey = json.getString("friend_synckey");

                    if (json.has("friend_request_list")) {
                        JSONArray jarr = json.getJSONArray("friend_request_list");
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject js = jarr.getJSONObject(i);
                            ContactInfo info = ContactInfo.createFromJson(js);
                            if (info != null) {
                                // getInt throws when "add" is absent, ending the loop. Entries
                                // already sorted are still delivered with the original code.
                                int add = js.getInt("add");
                                if (add == 0) {
                                    flist.add(info);
                                } else {
                                    alist.add(info);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    callback.onFriendRequestsResult(result, synckey, flist, alist);
                }
            }
        }
    }

    /**
     * Handles replies whose top-level "data" is an array of users plus an integer "addition". The
     * list is null on a non-success code.
     */
    static class ContactInfoExListHandler implements HttpRequestManager.ResultCallback {
        ContactInfoExListCallback callback = null;

        public ContactInfoExListHandler(ContactInfoExListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            List<ContactInfoEx> list = null;
            int addition = 0;

            try {
                if (ErrorCodes.isSuccessCode(result)) {
                    list = new ArrayList<ContactInfoEx>();

                    JSONArray jarr = json.getJSONArray("data");
                    // "addition" is read before the loop, so if it is missing the list stays empty
                    // and addition stays 0.
                    addition = json.getInt("addition");
                    for (int i = 0; i < jarr.length(); i++) {
                        ContactInfoEx info = ContactInfoEx.createFromJson(jarr.getJSONObject(i));
                        list.add(info);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    callback.onContactInfoListResult(result, list, addition);
                }
            }
        }
    }

    /**
     * Parses a single user from the reply's "data" object. info stays null on failure or when
     * "data" is absent.
     */
    static class ContactInfoExHandler implements HttpRequestManager.ResultCallback {
        ContactInfoExCallback callback = null;

        public ContactInfoExHandler(ContactInfoExCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            ContactInfoEx info = null;
            try {
                if (ErrorCodes.isSuccessCode(result)) {
                    if (json.has("data")) {
                        info = ContactInfoEx.createFromJson(json.getJSONObject("data"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    callback.onContactInfoResult(result, info);
                }
            }
        }
    }

    /**
     * Ignores the reply body and passes only the result code on.
     */
    static class SimpleResultHandler implements HttpRequestManager.ResultCallback {
        ResultCallback callback = null;

        public SimpleResultHandler(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int result, JSONObject json) {
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    /**
     * Implements the upload manager's JsonCallback rather than HttpRequestManager's, because it is
     * used with RequestManager.startUpload.
     */
    static class UploadUrlHandler implements RequestManager.JsonCallback {
        UploadUrlCallback callback = null;
        String localPath = null;

        public UploadUrlHandler(UploadUrlCallback callback, String localPath) {
            this.callback = callback;
            this.localPath = localPath;
        }

        @Override
        public void onResult(int result, JSONObject json) {
            String url = null;
            try {
                if (ErrorCodes.isSuccessCode(result)) {
                    // The url is read from the top level of the reply, not from a "data" object as
                    // in the other handlers.
                    url = json.getString("url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called after the try/catch rather than in a finally, yet still reached after any
            // caught exception, with url null in that case.
            if (callback != null) {
                callback.onUrlResult(result, url);
            }
        }
    }

    public interface ResultCallback {
        public void onResult(int result);
    }

    /**********************************************************************************************
     * 更新联系人信息
     * @param facesnap_id - 好友Id
     * @param label - 标签，为null时不修改
     * @param note_name - 备注名称，为null时不修改
     * @param sharemoment - 是否将自己的朋友圈分享给对方好友(小于0时不修改)
     * @param hidemoment - 是否不看对方的朋友圈信息(小于0时不修改)
     * @param callback - 回调接口
     * @return 是否发送请求成功
     *********************************************************************************************/
    public static boolean updateContactSettings(final String facesnap_id, final String label, final String note_name, final int sharemoment, final int hidemoment, final ResultCallback callback) {

        // Returns true once the cache lookup has started. The request itself is built and sent
        // later, inside onContact, so true does not mean the request was sent.
        if (!AccountManager2.isSessionValid()) {
            return false;
        }
        ContactCache contactCache = ContactCache.getInstance();
        if (contactCache == null) {
            return false;
        }

        contactCache.getContactById(facesnap_id, new ContactCache.ContactItemCallback() {
            @Override
            public void onContact(ContactInfo contactInfo) {
                // If the cache has no such contact, nothing is sent and the caller's callback is
                // never invoked.
                if (contactInfo == null) return;

                // Each changed field is written to contactInfo as its parameter is added, before
                // the server replies. The edited object is persisted only on success.
                HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_MOMENTS,
                        HostConfig.friendModifyPath);
                httpReq.addParam("tokenid", AccountManager2.getTokenId());
                httpReq.addParam("friend_id", facesnap_id);
                if (label != null) {
                    httpReq.addParam("label", label);
                    contactInfo.label = label;
                }
                if (note_name != null) {
                    httpReq.addParam("note_name", note_name);
                    contactInfo.note = note_name;
                }
                // A negative value means leave unchanged. For example, sharemoment -1 omits
                // share_moment, while 0 or 1 is sent and copied to the contact.
                if (sharemoment >= 0) {
                    httpReq.addParam("share_moment", sharemoment);
                    contactInfo.sharemoment = sharemoment;
                }
                if (hidemoment >= 0) {
                    httpReq.addParam("hide_moment", hidemoment);
                    contactInfo.hidemoment = hidemoment;
                }

                HttpRequestManager.sendRequest(httpReq, new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int result, JSONObject data) {
                        if (ErrorCodes.isSuccessCode(result)) {
                            // Saves the locally edited contact with no completion callback. On
                            // failure the edits stay only on the in-memory object.
                            contactCache.saveContact(contactInfo, null);
                        }

                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        });

        return true;
    }

    public interface ContactInfoExCallback {
        public void onContactInfoResult(int result, ContactInfoEx info);
    }

    /**********************************************************************************************
     * 通过用户id获取用户信息请求
     * @param friendid - 好友id
     * @param callback -  ContactInfoExCallback
     * @return 是否发送请求成功
     *********************************************************************************************/
    public static boolean fetchContactInfo(String friendid,
            ContactInfoExCallback callback) {
        if (!AccountManager2.isSessionValid())
            return false;

        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.friendAddPath);
        httpReq.addParam("tokenid", AccountManager2.getTokenId());
        httpReq.addParam("friend_id", friendid);
        // The result is whatever sendRequest reports. The reply's "data" object is parsed by
        // ContactInfoExHandler.
        return HttpRequestManager.sendRequest(httpReq, new ContactInfoExHandler(callback));
    }

    /**********************************************************************************************
     * 删除好友
     * @param reqid - 好友id
     * @param callback -  ResultCallback
     * @return 是否发送请求成功
     * <p/>
     *********************************************************************************************/
    public static boolean deleteContact(String reqid, ResultCallback callback) {
        if (!AccountManager2.isSessionValid())
            return false;

        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_MOMENTS,
                HostConfig.friendDeletePath);
        httpReq.addParam("tokenid", AccountManager2.getTokenId());
        httpReq.addParam("friend_id", reqid);
        return HttpRequestManager.sendRequest(httpReq, new SimpleResultHandler(callback));
    }

    /**********************************************************************************************
     * 响应好友请求
     * @param reqid
     * @param accept -  是否同意好友请求
     * @param callback -  ResultCallback
     * @return 是否发送请求成功
     * <p/>
     *********************************************************************************************/
    public static boolean respondToRequest(String reqid, boolean accept, ResultCallback callback) {
        if (!AccountManager2.isSessionValid())
            return false;

        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_MOMENTS,
                HostConfig.friendAcceptPath);
        httpReq.addParam("tokenid", AccountManager2.getTokenId());
        httpReq.addParam("request_id", reqid);
        // The boolean is sent as an integer, 1 for accept and 0 for reject.
        httpReq.addParam("accept", accept ? 1 : 0);
        return HttpRequestManager.sendRequest(httpReq, new SimpleResultHandler(callback));
    }

    public interface UploadUrlCallback {
        public void onUrlResult(int result, String url);
    }

    /**********************************************************************************************
     * 文件上传请求
     * @param picPath -  图片加载地址
     * @param callback - 回调接口
     * @return Task Handle
     * <p/>
     *********************************************************************************************/
    public static TaskHandle uploadFile(String picPath, UploadUrlCallback callback) {
        // Returns null instead of a handle when there is no valid session or the path is empty.
        // Otherwise it returns the TaskHandle from startUpload.
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(picPath)) {
            return null;
        }

        UploadRequest fileUpload = new UploadRequest(HostType.HOST_TYPE_FILE_SERVER,
                HostConfig.fileUploadPath);
        fileUpload.addParam("tokenid", AccountManager2.getTokenId());
        fileUpload.addParam("physical_id", "");
        fileUpload.addParam("file_type", 3);
        // Uses the same file type value 3 as the file_type parameter above.
        fileUpload.setFileInfo("file_name", picPath, 3);
        fileUpload.addParam("file_name", fileUpload.getLocalFile().getName());
        return RequestManager.startUpload(fileUpload, new UploadUrlHandler(callback, picPath));
    }

    public interface ContactInfoExListCallback {
        public void onContactInfoListResult(int result, List<ContactInfoEx> list, int addition);
    }

    /**********************************************************************************************
     * 搜索用户
     * @param key -  搜索关键字
     * @param start - 开始请求位置
     * @param callback -  回调接口
     * @return 是否发送请求成功
     * <p/>
     * user_name   //用户名或昵称
     * multiple    //固定为1
     * start      //查找好友在列表中的搜索位置
     * count  //每页返回的数量
     *********************************************************************************************/
    public static boolean searchUsers(String key, int start, ContactInfoExListCallback callback) {
        if (!AccountManager2.isSessionValid())
            return false;

        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.friendSearchPath);
        httpReq.addParam("tokenid", AccountManager2.getTokenId());
        httpReq.addParam("user_name", key);
        httpReq.addParam("multiple", 1);
        httpReq.addParam("start", start);
        // The page size is fixed at 10, so a caller paging through results passes start 0, then
        // 10, then 20.
        httpReq.addParam("count", 10);
        return HttpRequestManager.sendRequest(httpReq, new ContactInfoExListHandler(callback));
    }

    /**
     * newFriends holds requests whose "add" flag is 0, and requestedFriends holds the rest.
     */
    public interface FriendRequestsCallback {
        public void onFriendRequestsResult(int result, String synckey,
                List<ContactInfo> newFriends, List<ContactInfo> requestedFriends);
    }

    /**********************************************************************************************
     * 拉取好友请求的同步api
     * @param synckey -  同步键值
     * @param callback - 回调接口
     * @return 是否发送请求成功
     *********************************************************************************************/
    public static boolean syncFriendRequests(String synckey, FriendRequestsCallback callback) {
        if (!AccountManager2.isSessionValid())
            return false;

        // A first sync passes null or an empty key, which is sent as "0".
        synckey = TextUtils.isEmpty(synckey) ? "0" : synckey;
        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_MOMENTS,
                HostConfig.friendRequestPath);
        httpReq.addParam("tokenid", AccountManager2.getTokenId());
        httpReq.addParam("friend_synckey", synckey);
        return HttpRequestManager.sendRequest(httpReq, new FriendRequestsHandler(callback));
    }

    /**********************************************************************************************
     * 拉取好友列表的同步api
     * @param synckey -  同步键值
     * @param callback -  回调接口
     * @return 是否发送请求成功
     * <p/>
     * synckey为空时按"0"发送
     *********************************************************************************************/
    public static boolean syncContacts(String synckey, ContactSyncCallback callback) {
        if (!AccountManager2.isSessionValid())
            return false;

        synckey = TextUtils.isEmpty(synckey) ? "0" : synckey;
        HttpRequest httpReq = new HttpRequest(HostType.HOST_TYPE_MOMENTS, HostConfig.getContactPath);
        httpReq.addParam("tokenid", AccountManager2.getTokenId());
        httpReq.addParam("contact_synckey", synckey);
        // ContactSyncHandler returns the server's new contact_synckey, which callers pass back
        // here on the next sync.
        return HttpRequestManager.sendRequest(httpReq, new ContactSyncHandler(callback));
    }

    /**
     * dlist carries ids as strings, and clist can include support contacts renamed to the public
     * name.
     */
    public interface ContactSyncCallback {
        public void onContactSyncResult(int result, String synckey,
                List<ContactInfo> clist, List<String> dlist);
    }
}

/*
 * Builds and sends the social-feed requests: publishing a post, uploading a picture, paging one
 * user's posts, fetching their album, one post, or a post's comments, and posting or deleting a
 * comment. Each public method first needs a valid session. It adds the session token and
 * normalized parameters, then passes the request to a request manager together with a handler
 * object. The handler holds what the request needs to build its result locally, such as text,
 * picture ids or a reply target. It parses the JSON reply only for a success code, catches parse
 * exceptions, and then calls the caller's callback, if one was given, with the raw code and
 * whatever was parsed.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.data.CommentItem;
import com.cydedex.data.MomentItem;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.PictureCache;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.HttpRequestManager.ResultCallback;
import com.cydedex.result.RequestManager;
import com.cydedex.result.RequestManager.JsonCallback;
import com.cydedex.result.TaskHandle;
import com.cydedex.result.UploadRequest;
import com.cydedex.support.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static entry points, with no shared state. A method returns false (or null for the upload)
 * without sending anything when the session is invalid or, for most methods, a required id or path
 * is empty.
 */
public class MomentApi {
    public interface MomentPublishCallback {
        /**
         * data is the server's since_time and stays -1 when the call fails. info stays null unless
         * the result code is a success code.
         */
        void onMomentPublished(int code, long data, MomentItem info);
    }

    public interface FileUploadCallback {
        void onFileUploaded(int code, String fileName);
    }

    public interface MomentListCallback {
        /**
         * sinceTime is -1 when the reply did not carry it. addList and delList are null when their
         * arrays were absent, not empty.
         */
        void onMomentListLoaded(int code, boolean isDeleted, long sinceTime, boolean more, List<MomentItem> addList, List<String> delList);
    }

    public interface PictureListCallback {
        void onPictureListLoaded(int code, boolean isDeleted, List<String> list);
    }

    public interface MomentDetailCallback {
        void onMomentDetailLoaded(int code, MomentItem info);
    }

    public interface CommentListCallback {
        void onCommentListLoaded(int code, List<CommentItem> commentList, List<CommentItem> likeList);
    }

    public interface CommentPostCallback {
        void onCommentPosted(int code, CommentItem info);
    }

    public interface CommentDeleteCallback {
        void onDeleteResult(int code);
    }

    /**
     * Returns the result of sendRequest, which reports whether the request was dispatched, not
     * whether the post was published. The outcome arrives later through the callback.
     */
    public static boolean publishMoment(String clientMsgid, int isRepost, long since_time, String describe, List<String> resourceid, MomentPublishCallback callback) {
        if (!AccountManager2.isSessionValid()) return false;
        String msgid = TextUtils.isEmpty(clientMsgid) ? "0" : clientMsgid;
        // Any repost flag other than 0 or 1 is sent as 0, so isRepost = 2 sends repost=0.
        int flag = (isRepost == 0 || isRepost == 1) ? isRepost : 0;
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.snsPostPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("client_msgid", msgid);
        request.addParam("repost", flag);
        request.addParam("since_time", since_time);
        // An empty or null description is left out entirely rather than sent as an empty content
        // field.
        if (!TextUtils.isEmpty(describe)) {
            request.addParam("content", describe);
        }
        if (!TextUtil.isListEmpty(resourceid)) {
            for (String id : resourceid) {
                // The same bracketed key is added once per id, keeping list order. Two ids "a","b"
                // send pictureid_list[]=a and pictureid_list[]=b.
                request.addParam("pictureid_list[]", id);
            }
        }

        // The handler keeps describe and resourceid because the reply holds only ids and times.
        // The local MomentItem is filled from these arguments.
        return HttpRequestManager.sendRequest(request, new MomentPublishHandler(describe, resourceid, callback));
    }

    /**
     * Unlike the other calls, this goes through the upload path and returns a TaskHandle, or null
     * when there is no session or src is empty.
     */
    public static TaskHandle uploadFile(String src, FileUploadCallback callback) {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(src)) return null;
        UploadRequest request = new UploadRequest(HostConfig.HostType.HOST_TYPE_FILE_SERVER, HostConfig.fileUploadPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("physical_id", "");
        request.addParam("file_type", 3);
        request.setFileInfo("file_name", src, 3);
        File file = request.getLocalFile();
        // File.getName keeps only the last path segment, so only the local file's base name is
        // sent as file_name, never the full path.
        request.addParam("file_name", file.getName());

        // The local path travels with the handler so the uploaded picture can be linked to its URL
        // once the upload succeeds.
        return RequestManager.startUpload(request, new FileUploadHandler(callback, src));
    }

    public static boolean getMomentList(String uid, long utcTime, long maxTime, String min_id, String max_id, int count, MomentListCallback callback) {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(uid)) return false;

        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.snsUserPagePath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        // Negative times are clamped to 0, and empty ids become "0". For example, utcTime = -5 and
        // min_id = "" send since_time=0 and min_id=0. count is sent unchecked.
        utcTime = utcTime < 0 ? 0 : utcTime;
        maxTime = maxTime < 0 ? 0 : maxTime;
        min_id = TextUtils.isEmpty(min_id) ? "0" : min_id;
        max_id = TextUtils.isEmpty(max_id) ? "0" : max_id;
        request.addParam("friend_id", uid);
        request.addParam("since_time", utcTime);
        request.addParam("max_time", maxTime);
        request.addParam("min_id", min_id);
        request.addParam("max_id", max_id);
        request.addParam("count", count);

        return HttpRequestManager.sendRequest(request, new MomentListHandler(callback));
    }

    /**
     * Requests the picture list of one user. Returns false without sending when there is no
     * session or uid is empty.
     */
    public static boolean getPictureList(String uid, PictureListCallback callback) {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(uid)) return false;

        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.snsAlbumPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("friend_id", uid);

        return HttpRequestManager.sendRequest(request, new PictureListHandler(callback));
    }

    /**
     * Requests a single post by id. The handler converts the whole "data" object with
     * MomentItem.createFromJson.
     */
    public static boolean getMomentDetail(String momentid, MomentDetailCallback callback) {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(momentid)) return false;

        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.snsGetMomentPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("moment_id", momentid);

        return HttpRequestManager.sendRequest(request, new MomentDetailHandler(callback));
    }

    public static boolean getCommentList(String momentid, String commentid, int getnum, CommentListCallback callback) {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(momentid)) return false;
        // An empty commentid is sent as "0". getnum is passed through unchanged as count.
        commentid = TextUtils.isEmpty(commentid) ? "0" : commentid;

        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.snsNewCommentPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("moment_id", momentid);
        request.addParam("comment_id", commentid);
        request.addParam("count", getnum);

        return HttpRequestManager.sendRequest(request, new CommentListHandler(callback));
    }

    /**
     * isComment false sends only is_comment=0 with no text or to_user, and content may then be
     * empty. A real comment needs non-empty content, or nothing is sent. clientMsgid is sent as
     * given here, with no "0" default as in publishMoment.
     */
    public static boolean postComment(String clientMsgid, int isRepost, String momentid, boolean isComment, String toUID, String content, CommentPostCallback callback) {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(momentid)) return false;
        if (isComment && TextUtils.isEmpty(content)) return false;

        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.snsCommentPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("client_msgid", clientMsgid);
        request.addParam("repost", isRepost);
        request.addParam("moment_id", momentid);
        request.addParam("is_comment", isComment ? 1 : 0);
        if (isComment) {
            // The reassigned toUID also reaches CommentPostHandler. So for a comment with no
            // target, the built item's replyid is "0", while for a like it is whatever the caller
            // passed.
            toUID = TextUtils.isEmpty(toUID) ? "0" : toUID;
            request.addParam("to_user", toUID);
            request.addParam("text", content);
        }

        return HttpRequestManager.sendRequest(request, new CommentPostHandler(isComment, toUID, content, callback));
    }

    public static boolean deleteComment(String momentid, String commentid, CommentDeleteCallback callback) {
        if (!AccountManager2.isSessionValid() || TextUtils.isEmpty(momentid)) return false;

        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_MOMENTS, HostConfig.snsDeletePath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("moment_id", momentid);
        // With an empty commentid, only moment_id is sent to the delete path.
        if (!TextUtils.isEmpty(commentid)) {
            request.addParam("comment_id", commentid);
        }

        return HttpRequestManager.sendRequest(request, new CommentDeleteHandler(callback));
    }

    /**
     * Turns a publish reply into a MomentItem that merges the server's id and timestamp with the
     * locally kept text and picture ids.
     */
    static class MomentPublishHandler implements ResultCallback {
        MomentPublishCallback callback = null;
        String describe;
        List<String> resourceid;

        public MomentPublishHandler(String describe, List<String> resourceid, MomentPublishCallback callback) {
            this.describe = describe;
            this.resourceid = resourceid;
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject data) {
            // -1 marks "no since_time" for the callback when the call failed or parsing threw.
            long since_time = -1;
            MomentItem info = null;
            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    // A missing "data" or key throws JSONException. It is caught and printed, and
                    // the callback below still runs with whatever was set before the throw.
                    JSONObject json = data.getJSONObject("data");
                    info = new MomentItem();
                    since_time = json.getLong("since_time");
                    info.momentid = json.getString("momentid");
                    info.timestamp = json.getLong("timestamp");
                    info.describe = describe;
                    info.resourceid = resourceid;
                    // The author is taken to be the current account, because the reply does not
                    // name one.
                    info.userid = AccountManager2.getUserId();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (callback != null) callback.onMomentPublished(resultCode, since_time, info);
        }
    }

    /**
     * Handles the file-server reply. Unlike the other handlers, it reads "url" from the top-level
     * object, not from a nested "data" object.
     */
    static class FileUploadHandler implements JsonCallback {
        FileUploadCallback callback = null;
        String localPath = null;

        public FileUploadHandler(FileUploadCallback callback, String localPath) {
            this.callback = callback;
            this.localPath = localPath;
        }

        @Override
        public void onResult(int resultCode, JSONObject data) {
            String fileUrl = null;

            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    fileUrl = data.getString("url");

                    // Registers the local file under the returned URL in PictureCache, so the
                    // uploaded picture is cached against that URL.
                    PictureCache.cacheLocalImage(fileUrl, localPath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // fileUrl stays null on failure or when "url" is missing, so callers must check both
            // the code and the name.
            if (callback != null) callback.onFileUploaded(resultCode, fileUrl);
        }
    }

    /**
     * Parses one page of a user's posts. Added posts and deleted post ids arrive as separate
     * lists.
     */
    static class MomentListHandler implements ResultCallback {
        MomentListCallback callback = null;

        public MomentListHandler(MomentListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject data) {
            boolean isDeleted = false;
            boolean more = false;
            long sinceTime = -1;
            List<MomentItem> addList = null;
            List<String> delList = null;
            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    JSONObject json = data.getJSONObject("data");
                    // Without user_deleted, nothing is parsed. The callback then gets isDeleted
                    // false, sinceTime -1, more false and null lists, even for a success code.
                    if (json.has("user_deleted")) {
                        isDeleted = (json.getInt("user_deleted") == 1);
                        // Paging fields are read only for a live user whose reply has since_time.
                        // more is true only for the value 1, so 0 or 2 both give false.
                        if (!isDeleted && json.has("since_time")) {
                            sinceTime = json.getLong("since_time");
                            more = (json.getInt("more") == 1);

                            if (json.has("add_moment_list")) {
                                JSONArray array = json.getJSONArray("add_moment_list");
                                addList = new ArrayList<>();
                                for (int i = 0;i < array.length();++i) {
                                    MomentItem item = MomentItem.createFromJson(array.getJSONObject(i));
                                    // Entries that createFromJson rejects with null are dropped,
                                    // so addList can be shorter than the JSON array.
                                    if (item != null) addList.add(item);
                                }
                            }

                            if (json.has("del_moment_list")) {
                                JSONArray array = json.getJSONArray("del_moment_list");
                                delList = new ArrayList<>();
                                for (int i = 0;i < array.length();++i) {
                                    delList.add(array.getString(i));
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The callback sits in finally so it runs after a caught parse error too, with
                // whatever fields were set before the exception.
                if (callback != null) {
                    callback.onMomentListLoaded(resultCode, isDeleted, sinceTime, more, addList, delList);
                }
            }
        }
    }

    /**
     * Parses a user's album into picture strings, unless the reply marks the user as deleted.
     */
    static class PictureListHandler implements ResultCallback {
        PictureListCallback callback = null;

        public PictureListHandler(PictureListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject data) {
            boolean isDeleted = false;
            List<String> pictureList = null;
            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    JSONObject json = data.getJSONObject("data");
                    if (json.has("user_deleted")) {
                        isDeleted = (json.getInt("user_deleted") == 1);
                        if (!isDeleted) {
                            // For a live user, picture_list is required. If it is missing, the
                            // throw leaves pictureList null while isDeleted is already false.
                            JSONArray pictureArray = json.getJSONArray("picture_list");
                            pictureList = new ArrayList<>();
                            for (int i = 0;i < pictureArray.length();++i) {
                                pictureList.add(pictureArray.getString(i));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) callback.onPictureListLoaded(resultCode, isDeleted, pictureList);
        }
    }

    /**
     * On success, the whole "data" object becomes one MomentItem. info is null if createFromJson
     * returns null or the key is missing.
     */
    static class MomentDetailHandler implements ResultCallback {
        MomentDetailCallback callback = null;

        public MomentDetailHandler(MomentDetailCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject data) {
            MomentItem info = null;
            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    info = MomentItem.createFromJson(data.getJSONObject("data"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) callback.onMomentDetailLoaded(resultCode, info);
        }
    }

    /**
     * Splits a reply into comments and likes, both built with CommentItem.createFromJson, with
     * null results skipped.
     */
    static class CommentListHandler implements ResultCallback {
        CommentListCallback callback = null;

        public CommentListHandler(CommentListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject data) {
            List<CommentItem> commentList = null;
            List<CommentItem> likeList = null;
            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    JSONObject json = data.getJSONObject("data");
                    // Each list is created before its array is read. So a missing "comment" gives
                    // an empty commentList and a null likeList, and a missing "like" gives a
                    // filled commentList and an empty likeList.
                    commentList = new ArrayList<>();
                    JSONArray array = json.getJSONArray("comment");
                    for (int i = 0;i < array.length();++i) {
                        CommentItem info = CommentItem.createFromJson(array.getJSONObject(i));
                        if (info != null) commentList.add(info);
                    }

                    likeList = new ArrayList<>();
                    array = json.getJSONArray("like");
                    for (int i = 0;i < array.length();++i) {
                        CommentItem info = CommentItem.createFromJson(array.getJSONObject(i));
                        if (info != null) likeList.add(info);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (callback != null) {
                callback.onCommentListLoaded(resultCode, commentList, likeList);
            }
        }
    }

    /**
     * Builds the new comment or like locally from the request's own values plus the
     * server-assigned id and timestamp.
     */
    static class CommentPostHandler implements ResultCallback {
        CommentPostCallback callback = null;
        boolean isComment;
        String replyToId;
        String text;

        public CommentPostHandler(boolean isComment, String replyToId, String text, CommentPostCallback callback) {
            this.isComment = isComment;
            this.replyToId = replyToId;
            this.text = text;
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject data) {
            CommentItem info = null;

            try {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    JSONObject json = data.getJSONObject("data");
                    // The constructor gets the inverse of isComment, so a like builds
                    // CommentItem(true) and a comment builds CommentItem(false).
                    info = new CommentItem(!isComment);

                    info.userid = AccountManager2.getUserId();
                    // For a like, text and replyid are the raw values the caller passed, which may
                    // be null or empty.
                    info.text = text;
                    info.replyid = replyToId;
                    info.commentid = json.getString("commentid");
                    info.timestamp = json.getLong("timestamp");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (callback != null) callback.onCommentPosted(resultCode, info);
        }
    }

    /**
     * Forwards only the result code. Any reply body is ignored.
     */
    static class CommentDeleteHandler implements ResultCallback {
        CommentDeleteCallback callback = null;

        public CommentDeleteHandler(CommentDeleteCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject data) {
            if (callback != null) callback.onDeleteResult(resultCode);
        }
    }
}

/*
 * Hosts a web page in a BrowserFragment and exposes a script bridge named MVAPI. Through it the
 * page picks files, uploads them to the cloud disk host, and lists, pauses, resumes, cancels,
 * removes, downloads and shares transfer tasks. selectFile stores the target folder, the page
 * callback name and the upload flag, then opens a file picker or PhotoActivity. onActivityResult
 * turns the chosen paths into CloudMemoryFile records, replies to the page callback with them as
 * JSON and, when asked, passes them to checkUploadStatus. That method looks the files up by hash,
 * uploads new ones through uploadFiles and uploadOne, and reports each finished upload to the
 * server and to the page's pushList function. Download tasks go through the shared
 * DownloadController, upload tasks through CloudMemoryManager, and every call back into the page
 * goes through callJs with an escaped string argument.
 */
package com.cydedex.cloud_memory;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cydedex.R;
import com.cydedex.cloud_memory.manager.CloudMemoryManager;
import com.cydedex.cloud_memory.manager.UploadManager;
import com.cydedex.cloud_memory.a.CloudMemoryList;
import com.cydedex.cloud_memory.a.DownloadController;
import com.cydedex.library.permission.PermissionCallback;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.manager.DaoCache;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.photo.PhotoActivity;
import com.cydedex.ui.fragment.BrowserFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CloudMemoryFragment extends BrowserFragment {

    /**
     * Folder id from the latest selectFile call; it is read once the selection has been checked
     * and passed to uploadItems as the target folder.
     */
    private String folderId;
    /**
     * Name of the page function that receives the selection result; each selectFile call replaces
     * it, so only the latest caller gets a reply.
     */
    private String callbackName;
    /**
     * Shared controller for download tasks, fetched in createContentView; the bridge methods and
     * onDestroyView use it without a null check.
     */
    private DownloadController downloadController;
    /**
     * Request codes that tell onActivityResult whether a result came from the file picker or from
     * PhotoActivity.
     */
    private final int requestCodeFile = 153;
    private final int requestCodeAlbum = 152;
    /**
     * Whether selected files are uploaded right after the page is told about them; it defaults to
     * true and every selectFile call overwrites it.
     */
    private boolean uploadAfterSelect = true;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // init runs on the shared controller every time the content view is built.
        downloadController = DownloadController.getInstance();
        downloadController.init();
        return super.createContentView(inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        getToolbar().setNavigationIcon(R.drawable.icon_close);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the whole activity instead of stepping back through the page history;
        // returning true marks the event as handled.
        finishActivity();
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Starts a query over all stored cloud memory records with no listener, before the bridge
        // is registered.
        CloudMemoryManager.getInstance().queryAll(null);
        // The page reaches the bridge as MVAPI; only methods marked @JavascriptInterface can be
        // called from script.
        getWebView().addJavascriptInterface(new JsBridge(), "MVAPI");
    }

    /**
     * Methods called from page script; each returns a plain string or boolean, and the task
     * methods answer with HTTP-like status strings.
     */
    public class JsBridge {

        /**
         * Names that check reports as supported; the list is kept by hand and is not derived from
         * the methods of this class.
         */
        private String[] methodNames = new String[]{"check", "setConfig", "getConfig", "selectFile", "getList", "pushList", "continue", "cancel", "stop", "download", "remove", "keepon", "share"};

        /**
         * 检测是否支持该方法
         */
        @JavascriptInterface
        public String check(String cmd) {
            // Case-sensitive exact match: check("stop") returns "true", while check("Stop") or
            // check(null) returns "false"; the boolean goes back as a string.
            boolean available = false;
            for (String method : methodNames) {
                if (method.equals(cmd)) {
                    available = true;
                    break;
                }
            }
            return available + "";
        }

        /**
         * 设置config，目前只记录日志
         */
        @JavascriptInterface
        public boolean setConfig(String configs) {
            // The configs argument is ignored and true is returned.
            Logger.debug("111111111111111111111111?setConfig>");
            return true;
        }

        /**
         * 获取config，目前返回空字符串
         */
        @JavascriptInterface
        public String getConfig() {
            Logger.debug("111111111111111111111111?getConfig>");
            return "";
        }

        /**
         * 弹出文件选择框
         *
         * @param mode           [explorer, album]
         * @param choose         选择数量
         * @param format         [将以, 分割 [*.txt, *.apk]]
         * @param maxSize        选中文件最大的size
         * @param uploadDirectly [true, false]选择完成直接上传到服务器
         * @param path           选择完成上传到服务器 对应的目录
         * @param cb             选择完成 回调函数
         */
        @JavascriptInterface
        public void selectFile(String mode, int choose, String format, int maxSize, boolean uploadDirectly, String path, String cb) {
            Logger.debug("111111111111111111111111?selectFile>" + "  mode=" + mode + "   fileNum=" + choose + "   fileType=" + format + "   maxFileSize=" + maxSize + "    callUpload=" + uploadDirectly + "    folderId=" + path + "    callback=" + cb);
            // Stored for onActivityResult, which runs after the picker closes and reads these
            // fields at that point.
            uploadAfterSelect = uploadDirectly;
            folderId = path;
            callbackName = cb;
            if ("explorer".equals(mode)) {
                // Strips wildcards and splits on commas: "*.txt,*.apk" becomes [".txt", ".apk"]; a
                // space after a comma stays at the start of the next entry.
                String fr = format.replace("*", "");
                String[] arr = fr.split(",");
                // Opens the multi-select file picker limited to choose files and the maxSize
                // setting; its result comes back with requestCodeFile and the chosen paths under
                // the "paths" extra.
                new com.leon.lfilepickerlibrary.LFilePicker().withSupportFragment(CloudMemoryFragment.this)
                        .withRequestCode(requestCodeFile)
                        .withIsGreater(false)
                        .withMutilyMode(true)
                        .withFileFilter(arr)
                        .withMaxNum(choose)
                        .withFileSize(maxSize)
                        .start();

            } else if ("album".equals(mode)) {
                // The album picker gets none of choose, format or maxSize; any mode other than
                // explorer or album opens nothing and sends no reply.
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                startActivityForResult(intent, requestCodeAlbum);
            }
        }

        /**
         * 获取任务列表，包括上传和下载。
         */
        @JavascriptInterface
        public String getList() {
            // Bundles every download record and every upload item held by CloudMemoryManager into
            // one object and returns it as Gson JSON.
            CloudMemoryList list = new CloudMemoryList();
            list.setDownload(downloadController.getAllRecords());
            list.setUpload(getUploadList());
            String json = new com.google.gson.Gson().toJson(list);
            Logger.debug("111111111111111111111111?getList>" + json);
            return json;
        }

        /**
         * 移除任务
         */
        @JavascriptInterface
        public boolean remove(String id) {
            // The id is removed from both the upload manager and the download controller without
            // checking which one owns it, and true is always returned.
            CloudMemoryManager.getInstance().removeTask(id);
            downloadController.remove(id);
            return true;
        }

        /**
         * 继续任务，返回 200、202 或 404
         */
        @JavascriptInterface
        public String keepon(String id) {
            Logger.debug("111111111111111111111111?keepon>");
            CloudMemoryManager cmm = CloudMemoryManager.getInstance();
            String ret;
            // Download ids are checked first. An active task that is running gets record state 1
            // and "202"; an active task that is not running gets state 0, startNext is called and
            // "200" is returned; an inactive task gives "404".
            if (downloadController.hasRecord(id)) {
                String url = downloadController.getUrl(id);
                if (downloadController.isTaskActive(url)) {
                    if (downloadController.isRunning(url)) {
                        downloadController.getRecord(id).setState(1);
                        ret = "202";
                    } else {
                        Logger.debug("2222222222223333");
                        downloadController.getRecord(id).setState(0);
                        downloadController.startNext();
                        ret = "200";
                    }
                } else {
                    ret = "404";
                }
            } else {
                // For uploads, a task still held by the manager answers "202" and is left
                // unchanged; otherwise a finished id gives "200" and an unknown one "404".
                if (cmm.hasUploadTask(id)) {
                    ret = "202";
                } else {
                    ret = cmm.isFinished(id) ? "200" : "404";
                }
            }
            return ret;
        }

        /**
         * 取消任务，返回 200 或 404
         */
        @JavascriptInterface
        public String cancel(String id) {
            Logger.debug("111111111111111111111111?cancel>");
            CloudMemoryManager cmm = CloudMemoryManager.getInstance();
            String ret;
            // An active download is cancelled by its URL and gives "200"; a download record whose
            // task is not active gives "404".
            if (downloadController.hasRecord(id)) {
                String url = downloadController.getUrl(id);
                if (downloadController.isTaskActive(url)) {
                    downloadController.cancel(url);
                    ret = "200";
                } else {
                    ret = "404";
                }
            } else {
                // A live upload task is cancelled; an id with no task gives "200" if it already
                // finished, so cancelling a completed upload reports success.
                if (cmm.hasUploadTask(id)) {
                    cmm.cancelTask(id);
                    ret = "200";
                } else {
                    ret = cmm.isFinished(id) ? "200" : "404";
                }
            }
            return ret;
        }

        /**
         * 停止下载
         *
         * @param id 要停止下载的Id
         */
        @JavascriptInterface
        public String stop(String id) {
            Logger.debug("111111111111111111111111?stop>");
            CloudMemoryManager cmm = CloudMemoryManager.getInstance();
            String ret;
            // Only a running download is paused ("200"); an active but not running one is left
            // alone and gives "202".
            if (downloadController.hasRecord(id)) {
                String url = downloadController.getUrl(id);
                if (downloadController.isTaskActive(url)) {
                    if (downloadController.isRunning(url)) {
                        downloadController.pause(url);
                        ret = "200";
                    } else {
                        ret = "202";
                    }
                } else {
                    ret = "404";
                }
            } else {
                // A live upload task is paused and gives "200"; without one, the answer follows
                // isFinished as in keepon and cancel.
                if (cmm.hasUploadTask(id)) {
                    cmm.pauseTask(id);
                    ret = "200";
                } else {
                    ret = cmm.isFinished(id) ? "200" : "404";
                }
            }
            return ret;
        }

        /**
         * 下载
         */
        @JavascriptInterface
        public boolean download(final String url, final String path) {
            Logger.debug("111111111111111111111111?download>" + url + "     " + path);
            // Asks for storage read and write permission with request code 100. resumeDownload
            // runs only from the grant callback, so the true returned below means the request was
            // made, not that the download started.
            PermissionRequest.from(CloudMemoryFragment.this)
                    .setRequestCode(100)
                    .setPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setCallback(new PermissionCallback() {
                        @Override
                        public void onPermissionGranted(int requestCode) {
                            downloadController.resumeDownload(url, path);
                        }

                        @Override
                        public void onPermissionDenied(int requestCode) {
                            showToast("need read and write permissions, please open them");
                        }
                    })
                    .request();
            return true;
        }


        /**
         * 分享 文件
         *
         * @param shareType 分享 类型 [message|email|copy]
         */
        @JavascriptInterface
        public boolean share(String shareType, String fileName, String fileUrl, String href) {
            Logger.debug("111111111111111111111111?share>" + shareType + "  name>" + fileName + "   url>" + fileUrl + "   content>" + href);
            // Only href is shared; fileName and fileUrl are only logged, and an unknown shareType
            // does nothing yet still returns true.
            if ("message".equals(shareType)) {
                TextUtil.sendSms(getActivity(), "", href);
            } else if ("email".equals(shareType)) {
                TextUtil.sendEmail(getActivity(), "", "", href);
            } else if ("copy".equals(shareType)) {
                // copy puts href on the system clipboard and shows a confirmation toast.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(href);
                showToast(getResources().getString(R.string.txt_copy_shear_plate));
            }
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed file pick replies "false" to the page callback and uploads
        // nothing.
        if (requestCode == requestCodeFile) {
            if (resultCode != Activity.RESULT_OK) {
                replySelectFile("false");
                return;
            }
            List<CloudMemoryFile> list = buildUploadFiles(data.getStringArrayListExtra("paths"));
            // The page gets the JSON array of built records first; checkUploadStatus runs
            // afterwards and only when selectFile asked for a direct upload.
            replySelectFile(toJson(list));
            if (uploadAfterSelect) {
                checkUploadStatus(list);
            }
        } else if (requestCode == requestCodeAlbum) {
            // For the album, only a missing intent or a missing "result" extra counts as no
            // selection; the result code is not checked here.
            if (data == null || !data.hasExtra("result")) {
                replySelectFile("false");
                return;
            }
            // The "result" extra is read as a serializable list of path strings.
            List<CloudMemoryFile> list = buildUploadFiles((List<String>)data.getSerializableExtra("result"));
            replySelectFile(toJson(list));
            if ( uploadAfterSelect ) {
                checkUploadStatus(list);
            }
        }
    }

    /**
     * Sends a selection result to the function named by the latest selectFile call.
     */
    private void replySelectFile(String result) {
        callJs(callbackName, result);
    }

    /**
     * Calls the page's global pushList function with the id of an upload that reached state 3.
     */
    private void pushListItem(String id) {
        callJs("pushList", id);
    }

    /**
     * On Android 4.4 and later the call runs through evaluateJavascript; older versions load it as
     * a javascript: URL. Both paths build the same call text.
     */
    private void callJs(String method, String json) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJs(getWebView(), method, json);
        } else {
            String url = "javascript:" + buildJsCall(method, json);
            getWebView().loadUrl(url);
        }
    }

    // This is available only after Android 4.4
    private void evaluateJs(final WebView view, String method, String json) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String js = buildJsCall(method, json);
            // The value returned by the script is received and dropped, because handleResult does
            // nothing.
            final ValueCallback<String> result = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    handleResult(value);
                }

                public void handleResult(String value) {
                }
            };
            view.evaluateJavascript(js, result);
        }
    }

    /**
     * Wraps the escaped argument in single quotes: method cb with json [{"n":"a'b"}] gives
     * cb('[{\"n\":\"a\'b\"}]'). String.valueOf turns a null json into the text null.
     */
    private String buildJsCall(String method, String json) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(method).append("('");
        appendJsStringContent(buffer, String.valueOf(json));
        buffer.append("')");
        return buffer.toString();
    }

    private static void appendJsStringContent(StringBuffer buffer, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\'':
                    buffer.append("\\'");
                    break;
                case '"':
                    buffer.append("\\\"");
                    break;
                case '\\':
                    buffer.append("\\\\");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                        buffer.append(String.format("\\u%04x", (int) c));
                    } else {
                        buffer.append(c);
                    }
                    break;
            }
        }
    }

    // Build upload instances through user selected files
    private List<CloudMemoryFile> buildUploadFiles(List<String> paths) {
        List<CloudMemoryFile> list = new ArrayList<>();
        // Builds one record per chosen path, reading the name, size, modification time and digest
        // from the file on disk.
        for (String path : paths) {
            File file = new File(path);
            CloudMemoryFile upload = new CloudMemoryFile();
            upload.setName(file.getName());
            upload.setPath(file.getAbsolutePath());
            upload.setSize(file.length());
            upload.setCreateTime(file.lastModified());
            // The upper-cased digest is the key checkUploadStatus uses to match stored records.
            upload.setHash(DigestCipher.fileMd5(path).toUpperCase());
            // Every new record gets the cloud disk host as its server; checkUploadStatus later
            // sends the whole batch to the first record's server.
            upload.setServer(HostConfig.getHost(HostConfig.HostType.HOST_TYPE_CLOUD_DISK));
            // The type comes from the file extension: notes.txt gives txt and text/plain. A path
            // with no extension or no known type falls back to application/octet-stream.
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (TextUtils.isEmpty(mime)) {
                mime = "application/octet-stream";
            }
            upload.setMime(mime);
            // New records start in state 0 and are marked as uploads.
            upload.setState(0);
            upload.setIsUpload(true);
            list.add(upload);
        }
        return list;
    }

    private String toJson(List<CloudMemoryFile> list) {
        return new com.google.gson.Gson().toJson(list);
    }

    /**
     * Copies the values of CloudMemoryManager's item map into a new list, in the map's iteration
     * order, for getList.
     */
    public List<CloudMemoryFile> getUploadList() {
        List<CloudMemoryFile> lstUpload = new ArrayList<>();
        Map<String, CloudMemoryFile> mapUploads = CloudMemoryManager.getInstance().getItemMap();
        for (Map.Entry<String, CloudMemoryFile> entry : mapUploads.entrySet()) {
            lstUpload.add(entry.getValue());
        }
        return lstUpload;
    }

    // Files already known by hash are finished or resumed; the rest are uploaded
    private void checkUploadStatus(final List<CloudMemoryFile> files) {
        List<String> hashes = new ArrayList<>();
        for (CloudMemoryFile file : files) {
            hashes.add(file.getHash());
        }
        // The result arrives through a listener; folderId is read inside it, at the time the
        // listener runs.
        CloudMemoryManager.getInstance().queryByHashes(hashes, new DaoCache.ListResultListener<CloudMemoryFile>() {
            @Override
            public void onResult(List<CloudMemoryFile> lstUpdate) {
                List<CloudMemoryFile> lstUpload = null;
                // With no stored match, every selected file is new and goes to the fresh upload
                // list.
                if (TextUtil.isListEmpty(lstUpdate)) {
                    for (CloudMemoryFile file : files) {
                        if (lstUpload == null) {
                            lstUpload = new ArrayList<>();
                        }
                        lstUpload.add(file);
                    }
                } else {
                    // Stored records are keyed by hash; if two share a hash, the later one wins.
                    HashMap<String, CloudMemoryFile> mapUpdates = new HashMap<>();
                    for (CloudMemoryFile file : lstUpdate) {
                        mapUpdates.put(file.getHash(), file);
                    }
                    for (CloudMemoryFile file : files) {
                        CloudMemoryFile update = mapUpdates.get(file.getHash());
                        // For each selected file, no stored record means a fresh upload. A stored
                        // record in state 3 is reported finished again, which also pushes it to
                        // the page. Any other state resumes the stored record through uploadOne,
                        // keeping its id and server.
                        if ( update == null ) {
                            if (lstUpload == null) {
                                lstUpload = new ArrayList<>();
                            }
                            lstUpload.add(file);
                        } else if ( update.getState() == 3 ) {
                            updateUploadState(update, 3);
                        } else {
                            uploadOne(update);
                        }
                    }
                }
                // lstUpload stays null when no file needs a fresh upload; otherwise the batch goes
                // to the first record's server and the target folder.
                if ( !TextUtil.isListEmpty(lstUpload) ) {
                    String server = lstUpload.get(0).getServer();
                    uploadFiles(server, folderId, lstUpload);
                }
            }

        });
    }

    /**
     * uploadItems registers the batch. On a success code, each returned record is uploaded through
     * uploadOne, and a state change to 3 with a success code pushes that id to the page.
     */
    private void uploadFiles(String server, String folderId, List<CloudMemoryFile> list) {
        CloudMemoryManager.getInstance().uploadItems(server, folderId, list, new CloudMemoryManager.ItemsCallback() {
            @Override
            public void onItemsResult(int resultCode, List<CloudMemoryFile> lstUpload) {
                if ( ErrorCodes.isSuccessCode(resultCode) && !TextUtil.isListEmpty(lstUpload) ) {
                    for (CloudMemoryFile upload : lstUpload) {
                        uploadOne(upload);
                    }
                }
            }
        }, new CloudMemoryManager.StateCallback() {
            @Override
            public void onStateChanged(int resultCode, String id, int state) {
                if ( ErrorCodes.isSuccessCode(resultCode) && state == 3 ) {
                    pushListItem(id);
                }
            }
        });
    }

    /**
     * Progress is ignored; a success result marks the file as state 3 on the server, and any other
     * result as state 8.
     */
    private void uploadOne(final CloudMemoryFile file) {
        CloudMemoryManager.getInstance().startUpload(file.getServer(), file.getId(),
                file.getMime(), file.getPath(), file.getTrans(),
                file.getDuration(), new UploadManager.ProgressListener() {
            @Override
            public void onProgress(String fileId, long progress, long total) {
            }

            @Override
            public void onResult(int state, String id, JSONObject response) {
                if ( ErrorCodes.isSuccessCode(state) ) {
                    updateUploadState(file, 3);
                } else {
                    updateUploadState(file, 8);
                }
            }
        });
    }

    /**
     * Sends the new state to the server for this file id. Only a successful update to state 3
     * pushes the id to the page, so a state 8 update never reaches pushList.
     */
    private void updateUploadState(final CloudMemoryFile file, final int state) {
        CloudMemoryManager.getInstance().updateRemoteState(file.getServer(), file.getId(), state, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int resultCode, JSONObject response) {
                if ( ErrorCodes.isSuccessCode(resultCode) && state == 3 ) {
                    pushListItem(file.getId());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller is the shared instance from getInstance, so its downloads are paused here
        // when the view is destroyed.
        downloadController.pauseAll();
    }
}

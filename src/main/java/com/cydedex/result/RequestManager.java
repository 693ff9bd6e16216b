package com.cydedex.result;

import com.cydedex.result.HostConfig.HostType;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs file downloads and multipart uploads through one shared instance. The static entry points
 * build a task and hand it to a worker together with the request.
 */
public class RequestManager extends AsyncRequest {

    /**
     * the request manager instance.
     */
    protected static RequestManager instance = null;

    /**
     * Generated once per process and shared by every multipart body. It must match the
     * Content-Type header and every delimiter written in writeParams, writeFilePart and the
     * closing line of sendRequest.
     */
    private static final String boundary = UUID.randomUUID().toString();

    /**
     * the file callback.
     */
    public interface FileCallback {
        /**
         * called on file task finished.
         *
         * @param result the error code.
         * @param file   the downloaded or uploaded file, or null if error occurred.
         */
        public void onResult(int result, File file);
    }

    /**
     * the download callback.
     */
    public interface DownloadCallback extends FileCallback {
        /**
         * called on download progress.
         *
         * @param total      the total size.
         * @param downloaded the downloaded size.
         */
        public void onProgress(long total, long downloaded);
    }

    /**
     * the json callback.
     */
    public interface JsonCallback {

        /**
         * called on the http response received.
         *
         * @param errorCode the error code.
         * @param response  the json body.
         */
        public void onResult(int errorCode, JSONObject response);
    }

    /**
     * the progress callback. 需要返回totalSize 和 sent
     */
    public interface ProgressCallback extends JsonCallback {
        /**
         * called on upload progress.
         *
         * @param total the total size.
         * @param sent  the uploaded size.
         */
        public void onUploadProgress(long total, long sent);
    }

    /**
     * Pairs file progress with a response carrying the raw response text as well as the file.
     */
    public interface FileProgressCallback extends FileCallback {

        /**
         * called on progress.
         *
         * @param total   the total size.
         * @param current the current size.
         */
        public void onProgress(long total, long current);

        /**
         * called with a response.
         *
         * @param errCode  err code
         * @param file     file
         * @param response response text
         */
        public void onResult(int errCode, File file, String response);
    }

    /**
     * the base task class.
     */
    abstract class TaskBase implements FileTaskListener {

        /**
         * is the task cancelled.
         */
        boolean cancelled = false;

        /**
         * the constructor.
         */
        public TaskBase() {
            super();
        }

        /**
         * marks the task as cancelled.
         */
        @Override
        public boolean cancel() {
            // Any call flips the task to cancelled for good and always returns true. Nothing
            // resets the flag, so the transfer loops stop at their next check.
            cancelled = true;
            return true;
        }

        /**
         * check if is task cancelled.
         *
         * @return true if the task is cancelled, false otherwise.
         */
        public boolean isCancelled() {
            // Checked between network steps and before each 2048-byte chunk, so a cancel takes
            // effect within one chunk.
            return cancelled;
        }
    }

    /**
     * the download task.
     */
    class DownloadTask extends TaskBase {

        /**
         * the download result entity.
         */
        class DownloadResult {
            /**
             * -5 remains when the task is cancelled before a result is set. Otherwise the code is
             * 0 on success, the HTTP status when it is not 200, -2 on timeout and -3 on any other
             * failure.
             */
            public int resultCode = -5;
            public File file = null;
        }

        /**
         * the total bytes of the downloading file.
         */
        protected long totalBytes = -1;

        /**
         * the file save path to store downloaded file content.
         */
        final String savePath;

        /**
         * the download task callback.
         */
        final FileCallback callback;

        /**
         * the download progress callback.
         */
        final DownloadCallback progressCallback;

        /**
         * enable the progress updating.
         */
        final boolean hasProgress;

        /**
         * the constructor.
         *
         * @param savePath the file save path to store downloaded file content.
         * @param callback the download task callback.
         */
        public DownloadTask(String savePath, FileCallback callback) {
            super();
            this.savePath = savePath;
            this.callback = callback;
            // Progress is reported only when the caller passed a DownloadCallback; a plain
            // FileCallback gets onResult alone.
            if (callback instanceof DownloadCallback) {
                progressCallback = (DownloadCallback) callback;
            } else {
                progressCallback = null;
            }
            hasProgress = (progressCallback != null);
        }

        /**
         * Returns a DownloadResult in every path, and onResult casts to exactly that type.
         */
        @Override
        public Object parse(int worker, final Object req) {
            InputStream ins = null;
            FileOutputStream fos = null;
            DownloadResult res = new DownloadResult();
            if (!isCancelled()) {
                long start = System.currentTimeMillis();
                final HttpRequest request = (HttpRequest) req;
                try {
                    HttpRequest.HttpMethod method = request.getMethod();
                    URL url = new URL(request.buildUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connection flags come from the request method.
                    conn.setDoInput(method.readsResponse);
                    conn.setDoOutput(method.hasBody);
                    conn.setUseCaches(method.queryInUrl);
                    conn.setRequestMethod(method.name);
                    conn.setReadTimeout(request.readTimeout);
                    conn.setConnectTimeout(request.connectTimeout);
                    // The body must be written before connect and getResponseCode, because the
                    // request is sent once the response is asked for.
                    if (method.hasBody) {
                        writeBody(conn, request);
                    }

                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    // Any status other than 200 becomes the result code, and no file is created
                    // for it.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        ins = conn.getInputStream();
                    } else {
                        res.resultCode = responseCode;
                        ins = null;
                    }
                    if (!isCancelled() && ins != null) {
                        res.file = createFile(savePath);
                        if (!isCancelled() && res.file != null) {
                            if (hasProgress) {
                                // getContentLength returns -1 when the server sends no length, so
                                // progress then reports a total of -1 until the end.
                                totalBytes = conn.getContentLength();
                            }
                            fos = new FileOutputStream(res.file);
                            byte[] buff = new byte[2048];
                            long sent = 0;
                            do {
                                if (isCancelled()) {
                                    break;
                                }

                                int len = ins.read(buff);
                                // read returns -1 at end of stream; 0 is treated as the end too.
                                if (len <= 0) {
                                    break;
                                } else {
                                    fos.write(buff, 0, len);
                                    sent += len;
                                    publishProgress(sent);
                                }
                            } while (true);

                            // The partly written file is deleted on cancel, so the caller gets a
                            // null file and result code -5 rather than truncated content.
                            if (isCancelled()) {
                                if (res.file.exists()) {
                                    res.file.delete();
                                }
                                res.file = null;
                            } else {
                                fos.flush();
                                // With an unknown length the total becomes the byte count, so the
                                // last report is complete; 5000 bytes gives (5000, 5000). An empty
                                // body still yields 0 with an empty file.
                                if (0 < sent && totalBytes < 0) {
                                    totalBytes = sent;
                                    publishProgress(sent);
                                }
                                res.resultCode = 0;
                            }
                        } else {
                            // cancelled or no file: returned without the request log
                            return res;
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_OK) {
                        // cancelled or no stream: returned without the request log
                        return res;
                    }
                } catch (SocketTimeoutException e) {
                    // Timeouts map to -2 and every other exception to -3, including a
                    // NullPointerException from createFile.
                    e.printStackTrace();
                    res.resultCode = -2;
                    res.file = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    res.resultCode = -3;
                    res.file = null;
                } finally {
                    // Both streams are closed on every path, including the early returns above.
                    closeQuietly(ins);
                    closeQuietly(fos);
                }

                Logger.debug("==============================================");
                Logger.debug("url = " + request.buildUrl());
                Logger.debug("params = " + request.buildQueryString());
                Logger.debug("request time = " + (System.currentTimeMillis() - start));
                Logger.debug("result = " + res.resultCode);
            }
            return res;
        }

        @Override
        public void onResult(Object res) {
            // Exceptions from the cast or from the callback are caught here so they do not leave
            // onResult.
            if (callback != null) {
                try {
                    DownloadResult result = (DownloadResult) res;
                    callback.onResult(result.resultCode, result.file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * create the file.
         *
         * @param path the file path.
         * @return the file.
         */
        private File createFile(String path) {
            // Creates missing parent directories and an empty file, and returns null only on
            // IOException. A path with no parent makes getParentFile return null, and the
            // NullPointerException surfaces in parse as -3.
            File file = null;
            try {
                file = new File(path);
                final File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
            return file;
        }

        /**
         * publish the download progress to the callback.
         *
         * @param sent the downloaded bytes.
         */
        private void publishProgress(long sent) {
            if (progressCallback != null) {
                progressCallback.onProgress(totalBytes, sent);
            }
        }

        /**
         * write the query string as the form body.
         */
        private void writeBody(HttpURLConnection conn, HttpRequest request) {
            // Sends the query string as a form body and writes nothing when it is empty. Write
            // errors are only printed, and the request then goes on to connect.
            String body = request.buildQueryString();
            if (!TextUtil.isStringEmpty(body)) {
                OutputStream os = null;
                try {
                    // Content-Length counts UTF-8 bytes, not characters; "a=é" is 3 characters but
                    // 4 bytes.
                    byte[] bytes = body.getBytes("UTF-8");
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                    os = conn.getOutputStream();
                    os.write(bytes);
                    os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(os);
                }
            }
        }
    }

    /**
     * the upload task.
     */
    class UploadTask extends TaskBase {
        /**
         * Stays -1 unless a ProgressCallback was given, because the file length is read only then.
         */
        protected long totalLength = -1;

        /** UploadTask 的回调函数 */
        final JsonCallback callback;

        /** UploadTask 的回调函数 */
        final ProgressCallback fileCallback;

        /** 回调函数是否是 ProgressCallback 的对象 */
        final boolean hasFileCallback;

        /** UploadTask 是否需要重试 */
        private boolean needRetry = false;

        /** UploadTask 最大请求次数 */
        private int retryTimes = 1;

        /**
         * UploadTask creator
         *
         * @param callback Request 相应的回调函数
         */
        public UploadTask(JsonCallback callback) {
            super();
            this.callback = callback;
            if (callback instanceof ProgressCallback) {
                fileCallback = (ProgressCallback) callback;
            } else {
                fileCallback = null;
            }
            hasFileCallback = ((fileCallback != null) ? true : false);
        }

        /**
         * Makes up to one attempt per configured host and stops after an attempt where needRetry
         * is false. If the host count is 0, no attempt runs and null is returned.
         */
        @Override
        public Object parse(int worker, final Object req) {
            UploadRequest request = (UploadRequest) req;
            String ret = null;
            Logger.debug(String.format("start web request: is old platform = %b, url = %s",
                    request.oldHost, request.buildUrl()));

            // Each failed attempt rotates to the next host, so the host count bounds the attempts.
            retryTimes = HostConfig.getHostCount(request.getHostType());

            for (int i = 0; i < retryTimes; i++) {
                needRetry = false;
                ret = sendRequest(request);
                Logger.debug(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", retryTimes, needRetry));

                if (!needRetry) {
                    break;
                }
            }
            return ret;
        }

        @Override
        public void onResult(Object res) {
            if (callback != null) {
                try {
                    // res is either the server body or a toResultJson string. A body that is not
                    // JSON is printed and reported to the callback as -3 with a null response.
                    JSONObject json = new JSONObject((String) res);
                    int errorCode = ErrorCodes.getResultCode(json);
                    callback.onResult(errorCode, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(-3, null);
                }
            }
        }

        /**
         * process host error.
         *
         * @param type     HostType
         * @param httpCode response code
         */
        private void handleHostError(HostType type, int httpCode) {
            // The old host types and HOST_TYPE_NULL never retry. Others rotate host and retry on
            // negative codes or status 400 and above; other statuses leave needRetry as it was.
            if (type == HostType.HOST_TYPE_OLD_MISC
                    || type == HostType.HOST_TYPE_OLD_APP
                    || type == HostType.HOST_TYPE_OLD_UPGRADE
                    || type == HostType.HOST_TYPE_NULL) {
                needRetry = false;
            } else if (httpCode < 0 || httpCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                HostConfig.rotateHost(type);
                needRetry = true;
            }
        }

        /**
         * send the multipart upload request.
         *
         * @param request the upload request.
         * @return the string response.
         */
        private String sendRequest(UploadRequest request) {
            long start = System.currentTimeMillis();
            // This -5 result is what every cancelled or skipped path returns.
            String ret = toResultJson(-5);
            if (!isCancelled()) {
                DataOutputStream output = null;
                InputStream input = null;
                FileInputStream fin = null;
                try {
                    URL url = new URL(request.buildUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("connection", "keep-alive");
                    connection.setReadTimeout(request.readTimeout);
                    connection.setConnectTimeout(request.connectTimeout);
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    // Opening the output stream connects, so connection failures surface here as
                    // exceptions.
                    output = new DataOutputStream(connection.getOutputStream());

                    if (!isCancelled() && output != null) {

                        // Multipart order matters: form fields first, then the file part header,
                        // the raw file bytes, and finally the closing delimiter.
                        writeParams(output, request);

                        File file = request.getLocalFile();
                        // With no local file the body is never closed or sent, and -5 is returned
                        // without the request log.
                        if (!isCancelled() && file != null) {
                            writeFilePart(output, request.getFileKey(), file, request.getFileType());

                            if (hasFileCallback) {
                                totalLength = file.length();
                            }
                            fin = new FileInputStream(file);

                            long sent = 0;
                            int bufferLength = 0;
                            byte[] buffer = new byte[2048];
                            do {
                                if (isCancelled()) {
                                    break;
                                }

                                bufferLength = fin.read(buffer);
                                if (bufferLength == -1) {
                                    break;
                                } else {
                                    output.write(buffer, 0, bufferLength);
                                    sent += bufferLength;
                                    publishProgress(sent);
                                }
                            } while (true);

                            // An empty file (sent == 0) also ends here with -5 and never reads a
                            // response.
                            if (!isCancelled() && sent > 0) {
                                // CRLF ends the file part, and "--boundary--" closes the whole
                                // body.
                                output.write("\r\n".getBytes());
                                output.write(("--" + boundary + "--\r\n").getBytes());
                                output.flush();

                                // Asking for the response code is what completes the request.
                                int httpCode = connection.getResponseCode();
                                if (!isCancelled()) {
                                    if (httpCode == HttpURLConnection.HTTP_OK) {
                                        // Makes the last report complete when fewer bytes were
                                        // read than the length seen earlier; 9000 read of 10000
                                        // reports (10000, 10000).
                                        if (sent < totalLength) {
                                            publishProgress(totalLength);
                                        }
                                        input = connection.getInputStream();
                                        ret = readToString(input);
                                    } else {
                                        handleHostError(request.getHostType(), httpCode);
                                        ret = toResultJson(httpCode);
                                    }
                                } else {
                                    // cancelled: returned without the request log
                                    return ret;
                                }
                            } else {
                                return ret;
                            }
                        } else {
                            return ret;
                        }
                    } else {
                        return ret;
                    }
                } catch (SocketTimeoutException e) {
                    // Timeouts and other failures both count as host errors and can trigger a
                    // retry on the next host.
                    ret = toResultJson(-2);
                    handleHostError(request.getHostType(), -2);
                } catch (Exception e) {
                    ret = toResultJson(-3);
                    handleHostError(request.getHostType(), -3);
                } finally {
                    closeQuietly(fin);
                    closeQuietly(output);
                    closeQuietly(input);
                }

                Logger.debug("==============================================");
                Logger.debug("url = " + request.buildUrl());
                Logger.debug("params = " + request.buildQueryString());
                Logger.debug("request time = " + (System.currentTimeMillis() - start));
                Logger.debug("result = " + ret);
            }

            return ret;
        }

        /**
         * publish the upload progress to the callback.
         *
         * @param sent the uploaded bytes.
         */
        private void publishProgress(long sent) {
            if (fileCallback != null) {
                fileCallback.onUploadProgress(totalLength, sent);
            }
        }

        /**
         * write the params of the request as form fields.
         *
         * @param dos     the output stream.
         * @param request the request.
         */
        private void writeParams(DataOutputStream dos, HttpRequest request) {
            // Each parameter becomes its own part. A part that fails to write is skipped and the
            // others still go out; getBytes uses the platform charset.
            List<HttpRequest.Param> param = request.getParams();
            if (!TextUtil.isListEmpty(param)) {
                for (HttpRequest.Param entry : param) {
                    try {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("--").append(boundary)
                                .append("\r\n")
                                .append("Content-Disposition: form-data; name=\"")
                                .append(entry.name).append("\"")
                                .append("\r\n")
                                .append("\r\n")
                                .append(entry.value)
                                .append("\r\n");
                        dos.write(buffer.toString().getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * write the specified file part.
         *
         * @param paramName  the name of the upload file param.
         * @param file       the file.
         * @param fileType   the file type code (3: jpeg, 0: wav).
         */
        private void writeFilePart(DataOutputStream dos, String paramName, File file, int fileType) {
            // fileType is a file type code: 3 sends image/jpeg, 0 sends audio/wav, and anything
            // else sends application/octet-stream. An extension is added only when the name has no
            // dot, so "snap" becomes "snap.jpg" while "a.png" keeps its name.
            String contentType = "application/octet-stream";
            String fileName = file.getName();
            if (fileType == 3) {// 图片
                if (!fileName.contains(".")) {
                    fileName += ".jpg";
                }
                contentType = "image/jpeg";
            } else if (fileType == 0) {
                if (!fileName.contains(".")) {
                    fileName += ".wav";
                }
                contentType = "audio/wav";
            }
            try {
                StringBuffer buffer = new StringBuffer();
                buffer.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition:form-data; name=\"" + paramName
                                + "\"; filename=\"" + fileName + "\"\r\n")
                        .append("Content-Type:" + contentType + "\r\n").append("\r\n");
                dos.write(buffer.toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * start download task.
     *
     * @param request  the requested url.
     * @param savePath the save path of the downloaded file.
     * @param callback the download callback.
     * @return the stoppable task.
     */
    public static TaskHandle startDownload(HttpRequest request, String savePath, FileCallback callback) {
        // Logs the target before the task is queued.
        Logger.debug("url = " + request.buildUrl() + " -- savePath = " + savePath);
        Logger.debug("params = " + request.buildQueryString());
        return getInstance().createDownload(request, savePath, callback);
    }

    /**
     * start download task.
     *
     * @param request  the requested url.
     * @param savePath the save path of the downloaded file.
     * @param callback the download callback.
     * @return the stoppable task.
     */
    public static TaskHandle startDownloadWithProgress(HttpRequest request, String savePath, DownloadCallback callback) {
        Logger.debug("url = " + request.buildUrl() + " -- savePath = " + savePath);
        Logger.debug("params = " + request.buildQueryString());
        return getInstance().createDownload(request, savePath, callback);
    }

    /**
     * start upload task.
     *
     * @param request  the request.
     * @param callback the upload callback.
     * @return the stoppable task.
     */
    public static TaskHandle startUpload(UploadRequest request, JsonCallback callback) {
        return getInstance().createUpload(request, callback);
    }

    /**
     * get the request manager singleton.
     *
     * @return the request manager singleton.
     */
    protected static RequestManager getInstance() {
        // Double-checked creation, so concurrent first calls build only one instance.
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * stop all task.
     */
    public static void stopAll() {
        Logger.info("NewLoadRequest -- stopAllTask()");
        // Stops the running tasks and drops the instance, so the next start builds a fresh one.
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    /**
     * the constructor of request manager.
     */
    private RequestManager() {
        super();
    }

    /**
     * create one download task.
     *
     * @param request  the requested url.
     * @param savePath the save path of the downloaded file.
     * @param callback the download callback.
     * @return the download task.
     */
    private TaskHandle createDownload(final HttpRequest request, final String savePath, FileCallback callback) {
        // A null request yields a null handle and queues no task.
        TaskHandle task = null;
        if (request != null) {
            final DownloadTask dlTask = new DownloadTask(savePath, callback);
            task = findWorker().send(0, request, dlTask);
        }
        return task;
    }

    /**
     * create one upload task.
     *
     * @param request  the request.
     * @param callback the upload callback.
     * @return the upload task.
     */
    private TaskHandle createUpload(UploadRequest request, JsonCallback callback) {
        TaskHandle task = null;
        if (request != null) {
            final UploadTask uploadTask = new UploadTask(callback);
            task = findWorker().send(0, request, uploadTask);
        }
        return task;
    }
}

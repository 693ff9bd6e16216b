/*
 * Downloads one URL to a local file and reports the outcome through a callback. download passes
 * the URL and target path to the lazily created singleton, which wraps them in a DownloadTask and
 * submits it through findWorker. The task's parse does the blocking HTTP request and writes the
 * file. onResult then passes the DownloadResult status and file to DownloadCallback.onComplete,
 * and a ProgressCallback also gets onProgress after each chunk. cancel only sets a flag that parse
 * checks between steps, and stopAll stops the singleton and drops it so the next download builds a
 * new one.
 */
package com.cydedex.result;

import android.text.TextUtils;

import com.cydedex.support.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

/**
 * {@link FileDownloader} provides a simple interface to download a file to local storage.
 *
 */
public class FileDownloader extends AsyncRequest {
    /**
     * 文件下载回调
     * 
     * @see FileDownloader
     */
    public interface DownloadCallback {
        /**
         * 下载完成事件。
         * 
         * @param status 任务完成状态：0 任务正确完成，-2 超时，-3 产生错误，-5 取消或未完成，
         *            其它值为服务器返回的HTTP状态码
         * @param file 下载完成的文件对象
         * @see FileDownloader
         */
        void onComplete(int status, File file);
    }

    /**
     * 带下载进度的文件下载回调
     * 
     * @see FileDownloader
     * @see DownloadCallback
     */
    public static interface ProgressCallback extends DownloadCallback {
        /**
         * 下载数据接收进度事件。
         * 
         * @param total 数据总长度
         * @param progress 已下载进度长度
         * @see FileDownloader
         * @see DownloadCallback
         */
        void onProgress(long total, long progress);
    }

    /**
     * Created on first use by getInstance and set back to null by stopAll.
     */
    protected static FileDownloader instance;
    private static final String sessionId = UUID.randomUUID().toString();

    /**
     * 使用一个远程URL地址，下载一个文件对象
     * 
     * @param url 远程URL地址
     * @param savePath 下载后存放完整的文件名
     * @param callback 下载的回调接收函数
     * @return 提交成功后返回一个TaskHandle对象，否则返回null
     * @see DownloadCallback
     */
    public static TaskHandle download(String url, String savePath, ProgressCallback callback) {
        Logger.debug("url = " + url + " -- savePath = " + savePath);
        // Returns null when url is empty, because startDownload submits nothing in that case.
        return FileDownloader.getInstance().startDownload(url, savePath, callback);
    }

    protected static FileDownloader getInstance() {
        // Double-checked creation: the outer test skips the lock on most calls, and the inner test
        // stops two threads that both passed the first test from each building an instance.
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null) {
                    instance = new FileDownloader();
                }
            }
        }
        return instance;
    }

    public static void stopAll() {
        Logger.info("LoadRequest -- stopAllTask()");
        // The field is cleared after stop, so the next download creates a fresh downloader instead
        // of reusing the stopped one.
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    private FileDownloader() {
    }

    protected TaskHandle startDownload(String url, String savePath, DownloadCallback callback) {
        // Only the url is checked. A null savePath makes createTargetFile return null, so the
        // callback later gets status -5 and no file.
        if (!TextUtils.isEmpty(url)) {
            // The remote address reaches parse as param.
            final DownloadTask task = new DownloadTask(savePath, callback);
            // The token is always 0, and the url travels as the param that parse casts back to
            // String.
            return findWorker().submit(0, url, task);
        }

        return null;
    }

    abstract static class CancellableTask implements FileTaskListener {
        /**
         * Set by cancel and never reset. parse reads it before connecting, after each blocking
         * step and before every chunk.
         */
        boolean cancelled = false;

        @Override
        public boolean cancel() {
            cancelled = true;
            return true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    class DownloadTask extends CancellableTask {
        final String savePath;
        final DownloadCallback callback;
        final ProgressCallback progressCallback;
        final boolean hasProgress;
        /**
         * -1 means the length is unknown. It is filled from getContentLength only when a
         * ProgressCallback exists, and getContentLength itself gives -1 when the server sends no
         * length.
         */
        protected long totalBytes = -1;

        /**
         * savePath is the local save path, used by createTargetFile, not the remote address.
         */
        public DownloadTask(String savePath, DownloadCallback callback) {
            this.savePath = savePath;
            this.callback = callback;

            if (callback instanceof ProgressCallback) {
                progressCallback = (ProgressCallback) callback;
            } else {
                progressCallback = null;
            }
            hasProgress = progressCallback != null;
        }

        @Override
        public Object parse(int token, Object param) {
            String remoteUrl = (String) param;
            InputStream input = null;
            FileOutputStream fos = null;
            HttpURLConnection conn = null;

            DownloadResult result = new DownloadResult();
            // A task cancelled before it runs never touches the network and reports status -5 with
            // no file.
            if (!isCancelled()) {
                try {
                    URL aurl = new URL(remoteUrl);
                    conn = (HttpURLConnection) aurl.openConnection();
                    conn.setReadTimeout(60000 /* milliseconds */);
                    conn.setConnectTimeout(8000 /* milliseconds */);
                    // getResponseCode blocks until the server answers, so a cancel made during the
                    // connect is only seen once it returns.
                    int responseCode = conn.getResponseCode();
                    if (isCancelled()) {
                        // user cancelled this task
                        return result;
                    }

                    // Any code other than 200, for example 404, becomes the status itself, with
                    // file left null.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        result.status = responseCode;
                        return result;
                    }

                    input = new BufferedInputStream(conn.getInputStream());
                    if (isCancelled() || input == null) {
                        return result;
                    }

                    // The file and its parent directories are created before any byte is read. The
                    // FileOutputStream below then starts writing from the beginning of any
                    // existing file.
                    result.file = createTargetFile(savePath);
                    if (isCancelled() || result.file == null) {
                        return result;
                    }

                    if (hasProgress) {
                        // try to get network data length
                        totalBytes = conn.getContentLength();
                    }

                    // start writing to file.
                    fos = new FileOutputStream(result.file);
                    byte[] chunk = new byte[2048];
                    long count = 0;
                    int len = 0;
                    // Each read of up to 2048 bytes is written and reported at once, so onProgress
                    // is called from parse once per chunk with the running total.
                    while (!isCancelled() && (len = input.read(chunk)) != -1) {
                        fos.write(chunk, 0, len);
                        count += len;
                        publishProgress(count);
                    }

                    // now, finishing.
                    if (isCancelled()) {
                        // delete mis-fetched file.
                        if (result.file.exists()) {
                            // A cancelled download deletes the partial file and keeps the default
                            // status -5.
                            result.file.delete();
                        }

                        result.file = null;
                    } else {
                        fos.flush();

                        // if we failed to get data length,
                        // reset to actual data length.
                        if (0 < count && totalBytes < 0) {
                            // With no content length, the total becomes the byte count. For
                            // example, a 5000-byte body without a length header ends with
                            // onProgress(5000, 5000).
                            totalBytes = count;
                            publishProgress(count);
                        }

                        // now, success.
                        result.status = 0;
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    // -2 for timeouts and -3 for other failures match the codes documented on
                    // DownloadCallback. file is set to null, but a partly written file is not
                    // deleted in this path.
                    result.status = -2;
                    result.file = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    result.status = -3;
                    result.file = null;
                } finally {
                    closeQuietly(input);
                    closeQuietly(fos);
                }
            }

            return result;
        }

        /**
         * 返回下载任务,解析后的结果
         */
        @Override
        public void onResult(Object resultObj) {
            try {
                // Exceptions thrown by the callback are caught and logged, so they do not escape
                // onResult.
                if (callback != null) {
                    final DownloadResult result = (DownloadResult) resultObj;
                    callback.onComplete(result.status, result.file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private File createTargetFile(String fileName) {
            File file = null;

            try {
                file = new File(fileName);
                final File p = file.getParentFile();
                // A bare name with no directory has a null parent, which throws here. The method
                // then returns null, so the download ends with status -5.
                if (!p.exists()) {
                    p.mkdirs();
                }

                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                file = null;
            }

            return file;
        }

        private void publishProgress(long progress) {
            if (progressCallback != null) {
                progressCallback.onProgress(totalBytes, progress);
            }
        }

        class DownloadResult {
            // -5: not finished or cancelled
            public int status = -5;
            public File file = null;
        }
    }
}

package com.cydedex.result;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base of the request managers. Each manager sends its tasks to its own worker (findWorker) and
 * stops them all with stop(); static callers share one single-thread worker (acquireWorker), so
 * their tasks run in the order they were sent.
 */
public abstract class AsyncRequest {

    private static RequestWorker sharedWorker;

    private RequestWorker worker;

    /**
     * The shared worker; a new one is made when none is running.
     */
    public static synchronized RequestWorker acquireWorker() {
        if (sharedWorker == null || sharedWorker.isStopped()) {
            sharedWorker = new RequestWorker(1);
        }
        return sharedWorker;
    }

    /**
     * Runs listener.parse(token, param) on the shared worker, then onResult on the main thread.
     */
    public static TaskHandle send(int token, Object param, ResponseListener listener) {
        return acquireWorker().send(token, param, listener);
    }

    /**
     * This manager's worker; a new one is made after stop().
     */
    protected synchronized RequestWorker findWorker() {
        if (worker == null || worker.isStopped()) {
            worker = new RequestWorker(3);
        }
        return worker;
    }

    /**
     * Stops this manager's worker: queued tasks are dropped and running ones deliver no result.
     */
    protected synchronized void stop() {
        if (worker != null) {
            worker.stop();
            worker = null;
        }
    }

    /**
     * A connection to one of the configured hosts of its type gets
     * {@link HttpRequestManager#TRUST_ALL_HOSTS} as host name verifier.
     */
    protected void applySslPolicy(HttpsURLConnection conn, List<String> hosts) {
        if (hosts == null) {
            return;
        }
        String host = conn.getURL().getHost();
        for (String item : hosts) {
            if (item != null && item.contains(host)) {
                conn.setHostnameVerifier(HttpRequestManager.TRUST_ALL_HOSTS);
                return;
            }
        }
    }

    /**
     * A local reply for a request that got no server answer: {"result":"<code>"}.
     */
    public static String toResultJson(int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", String.valueOf(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String readToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

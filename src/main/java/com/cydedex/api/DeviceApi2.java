/*
 * Sends requests straight to the device's access-point host, which is read from app metadata,
 * instead of going through the shared request manager. loginDevice and getWlanInfo each build an
 * HttpRequest with HOST_TYPE_NULL and hand it to HttpTask.execute. Each call starts its own
 * thread, where doRequest opens an HttpURLConnection, writes a form body when the method has one,
 * and turns either the response or any failure into a JSON string. That string is parsed and
 * passed, with its result code, to the callback on the worker thread rather than the main thread.
 * If parsing fails, notifyFailure reports the -3 result instead.
 */
package com.cydedex.api;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.AsyncRequest;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApi2 extends HttpCallbacks {

    public static void loginDevice(String name, String psd, int clientCount, HttpRequestManager.ResultCallback cb) {
        // The metadata host is joined directly to the CGI path. A host value without a scheme
        // makes new URL in doRequest throw, and the caller then sees the -3 result.
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_NULL, CydedexApp.getMetaDataString("key_device_ap_host") + "/cgi-bin/output.cgi");
        request.addParam("Username", name);
        if (!TextUtils.isEmpty(psd)) {
            request.addParam("Password", psd);
        } else {
            // Fall back to the device's default password
            request.addParam("Password", "<DEFAULT_DEVICE_PASSWORD>");
        }
        // The signed-in account's user id and the caller's client count are sent together with the
        // credentials.
        request.addParam("Userid", AccountManager2.getUserId());
        request.addParam("Client_count", clientCount);
        HttpTask.execute(request, cb);
    }

    public static void getWlanInfo(HttpRequestManager.ResultCallback cb) {
        HttpRequest request = new HttpRequest(HostConfig.HostType.HOST_TYPE_NULL, CydedexApp.getMetaDataString("key_device_ap_host") + "/cgi-bin/wlaninfo.cgi");
        HttpTask.execute(request, cb);
    }

    private static class HttpTask {

        /**
         * Returns at once, and the callback later runs on the new thread, so callers that touch
         * views must switch to the UI thread themselves. With a null callback the request is still
         * sent, but its result is dropped.
         */
        public static void execute(final HttpRequest request, final HttpRequestManager.ResultCallback callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // doRequest turns HTTP errors and exceptions into JSON strings rather than
                        // throwing. The catches here therefore mostly handle a body that is not
                        // valid JSON, such as a 200 reply that holds an HTML page.
                        String jsonStr = doRequest(request);
                        JSONObject jsonResult = new JSONObject(jsonStr);
                        if (callback != null) {
                            int resultCode = ErrorCodes.getResultCode(jsonResult);
                            callback.onHttpResult(resultCode, jsonResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifyFailure(callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(callback);
                    }
                }
            }).start();
        }

        /**
         * Builds the same -3 JSON that doRequest produces for an exception, so callers see one
         * failure shape whether the transport or the parsing failed.
         */
        private static void notifyFailure(HttpRequestManager.ResultCallback callback) {
            if (callback == null) {
                return;
            }
            try {
                // -3: any other request failure
                JSONObject errorResult = new JSONObject(AsyncRequest.toResultJson(-3));
                callback.onHttpResult(ErrorCodes.getResultCode(errorResult), errorResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private static String doRequest(HttpRequest request) {
            String result = null;
            InputStream is = null;
            try {
                HttpRequest.HttpMethod method = request.getMethod();
                URL url = new URL(request.buildUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The method's flags decide input, output and caching. hasBody also gates
                // writeRequestBody, which has to run before connect and getResponseCode, because
                // the body can only be sent before the response is read.
                conn.setDoInput(method.readsResponse);
                conn.setDoOutput(method.hasBody);
                conn.setUseCaches(method.queryInUrl);
                conn.setRequestMethod(method.name);
                conn.setReadTimeout(request.getReadTimeout());
                conn.setConnectTimeout(request.getConnectTimeout());
                if (method.hasBody) {
                    writeRequestBody(conn, request);
                }
                conn.connect();
                int code = conn.getResponseCode();
                // Only a 200 reply has its body read. Any other status, such as 404, is wrapped by
                // toResultJson in place of a body.
                if (code == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    result = AsyncRequest.readToString(is);
                } else {
                    result = AsyncRequest.toResultJson(code);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // -2: request timed out
                result = AsyncRequest.toResultJson(-2);
            } catch (Exception e) {
                e.printStackTrace();
                // -3: any other request failure
                result = AsyncRequest.toResultJson(-3);
            } finally {
                // Runs on every path. is is still null unless the status was 200.
                AsyncRequest.closeQuietly(is);
            }

            Logger.debug("==================================================");
            // buildUrl is called again here only for the log line, and the full response,
            // including login replies, goes to debug output.
            Logger.debug("url = " + request.buildUrl());
            Logger.debug("result = " + result);
            return result;
        }
    }

    /**
     * Sends the parameters as a UTF-8 form body. An empty query string means no body and no
     * content headers are written. Exceptions while writing are printed and not rethrown, so
     * doRequest goes on to connect regardless.
     */
    static void writeRequestBody(HttpURLConnection conn, HttpRequest request) {
        String paramStr = request.buildQueryString();
        if (TextUtil.isStringEmpty(paramStr)) {
            return;
        }
        OutputStream os = null;
        byte[] buffer;
        try {
            buffer = paramStr.getBytes("UTF-8");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The header holds the number of encoded bytes, not paramStr.length(), and the two
            // differ whenever a character needs more than one UTF-8 byte.
            conn.setRequestProperty("Content-Length", String.valueOf(buffer.length));
            os = conn.getOutputStream();
            os.write(buffer);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AsyncRequest.closeQuietly(os);
        }
    }

}

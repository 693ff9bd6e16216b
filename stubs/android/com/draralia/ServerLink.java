/*
 * Stand-in for the device SDK (com.draralia): its link to the access server. The real core holds a
 * socket session to the access server; this one talks plain HTTP to the same host and port (the
 * acc_srv_ip and acc_srv_port of ConnectServer), where the replacement server answers these paths,
 * all form posts that answer {"result":"ok", ...}:
 *   /userconn/connect  token_id, client_id, client_type, client_version, platform
 *   /userconn/events   token_id, since, wait: long poll; {"next":n, "events":[{"code":"Z_...", "content":...}]}
 *   /userconn/devices  token_id, platform: the devices of the account and those near it
 *   /userconn/report   token_id, physical_id, event, data: what a device reports (lock, fingerprints, Wi-Fi join)
 */
package com.draralia;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class ServerLink {

    static final int CONNECT_TIMEOUT = 8000;
    static final int READ_TIMEOUT = 20000;

    final String base;
    final String token;
    final int platform;

    ServerLink(String host, int port, String token, int platform) {
        this.base = "http://" + host + ":" + port;
        this.token = token;
        this.platform = platform;
    }

    JSONObject post(String path, int readTimeout, String... pairs) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("token_id", token);
        form.put("platform", String.valueOf(platform));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad reply from " + path, e);
        } finally {
            connection.disconnect();
        }
    }

    static boolean ok(JSONObject reply) {
        return "ok".equals(reply.optString("result"));
    }

    /** The replacement server's code for an unknown or expired token. */
    static boolean tokenInvalid(JSONObject reply) {
        return "1002".equals(reply.optString("result"));
    }
}

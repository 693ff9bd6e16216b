/*
 * Replacement server (stand-in for the vendor's HTTP servers): one request as the app sends it.
 * Parameters come from the query and from a form or multipart body, in order, keeping repeated
 * names; a multipart file part is kept with its bytes.
 */
package com.cydedex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Req {

    /** One uploaded file part. */
    public static class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    /** the path without the query and without the url prefix segment */
    public String path;
    public final String rawPath;
    public final Map<String, List<String>> params = new LinkedHashMap<>();
    public final Map<String, Part> files = new LinkedHashMap<>();
    public final byte[] body;
    public final HttpExchange exchange;
    /** the user of the tokenid, once auth() has run */
    public JSONObject user;

    Req(HttpExchange ex) throws IOException {
        exchange = ex;
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        rawPath = ex.getRequestURI().getRawPath();
        path = decode(rawPath);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query);
        }
        body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/form-data")) {
            String boundary = attribute(type, "boundary");
            if (boundary != null) {
                parseMultipart(boundary);
            }
        } else if (body.length > 0 && (lower.isEmpty() || lower.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public boolean has(String name) {
        List<String> v = params.get(name);
        return v != null && !v.isEmpty() && v.get(0) != null && !v.get(0).isEmpty();
    }

    /** the first value, or null */
    public String str(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public String str(String name, String def) {
        return has(name) ? str(name) : def;
    }

    public List<String> all(String name) {
        List<String> v = params.get(name);
        return v == null ? new ArrayList<String>() : v;
    }

    /** a required parameter: missing or empty answers code 2 (bad parameters) */
    public String need(String name) {
        if (!has(name)) {
            throw new ApiError(2, "missing parameter " + name);
        }
        return str(name);
    }

    public int num(String name, int def) {
        if (!has(name)) {
            return def;
        }
        try {
            return (int) Math.round(Double.parseDouble(str(name).trim()));
        } catch (NumberFormatException e) {
            throw new ApiError(2, "not a number: " + name);
        }
    }

    public long lng(String name, long def) {
        if (!has(name)) {
            return def;
        }
        try {
            return (long) Double.parseDouble(str(name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(2, "not a number: " + name);
        }
    }

    public int needNum(String name) {
        need(name);
        return num(name, 0);
    }

    /** a parameter that carries a JSON array as text */
    public JSONArray jsonArray(String name) {
        String s = need(name);
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            throw new ApiError(2, "not a JSON array: " + name);
        }
    }

    public JSONObject jsonObject(String name) {
        String s = need(name);
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new ApiError(2, "not a JSON object: " + name);
        }
    }

    /** every parameter but the listed ones, as a JSON object of text values */
    public JSONObject paramsExcept(String... skip) {
        JSONObject o = new JSONObject();
        outer:
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            for (String s : skip) {
                if (s.equals(e.getKey())) {
                    continue outer;
                }
            }
            if (!e.getValue().isEmpty()) {
                Json.put(o, e.getKey(), Json.scalar(e.getValue().get(0)));
            }
        }
        return o;
    }

    private void add(String name, String value) {
        List<String> v = params.get(name);
        if (v == null) {
            v = new ArrayList<>();
            params.put(name, v);
        }
        v.add(value);
    }

    private void parseForm(String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
                String v = p.substring(name.length() + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    /**
     * Parts are split on "--boundary"; header lines may have no space after the colon, as the
     * app writes its file part.
     */
    private void parseMultipart(String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(start);
            int next = indexOf(body, delim, start);
            int end = next < 0 ? body.length : next;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sepLen = 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sepLen = 2;
            }
            if (headerEnd < 0 || headerEnd > end) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + sepLen;
            int dataEnd = end;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                dataEnd -= 2;
            } else if (dataEnd >= 1 && body[dataEnd - 1] == '\n') {
                dataEnd -= 1;
            }
            if (dataEnd < dataStart) {
                dataEnd = dataStart;
            }
            String name = null;
            String filename = null;
            String contentType = null;
            for (String line : headers.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    name = attribute(value, "name");
                    filename = attribute(value, "filename");
                } else if (key.equals("content-type")) {
                    contentType = value;
                }
            }
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            if (name != null) {
                if (filename != null) {
                    files.put(name, new Part(name, filename, contentType, data));
                } else {
                    add(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private int skipLineEnd(int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

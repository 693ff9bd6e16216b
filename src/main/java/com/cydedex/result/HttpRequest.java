package com.cydedex.result;

import android.text.TextUtils;

import com.cydedex.result.HostConfig.HostType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One api request: the host type and path, the form parameters in the order they were added
 * (a name may repeat), the http method and the read and connect timeouts.
 */
public class HttpRequest {

    /**
     * One form parameter.
     */
    public static class Param {
        public String name;
        public String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * The http method and how its parameters travel: in the body or in the url query.
     */
    public static final class HttpMethod {
        public static final HttpMethod GET = new HttpMethod("GET", true, false, true);
        public static final HttpMethod POST = new HttpMethod("POST", true, true, false);

        public final String name;
        /** a response body is read */
        public final boolean readsResponse;
        /** the parameters are written as a form body */
        public final boolean hasBody;
        /** the parameters are appended to the url */
        public final boolean queryInUrl;

        private HttpMethod(String name, boolean readsResponse, boolean hasBody, boolean queryInUrl) {
            this.name = name;
            this.readsResponse = readsResponse;
            this.hasBody = hasBody;
            this.queryInUrl = queryInUrl;
        }
    }

    /** read timeout in milliseconds */
    public int readTimeout = 20000;

    /** connect timeout in milliseconds */
    public int connectTimeout = 8000;

    /** true for the old platform hosts, whose token is the old platform token */
    public final boolean oldHost;

    private final HostType hostType;
    private final String path;
    private final HttpMethod method;
    private final List<Param> params = new ArrayList<Param>();
    private String urlPrefix = null;

    public HttpRequest(HostType type, String path) {
        this(type, path, false);
    }

    /**
     * @param isGet true sends the parameters in the url of a GET request, false posts them as a form
     */
    public HttpRequest(HostType type, String path, boolean isGet) {
        this.hostType = type;
        this.path = path;
        this.method = isGet ? HttpMethod.GET : HttpMethod.POST;
        this.oldHost = type == HostType.HOST_TYPE_OLD_APP || type == HostType.HOST_TYPE_OLD_MISC
                || type == HostType.HOST_TYPE_OLD_UPGRADE;
    }

    /**
     * @param readTimeout read timeout in milliseconds
     */
    public HttpRequest(HostType type, String path, int readTimeout) {
        this(type, path, false);
        this.readTimeout = readTimeout;
    }

    public void addParam(String name, String value) {
        params.add(new Param(name, value));
    }

    public void addParam(String name, int value) {
        params.add(new Param(name, String.valueOf(value)));
    }

    public void addParam(String name, long value) {
        params.add(new Param(name, String.valueOf(value)));
    }

    /**
     * Removes every parameter with this name.
     */
    public void removeParam(String name) {
        Iterator<Param> it = params.iterator();
        while (it.hasNext()) {
            if (TextUtils.equals(it.next().name, name)) {
                it.remove();
            }
        }
    }

    public List<Param> getParams() {
        return params;
    }

    public HostType getHostType() {
        return hostType;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public boolean isGet() {
        return method == HttpMethod.GET;
    }

    public boolean isDelete() {
        return "DELETE".equals(method.name);
    }

    /**
     * Replaces the host base of this request; an empty prefix keeps the configured host.
     */
    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    /**
     * The base and path, without the query. A NULL host type has the full url as its path.
     */
    public String getUrl() {
        String base = TextUtils.isEmpty(urlPrefix) ? HostConfig.getHost(hostType) : urlPrefix;
        return base + path;
    }

    /**
     * The url to connect to; the query is part of it only for methods that carry it in the url.
     */
    public String buildUrl() {
        String url = getUrl();
        if (method.queryInUrl) {
            String query = buildQueryString();
            if (!TextUtils.isEmpty(query)) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
        }
        return url;
    }

    /**
     * The parameters as an UTF-8 url-encoded form string; a null value is sent empty.
     */
    public String buildQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Param param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(param.name)).append('=').append(encode(param.value));
        }
        return sb.toString();
    }

    /**
     * The parameters as plain text, for logs.
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        for (Param param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(param.name).append('=').append(param.value);
        }
        return sb.toString();
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    private static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}

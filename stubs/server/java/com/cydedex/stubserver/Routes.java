/*
 * Replacement server (stand-in for the vendor's HTTP servers): what every group of endpoints
 * shares: the state, the session check and the reply shapes.
 */
package com.cydedex.stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class Routes {

    /** An endpoint: answers a JSON object, or a Raw reply for files and pages. */
    interface Route {
        Object handle(Req r) throws Exception;
    }

    // Result codes the app tells apart (result/ErrorCodes and its callers).
    static final int BAD_PARAMS = 2;
    static final int SESSION_INVALID = 1002;
    static final int NO_ACCOUNT = 100000002;
    static final int WRONG_PASSWORD = 100000003;
    static final int LOGIN_REJECTED = 100000004;
    static final int WRONG_CODE = 100000007;
    static final int CODE_EXPIRED = 100000008;
    static final int ACCOUNT_EXISTS = 100000012;
    static final int SAME_PASSWORD = 100000030;
    static final int INVALID_ID = 100100009;
    static final int BOUND_ELSEWHERE = 100100057;
    static final int NO_DEVICE = 100100161;
    static final int SCHEDULE_CONFLICT = 100500034;

    final StubServer server;
    final Store store;

    Routes(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    abstract void register();

    void on(String path, Route route) {
        server.routes.put(path, route);
    }

    /** the user of the request's tokenid; an unknown or missing token answers 1002 */
    JSONObject auth(Req r) {
        JSONObject u = store.userByToken(r.str("tokenid"));
        if (u == null) {
            throw new ApiError(SESSION_INVALID, "session invalid");
        }
        r.user = u;
        return u;
    }

    static String uid(JSONObject user) {
        return user.optString("id");
    }

    static JSONObject ok() {
        return Json.obj("result", "ok");
    }

    static JSONObject ok(Object data) {
        return Json.obj("result", "ok", "data", data);
    }

    static JSONObject list(List<JSONObject> rows) {
        return Json.obj("result", "ok", "data", Store.strip(rows), "addition", rows.size());
    }

    static JSONObject list(List<JSONObject> rows, int total) {
        return Json.obj("result", "ok", "data", Store.strip(rows), "addition", total);
    }

    static ApiError fail(int code, String why) {
        return new ApiError(code, why);
    }

    /** rows start..start+count of a list */
    static <T> List<T> page(List<T> list, int start, int count) {
        int from = Math.max(0, Math.min(start, list.size()));
        int to = count <= 0 ? list.size() : Math.min(list.size(), from + count);
        return list.subList(from, to);
    }

    static JSONArray ids(String text) {
        // ids come as a JSON array or as a comma-separated list
        String t = text == null ? "" : text.trim();
        if (t.startsWith("[")) {
            return Json.parseArray(t);
        }
        JSONArray a = new JSONArray();
        for (String s : t.split(",")) {
            if (!s.trim().isEmpty()) {
                Json.add(a, s.trim());
            }
        }
        return a;
    }
}

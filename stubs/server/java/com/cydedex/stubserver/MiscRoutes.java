/*
 * Replacement server (stand-in for the vendor's HTTP servers): time zones, the global
 * configuration, the app version check, operation reports, in-app purchase reports, the support
 * chat, image lists and public devices (survey server-api.md §2 M and the chat paths).
 */
package com.cydedex.stubserver;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneRulesProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

class MiscRoutes extends Routes {

    /** the order of a purchase that no store confirmed stays unpaid */
    static final int ORDER_UNPAID = 0;

    MiscRoutes(StubServer server) {
        super(server);
    }

    @Override
    void register() {
        on("/common/timezonelist", this::timezones);
        on("/common/gettimezone", this::timezoneOffset);
        on("/common/globalconfig", r -> {
            auth(r);
            return Json.merge(ok(), Store.strip(config()));
        });
        on("/common/image_list", this::imageList);
        on("/app/check", this::appCheck);
        on("/app/op_report", this::opReport);
        on("/gpa/charge", this::charge);
        on("/gpa/order_fail", this::orderFail);
        on("/device/pub_dev_operate", this::publicOperate);
        on("/device/get_pub_dev_list", this::publicDevices);
        on("/service/chatgetinfo", this::chatInfo);
        on("/service/chatstart", this::chatStart);
        on("/service/chatsendmsg", this::chatSend);
        on("/service/chathistory", this::chatHistory);
        on("/service/chatgetmsg", this::chatMessages);
        on("/service/chatgetmsgbymid", this::chatMessages);
        on("/service/chatend", this::chatEnd);
    }

    /**
     * The server's settings: how many days alarms are kept, the free cloud trial in days, whether
     * the cloud service runs, the playback and report flags and the cloud disk quota. The seed's
     * "config" overrides them.
     */
    JSONObject config() {
        JSONObject c = store.table("config");
        String[][] defaults = {{"alarm_saved_time", "30"}, {"cloud_free_time", "7"}, {"cvr_service_status", "1"},
                {"playback_flag", "0"}, {"op_report_flag", "1"}, {"disk_quota", String.valueOf(1L << 30)}};
        for (String[] d : defaults) {
            if (!c.has(d[0])) {
                Json.put(c, d[0], Long.parseLong(d[1]));
            }
        }
        return c;
    }

    static String timezoneVersion() {
        try {
            return ZoneRulesProvider.getVersions("UTC").lastKey();
        } catch (Exception e) {
            return "0";
        }
    }

    static String offsetText(ZoneId zone) {
        int s = zone.getRules().getStandardOffset(Instant.now()).getTotalSeconds();
        return String.format("%s%02d:%02d", s < 0 ? "-" : "+", Math.abs(s) / 3600, Math.abs(s) % 3600 / 60);
    }

    Object timezones(Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (String id : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
            if (!id.contains("/") || id.startsWith("Etc/") || id.startsWith("SystemV/")) {
                continue;
            }
            out.add(Json.obj("timezone", id, "offset", offsetText(ZoneId.of(id)), "desc_en", id.replace('_', ' '),
                    "desc_zh", id.replace('_', ' ')));
        }
        return list(out);
    }

    Object timezoneOffset(Req r) {
        try {
            ZoneId zone = ZoneId.of(r.need("time_zone"));
            return Json.obj("result", "ok", "offset_seconds", zone.getRules().getOffset(Instant.now()).getTotalSeconds());
        } catch (java.time.DateTimeException e) {
            throw fail(BAD_PARAMS, "unknown time zone");
        }
    }

    Object imageList(Req r) {
        auth(r);
        JSONArray list = store.table("image_lists").optJSONArray(r.str("type", "1"));
        return Json.obj("result", "ok", "data", list == null ? new JSONArray() : list);
    }

    /** the catalogue's version (seed "app_version") against the one the app runs */
    Object appCheck(Req r) {
        JSONObject latest = store.table("app_version");
        int running = r.num("version_code", 0);
        if (!latest.has("version_code")) {
            return Json.obj("result", "ok", "addition", 0, "data", Json.obj("version_code", running,
                    "version_name", r.str("version", ""), "url", "", "desc", ""));
        }
        return Json.obj("result", "ok", "addition", latest.optInt("version_code") > running ? 1 : 0,
                "data", Store.strip(latest));
    }

    Object opReport(Req r) {
        JSONObject u = auth(r);
        JSONArray content = r.jsonArray("content");
        String id = store.nextId("op_report");
        store.insert("op_reports", id, Json.obj("user_id", uid(u), "app_version", r.str("APPVer", ""),
                "os_version", r.str("OSVer", ""), "phone", r.str("Phone", ""), "platform", r.str("platform", ""),
                "content", content, "time", Store.now()));
        return ok();
    }

    /**
     * An order is paid only when the store confirms it, and no store can be asked from here: the
     * order is recorded and answered unpaid.
     */
    Object charge(Req r) {
        JSONObject u = auth(r);
        String order = r.need("order_id");
        JSONObject o = store.row("orders", order);
        if (o == null) {
            o = store.insert("orders", order, Json.obj("order_id", order, "user_id", uid(u), "create_time", Store.now()));
        }
        Json.put(o, "status", ORDER_UNPAID);
        Json.put(o, "mode", r.num("mode", 0));
        store.dirty = true;
        return Json.obj("result", String.valueOf(MediaRoutes.UNPAID), "error", "the payment could not be confirmed",
                "data", Json.obj("order_id", order, "status", ORDER_UNPAID));
    }

    Object orderFail(Req r) {
        JSONObject u = auth(r);
        String order = r.need("order_id");
        JSONObject o = store.row("orders", order);
        if (o == null) {
            o = store.insert("orders", order, Json.obj("order_id", order, "user_id", uid(u), "create_time", Store.now()));
        }
        Json.put(o, "status", ORDER_UNPAID);
        Json.put(o, "failure_reason", r.str("failure_reason", ""));
        store.dirty = true;
        return Json.obj("result", "ok", "error", "");
    }

    /** devices the seed marks public (_public) */
    Object publicDevices(Req r) {
        auth(r);
        int type = r.num("type", -1);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : store.rows("devices", d -> d.optBoolean("_public"))) {
            if (type < 0 || d.optInt("device_type") == type) {
                JSONObject v = Store.strip(d);
                Json.put(v, "view_count", d.optInt("_count_1"));
                out.add(v);
            }
        }
        return list(page(out, r.num("start", 0), r.num("count", 20)), out.size());
    }

    /** counts one operation (type) on a public device and answers the new count */
    Object publicOperate(Req r) {
        auth(r);
        JSONObject d = store.row("devices", r.need("physical_id"));
        if (d == null || !d.optBoolean("_public")) {
            throw fail(NO_DEVICE, "no such public device");
        }
        String key = "_count_" + r.needNum("type");
        Json.put(d, key, d.optInt(key) + 1);
        store.dirty = true;
        return ok(Json.obj("count", d.optInt(key)));
    }

    // ---- support chat: one session per user at a time; agent replies come from the admin entry

    JSONObject support() {
        return store.table("support");
    }

    JSONObject openChat(JSONObject u) {
        for (JSONObject c : store.rows("chats", c -> uid(u).equals(c.optString("_user")) && c.optInt("status") != 3)) {
            return c;
        }
        return null;
    }

    JSONObject chat(JSONObject u, String token) {
        JSONObject c = store.row("chats", token);
        if (c == null || !uid(u).equals(c.optString("_user"))) {
            throw fail(INVALID_ID, "no such chat");
        }
        return c;
    }

    JSONObject addMessage(JSONObject c, boolean fromUser, String nickname, String content, int type) {
        JSONObject m = Json.obj("id", store.nextId("chat_msg"), "isuser", fromUser ? 1 : 0, "uid", fromUser ? c.optString("_user") : "",
                "nickname", nickname, "content", content, "type", type, "timestamp", System.currentTimeMillis(), "status", 1);
        Json.add(c.optJSONArray("messages"), m);
        store.dirty = true;
        return m;
    }

    /** an agent's reply, from the admin entry */
    void agentReply(JSONObject u, String text) {
        JSONObject c = openChat(u);
        if (c == null) {
            throw fail(INVALID_ID, "no open chat for this user");
        }
        addMessage(c, false, support().optString("agent_name", "Support"), text, 1);
        store.event(uid(u), "Z_CHAT_NEW_MSG", Json.obj("token", c.optString("token")));
    }

    Object chatInfo(Req r) {
        JSONObject u = auth(r);
        JSONObject c = openChat(u);
        JSONObject s = support();
        return ok(Json.obj("token", c == null ? "" : c.optString("token"), "status", c == null ? 3 : c.optInt("status"),
                "welcome", s.optString("welcome"), "conclusion", s.optString("conclusion"), "wait", s.optString("wait"),
                "typetemp", s.has("typetemp") ? s.opt("typetemp").toString() : "{}",
                "gradetemp", s.has("gradetemp") ? s.opt("gradetemp").toString() : "{}"));
    }

    /** key = the question's type; type 1 text, 2 image (content = an uploaded file's url) */
    Object chatStart(Req r) {
        JSONObject u = auth(r);
        String content = r.need("content");
        JSONObject c = openChat(u);
        if (c == null) {
            String token = Store.randomHex(12);
            c = store.insert("chats", token, Json.obj("token", token, "_user", uid(u), "status", 1, "key", r.str("key", ""),
                    "messages", new JSONArray(), "create_time", Store.now()));
        }
        JSONObject m = addMessage(c, true, u.optString("nickname"), content, r.num("type", 1));
        return ok(Json.obj("token", c.optString("token"), "timestamp", m.optLong("timestamp"), "msgid", m.optString("id")));
    }

    Object chatSend(Req r) {
        JSONObject u = auth(r);
        JSONObject c = chat(u, r.need("token"));
        if (c.optInt("status") == 3) {
            throw fail(INVALID_ID, "the chat has ended");
        }
        JSONObject m = addMessage(c, true, u.optString("nickname"), r.need("content"), r.num("type", 1));
        return ok(Json.obj("timestamp", m.optLong("timestamp"), "msgid", m.optString("id")));
    }

    /** page 0 holds the newest count messages */
    Object chatHistory(Req r) {
        JSONObject u = auth(r);
        List<JSONObject> all = Json.objects(chat(u, r.need("token")).optJSONArray("messages"));
        int count = Math.max(1, r.num("count", 20));
        int end = Math.max(0, all.size() - r.num("page", 0) * count);
        return list(all.subList(Math.max(0, end - count), end), all.size());
    }

    /** the messages after msgid; addition is the id of the newest */
    Object chatMessages(Req r) {
        JSONObject u = auth(r);
        JSONObject c = chat(u, r.need("token"));
        long after = SocialRoutes.parseId(r.str("msgid", "0"));
        List<JSONObject> out = new ArrayList<>();
        String newest = r.str("msgid", "0");
        for (JSONObject m : Json.objects(c.optJSONArray("messages"))) {
            if (SocialRoutes.parseId(m.optString("id")) > after) {
                out.add(m);
                newest = m.optString("id");
            }
        }
        return Json.obj("result", "ok", "data", Store.strip(out), "addition", newest);
    }

    Object chatEnd(Req r) {
        JSONObject u = auth(r);
        JSONObject c = chat(u, r.need("token"));
        Json.put(c, "status", 3);
        Json.put(c, "grade", r.num("key", 0));
        Json.put(c, "comment", r.str("comment", ""));
        long now = System.currentTimeMillis();
        Json.put(c, "end_time", now);
        store.dirty = true;
        return ok(Json.obj("timestamp", now));
    }
}

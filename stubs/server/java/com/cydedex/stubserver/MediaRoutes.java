/*
 * Replacement server (stand-in for the vendor's HTTP servers): alarms and their read state,
 * cloud storage plans, cloud recordings and clips, uploaded and downloaded files, the cloud disk
 * and face recognition (survey server-api.md §2 I, J, L). Alarms, recordings, unknown faces and
 * sensor data come from devices, so they enter through the seed or the admin entry.
 */
package com.cydedex.stubserver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class MediaRoutes extends Routes {

    /** a clip is cut this long after it was asked for */
    static final long CLIP_TIME = 3;
    /** the reply for an operation that needs a payment no one can make here */
    static final int UNPAID = 100100107;

    MediaRoutes(StubServer server) {
        super(server);
    }

    @Override
    void register() {
        on("/message/msgsearch", this::alarmSearch);
        on("/message/msgdelete", this::alarmDelete);
        on("/message/msgupdate", this::alarmRead);
        on("/device/storagelist_v2", this::cloudDevices);
        on("/device/storageplan", this::cloudPlan);
        on("/device/recordlist", this::recordList);
        on("/device/recorddate", this::recordDays);
        on("/video_base/make_clip", this::makeClip);
        on("/video_base/get_clip_list", this::clipList);
        on("/video_base/download_clip", this::downloadClip);
        on("/video_base/clip_resources", this::clipResources);
        on("/fileserver/app_upload_file", this::upload);
        on("/fileserver/get_file", this::getFile);
        on("/fileserver/download_file", this::getFile);
        on("/clouddisk/upload_apply", this::diskApply);
        on("/clouddisk/upload", this::diskUpload);
        on("/clouddisk/upload_report", this::diskReport);
        on("/clouddisk/download", this::diskDownload);
        on("/face/facerecognition", this::faceSummary);
        on("/face/faceinfo", this::faceInfo);
        on("/face/facemodify", this::faceModify);
        on("/face/facereg", this::faceRegister);
        on("/face/facedelete", this::faceDelete);
        on("/face/faceswitch", this::faceSwitch);
    }

    DeviceRoutes devices() {
        return server.devices;
    }

    // ---- alarms

    /** users who get a device's alarms: the owner and accepted shares */
    List<String> audience(JSONObject d) {
        List<String> users = new ArrayList<>();
        String owner = devices().ownerOf(d);
        if (!owner.isEmpty()) {
            users.add(owner);
        }
        JSONObject root = devices().hubOf(d) != null && d.optString("_owner").isEmpty() ? devices().hubOf(d) : d;
        for (JSONObject s : store.rows("shares", s -> root.optString("physical_id").equals(s.optString("physical_id"))
                && s.optInt("is_owner") == 0 && s.optInt("share_on", 1) == 1)) {
            users.add(s.optString("_to"));
        }
        return users;
    }

    /** an alarm a device raised (from the seed or the admin entry); pushed to its users */
    JSONObject addAlarm(JSONObject a) {
        JSONObject d = devices().device(a.optString("physical_id"));
        if (d == null) {
            throw fail(NO_DEVICE, "alarm of unknown device " + a.optString("physical_id"));
        }
        String id = a.optString("id", "");
        if (id.isEmpty()) {
            id = store.nextId("alarm");
        }
        JSONObject alarm = Json.copy(a);
        Json.put(alarm, "id", id);
        Json.put(alarm, "from_id", d.optString("physical_id"));
        if (!alarm.has("create_time")) {
            Json.put(alarm, "create_time", Store.now() - a.optLong("ago", 0));
        }
        alarm.remove("ago");
        if (!alarm.has("hub_id") && !d.optString("hub_id").isEmpty()) {
            Json.put(alarm, "hub_id", d.optString("hub_id"));
        }
        Json.put(alarm, "_read_by", new JSONArray());
        Json.put(alarm, "_deleted_by", new JSONArray());
        store.insert("alarms", id, alarm);
        JSONArray images = alarm.optJSONArray("image_url");
        String image = images != null && images.length() > 0 ? images.optJSONObject(0).optString("image_url") : "";
        JSONObject push = Json.obj("id", id, "title", d.optString("device_name"), "text", alarm.optString("text", ""),
                "image_url", image, "dev_id", d.optString("physical_id"), "create_time", alarm.optLong("create_time"),
                "channel", alarm.optInt("channel"), "alarm_type", alarm.optInt("type"), "device_name", d.optString("device_name"),
                "is_urgent", alarm.optInt("is_urgent"), "moving_object", alarm.optString("moving_object", ""),
                "hole_name", alarm.optString("hole_name", ""), "schedule_name", alarm.optString("schedule_name", ""),
                "redirect", alarm.optInt("redirect"));
        for (String user : audience(d)) {
            if (alarm.optInt("is_urgent") == 1 && store.user(user) != null) {
                Json.put(store.user(user), "urgent_time", alarm.optLong("create_time"));
            }
            store.event(user, "Z_RECV_PUSH_ALARM", push);
        }
        return alarm;
    }

    boolean visibleTo(JSONObject u, JSONObject alarm) {
        JSONObject d = devices().device(alarm.optString("physical_id"));
        return d != null && audience(d).contains(uid(u))
                && !Json.strings(alarm.optJSONArray("_deleted_by")).contains(uid(u));
    }

    boolean isRead(JSONObject u, JSONObject alarm) {
        return Json.strings(alarm.optJSONArray("_read_by")).contains(uid(u));
    }

    int unreadAlarms(JSONObject u) {
        int n = 0;
        for (JSONObject a : store.rows("alarms")) {
            if (visibleTo(u, a) && !isRead(u, a)) {
                n++;
            }
        }
        return n;
    }

    int unreadAlarms(JSONObject u, String pid) {
        int n = 0;
        for (JSONObject a : store.rows("alarms", a -> pid.equals(a.optString("physical_id")) || pid.equals(a.optString("hub_id")))) {
            if (visibleTo(u, a) && !isRead(u, a)) {
                n++;
            }
        }
        return n;
    }

    void clearUrgent(JSONObject u) {
        for (JSONObject a : store.rows("alarms")) {
            if (visibleTo(u, a) && a.optInt("is_urgent") == 1) {
                Json.put(a, "no_read_urgent", 0);
                Json.put(a, "is_urgent", 2);
            }
        }
    }

    JSONObject alarmView(JSONObject u, JSONObject a) {
        JSONObject v = Store.strip(a);
        Json.put(v, "if_read", isRead(u, a) ? 1 : 0);
        Json.put(v, "no_read_urgent", a.optInt("is_urgent") == 1 && !isRead(u, a) ? 1 : 0);
        // 0: the alarm carries its own video; 3: it has none, its video is the cloud recording
        Json.put(v, "view_type", a.optString("video_file_url").isEmpty() ? 3 : 0);
        return v;
    }

    /**
     * Filters: physical_id (the device, or a hub with its accessories), passive_id, gid (a hub
     * and its accessories), main_id (the sub-alarms of a main alarm), new_type (alarm types,
     * comma-separated), face_id, moving_object, min_time and max_time (create_time, seconds).
     */
    Object alarmSearch(Req r) {
        JSONObject u = auth(r);
        // the app joins several devices' ids with "-"
        List<String> pids = Arrays.asList(r.str("physical_id", "").split("-"));
        String passive = r.str("passive_id", "");
        String gid = r.str("gid", "");
        String main = r.str("main_id", "");
        String face = r.str("face_id", "");
        String object = r.str("moving_object", "");
        List<String> types = r.has("new_type") ? Json.strings(ids(r.str("new_type"))) : null;
        long min = r.lng("min_time", 0);
        long max = r.lng("max_time", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : store.rows("alarms")) {
            if (!visibleTo(u, a)) {
                continue;
            }
            String dev = a.optString("physical_id");
            String hub = a.optString("hub_id");
            if ((!pids.contains("") && !pids.contains(dev) && !pids.contains(hub))
                    || (!passive.isEmpty() && !passive.equals(a.optString("passive_id")) && !passive.equals(dev))
                    || (!gid.isEmpty() && !gid.equals(dev) && !gid.equals(hub))
                    || (!main.isEmpty() && !main.equals(a.optString("main_id")) && !main.equals(a.optString("id")))
                    || (types != null && !types.contains(String.valueOf(a.optInt("type"))))
                    || (!face.isEmpty() && !a.toString().contains("\"" + face + "\""))
                    || (!object.isEmpty() && !a.optString("moving_object").contains(object))
                    || (min > 0 && a.optLong("create_time") <= min)
                    || (max > 0 && a.optLong("create_time") >= max)) {
                continue;
            }
            found.add(a);
        }
        Store.newestFirst(found, "create_time");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : page(found, 0, r.num("count", 20))) {
            out.add(alarmView(u, a));
        }
        return Json.obj("result", "ok", "data", Store.strip(out), "addition", found.size());
    }

    List<JSONObject> myAlarms(JSONObject u, String idList) {
        List<JSONObject> list = new ArrayList<>();
        // the app joins several ids with "-"
        for (String id : Json.strings(ids(idList.replace('-', ',')))) {
            JSONObject a = store.row("alarms", id);
            if (a == null || !visibleTo(u, a)) {
                throw fail(INVALID_ID, "no such alarm: " + id);
            }
            list.add(a);
        }
        return list;
    }

    Object alarmDelete(Req r) {
        JSONObject u = auth(r);
        for (JSONObject a : myAlarms(u, r.need("id"))) {
            Json.add(a.optJSONArray("_deleted_by"), uid(u));
        }
        store.dirty = true;
        return ok();
    }

    Object alarmRead(Req r) {
        JSONObject u = auth(r);
        boolean read = r.num("read", 1) != 0;
        for (JSONObject a : myAlarms(u, r.need("id"))) {
            JSONArray kept = new JSONArray();
            for (String x : Json.strings(a.optJSONArray("_read_by"))) {
                if (!x.equals(uid(u))) {
                    Json.add(kept, x);
                }
            }
            if (read) {
                Json.add(kept, uid(u));
            }
            Json.put(a, "_read_by", kept);
        }
        store.dirty = true;
        return ok();
    }

    // ---- cloud storage

    JSONObject plan(String pid) {
        return store.row("cloud_plans", pid);
    }

    /**
     * The plan's status now: a free trial runs (1) until its end and is then over (2); a bought
     * plan (seeded) is in force (3) until its end and then ended (7).
     */
    int planStatus(JSONObject p) {
        if (p == null) {
            return 0;
        }
        boolean running = Store.now() < p.optLong("end_time");
        if (p.optBoolean("trial")) {
            return running ? 1 : 2;
        }
        return running ? p.optInt("status", 3) : 7;
    }

    Object cloudDevices(Req r) {
        JSONObject u = auth(r);
        String only = r.str("physical_id", "");
        JSONArray data = new JSONArray();
        JSONArray ending = new JSONArray();
        JSONArray ended = new JSONArray();
        long soonest = Long.MAX_VALUE;
        int index = 0;
        for (JSONObject d : devices().devicesOf(u)) {
            String pid = d.optString("physical_id");
            if ((!only.isEmpty() && !only.equals(pid)) || d.optInt("device_type") == DeviceRoutes.TYPE_HUB) {
                continue;
            }
            JSONObject p = plan(pid);
            int status = planStatus(p);
            Json.add(data, Json.obj("physical_id", pid, "id", ++index, "device_name", d.optString("device_name"),
                    "device_type", d.optInt("device_type"), "channel_id", d.optInt("channel_id"), "status", status,
                    "hint", 0, "support_cvr", d.optInt("support_cvr"), "type", p == null ? 0 : p.optInt("type"),
                    "start_time", p == null ? 0 : p.optLong("start_time"), "end_time", p == null ? 0 : p.optLong("end_time"),
                    "pic_url", d.optString("pic_url"), "pay_type", p == null ? 0 : p.optInt("pay_type"),
                    "next_time", p == null || p.optBoolean("trial") ? 0 : p.optLong("end_time"), "message", "",
                    "pending", 0, "free_period", server.misc.config().optInt("cloud_free_time")));
            if (p != null && p.optBoolean("trial") && devices().owns(u, d)) {
                long left = p.optLong("end_time") - Store.now();
                if (left <= 0) {
                    Json.add(ended, pid);
                } else if (left <= 3 * 86400) {
                    Json.add(ending, pid);
                    soonest = Math.min(soonest, left);
                }
            }
        }
        JSONObject reply = Json.obj("result", "ok", "data", data);
        if (ended.length() > 0) {
            Json.put(reply, "cloudRemind", Json.obj("free", Json.obj("end", Json.obj("pid", ended, "day", 0,
                    "template", "/application/cloud/remind.html"))));
        } else if (ending.length() > 0) {
            Json.put(reply, "cloudRemind", Json.obj("free", Json.obj("surplus", Json.obj("pid", ending,
                    "day", (int) ((soonest + 86399) / 86400), "template", "/application/cloud/remind.html"))));
        }
        return reply;
    }

    /**
     * operation 1 starts the device's free trial (once per device); anything that would need a
     * payment is answered unpaid.
     */
    Object cloudPlan(Req r) {
        JSONObject u = auth(r);
        JSONObject d = devices().mine(u, r.need("physical_id"));
        int operation = r.needNum("operation");
        if (operation != 1) {
            throw fail(UNPAID, "plan changes need a payment");
        }
        if (d.optBoolean("_trial_used") || plan(d.optString("physical_id")) != null) {
            throw fail(UNPAID, "the free trial was used; a plan needs a payment");
        }
        long days = server.misc.config().optLong("cloud_free_time");
        store.insert("cloud_plans", d.optString("physical_id"), Json.obj("trial", true, "type", r.num("period", 1),
                "pay_type", r.num("pay_type", 0), "channel_id", r.num("channel_id", 0),
                "start_time", Store.now(), "end_time", Store.now() + days * 86400));
        Json.put(d, "_trial_used", true);
        return ok();
    }

    static String utc(String pattern, long seconds) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    List<JSONObject> records(String pid, int channel) {
        return Store.oldestFirst(store.rows("cloud_records", x -> pid.equals(x.optString("physical_id"))
                && x.optInt("channel_id") == channel), "start_time");
    }

    Object recordList(Req r) {
        JSONObject u = auth(r);
        JSONObject d = devices().usable(u, r.need("physical_id"));
        int channel = r.num("channel_id", 0);
        Set<String> days = new LinkedHashSet<>();
        if (r.has("record_date")) {
            for (String day : r.str("record_date").split("_")) {
                days.add(day.trim());
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject x : records(d.optString("physical_id"), channel)) {
            if (days.isEmpty() || days.contains(utc("yyyy-MM-dd", x.optLong("start_time")))
                    || days.contains(utc("yyyy-MM-dd", x.optLong("end_time")))) {
                Json.add(data, Json.obj("start_time", utc("yyyy-MM-dd HH:mm:ss", x.optLong("start_time")),
                        "end_time", utc("yyyy-MM-dd HH:mm:ss", x.optLong("end_time")),
                        "record_type", String.valueOf(x.optInt("record_type"))));
            }
        }
        return Json.obj("result", "ok", "data", data, "offset_seconds", offsetSeconds(d));
    }

    static int offsetSeconds(JSONObject d) {
        try {
            return ZoneId.of(d.optString("time_zone", "UTC")).getRules().getOffset(Instant.now()).getTotalSeconds();
        } catch (Exception e) {
            return 0;
        }
    }

    Object recordDays(Req r) {
        JSONObject u = auth(r);
        JSONObject d = devices().usable(u, r.need("physical_id"));
        Set<String> days = new LinkedHashSet<>();
        for (JSONObject x : records(d.optString("physical_id"), r.num("channel_id", 0))) {
            days.add(utc("yyyy-MM-dd", x.optLong("start_time")));
        }
        return Json.obj("result", "ok", "data", Json.arr(days), "addition", String.valueOf(days.size()));
    }

    // ---- clips

    /** a clip is cut from the cloud recording that holds its start; without one it fails */
    JSONObject clipState(JSONObject c) {
        JSONObject v = Store.strip(c);
        if (Store.now() - c.optLong("create_time") < CLIP_TIME) {
            Json.put(v, "status", 0);
        } else {
            Json.put(v, "status", c.optString("video_url").isEmpty() ? 2 : 1);
        }
        // the clip list's items (VideoClipItem) name each file by folder and name
        for (String kind : new String[] {"video", "picture"}) {
            String url = c.optString(kind + "_url");
            Json.put(v, kind + "_file_url", url.substring(0, url.lastIndexOf('/') + 1));
            Json.put(v, kind + "_file_name", url.substring(url.lastIndexOf('/') + 1));
        }
        return v;
    }

    Object makeClip(Req r) throws IOException {
        JSONObject u = auth(r);
        JSONObject d = devices().usable(u, r.need("physical_id"));
        long start = r.lng("start_time", -1);
        long length = r.lng("time_length", 0);
        if (start < 0 || length <= 0) {
            throw fail(BAD_PARAMS, "start_time and time_length needed");
        }
        JSONObject source = null;
        for (JSONObject x : records(d.optString("physical_id"), d.optInt("channel_id"))) {
            if (x.optLong("start_time") <= start && start < x.optLong("end_time")) {
                source = x;
            }
        }
        String id = store.nextId("clip");
        String video = source == null ? "" : source.optString("file");
        if (source != null && video.isEmpty()) {
            // the cut: the span of the recording that the clip covers, as the camera recorded it
            video = "clips/" + id + ".rec";
            store.putFile(video, AdminRoutes.record(d.optString("physical_id"), d.optInt("channel_id"), start,
                    Math.min(length, source.optLong("end_time") - start)), video, "application/octet-stream", uid(u));
        }
        JSONObject c = store.insert("clips", id, Json.obj("clip_id", id, "physical_id", d.optString("physical_id"),
                "clip_name", r.str("clip_name", "clip_" + id), "start_time", start, "time_length", length,
                "attach_osd", r.num("attach_osd", 0), "create_time", Store.now(), "_owner", uid(u),
                "video_url", video, "picture_url", source == null ? "" : source.optString("picture", "")));
        // when the clip is cut, the access server tells the user (common message 6)
        String user = uid(u);
        clipTimer().schedule(() -> store.event(user, "Z_RECV_COMMON_MSG",
                Json.obj("msg_type", 6, "content", clipState(c).toString())), CLIP_TIME, TimeUnit.SECONDS);
        return Json.obj("result", "ok", "clip_id", id, "data", Json.obj("clip_id", id));
    }

    private ScheduledExecutorService clipTimer;

    private synchronized ScheduledExecutorService clipTimer() {
        if (clipTimer == null) {
            clipTimer = Executors.newSingleThreadScheduledExecutor(job -> {
                Thread t = new Thread(job, "stubserver-clips");
                t.setDaemon(true);
                return t;
            });
        }
        return clipTimer;
    }

    Object clipList(Req r) {
        JSONObject u = auth(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : Store.newestFirst(store.rows("clips", c -> uid(u).equals(c.optString("_owner"))), "create_time")) {
            out.add(clipState(c));
        }
        return list(out);
    }

    Object downloadClip(Req r) {
        JSONObject u = auth(r);
        JSONObject c = store.row("clips", r.need("clip_id"));
        if (c == null || !uid(u).equals(c.optString("_owner"))) {
            throw fail(INVALID_ID, "no such clip");
        }
        Json.put(c, "downloads", c.optInt("downloads") + 1);
        store.dirty = true;
        return ok(clipState(c));
    }

    Object clipResources(Req r) {
        auth(r);
        String type = r.str("type", "music");
        return list(store.rows("clip_resources", x -> type.equals(x.optString("_type", "music"))));
    }

    // ---- files

    /** the file part (named by file_name for this path) is stored; its url key is answered */
    Object upload(Req r) {
        JSONObject u = auth(r);
        Req.Part part = r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (part == null || part.bytes.length == 0) {
            throw fail(BAD_PARAMS, "no file");
        }
        String url = store.saveFile(part.bytes, part.filename, part.contentType, uid(u));
        return Json.obj("result", "ok", "url", url, "data", Json.obj("url", url));
    }

    /** files of the seed are public; uploaded ones need a valid session */
    Object getFile(Req r) {
        JSONObject f = store.file(r.need("url"));
        if (f == null) {
            return StubServer.Raw.text(404, "no such file");
        }
        if (!f.optString("owner_id", "").isEmpty() && !"null".equals(f.optString("owner_id"))
                && store.userByToken(r.str("tokenid")) == null) {
            return StubServer.Raw.text(403, "session invalid");
        }
        byte[] bytes = store.fileBytes(f);
        if (bytes == null) {
            return StubServer.Raw.text(404, "file lost");
        }
        return new StubServer.Raw(200, f.optString("content_type"), bytes);
    }

    // ---- cloud disk

    JSONObject config() {
        return server.misc.config();
    }

    long diskUsed(JSONObject u) {
        long used = 0;
        for (JSONObject x : store.rows("disk_files", x -> uid(u).equals(x.optString("_owner")))) {
            used += x.optLong("size");
        }
        return used;
    }

    /** files = [{hash, size, name, ...}]: a file already held (same hash, done) exists */
    Object diskApply(Req r) {
        JSONObject u = auth(r);
        long quota = config().optLong("disk_quota");
        JSONArray data = new JSONArray();
        for (JSONObject f : Json.objects(r.jsonArray("files"))) {
            String hash = f.optString("hash");
            if (hash.isEmpty()) {
                throw fail(BAD_PARAMS, "file without hash");
            }
            JSONObject held = null;
            for (JSONObject x : store.rows("disk_files", x -> uid(u).equals(x.optString("_owner")) && hash.equals(x.optString("hash")))) {
                held = x;
            }
            boolean exists = held != null && held.optInt("state") == 3;
            if (held == null) {
                String id = store.nextId("disk_file");
                held = store.insert("disk_files", id, Json.obj("id", id, "hash", hash, "name", f.optString("name"),
                        "size", f.optLong("size"), "trans", 0, "state", 0, "folder_id", r.str("folder_id", ""),
                        "_owner", uid(u), "create_time", Store.now()));
            }
            long used = diskUsed(u);
            Json.add(data, Json.obj("id", held.optString("id"), "hash", hash, "exists", exists,
                    "limit", used > quota ? 1 : 0, "limitSize", quota, "limitData", used));
        }
        return ok(data);
    }

    JSONObject diskFile(JSONObject u, String id) {
        JSONObject f = store.row("disk_files", id);
        if (f == null || !uid(u).equals(f.optString("_owner"))) {
            throw fail(INVALID_ID, "no such file");
        }
        return f;
    }

    File diskPath(JSONObject f) {
        return new File(store.filesDir, "disk_" + f.optString("id"));
    }

    /** the part's bytes go in at the offset of the Range header ("byte=<offset>-<length>") */
    Object diskUpload(Req r) throws Exception {
        JSONObject u = auth(r);
        JSONObject f = diskFile(u, r.need("file_id"));
        Req.Part part = r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (part == null) {
            throw fail(BAD_PARAMS, "no file");
        }
        long offset = 0;
        String range = r.header("Range");
        if (range != null && range.contains("=")) {
            String from = range.substring(range.indexOf('=') + 1).split("-")[0].trim();
            offset = from.isEmpty() ? 0 : Long.parseLong(from);
        }
        try (RandomAccessFile out = new RandomAccessFile(diskPath(f), "rw")) {
            out.seek(offset);
            out.write(part.bytes);
        }
        long trans = offset + part.bytes.length;
        Json.put(f, "trans", Math.max(f.optLong("trans"), trans));
        if (f.optLong("size") < trans) {
            Json.put(f, "size", trans);
        }
        if (r.has("file_name")) {
            Json.put(f, "name", r.str("file_name"));
        }
        Json.put(f, "state", 1);
        store.dirty = true;
        return ok(Json.obj("id", f.optString("id"), "trans", f.optLong("trans")));
    }

    Object diskReport(Req r) {
        JSONObject u = auth(r);
        JSONObject f = diskFile(u, r.need("file_id"));
        int status = r.needNum("status");
        if (status == 3 && f.optLong("trans") < f.optLong("size") && !diskPath(f).isFile()) {
            throw fail(BAD_PARAMS, "the file did not arrive");
        }
        Json.put(f, "state", status);
        store.dirty = true;
        return ok();
    }

    /** the stored bytes, or the part a "Range: bytes=a-b" header asks for */
    Object diskDownload(Req r) throws Exception {
        JSONObject u = store.userByToken(r.str("tokenid"));
        if (u == null) {
            return StubServer.Raw.text(403, "session invalid");
        }
        JSONObject f = store.row("disk_files", r.str("file_id", ""));
        if (f == null || !uid(u).equals(f.optString("_owner")) || !diskPath(f).isFile()) {
            return StubServer.Raw.text(404, "no such file");
        }
        byte[] all = java.nio.file.Files.readAllBytes(diskPath(f).toPath());
        String range = r.header("Range");
        if (range != null && range.toLowerCase(Locale.ROOT).startsWith("bytes=")) {
            String[] p = range.substring(6).split("-", -1);
            long from = p[0].trim().isEmpty() ? 0 : Long.parseLong(p[0].trim());
            long to = p.length > 1 && !p[1].trim().isEmpty() ? Long.parseLong(p[1].trim()) : all.length - 1;
            to = Math.min(to, all.length - 1);
            if (from > to) {
                return StubServer.Raw.text(416, "range not satisfiable");
            }
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(all, (int) from, part, 0, part.length);
            StubServer.Raw raw = new StubServer.Raw(206, "application/octet-stream", part);
            raw.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            return raw;
        }
        return new StubServer.Raw(200, "application/octet-stream", all);
    }

    // ---- faces

    List<JSONObject> people(JSONObject u) {
        return Store.oldestFirst(store.rows("face_people", p -> uid(u).equals(p.optString("_owner"))), "create_time");
    }

    List<JSONObject> unknownFaces(JSONObject u) {
        return Store.newestFirst(store.rows("face_unknown", f -> uid(u).equals(f.optString("_owner"))), "time");
    }

    JSONObject person(JSONObject u, String id) {
        JSONObject p = store.row("face_people", id);
        if (p == null || !uid(u).equals(p.optString("_owner"))) {
            throw fail(INVALID_ID, "no such person");
        }
        return p;
    }

    JSONObject unknownFace(JSONObject u, String id) {
        JSONObject f = store.row("face_unknown", id);
        if (f == null || !uid(u).equals(f.optString("_owner"))) {
            throw fail(INVALID_ID, "no such face");
        }
        return f;
    }

    /** an unknown face a camera captured (seed or admin entry) */
    JSONObject addUnknownFace(JSONObject face) {
        JSONObject d = devices().device(face.optString("physical_id"));
        if (d == null || devices().ownerOf(d).isEmpty()) {
            throw fail(NO_DEVICE, "face of an unknown or unbound device");
        }
        String id = face.optString("face_id", "");
        if (id.isEmpty()) {
            id = "face" + store.nextId("face");
        }
        JSONObject f = Json.copy(face);
        Json.put(f, "face_id", id);
        Json.put(f, "_owner", devices().ownerOf(d));
        if (!f.has("time")) {
            Json.put(f, "time", Store.now());
        }
        if (!f.has("partition")) {
            Json.put(f, "partition", "0");
        }
        return store.insert("face_unknown", id, f);
    }

    JSONObject faceResult(JSONObject u, String peopleId, String partition) {
        JSONArray devlist = new JSONArray();
        for (JSONObject d : devices().devicesOf(u)) {
            if (d.has("faceswitch") && devices().owns(u, d)) {
                JSONObject p = plan(d.optString("physical_id"));
                Json.add(devlist, Json.obj("physical_id", d.optString("physical_id"), "device_name", d.optString("device_name"),
                        "device_type", d.optInt("device_type"), "pic_url", d.optString("pic_url"),
                        "support_cvr", d.optInt("support_cvr"), "if_cvr", planStatus(p) == 1 || planStatus(p) == 3 ? 1 : 0,
                        "id", d.optInt("id"), "channel_id", d.optInt("channel_id"), "status", d.optInt("device_online", 1),
                        "ipenable", d.optInt("ipenable", 1), "faceswitch", d.optInt("faceswitch"), "type", d.optInt("device_type")));
            }
        }
        JSONArray reg = new JSONArray();
        for (JSONObject p : people(u)) {
            if (peopleId == null || peopleId.equals(p.optString("people_id"))) {
                JSONObject v = Store.strip(p);
                Json.put(v, "user_id", uid(u));
                Json.add(reg, v);
            }
        }
        JSONObject groups = new JSONObject();
        for (JSONObject f : unknownFaces(u)) {
            String part = f.optString("partition");
            if (partition != null && !partition.equals(part)) {
                continue;
            }
            JSONObject g = groups.optJSONObject(part);
            if (g == null) {
                g = Json.obj("face_id", new JSONArray(), "face_url", new JSONArray(), "partition", part);
                Json.put(groups, part, g);
            }
            Json.add(g.optJSONArray("face_id"), f.optString("face_id"));
            Json.add(g.optJSONArray("face_url"), f.optString("face_url"));
        }
        JSONArray unreg = new JSONArray();
        int unknownCount = 0;
        for (String k : Json.keys(groups)) {
            Json.add(unreg, groups.optJSONObject(k));
            unknownCount += groups.optJSONObject(k).optJSONArray("face_id").length();
        }
        return Json.obj("result", "ok", "data", Json.obj("recognitionnum", reg.length(), "unknownfacesnum", unknownCount,
                "devlist", devlist, "regfacemember", reg, "noregfacemember", unreg));
    }

    Object faceSummary(Req r) {
        return faceResult(auth(r), null, null);
    }

    Object faceInfo(Req r) {
        JSONObject u = auth(r);
        String people = r.str("people_id");
        if (people != null) {
            person(u, people);
        }
        return faceResult(u, people, r.str("partition"));
    }

    String uploadedImage(Req r, JSONObject u, String name) {
        Req.Part part = r.files.get(name);
        if (part == null && !r.files.isEmpty()) {
            part = r.files.values().iterator().next();
        }
        if (part == null || part.bytes.length == 0) {
            throw fail(BAD_PARAMS, "no image");
        }
        return store.saveFile(part.bytes, part.filename, part.contentType, uid(u));
    }

    /** flag 1 renames a person, 2 sets its photo, 4 and 8 replace an unknown face's image */
    Object faceModify(Req r) {
        JSONObject u = auth(r);
        int flag = r.needNum("flag");
        if (flag == 1) {
            Json.put(person(u, r.need("people_id")), "face_name", r.need("new_facename"));
        } else if (flag == 2) {
            JSONObject p = person(u, r.need("people_id"));
            Json.put(p, "photo_url", uploadedImage(r, u, "new_photo"));
        } else if (flag == 4 || flag == 8) {
            JSONObject f = unknownFace(u, r.need("face_id"));
            Json.put(f, "face_url", uploadedImage(r, u, "new_img"));
        } else {
            throw fail(BAD_PARAMS, "flag " + flag);
        }
        store.dirty = true;
        return ok();
    }

    JSONObject newPerson(JSONObject u, String name, String photo) {
        if (name == null || name.trim().isEmpty()) {
            throw fail(BAD_PARAMS, "face_name needed");
        }
        String id = "p" + store.nextId("person");
        return store.insert("face_people", id, Json.obj("people_id", id, "face_name", name, "photo_url", photo,
                "face_url", new JSONArray(), "_owner", uid(u), "create_time", Store.now()));
    }

    /** moves unknown faces into a person */
    void adopt(JSONObject u, JSONObject p, List<String> faceIds) {
        for (String id : faceIds) {
            JSONObject f = unknownFace(u, id);
            Json.add(p.optJSONArray("face_url"), f.optString("face_url"));
            store.remove("face_unknown", id);
        }
    }

    /**
     * flag 1: a new person from unknown faces (face_id list, img_url, face_name); flag 0: a new
     * person from an uploaded image (img_name, face_name); no flag: faces (face_id) join
     * people_id, or a new person when no people_id is given.
     */
    Object faceRegister(Req r) {
        JSONObject u = auth(r);
        if (r.has("flag") && r.num("flag", 0) == 0) {
            String url = uploadedImage(r, u, "img_name");
            JSONObject p = newPerson(u, r.need("face_name"), url);
            Json.add(p.optJSONArray("face_url"), url);
            return ok(Json.obj("people_id", p.optString("people_id")));
        }
        List<String> faces = Json.strings(ids(r.str("face_id", "")));
        JSONObject p;
        if (r.num("flag", -1) != 1 && r.has("people_id")) {
            p = person(u, r.str("people_id"));
        } else {
            p = newPerson(u, r.need("face_name"), r.str("img_url", ""));
        }
        for (String id : faces) {
            unknownFace(u, id);
        }
        adopt(u, p, faces);
        if (r.has("face_name")) {
            Json.put(p, "face_name", r.str("face_name"));
        }
        if (r.has("img_url")) {
            Json.put(p, "photo_url", r.str("img_url"));
        }
        store.dirty = true;
        return ok(Json.obj("people_id", p.optString("people_id")));
    }

    /** flag 1: an unknown face (face_id or people_id); flag 0: a person, or one face image by face_url */
    Object faceDelete(Req r) {
        JSONObject u = auth(r);
        int flag = r.needNum("flag");
        if (flag == 1) {
            String id = r.has("face_id") ? r.str("face_id") : r.need("people_id");
            for (String f : Json.strings(ids(id))) {
                unknownFace(u, f);
                store.remove("face_unknown", f);
            }
        } else if (flag == 0 && r.has("people_id")) {
            person(u, r.str("people_id"));
            store.remove("face_people", r.str("people_id"));
        } else if (flag == 0) {
            String url = r.need("face_url");
            boolean found = false;
            for (JSONObject p : people(u)) {
                JSONArray kept = new JSONArray();
                for (String x : Json.strings(p.optJSONArray("face_url"))) {
                    if (x.equals(url)) {
                        found = true;
                    } else {
                        Json.add(kept, x);
                    }
                }
                Json.put(p, "face_url", kept);
            }
            for (JSONObject f : unknownFaces(u)) {
                if (url.equals(f.optString("face_url"))) {
                    store.remove("face_unknown", f.optString("face_id"));
                    found = true;
                }
            }
            if (!found) {
                throw fail(INVALID_ID, "no such face image");
            }
        } else {
            throw fail(BAD_PARAMS, "flag " + flag);
        }
        store.dirty = true;
        return ok();
    }

    Object faceSwitch(Req r) {
        JSONObject u = auth(r);
        JSONObject d = devices().mine(u, r.need("physical_id"));
        Json.put(d, "faceswitch", r.needNum("faceswitch"));
        store.dirty = true;
        return ok();
    }
}

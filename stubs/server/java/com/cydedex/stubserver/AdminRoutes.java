/*
 * Replacement server (stand-in for the vendor's HTTP servers): the seed and admin entry that puts
 * what devices would report (devices, alarms, sensor readings, recordings, faces) into the state.
 *
 * Seed keys (all optional): config, app_version, support, users, models, firmware, files,
 * image_lists, popup_list, music, devices, shares, friends, alarms, readings, thermostat_usage,
 * water_records, cloud_records, faces, chat_replies. Times may be given as "ago" (seconds before
 * now) instead of absolute epoch seconds. See stubs/server/README.md.
 */
package com.cydedex.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AdminRoutes extends Routes {

    AdminRoutes(StubServer server) {
        super(server);
    }

    @Override
    void register() {
        on("/admin/seed", r -> {
            apply(Json.parse(new String(r.body, StandardCharsets.UTF_8)), null);
            return ok();
        });
        on("/admin/state", r -> ok(store.db));
        on("/admin/outbox", r -> store.outbox.isFile()
                ? new StubServer.Raw(200, "text/plain; charset=UTF-8", Files.readAllBytes(store.outbox.toPath()))
                : new StubServer.Raw(200, "text/plain; charset=UTF-8", new byte[0]));
    }

    static long time(JSONObject o, String key) {
        if (o.has(key)) {
            return o.optLong(key);
        }
        return Store.now() - o.optLong(key.equals("time") || key.equals("create_time") ? "ago" : key + "_ago", 0);
    }

    /** a file for the seed: copied from path, or an image drawn with its text */
    String seedFile(JSONObject f, File base) throws Exception {
        String url = f.optString("url", "");
        byte[] data;
        String type = null;
        if (f.has("path")) {
            File p = new File(f.optString("path"));
            if (!p.isAbsolute() && base != null) {
                p = new File(base, f.optString("path"));
            }
            data = Files.readAllBytes(p.toPath());
        } else {
            JSONObject img = f.optJSONObject("image");
            if (img == null) {
                img = new JSONObject();
            }
            String format = url.toLowerCase().endsWith(".png") ? "png" : "jpg";
            data = Images.render(img.optInt("width", 640), img.optInt("height", 360),
                    img.optString("text", url), format);
            type = format.equals("png") ? "image/png" : "image/jpeg";
        }
        if (url.isEmpty()) {
            url = "seed/" + store.nextId("seed_file") + (type != null && type.endsWith("png") ? ".png" : ".jpg");
        }
        store.putFile(url, data, url, type, null);
        return url;
    }

    String seedImage(JSONObject holder, String text) throws Exception {
        JSONObject spec = holder.optJSONObject("image");
        if (spec == null) {
            spec = Json.obj("text", text);
        }
        return seedFile(Json.obj("image", spec), null);
    }

    /**
     * A recording of the camera from start (seconds since 1970) for seconds, as it records it: a
     * record of the device SDK stand-in (stubs/android/com/draralia/RecordFile), 15 test-pattern
     * frames a second.
     */
    static byte[] record(String pid, int channel, long start, long seconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("ZSIMREC1".getBytes(StandardCharsets.US_ASCII));
        out.writeLong(start * 1000);
        out.writeInt(pid.hashCode());
        out.writeInt(channel);
        out.writeUTF(pid);
        for (int frame = 0; frame < seconds * 15; frame++) {
            out.writeByte(1);
            out.writeInt(frame * 1000 / 15);
            out.writeInt(frame);
            out.writeShort(640);
            out.writeShort(360);
            out.writeShort(0);
            out.writeShort(0);
        }
        return bytes.toByteArray();
    }

    /** An alarm clip of "video" seconds as the camera records it. */
    String seedVideo(JSONObject a, long start) throws Exception {
        String url = "seed/" + store.nextId("seed_file") + ".rec";
        store.putFile(url, record(a.optString("physical_id"), a.optInt("channel"), start, a.optInt("video")), url,
                "application/octet-stream", null);
        return url;
    }

    void apply(JSONObject seed, File base) throws Exception {
        for (String key : new String[] {"config", "app_version", "support", "models", "firmware", "image_lists", "popup_list"}) {
            JSONObject o = seed.optJSONObject(key);
            if (o != null) {
                Json.merge(store.table(key), o);
            }
        }
        for (JSONObject f : Json.objects(seed.optJSONArray("files"))) {
            seedFile(f, base);
        }
        for (JSONObject m : Json.objects(seed.optJSONArray("music"))) {
            String id = store.nextId("clip_resource");
            JSONObject row = Json.copy(m);
            Json.put(row, "_type", m.optString("type", "music"));
            row.remove("type");
            store.insert("clip_resources", id, row);
        }
        for (JSONObject u : Json.objects(seed.optJSONArray("users"))) {
            seedUser(u);
        }
        for (JSONObject d : Json.objects(seed.optJSONArray("devices"))) {
            seedDevice(d, base);
        }
        for (JSONObject s : Json.objects(seed.optJSONArray("shares"))) {
            JSONObject owner = store.user(server.devices.ownerOf(server.devices.device(s.optString("physical_id"))));
            if (owner == null) {
                throw fail(NO_DEVICE, "share of an unbound device " + s.optString("physical_id"));
            }
            JSONObject share = server.devices.newShare(owner, s.optString("physical_id"), s.optInt("type", 0),
                    s.optString("to"), s.optString("permission", "{}"), s.optString("share_desc", ""));
            if (s.optBoolean("accepted")) {
                Json.put(share, "is_owner", 0);
            }
        }
        JSONArray friends = seed.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONArray pair = friends.optJSONArray(i);
            JSONObject a = store.userByEmail(pair.optString(0));
            JSONObject b = store.userByEmail(pair.optString(1));
            if (a == null || b == null) {
                throw fail(NO_ACCOUNT, "friends of unknown users " + pair);
            }
            server.social.befriend(uid(a), uid(b));
        }
        for (JSONObject a : Json.objects(seed.optJSONArray("alarms"))) {
            JSONObject alarm = Json.copy(a);
            if (a.has("image") || a.optBoolean("with_image")) {
                String url = seedImage(a, server.devices.device(a.optString("physical_id")) == null ? "alarm"
                        : server.devices.device(a.optString("physical_id")).optString("device_name") + " alarm");
                JSONObject f = store.file(url);
                Json.put(alarm, "image_url", new JSONArray().put(Json.obj("image_url", url, "image_size", f.optLong("size"))));
                alarm.remove("image");
                alarm.remove("with_image");
            }
            Json.put(alarm, "create_time", time(a, "create_time"));
            if (a.has("video")) {
                Json.put(alarm, "video_file_url", seedVideo(a, alarm.optLong("create_time")));
                Json.put(alarm, "video_last", a.optInt("video"));
                alarm.remove("video");
            }
            server.media.addAlarm(alarm);
        }
        for (JSONObject x : Json.objects(seed.optJSONArray("readings"))) {
            row("readings", x, "time");
        }
        for (JSONObject x : Json.objects(seed.optJSONArray("thermostat_usage"))) {
            JSONObject row = row("thermostat_usage", x, "start_time");
            if (!x.has("end_time")) {
                Json.put(row, "end_time", row.optLong("start_time") + x.optLong("minutes", 60) * 60);
            }
        }
        for (JSONObject x : Json.objects(seed.optJSONArray("water_records"))) {
            JSONObject row = row("water_records", x, "timestamp");
            if (!row.has("start_time")) {
                Json.put(row, "start_time", row.optLong("timestamp"));
            }
            Json.put(row, "_id", row.optString("_key"));
        }
        for (JSONObject x : Json.objects(seed.optJSONArray("cloud_records"))) {
            JSONObject row = row("cloud_records", x, "start_time");
            if (!x.has("end_time")) {
                Json.put(row, "end_time", row.optLong("start_time") + x.optLong("minutes", 1) * 60);
            }
        }
        for (JSONObject x : Json.objects(seed.optJSONArray("faces"))) {
            JSONObject face = Json.copy(x);
            if (!x.has("face_url")) {
                Json.put(face, "face_url", seedImage(x, "face"));
                face.remove("image");
            }
            server.media.addUnknownFace(face);
        }
        for (JSONObject x : Json.objects(seed.optJSONArray("chat_replies"))) {
            JSONObject u = store.userByEmail(x.optString("user"));
            if (u == null) {
                throw fail(NO_ACCOUNT, "chat reply to an unknown user");
            }
            server.misc.agentReply(u, x.optString("text"));
        }
        store.dirty = true;
    }

    /** a device report: its time fields resolved, stored under a new key */
    JSONObject row(String table, JSONObject x, String timeKey) {
        if (server.devices.device(x.optString("physical_id")) == null) {
            throw fail(NO_DEVICE, table + " of unknown device " + x.optString("physical_id"));
        }
        JSONObject row = Json.copy(x);
        Json.put(row, timeKey, time(x, timeKey));
        row.remove("ago");
        row.remove(timeKey + "_ago");
        String key = store.nextId(table);
        Json.put(row, "_key", key);
        return store.insert(table, key, row);
    }

    void seedUser(JSONObject x) {
        String email = x.optString("email", "");
        JSONObject u = email.isEmpty() ? store.userByPhone(x.optString("phone_region"), x.optString("phone_number"))
                : store.userByEmail(email);
        String password = x.has("password_md5") ? x.optString("password_md5") : Store.md5(x.optString("password"));
        if (u == null) {
            u = server.accounts.createUser(email.isEmpty() ? null : email, x.optString("phone_region", null),
                    x.optString("phone_number", null), password);
        }
        for (String k : Json.keys(x)) {
            if (!k.equals("password") && !k.equals("password_md5") && !k.equals("id")) {
                Json.put(u, k, x.opt(k));
            }
        }
        Json.put(u, "password", password);
    }

    static final String[] DEVICE_KEYS = {"owner", "announce", "announce_to", "pair_hub", "lan", "public", "presets",
            "holes", "voices", "fingers", "cloud_plan", "smartlink_task", "image"};

    void seedDevice(JSONObject x, File base) throws Exception {
        String pid = x.optString("physical_id", "");
        if (pid.isEmpty() || !x.has("device_type")) {
            throw fail(BAD_PARAMS, "a device needs physical_id and device_type: " + x);
        }
        JSONObject d = server.devices.device(pid);
        boolean known = d != null;
        if (d == null) {
            d = store.insert("devices", pid, Json.obj("physical_id", pid, "device_online", 1, "device_on", 1,
                    "channel_id", 0, "create_time", Store.now() - x.optLong("ago", 0), "device_version", "1.0.0",
                    "time_zone", "UTC", "image_url", "[]"));
        }
        for (String k : Json.keys(x)) {
            boolean special = k.equals("ago");
            for (String s : DEVICE_KEYS) {
                special |= s.equals(k);
            }
            if (!special) {
                Json.put(d, k, x.opt(k));
            }
        }
        if (x.has("owner")) {
            JSONObject owner = store.userByEmail(x.optString("owner"));
            if (owner != null) {
                Json.put(d, "_owner", uid(owner));
            } else {
                Json.put(d, "_owner_email", x.optString("owner"));
            }
        }
        if (x.has("image")) {
            String url = seedImage(x, x.optString("device_name", pid));
            Json.put(d, "image_url", new JSONArray().put(Json.obj("1", url)).toString());
            if (!d.has("pic_url")) {
                Json.put(d, "pic_url", url);
            }
            if (known) {
                // a new cover picture of a device already listed
                for (String user : server.media.audience(d)) {
                    store.event(user, "Z_RECV_COMMON_MSG", Json.obj("msg_type", 1,
                            "content", Json.obj("physical_id", pid, "image_url", url).toString()));
                }
            }
        }
        String[][] flags = {{"announce", "_announce"}, {"lan", "_lan"}, {"public", "_public"}};
        for (String[] f : flags) {
            if (x.has(f[0])) {
                Json.put(d, f[1], x.optBoolean(f[0]));
            }
        }
        String[][] texts = {{"announce_to", "_announce_to"}, {"pair_hub", "_pair_hub"}, {"smartlink_task", "_smartlink_task"}};
        for (String[] f : texts) {
            if (x.has(f[0])) {
                Json.put(d, f[1], x.optString(f[0]));
            }
        }
        String[][] lists = {{"presets", "_presets"}, {"holes", "_holes"}, {"voices", "_voices"}, {"fingers", "_fingers"}};
        for (String[] f : lists) {
            if (x.has(f[0])) {
                Json.put(d, f[1], x.optJSONArray(f[0]));
            }
        }
        JSONObject plan = x.optJSONObject("cloud_plan");
        if (plan != null) {
            JSONObject p = Json.copy(plan);
            long start = time(plan, "start_time");
            Json.put(p, "start_time", start);
            if (!plan.has("end_time")) {
                Json.put(p, "end_time", start + plan.optLong("days", 30) * 86400);
            }
            if (p.optBoolean("trial")) {
                Json.put(d, "_trial_used", true);
            }
            store.insert("cloud_plans", pid, p);
        }
    }
}

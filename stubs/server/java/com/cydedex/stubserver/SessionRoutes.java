/*
 * Replacement server (stand-in for the vendor's HTTP servers): the access server's device
 * session, as the device SDK stand-in (stubs/android/com/draralia/ServerLink) speaks it over
 * HTTP on the userconn address. Form posts with token_id and platform:
 *   /userconn/connect  checks the token; "next" is where the pushes start
 *   /userconn/events   long poll (since, wait seconds): {"next":n, "events":[{"code","content"}]}
 *   /userconn/devices  the account's devices, the unbound ones near it and the public ones
 *   /userconn/report   what a device did (event, data): Wi-Fi join, presets, lock, fingerprints
 */
package com.cydedex.stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SessionRoutes extends Routes {

    /** the longest a poll is held open */
    static final int MAX_WAIT = 60;

    SessionRoutes(StubServer server) {
        super(server);
    }

    @Override
    void register() {
        on("/userconn/connect", r -> Json.obj("result", "ok", "next", lastEvent(session(r))));
        on("/userconn/events", this::events);
        on("/userconn/devices", this::devices);
        on("/userconn/report", this::report);
    }

    JSONObject session(Req r) {
        JSONObject u = store.userByToken(r.str("token_id"));
        if (u == null) {
            throw fail(SESSION_INVALID, "session invalid");
        }
        r.user = u;
        return u;
    }

    long lastEvent(JSONObject u) {
        long last = 0;
        for (JSONObject e : store.rows("events", e -> uid(u).equals(e.optString("user_id")))) {
            last = Math.max(last, e.optLong("seq"));
        }
        return last;
    }

    /** waits (releasing the state's lock) until the user has a push after since, or wait ends */
    Object events(Req r) throws InterruptedException {
        JSONObject u = session(r);
        long since = r.lng("since", 0);
        long deadline = System.currentTimeMillis() + Math.min(MAX_WAIT, Math.max(0, r.num("wait", 0))) * 1000L;
        List<JSONObject> found;
        while (true) {
            found = Store.oldestFirst(store.rows("events", e -> uid(u).equals(e.optString("user_id"))
                    && e.optLong("seq") > since), "seq");
            long left = deadline - System.currentTimeMillis();
            if (!found.isEmpty() || left <= 0 || store.userByToken(r.str("token_id")) == null) {
                break;
            }
            store.wait(left);
        }
        if (store.userByToken(r.str("token_id")) == null) {
            throw fail(SESSION_INVALID, "session invalid");
        }
        JSONArray events = new JSONArray();
        long next = since;
        for (JSONObject e : found) {
            Json.add(events, Json.obj("code", e.optString("code"), "content", e.optJSONObject("content")));
            next = e.optLong("seq");
        }
        return Json.obj("result", "ok", "next", next, "events", events);
    }

    Object devices(Req r) {
        JSONObject u = session(r);
        DeviceRoutes dr = server.devices;
        JSONArray data = new JSONArray();
        for (JSONObject d : dr.devicesOf(u)) {
            Json.add(data, sessionView(dr.view(u, d), d, true));
            for (JSONObject c : dr.childrenOf(d)) {
                Json.add(data, sessionView(dr.view(u, c), c, true));
            }
        }
        for (JSONObject d : store.rows("devices", d -> dr.ownerOf(d).isEmpty() && (d.optBoolean("_lan") || d.optBoolean("_announce")))) {
            Json.add(data, sessionView(Store.strip(d), d, false));
        }
        List<JSONObject> own = dr.devicesOf(u);
        for (JSONObject d : store.rows("devices", d -> d.optBoolean("_public") && !own.contains(d))) {
            Json.add(data, sessionView(Store.strip(d), d, true));
        }
        return ok(data);
    }

    static JSONObject sessionView(JSONObject v, JSONObject d, boolean bound) {
        v.remove("passive_device");
        Json.put(v, "bound", bound ? 1 : 0);
        Json.put(v, "lan", d.optBoolean("_lan") ? 1 : 0);
        Json.put(v, "wifi_setup", !bound && d.optBoolean("_announce") && !d.optBoolean("_joined") ? 1 : 0);
        return v;
    }

    /**
     * wifi_joined {ssid, smartlink_task}: a device in pairing mode joined the Wi-Fi it heard and
     * can now be found by that SmartLink task; preset_add / preset_rename {passive_id,
     * preset_name, preset_new_name}; lock_switch {lock_switch}; finger_add {finger_id};
     * finger_del {finger_id: [...]}.
     */
    Object report(Req r) {
        JSONObject u = session(r);
        String event = r.need("event");
        JSONObject data = r.has("data") ? r.jsonObject("data") : new JSONObject();
        DeviceRoutes dr = server.devices;
        if (event.equals("wifi_joined")) {
            JSONObject d = dr.device(r.need("physical_id"));
            if (d == null || !dr.ownerOf(d).isEmpty()) {
                throw fail(NO_DEVICE, "no unbound device " + r.str("physical_id"));
            }
            Json.put(d, "_joined", true);
            Json.put(d, "_lan", true);
            Json.put(d, "device_online", 1);
            Json.put(d, "_smartlink_task", data.optString("smartlink_task"));
            store.dirty = true;
            return ok();
        }
        JSONObject d = dr.usable(u, r.need("physical_id"));
        if (event.equals("preset_add") || event.equals("preset_rename")) {
            JSONArray presets = d.optJSONArray("_presets");
            if (presets == null) {
                presets = new JSONArray();
                Json.put(d, "_presets", presets);
            }
            String name = data.optString("preset_name");
            String newName = data.optString("preset_new_name", name);
            JSONObject found = null;
            for (JSONObject p : Json.objects(presets)) {
                if ((event.equals("preset_add") ? newName : name).equals(p.optString("preset_name"))) {
                    found = p;
                }
            }
            if (event.equals("preset_rename")) {
                if (found == null) {
                    throw fail(INVALID_ID, "no such preset " + name);
                }
                Json.put(found, "preset_name", newName);
            } else if (found == null) {
                Json.add(presets, Json.obj("preset_name", newName, "trigger_id", data.optString("passive_id"),
                        "preset_on", 1, "use_on", 1));
            }
        } else if (event.equals("lock_switch")) {
            Json.put(d, "lock_switch", data.optInt("lock_switch"));
        } else if (event.equals("finger_add")) {
            JSONArray fingers = d.optJSONArray("_fingers");
            if (fingers == null) {
                fingers = new JSONArray();
                Json.put(d, "_fingers", fingers);
            }
            Json.add(fingers, Json.obj("finger_id", data.optString("finger_id"), "finger_name", "", "create_time", Store.now()));
        } else if (event.equals("finger_del")) {
            List<String> gone = Json.strings(data.optJSONArray("finger_id"));
            JSONArray kept = new JSONArray();
            for (JSONObject f : Json.objects(d.optJSONArray("_fingers"))) {
                if (!gone.contains(f.optString("finger_id"))) {
                    Json.add(kept, f);
                }
            }
            Json.put(d, "_fingers", kept);
        } else {
            throw fail(BAD_PARAMS, "unknown report " + event);
        }
        store.dirty = true;
        return ok();
    }
}

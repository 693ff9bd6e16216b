/*
 * Replacement server (stand-in for the vendor's HTTP servers): devices and what hangs off them:
 * the device list, settings, per-user and per-mode settings, adding and binding, groups, hub
 * accessories, presets, triggers, sharing, schedules, thermostat, irrigation, lock fingerprints
 * and voice messages (survey server-api.md §2 B 34-37, C, D, E, F, G, H).
 *
 * Devices come from the seed (or the admin entry): each is a JSON object of DeviceItem fields
 * plus the server's own fields, which start with "_" and are never sent: _owner (user id),
 * _owner_email (bound to that account when it registers), _announce (the device is in pairing
 * mode and shows up while adding), _pair_hub (an accessory waiting for that hub's pairing mode),
 * _lan (seen on the LAN by the device SDK stand-in).
 */
package com.cydedex.stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class DeviceRoutes extends Routes {

    static final int TYPE_GROUP = 65535;
    static final int TYPE_HUB = 30;
    /** how long a hub or repeater stays in pairing mode */
    static final long PAIRING_TIME = 180;
    /** a firmware upgrade takes this long */
    static final long UPGRADE_TIME = 60;

    DeviceRoutes(StubServer server) {
        super(server);
    }

    @Override
    void register() {
        on("/device/devlist", this::deviceList);
        on("/device/img_refresh", this::imageRefresh);
        on("/device/devmodify", this::modify);
        on("/device/dev_ext_set", this::modify);
        on("/device/usrmodify", this::userModify);
        on("/device/groupmodify", this::groupModify);
        on("/device/set_mute", this::modify);
        on("/device/set_chime", this::modify);
        on("/device/device_reset", this::reset);
        on("/device/temperature_humidity_list", this::readings);
        on("/device/device_mode_get", this::modeGet);
        on("/device/device_mode_set", this::modeSet);
        on("/device/device_mode_reset", this::modeReset);
        on("/device/device_mode_buzzer", this::modeBuzzer);

        on("/device/devsadd", this::addDevices);
        on("/device/devsdel", this::deleteDevice);
        on("/device/get_adding_devs", this::addingDevices);
        on("/device/device_apmode", this::apMode);
        on("/device/adding_passive_dev_mode", this::hubPairingMode);
        on("/device/get_adding_passive_devs", this::hubPairingPoll);
        on("/device/get_connected_dev", this::connectedDevices);
        on("/device/devadd_mode", this::addMode);
        on("/device/checkbind", this::checkBind);
        on("/device/smartlink", this::smartLink);
        on("/device/hub_flag", this::hubFlag);
        on("/cgi-bin/wlaninfo.cgi", this::apWlanInfo);
        on("/cgi-bin/output.cgi", this::apJoinWifi);
        on("/device/groupadd", this::groupAddV1);
        on("/device/groupdel", this::groupDelete);
        on("/device/group_add", this::groupAdd);
        on("/device/group_modify", this::groupChange);
        on("/device/group_delete", this::groupDelete);

        on("/device/relist", this::accessoryList);
        on("/device/relset", this::accessorySet);
        on("/device/reldel", this::accessoryDelete);
        on("/device/preset_get", this::presetList);
        on("/device/preset_modify", this::presetModify);
        on("/device/preset_del", this::presetDelete);
        on("/device/preset_gettriggers", this::triggerList);
        on("/device/SL_alarmer_set", this::sirenTriggerSet);
        on("/device/SL_alarmer_get", this::sirenTriggerGet);
        on("/device/dev_trigger_get", this::chimeTriggerGet);
        on("/device/dev_trigger_set", this::chimeTriggerSet);
        on("/device/room_conf_set", this::ventSet);
        on("/device/mediafile_get", this::voiceList);
        on("/device/mediafile_add", this::voiceAdd);
        on("/device/mediafile_set", this::voiceUse);
        on("/device/mediafile_del", this::voiceDelete);

        on("/device/share", this::share);
        on("/device/shares", this::shareMany);
        on("/device/sharelist", this::shareList);
        on("/device/shareoperate", this::shareOperate);
        on("/device/sharesdel", this::shareDelete);

        on("/device/schedules_get", this::scheduleGet);
        on("/device/schedules_set", this::scheduleSet);
        on("/device/thmstat_info", this::thermostatInfo);
        on("/device/thmstat_schedule_set", this::thermostatScheduleSet);
        on("/device/schedules_get_v2", this::thermoScheduleGet);
        on("/device/schedules_set_v2", this::thermoScheduleSet);
        on("/device/thermostat_usage", this::thermostatUsage);

        on("/device/water_hole_get", this::holeGet);
        on("/device/water_hole_set", this::holeSet);
        on("/device/water_schedule_get", this::waterScheduleGet);
        on("/device/water_schedule_set", this::waterScheduleSet);
        on("/device/water_history", this::waterHistory);
        on("/device/water_history_del", this::waterHistoryDelete);
        on("/device/lock_finger_list", this::fingerList);
        on("/device/lock_finger_set", this::fingerSet);

        on("/upgrade/devscheck", this::upgradeCheck);
        on("/upgrade/getst", this::upgradeStatus);
        on("/device/devupdate", this::upgradeStart);
    }

    // ---- who may see and change a device

    JSONObject device(String pid) {
        return store.row("devices", pid);
    }

    JSONObject hubOf(JSONObject d) {
        String hub = d.optString("hub_id", "");
        return hub.isEmpty() || hub.equals(d.optString("physical_id")) ? null : device(hub);
    }

    /** the owner's user id; an accessory belongs to its hub's owner */
    String ownerOf(JSONObject d) {
        String owner = d.optString("_owner", "");
        if (owner.isEmpty()) {
            JSONObject hub = hubOf(d);
            if (hub != null) {
                return ownerOf(hub);
            }
        }
        return owner;
    }

    boolean owns(JSONObject u, JSONObject d) {
        return !ownerOf(d).isEmpty() && ownerOf(d).equals(uid(u));
    }

    /** the share that gives u this device (pending or accepted), or null */
    JSONObject shareFor(JSONObject u, JSONObject d) {
        JSONObject hub = hubOf(d);
        if (hub != null && d.optString("_owner", "").isEmpty()) {
            return shareFor(u, hub);
        }
        for (JSONObject s : store.rows("shares")) {
            if (s.optString("physical_id").equals(d.optString("physical_id")) && isRecipient(u, s)
                    && (s.optInt("is_owner") == 0 || s.optInt("is_owner") == 2)) {
                return s;
            }
        }
        return null;
    }

    boolean isRecipient(JSONObject u, JSONObject s) {
        return uid(u).equals(s.optString("_to"));
    }

    /** a device the user owns (an accessory through its hub); otherwise "no such device" */
    JSONObject mine(JSONObject u, String pid) {
        JSONObject d = device(pid);
        if (d == null || !owns(u, d)) {
            throw fail(NO_DEVICE, "no such device of this account: " + pid);
        }
        return d;
    }

    /** a device the user owns or was given by an accepted share */
    JSONObject usable(JSONObject u, String pid) {
        JSONObject d = device(pid);
        if (d != null && owns(u, d)) {
            return d;
        }
        JSONObject s = d == null ? null : shareFor(u, d);
        if (s == null || s.optInt("is_owner") != 0) {
            throw fail(NO_DEVICE, "no such device of this account: " + pid);
        }
        return d;
    }

    boolean isAccessoryOfHub(JSONObject d) {
        return hubOf(d) != null;
    }

    /** the devices in the user's list: owned and shared, without accessories (listed with their hub) */
    List<JSONObject> devicesOf(JSONObject u) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : store.rows("devices")) {
            if (isAccessoryOfHub(d)) {
                continue;
            }
            if (owns(u, d) || shareFor(u, d) != null) {
                list.add(d);
            }
        }
        return Store.oldestFirst(list, "create_time");
    }

    List<JSONObject> childrenOf(JSONObject hub) {
        String pid = hub.optString("physical_id");
        return Store.oldestFirst(store.rows("devices", d -> pid.equals(d.optString("hub_id"))
                && !pid.equals(d.optString("physical_id"))), "create_time");
    }

    JSONObject userSettings(JSONObject u, String pid) {
        JSONObject s = store.row("device_user", uid(u) + "|" + pid);
        if (s == null) {
            s = store.insert("device_user", uid(u) + "|" + pid, new JSONObject());
        }
        return s;
    }

    /** the device as this user sees it */
    JSONObject view(JSONObject u, JSONObject d) {
        JSONObject v = Store.strip(d);
        String pid = d.optString("physical_id");
        JSONObject owner = store.user(ownerOf(d));
        Json.put(v, "owner_id", ownerOf(d));
        if (owns(u, d)) {
            Json.put(v, "is_owner", 1);
            // the owner's device id shares the numbering of shares (shareoperate takes either)
            if (!d.has("_sid")) {
                Json.put(d, "_sid", Integer.parseInt(store.nextId("share")));
                store.dirty = true;
            }
            Json.put(v, "id", d.optInt("_sid"));
        } else {
            JSONObject s = shareFor(u, d);
            if (s != null) {
                Json.put(v, "is_owner", s.optInt("is_owner"));
                Json.put(v, "id", s.optInt("id"));
                Json.put(v, "share_on", s.optInt("share_on", 1));
                Json.put(v, "permission", s.optString("permission", "{}"));
                Json.put(v, "from_email", owner == null ? "" : owner.optString("email"));
            }
        }
        JSONObject mine = store.row("device_user", uid(u) + "|" + pid);
        if (mine != null) {
            Json.merge(v, mine);
        }
        Json.put(v, "no_read_num", server.media.unreadAlarms(u, pid));
        // cloud recording on: a free trial or a plan in force
        int plan = server.media.planStatus(server.media.plan(pid));
        Json.put(v, "if_cvr", plan == 1 || plan == 3 ? 1 : 0);
        Json.put(v, "gid", "0");
        for (JSONObject g : groupsOf(u)) {
            if (Json.strings(g.optJSONArray("members")).contains(pid)) {
                Json.put(v, "gid", g.optString("gid"));
                Json.put(v, "gname", g.optString("gname"));
            }
        }
        JSONArray passive = new JSONArray();
        for (JSONObject c : childrenOf(d)) {
            Json.add(passive, Store.strip(c));
        }
        Json.put(v, "passive_device", passive);
        return v;
    }

    // ---- device list and settings

    Object deviceList(Req r) {
        JSONObject u = auth(r);
        List<JSONObject> all = devicesOf(u);
        if (r.has("physical_ids")) {
            List<String> wanted = Json.strings(ids(r.str("physical_ids")));
            List<JSONObject> some = new ArrayList<>();
            for (JSONObject d : all) {
                if (wanted.contains(d.optString("physical_id"))) {
                    some.add(d);
                }
            }
            all = some;
        }
        JSONArray data = new JSONArray();
        for (JSONObject d : page(all, r.num("start", 0), r.num("count", 300))) {
            joinRepeater(u, d);
            Json.add(data, view(u, d));
        }
        JSONArray groups = new JSONArray();
        for (JSONObject g : groupsOf(u)) {
            Json.add(groups, groupView(g));
        }
        return Json.obj("result", "ok", "data", data, "group", groups, "addition", all.size());
    }

    Object imageRefresh(Req r) {
        JSONObject u = auth(r);
        JSONArray data = new JSONArray();
        for (String pid : pidList(r.need("list"))) {
            JSONObject d = device(pid);
            if (d != null && (owns(u, d) || shareFor(u, d) != null)) {
                Json.add(data, Json.obj("physical_id", pid, "image_url", d.optString("image_url", "[]")));
            }
        }
        return ok(data);
    }

    /** ids from a JSON array of ids or of {physical_id} objects, or a comma or dash list */
    static List<String> pidList(String text) {
        List<String> list = new ArrayList<>();
        String t = text == null ? "" : text.trim();
        if (t.startsWith("[")) {
            JSONArray a = Json.parseArray(t);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                list.add(o != null ? o.optString("physical_id") : a.optString(i));
            }
        } else {
            for (String s : t.split("[,-]")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    static final String[] NOT_SETTINGS = {"tokenid", "physical_id", "dev_type", "hub_id"};

    /** devmodify, dev_ext_set, set_mute, set_chime: the parameters become the device's fields */
    Object modify(Req r) {
        JSONObject u = auth(r);
        JSONObject d = usable(u, r.need("physical_id"));
        JSONObject changes = r.paramsExcept(NOT_SETTINGS);
        if (changes.length() == 0) {
            throw fail(BAD_PARAMS, "nothing to set");
        }
        if (!owns(u, d)) {
            // a shared user may change only what its share permits; settings stay with the owner
            throw fail(NO_DEVICE, "only the owner changes device settings");
        }
        if (changes.has("auto_temp")) {
            String[] ch = changes.optString("auto_temp").split("-");
            if (ch.length == 2) {
                Json.put(changes, "cool_temp", Json.scalar(ch[0]));
                Json.put(changes, "heat_temp", Json.scalar(ch[1]));
            }
        }
        Json.merge(d, changes);
        store.dirty = true;
        return ok();
    }

    Object userModify(Req r) {
        JSONObject u = auth(r);
        JSONObject d = device(r.need("physical_id"));
        if (d == null || (!owns(u, d) && shareFor(u, d) == null)) {
            throw fail(NO_DEVICE, "no such device");
        }
        JSONObject changes = r.paramsExcept(NOT_SETTINGS);
        if (changes.length() == 0) {
            throw fail(BAD_PARAMS, "nothing to set");
        }
        Json.merge(userSettings(u, d.optString("physical_id")), changes);
        store.dirty = true;
        return ok();
    }

    Object reset(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        Json.put(d, "_last_op", Json.obj("op_type", r.needNum("op_type"), "time", Store.now()));
        store.dirty = true;
        return ok();
    }

    /**
     * Sensor history. flag picks the reading (1 temperature, 2 humidity); type 2 answers the
     * readings themselves, any other type one entry per day with the day's highest and lowest.
     */
    Object readings(Req r) {
        JSONObject u = auth(r);
        String pid = usable(u, r.need("physical_id")).optString("physical_id");
        int flag = r.num("flag", 1);
        int type = r.num("type", 2);
        int channel = r.num("channel_id", 0);
        long from = r.lng("start_time", 0);
        long to = r.lng("end_time", Long.MAX_VALUE);
        List<JSONObject> rows = Store.oldestFirst(store.rows("readings", x -> pid.equals(x.optString("physical_id"))
                && x.optInt("flag", 1) == flag && x.optInt("channel_id") == channel
                && x.optLong("time") >= from && x.optLong("time") <= to), "time");
        List<JSONObject> out = new ArrayList<>();
        if (type == 2) {
            for (JSONObject x : rows) {
                out.add(Json.obj("physical_id", pid, "channel_id", channel, "time", x.optLong("time"),
                        "value", x.optDouble("value"), "type", type));
            }
        } else {
            // one entry a day: highest, lowest and mean reading (the humidity month reads the mean)
            JSONObject day = null;
            int count = 0;
            for (JSONObject x : rows) {
                long start = x.optLong("time") - Math.floorMod(x.optLong("time"), 86400L);
                if (day == null || day.optLong("time") != start) {
                    day = Json.obj("physical_id", pid, "channel_id", channel, "time", start,
                            "max_value", x.optDouble("value"), "min_value", x.optDouble("value"), "value", 0.0, "type", type);
                    out.add(day);
                    count = 0;
                }
                Json.put(day, "max_value", Math.max(day.optDouble("max_value"), x.optDouble("value")));
                Json.put(day, "min_value", Math.min(day.optDouble("min_value"), x.optDouble("value")));
                count++;
                Json.put(day, "value", day.optDouble("value") + (x.optDouble("value") - day.optDouble("value")) / count);
            }
        }
        return list(page(out, r.num("start", 0), r.num("count", 0)), out.size());
    }

    // ---- per-mode settings (scene modes)

    String modeKey(JSONObject u, int mode, String pid) {
        return uid(u) + "|" + mode + "|" + pid;
    }

    void setModeValues(JSONObject u, int mode, String pid, JSONObject values) {
        JSONObject d = device(pid);
        if (d == null || (!owns(u, d) && shareFor(u, d) == null)) {
            throw fail(NO_DEVICE, "no such device: " + pid);
        }
        JSONObject row = store.row("device_modes", modeKey(u, mode, pid));
        if (row == null) {
            row = store.insert("device_modes", modeKey(u, mode, pid),
                    Json.obj("_user", uid(u), "_mode", mode, "_pid", pid));
        }
        for (String k : Json.keys(values)) {
            if (!k.equals("physical_id") && !k.equals("tokenid")) {
                Json.put(row, k, values.opt(k));
            }
        }
        store.dirty = true;
    }

    void resetModeValues(JSONObject u, int mode) {
        for (JSONObject row : store.rows("device_modes", x -> uid(u).equals(x.optString("_user")) && x.optInt("_mode") == mode)) {
            store.remove("device_modes", modeKey(u, mode, row.optString("_pid")));
        }
    }

    /** each device as it behaves in a mode: its own switches, overridden by the mode's values */
    Object modeGet(Req r) {
        JSONObject u = auth(r);
        int mode = r.num("mode_type", u.optJSONObject("config").optInt("mode"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : devicesOf(u)) {
            List<JSONObject> members = new ArrayList<>();
            members.add(d);
            members.addAll(childrenOf(d));
            for (JSONObject m : members) {
                String pid = m.optString("physical_id");
                if (r.has("physical_id") && !pid.equals(r.str("physical_id"))) {
                    continue;
                }
                JSONObject v = view(u, m);
                JSONObject item = Json.obj("physical_id", pid, "device_model", v.optString("device_model"),
                        "device_name", v.optString("device_name"), "hub_id", v.optString("hub_id"),
                        "type", v.optInt("device_type"), "device_type", v.optInt("device_type"),
                        "is_owner", v.optInt("is_owner"), "mode_type", mode,
                        "is_passive", isAccessoryOfHub(m) ? 1 : 0,
                        "alarm_push", v.optInt("alarm_push", 1), "device_on", v.optInt("device_on", 1),
                        "share_on", v.optInt("share_on", 1), "use_on", v.optInt("use_on", 1));
                for (String k : new String[] {"work_mode", "cool_temp", "heat_temp", "dry_temp", "ven_temp",
                        "current_temp", "light_switch", "motion_detection"}) {
                    if (v.has(k)) {
                        Json.put(item, k, v.opt(k));
                    }
                }
                JSONObject set = store.row("device_modes", modeKey(u, mode, pid));
                if (set != null) {
                    Json.merge(item, Store.strip(set));
                }
                out.add(item);
            }
        }
        return list(out);
    }

    Object modeSet(Req r) {
        JSONObject u = auth(r);
        int mode = r.needNum("mode_type");
        if (server.accounts.findMode(u, mode) == null) {
            throw fail(INVALID_ID, "no such mode");
        }
        JSONObject values = r.paramsExcept("tokenid", "physical_id", "mode_type", "dev_type");
        if (values.length() == 0) {
            throw fail(BAD_PARAMS, "nothing to set");
        }
        setModeValues(u, mode, r.need("physical_id"), values);
        return ok();
    }

    Object modeReset(Req r) {
        JSONObject u = auth(r);
        int mode = r.needNum("mode_type");
        if (server.accounts.findMode(u, mode) == null) {
            throw fail(INVALID_ID, "no such mode");
        }
        resetModeValues(u, mode);
        return ok();
    }

    Object modeBuzzer(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("hub_id"));
        JSONObject d = mine(u, r.need("physical_id"));
        if (!hub.optString("physical_id").equals(d.optString("hub_id")) && hub != d) {
            throw fail(NO_DEVICE, "not an accessory of this hub");
        }
        int mode = u.optJSONObject("config").optInt("mode");
        setModeValues(u, mode, d.optString("physical_id"), Json.obj("mode_buzzer", r.needNum("mode_buzzer")));
        Json.put(d, "mode_buzzer", r.num("mode_buzzer", 0));
        return ok();
    }

    // ---- adding and binding

    /** binds the devices that the seed gave to this e-mail, and the shares sent to it */
    void claimSeededDevices(JSONObject u) {
        String email = u.optString("email");
        for (JSONObject d : store.rows("devices")) {
            if (!email.isEmpty() && email.equalsIgnoreCase(d.optString("_owner_email")) && d.optString("_owner").isEmpty()) {
                Json.put(d, "_owner", uid(u));
            }
        }
        for (JSONObject s : store.rows("shares")) {
            boolean byMail = !email.isEmpty() && email.equalsIgnoreCase(s.optString("to_email"));
            boolean byPhone = !u.optString("phone_number").isEmpty()
                    && s.optString("to_phone").endsWith(u.optString("phone_number"));
            if (s.optString("_to").isEmpty() && (byMail || byPhone)) {
                Json.put(s, "_to", uid(u));
                Json.put(s, "user_id", uid(u));
            }
        }
        store.dirty = true;
    }

    Object addDevices(Req r) {
        JSONObject u = auth(r);
        JSONArray data = new JSONArray();
        List<JSONObject> entries = Json.objects(r.jsonArray("list"));
        if (entries.isEmpty()) {
            throw fail(BAD_PARAMS, "empty list");
        }
        for (JSONObject e : entries) {
            String pid = e.optString("physical_id");
            JSONObject d = device(pid);
            int result = 0;
            if (d == null) {
                result = NO_DEVICE;
            } else if (!ownerOf(d).isEmpty() && !owns(u, d)) {
                result = BOUND_ELSEWHERE;
            }
            if (result != 0) {
                Json.add(data, Json.obj("physical_id", pid, "result", result));
                continue;
            }
            Json.put(d, "_owner", uid(u));
            d.remove("_announce");
            for (String k : new String[] {"device_name", "time_zone", "local_pwd"}) {
                if (e.has(k)) {
                    Json.put(d, k, e.opt(k));
                }
            }
            if (!d.has("create_time")) {
                Json.put(d, "create_time", Store.now());
            }
            JSONObject v = view(u, d);
            Json.put(v, "result", 0);
            Json.add(data, v);
        }
        store.dirty = true;
        store.event(uid(u), "Z_REFRESH_DEVLIST", new JSONObject());
        return ok(data);
    }

    /** the owner unbinds the device; a shared user leaves the share */
    Object deleteDevice(Req r) {
        JSONObject u = auth(r);
        String pid = r.need("id");
        JSONObject d = device(pid);
        if (d == null) {
            throw fail(NO_DEVICE, "no such device");
        }
        if (owns(u, d)) {
            unbind(d);
            for (JSONObject c : childrenOf(d)) {
                if (isAccessoryOfHub(c)) {
                    unbind(c);
                }
            }
        } else {
            JSONObject s = shareFor(u, d);
            if (s == null) {
                throw fail(NO_DEVICE, "no such device");
            }
            Json.put(s, "is_owner", 8);
            store.event(s.optString("_owner"), "Z_RECV_SHARE_OPERATE", Json.obj("id", s.optInt("id"), "type", 8));
        }
        store.dirty = true;
        return ok();
    }

    void unbind(JSONObject d) {
        String pid = d.optString("physical_id");
        String owner = ownerOf(d);
        d.remove("_owner");
        d.remove("_owner_email");
        for (JSONObject s : store.rows("shares", s -> pid.equals(s.optString("physical_id")))) {
            store.remove("shares", s.optString("id"));
            store.event(s.optString("_to"), "Z_REFRESH_DEVLIST", new JSONObject());
        }
        for (JSONObject g : store.rows("groups")) {
            JSONArray kept = new JSONArray();
            for (String m : Json.strings(g.optJSONArray("members"))) {
                if (!m.equals(pid)) {
                    Json.add(kept, m);
                }
            }
            Json.put(g, "members", kept);
        }
        for (String table : new String[] {"device_user", "device_modes"}) {
            for (String key : Json.keys(store.table(table))) {
                if (key.endsWith("|" + pid)) {
                    store.remove(table, key);
                }
            }
        }
        store.event(owner, "Z_REFRESH_DEVLIST", new JSONObject());
    }

    /** devices in pairing mode that no one has bound yet */
    List<JSONObject> announcing(JSONObject u) {
        return store.rows("devices", d -> d.optBoolean("_announce") && ownerOf(d).isEmpty()
                && (d.optString("_announce_to").isEmpty() || d.optString("_announce_to").equalsIgnoreCase(u.optString("email"))));
    }

    Object addingDevices(Req r) {
        JSONObject u = auth(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : announcing(u)) {
            out.add(Json.obj("physical_id", d.optString("physical_id"), "device_type", d.optInt("device_type"),
                    "pic_url", d.optString("pic_url"), "trial_duration", d.optInt("trial_duration", 0)));
        }
        return list(out);
    }

    /** a repeater or hub of the user waits for device_count devices to join */
    Object apMode(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        int count = r.needNum("device_count");
        Json.put(d, "_pairing_until", Store.now() + PAIRING_TIME);
        Json.put(d, "_pairing_count", count);
        store.dirty = true;
        return Json.obj("result", "ok", "data", new JSONArray(), "addition", String.valueOf(count));
    }

    /**
     * While a repeater of the user waits for cameras (device_apmode), cameras in pairing mode join
     * it as its channels, up to the count it waits for.
     */
    void joinRepeater(JSONObject u, JSONObject hub) {
        int left = hub.optInt("_pairing_count");
        if (hub.optInt("device_type") != TYPE_HUB || left <= 0 || hub.optLong("_pairing_until") < Store.now()) {
            return;
        }
        for (JSONObject d : announcing(u)) {
            if (left == 0) {
                break;
            }
            d.remove("_announce");
            Json.put(d, "hub_id", hub.optString("physical_id"));
            Json.put(d, "create_time", Store.now());
            left--;
        }
        Json.put(hub, "_pairing_count", left);
        Json.put(hub, "device_channel", childrenOf(hub).size());
        store.dirty = true;
    }

    Object hubPairingMode(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("physical_id"));
        Json.put(hub, "_pairing_until", Store.now() + PAIRING_TIME);
        store.dirty = true;
        return ok();
    }

    /**
     * While the hub is pairing, the accessories that wait for it (_pair_hub) join it: they are
     * answered once and become the hub's accessories, listed (relist) once named (hub_flag).
     */
    Object hubPairingPoll(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("physical_id"));
        String hubId = hub.optString("physical_id");
        List<JSONObject> out = new ArrayList<>();
        if (hub.optLong("_pairing_until") >= Store.now()) {
            for (JSONObject d : store.rows("devices", x -> hubId.equals(x.optString("_pair_hub")))) {
                d.remove("_pair_hub");
                Json.put(d, "hub_id", hubId);
                Json.put(d, "_unnamed", true);
                Json.put(d, "create_time", Store.now());
                out.add(Json.obj("physical_id", d.optString("physical_id"), "device_type", d.optInt("device_type"),
                        "pic_url", d.optString("pic_url")));
            }
        }
        if (!out.isEmpty()) {
            store.event(uid(u), "Z_REFRESH_DEVLIST", new JSONObject());
        }
        store.dirty = true;
        return list(out);
    }

    Object connectedDevices(Req r) {
        JSONObject u = auth(r);
        JSONObject d = usable(u, r.need("physical_id"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : childrenOf(d)) {
            out.add(Json.obj("mac", c.optString("mac", c.optString("physical_id")), "device_name", c.optString("device_name"),
                    "pic_url", c.optString("pic_url")));
        }
        return list(out);
    }

    /** how a model is added, from the model catalogue of the seed */
    Object addMode(Req r) {
        auth(r);
        String model = r.str("device_model");
        if (model == null && r.has("physical_id")) {
            JSONObject d = device(r.str("physical_id"));
            if (d == null) {
                throw fail(NO_DEVICE, "no such device " + r.str("physical_id"));
            }
            model = d.optString("device_model");
        }
        if (model == null) {
            throw fail(BAD_PARAMS, "device_model or physical_id needed");
        }
        JSONObject m = store.table("models").optJSONObject(model);
        if (m == null) {
            throw fail(NO_DEVICE, "unknown model " + model);
        }
        return ok(Store.strip(m));
    }

    Object checkBind(Req r) {
        JSONObject u = auth(r);
        JSONArray data = new JSONArray();
        for (String pid : Json.strings(r.jsonArray("physical_id_list"))) {
            JSONObject d = device(pid);
            int status = d == null || ownerOf(d).isEmpty() ? 0 : owns(u, d) ? 1 : 2;
            Json.add(data, Json.obj("physical_id", pid, "bind_status", status));
        }
        return ok(data);
    }

    /** devices in pairing mode that joined the Wi-Fi of this SmartLink task (/userconn/report wifi_joined) */
    Object smartLink(Req r) {
        JSONObject u = auth(r);
        String task = r.need("smartlink_task");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : announcing(u)) {
            if (task.equalsIgnoreCase(d.optString("_smartlink_task"))) {
                out.add(Json.obj("physical_id", d.optString("physical_id"), "device_type", d.optInt("device_type"),
                        "device_model", d.optString("device_model")));
            }
        }
        return list(out);
    }

    /** the device in pairing mode whose own access point the phone has joined (zink setup) */
    JSONObject apDevice() {
        for (JSONObject d : store.rows("devices", d -> d.optBoolean("_announce") && ownerOf(d).isEmpty())) {
            if (!d.optBoolean("_joined")) {
                return d;
            }
        }
        throw fail(NO_DEVICE, "no device access point");
    }

    /** the device's access point: the Wi-Fi networks the device hears (seed "ap_ssids") */
    Object apWlanInfo(Req r) {
        JSONObject d = apDevice();
        JSONArray ssids = d.optJSONArray("ap_ssids");
        return Json.obj("result", "ok", "is_sup_5g", d.optInt("is_support_5G", 0), "data", ssids == null ? new JSONArray() : ssids);
    }

    /** the device's access point takes the Wi-Fi (Username = SSID, Password) and joins it */
    Object apJoinWifi(Req r) {
        JSONObject d = apDevice();
        Json.put(d, "_joined", true);
        Json.put(d, "_lan", true);
        Json.put(d, "device_online", 1);
        Json.put(d, "_wifi_ssid", r.need("Username"));
        store.dirty = true;
        return Json.obj("result", "ok", "is_new", 1);
    }

    /** names the accessories that just joined a hub: list = [{physical_id, device_name}] */
    Object hubFlag(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("hub_id"));
        for (JSONObject e : Json.objects(r.jsonArray("list"))) {
            JSONObject c = device(e.optString("physical_id"));
            if (c == null || !hub.optString("physical_id").equals(c.optString("hub_id"))) {
                throw fail(NO_DEVICE, "not an accessory of this hub: " + e.optString("physical_id"));
            }
            for (String k : Json.keys(e)) {
                if (!k.equals("physical_id")) {
                    Json.put(c, k, e.opt(k));
                }
            }
            c.remove("_unnamed");
        }
        Json.put(hub, "_flag", r.num("flag", 0));
        store.dirty = true;
        return ok();
    }

    // ---- groups

    List<JSONObject> groupsOf(JSONObject u) {
        return Store.oldestFirst(store.rows("groups", g -> uid(u).equals(g.optString("_owner"))), "create_time");
    }

    JSONObject groupView(JSONObject g) {
        JSONObject v = Store.strip(g);
        Json.put(v, "device_type", TYPE_GROUP);
        Json.put(v, "device_name", g.optString("gname"));
        Json.put(v, "is_owner", 1);
        return v;
    }

    JSONObject myGroup(JSONObject u, String gid) {
        JSONObject g = store.row("groups", gid);
        if (g == null || !uid(u).equals(g.optString("_owner"))) {
            throw fail(INVALID_ID, "no such group");
        }
        return g;
    }

    JSONObject newGroup(JSONObject u, String name, List<String> members) {
        if (name == null || name.trim().isEmpty()) {
            throw fail(BAD_PARAMS, "group name needed");
        }
        for (String pid : members) {
            usable(u, pid);
        }
        String gid = "g" + store.nextId("group");
        return store.insert("groups", gid, Json.obj("gid", gid, "gname", name, "members", Json.arr(members),
                "_owner", uid(u), "create_time", Store.now()));
    }

    Object groupAddV1(Req r) {
        JSONObject u = auth(r);
        return ok(groupView(newGroup(u, r.need("group_name"), pidList(r.need("list")))));
    }

    Object groupAdd(Req r) {
        JSONObject u = auth(r);
        JSONObject g = newGroup(u, r.need("gname"), pidList(r.str("physical_ids", "")));
        return ok(Json.obj("gid", g.optString("gid")));
    }

    Object groupChange(Req r) {
        JSONObject u = auth(r);
        JSONObject g = myGroup(u, r.need("gid"));
        List<String> members = pidList(r.str("physical_ids", ""));
        for (String pid : members) {
            usable(u, pid);
        }
        if (r.has("gname")) {
            Json.put(g, "gname", r.str("gname"));
        }
        Json.put(g, "members", Json.arr(members));
        store.dirty = true;
        return ok();
    }

    Object groupModify(Req r) {
        JSONObject u = auth(r);
        JSONObject g = myGroup(u, r.need("gid"));
        JSONObject changes = r.paramsExcept("tokenid", "gid");
        if (changes.length() == 0) {
            throw fail(BAD_PARAMS, "nothing to set");
        }
        Json.merge(g, changes);
        store.dirty = true;
        return ok();
    }

    Object groupDelete(Req r) {
        JSONObject u = auth(r);
        myGroup(u, r.need("gid"));
        store.remove("groups", r.str("gid"));
        return ok();
    }

    // ---- hub accessories, presets, triggers, voice messages

    Object accessoryList(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = usable(u, r.need("hub_id"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : childrenOf(hub)) {
            if (c.optBoolean("_unnamed")) {
                continue;
            }
            if (r.has("passive_id") && !r.str("passive_id").equals(c.optString("physical_id"))) {
                continue;
            }
            if (r.has("passive_type") && r.num("passive_type", -1) != c.optInt("device_type")) {
                continue;
            }
            out.add(view(u, c));
        }
        return list(out);
    }

    /** the hub's accessories as preset triggers: trigger_id, and free (1) while no preset is bound to it */
    Object triggerList(Req r) {
        JSONObject hub = usable(auth(r), r.need("hub_id"));
        JSONObject reply = (JSONObject) accessoryList(r);
        for (JSONObject c : Json.objects(reply.optJSONArray("data"))) {
            boolean used = false;
            for (JSONObject p : presets(hub)) {
                used |= p.optString("trigger_id").equals(c.optString("physical_id"));
            }
            Json.put(c, "trigger_id", c.optString("physical_id"));
            Json.put(c, "free", used ? 0 : 1);
        }
        return reply;
    }

    /** list = [{physical_id, ...settings}]: each accessory takes the settings and this hub */
    Object accessorySet(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("hub_id"));
        List<JSONObject> entries = Json.objects(r.jsonArray("list"));
        for (JSONObject e : entries) {
            JSONObject c = device(e.optString("physical_id"));
            if (c == null || (!ownerOf(c).isEmpty() && !owns(u, c))) {
                throw fail(NO_DEVICE, "no such accessory: " + e.optString("physical_id"));
            }
        }
        for (JSONObject e : entries) {
            JSONObject c = device(e.optString("physical_id"));
            if (!c.optString("hub_id").equals(hub.optString("physical_id")) && c != hub) {
                Json.put(c, "hub_id", hub.optString("physical_id"));
                Json.put(c, "create_time", Store.now());
            }
            for (String k : Json.keys(e)) {
                if (!k.equals("physical_id")) {
                    Json.put(c, k, e.opt(k));
                }
            }
        }
        store.dirty = true;
        return ok();
    }

    Object accessoryDelete(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("hub_id"));
        for (String pid : pidList(r.need("list"))) {
            JSONObject c = device(pid);
            if (c == null || !hub.optString("physical_id").equals(c.optString("hub_id"))) {
                throw fail(NO_DEVICE, "not an accessory of this hub: " + pid);
            }
            c.remove("hub_id");
            if (isAccessoryOfHub(c) || c.optString("_owner").isEmpty()) {
                unbind(c);
            }
        }
        store.dirty = true;
        return ok();
    }

    List<JSONObject> presets(JSONObject hub) {
        return Json.objects(hub.optJSONArray("_presets"));
    }

    Object presetList(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = usable(u, r.need("hub_id"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : presets(hub)) {
            JSONObject v = Json.copy(p);
            Json.put(v, "hub_id", hub.optString("physical_id"));
            JSONObject trigger = device(p.optString("trigger_id"));
            if (trigger != null) {
                Json.put(v, "device_name", trigger.optString("device_name"));
                Json.put(v, "device_type", trigger.optInt("device_type"));
                Json.put(v, "pic_url", trigger.optString("pic_url"));
            }
            out.add(v);
        }
        return list(out);
    }

    JSONObject preset(JSONObject hub, String name) {
        for (JSONObject p : presets(hub)) {
            if (name.equals(p.optString("preset_name"))) {
                return p;
            }
        }
        throw fail(INVALID_ID, "no such preset: " + name);
    }

    Object presetModify(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("hub_id"));
        JSONObject p = preset(hub, r.need("preset_name"));
        Json.put(p, "preset_on", r.needNum("preset_on"));
        store.dirty = true;
        return ok();
    }

    Object presetDelete(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("hub_id"));
        JSONObject gone = preset(hub, r.need("preset_name"));
        JSONArray kept = new JSONArray();
        for (JSONObject p : presets(hub)) {
            if (p != gone) {
                Json.add(kept, p);
            }
        }
        Json.put(hub, "_presets", kept);
        store.dirty = true;
        return ok();
    }

    /** the siren's triggers: {trigger_physical_id: on} */
    Object sirenTriggerSet(Req r) {
        JSONObject u = auth(r);
        JSONObject siren = mine(u, r.need("physical_id"));
        String trigger = r.need("trigger_physical_id");
        mine(u, trigger);
        JSONObject map = siren.optJSONObject("_triggers");
        if (map == null) {
            map = new JSONObject();
            Json.put(siren, "_triggers", map);
        }
        Json.put(map, trigger, Json.obj("on", r.needNum("trigger_on"), "type", r.num("trigger_device_type", 0)));
        store.dirty = true;
        return ok();
    }

    Object sirenTriggerGet(Req r) {
        JSONObject u = auth(r);
        JSONObject siren = usable(u, r.need("physical_id"));
        List<JSONObject> out = new ArrayList<>();
        JSONObject map = siren.optJSONObject("_triggers");
        if (map != null) {
            for (String k : Json.keys(map)) {
                out.add(Json.obj("trigger_physical_id", k, "untrigger", map.optJSONObject(k).optInt("on")));
            }
        }
        return list(out);
    }

    Object chimeTriggerGet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = usable(u, r.need("physical_id"));
        return list(Json.objects(d.optJSONArray("_chime_triggers")));
    }

    Object chimeTriggerSet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        String trigger = r.need("trigger_device_id");
        if (device(trigger) == null) {
            throw fail(NO_DEVICE, "no such trigger device");
        }
        JSONArray kept = new JSONArray();
        for (JSONObject t : Json.objects(d.optJSONArray("_chime_triggers"))) {
            if (!trigger.equals(t.optString("trigger_device_id"))) {
                Json.add(kept, t);
            }
        }
        Json.add(kept, Json.obj("trigger_device_id", trigger, "trigger_device_type", r.num("trigger_device_type", 0),
                "trigger_on", r.needNum("trigger_on")));
        Json.put(d, "_chime_triggers", kept);
        store.dirty = true;
        return ok();
    }

    Object ventSet(Req r) {
        JSONObject u = auth(r);
        JSONObject hub = mine(u, r.need("hub_id"));
        JSONObject target = r.has("physical_id") ? mine(u, r.str("physical_id")) : hub;
        JSONObject changes = r.paramsExcept(NOT_SETTINGS);
        if (changes.length() == 0) {
            throw fail(BAD_PARAMS, "nothing to set");
        }
        // list = [{op_type, physical_id}]: 1 bind, 2 move from another room, 3 unbind the vent
        for (JSONObject e : Json.objects(changes.has("list") ? r.jsonArray("list") : null)) {
            Json.put(mine(u, e.optString("physical_id")), "bind_did",
                    e.optInt("op_type") == 3 ? "" : target.optString("physical_id"));
        }
        changes.remove("list");
        Json.merge(target, changes);
        store.dirty = true;
        return ok();
    }

    List<JSONObject> voices(JSONObject d) {
        return Json.objects(d.optJSONArray("_voices"));
    }

    Object voiceList(Req r) {
        JSONObject u = auth(r);
        return list(voices(usable(u, r.need("physical_id"))));
    }

    Object voiceAdd(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        String url = r.need("mid");
        if (store.file(url) == null) {
            throw fail(INVALID_ID, "no such file: " + url);
        }
        JSONObject v = Json.obj("id", store.nextId("voice"), "name", r.need("name"), "url", url, "use", 0);
        JSONArray list = d.optJSONArray("_voices");
        if (list == null) {
            list = new JSONArray();
            Json.put(d, "_voices", list);
        }
        Json.add(list, v);
        store.dirty = true;
        return ok(v);
    }

    /** list = [{id, use}] */
    Object voiceUse(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        for (JSONObject e : Json.objects(r.jsonArray("list"))) {
            boolean found = false;
            for (JSONObject v : voices(d)) {
                if (v.optString("id").equals(e.optString("id"))) {
                    Json.put(v, "use", e.optInt("use"));
                    found = true;
                }
            }
            if (!found) {
                throw fail(INVALID_ID, "no such voice message: " + e.optString("id"));
            }
        }
        store.dirty = true;
        return ok();
    }

    Object voiceDelete(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        List<String> gone = Json.strings(ids(r.need("ids")));
        JSONArray kept = new JSONArray();
        int removed = 0;
        for (JSONObject v : voices(d)) {
            if (gone.contains(v.optString("id"))) {
                removed++;
            } else {
                Json.add(kept, v);
            }
        }
        if (removed == 0) {
            throw fail(INVALID_ID, "no such voice message");
        }
        Json.put(d, "_voices", kept);
        store.dirty = true;
        return ok();
    }

    // ---- sharing

    /**
     * type 0 shares to an e-mail, 1 to a friend (user id), 2 to a phone number. The recipient
     * sees the device as pending (is_owner 2) until it accepts.
     */
    JSONObject newShare(JSONObject u, String pid, int type, String to, String permission, String desc) {
        JSONObject d = mine(u, pid);
        if (d.optInt("device_type") == TYPE_GROUP) {
            throw fail(BAD_PARAMS, "groups are not shared");
        }
        JSONObject target;
        String email = "";
        String phone = "";
        if (type == 1) {
            target = store.user(to);
            if (target == null) {
                throw fail(NO_ACCOUNT, "no such user");
            }
        } else if (type == 2) {
            phone = to;
            target = null;
            for (JSONObject x : store.rows("users")) {
                if (!x.optString("phone_number").isEmpty() && to.endsWith(x.optString("phone_number"))) {
                    target = x;
                }
            }
        } else {
            email = to;
            target = store.userByEmail(to);
        }
        if (target != null && uid(target).equals(uid(u))) {
            throw fail(BAD_PARAMS, "cannot share to yourself");
        }
        for (JSONObject s : store.rows("shares", s -> pid.equals(s.optString("physical_id")))) {
            boolean same = target != null ? uid(target).equals(s.optString("_to"))
                    : (!email.isEmpty() && email.equalsIgnoreCase(s.optString("to_email")))
                    || (!phone.isEmpty() && phone.equals(s.optString("to_phone")));
            if (same) {
                store.remove("shares", s.optString("id"));
            }
        }
        String id = store.nextId("share");
        JSONObject s = Json.obj("id", Integer.parseInt(id), "physical_id", pid, "_owner", uid(u),
                "_to", target == null ? "" : uid(target), "user_id", target == null ? "" : uid(target),
                "to_email", target != null && email.isEmpty() ? target.optString("email") : email,
                "to_phone", phone, "from_email", u.optString("email"), "is_owner", 2, "share_on", 1,
                "permission", permission == null || permission.isEmpty() ? "{}" : permission,
                "share_desc", desc == null ? "" : desc, "create_time", Store.now());
        store.insert("shares", id, s);
        if (target != null) {
            store.event(uid(target), "Z_RECV_SHARE_OPERATE", Json.obj("id", s.optInt("id"), "physical_id", pid, "type", 1));
        } else {
            store.mail(email.isEmpty() ? phone : email, "device shared",
                    (u.optString("email").isEmpty() ? AccountRoutes.displayPhone(u) : u.optString("email"))
                            + " shared " + d.optString("device_name") + " (" + pid + ") with you");
        }
        return s;
    }

    Object share(Req r) {
        JSONObject u = auth(r);
        String pid = r.need("physical_id");
        if (r.has("friend_id")) {
            newShare(u, pid, 1, r.str("friend_id"), null, null);
        } else if (r.has("to_email")) {
            newShare(u, pid, 0, r.str("to_email"), null, null);
        } else {
            newShare(u, pid, 2, r.need("to_phone"), null, null);
        }
        return ok();
    }

    /** list = [{physical_id, type, share_to, permission, share_desc}] */
    Object shareMany(Req r) {
        JSONObject u = auth(r);
        List<JSONObject> entries = Json.objects(r.jsonArray("list"));
        if (entries.isEmpty()) {
            throw fail(BAD_PARAMS, "empty list");
        }
        for (JSONObject e : entries) {
            mine(u, e.optString("physical_id"));
        }
        for (JSONObject e : entries) {
            newShare(u, e.optString("physical_id"), e.optInt("type"), e.optString("share_to"),
                    e.optString("permission"), e.optString("share_desc"));
        }
        return ok();
    }

    JSONObject shareView(JSONObject s) {
        JSONObject v = Store.strip(s);
        JSONObject to = store.user(s.optString("_to"));
        if (to != null) {
            Json.put(v, "friend_name", to.optString("nickname").isEmpty() ? to.optString("email") : to.optString("nickname"));
            Json.put(v, "photo_url", to.optString("photoid"));
            Json.put(v, "to_phone", s.optString("to_phone").isEmpty() ? AccountRoutes.displayPhone(to) : s.optString("to_phone"));
        }
        return v;
    }

    /** the owner's shares (of one device or all), and with no device the shares the user got */
    Object shareList(Req r) {
        JSONObject u = auth(r);
        String pid = r.str("physical_id", "");
        if (!pid.isEmpty()) {
            mine(u, pid);
        }
        List<JSONObject> rows = Store.oldestFirst(store.rows("shares", s -> (uid(u).equals(s.optString("_owner"))
                && (pid.isEmpty() || pid.equals(s.optString("physical_id"))))
                || (pid.isEmpty() && uid(u).equals(s.optString("_to")))), "id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : page(rows, r.num("start", 0), r.num("count", 0))) {
            out.add(shareView(s));
        }
        return Json.obj("result", "ok", "data", Store.strip(out), "addition", rows.size());
    }

    /**
     * type 4: the recipient accepts (is_owner 0); 3 or 8: refuses or leaves (is_owner 3); 6 and 7:
     * the owner turns the share off and on. permission: the owner changes what the share permits.
     */
    Object shareOperate(Req r) {
        JSONObject u = auth(r);
        JSONObject s = store.row("shares", r.need("id"));
        if (s == null) {
            // the owner's sharing switch of a whole device (6 off, 7 on)
            for (JSONObject d : devicesOf(u)) {
                if (owns(u, d) && r.str("id").equals(d.optString("_sid")) && r.num("type", 0) >= 6 && r.num("type", 0) <= 7) {
                    Json.put(d, "share_on", r.num("type", 0) == 7 ? 1 : 0);
                    store.dirty = true;
                    return ok();
                }
            }
            throw fail(INVALID_ID, "no such share");
        }
        boolean owner = uid(u).equals(s.optString("_owner"));
        boolean recipient = uid(u).equals(s.optString("_to"));
        if (r.has("permission")) {
            if (!owner) {
                throw fail(INVALID_ID, "not your share");
            }
            Json.put(s, "permission", r.str("permission"));
        } else {
            int type = r.needNum("type");
            if ((type == 4 || type == 3 || type == 8) && recipient) {
                Json.put(s, "is_owner", type == 4 ? 0 : 3);
            } else if ((type == 6 || type == 7) && (owner || recipient)) {
                Json.put(s, "share_on", type == 7 ? 1 : 0);
            } else if ((type == 3 || type == 8) && owner) {
                Json.put(s, "is_owner", 3);
            } else {
                throw fail(recipient || owner ? BAD_PARAMS : INVALID_ID, "operation " + type + " not allowed");
            }
            String other = owner ? s.optString("_to") : s.optString("_owner");
            store.event(other, "Z_RECV_SHARE_OPERATE", Json.obj("id", s.optInt("id"), "type", type));
        }
        store.dirty = true;
        return ok();
    }

    Object shareDelete(Req r) {
        JSONObject u = auth(r);
        List<String> list = Json.strings(ids(r.need("ids")));
        for (String id : list) {
            JSONObject s = store.row("shares", id);
            if (s == null || !(uid(u).equals(s.optString("_owner")) || uid(u).equals(s.optString("_to")))) {
                throw fail(INVALID_ID, "no such share: " + id);
            }
        }
        for (String id : list) {
            JSONObject s = store.remove("shares", id);
            store.event(uid(u).equals(s.optString("_owner")) ? s.optString("_to") : s.optString("_owner"),
                    "Z_REFRESH_DEVLIST", new JSONObject());
        }
        return ok();
    }

    // ---- on/off schedules

    String scheduleKey(JSONObject d, String user, int flag) {
        return d.optString("physical_id") + "|" + user + "|" + flag;
    }

    /** whose schedule: the owner may name a shared user; others get their own */
    String scheduleUser(JSONObject u, JSONObject d, Req r) {
        String user = r.str("user_id", "");
        if (user.isEmpty() || user.equals(uid(u))) {
            return owns(u, d) ? "" : uid(u);
        }
        if (!owns(u, d)) {
            throw fail(NO_DEVICE, "only the owner sets another user's schedule");
        }
        return user;
    }

    Object scheduleGet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = device(r.need("physical_id"));
        if (d == null || (!owns(u, d) && shareFor(u, d) == null)) {
            throw fail(NO_DEVICE, "no such device");
        }
        int flag = r.num("flag", 0);
        JSONObject row = store.row("schedules", scheduleKey(d, scheduleUser(u, d, r), flag));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject x : Json.objects(row == null ? null : row.optJSONArray("list"))) {
            JSONObject item = Json.copy(x);
            Json.put(item, "flag", flag);
            if (!item.has("is_limit")) {
                Json.put(item, "is_limit", 0);
            }
            items.add(item);
        }
        return list(items);
    }

    /** list = [{on_at, off_at, repeat_day[, is_limit]}] replaces the schedule of that flag */
    Object scheduleSet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = device(r.need("physical_id"));
        if (d == null || (!owns(u, d) && shareFor(u, d) == null)) {
            throw fail(NO_DEVICE, "no such device");
        }
        int flag = r.num("flag", 0);
        JSONArray list = r.jsonArray("list");
        for (JSONObject x : Json.objects(list)) {
            if (!x.optString("on_at").contains(":") || !x.optString("off_at").contains(":")) {
                throw fail(BAD_PARAMS, "on_at and off_at are HH:MM");
            }
        }
        store.insert("schedules", scheduleKey(d, scheduleUser(u, d, r), flag), Json.obj("list", list));
        return ok();
    }

    // ---- thermostat

    /** a mode's schedule as the app keeps it: pairs of minute of the week and temperature */
    JSONArray schedulePoints(JSONObject d, String key) {
        JSONArray a = d.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            Json.put(d, key, a);
        }
        return a;
    }

    Object thermostatInfo(Req r) {
        JSONObject u = auth(r);
        JSONObject d = usable(u, r.need("physical_id"));
        int type = r.needNum("type");
        if (type == 1) {
            return ok(Json.obj("coolans", schedulePoints(d, "_coolans").toString(), "heatans", schedulePoints(d, "_heatans").toString()));
        }
        String pid = d.optString("physical_id");
        JSONObject byDay = new JSONObject();
        for (JSONObject x : Store.oldestFirst(store.rows("thermostat_usage", x -> pid.equals(x.optString("physical_id"))), "start_time")) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(x.optLong("start_time") * 1000);
            String key = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
            JSONObject day = byDay.optJSONObject(key);
            if (day == null) {
                day = Json.obj("year", c.get(Calendar.YEAR), "mon", c.get(Calendar.MONTH) + 1, "day", c.get(Calendar.DAY_OF_MONTH),
                        "cooltime", 0, "heattime", 0, "airwavetime", 0, "coolsavetime", 0, "heatsavetime", 0);
                Json.put(byDay, key, day);
            }
            String field = x.optInt("status") == 0 ? "cooltime" : x.optInt("status") == 1 ? "heattime"
                    : x.optInt("status") == 2 ? "airwavetime" : null;
            if (field != null) {
                long minutes = Math.max(0, x.optLong("end_time") - x.optLong("start_time")) / 60;
                Json.put(day, field, day.optLong(field) + minutes);
            }
        }
        JSONArray usage = new JSONArray();
        for (String k : Json.keys(byDay)) {
            Json.add(usage, byDay.optJSONObject(k));
        }
        return ok(Json.obj("MultiUsage", usage));
    }

    /**
     * content is either one mode's whole list of points, [{mode (0 cool, 1 heat), week, hour, min,
     * value}], where an empty list clears the mode that specialday names (0 cool, 1 heat), or
     * segments, [{mode, week, time (hour), duration (hours), value}], each of which drops the
     * mode's points in its hours
     */
    Object thermostatScheduleSet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        List<JSONObject> content = Json.objects(r.jsonArray("content"));
        if (content.isEmpty()) {
            int mode = r.num("specialday", -1);
            if (mode != 0 && mode != 1) {
                throw fail(BAD_PARAMS, "an empty schedule names its mode in specialday");
            }
            Json.put(d, mode == 0 ? "_coolans" : "_heatans", new JSONArray());
        } else if (content.get(0).has("hour")) {
            int mode = content.get(0).optInt("mode");
            JSONArray points = new JSONArray();
            for (JSONObject p : content) {
                int week = p.optInt("week", -1);
                int hour = p.optInt("hour", -1);
                int min = p.optInt("min", -1);
                if (p.optInt("mode") != mode || (mode != 0 && mode != 1) || week < 0 || week > 6 || hour < 0 || hour > 23
                        || min < 0 || min > 59) {
                    throw fail(BAD_PARAMS, "point out of the week or of another mode: " + p);
                }
                Json.add(points, week * 1440 + hour * 60 + min);
                Json.add(points, p.optInt("value"));
            }
            Json.put(d, mode == 0 ? "_coolans" : "_heatans", points);
        } else {
            for (JSONObject seg : content) {
                int start = seg.optInt("week") * 24 + seg.optInt("time");
                int length = seg.optInt("duration", 1);
                if (seg.optInt("week") < 0 || seg.optInt("week") > 6 || start < 0 || start >= 168 || length < 1 || length > 168) {
                    throw fail(BAD_PARAMS, "segment out of the week: " + seg);
                }
                JSONArray old = schedulePoints(d, seg.optInt("mode") == 0 ? "_coolans" : "_heatans");
                JSONArray kept = new JSONArray();
                for (int i = 0; i + 1 < old.length(); i += 2) {
                    if (Math.floorMod(old.optInt(i) / 60 - start, 168) >= length) {
                        Json.add(kept, old.optInt(i));
                        Json.add(kept, old.optInt(i + 1));
                    }
                }
                Json.put(d, seg.optInt("mode") == 0 ? "_coolans" : "_heatans", kept);
            }
        }
        Json.put(d, "_special", Json.obj("day", r.num("specialday", -1), "min", r.num("specialmin", -1),
                "value", r.num("specialvalue", -1)));
        store.dirty = true;
        return ok(Json.obj("coolans", schedulePoints(d, "_coolans").toString(), "heatans", schedulePoints(d, "_heatans").toString()));
    }

    List<JSONObject> thermoSchedules(JSONObject d, int mode, int learning) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : Json.objects(d.optJSONArray("_thermo_schedules"))) {
            if (s.optInt("work_mode") == mode && s.optInt("_learning") == learning) {
                out.add(s);
            }
        }
        return Store.oldestFirst(out, "start_time");
    }

    Object thermoReply(JSONObject d, int mode, int learning) {
        List<JSONObject> rows = thermoSchedules(d, mode, learning);
        return Json.obj("result", "ok", "data", Store.strip(rows), "addition", String.valueOf(rows.size()));
    }

    Object thermoScheduleGet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = usable(u, r.need("physical_id"));
        return thermoReply(d, r.num("work_mode", 0), r.num("is_learning_schedule", 0));
    }

    /**
     * list = [{op_type 1 add: start_time "H:M" (UTC), repeat_day, work_mode, heat_temp, cool_temp;
     * op_type 2: schedule_id, repeat_day (0 removes it)}]
     */
    Object thermoScheduleSet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        int mode = r.num("work_mode", 0);
        int learning = r.num("is_learning_schedule", 0);
        JSONArray all = d.optJSONArray("_thermo_schedules");
        if (all == null) {
            all = new JSONArray();
        }
        List<JSONObject> rows = Json.objects(all);
        for (JSONObject op : Json.objects(r.jsonArray("list"))) {
            int opType = op.optInt("op_type");
            if (opType == 1) {
                int start = op.opt("start_time") instanceof Number ? op.optInt("start_time")
                        : AccountRoutes.minutes(op.optString("start_time"));
                JSONObject s = Json.obj("schedule_id", store.nextId("thermo_schedule"), "start_time", start,
                        "repeat_day", op.optInt("repeat_day"), "work_mode", op.optInt("work_mode", mode),
                        "heat_temp", op.optDouble("heat_temp", 0), "cool_temp", op.optDouble("cool_temp", 0),
                        "_learning", learning);
                for (JSONObject o : rows) {
                    if (o.optInt("start_time") == start && o.optInt("work_mode") == s.optInt("work_mode")
                            && o.optInt("_learning") == learning && (o.optInt("repeat_day") & s.optInt("repeat_day")) != 0) {
                        throw fail(SCHEDULE_CONFLICT, "another schedule starts then");
                    }
                }
                rows.add(s);
            } else if (opType == 2 || opType == 3) {
                JSONObject found = null;
                for (JSONObject o : rows) {
                    if (o.optString("schedule_id").equals(op.optString("schedule_id"))) {
                        found = o;
                    }
                }
                if (found == null) {
                    throw fail(INVALID_ID, "no such schedule: " + op.optString("schedule_id"));
                }
                if (opType == 3 || op.optInt("repeat_day") == 0) {
                    rows.remove(found);
                } else {
                    Json.put(found, "repeat_day", op.optInt("repeat_day"));
                }
            } else {
                throw fail(BAD_PARAMS, "op_type " + opType);
            }
        }
        Json.put(d, "_thermo_schedules", Json.arr(rows));
        store.dirty = true;
        return thermoReply(d, mode, learning);
    }

    /** running periods: status 0 cool, 1 heat, 2 fan, 3 off */
    Object thermostatUsage(Req r) {
        JSONObject u = auth(r);
        String pid = usable(u, r.need("physical_id")).optString("physical_id");
        long from = r.lng("start_time", 0);
        long to = r.lng("end_time", Long.MAX_VALUE);
        List<JSONObject> rows = Store.oldestFirst(store.rows("thermostat_usage", x -> pid.equals(x.optString("physical_id"))
                && x.optLong("end_time") >= from && x.optLong("start_time") <= to), "start_time");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : rows) {
            out.add(Json.obj("status", x.optInt("status"), "start_time", Math.max(from, x.optLong("start_time")),
                    "end_time", Math.min(to, x.optLong("end_time"))));
        }
        return ok(Store.strip(out));
    }

    // ---- irrigation

    JSONObject controller(JSONObject u, Req r, boolean write) {
        JSONObject hub = write ? mine(u, r.need("hub_id")) : usable(u, r.need("hub_id"));
        JSONObject d = device(r.need("physical_id"));
        if (d == null || (d != hub && !hub.optString("physical_id").equals(d.optString("hub_id")))) {
            throw fail(NO_DEVICE, "no such irrigation device on this hub");
        }
        return d;
    }

    List<JSONObject> holes(JSONObject d) {
        return Json.objects(d.optJSONArray("_holes"));
    }

    Object holeGet(Req r) {
        JSONObject u = auth(r);
        return list(holes(controller(u, r, false)));
    }

    Object holeSet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = controller(u, r, true);
        int id = r.needNum("hole_id");
        JSONObject hole = null;
        for (JSONObject h : holes(d)) {
            if (h.optInt("hole_id") == id) {
                hole = h;
            }
        }
        if (hole == null) {
            hole = Json.obj("hole_id", id, "name", "", "default_time", 0, "enabled", 1, "image_url", "");
            JSONArray list = d.optJSONArray("_holes");
            if (list == null) {
                list = new JSONArray();
                Json.put(d, "_holes", list);
            }
            Json.add(list, hole);
        }
        boolean changed = false;
        for (String k : new String[] {"default_time", "name", "enabled", "image_url"}) {
            if (r.has(k)) {
                Json.put(hole, k, k.equals("name") || k.equals("image_url") ? r.str(k) : (Object) r.num(k, 0));
                changed = true;
            }
        }
        if (!changed) {
            throw fail(BAD_PARAMS, "nothing to set");
        }
        store.dirty = true;
        return ok();
    }

    Object waterScheduleGet(Req r) {
        JSONObject u = auth(r);
        String pid = controller(u, r, false).optString("physical_id");
        return list(Store.oldestFirst(store.rows("water_schedules", s -> pid.equals(s.optString("physical_id"))), "create_time"));
    }

    /** flag 1 add, 2 change, 3 delete, 4 skip one day (canceled_date) */
    Object waterScheduleSet(Req r) {
        JSONObject u = auth(r);
        int flag = r.needNum("flag");
        if (flag == 1) {
            String pid = controller(u, r, true).optString("physical_id");
            String id = store.nextId("water_schedule");
            store.insert("water_schedules", id, Json.obj("schedule_id", Integer.parseInt(id), "physical_id", pid,
                    "hub_id", r.str("hub_id"), "schedule_name", r.need("schedule_name"), "start_time", r.need("start_time"),
                    "repeat_day", r.num("repeat_day", 0), "water_times", r.need("water_times"),
                    "create_time", String.valueOf(Store.now()), "canceled_dates", new JSONArray()));
            return ok(Json.obj("schedule_id", Integer.parseInt(id)));
        }
        JSONObject s = store.row("water_schedules", r.need("schedule_id"));
        if (s == null) {
            throw fail(INVALID_ID, "no such schedule");
        }
        mine(u, s.optString("physical_id"));
        if (flag == 2) {
            for (String k : new String[] {"schedule_name", "start_time", "water_times"}) {
                if (r.has(k)) {
                    Json.put(s, k, r.str(k));
                }
            }
            if (r.has("repeat_day")) {
                Json.put(s, "repeat_day", r.num("repeat_day", 0));
            }
        } else if (flag == 3) {
            store.remove("water_schedules", s.optString("schedule_id"));
        } else if (flag == 4) {
            Json.add(s.optJSONArray("canceled_dates"), r.need("canceled_date"));
        } else {
            throw fail(BAD_PARAMS, "flag " + flag);
        }
        store.dirty = true;
        return ok();
    }

    Object waterHistory(Req r) {
        JSONObject u = auth(r);
        JSONObject d = controller(u, r, false);
        String pid = d.optString("physical_id");
        long max = r.lng("max_time", 0);
        List<JSONObject> rows = Store.newestFirst(store.rows("water_records", x -> pid.equals(x.optString("physical_id"))
                && (max <= 0 || x.optLong("timestamp") < max)), "timestamp");
        List<JSONObject> holes = new ArrayList<>();
        for (JSONObject h : holes(d)) {
            holes.add(Json.obj("hole_id", h.optInt("hole_id"), "name", h.optString("name"), "image_url", h.optString("image_url")));
        }
        return Json.obj("result", "ok", "data", Store.strip(page(rows, 0, r.num("count", 20))), "addition", rows.size(),
                "hole_list", Store.strip(holes));
    }

    Object waterHistoryDelete(Req r) {
        JSONObject u = auth(r);
        String pid = controller(u, r, true).optString("physical_id");
        for (JSONObject x : store.rows("water_records", x -> pid.equals(x.optString("physical_id")))) {
            store.remove("water_records", x.optString("_id"));
        }
        return ok();
    }

    // ---- smart lock fingerprints

    List<JSONObject> fingers(JSONObject d) {
        return Json.objects(d.optJSONArray("_fingers"));
    }

    Object fingerList(Req r) {
        JSONObject u = auth(r);
        return list(fingers(usable(u, r.need("physical_id"))));
    }

    /** op_type 1 adds, 2 names, 3 removes; list = [{finger_id, finger_name}] */
    Object fingerSet(Req r) {
        JSONObject u = auth(r);
        JSONObject d = mine(u, r.need("physical_id"));
        int op = r.needNum("op_type");
        List<JSONObject> rows = fingers(d);
        for (JSONObject e : Json.objects(r.jsonArray("list"))) {
            String id = e.optString("finger_id");
            JSONObject found = null;
            for (JSONObject f : rows) {
                if (id.equals(f.optString("finger_id"))) {
                    found = f;
                }
            }
            if (op == 1 && found == null) {
                rows.add(Json.obj("finger_id", id, "finger_name", e.optString("finger_name"), "create_time", Store.now()));
            } else if (op == 2 && found != null) {
                Json.put(found, "finger_name", e.optString("finger_name"));
            } else if (op == 2) {
                rows.add(Json.obj("finger_id", id, "finger_name", e.optString("finger_name"), "create_time", Store.now()));
            } else if (op == 3 && found != null) {
                rows.remove(found);
            } else {
                throw fail(op == 1 ? BAD_PARAMS : INVALID_ID, "fingerprint " + id + " op " + op);
            }
        }
        Json.put(d, "_fingers", Json.arr(rows));
        store.dirty = true;
        return ok();
    }

    // ---- firmware upgrades

    /** the newer firmware for this device's model, or null */
    JSONObject firmwareFor(JSONObject d) {
        JSONObject f = store.table("firmware").optJSONObject(d.optString("device_model"));
        if (f == null || compareVersions(f.optString("version"), d.optString("device_version")) <= 0) {
            return null;
        }
        return f;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    /** the upgrade job moves on with time; when done the device runs the new version */
    JSONObject upgradeState(JSONObject d) {
        JSONObject job = d.optJSONObject("_upgrade");
        if (job == null) {
            return Json.obj("state", firmwareFor(d) == null ? 0 : 3, "progress", 0);
        }
        long elapsed = Store.now() - job.optLong("start");
        if (elapsed >= UPGRADE_TIME) {
            Json.put(d, "device_version", job.optString("version"));
            d.remove("_upgrade");
            store.dirty = true;
            return Json.obj("state", 0, "progress", 100);
        }
        return Json.obj("state", 1, "progress", (int) (elapsed * 100 / UPGRADE_TIME));
    }

    /** devs = [{pid, ver}]: for each device of the user, what it can upgrade to */
    Object upgradeCheck(Req r) {
        JSONObject u = auth(r);
        JSONObject data = new JSONObject();
        for (JSONObject e : Json.objects(r.jsonArray("devs"))) {
            JSONObject d = device(e.optString("pid"));
            if (d == null || (!owns(u, d) && shareFor(u, d) == null)) {
                continue;
            }
            if (e.has("ver") && !e.optString("ver").isEmpty() && d.optJSONObject("_upgrade") == null) {
                Json.put(d, "device_version", e.optString("ver"));
            }
            List<JSONObject> reported = new ArrayList<>();
            reported.add(d);
            // pass 1: a hub's accessories are reported with it
            if (r.num("pass", 0) == 1) {
                reported.addAll(childrenOf(d));
            }
            for (JSONObject x : reported) {
                JSONObject f = firmwareFor(x);
                JSONObject state = upgradeState(x);
                Json.put(data, x.optString("physical_id"), Json.obj(
                        "newver", f == null ? x.optString("device_version") : f.optString("version"),
                        "url", f == null ? "" : f.optString("url"), "force", f == null ? 0 : f.optInt("force"),
                        "silence", f == null ? 0 : f.optInt("silence"), "desc", f == null ? "" : f.optString("desc"),
                        "state", state.optInt("state"), "progress", state.optInt("progress")));
            }
        }
        store.dirty = true;
        return ok(data);
    }

    Object upgradeStatus(Req r) {
        JSONObject u = auth(r);
        JSONObject d = usable(u, r.need("physical_id"));
        JSONObject state = upgradeState(d);
        Json.put(state, "physical_id", d.optString("physical_id"));
        return ok(state);
    }

    /** starts the upgrade to version_latest, which must be the firmware the catalogue offers */
    Object upgradeStart(Req r) {
        JSONObject u = auth(r);
        String pid = r.has("passive_id") ? r.str("passive_id") : r.need("physical_id");
        JSONObject d = mine(u, pid);
        JSONObject f = firmwareFor(d);
        if (f == null || !f.optString("version").equals(r.need("version_latest"))) {
            throw fail(BAD_PARAMS, "no such firmware for this device");
        }
        if (d.optJSONObject("_upgrade") == null) {
            Json.put(d, "_upgrade", Json.obj("version", f.optString("version"), "start", Store.now()));
        }
        store.dirty = true;
        return ok();
    }
}

/*
 * Replacement server (stand-in for the vendor's HTTP servers): accounts and sessions,
 * verification codes, profile, password, push tokens, scene modes and their schedules, user
 * settings (survey server-api.md §2 A and B).
 */
package com.cydedex.stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps each account path to a handler in register; most handlers find the caller with auth, change
 * that user's JSON record in the store in place and answer ok(), or throw fail with an error code.
 * Verification codes live in the verifications table: newVerification reuses a pending unexpired
 * record for the same target, purpose and user, verify checks use, expiry and purpose before the
 * code, and callers mark the record used. Password changes and resets drop the user's tokens
 * through dropTokens. Scene modes 0 and 1 come with each new user and cannot be deleted; added
 * modes take numbers from next_mode.
 */
class AccountRoutes extends Routes {

    /** a verification code stays valid this long */
    static final long CODE_LIFETIME = 30 * 60;

    AccountRoutes(StubServer server) {
        super(server);
    }

    @Override
    void register() {
        on("/user/usrlogin", this::emailLogin);
        on("/user/phonelogin", this::phoneLogin);
        on("/user/otherlogin", this::socialLogin);
        on("/user/logout", this::logout);
        on("/api/login", this::businessLogin);
        on("/cache/devicetoken", this::bindPushToken);
        on("/cache/unbindtoken", this::unbindPushToken);
        on("/user/getprofile", r -> ok(userJson(auth(r))));
        on("/user/modifyprofile", this::modifyProfile);
        on("/user/modify_pwd", this::changePassword);
        on("/user/modify_account", this::changeEmail);
        on("/user/send_verification", this::sendVerification);
        on("/user/is_valid_verification", this::checkVerification);
        on("/user/is_registered", this::isRegistered);
        on("/user/modify_email", this::contactEmail);
        on("/user/verify_email", this::confirmContactEmail);
        on("/user/register", this::registerAccount);
        on("/user/addbyphone", this::registerBySmsCode);
        on("/user/forget_pwd", this::forgotPassword);
        on("/user/reset_pwd", this::resetByEmail);
        on("/user/resetpwd_v2", this::resetByVerifyId);
        on("/user/urgent_flag_clear", this::clearUrgent);
        on("/user/delete_pushmessage", this::closeBanner);
        on("/user/user_config_set", this::setConfig);
        on("/user/user_config_get", this::getConfig);
        on("/user/user_mode_get", r -> ok(Json.arr(modes(auth(r)))));
        on("/user/user_mode_add", this::addMode);
        on("/user/user_mode_set", this::setMode);
        on("/user/user_mode_del", this::deleteMode);
        on("/user/user_mode_schedule_add", this::addModeSchedule);
        on("/user/user_mode_schedule_set", this::setModeSchedule);
        on("/user/user_mode_schedule_get", this::getModeSchedules);
        on("/user/user_mode_schedule_del", this::deleteModeSchedules);
    }

    // ---- accounts

    JSONObject createUser(String email, String region, String phone, String password) {
        String id = store.nextId("user");
        JSONObject u = Json.obj("id", id, "email", email == null ? "" : email,
                "username", email == null ? "" : email,
                "phone_region", region == null ? "" : region, "phone_number", phone == null ? "" : phone,
                "password", password, "nickname", "", "photoid", "", "photo_url", "", "about", "",
                "gender", 0, "showdevice", 1, "contact_email", "", "status", 0, "account_type", 0,
                "create_time", Store.now(), "urgent_time", 0,
                "encrypt_key_id", Store.randomHex(4), "encrypt_key", Store.randomHex(16));
        Json.put(u, "config", Json.obj("mode", 1, "mode_schedule", 0));
        Json.put(u, "ai_notification", Json.obj("people_motion", 1, "animal_motion", 1,
                "vehicle_motion", 1, "other_motion", 1));
        Json.put(u, "modes", new JSONArray()
                .put(Json.obj("mode_type", 0, "mode_name", "Away"))
                .put(Json.obj("mode_type", 1, "mode_name", "Home")));
        Json.put(u, "next_mode", 2);
        store.insert("users", id, u);
        server.devices.claimSeededDevices(u);
        return u;
    }

    /** the user object of a login reply and of getprofile */
    JSONObject userJson(JSONObject u) {
        JSONObject d = Json.obj();
        for (String k : new String[] {"id", "username", "nickname", "email", "photoid", "photo_url", "about",
                "gender", "showdevice", "location_level1", "location_level2", "location_level3", "contact_email",
                "status", "account_type", "password", "phone_number", "phone_region", "encrypt_key_id",
                "encrypt_key", "urgent_time", "create_time"}) {
            if (u.has(k)) {
                Json.put(d, k, u.opt(k));
            }
        }
        Json.put(d, "userid", uid(u));
        JSONObject config = Json.copy(u.optJSONObject("config"));
        Json.put(config, "mode_name", modeName(u, config.optInt("mode")));
        Json.put(d, "config", config);
        return d;
    }

    JSONObject contactOf(JSONObject u) {
        return Json.obj("id", uid(u), "account_id", uid(u), "email", u.optString("email"),
                "username", u.optString("username").isEmpty() ? displayPhone(u) : u.optString("username"),
                "nickname", u.optString("nickname"), "photoid", u.optString("photoid"), "about", u.optString("about"),
                "gender", u.optInt("gender"), "showdevice", u.optInt("showdevice"),
                "location_level1", u.optString("location_level1"), "location_level2", u.optString("location_level2"),
                "location_level3", u.optString("location_level3"), "account_type", u.optInt("account_type"),
                "own_idc", "local", "create_time", u.optLong("create_time"));
    }

    static String displayPhone(JSONObject u) {
        return u.optString("phone_number").isEmpty() ? "" : "+" + u.optString("phone_region") + " " + u.optString("phone_number");
    }

    JSONObject loginReply(Req r, JSONObject u) {
        String token = store.newToken(u);
        JSONObject reply = Json.obj("result", "ok", "addition", token, "data", userJson(u),
                "timezone_version", MiscRoutes.timezoneVersion(), "is_token_valid", true);
        String host = r.header("Host");
        if (host != null) {
            int colon = host.lastIndexOf(':');
            Json.put(reply, "userconn_address", colon < 0 ? host : host.substring(0, colon));
            Json.put(reply, "userconn_port", colon < 0 ? "80" : host.substring(colon + 1));
        }
        Json.put(reply, "message_list", Json.obj("messages", server.media.unreadAlarms(u)));
        // the seeded home banners, popup and bottom ad, whose urls the app loads as they are, and
        // Discovery's promotion page, whose url the app asks the file server for itself
        JSONObject popups = store.table("popup_list");
        if (popups.length() > 0) {
            JSONObject list = Json.copy(popups);
            for (JSONObject p : Json.objects(list.optJSONArray("main_top_banner"))) {
                fileAddress(p, host);
            }
            fileAddress(list.optJSONObject("main_popup"), host);
            fileAddress(list.optJSONObject("main_botad"), host);
            Json.put(reply, "popup_list", list);
        }
        // a newer app version marked "force" in the catalogue must be installed before going on
        JSONObject latest = store.table("app_version");
        JSONObject app = r.has("app_info") ? r.jsonObject("app_info") : null;
        if (latest.optInt("force") == 1 && latest.optInt("version_code") > (app == null ? 0 : app.optInt("version_code"))) {
            Json.put(reply, "force_upgrade", 1);
        }
        return reply;
    }

    /** a url that names a stored file becomes the file server's address of it */
    void fileAddress(JSONObject o, String host) {
        if (o != null && host != null && store.file(o.optString("url")) != null) {
            Json.put(o, "url", "http://" + host + "/fileserver/get_file?url=" + URLEncoder.encode(o.optString("url"), StandardCharsets.UTF_8));
        }
    }

    Object emailLogin(Req r) {
        String name = r.need("username");
        String password = r.need("password");
        JSONObject u = store.userByEmail(name);
        if (u == null) {
            for (JSONObject x : store.rows("users")) {
                if (name.equals(x.optString("username")) && !name.isEmpty()) {
                    u = x;
                }
            }
        }
        return checkedLogin(r, u, password);
    }

    Object phoneLogin(Req r) {
        JSONObject u = store.userByPhone(r.need("phone_region"), r.need("phone_num"));
        return checkedLogin(r, u, r.need("password"));
    }

    Object checkedLogin(Req r, JSONObject u, String password) {
        if (u == null || u.optInt("account_type") != 0) {
            throw fail(NO_ACCOUNT, "no such account");
        }
        if (!password.equals(u.optString("password"))) {
            throw fail(WRONG_PASSWORD, "wrong password");
        }
        return loginReply(r, u);
    }

    Object socialLogin(Req r) {
        r.need("login_type");
        r.need("user_id");
        // A third-party access token can only be checked with its issuer, which cannot be
        // reached from here, so no one is signed in this way.
        throw fail(LOGIN_REJECTED, "third-party access tokens cannot be verified here");
    }

    /**
     * The business portal's sign-in (key_business_host): a JSON body with email and password (the
     * MD5 in upper case); the session comes back in the Authorization header, a refusal is 401.
     */
    Object businessLogin(Req r) {
        JSONObject body = Json.parse(new String(r.body, StandardCharsets.UTF_8));
        JSONObject u = store.userByEmail(body.optString("email"));
        if (u == null || u.optInt("account_type") != 0 || !body.optString("password").equalsIgnoreCase(u.optString("password"))) {
            return StubServer.Raw.text(401, "wrong email or password");
        }
        StubServer.Raw raw = new StubServer.Raw(200, "application/json; charset=UTF-8", ok().toString().getBytes(StandardCharsets.UTF_8));
        raw.headers.put("Authorization", "Bearer " + store.newToken(u));
        return raw;
    }

    Object logout(Req r) {
        auth(r);
        store.remove("tokens", r.str("tokenid"));
        return ok();
    }

    Object bindPushToken(Req r) {
        JSONObject u = auth(r);
        String token = r.need("device_token");
        JSONArray kept = new JSONArray();
        for (JSONObject t : Json.objects(u.optJSONArray("push_tokens"))) {
            if (!token.equals(t.optString("device_token"))) {
                Json.add(kept, t);
            }
        }
        Json.add(kept, Json.obj("device_token", token, "platform", r.str("platform", ""), "type", r.num("type", 1),
                "uuid", r.str("uuid", ""), "time", Store.now()));
        Json.put(u, "push_tokens", kept);
        store.dirty = true;
        return ok();
    }

    Object unbindPushToken(Req r) {
        JSONObject u = auth(r);
        String token = r.need("device_token");
        JSONArray kept = new JSONArray();
        boolean found = false;
        for (JSONObject t : Json.objects(u.optJSONArray("push_tokens"))) {
            if (token.equals(t.optString("device_token"))) {
                found = true;
            } else {
                Json.add(kept, t);
            }
        }
        if (!found) {
            throw fail(INVALID_ID, "push token not bound");
        }
        Json.put(u, "push_tokens", kept);
        store.dirty = true;
        return ok();
    }

    Object modifyProfile(Req r) {
        JSONObject u = auth(r);
        String[][] map = {{"nick_name", "nickname"}, {"head_id", "photoid"}, {"about", "about"},
                {"location_level1", "location_level1"}, {"location_level2", "location_level2"},
                {"location_level3", "location_level3"}};
        for (String[] m : map) {
            if (r.has(m[0])) {
                Json.put(u, m[1], r.str(m[0]));
            }
        }
        if (r.has("show_device")) {
            Json.put(u, "showdevice", r.num("show_device", 1));
        }
        if (r.has("gender")) {
            Json.put(u, "gender", r.num("gender", 0));
        }
        store.dirty = true;
        server.social.touchFriendsOf(uid(u));
        return ok();
    }

    Object changePassword(Req r) {
        JSONObject u = auth(r);
        String password = r.need("password");
        if (!r.need("oldpassword").equals(u.optString("password"))) {
            throw fail(WRONG_PASSWORD, "wrong password");
        }
        if (password.equals(u.optString("password"))) {
            throw fail(SAME_PASSWORD, "the new password is the old one");
        }
        Json.put(u, "password", password);
        dropTokens(u);
        return Json.obj("result", "ok", "new_token", store.newToken(u));
    }

    void dropTokens(JSONObject u) {
        for (JSONObject t : store.rows("tokens", t -> uid(u).equals(t.optString("user_id")))) {
            store.remove("tokens", t.optString("token"));
        }
    }

    Object changeEmail(Req r) {
        JSONObject u = auth(r);
        String email = r.need("email");
        if (!r.need("password").equals(u.optString("password")) && !u.optString("password").isEmpty()) {
            throw fail(WRONG_PASSWORD, "wrong password");
        }
        JSONObject other = store.userByEmail(email);
        if (other != null && other != u) {
            throw fail(ACCOUNT_EXISTS, "e-mail in use");
        }
        Json.put(u, "email", email);
        Json.put(u, "username", email);
        Json.put(u, "password", r.str("password"));
        store.dirty = true;
        return ok();
    }

    // ---- verification codes

    /** a new code for target, written to the outbox; answers its verify_id */
    String newVerification(String target, String purpose, String userId) {
        String code = Store.randomDigits(6);
        // A code asked for again replaces the pending one under the same verify_id: the app's
        // resend buttons keep the verify_id they were given first.
        for (JSONObject v : store.rows("verifications", v -> target.equals(v.optString("target"))
                && purpose.equals(v.optString("purpose")) && String.valueOf(userId).equals(String.valueOf(v.opt("user_id")))
                && !v.optBoolean("used") && v.optLong("expires") >= Store.now())) {
            Json.put(v, "code", code);
            Json.put(v, "expires", Store.now() + CODE_LIFETIME);
            store.dirty = true;
            store.mail(target, "verification code (" + purpose + ")", "code " + code + " verify_id " + v.optString("verify_id"));
            return v.optString("verify_id");
        }
        String id = Store.randomHex(8);
        store.insert("verifications", id, Json.obj("verify_id", id, "code", code, "target", target,
                "purpose", purpose, "user_id", userId, "expires", Store.now() + CODE_LIFETIME, "used", false));
        store.mail(target, "verification code (" + purpose + ")", "code " + code + " verify_id " + id);
        return id;
    }

    /** checks a code; the verification record on success */
    JSONObject verify(String verifyId, String code, String purpose) {
        JSONObject v = store.row("verifications", verifyId);
        if (v == null || v.optBoolean("used") || v.optLong("expires") < Store.now()
                || (purpose != null && !purpose.equals(v.optString("purpose")))) {
            throw fail(CODE_EXPIRED, "unknown or expired verification");
        }
        if (!v.optString("code").equals(code)) {
            throw fail(WRONG_CODE, "wrong verification code");
        }
        return v;
    }

    static String phoneTarget(String region, String number) {
        return "+" + region + "-" + number;
    }

    Object sendVerification(Req r) {
        int type = r.num("verify_type", 1);
        String purpose = type == 2 ? "reset" : "register";
        String target;
        JSONObject existing;
        if (r.has("email")) {
            target = r.str("email");
            existing = store.userByEmail(target);
        } else {
            String region = r.need("phone_region");
            String number = r.need("phone_number");
            target = phoneTarget(region, number);
            existing = store.userByPhone(region, number);
        }
        if (type == 2 && existing == null) {
            throw fail(NO_ACCOUNT, "no such account");
        }
        if (type != 2 && existing != null) {
            throw fail(ACCOUNT_EXISTS, "already registered");
        }
        return Json.obj("result", "ok", "verify_id", newVerification(target, purpose, existing == null ? null : uid(existing)));
    }

    Object checkVerification(Req r) {
        verify(r.need("verify_id"), r.need("verify_code"), null);
        return ok();
    }

    Object isRegistered(Req r) {
        JSONObject u = store.userByPhone(r.need("phone_region"), r.need("phone_number"));
        return Json.obj("result", "ok", "status", u == null ? 0 : 1);
    }

    Object contactEmail(Req r) {
        JSONObject u = auth(r);
        String email = r.need("contact_email");
        Json.put(u, "pending_contact_email", email);
        return Json.obj("result", "ok", "verify_id", newVerification(email, "contact", uid(u)));
    }

    Object confirmContactEmail(Req r) {
        JSONObject u = auth(r);
        JSONObject v = verify(r.need("verify_id"), r.need("verify_code"), "contact");
        if (!uid(u).equals(v.optString("user_id"))) {
            throw fail(CODE_EXPIRED, "verification of another account");
        }
        Json.put(v, "used", true);
        Json.put(u, "contact_email", v.optString("target"));
        Json.put(u, "status", 1);
        store.dirty = true;
        return ok();
    }

    Object registerAccount(Req r) {
        String password = r.need("password");
        JSONObject v = verify(r.need("verify_id"), r.need("verify_code"), "register");
        JSONObject u;
        if (r.has("email")) {
            String email = r.str("email");
            if (!email.equalsIgnoreCase(v.optString("target"))) {
                throw fail(CODE_EXPIRED, "the code was sent to another address");
            }
            if (store.userByEmail(email) != null) {
                throw fail(ACCOUNT_EXISTS, "already registered");
            }
            u = createUser(email, null, null, password);
        } else {
            String region = r.need("phone_region");
            String number = r.need("phone_number");
            if (!phoneTarget(region, number).equals(v.optString("target"))) {
                throw fail(CODE_EXPIRED, "the code was sent to another number");
            }
            if (store.userByPhone(region, number) != null) {
                throw fail(ACCOUNT_EXISTS, "already registered");
            }
            u = createUser(null, region, number, password);
        }
        Json.put(v, "used", true);
        for (String k : new String[] {"firstname", "lastname", "birthday", "country", "location_level1",
                "location_level2", "location_level3", "zip_code", "language", "platform"}) {
            if (r.has(k)) {
                Json.put(u, k, r.str(k));
            }
        }
        if (r.has("gender")) {
            Json.put(u, "gender", r.num("gender", 0));
        }
        if (r.has("keep_informed")) {
            Json.put(u, "keep_informed", r.num("keep_informed", 0));
        }
        if (r.has("firstname") || r.has("lastname")) {
            Json.put(u, "nickname", (r.str("firstname", "") + " " + r.str("lastname", "")).trim());
        }
        return ok();
    }

    /**
     * The phone form whose code comes from the SMS service: the code must be the latest one sent
     * to that number by send_verification.
     */
    Object registerBySmsCode(Req r) {
        String region = r.need("phone_region");
        String number = r.need("phone_num");
        String code = r.need("verify_code");
        String password = r.need("password");
        if (store.userByPhone(region, number) != null) {
            throw fail(ACCOUNT_EXISTS, "already registered");
        }
        JSONObject latest = null;
        for (JSONObject v : store.rows("verifications")) {
            if (phoneTarget(region, number).equals(v.optString("target")) && "register".equals(v.optString("purpose"))
                    && (latest == null || v.optLong("expires") > latest.optLong("expires"))) {
                latest = v;
            }
        }
        if (latest == null) {
            throw fail(CODE_EXPIRED, "no code was sent to this number");
        }
        verify(latest.optString("verify_id"), code, "register");
        Json.put(latest, "used", true);
        createUser(null, region, number, password);
        return ok();
    }

    Object forgotPassword(Req r) {
        String email = r.need("email");
        JSONObject u = store.userByEmail(email);
        if (u == null) {
            throw fail(NO_ACCOUNT, "no such account");
        }
        return Json.obj("result", "ok", "verify_id", newVerification(email, "reset", uid(u)));
    }

    Object resetByEmail(Req r) {
        String email = r.need("email");
        JSONObject v = verify(r.need("verify_id"), r.need("verify_code"), "reset");
        if (!email.equalsIgnoreCase(v.optString("target"))) {
            throw fail(CODE_EXPIRED, "the code was sent to another address");
        }
        return resetPassword(v, r.need("password"));
    }

    Object resetByVerifyId(Req r) {
        JSONObject v = verify(r.need("verify_id"), r.need("verify_code"), "reset");
        return resetPassword(v, r.need("password"));
    }

    Object resetPassword(JSONObject v, String password) {
        JSONObject u = store.user(v.optString("user_id"));
        if (u == null) {
            throw fail(NO_ACCOUNT, "no such account");
        }
        Json.put(v, "used", true);
        Json.put(u, "password", password);
        dropTokens(u);
        return ok();
    }

    Object clearUrgent(Req r) {
        JSONObject u = auth(r);
        Json.put(u, "urgent_time", 0);
        server.media.clearUrgent(u);
        store.dirty = true;
        return ok();
    }

    Object closeBanner(Req r) {
        JSONObject u = auth(r);
        JSONArray closed = u.optJSONArray("closed_banners");
        if (closed == null) {
            closed = new JSONArray();
            Json.put(u, "closed_banners", closed);
        }
        for (String id : Json.strings(ids(r.need("id")))) {
            Json.add(closed, id);
        }
        store.dirty = true;
        return ok();
    }

    // ---- settings and scene modes

    Object setConfig(Req r) {
        JSONObject u = auth(r);
        JSONObject config = u.optJSONObject("config");
        if (!r.has("mode") && !r.has("mode_schedule") && !r.has("ai_notification")) {
            throw fail(BAD_PARAMS, "nothing to set");
        }
        if (r.has("mode")) {
            int mode = r.num("mode", 1);
            if (findMode(u, mode) == null) {
                throw fail(INVALID_ID, "no such mode");
            }
            Json.put(config, "mode", mode);
            store.event(uid(u), "Z_MODE_CHANGE", Json.obj("mode", mode));
        }
        if (r.has("mode_schedule")) {
            Json.put(config, "mode_schedule", r.num("mode_schedule", 0));
        }
        if (r.has("ai_notification")) {
            JSONObject ai = r.jsonObject("ai_notification");
            JSONObject mine = u.optJSONObject("ai_notification");
            for (String k : Json.keys(ai)) {
                Json.put(mine, k, ai.optInt(k));
            }
        }
        store.dirty = true;
        return ok();
    }

    Object getConfig(Req r) {
        JSONObject u = auth(r);
        JSONObject config = Json.copy(u.optJSONObject("config"));
        Json.put(config, "mode_name", modeName(u, config.optInt("mode")));
        return Json.obj("result", "ok", "data", config, "ai_notification", u.optJSONObject("ai_notification"));
    }

    List<JSONObject> modes(JSONObject u) {
        return Json.objects(u.optJSONArray("modes"));
    }

    JSONObject findMode(JSONObject u, int type) {
        for (JSONObject m : modes(u)) {
            if (m.optInt("mode_type") == type) {
                return m;
            }
        }
        return null;
    }

    String modeName(JSONObject u, int type) {
        JSONObject m = findMode(u, type);
        return m == null ? "" : m.optString("mode_name");
    }

    Object addMode(Req r) {
        JSONObject u = auth(r);
        String name = r.need("mode_name");
        for (JSONObject m : modes(u)) {
            if (name.equals(m.optString("mode_name"))) {
                throw fail(BAD_PARAMS, "mode name in use");
            }
        }
        int type = u.optInt("next_mode", 2);
        Json.put(u, "next_mode", type + 1);
        Json.add(u.optJSONArray("modes"), Json.obj("mode_type", type, "mode_name", name));
        store.dirty = true;
        return ok(Json.obj("mode_type", type));
    }

    Object setMode(Req r) {
        JSONObject u = auth(r);
        int type = r.needNum("mode_type");
        JSONObject m = findMode(u, type);
        if (m == null) {
            throw fail(INVALID_ID, "no such mode");
        }
        if (r.has("mode_name")) {
            Json.put(m, "mode_name", r.str("mode_name"));
        }
        if (r.has("list")) {
            for (JSONObject dev : Json.objects(r.jsonArray("list"))) {
                server.devices.setModeValues(u, type, dev.optString("physical_id"), dev);
            }
        }
        store.dirty = true;
        return ok();
    }

    Object deleteMode(Req r) {
        JSONObject u = auth(r);
        int type = r.needNum("mode_type");
        if (type == 0 || type == 1 || findMode(u, type) == null) {
            throw fail(INVALID_ID, "this mode cannot be deleted");
        }
        JSONArray kept = new JSONArray();
        for (JSONObject m : modes(u)) {
            if (m.optInt("mode_type") != type) {
                Json.add(kept, m);
            }
        }
        Json.put(u, "modes", kept);
        for (JSONObject s : modeSchedules(u, type)) {
            store.remove("mode_schedules", s.optString("id"));
        }
        server.devices.resetModeValues(u, type);
        if (u.optJSONObject("config").optInt("mode") == type) {
            Json.put(u.optJSONObject("config"), "mode", 1);
        }
        return ok();
    }

    List<JSONObject> modeSchedules(JSONObject u, int mode) {
        return Store.oldestFirst(store.rows("mode_schedules", s -> uid(u).equals(s.optString("_user_id"))
                && (mode < 0 || s.optInt("mode") == mode)), "id");
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        try {
            return Integer.parseInt(p[0].trim()) * 60 + (p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
        } catch (NumberFormatException e) {
            throw fail(BAD_PARAMS, "not a time: " + hhmm);
        }
    }

    /** two schedules clash when they share a day and start at the same minute */
    void checkConflict(JSONObject u, JSONObject s) {
        int start = minutes(s.optString("start_time"));
        for (JSONObject o : modeSchedules(u, -1)) {
            if (o.optLong("id") != s.optLong("id") && (o.optInt("repeat_day") & s.optInt("repeat_day")) != 0
                    && minutes(o.optString("start_time")) == start) {
                throw fail(SCHEDULE_CONFLICT, "another schedule starts then");
            }
        }
    }

    Object addModeSchedule(Req r) {
        JSONObject u = auth(r);
        int mode = r.needNum("mode");
        if (findMode(u, mode) == null) {
            throw fail(INVALID_ID, "no such mode");
        }
        JSONObject s = Json.obj("id", store.next("mode_schedule"), "mode", mode, "start_time", r.need("start_time"),
                "end_time", r.str("end_time", ""), "repeat_day", r.num("repeat_day", 0), "_user_id", uid(u));
        checkConflict(u, s);
        store.insert("mode_schedules", s.optString("id"), s);
        return ok(Json.obj("id", s.optLong("id")));
    }

    Object setModeSchedule(Req r) {
        JSONObject u = auth(r);
        JSONObject s = store.row("mode_schedules", r.need("id"));
        if (s == null || !uid(u).equals(s.optString("_user_id"))) {
            throw fail(INVALID_ID, "no such schedule");
        }
        JSONObject changed = Json.copy(s);
        Json.put(changed, "mode", r.num("mode", s.optInt("mode")));
        Json.put(changed, "start_time", r.str("start_time", s.optString("start_time")));
        Json.put(changed, "end_time", r.str("end_time", s.optString("end_time")));
        Json.put(changed, "repeat_day", r.num("repeat_day", s.optInt("repeat_day")));
        if (findMode(u, changed.optInt("mode")) == null) {
            throw fail(INVALID_ID, "no such mode");
        }
        checkConflict(u, changed);
        store.insert("mode_schedules", s.optString("id"), changed);
        return ok();
    }

    Object getModeSchedules(Req r) {
        JSONObject u = auth(r);
        return list(modeSchedules(u, r.num("mode", -1)));
    }

    Object deleteModeSchedules(Req r) {
        JSONObject u = auth(r);
        for (String id : Json.strings(ids(r.need("ids")))) {
            JSONObject s = store.row("mode_schedules", id);
            if (s == null || !uid(u).equals(s.optString("_user_id"))) {
                throw fail(INVALID_ID, "no such schedule " + id);
            }
        }
        for (String id : Json.strings(ids(r.str("ids")))) {
            store.remove("mode_schedules", id);
        }
        return ok();
    }
}

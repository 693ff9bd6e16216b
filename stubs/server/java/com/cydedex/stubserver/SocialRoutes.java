/*
 * Replacement server (stand-in for the vendor's HTTP servers): friends, friend requests and
 * moments with their comments and likes (survey server-api.md §2 K). Contacts and requests are
 * synced by per-user sequence numbers: a reply holds what changed after the client's sync key.
 * Moment, comment and server times are in milliseconds, as the app's EssayItem counts them.
 */
package com.cydedex.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class SocialRoutes extends Routes {

    SocialRoutes(StubServer server) {
        super(server);
    }

    @Override
    void register() {
        on("/user/getcontact", this::contacts);
        on("/user/friendrequest", this::requests);
        on("/user/friendsearch", this::search);
        on("/user/friendadd", this::add);
        on("/user/friendaccept", this::accept);
        on("/user/frienddelete", this::delete);
        on("/user/friendmodify", this::modify);
        on("/user/snspost", this::post);
        on("/user/snsuserpage", this::userPage);
        on("/user/snsalbum", this::album);
        on("/user/snsgetmoment", this::moment);
        on("/user/snsnewcomment", this::comments);
        on("/user/snscomment", this::comment);
        on("/user/snsdelete", this::deleteMoment);
    }

    static long nowMs() {
        return System.currentTimeMillis();
    }

    // ---- friendships: one row per direction, "owner|friend"

    long bump(String counter) {
        return store.next(counter);
    }

    JSONObject friendship(String owner, String friend) {
        return store.row("friends", owner + "|" + friend);
    }

    boolean areFriends(String a, String b) {
        JSONObject f = friendship(a, b);
        return f != null && !f.optBoolean("deleted");
    }

    void befriend(String a, String b) {
        for (String[] pair : new String[][] {{a, b}, {b, a}}) {
            JSONObject f = friendship(pair[0], pair[1]);
            if (f == null) {
                f = store.insert("friends", pair[0] + "|" + pair[1], Json.obj("owner", pair[0], "friend", pair[1],
                        "label", "", "note", "", "sharemoment", 1, "hidemoment", 0, "create_time", Store.now()));
            }
            Json.put(f, "deleted", false);
            Json.put(f, "seq", bump("contact_seq_" + pair[0]));
        }
    }

    /** a profile change shows up in the friends' next contact sync */
    void touchFriendsOf(String userId) {
        for (JSONObject f : store.rows("friends", x -> userId.equals(x.optString("friend")) && !x.optBoolean("deleted"))) {
            Json.put(f, "seq", bump("contact_seq_" + f.optString("owner")));
        }
    }

    JSONObject contactEx(JSONObject me, JSONObject other) {
        JSONObject c = server.accounts.contactOf(other);
        Json.put(c, "is_friend", areFriends(uid(me), uid(other)) ? 1 : 0);
        return c;
    }

    Object contacts(Req r) {
        JSONObject u = auth(r);
        long since = r.lng("contact_synckey", 0);
        JSONArray mod = new JSONArray();
        JSONArray del = new JSONArray();
        for (JSONObject f : Store.oldestFirst(store.rows("friends", x -> uid(u).equals(x.optString("owner"))
                && x.optLong("seq") > since), "seq")) {
            JSONObject other = store.user(f.optString("friend"));
            if (f.optBoolean("deleted") || other == null) {
                Json.add(del, f.optString("friend"));
            } else {
                JSONObject c = server.accounts.contactOf(other);
                Json.put(c, "label", f.optString("label"));
                Json.put(c, "note", f.optString("note"));
                Json.put(c, "sharemoment", f.optInt("sharemoment", 1));
                Json.put(c, "hidemoment", f.optInt("hidemoment", 0));
                Json.put(c, "timestamp1", f.optLong("seq"));
                Json.add(mod, c);
            }
        }
        long key = store.table("counters").optLong("contact_seq_" + uid(u), 0);
        return ok(Json.obj("contact_synckey", String.valueOf(key), "mod_contact_list", mod, "del_contact_list", del));
    }

    JSONObject request(String from, String to) {
        return store.row("friend_requests", from + "|" + to);
    }

    void touchRequest(JSONObject q) {
        Json.put(q, "seq_from", bump("friend_seq_" + q.optString("from")));
        Json.put(q, "seq_to", bump("friend_seq_" + q.optString("to")));
    }

    Object requests(Req r) {
        JSONObject u = auth(r);
        long since = r.lng("friend_synckey", 0);
        String me = uid(u);
        JSONArray list = new JSONArray();
        for (JSONObject q : store.rows("friend_requests")) {
            boolean outgoing = me.equals(q.optString("from"));
            boolean incoming = me.equals(q.optString("to"));
            if ((outgoing && q.optLong("seq_from") > since) || (incoming && q.optLong("seq_to") > since)) {
                JSONObject other = store.user(outgoing ? q.optString("to") : q.optString("from"));
                if (other == null) {
                    continue;
                }
                JSONObject c = server.accounts.contactOf(other);
                Json.put(c, "add", outgoing ? 1 : 0);
                Json.put(c, "flag", q.optInt("state"));
                Json.put(c, "timestamp2", q.optLong("time"));
                Json.add(list, c);
            }
        }
        long key = store.table("counters").optLong("friend_seq_" + me, 0);
        return ok(Json.obj("friend_synckey", String.valueOf(key), "friend_request_list", list));
    }

    Object search(Req r) {
        JSONObject u = auth(r);
        String key = r.need("user_name").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject x : store.rows("users")) {
            if (uid(x).equals(uid(u))) {
                continue;
            }
            boolean match = r.num("multiple", 0) == 1
                    ? (x.optString("email").toLowerCase(Locale.ROOT).contains(key)
                    || x.optString("nickname").toLowerCase(Locale.ROOT).contains(key)
                    || x.optString("phone_number").contains(key))
                    : key.equalsIgnoreCase(x.optString("email")) || key.equals(x.optString("phone_number"));
            if (match) {
                found.add(contactEx(u, x));
            }
        }
        return list(page(found, r.num("start", 0), r.num("count", 10)), found.size());
    }

    /** asks friend_id to be a friend; if that user already asked, both become friends */
    Object add(Req r) {
        JSONObject u = auth(r);
        JSONObject other = store.user(r.need("friend_id"));
        if (other == null || uid(other).equals(uid(u))) {
            throw fail(NO_ACCOUNT, "no such user");
        }
        String me = uid(u);
        String them = uid(other);
        if (!areFriends(me, them)) {
            JSONObject theirs = request(them, me);
            if (theirs != null && theirs.optInt("state") == 0) {
                Json.put(theirs, "state", 1);
                touchRequest(theirs);
                befriend(me, them);
            } else {
                JSONObject q = request(me, them);
                if (q == null) {
                    q = store.insert("friend_requests", me + "|" + them, Json.obj("from", me, "to", them));
                }
                Json.put(q, "state", 0);
                Json.put(q, "time", nowMs());
                touchRequest(q);
            }
            store.event(them, "Z_RECV_FRIEND_ADD", Json.obj("friend_id", me));
        }
        return ok(contactEx(u, other));
    }

    /** request_id is the id of the user who asked */
    Object accept(Req r) {
        JSONObject u = auth(r);
        String from = r.need("request_id");
        JSONObject q = request(from, uid(u));
        if (q == null || q.optInt("state") != 0) {
            throw fail(INVALID_ID, "no pending request from " + from);
        }
        boolean yes = r.num("accept", 0) == 1;
        Json.put(q, "state", yes ? 1 : 2);
        touchRequest(q);
        if (yes) {
            befriend(uid(u), from);
            store.event(from, "Z_RECV_FRIEND_ADD", Json.obj("friend_id", uid(u)));
        }
        return ok();
    }

    Object delete(Req r) {
        JSONObject u = auth(r);
        String other = r.need("friend_id");
        if (!areFriends(uid(u), other)) {
            throw fail(INVALID_ID, "not a friend");
        }
        for (String[] pair : new String[][] {{uid(u), other}, {other, uid(u)}}) {
            JSONObject f = friendship(pair[0], pair[1]);
            if (f != null) {
                Json.put(f, "deleted", true);
                Json.put(f, "seq", bump("contact_seq_" + pair[0]));
            }
        }
        return ok();
    }

    Object modify(Req r) {
        JSONObject u = auth(r);
        String other = r.need("friend_id");
        if (!areFriends(uid(u), other)) {
            throw fail(INVALID_ID, "not a friend");
        }
        JSONObject f = friendship(uid(u), other);
        if (r.has("label")) {
            Json.put(f, "label", r.str("label"));
        }
        if (r.params.containsKey("note_name")) {
            Json.put(f, "note", r.str("note_name"));
        }
        if (r.has("share_moment")) {
            Json.put(f, "sharemoment", r.num("share_moment", 1));
        }
        if (r.has("hide_moment")) {
            Json.put(f, "hidemoment", r.num("hide_moment", 0));
        }
        Json.put(f, "seq", bump("contact_seq_" + uid(u)));
        return ok();
    }

    // ---- moments

    /** moments of owner that viewer may read: his own, or a friend's that shares them */
    boolean mayRead(String viewer, String owner) {
        if (viewer.equals(owner)) {
            return true;
        }
        JSONObject theirs = friendship(owner, viewer);
        JSONObject mine = friendship(viewer, owner);
        return areFriends(viewer, owner) && theirs.optInt("sharemoment", 1) == 1 && mine.optInt("hidemoment", 0) == 0;
    }

    List<JSONObject> commentsOf(String momentId) {
        return Store.oldestFirst(store.rows("comments", c -> momentId.equals(c.optString("_moment"))), "_seq");
    }

    JSONObject momentView(JSONObject m) {
        JSONObject v = Store.strip(m);
        JSONArray comment = new JSONArray();
        JSONArray like = new JSONArray();
        for (JSONObject c : commentsOf(m.optString("momentid"))) {
            Json.add(c.optInt("type") == 1 ? like : comment, Store.strip(c));
        }
        Json.put(v, "comment", comment);
        Json.put(v, "like", like);
        Json.put(v, "comment_count", comment.length());
        Json.put(v, "like_count", like.length());
        return v;
    }

    Object post(Req r) {
        JSONObject u = auth(r);
        String client = r.need("client_msgid");
        List<String> pictures = r.all("pictureid_list[]");
        if (!r.has("content") && pictures.isEmpty()) {
            throw fail(BAD_PARAMS, "empty moment");
        }
        for (JSONObject m : store.rows("moments")) {
            if (uid(u).equals(m.optString("userid")) && client.equals(m.optString("_client_msgid"))) {
                return ok(Json.obj("since_time", nowMs(), "momentid", m.optString("momentid"), "timestamp", m.optLong("timestamp")));
            }
        }
        String id = store.nextId("moment");
        long now = nowMs();
        store.insert("moments", id, Json.obj("momentid", id, "userid", uid(u), "describe", r.str("content", ""),
                "resourceid", Json.arr(pictures), "timestamp", now, "flag", r.num("repost", 0),
                "_client_msgid", client, "_seq", store.next("moment_seq")));
        return ok(Json.obj("since_time", now, "momentid", id, "timestamp", now));
    }

    Object userPage(Req r) {
        JSONObject u = auth(r);
        String owner = r.str("friend_id", uid(u));
        JSONObject ownerUser = store.user(owner);
        if (ownerUser == null) {
            return ok(Json.obj("user_deleted", 1));
        }
        List<JSONObject> all = new ArrayList<>();
        if (mayRead(uid(u), owner)) {
            all = Store.newestFirst(store.rows("moments", m -> owner.equals(m.optString("userid"))
                    && !m.optBoolean("_deleted")), "_seq");
        }
        long maxId = parseId(r.str("max_id", "0"));
        long minId = parseId(r.str("min_id", "0"));
        List<JSONObject> window = new ArrayList<>();
        for (JSONObject m : all) {
            long id = parseId(m.optString("momentid"));
            if ((maxId <= 0 || id < maxId) && (minId <= 0 || id > minId)) {
                window.add(m);
            }
        }
        int count = r.num("count", 20);
        JSONArray add = new JSONArray();
        for (JSONObject m : page(window, 0, count)) {
            Json.add(add, momentView(m));
        }
        JSONArray del = new JSONArray();
        for (JSONObject m : store.rows("moments", m -> owner.equals(m.optString("userid")) && m.optBoolean("_deleted"))) {
            Json.add(del, m.optString("momentid"));
        }
        return ok(Json.obj("user_deleted", 0, "since_time", nowMs(), "more", window.size() > count ? 1 : 0,
                "add_moment_list", add, "del_moment_list", del));
    }

    static long parseId(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    Object album(Req r) {
        JSONObject u = auth(r);
        String owner = r.str("friend_id", uid(u));
        if (store.user(owner) == null) {
            return ok(Json.obj("user_deleted", 1));
        }
        JSONArray pictures = new JSONArray();
        if (mayRead(uid(u), owner)) {
            for (JSONObject m : Store.newestFirst(store.rows("moments", m -> owner.equals(m.optString("userid"))
                    && !m.optBoolean("_deleted")), "_seq")) {
                for (String p : Json.strings(m.optJSONArray("resourceid"))) {
                    Json.add(pictures, p);
                }
            }
        }
        return ok(Json.obj("user_deleted", 0, "picture_list", pictures));
    }

    JSONObject readable(JSONObject u, String momentId) {
        JSONObject m = store.row("moments", momentId);
        if (m == null || m.optBoolean("_deleted") || !mayRead(uid(u), m.optString("userid"))) {
            throw fail(INVALID_ID, "no such moment");
        }
        return m;
    }

    Object moment(Req r) {
        JSONObject u = auth(r);
        return ok(momentView(readable(u, r.need("moment_id"))));
    }

    Object comments(Req r) {
        JSONObject u = auth(r);
        JSONObject m = readable(u, r.need("moment_id"));
        long after = parseId(r.str("comment_id", "0"));
        int count = r.num("count", 20);
        JSONArray comment = new JSONArray();
        JSONArray like = new JSONArray();
        for (JSONObject c : commentsOf(m.optString("momentid"))) {
            if (parseId(c.optString("commentid")) <= after) {
                continue;
            }
            if (c.optInt("type") == 1) {
                Json.add(like, Store.strip(c));
            } else if (comment.length() < count) {
                Json.add(comment, Store.strip(c));
            }
        }
        return ok(Json.obj("comment", comment, "like", like));
    }

    /** is_comment 1 comments (to_user, text); 0 likes the moment once */
    Object comment(Req r) {
        JSONObject u = auth(r);
        JSONObject m = readable(u, r.need("moment_id"));
        boolean isComment = r.num("is_comment", 1) == 1;
        if (!isComment) {
            for (JSONObject c : commentsOf(m.optString("momentid"))) {
                if (c.optInt("type") == 1 && uid(u).equals(c.optString("userid"))) {
                    return ok(Json.obj("commentid", c.optString("commentid"), "timestamp", c.optLong("timestamp")));
                }
            }
        } else if (!r.has("text")) {
            throw fail(BAD_PARAMS, "empty comment");
        }
        String id = store.nextId("comment");
        long now = nowMs();
        store.insert("comments", id, Json.obj("commentid", id, "userid", uid(u), "replyid", r.str("to_user", ""),
                "text", isComment ? r.str("text") : "", "timestamp", now, "type", isComment ? 0 : 1,
                "_moment", m.optString("momentid"), "_seq", store.next("comment_seq")));
        return ok(Json.obj("commentid", id, "timestamp", now));
    }

    /** with comment_id: removes one's own comment or like (or any on one's own moment) */
    Object deleteMoment(Req r) {
        JSONObject u = auth(r);
        JSONObject m = store.row("moments", r.need("moment_id"));
        if (m == null || m.optBoolean("_deleted")) {
            throw fail(INVALID_ID, "no such moment");
        }
        if (r.has("comment_id")) {
            JSONObject c = store.row("comments", r.str("comment_id"));
            if (c == null || !m.optString("momentid").equals(c.optString("_moment"))
                    || !(uid(u).equals(c.optString("userid")) || uid(u).equals(m.optString("userid")))) {
                throw fail(INVALID_ID, "no such comment");
            }
            store.remove("comments", r.str("comment_id"));
            return ok();
        }
        if (!uid(u).equals(m.optString("userid"))) {
            throw fail(INVALID_ID, "not your moment");
        }
        Json.put(m, "_deleted", true);
        for (JSONObject c : commentsOf(m.optString("momentid"))) {
            store.remove("comments", c.optString("commentid"));
        }
        store.dirty = true;
        return ok();
    }
}

/*
 * Replacement server (stand-in for the vendor's HTTP servers): the state. Every table is a JSON
 * object of rows keyed by id, so the whole state can be written to and read from one file.
 * Uploaded files are kept as files under the data folder; verification codes and invitations
 * that a real server would mail or text are appended to the outbox file.
 */
package com.cydedex.stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    JSONObject db = new JSONObject();
    final File dataDir;
    final File filesDir;
    final File outbox;
    /** null keeps the state in memory only */
    final File stateFile;
    volatile boolean dirty;

    Store(File dataDir, File stateFile) {
        this.dataDir = dataDir;
        this.filesDir = new File(dataDir, "files");
        this.outbox = new File(dataDir, "outbox.txt");
        this.stateFile = stateFile;
        filesDir.mkdirs();
        if (stateFile != null && stateFile.isFile()) {
            try {
                db = Json.parse(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + stateFile, e);
            }
        }
    }

    // ---- tables

    JSONObject table(String name) {
        JSONObject t = db.optJSONObject(name);
        if (t == null) {
            t = new JSONObject();
            Json.put(db, name, t);
        }
        return t;
    }

    JSONObject row(String table, String id) {
        return id == null ? null : table(table).optJSONObject(id);
    }

    JSONObject insert(String table, String id, JSONObject row) {
        Json.put(table(table), id, row);
        dirty = true;
        return row;
    }

    synchronized JSONObject remove(String table, String id) {
        dirty = true;
        if (table.equals("tokens")) {
            // a session waiting for pushes ends when its token goes
            notifyAll();
        }
        Object o = table(table).remove(id);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    List<JSONObject> rows(String table) {
        JSONObject t = table(table);
        List<JSONObject> list = new ArrayList<>();
        for (String k : Json.keys(t)) {
            JSONObject o = t.optJSONObject(k);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    List<JSONObject> rows(String table, Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : rows(table)) {
            if (filter.test(o)) {
                list.add(o);
            }
        }
        return list;
    }

    /** rows sorted by a numeric field, newest (largest) first */
    static List<JSONObject> newestFirst(List<JSONObject> list, final String field) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong(field), a.optLong(field));
            }
        });
        return list;
    }

    static List<JSONObject> oldestFirst(List<JSONObject> list, final String field) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong(field), b.optLong(field));
            }
        });
        return list;
    }

    long next(String counter) {
        JSONObject c = table("counters");
        long n = c.optLong(counter, 0) + 1;
        Json.put(c, counter, n);
        dirty = true;
        return n;
    }

    String nextId(String counter) {
        return String.valueOf(next(counter));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- users and sessions

    JSONObject user(String id) {
        return row("users", id);
    }

    JSONObject userByEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        for (JSONObject u : rows("users")) {
            if (email.equalsIgnoreCase(u.optString("email"))) {
                return u;
            }
        }
        return null;
    }

    JSONObject userByPhone(String region, String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        for (JSONObject u : rows("users")) {
            if (number.equals(u.optString("phone_number"))
                    && (region == null || region.equals(u.optString("phone_region")))) {
                return u;
            }
        }
        return null;
    }

    JSONObject userByToken(String token) {
        JSONObject t = row("tokens", token);
        return t == null ? null : user(t.optString("user_id"));
    }

    String newToken(JSONObject user) {
        String token = randomHex(16);
        insert("tokens", token, Json.obj("token", token, "user_id", user.optString("id"), "create_time", now()));
        return token;
    }

    // ---- files

    /** stores the bytes and answers the url key the file server serves them under */
    String saveFile(byte[] data, String name, String contentType, String ownerId) {
        String ext = "";
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0 && name.length() - dot <= 6) {
            ext = name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
        }
        String url = "f/" + nextId("file") + "_" + randomHex(4) + ext;
        putFile(url, data, name, contentType, ownerId);
        return url;
    }

    void putFile(String url, byte[] data, String name, String contentType, String ownerId) {
        File f = new File(filesDir, url.replaceAll("[^A-Za-z0-9._-]", "_"));
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
        insert("files", url, Json.obj("url", url, "name", name, "content_type",
                contentType == null ? guessType(url) : contentType, "size", data.length,
                "owner_id", ownerId, "path", f.getAbsolutePath(), "create_time", now()));
    }

    JSONObject file(String url) {
        return url == null ? null : row("files", url);
    }

    byte[] fileBytes(JSONObject file) {
        try {
            return Files.readAllBytes(new File(file.optString("path")).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    static String guessType(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".wav")) {
            return "audio/wav";
        } else if (n.endsWith(".mp4")) {
            return "video/mp4";
        } else if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".html")) {
            return "text/html; charset=UTF-8";
        }
        return "application/octet-stream";
    }

    // ---- outbox and device-session events

    /** what a real server would mail or text, appended to the outbox file */
    synchronized void mail(String to, String subject, String text) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        String entry = stamp + "\tto: " + to + "\t" + subject + "\t" + text + "\n";
        try (Writer w = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
            w.write(entry);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + outbox, e);
        }
        System.out.print("[outbox] " + entry);
    }

    /**
     * A push that the access server would send over the device session (alarm, share, friend
     * request, mode change, device list refresh). The device SDK stand-in reads them from
     * /userconn/events.
     */
    synchronized void event(String userId, String code, JSONObject content) {
        if (userId == null || userId.isEmpty()) {
            return;
        }
        long seq = next("event");
        insert("events", String.valueOf(seq), Json.obj("seq", seq, "user_id", userId, "code", code,
                "content", content, "time", now()));
        List<JSONObject> mine = oldestFirst(rows("events", e -> userId.equals(e.optString("user_id"))), "seq");
        for (int i = 0; i < mine.size() - 200; i++) {
            remove("events", mine.get(i).optString("seq"));
        }
        notifyAll();
    }

    // ---- persistence

    synchronized void saveIfDirty() {
        if (stateFile == null || !dirty) {
            return;
        }
        dirty = false;
        try {
            File tmp = new File(stateFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), stateFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("cannot save state: " + e);
        }
    }

    static JSONArray strip(List<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) {
            Json.add(a, strip(o));
        }
        return a;
    }

    /** a copy without the server's own fields (those starting with "_", but for the app's "_id") */
    static JSONObject strip(JSONObject o) {
        JSONObject c = new JSONObject();
        for (String k : Json.keys(o)) {
            if (!k.startsWith("_") || k.equals("_id")) {
                Json.put(c, k, o.opt(k));
            }
        }
        return c;
    }
}

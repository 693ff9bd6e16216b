/*
 * Stand-in for the device SDK (com.draralia): the simulator behind ClientCore. It keeps the server
 * sessions (one per platform, 0 new and 1 old), the devices and the handles. Calls only queue work:
 * every event, frame and sound chunk goes out later from the simulator's own thread ("ClientCore"),
 * and HTTP to the replacement server runs on "ClientCore-net" threads.
 */
package com.draralia;

import android.util.Log;

import com.evdavel.wifi.SmartLinkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class DeviceSim {

    static final String TAG = "ClientCore";
    static final String VERSION = "2.0.0";
    static final DeviceSim INSTANCE = new DeviceSim();

    /** time a device takes to answer a command or to start a stream */
    private static final long REPLY_DELAY = 300;
    private static final long START_DELAY = 400;
    private static final long SCAN_TIME = 1500;
    /** how long a device hears a Wi-Fi broadcast before it joins */
    private static final long JOIN_TIME = 3000;
    private static final int POLL_WAIT = 25;

    static final class Platform {
        final int id;
        volatile GlobalObserver observer;
        String installId;
        String settings;
        JSONObject connectParams;
        ServerLink link;
        boolean connected;
        volatile int session;

        Platform(int id) {
            this.id = id;
        }
    }

    private final ScheduledThreadPoolExecutor sim;
    private final ExecutorService net;
    private final Platform[] platforms = {new Platform(0), new Platform(1)};
    private final Map<Integer, SimHandle> handles = new ConcurrentHashMap<Integer, SimHandle>();
    private final AtomicInteger handleIds = new AtomicInteger();
    private final Map<String, SimDevice> devices = new LinkedHashMap<String, SimDevice>();
    private volatile boolean rgb;
    private volatile File crashDir;

    private boolean ezListening;
    private long ezStart;
    private long ezDeadline;
    private ScheduledFuture<?> ezTask;
    private final Map<String, JSONObject> ezFound = new LinkedHashMap<String, JSONObject>();

    private DeviceSim() {
        sim = new ScheduledThreadPoolExecutor(1, threads("ClientCore"));
        sim.setRemoveOnCancelPolicy(true);
        net = Executors.newCachedThreadPool(threads("ClientCore-net"));
    }

    private ThreadFactory threads(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, count.getAndIncrement() == 0 ? name : name + "-" + count.get());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> dump(t, e));
            return thread;
        };
    }

    /** Work on the simulator's thread; a failure there is logged and dumped, never lost. */
    private void run(Runnable work) {
        sim.execute(() -> guarded(work));
    }

    private ScheduledFuture<?> later(long delay, Runnable work) {
        return sim.schedule(() -> guarded(work), delay, TimeUnit.MILLISECONDS);
    }

    private void guarded(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "simulator work failed", e);
            dump(Thread.currentThread(), e);
        }
    }

    private void dump(Thread thread, Throwable error) {
        File dir = crashDir;
        if (dir == null) {
            return;
        }
        try {
            dir.mkdirs();
            PrintWriter out = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".dmp")));
            out.println("thread " + thread.getName());
            error.printStackTrace(out);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot write crash dump", e);
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    private static String reason(String text) {
        return json("reason", text);
    }

    private static JSONObject parse(String text) {
        if (text == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- events ----

    private void global(int platform, ZEventCode code, String content) {
        GlobalObserver observer = platforms[platform].observer;
        if (observer != null) {
            observer.OnGlobalEvent(code.ordinal(), content);
        }
    }

    /** Events that belong to no session go to the new platform, else to the old one. */
    private void global(ZEventCode code, String content) {
        global(platforms[0].observer != null ? 0 : 1, code, content);
    }

    private void channel(SimHandle handle, ZEventCode code, String content) {
        if (!handle.destroyed) {
            handle.observer.OnChannelEvent(code.ordinal(), content, handle.id);
        }
    }

    private void reply(SimHandle handle, ZEventCode code, String content) {
        later(REPLY_DELAY, () -> channel(handle, code, content));
    }

    // ---- global calls ----

    void initialize(int platform, GlobalObserver observer, String installId, String settings) {
        Platform p = platforms[platform];
        p.observer = observer;
        run(() -> {
            p.installId = installId;
            p.settings = settings;
        });
    }

    void uninitialize(int platform) {
        Platform p = platforms[platform];
        p.observer = null;
        run(() -> {
            p.session++;
            p.link = null;
            p.connected = false;
        });
    }

    void setDecodeMode(int mode, int output) {
        rgb = output == 2;
    }

    void initBreakpad(String dir) {
        crashDir = dir == null || dir.isEmpty() ? null : new File(dir);
    }

    void connect(int platform, String params) {
        run(() -> {
            Platform p = platforms[platform];
            JSONObject json = parse(params);
            String host = json == null ? "" : json.optString("acc_srv_ip");
            int port = json == null ? 0 : json.optInt("acc_srv_port");
            if (host.isEmpty() || port <= 0) {
                global(platform, ZEventCode.Z_CONN_ACC_SRV_FAILED, reason("Bad access server address"));
                return;
            }
            String token = json.optString("token_id");
            if (token.isEmpty()) {
                global(platform, ZEventCode.Z_CONN_ACC_TOKEN_INVALID, reason("No token"));
                return;
            }
            int session = ++p.session;
            p.connectParams = json;
            p.connected = false;
            ServerLink link = new ServerLink(host, port, token, platform);
            p.link = link;
            net.execute(() -> session(p, session, link, json));
        });
    }

    void disconnect(int platform) {
        Platform p = platforms[platform];
        run(() -> {
            p.session++;
            p.link = null;
            p.connected = false;
            global(platform, ZEventCode.Z_DISCONN_ACC_SRV_OK, json("desc", "disconnect access server ok"));
        });
    }

    void networkChanged(int platform) {
        run(() -> {
            Platform p = platforms[platform];
            if (p.link != null && p.connectParams != null) {
                connect(platform, p.connectParams.toString());
            }
        });
    }

    /**
     * One session with the access server, on a network thread: connect, load the devices, then
     * wait for the server's pushes until the session ends.
     */
    private void session(Platform p, int session, ServerLink link, JSONObject params) {
        JSONObject answer;
        try {
            answer = link.post("/userconn/connect", ServerLink.READ_TIMEOUT,
                    "client_id", params.optString("client_id"),
                    "client_type", params.optString("client_type"),
                    "client_version", params.optString("client_version"));
        } catch (IOException e) {
            sessionEvent(p, session, ZEventCode.Z_CONN_ACC_SRV_FAILED, reason(String.valueOf(e.getMessage())));
            return;
        }
        if (ServerLink.tokenInvalid(answer)) {
            sessionEvent(p, session, ZEventCode.Z_CONN_ACC_TOKEN_INVALID, reason("Token is invalid"));
            return;
        }
        if (!ServerLink.ok(answer)) {
            sessionEvent(p, session, ZEventCode.Z_CONN_ACC_SRV_FAILED, reason("Access server refused: " + answer.optString("result")));
            return;
        }
        loadDevices(link);
        sessionEvent(p, session, ZEventCode.Z_CONN_ACC_SRV_OK, json("desc", "connect access server ok"));
        long since = answer.optLong("next", 0);
        while (p.session == session) {
            try {
                answer = link.post("/userconn/events", (POLL_WAIT + 15) * 1000,
                        "since", String.valueOf(since), "wait", String.valueOf(POLL_WAIT));
            } catch (IOException e) {
                sessionEvent(p, session, ZEventCode.Z_CONN_ACC_SRV_BROKEN, reason(String.valueOf(e.getMessage())));
                return;
            }
            if (p.session != session) {
                return;
            }
            if (ServerLink.tokenInvalid(answer)) {
                sessionEvent(p, session, ZEventCode.Z_CONN_ACC_TOKEN_INVALID, reason("Token is invalid"));
                return;
            }
            if (!ServerLink.ok(answer)) {
                sessionEvent(p, session, ZEventCode.Z_CONN_ACC_SRV_BROKEN, reason("Access server: " + answer.optString("result")));
                return;
            }
            since = answer.optLong("next", since);
            JSONArray events = answer.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                ZEventCode code = pushCode(event == null ? null : event.optString("code"));
                if (code == null) {
                    continue;
                }
                if (code == ZEventCode.Z_REFRESH_DEVLIST) {
                    loadDevices(link);
                }
                Object content = event.opt("content");
                String text = content == null || content == JSONObject.NULL ? null : content.toString();
                run(() -> {
                    if (p.session == session) {
                        global(p.id, code, text);
                    }
                });
            }
        }
    }

    /** The server may push only the push events (alarms, share, friend, chat, list, mode, message). */
    private static ZEventCode pushCode(String name) {
        try {
            ZEventCode code = ZEventCode.valueOf(name);
            return code.ordinal() >= ZEventCode.Z_RECV_PUSH_ALARM.ordinal()
                    && code.ordinal() <= ZEventCode.Z_RECV_COMMON_MSG.ordinal() ? code : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void sessionEvent(Platform p, int session, ZEventCode code, String content) {
        run(() -> {
            if (p.session != session) {
                return;
            }
            p.connected = code == ZEventCode.Z_CONN_ACC_SRV_OK;
            if (!p.connected) {
                p.link = null;
                p.session++;
            }
            global(p.id, code, content);
        });
    }

    /**
     * Reads the devices the server holds for the account, on a network thread; the registry is
     * updated on the simulator's thread, before anything queued after this call.
     */
    private void loadDevices(ServerLink link) {
        JSONArray list;
        try {
            JSONObject answer = link.post("/userconn/devices", ServerLink.READ_TIMEOUT);
            if (!ServerLink.ok(answer)) {
                return;
            }
            list = answer.optJSONArray("data");
        } catch (IOException e) {
            Log.w(TAG, "device list: " + e.getMessage());
            return;
        }
        final JSONArray items = list == null ? new JSONArray() : list;
        run(() -> {
            List<String> seen = new ArrayList<String>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String id = item == null ? "" : item.optString("physical_id");
                if (!id.isEmpty()) {
                    device(id).update(item, link.platform);
                    seen.add(key(id));
                }
            }
            for (Map.Entry<String, SimDevice> entry : devices.entrySet()) {
                SimDevice device = entry.getValue();
                if (device.listed && device.platform == link.platform && !seen.contains(entry.getKey())) {
                    device.listed = false;
                }
            }
        });
    }

    /** Reports what a device did to the server of its platform, when that session is up. */
    private void report(SimDevice device, String event, String data) {
        Platform p = platforms[device.platform];
        ServerLink link = p.connected ? p.link : platforms[0].connected ? platforms[0].link : null;
        if (link == null) {
            return;
        }
        net.execute(() -> {
            try {
                link.post("/userconn/report", ServerLink.READ_TIMEOUT,
                        "physical_id", device.id, "event", event, "data", data);
            } catch (IOException e) {
                Log.w(TAG, "report " + event + ": " + e.getMessage());
            }
        });
    }

    private static String key(String id) {
        return id.toUpperCase(Locale.ROOT);
    }

    private SimDevice device(String id) {
        String key = key(id == null ? "" : id);
        SimDevice device = devices.get(key);
        if (device == null) {
            device = new SimDevice(id == null ? "" : id);
            devices.put(key, device);
        }
        return device;
    }

    /**
     * Runs next on the simulator's thread after the device list has been read again, when the
     * platform has a session; otherwise after the usual delay.
     */
    private void fresh(int platform, long delay, Runnable next) {
        Platform p = platforms[platform];
        ServerLink link = p.connected ? p.link : null;
        if (link == null) {
            later(delay, next);
            return;
        }
        long start = now();
        net.execute(() -> {
            loadDevices(link);
            later(Math.max(0, delay - (now() - start)), next);
        });
    }

    // ---- LAN search and Wi-Fi setup ----

    void scanLan() {
        run(() -> fresh(0, SCAN_TIME, () -> {
            JSONArray found = new JSONArray();
            long now = now();
            for (SimDevice device : devices.values()) {
                if (device.listed && device.lan && !device.wifiSetup && device.isOnline(now)) {
                    listen(device);
                    found.put(lanInfo(device));
                }
            }
            global(ZEventCode.Z_SCAN_LAN_DEVICES_OK, json("devices", found));
        }));
    }

    private JSONObject lanInfo(SimDevice device) {
        try {
            return device.lanInfo();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the device's LAN port, which takes a request and closes. */
    private void listen(SimDevice device) {
        if (device.lanPort != 0) {
            return;
        }
        try {
            ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
            device.lanPort = server.getLocalPort();
            Thread thread = new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        socket.setSoTimeout(2000);
                        InputStream in = socket.getInputStream();
                        byte[] request = new byte[12];
                        int read = 0;
                        for (int n; read < request.length && (n = in.read(request, read, request.length - read)) > 0; ) {
                            read += n;
                        }
                        OutputStream out = socket.getOutputStream();
                        out.write((json("device_id", device.id, "request_bytes", read) + "\n").getBytes("UTF-8"));
                        out.flush();
                    } catch (IOException e) {
                        Log.w(TAG, "LAN port of " + device.id + ": " + e.getMessage());
                    }
                }
            }, "ClientCore-lan-" + device.id);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Log.w(TAG, "cannot open a LAN port for " + device.id, e);
        }
    }

    void startEzLink(int timeout) {
        run(() -> {
            stopEzLinkTask();
            ezListening = true;
            ezStart = now();
            ezDeadline = ezStart + timeout;
            ezFound.clear();
            for (SimDevice device : devices.values()) {
                device.heardSince = 0;
            }
            fresh(0, 0, () -> {
                if (ezListening) {
                    ezTask = sim.scheduleWithFixedDelay(() -> guarded(this::ezTick), 0, 1000, TimeUnit.MILLISECONDS);
                }
            });
        });
    }

    void stopEzLink() {
        run(() -> {
            if (ezListening) {
                stopEzLinkTask();
                global(ZEventCode.Z_EZ_LINK_LISTEN_STOP, json("desc", "ez link listen stopped"));
            }
        });
    }

    private void stopEzLinkTask() {
        ezListening = false;
        if (ezTask != null) {
            ezTask.cancel(false);
            ezTask = null;
        }
    }

    /**
     * Devices waiting for Wi-Fi join once they have heard the SmartLink broadcast for a while;
     * devices already on the LAN that nobody has bound answer the listen itself.
     */
    private void ezTick() {
        long now = now();
        if (now >= ezDeadline) {
            stopEzLinkTask();
            global(ZEventCode.Z_EZ_LINK_LISTEN_FAILED, reason("Listen timeout"));
            return;
        }
        String ssid = SmartLinkAPI.getBroadcastSsid();
        int before = ezFound.size();
        for (SimDevice device : devices.values()) {
            if (!device.listed || ezFound.containsKey(key(device.id))) {
                continue;
            }
            if (device.wifiSetup) {
                if (ssid == null) {
                    device.heardSince = 0;
                } else if (device.heardSince == 0) {
                    device.heardSince = now;
                } else if (now - device.heardSince >= JOIN_TIME) {
                    device.wifiSetup = false;
                    device.lan = true;
                    device.online = true;
                    listen(device);
                    ezFound.put(key(device.id), lanInfo(device));
                    report(device, "wifi_joined", json("ssid", ssid,
                            "smartlink_task", smartLinkTask(ssid, SmartLinkAPI.getBroadcastPassphrase())));
                }
            } else if (!device.bound && device.lan && device.isOnline(now) && now - ezStart >= JOIN_TIME) {
                listen(device);
                ezFound.put(key(device.id), lanInfo(device));
            }
        }
        if (ezFound.size() > before) {
            global(ZEventCode.Z_EZ_LINK_LISTEN_OK, json("devices", new JSONArray(ezFound.values())));
        }
    }

    /** What a joined device tells the server it was set up with: MD5 of the name and passphrase. */
    private static String smartLinkTask(String ssid, String passphrase) {
        String text = passphrase == null || passphrase.isEmpty() ? ssid : ssid + passphrase;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- files ----

    void videoInfo(String path) {
        net.execute(() -> {
            try {
                RecordFile.Data data = RecordFile.read(path);
                Calendar begin = Calendar.getInstance();
                begin.setTimeInMillis(data.start);
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(data.end());
                JSONObject times = new JSONObject();
                times.put("begin_hour", begin.get(Calendar.HOUR_OF_DAY));
                times.put("begin_minute", begin.get(Calendar.MINUTE));
                times.put("begin_second", begin.get(Calendar.SECOND));
                times.put("end_hour", end.get(Calendar.HOUR_OF_DAY));
                times.put("end_minute", end.get(Calendar.MINUTE));
                times.put("end_second", end.get(Calendar.SECOND));
                String content = json("file_path", path, "data", times);
                run(() -> global(ZEventCode.Z_GET_VIDEO_INFO_OK, content));
            } catch (IOException | JSONException e) {
                String content = json("file_path", path, "reason", String.valueOf(e.getMessage()));
                run(() -> global(ZEventCode.Z_GET_VIDEO_INFO_FAILED, content));
            }
        });
    }

    void toMp4(String from, String to, ZEventCode ok, ZEventCode failed) {
        net.execute(() -> {
            try {
                RecordFile.toMp4(from, to);
                String content = json("file_path", to, "desc", "convert ok");
                run(() -> global(ok, content));
            } catch (IOException | RuntimeException e) {
                String content = json("file_path", to, "reason", String.valueOf(e.getMessage()));
                run(() -> global(failed, content));
            }
        });
    }

    static String mp4Name(String path) {
        String name = path == null ? "" : path;
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        return (dot > slash ? name.substring(0, dot) : name) + ".mp4";
    }

    // ---- handles ----

    int createHandle(int kind, int platform, String deviceId, int channel, int playType, String path,
                     ChannelObserver observer) {
        if (observer == null || (kind == SimHandle.DEVICE && (deviceId == null || deviceId.isEmpty()))) {
            return -1;
        }
        int id = handleIds.incrementAndGet();
        handles.put(id, new SimHandle(id, kind, platform, deviceId, channel, playType, path, observer));
        return id;
    }

    /** After this returns, the handle's observer gets nothing but the destroy notice. */
    void destroyHandle(int id) {
        SimHandle handle = handles.remove(id);
        if (handle == null) {
            return;
        }
        handle.destroyed = true;
        run(() -> {
            handle.generation++;
            stopMedia(handle, false);
            handle.observer.OnChannelEvent(ZEventCode.Z_DESTROY_HANDLE_OK.ordinal(), json("desc", "destroy handle ok"), id);
        });
    }

    /** A command given while the handle lives takes effect, even if the handle is destroyed before it runs. */
    private void onHandle(int id, HandleWork work) {
        SimHandle handle = handles.get(id);
        if (handle == null) {
            return;
        }
        run(() -> {
            try {
                work.run(handle);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    interface HandleWork {
        void run(SimHandle handle) throws JSONException;
    }

    interface JsonWork {
        void run() throws JSONException;
    }

    private static Runnable unchecked(JsonWork work) {
        return () -> {
            try {
                work.run();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    void setParams(int id, String params) {
        onHandle(id, handle -> {
            JSONObject json = parse(params);
            if (json != null) {
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    handle.params.put(key, json.get(key));
                }
            }
        });
    }

    private SimDevice deviceOf(SimHandle handle) {
        return handle.deviceId == null ? null : device(handle.deviceId);
    }

    /**
     * Why a device stream cannot start, or null. Without a session only a direct address reaches
     * the device; a device that a signed-in session lists (a public camera is listed to every
     * account) is reached through that session too.
     */
    private String refusal(SimHandle handle, boolean direct) {
        SimDevice device = deviceOf(handle);
        if (!direct && !platforms[handle.platform].connected
                && (device == null || !device.listed || !platforms[device.platform].connected)) {
            return "Not login access server";
        }
        if (device == null || !device.isOnline(now())) {
            return "Device is offline";
        }
        return null;
    }

    /**
     * Starts a stream: after the device list is read again and the start delay, the check decides;
     * a later start or stop on the handle cancels this one.
     */
    private void start(SimHandle handle, Check check) {
        int generation = ++handle.generation;
        stopMedia(handle, true);
        fresh(handle.platform, START_DELAY, () -> {
            if (handle.destroyed || handle.generation != generation) {
                return;
            }
            try {
                String refused = check.run();
                if (refused != null) {
                    channel(handle, ZEventCode.Z_START_PLAY_FAILED, reason(refused));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    interface Check {
        /** @return why the stream cannot start, or null once it has started */
        String run() throws JSONException;
    }

    private void begin(SimHandle handle, int mode, long content, int rate, long end, String ok) {
        long wall = now();
        handle.mode = mode;
        handle.origin = content;
        handle.contentBase = content;
        handle.wallBase = wall;
        handle.pausedAt = -1;
        handle.rate = rate;
        handle.contentEnd = end;
        handle.frames = 0;
        handle.nextFrameWall = wall + 100;
        handle.lastSecond = 0;
        handle.fileIndex = 0;
        channel(handle, ZEventCode.Z_START_PLAY_OK, ok);
        handle.ticker = sim.scheduleAtFixedRate(() -> guarded(() -> tick(handle)), 100, SimHandle.TICK,
                TimeUnit.MILLISECONDS);
    }

    private String started(int connType) {
        return json("desc", "start play ok", "conn_type", connType);
    }

    private void openFlashBack(SimHandle handle, String path, long start) {
        if (handle.params.optInt("flash_back", 0) != 1 || path == null || path.isEmpty()) {
            return;
        }
        SimDevice device = deviceOf(handle);
        try {
            handle.flashBack = new RecordFile.Writer(path, start, device == null ? 0 : device.seed, handle.channel,
                    handle.deviceId);
        } catch (IOException e) {
            Log.w(TAG, "cannot save the fast cloud stream to " + path, e);
        }
    }

    void startReal(int id, int streamType, String ip, int port, int connectType) {
        onHandle(id, handle -> start(handle, () -> {
            boolean direct = ip != null && !ip.isEmpty() && port != 0;
            String refused = refusal(handle, direct);
            if (refused != null) {
                return refused;
            }
            handle.setSize(streamType);
            begin(handle, SimHandle.LIVE, now(), 1, Long.MAX_VALUE, started(direct ? 1 : (connectType == 2 ? 2 : 0)));
            return null;
        }));
    }

    void startPlayBack(int id, String start, String ip, int port, int streamType) {
        onHandle(id, handle -> start(handle, () -> {
            boolean direct = ip != null && !ip.isEmpty() && port != 0;
            String refused = refusal(handle, direct);
            if (refused != null) {
                return refused;
            }
            long time = parseUtc(start);
            long at = time < 0 ? -1 : deviceOf(handle).recordedAt(time, now());
            if (at < 0) {
                return "No find record";
            }
            handle.setSize(streamType);
            begin(handle, SimHandle.SD, at, 1, Long.MAX_VALUE, started(direct ? 1 : 0));
            return null;
        }));
    }

    void startCloud(int id, String uri) {
        onHandle(id, handle -> start(handle, () -> {
            if (!platforms[handle.platform].connected) {
                return "Not login access server";
            }
            String[] parts = uri == null ? new String[]{""} : uri.split(";");
            long time = -1;
            for (String part : parts) {
                if (part.startsWith("start_time=")) {
                    time = parseUtc(part.substring("start_time=".length()));
                }
            }
            if (parts[0].isEmpty() || time < 0) {
                return "Connect cvr failed";
            }
            handle.setSize(handle.streamType);
            begin(handle, SimHandle.CLOUD, time, 1, Long.MAX_VALUE, started(2));
            return null;
        }));
    }

    void startAppCloud(int id, String startSeconds) {
        onHandle(id, handle -> start(handle, () -> {
            if (!platforms[handle.platform].connected) {
                return "Not login access server";
            }
            long time;
            try {
                time = Long.parseLong(startSeconds.trim()) * 1000;
            } catch (RuntimeException e) {
                return "Connect cvr failed";
            }
            handle.setSize(handle.streamType);
            begin(handle, SimHandle.CLOUD, time, 1, Long.MAX_VALUE, started(2));
            return null;
        }));
    }

    /**
     * A range of the cloud recording, played FAST_RATE times faster; with flash_back set it is
     * saved as it plays. The first form names the range in UTC text, the second in seconds and
     * names the file.
     */
    void startFastCloud(int id, String params, boolean secondForm) {
        onHandle(id, handle -> start(handle, () -> {
            if (!platforms[handle.platform].connected) {
                return "Not login access server";
            }
            JSONObject json = parse(params);
            if (json == null) {
                return "Connect cvr failed";
            }
            long begin;
            long end;
            String file;
            if (secondForm) {
                try {
                    begin = Long.parseLong(json.optString("start_time").trim()) * 1000;
                    end = Long.parseLong(json.optString("end_time").trim()) * 1000;
                } catch (RuntimeException e) {
                    return "Connect cvr failed";
                }
                file = json.optString("file_path");
            } else {
                if (json.optString("server_url").isEmpty()) {
                    return "Connect cvr failed";
                }
                begin = parseUtc(json.optString("start_time"));
                end = parseUtc(json.optString("end_time"));
                file = handle.path;
            }
            if (begin < 0 || end <= begin) {
                return "No find record";
            }
            handle.setSize(handle.streamType);
            openFlashBack(handle, file, begin);
            begin(handle, SimHandle.FAST, begin, SimHandle.FAST_RATE, end, started(2));
            return null;
        }));
    }

    /** Plays a record file, from the first frame at or after the given time of day when it has one. */
    void startFile(int id, String path, String timeOfDay) {
        onHandle(id, handle -> {
            int generation = ++handle.generation;
            stopMedia(handle, true);
            String file = path != null ? path : handle.path;
            net.execute(() -> {
                RecordFile.Data data = null;
                String failure = null;
                if (file == null || file.isEmpty()) {
                    failure = "Open file failed: no file";
                } else {
                    try {
                        data = RecordFile.read(file);
                    } catch (IOException e) {
                        failure = "Open file failed: " + e.getMessage();
                    }
                }
                final RecordFile.Data record = data;
                final String refused = failure;
                later(START_DELAY, () -> {
                    if (handle.destroyed || handle.generation != generation) {
                        return;
                    }
                    if (refused != null) {
                        channel(handle, ZEventCode.Z_START_PLAY_FAILED, reason(refused));
                        return;
                    }
                    handle.file = record;
                    int first = firstEntryAt(record, timeOfDay);
                    long offset = record.entries.isEmpty() ? 0 : record.entries.get(first).offset;
                    begin(handle, SimHandle.FILE, record.start + offset, 1, Long.MAX_VALUE, started(0));
                    handle.fileIndex = first;
                });
            });
        });
    }

    private static int firstEntryAt(RecordFile.Data data, String timeOfDay) {
        if (timeOfDay == null || data.entries.isEmpty()) {
            return 0;
        }
        String[] hms = timeOfDay.trim().split(":");
        if (hms.length != 3) {
            return 0;
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(data.start);
        try {
            at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
            at.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
            at.set(Calendar.SECOND, Integer.parseInt(hms[2]));
        } catch (NumberFormatException e) {
            return 0;
        }
        at.set(Calendar.MILLISECOND, 0);
        long target = at.getTimeInMillis();
        if (target <= data.start || target > data.end()) {
            return 0;
        }
        for (int i = 0; i < data.entries.size(); i++) {
            if (data.start + data.entries.get(i).offset >= target) {
                return i;
            }
        }
        return 0;
    }

    private static long parseUtc(String text) {
        if (text == null || text.trim().isEmpty()) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(text.trim()).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    // ---- the stream ----

    /** Every 20 ms while a stream plays: sound, and a frame and the time when they are due. */
    private void tick(SimHandle handle) {
        if (handle.destroyed || !handle.playing()) {
            return;
        }
        long wall = now();
        if (handle.pausedAt >= 0) {
            return;
        }
        if (handle.mode == SimHandle.FILE) {
            fileTick(handle, wall);
            return;
        }
        long content = handle.content(wall);
        if (content >= handle.contentEnd) {
            finish(handle);
            return;
        }
        SimDevice device = deviceOf(handle);
        if ((handle.mode == SimHandle.LIVE || handle.mode == SimHandle.SD) && device != null && !device.isOnline(wall)) {
            broken(handle, "Device is offline");
            return;
        }
        for (int i = 0; i < handle.rate; i++) {
            byte[] pcm = handle.audio(device);
            if (handle.soundOpen && handle.rate == 1) {
                handle.observer.OnAudioData(pcm, pcm.length);
            }
            if (!record(handle, false, content + i * SimHandle.TICK, pcm, 0, 0)) {
                return;
            }
        }
        if (wall >= handle.nextFrameWall) {
            handle.nextFrameWall += 1000 / SimHandle.FPS;
            if (handle.mode == SimHandle.SD) {
                long at = device.recordedAt(content, wall);
                if (at < 0) {
                    finish(handle);
                    return;
                }
                if (at > content) {
                    handle.contentBase = at;
                    handle.wallBase = wall;
                    content = at;
                }
            }
            int pan = 0;
            int tilt = 0;
            if (device != null && handle.mode == SimHandle.LIVE) {
                device.ptzAdvance(wall);
                pan = device.pan;
                tilt = device.tilt;
            }
            int seed = device == null ? 0 : device.seed;
            int stamp = stamp(handle, content);
            frame(handle, handle.width, handle.height, seed, handle.channel, content, stamp, pan, tilt);
            if (!record(handle, true, content, null, pan, tilt)) {
                return;
            }
            handle.frames++;
        }
        absoluteTime(handle, wall, content);
    }

    /**
     * The frame time as the players read it, in seconds: live in seconds since 1970, a cloud recording and a fast
     * range from where they started, a recording on the device as its time of day in the UTC its start was given in,
     * a file as its time of day where the phone is (as its video info reports it).
     */
    private static int stamp(SimHandle handle, long content) {
        long day = 24L * 3600 * 1000;
        switch (handle.mode) {
            case SimHandle.LIVE:
                return (int) (content / 1000);
            case SimHandle.CLOUD:
            case SimHandle.FAST:
                return (int) ((content - handle.origin) / 1000);
            case SimHandle.FILE:
                return (int) ((content + TimeZone.getDefault().getOffset(content)) % day / 1000);
            default:
                return (int) (content % day / 1000);
        }
    }

    private void absoluteTime(SimHandle handle, long wall, long content) {
        if (wall - handle.lastSecond >= 1000 && handle.playing() && !handle.destroyed) {
            handle.lastSecond = wall;
            handle.observer.OnAbsoluteTime((int) (content / 1000));
        }
    }

    private void frame(SimHandle handle, int width, int height, int seed, int channel, long content, int stamp,
                       int pan, int tilt) {
        byte[][] planes = TestPattern.i420(width, height, seed, channel, handle.frames, content, pan, tilt);
        byte[] raw = RecordFile.videoEntry((int) (content - handle.contentBase), (int) handle.frames, width, height, pan, tilt);
        if (handle.destroyed) {
            return;
        }
        handle.observer.OnRawData(raw, raw.length, 0);
        if (rgb) {
            handle.observer.OnRGBData(TestPattern.argb(planes, width, height), width, height, stamp);
        } else {
            handle.observer.OnVideoData(planes[0], planes[1], planes[2], width, height, stamp);
        }
    }

    private void fileTick(SimHandle handle, long wall) {
        RecordFile.Data data = handle.file;
        long content = handle.content(wall);
        while (handle.fileIndex < data.entries.size() && handle.playing() && !handle.destroyed) {
            RecordFile.Entry entry = data.entries.get(handle.fileIndex);
            long time = data.start + entry.offset;
            if (time > content) {
                break;
            }
            handle.fileIndex++;
            if (entry.kind == RecordFile.VIDEO) {
                handle.frames = entry.frame;
                frame(handle, entry.width, entry.height, data.seed, data.channel, time, stamp(handle, time), entry.pan,
                        entry.tilt);
            } else if (handle.soundOpen) {
                handle.observer.OnAudioData(entry.pcm, entry.pcm.length);
            }
        }
        if (handle.fileIndex >= data.entries.size()) {
            finish(handle);
            return;
        }
        absoluteTime(handle, wall, content);
    }

    /** Writes to the open recordings; a failed write ends the recording as broken. */
    private boolean record(SimHandle handle, boolean video, long time, byte[] pcm, int pan, int tilt) {
        try {
            handle.write(video, time, pcm, pan, tilt);
            return true;
        } catch (IOException e) {
            closeRecorder(handle, null);
            closeFlashBack(handle);
            channel(handle, ZEventCode.Z_RECORD_BROKEN, reason(String.valueOf(e.getMessage())));
            return handle.playing();
        }
    }

    private void finish(SimHandle handle) {
        stopMedia(handle, true);
        channel(handle, ZEventCode.Z_PLAY_FINISH, json("desc", "play finish"));
    }

    private void broken(SimHandle handle, String why) {
        stopMedia(handle, true);
        channel(handle, ZEventCode.Z_PLAY_BROKEN, reason(why));
    }

    /**
     * Ends what the handle plays. A recording still open is closed and reported when notify is set.
     */
    private void stopMedia(SimHandle handle, boolean notify) {
        if (handle.ticker != null) {
            handle.ticker.cancel(false);
            handle.ticker = null;
        }
        closeRecorder(handle, notify ? ZEventCode.Z_RECORD_OK : null);
        closeFlashBack(handle);
        handle.mode = SimHandle.NONE;
        handle.pausedAt = -1;
        handle.soundOpen = false;
        handle.talking = false;
        handle.file = null;
    }

    private void closeRecorder(SimHandle handle, ZEventCode notice) {
        RecordFile.Writer recorder = handle.recorder;
        if (recorder == null) {
            return;
        }
        handle.recorder = null;
        try {
            recorder.close();
            if (notice != null) {
                channel(handle, notice, json("desc", recorder.path));
            }
        } catch (IOException e) {
            if (notice != null) {
                channel(handle, ZEventCode.Z_RECORD_FAILED, json("desc", String.valueOf(e.getMessage())));
            }
        }
    }

    private void closeFlashBack(SimHandle handle) {
        if (handle.flashBack != null) {
            try {
                handle.flashBack.close();
            } catch (IOException e) {
                Log.w(TAG, "fast cloud file", e);
            }
            handle.flashBack = null;
        }
    }

    void stop(int id) {
        onHandle(id, handle -> {
            handle.generation++;
            stopMedia(handle, true);
            reply(handle, ZEventCode.Z_STOP_PLAY_OK, json("desc", "stop play ok"));
        });
    }

    void pause(int id) {
        onHandle(id, handle -> {
            if (handle.playing() && handle.pausedAt < 0) {
                handle.pausedAt = now();
            }
            reply(handle, ZEventCode.Z_PAUSE_PLAY_OK, json("desc", "pause play ok"));
        });
    }

    void resume(int id) {
        onHandle(id, handle -> {
            if (!handle.playing() || handle.pausedAt < 0) {
                reply(handle, ZEventCode.Z_RESUME_PLAY_FAILED, reason("Play is not paused"));
                return;
            }
            long wall = now();
            handle.contentBase = handle.content(wall);
            handle.wallBase = wall;
            handle.pausedAt = -1;
            handle.nextFrameWall = wall;
            reply(handle, ZEventCode.Z_RESUME_PLAY_OK, json("desc", "resume play ok"));
        });
    }

    void sound(int id, boolean open) {
        onHandle(id, handle -> {
            if (!open) {
                handle.soundOpen = false;
                reply(handle, ZEventCode.Z_CLOSE_SOUND_OK, json("desc", "close sound ok"));
            } else if (handle.playing()) {
                handle.soundOpen = true;
                reply(handle, ZEventCode.Z_OPEN_SOUND_OK, json("desc", "open sound ok"));
            } else {
                reply(handle, ZEventCode.Z_OPEN_SOUND_FAILED, reason("Play is not started"));
            }
        });
    }

    void startRecord(int id, String path) {
        onHandle(id, handle -> {
            if (!handle.playing()) {
                reply(handle, ZEventCode.Z_START_RECORD_FAILED, reason("Play is not started"));
                return;
            }
            if (handle.recorder != null) {
                reply(handle, ZEventCode.Z_START_RECORD_FAILED, reason("Record is already started"));
                return;
            }
            SimDevice device = deviceOf(handle);
            int seed = handle.file != null ? handle.file.seed : device == null ? 0 : device.seed;
            try {
                handle.recorder = new RecordFile.Writer(path, handle.content(now()), seed, handle.channel, handle.deviceId);
                reply(handle, ZEventCode.Z_START_RECORD_OK, json("desc", path));
            } catch (IOException e) {
                reply(handle, ZEventCode.Z_START_RECORD_FAILED, reason(String.valueOf(e.getMessage())));
            }
        });
    }

    void stopRecord(int id) {
        onHandle(id, handle -> {
            if (handle.recorder == null) {
                reply(handle, ZEventCode.Z_RECORD_FAILED, json("desc", "Record is not started"));
                return;
            }
            closeRecorder(handle, ZEventCode.Z_RECORD_OK);
        });
    }

    void changeStream(int id, int streamType) {
        onHandle(id, handle -> {
            if (!handle.playing() || handle.mode == SimHandle.FILE) {
                reply(handle, ZEventCode.Z_CHANGE_STREAM_FAILED, reason("Play is not started"));
                return;
            }
            handle.setSize(streamType);
            reply(handle, ZEventCode.Z_CHANGE_STREAM_OK, json("desc", "change stream ok", "stream_type", streamType));
        });
    }

    void talk(int id, boolean start) {
        onHandle(id, handle -> {
            SimDevice device = deviceOf(handle);
            if (!start) {
                if (handle.talking) {
                    handle.talking = false;
                    reply(handle, ZEventCode.Z_STOP_TALK_OK, json("desc", "stop talk ok"));
                } else {
                    reply(handle, ZEventCode.Z_STOP_TALK_FAILED, reason("Talk is not started"));
                }
            } else if (handle.mode != SimHandle.LIVE) {
                reply(handle, ZEventCode.Z_START_TALK_FAILED, reason("Play is not started"));
            } else if (device == null || !device.isOnline(now())) {
                reply(handle, ZEventCode.Z_START_TALK_FAILED, reason("Device is offline"));
            } else {
                handle.talking = true;
                handle.talkRefused = false;
                reply(handle, ZEventCode.Z_START_TALK_OK, json("desc", "start talk ok"));
            }
        });
    }

    void talkData(int id, byte[] data, int length) {
        if (data == null || length <= 0) {
            return;
        }
        byte[] copy = new byte[Math.min(length, data.length)];
        System.arraycopy(data, 0, copy, 0, copy.length);
        onHandle(id, handle -> {
            if (!handle.talking) {
                return;
            }
            SimDevice device = deviceOf(handle);
            if (device == null || !device.talkEnabled) {
                if (!handle.talkRefused) {
                    handle.talkRefused = true;
                    reply(handle, ZEventCode.Z_SEND_TALK_FAILED, reason("Talk is not enable"));
                }
                return;
            }
            handle.talkBytes += copy.length;
            for (int at = 0; at < copy.length; at += 320) {
                byte[] chunk = new byte[Math.min(320, copy.length - at)];
                System.arraycopy(copy, at, chunk, 0, chunk.length);
                if (!device.speaker.offer(chunk)) {
                    device.speaker.poll();
                    device.speaker.offer(chunk);
                }
            }
        });
    }

    void recordDates(int id, String from, String to) {
        onHandle(id, handle -> fresh(handle.platform, REPLY_DELAY, unchecked(() -> {
            SimDevice device = deviceOf(handle);
            long now = now();
            if (device == null || !device.isOnline(now)) {
                channel(handle, ZEventCode.Z_GET_RECORD_DATE_FAILED, reason("Device is offline"));
                return;
            }
            Calendar day = localDate(from);
            Calendar last = localDate(to);
            if (day == null || last == null) {
                channel(handle, ZEventCode.Z_GET_RECORD_DATE_FAILED, reason("Bad date"));
                return;
            }
            JSONArray dates = new JSONArray();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            for (int i = 0; i < 400 && !day.after(last); i++) {
                if (!device.slices(day, now).isEmpty()) {
                    dates.put(new JSONObject(json("date", format.format(day.getTime()))));
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            channel(handle, ZEventCode.Z_GET_RECORD_DATE_OK, json("record_date", dates));
        })));
    }

    void recordList(int id, String date) {
        onHandle(id, handle -> fresh(handle.platform, REPLY_DELAY, unchecked(() -> {
            SimDevice device = deviceOf(handle);
            long now = now();
            if (device == null || !device.isOnline(now)) {
                channel(handle, ZEventCode.Z_GET_RECORD_LIST_FAILED, reason("Device is offline"));
                return;
            }
            Calendar day = localDate(date);
            if (day == null) {
                channel(handle, ZEventCode.Z_GET_RECORD_LIST_FAILED, reason("Bad date"));
                return;
            }
            JSONArray list = new JSONArray();
            for (int[] slice : device.slices(day, now)) {
                JSONObject item = new JSONObject();
                item.put("start_time", slice[0]);
                item.put("end_time", slice[1]);
                item.put("file_type", slice[2]);
                item.put("level", slice[2]);
                item.put("physical_id", device.id);
                list.put(item);
            }
            channel(handle, ZEventCode.Z_GET_RECORD_LIST_OK, json("date", date, "play_list", list));
        })));
    }

    private static Calendar localDate(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        try {
            Calendar day = Calendar.getInstance();
            day.setTime(format.parse(text.trim()));
            return day;
        } catch (ParseException e) {
            return null;
        }
    }

    void ptz(int id, int type) {
        onHandle(id, handle -> {
            SimDevice device = deviceOf(handle);
            long now = now();
            if (device == null || !device.isOnline(now)) {
                reply(handle, ZEventCode.Z_PTZ_CONFIG_FAILED, reason("Device is offline"));
                return;
            }
            device.ptzAdvance(now);
            device.ptzDirection = type >= 1 && type <= 4 ? type : 0;
            device.ptzSince = now;
            reply(handle, ZEventCode.Z_PTZ_CONFIG_OK, json("desc", "ptz config ok", "pan", device.pan, "tilt", device.tilt));
        });
    }

    // ---- device commands ----

    void remoteOperation(int op, int id, String params) {
        onHandle(id, handle -> {
            SimDevice device = deviceOf(handle);
            JSONObject json = parse(params);
            long now = now();
            boolean online = device != null && device.isOnline(now);
            switch (op) {
                case 0:
                    if (!online) {
                        reply(handle, ZEventCode.Z_SD_QUERY_FAILED, reason("Device is offline"));
                    } else {
                        reply(handle, ZEventCode.Z_SD_QUERY_OK, device.sdQuery(now));
                    }
                    break;
                case 1: {
                    int type = json == null ? -1 : json.optInt("op_type", -1);
                    if (!online) {
                        reply(handle, ZEventCode.Z_SD_OPERATE_FAILED, json("desc", "Device is offline"));
                    } else if (type != 1) {
                        reply(handle, ZEventCode.Z_SD_OPERATE_FAILED, json("desc", "Unknown operation"));
                    } else if (device.sdCard != 0) {
                        reply(handle, ZEventCode.Z_SD_OPERATE_FAILED, json("desc", "No sd card"));
                    } else {
                        device.formattedAt = now;
                        device.formatDoneAt = now + SimDevice.FORMAT_TIME;
                        reply(handle, ZEventCode.Z_SD_OPERATE_OK, json("desc", "sd format ok", "op_type", type));
                    }
                    break;
                }
                case 2: {
                    int type = json == null ? -1 : json.optInt("op_type", -1);
                    if (!online) {
                        reply(handle, ZEventCode.Z_REMOTE_RESET_FAILED, reason("Device is offline"));
                        break;
                    }
                    if (type == 2) {
                        device.offlineUntil = now + SimDevice.REBOOT_TIME;
                    }
                    reply(handle, ZEventCode.Z_REMOTE_RESET_OK, json("desc", "remote reset ok", "op_type", type,
                            "channel", json == null ? 0 : json.optInt("channel")));
                    break;
                }
                case 3:
                case 4: {
                    String passive = json == null ? "" : json.optString("passive_id");
                    String name = json == null ? "" : json.optString("preset_name");
                    String done = !online ? null : op == 3 ? device.presetAdd(passive, name)
                            : device.presetRename(passive, name, json.optString("preset_new_name"));
                    ZEventCode code = op == 3
                            ? (done != null ? ZEventCode.Z_ADD_PRESET_POINT_OK : ZEventCode.Z_ADD_PRESET_POINT_FAILED)
                            : (done != null ? ZEventCode.Z_MODIFY_PRESET_POINT_OK : ZEventCode.Z_MODIFY_PRESET_POINT_FAILED);
                    if (done != null) {
                        report(device, op == 3 ? "preset_add" : "preset_rename", json("passive_id", passive,
                                "preset_name", name, "preset_new_name", done));
                    }
                    reply(handle, code, json("desc", done != null ? "preset ok" : online ? "preset failed" : "Device is offline"));
                    break;
                }
                case 5: {
                    int type = json == null ? -1 : json.optInt("op_type", -1);
                    String target = json == null ? "" : json.optString("physical_id");
                    if (!online || type < 1 || type > 5) {
                        reply(handle, ZEventCode.Z_OPRATE_BUZZER_FAILED, reason(online ? "Unknown operation" : "Device is offline"));
                        break;
                    }
                    if (type == 1 || type == 3) {
                        device.buzzing.add(target);
                    } else if (type == 2 || type == 5) {
                        device.buzzing.remove(target);
                    }
                    reply(handle, ZEventCode.Z_OPRATE_BUZZER_OK, json("desc", "operate buzzer ok", "op_type", type,
                            "physical_id", target, "buzzing", device.buzzing.contains(target) ? 1 : 0));
                    break;
                }
                case 6:
                    if (!online || json == null) {
                        reply(handle, ZEventCode.Z_SET_DETECTION_AREA_FAILED, reason(online ? "Bad area" : "Device is offline"));
                    } else {
                        device.areas.put(json.optInt("channel", 0), params);
                        reply(handle, ZEventCode.Z_SET_DETECTION_AREA_OK, json("desc", "set detection area ok"));
                    }
                    break;
                case 7:
                    if (!online) {
                        reply(handle, ZEventCode.Z_GET_DETECTION_AREA_FAILED, reason("Device is offline"));
                    } else {
                        reply(handle, ZEventCode.Z_GET_DETECTION_AREA_OK, device.area(json == null ? 0 : json.optInt("channel", 0)));
                    }
                    break;
                case 8:
                    watering(handle, device, online, json, now);
                    break;
                case 9: {
                    String target = json == null ? "" : json.optString("physical_id");
                    if (!online || json == null || !json.has("lock_switch")) {
                        reply(handle, ZEventCode.Z_OPRATE_DOORLOCKS_FAILED, reason(online ? "Bad lock state" : "Device is offline"));
                        break;
                    }
                    SimDevice lock = target.isEmpty() ? device : device(target);
                    lock.lockSwitch = json.optInt("lock_switch");
                    report(lock, "lock_switch", json("lock_switch", lock.lockSwitch));
                    reply(handle, ZEventCode.Z_OPRATE_DOORLOCKS_OK, json("desc", "operate door lock ok", "physical_id", lock.id,
                            "lock_switch", lock.lockSwitch));
                    break;
                }
                case 10:
                    if (!online) {
                        reply(handle, ZEventCode.Z_GET_CURTAIN_FAILED, reason("Device is offline"));
                    } else {
                        reply(handle, ZEventCode.Z_GET_CURTAIN_OK, device.curtain(now));
                    }
                    break;
                case 11: {
                    int type = json == null ? -1 : json.optInt("op_type", -1);
                    if (!online || type < 0 || type > 2) {
                        reply(handle, ZEventCode.Z_OPERATE_CURTAIN_FAILED, reason(online ? "Unknown operation" : "Device is offline"));
                    } else {
                        device.curtainOperate(type, json.optInt("is_curtain", 1), now);
                        reply(handle, ZEventCode.Z_OPERATE_CURTAIN_OK, json("desc", "operate curtain ok", "op_type", type));
                    }
                    break;
                }
                default:
                    Log.w(TAG, "remote operation " + op + " is not known to the device");
                    break;
            }
        });
    }

    private void watering(SimHandle handle, SimDevice hub, boolean online, JSONObject json, long now) throws JSONException {
        int type = json == null ? -1 : json.optInt("op_type", -1);
        String target = json == null ? "" : json.optString("physical_id");
        SimDevice valve = target.isEmpty() ? hub : device(target);
        int hole = json == null ? 0 : json.optInt("hole_id");
        int time = json == null ? 0 : json.optInt("time");
        if (!online || valve == null || type < 1 || type > 3 || (type == 1 && (hole < 0 || time <= 0))) {
            reply(handle, ZEventCode.Z_WATERING_OPERATE_FAILED, json("desc", "watering failed", "op_type", type));
            return;
        }
        if (type == 1) {
            valve.watering.put(hole, new long[]{now, time});
        } else if (type == 2) {
            valve.watering.remove(hole);
        }
        reply(handle, ZEventCode.Z_WATERING_OPERATE_OK, json("desc", "watering ok", "op_type", type,
                "result_tasks", valve.wateringTasks(now)));
    }

    /**
     * The devices' own protocol, {op_type, request_data}: thermostat readings and fan (1, 3), vent
     * calibration (2), and for a lock behind a hub its state (2, 8) and fingerprints (3, 4, 5, 7).
     */
    void common(int id, String params, boolean set) {
        onHandle(id, handle -> {
            JSONObject json = parse(params);
            int type = json == null ? -1 : json.optInt("op_type", -1);
            JSONObject request = json == null ? null : json.optJSONObject("request_data");
            if (request == null && json != null) {
                request = parse(json.optString("request_data", null));
            }
            if (request == null) {
                request = new JSONObject();
            }
            final JSONObject data = request;
            Runnable answer = unchecked(() -> commonAnswer(handle, type, data, set));
            if (!set && type == 1) {
                fresh(handle.platform, REPLY_DELAY, answer);
            } else {
                later(REPLY_DELAY, answer);
            }
        });
    }

    private void commonAnswer(SimHandle handle, int type, JSONObject request, boolean set) throws JSONException {
        SimDevice device = deviceOf(handle);
        long now = now();
        ZEventCode ok = set ? ZEventCode.Z_COMMON_SET_OK : ZEventCode.Z_COMMON_GET_OK;
        ZEventCode failed = set ? ZEventCode.Z_COMMON_SET_FAILED : ZEventCode.Z_COMMON_GET_FAILED;
        String okDesc = set ? "common set ok" : "common get ok";
        String failDesc = set ? "common set failed" : "common get failed";
        if (device == null || !device.isOnline(now)) {
            channel(handle, failed, json("desc", failDesc, "op_type", type, "reason", "Device is offline"));
            return;
        }
        String passiveId = request.optString("passive_id");
        SimDevice target = passiveId.isEmpty() ? device : device(passiveId);
        JSONObject answer = new JSONObject();
        answer.put("desc", okDesc);
        answer.put("op_type", type);
        answer.put("result_code", 0);
        answer.put("result_reason", "");
        if (!set && type == 1) {
            answer.put("result_data", new JSONArray().put(thermostat(target, now)));
        } else if (!set && type == 2) {
            answer.put("result_data", json("current_lock_status", lockState(target)));
        } else if (!set && type == 3) {
            int status = target.fingerprintStatus(now);
            JSONObject result = new JSONObject();
            result.put("cur_fingerprint_status", status);
            if (status == 1) {
                result.put("finger_id", target.enrolledFinger);
                report(target, "finger_add", json("finger_id", target.enrolledFinger));
                target.enrolledFinger = null;
            }
            answer.put("result_data", result.toString());
        } else if (set && type == 8 && request.has("lock_switch")) {
            target.lockSwitch = request.optInt("lock_switch");
            answer.put("lock_switch", target.lockSwitch);
            answer.put("result_data", json("current_lock_status", target.lockSwitch));
            report(target, "lock_switch", json("lock_switch", target.lockSwitch, "user_id", request.optString("user_id")));
        } else if (set && type == 4) {
            target.enrollStart = now;
            target.enrolledFinger = null;
        } else if (set && type == 5) {
            target.enrollStart = 0;
            target.enrolledFinger = null;
        } else if (set && type == 7) {
            JSONArray ids = request.optJSONArray("finger_id");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                target.fingers.remove(ids.optString(i));
            }
            report(target, "finger_del", json("finger_id", ids == null ? new JSONArray() : ids));
        } else if (set && type == 1) {
            if (request.has("fan_mode") || !passiveId.isEmpty()) {
                target.fanMode = request.optInt("fan_mode");
            } else {
                target.fanMode = 0;
            }
            target.fanUntil = target.fanMode == 65535 ? Long.MAX_VALUE : now + target.fanMode * 1000L;
        } else if (set && type == 3) {
            target.fanMode = 0;
            target.fanUntil = 0;
        } else if (!(set && type == 2)) {
            channel(handle, failed, json("desc", failDesc, "op_type", type, "reason", "Unknown operation"));
            return;
        }
        channel(handle, ok, answer.toString());
    }

    private static int lockState(SimDevice lock) {
        if (lock.lockSwitch == -1) {
            lock.lockSwitch = lock.record.optInt("lock_switch", 1);
        }
        return lock.lockSwitch;
    }

    /** A thermostat's readings as the server holds them, with its fan as the device runs it. */
    private static JSONObject thermostat(SimDevice device, long now) throws JSONException {
        JSONObject record = device.record;
        JSONObject status = new JSONObject();
        status.put("physical_id", device.id);
        status.put("device_type", device.type);
        status.put("current_temp", record.optDouble("current_temp", 0));
        status.put("current_hum", record.optInt("current_hum", 0));
        status.put("work_mode", record.optInt("work_mode", 0));
        status.put("current_work_mode", record.optInt("current_work_mode", record.optInt("work_mode", 0)));
        status.put("cool_temp", record.optDouble("cool_temp", 0));
        status.put("heat_temp", record.optDouble("heat_temp", 0));
        status.put("fan_mode", device.fanRemain(now) > 0 ? device.fanMode : 0);
        status.put("fan_remain_time", device.fanRemain(now));
        status.put("adjust_remain_time", 0);
        JSONArray passive = new JSONArray();
        JSONArray children = record.optJSONArray("passive_device");
        for (int i = 0; children != null && i < children.length(); i++) {
            Object child = children.opt(i);
            passive.put(child instanceof JSONObject ? ((JSONObject) child).optString("physical_id") : String.valueOf(child));
        }
        status.put("passive_device", passive);
        return status;
    }

    void doorLight(int id, int light, int white, int breathe, int r, int g, int b, String num, int color) {
        onHandle(id, handle -> {
            SimDevice device = deviceOf(handle);
            if (device == null || !device.isOnline(now())) {
                reply(handle, ZEventCode.Z_DOOR_LIGHT_CONTRL_FAILED, reason("Device is offline"));
                return;
            }
            int[] state = {light, white, breathe, r, g, b, color};
            System.arraycopy(state, 0, device.doorLight, 0, state.length);
            device.doorLightNum = num == null ? "" : num;
            reply(handle, ZEventCode.Z_DOOR_LIGHT_CONTRL_OK, json("desc", "door light control ok"));
        });
    }

    void preset(int id, String params, boolean add) {
        onHandle(id, handle -> {
            SimDevice device = deviceOf(handle);
            JSONObject json = parse(params);
            boolean online = device != null && device.isOnline(now());
            String passive = json == null ? "" : json.optString("bindDevice");
            String name = json == null ? "" : json.optString("name");
            String done = !online || json == null ? null : add ? device.presetAdd(passive, name)
                    : device.presetRename(passive, name, json.optString("new_name"));
            if (done != null) {
                report(device, add ? "preset_add" : "preset_rename", json("passive_id", passive, "preset_name", name,
                        "preset_new_name", done));
            }
            ZEventCode code = add
                    ? (done != null ? ZEventCode.Z_ADD_PRESET_POINT_OK : ZEventCode.Z_ADD_PRESET_POINT_FAILED)
                    : (done != null ? ZEventCode.Z_MODIFY_PRESET_POINT_OK : ZEventCode.Z_MODIFY_PRESET_POINT_FAILED);
            reply(handle, code, json("desc", done != null ? "preset ok" : online ? "preset failed" : "Device is offline"));
        });
    }

    void bluetoothPairing(int id) {
        onHandle(id, handle -> {
            SimDevice device = deviceOf(handle);
            long now = now();
            if (device == null || !device.isOnline(now)) {
                reply(handle, ZEventCode.Z_BLUETOOTH_PAIRING_FAILED, reason("Device is offline"));
                return;
            }
            device.pairingUntil = now + 120000;
            reply(handle, ZEventCode.Z_BLUETOOTH_PAIRING_OK, json("desc", "bluetooth pairing ok", "physical_id", device.id,
                    "timeout", 120));
        });
    }

    void playVoice(int id, String messageId) {
        onHandle(id, handle -> {
            SimDevice device = deviceOf(handle);
            if (device != null && device.isOnline(now())) {
                device.lastVoice = messageId;
            }
        });
    }

    /** 1 answers, 2 refuses, 3 hangs up. */
    void call(int id, int action) {
        onHandle(id, handle -> {
            SimDevice device = deviceOf(handle);
            ZEventCode ok = action == 1 ? ZEventCode.Z_ANSWER_CALL_OK
                    : action == 2 ? ZEventCode.Z_REFUSE_CALL_OK : ZEventCode.Z_HANGUP_OK;
            ZEventCode failed = action == 1 ? ZEventCode.Z_ANSWER_CALL_FAILED
                    : action == 2 ? ZEventCode.Z_REFUSE_CALL_FAILED : ZEventCode.Z_HANGUP_FAILED;
            if (device == null || !device.isOnline(now())) {
                reply(handle, failed, reason("Device is offline"));
            } else {
                device.callState = action == 1 ? 1 : 0;
                reply(handle, ok, json("desc", "ok"));
            }
        });
    }
}

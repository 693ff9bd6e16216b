/*
 * Replacement server: a stand-in for the vendor's HTTP servers (every host type on one port),
 * built on the JDK's HTTP server and org.json. The app reaches it through the host settings
 * (src/main/res/raw/default_host.json and the manifest's host meta-data); see
 * stubs/server/README.md for the command, the seed file and the outbox.
 *
 * Every vendor path is served with and without one leading prefix segment (key_url_pre, "v1").
 * Application errors are HTTP 200 with {"result":"<code>"}; an unknown tokenid answers 1002.
 */
package com.cydedex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StubServer {

    public static final int DEFAULT_PORT = 8600;
    public static final String DEFAULT_HOST = "127.0.0.1";

    /** a reply that is not the JSON envelope: files, pages, icons */
    public static final class Raw {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Raw text(int status, String text) {
            return new Raw(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Pattern ICON = Pattern.compile(".*/icons/([^/]+)\\.png");

    final Map<String, Routes.Route> routes = new HashMap<>();
    final Store store;
    final AccountRoutes accounts;
    final DeviceRoutes devices;
    final SocialRoutes social;
    final MediaRoutes media;
    final MiscRoutes misc;
    final AdminRoutes admin;
    final SessionRoutes session;
    public boolean quiet;
    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService saver;

    public StubServer(File dataDir, File stateFile) {
        store = new Store(dataDir, stateFile);
        accounts = new AccountRoutes(this);
        devices = new DeviceRoutes(this);
        social = new SocialRoutes(this);
        media = new MediaRoutes(this);
        misc = new MiscRoutes(this);
        admin = new AdminRoutes(this);
        session = new SessionRoutes(this);
        for (Routes r : new Routes[] {accounts, devices, social, media, misc, admin, session}) {
            r.register();
        }
    }

    /**
     * Starts a server on host:port (port 0 picks a free one). The seed is applied unless the
     * state file already holds a state.
     */
    public static StubServer start(String host, int port, File seed, File dataDir, File stateFile) throws IOException {
        boolean restored = stateFile != null && stateFile.isFile();
        StubServer s = new StubServer(dataDir, stateFile);
        if (seed != null && !restored) {
            s.applySeed(seed);
        }
        s.listen(host, port);
        return s;
    }

    /** the default address, a seed, and a fresh data folder under the system's temporary folder */
    public static StubServer start(File seed) throws IOException {
        File data = new File(System.getProperty("java.io.tmpdir"), "stubserver-" + System.nanoTime());
        return start(DEFAULT_HOST, DEFAULT_PORT, seed, data, null);
    }

    public void applySeed(File seed) throws IOException {
        synchronized (store) {
            try {
                admin.apply(Json.parse(new String(java.nio.file.Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)),
                        seed.getAbsoluteFile().getParentFile());
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    void listen(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 64);
        pool = Executors.newFixedThreadPool(16);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        saver = Executors.newSingleThreadScheduledExecutor();
        saver.scheduleWithFixedDelay(() -> {
            synchronized (store) {
                store.saveIfDirty();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public File getOutbox() {
        return store.outbox;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            saver.shutdownNow();
            synchronized (store) {
                store.saveIfDirty();
            }
        }
    }

    // ---- one exchange

    void handle(HttpExchange ex) throws IOException {
        Object reply;
        String label;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                reply = dispatch(r);
            }
            label = r.method + " " + r.rawPath;
        } catch (ApiError e) {
            reply = Json.obj("result", String.valueOf(e.code));
            label = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " (" + e.getMessage() + ")";
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply = Raw.text(500, trace.toString());
            label = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath();
            System.err.print(trace);
        }
        Raw raw = reply instanceof Raw ? (Raw) reply
                : new Raw(200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        if (!quiet) {
            String result = reply instanceof JSONObject ? ((JSONObject) reply).optString("result") : String.valueOf(raw.status);
            System.out.println("[stubserver] " + label + " -> " + result);
        }
        ex.getResponseHeaders().set("Content-Type", raw.type);
        for (Map.Entry<String, String> h : raw.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(raw.status, head ? -1 : raw.body.length == 0 ? -1 : raw.body.length);
        if (!head && raw.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(raw.body);
            }
        }
        ex.close();
    }

    Object dispatch(Req r) throws Exception {
        String p = r.path;
        if (!routes.containsKey(p) && !isPage(p)) {
            int slash = p.indexOf('/', 1);
            if (slash > 0 && (routes.containsKey(p.substring(slash)) || isPage(p.substring(slash)))) {
                p = p.substring(slash);
            }
        }
        r.path = p;
        Routes.Route route = routes.get(p);
        if (route != null) {
            return route.handle(r);
        }
        if (isPage(p)) {
            return Pages.page(this, r);
        }
        Matcher icon = ICON.matcher(p);
        if (icon.matches()) {
            return new Raw(200, "image/png", Images.render(96, 96, icon.group(1), "png"));
        }
        return Raw.text(404, "no such path: " + p);
    }

    static boolean isPage(String p) {
        return p.startsWith("/application/") || p.equals("/manage") || p.equals("/checkout")
                || p.startsWith("/shop") || p.startsWith("/app/support") || p.equals("/store/apps/details");
    }

    // ---- the command

    public static void main(String[] args) throws IOException {
        String host = DEFAULT_HOST;
        int port = DEFAULT_PORT;
        File seed = null;
        File data = new File(System.getProperty("java.io.tmpdir"), "stubserver");
        File state = null;
        boolean quiet = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--host")) {
                host = args[++i];
            } else if (a.equals("--seed")) {
                seed = new File(args[++i]);
            } else if (a.equals("--data")) {
                data = new File(args[++i]);
            } else if (a.equals("--state")) {
                state = new File(args[++i]);
            } else if (a.equals("--quiet")) {
                quiet = true;
            } else {
                System.err.println("usage: StubServer [--host 127.0.0.1] [--port 8600] [--seed seed.json]"
                        + " [--data dir] [--state state.json] [--quiet]");
                System.exit(2);
            }
        }
        final StubServer s = start(host, port, seed, data, state);
        s.quiet = quiet;
        System.out.println("[stubserver] listening on http://" + host + ":" + s.getPort()
                + " -- outbox " + s.getOutbox().getAbsolutePath()
                + (state == null ? " -- state in memory" : " -- state " + state.getAbsolutePath()));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }
}

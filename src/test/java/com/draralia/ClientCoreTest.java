package com.draralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The device SDK stand-in against a small access server that answers the /userconn paths the way
 * the replacement server does: a session, its device list and its pushes; then streams, records
 * and commands of a device from that list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientCoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> globals = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final AtomicInteger frames = new AtomicInteger();
    private volatile String lastFrame = "";

    private final ChannelObserver observer = new ChannelObserver() {
        @Override public void OnChannelEvent(int code, String content, int handle) {
            events.add(ZEventCode.values()[code] + " " + content);
        }
        @Override public void OnRawData(byte[] data, int length, int extra) { }
        @Override public void OnVideoData(byte[] y, byte[] u, byte[] v, int width, int height, int timeStamp) {
            if (y.length == width * height && u.length == width * height / 4 && v.length == u.length) {
                lastFrame = width + "x" + height + "@" + timeStamp;
                frames.incrementAndGet();
            }
        }
        @Override public void OnRGBData(int[] argb, int width, int height, int timeStamp) { }
        @Override public void OnAudioData(byte[] pcm, int length) { }
        @Override public void OnAbsoluteTime(int time) { }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/userconn/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String reply;
            if (path.endsWith("/connect")) {
                reply = body.contains("token_id=good") ? "{\"result\":\"ok\"}" : "{\"result\":\"1002\"}";
            } else if (path.endsWith("/devices")) {
                reply = "{\"result\":\"ok\",\"data\":["
                        + "{\"physical_id\":\"CAM1\",\"device_type\":0,\"device_online\":1,\"device_model\":\"C1\"},"
                        + "{\"physical_id\":\"CAM2\",\"device_type\":0,\"device_online\":0}]}";
            } else if (path.endsWith("/events")) {
                String push = null;
                try {
                    push = pushes.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                reply = "{\"result\":\"ok\",\"next\":1,\"events\":[" + (push == null ? "" : push) + "]}";
            } else {
                reply = "{\"result\":\"ok\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        ClientCore.Initialize(0, (code, content) -> globals.add(ZEventCode.values()[code] + " " + content), "install", "{}");
    }

    @After
    public void stopServer() {
        ClientCore.DisConnectServer(0);
        server.stop(0);
    }

    private void connect(String token) {
        ClientCore.ConnectServer(0, "{\"acc_srv_ip\":\"127.0.0.1\",\"acc_srv_port\":" + server.getAddress().getPort()
                + ",\"token_id\":\"" + token + "\",\"client_id\":\"u1\"}");
    }

    private static String next(BlockingQueue<String> queue, String code) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        for (String event; (event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.startsWith(code + " ")) {
                return event.substring(code.length() + 1);
            }
        }
        throw new AssertionError("no " + code);
    }

    @Test
    public void sessionFollowsTheServer() throws Exception {
        connect("stale");
        next(globals, "Z_CONN_ACC_TOKEN_INVALID");
        connect("good");
        next(globals, "Z_CONN_ACC_SRV_OK");
        pushes.add("{\"code\":\"Z_RECV_PUSH_ALARM\",\"content\":{\"dev_id\":\"CAM1\",\"alarm_type\":11}}");
        assertEquals(11, new JSONObject(next(globals, "Z_RECV_PUSH_ALARM")).getInt("alarm_type"));
    }

    @Test
    public void liveViewSendsFramesOfTheStreamSize() throws Exception {
        int refused = ClientCore.CreateDeviceHandle(0, "CAM1", 0, observer, 0, 0);
        ClientCore.StartRealPlay(refused, 25000, 2, "", 0, 5);
        assertEquals("Not login access server", new JSONObject(next(events, "Z_START_PLAY_FAILED")).getString("reason"));
        ClientCore.DestroyHandle(refused);

        connect("good");
        next(globals, "Z_CONN_ACC_SRV_OK");
        int offline = ClientCore.CreateDeviceHandle(0, "CAM2", 0, observer, 0, 0);
        ClientCore.StartRealPlay(offline, 25000, 2, "", 0, 5);
        assertEquals("Device is offline", new JSONObject(next(events, "Z_START_PLAY_FAILED")).getString("reason"));

        int handle = ClientCore.CreateDeviceHandle(0, "CAM1", 0, observer, 0, 0);
        ClientCore.StartRealPlay(handle, 25000, 2, "", 0, 5);
        next(events, "Z_START_PLAY_OK");
        long end = System.currentTimeMillis() + 5000;
        while (frames.get() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(frames.get() >= 5);
        String[] frame = lastFrame.split("@");
        assertEquals("1280x720", frame[0]);
        assertTrue(Math.abs(Long.parseLong(frame[1]) - System.currentTimeMillis() / 1000) <= 2);
        ClientCore.DestroyHandle(handle);
        next(events, "Z_DESTROY_HANDLE_OK");
    }

    @Test
    public void recordingPlaysBackFromItsFile() throws Exception {
        connect("good");
        next(globals, "Z_CONN_ACC_SRV_OK");
        int handle = ClientCore.CreateDeviceHandle(0, "CAM1", 0, observer, 0, 0);
        ClientCore.StartRealPlay(handle, 25000, 0, "", 0, 5);
        next(events, "Z_START_PLAY_OK");
        String record = new File(folder.getRoot(), "clip.h264").getPath();
        ClientCore.StartRecord(handle, record, 0);
        next(events, "Z_START_RECORD_OK");
        Thread.sleep(1200);
        ClientCore.StopRecord(handle);
        assertEquals(record, new JSONObject(next(events, "Z_RECORD_OK")).getString("desc"));
        ClientCore.DestroyHandle(handle);

        String mp4 = new File(folder.getRoot(), "clip.mp4").getPath();
        ClientCore.H264ToMP4(record, mp4);
        assertEquals(mp4, new JSONObject(next(globals, "Z_H264_TO_MP4_OK")).getString("file_path"));
        ClientCore.GetVideoInfo(mp4);
        JSONObject info = new JSONObject(next(globals, "Z_GET_VIDEO_INFO_OK"));
        assertEquals(mp4, info.getString("file_path"));
        assertTrue(info.getJSONObject("data").has("end_second"));

        int local = ClientCore.CreateLocalPlayHandle(0, mp4, observer, 0);
        frames.set(0);
        ClientCore.StartLocalPlay(local, "00:00:00");
        next(events, "Z_START_PLAY_OK");
        next(events, "Z_PLAY_FINISH");
        assertTrue(frames.get() >= 10);
        assertTrue(lastFrame.startsWith("640x360@"));
    }

    @Test
    public void commandsChangeTheDeviceAndAreAnsweredFromIt() throws Exception {
        connect("good");
        next(globals, "Z_CONN_ACC_SRV_OK");
        int handle = ClientCore.CreateDeviceHandle(0, "CAM1", 0, observer, 3, 0);
        ClientCore.RemoteOperation(6, handle, "{\"x\":0.25,\"y\":0.5,\"width\":0.5,\"height\":0.25,\"channel\":0}");
        next(events, "Z_SET_DETECTION_AREA_OK");
        ClientCore.RemoteOperation(7, handle, "{\"channel\":0}");
        assertEquals(0.25, new JSONObject(next(events, "Z_GET_DETECTION_AREA_OK")).getDouble("x"), 1e-6);
        ClientCore.RemoteOperation(3, handle, "{\"passive_id\":\"P1\",\"preset_name\":\"door\"}");
        next(events, "Z_ADD_PRESET_POINT_OK");
        ClientCore.RemoteOperation(3, handle, "{\"passive_id\":\"P1\",\"preset_name\":\"door\"}");
        next(events, "Z_ADD_PRESET_POINT_FAILED");
        ClientCore.RemoteOperation(0, handle, null);
        assertEquals(0, new JSONObject(next(events, "Z_SD_QUERY_OK")).getInt("sd_card"));
        ClientCore.RemoteOperation(1, handle, "{\"op_type\":1}");
        next(events, "Z_SD_OPERATE_OK");
        ClientCore.RemoteOperation(0, handle, null);
        assertEquals(3, new JSONObject(next(events, "Z_SD_QUERY_OK")).getInt("sd_card"));
    }

    @Test
    public void g711RoundTripStaysClose() {
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            int sample = (int) (12000 * Math.sin(i / 4.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        byte[] alaw = new byte[160];
        byte[] back = new byte[320];
        assertEquals(160, ClientCore.PCM2G711(pcm, alaw));
        assertEquals(160, ClientCore.G7112PCM(alaw, back));
        for (int i = 0; i < 160; i++) {
            int before = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            int after = (short) ((back[2 * i] & 0xFF) | (back[2 * i + 1] << 8));
            assertTrue(Math.abs(before - after) <= Math.max(16, Math.abs(before) / 16));
        }
    }
}

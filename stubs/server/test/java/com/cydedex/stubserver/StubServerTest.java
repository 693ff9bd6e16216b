/*
 * Replacement server (stand-in for the vendor's HTTP servers): a JVM-only check of the server
 * itself, through HTTP as the app sends it: register with the code from the outbox, log in, list
 * devices, and the error codes the app tells apart.
 */
package com.cydedex.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    private StubServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("stubserver-test").toFile();
        server = StubServer.start(StubServer.DEFAULT_HOST, 0, new File("stubs/server/seed.json"), data, null);
        server.quiet = true;
        base = "http://" + StubServer.DEFAULT_HOST + ":" + server.getPort() + "/v1";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(Req.readAll(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void registerLoginAndListDevices() throws Exception {
        JSONObject sent = post("/user/send_verification", "email", "new@example.com", "verify_type", "1");
        assertEquals("ok", sent.getString("result"));
        List<String> outbox = Files.readAllLines(server.getOutbox().toPath());
        String last = outbox.get(outbox.size() - 1);
        String code = last.replaceAll(".*code (\\d+) .*", "$1");
        String verifyId = sent.getString("verify_id");
        String password = Store.md5("secret");

        assertEquals("100000007", post("/user/register", "email", "new@example.com", "password", password,
                "verify_id", verifyId, "verify_code", "x").getString("result"));
        assertEquals("ok", post("/user/register", "email", "new@example.com", "password", password,
                "verify_id", verifyId, "verify_code", code).getString("result"));
        assertEquals("100000003", post("/user/usrlogin", "username", "new@example.com", "password", "bad").getString("result"));
        JSONObject login = post("/user/usrlogin", "username", "new@example.com", "password", password);
        assertEquals("ok", login.getString("result"));
        assertEquals(password, login.getJSONObject("data").getString("password"));

        JSONObject list = post("/device/devlist", "tokenid", login.getString("addition"), "start", "0", "count", "300");
        assertEquals(0, list.getInt("addition"));
        assertEquals("1002", post("/device/devlist", "tokenid", "nope").getString("result"));

        JSONObject demo = post("/user/usrlogin", "username", "demo@example.com", "password", Store.md5("demo1234"));
        JSONObject devices = post("/device/devlist", "tokenid", demo.getString("addition"), "start", "0", "count", "300");
        assertTrue(devices.getInt("addition") >= 3);
        assertEquals("CAM0001", devices.getJSONArray("data").getJSONObject(0).getString("physical_id"));
    }
}

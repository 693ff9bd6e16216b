package com.cydedex.cloud_memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The cloud memory page uploads a photo the user picks to the cloud disk and downloads it again. */
@RunWith(RobolectricTestRunner.class)
public class CloudMemoryTest {
    @Rule public ServerRule rule = new ServerRule();

    private ActivityController<MainActivity> main;
    private Activity host;
    private WebView page;

    @After
    public void closeMain() {
        main.pause().stop().destroy();
    }

    private String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page's task list shows the file's download in this state (3 finished, 8 failed). */
    private static boolean shows(CloudMemoryFragment.JsBridge js, String id, int state) {
        try {
            JSONArray tasks = new JSONObject(js.getList()).getJSONArray("download");
            for (int i = 0; i < tasks.length(); i++) {
                if (id.equals(tasks.getJSONObject(i).getString("id")) && tasks.getJSONObject(i).getInt("state") == state) {
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    /** The page asks to download the disk file, with the storage permissions granted. */
    private static void ask(CloudMemoryFragment.JsBridge js, JSONObject file, String size) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        js.download(file.getString("id"), new JSONObject().put("name", file.getString("name")).put("size", size).put("hash", file.getString("hash")).toString());
    }

    /** The page asks to download the disk file; returns once its task shows the state. */
    private void request(CloudMemoryFragment.JsBridge js, JSONObject file, String size, int state) throws Exception {
        ask(js, file, size);
        ServerRule.idleUntil(() -> shows(js, file.optString("id"), state));
    }

    /** The page downloads the disk file again; returns the bytes that reach the phone once its task shows finished. */
    private String download(CloudMemoryFragment.JsBridge js, JSONObject file, String size) throws Exception {
        request(js, file, size, 3);
        File got = new File(FileCacheHelper.getDirPath("/examplecam/cloudMemory/"), file.getString("name"));
        return new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8);
    }

    /** Opens the cloud memory page from the Me tab, as the user does, and returns its bridge. */
    private CloudMemoryFragment.JsBridge openPage() {
        ServerRule.loginDemo();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().selectTab(3);
        ServerRule.idleUntil(() -> main.get().findViewById(R.id.item_cloud_memory) != null);
        main.get().findViewById(R.id.item_cloud_memory).performClick();
        host = Robolectric.buildActivity(StandardActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        page = host.findViewById(R.id.web_client);
        return (CloudMemoryFragment.JsBridge) shadowOf(page).getJavascriptInterface("MVAPI");
    }

    /**
     * The album the page opened returns one picked file with these bytes; it lies outside the
     * cache folder, where downloads go on SDK 35, so that a download cannot find it there.
     */
    private void pick(String name, String bytes) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), bytes.getBytes(StandardCharsets.UTF_8));
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", new ArrayList<>(Collections.singletonList(file.getPath()))));
    }

    /** The page uploads a picked file at once; returns the disk's row of it. */
    private JSONObject upload(CloudMemoryFragment.JsBridge js, String name, String bytes) throws Exception {
        js.selectFile("album", 1, "*", 0, true, "", "onPicked");
        pick(name, bytes);
        ServerRule.idleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("pushList("));
        return rule.row("disk_files", "name", name);
    }

    @Test
    public void pickedPhotoIsUploadedToTheDiskAndDownloadedAgain() throws Exception {
        CloudMemoryFragment.JsBridge js = openPage();
        assertTrue(get(shadowOf(page).getLastLoadedUrl()).contains("Account: " + ServerRule.DEMO_EMAIL));

        js.selectFile("album", 1, "*.jpg", 0, true, "", "onPicked");
        pick("beach.jpg", "photo bytes");

        ServerRule.idleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("pushList("));
        JSONObject files = rule.table("disk_files");
        assertEquals(1, files.length());
        JSONObject file = files.getJSONObject(files.keys().next());
        assertEquals("beach.jpg", file.getString("name"));
        assertEquals(3, file.getInt("state"));
        assertEquals(11, file.getLong("trans"));
        assertEquals("pushList('" + file.getString("id") + "')", shadowOf(page).getLastEvaluatedJavascript());

        assertEquals("photo bytes", download(js, file, "11"));
    }

    @Test
    public void fileWithoutDotIsDownloaded() throws Exception {
        CloudMemoryFragment.JsBridge js = openPage();
        JSONObject file = upload(js, "notes", "my notes");

        assertEquals("my notes", download(js, file, "8"));
    }

    @Test
    public void filesPickedWithoutDirectUploadReachThePage() throws Exception {
        CloudMemoryFragment.JsBridge js = openPage();
        js.selectFile("album", 1, "*", 0, false, "", "onPicked");
        pick("notes", "my notes");
        ServerRule.idleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onPicked("));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\\\"name\\\":\\\"notes\\\""));
        assertEquals(0, rule.table("disk_files").length());
    }

    @Test
    public void aFailedDownloadLeavesTheNextOneFree() throws Exception {
        CloudMemoryFragment.JsBridge js = openPage();
        JSONObject file = upload(js, "memo", "my memo");
        // The disk has no file "gone": the server answers 404 and that task fails.
        request(js, new JSONObject().put("id", "gone").put("name", "gone").put("hash", ""), "1", 8);

        assertEquals("my memo", download(js, file, "7"));
    }

    @Test
    public void aDownloadRemovedWhileRunningEndsWithoutACrash() throws Exception {
        CloudMemoryFragment.JsBridge js = openPage();
        JSONObject file = upload(js, "draft", "my draft");
        ask(js, file, "8");
        js.remove(file.getString("id"));
        ServerRule.idleUntil(new File(FileCacheHelper.getDirPath("/examplecam/cloudMemory/"), "draft")::exists);

        // The slot is free again: the next download runs (and fails, as the disk has no file "lost").
        request(js, new JSONObject().put("id", "lost").put("name", "lost").put("hash", ""), "1", 8);
    }
}

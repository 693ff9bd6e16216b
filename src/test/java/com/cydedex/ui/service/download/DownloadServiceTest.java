/*
 * Checks that the download service, started with an intent naming a clip, fetches that clip's
 * video into the phone's cache and that the server's clips table counts one download. Each test
 * logs in the demo account and asks the server to cut a clip from CAM0001's recording. It waits
 * for result code 0, then starts the service through Robolectric and polls the server's tables
 * with ServerRule.idleUntil. The second test keeps one service controller and sends it a later
 * intent, so the same service instance must handle a start after its first fetch.
 */
package com.cydedex.ui.service.download;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cydedex.ServerRule;
import com.cydedex.api.MusicApi;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.FileCacheHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The clip download service, in a process of its own (no other service's threads). */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Reads row "1" of the server's clips table anew on each call, so polled conditions see the
     * download count change; row 1 is the first clip requested in each test.
     */
    private JSONObject clip() {
        return rule.table("clips").optJSONObject("1");
    }

    @Test
    public void aClipNamedInTheIntentIsFetchedToThePhone() {
        ServerRule.loginDemo();
        // Starts at -1, not 0, so the wait below holds until the callback reports code 0; any
        // other code keeps it waiting.
        AtomicInteger made = new AtomicInteger(-1);
        // ten seconds out of the seeded cloud recording of CAM0001
        MusicApi.requestClip("CAM0001", System.currentTimeMillis() / 1000 - 7000, "porch", 10, false, (code, json) -> made.set(code));
        ServerRule.idleUntil(() -> made.get() == 0);

        // Flags 0 and start id 1; the clip is chosen only by the "extra_clip_file_name" extra.
        Robolectric.buildService(DownloadService.class, new Intent().putExtra("extra_clip_file_name", "porch")).create().startCommand(0, 1);
        JSONObject clip = clip();
        // The expected file name is derived from the server row: the md5 of its video_url plus
        // ".mp4", under the cache directory "/funlux/video/".
        File video = new File(FileCacheHelper.getDirPath("/funlux/video/"), DigestCipher.md5(clip.optString("video_url")) + ".mp4");
        // the download is reported to the server beside the file's own fetch, so either may come first
        ServerRule.idleUntil(() -> video.isFile() && clip().optInt("downloads") > 0);
        // Exactly one download counted, so reporting twice for one start fails the test.
        assertEquals(1, clip().optInt("downloads"));
    }

    /** A clip named after the first one was fetched is fetched too. */
    @Test
    public void aSecondClipNamedLaterIsFetchedToo() {
        ServerRule.loginDemo();
        AtomicInteger made = new AtomicInteger(-1);
        MusicApi.requestClip("CAM0001", System.currentTimeMillis() / 1000 - 7000, "porch", 10, false, (code, json) -> made.set(code));
        ServerRule.idleUntil(() -> made.get() == 0);
        // Reset so the next wait cannot pass at once on the first request's 0.
        made.set(-1);
        MusicApi.requestClip("CAM0001", System.currentTimeMillis() / 1000 - 7000, "gate", 10, false, (code, json) -> made.set(code));
        ServerRule.idleUntil(() -> made.get() == 0);

        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent().putExtra("extra_clip_file_name", "porch")).create().startCommand(0, 1);
        ServerRule.idleUntil(() -> clip().optInt("downloads") > 0);
        // withIntent swaps the intent on the same controller; start id 2 marks a second start of
        // the same service object.
        service.withIntent(new Intent().putExtra("extra_clip_file_name", "gate")).startCommand(0, 2);
        // The "gate" clip, requested second, is row "2".
        ServerRule.idleUntil(() -> rule.table("clips").optJSONObject("2").optInt("downloads") > 0);
    }
}

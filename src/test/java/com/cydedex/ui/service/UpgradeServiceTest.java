/*
 * Drives the upgrade flow against the rule's server. offerNewVersion seeds a catalogue entry with
 * version code 99999 pointing at file url app/new.apk, servePackage maps that url to a temporary
 * file holding the apk bytes, MainActivity shows the prompt, a click starts UpgradeService, and
 * runStartedService runs the service as the system would. Download progress is read from
 * notification 16, and the install intent from that notification's content intent or from the
 * forced dialog's Install button. The forced test leaves the package unserved at first so the
 * download fails, then serves it so the retry succeeds.
 */
package com.cydedex.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.settings.UserSettingFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The server offers a newer app, the user accepts, UpgradeService downloads it and offers the install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {
    @Rule public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The FileProvider's reported size is compared with this array's length, which is 18 bytes for
     * this text.
     */
    private final byte[] apk = "PK-new-app-package".getBytes(StandardCharsets.UTF_8);

    /** The server's catalogue names a newer version (force 0 or 1) whose package is file url "app/new.apk". */
    private void offerNewVersion(int force) {
        // The url points at the rule's local server port, so the download goes to the test server.
        String url = "http://127.0.0.1:" + rule.server.getPort() + "/fileserver/get_file?url=app/new.apk";
        // The test relies on 99999 being above the app's own version code, so the entry counts as
        // newer; force is inserted as a bare JSON number.
        rule.admin("/admin/seed", "{\"app_version\":{\"version_code\":99999,\"version_name\":\"9.9.9\",\"url\":\"" + url
                + "\",\"desc\":\"Fixes\",\"force\":" + force + "}}");
    }

    private void servePackage() throws Exception {
        // A temporary file on disk; the server is told its path and serves it for the file url.
        File f = File.createTempFile("new", ".apk");
        Files.write(f.toPath(), apk);
        rule.admin("/admin/seed", "{\"files\":[{\"url\":\"app/new.apk\",\"path\":\"" + f + "\"}]}");
    }

    private static AlertDialog shownAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is an AlertDialog that is showing, so waiting on
        // shownAlert() != null waits for the prompt to appear.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Runs the service the app started, as the system would. */
    private void runStartedService() {
        // The service runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand back the intent it found; the wait ends at
        // the first service start the app requested.
        ServerRule.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(UpgradeService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(UpgradeService.class, started[0]).create().startCommand(0, 1);
    }

    private Notification upgradeNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(16);
    }

    private String upgradeText() {
        Notification n = upgradeNotification();
        // An empty string stands for no notification yet, so the waits can compare the text
        // without a null check.
        return n == null ? "" : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void newerAppIsOfferedDownloadedAndInstallable() throws Exception {
        offerNewVersion(0);
        servePackage();
        ServerRule.loginDemo();
        Robolectric.buildActivity(MainActivity.class).setup();
        ServerRule.idleUntil(() -> shownAlert() != null);
        AlertDialog prompt = shownAlert();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("9.9.9"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runStartedService();
        ServerRule.idleUntil(() -> upgradeText().equals("Download complete. Tap to install."));
        Intent install = shadowOf(upgradeNotification().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the package through the app's FileProvider
        try (Cursor c = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** A forced upgrade holds the home screen in its dialog: a failed download can be retried, then installed. */
    @Test
    public void forcedUpgradeRetriesAFailedDownloadThenInstalls() throws Exception {
        offerNewVersion(1);
        ServerRule.loginDemo();
        Robolectric.buildActivity(MainActivity.class).setup();
        Button button = null;
        // Picks the dialog whose positive button reads "Download", keeping the last match; if none
        // matches, button stays null and the click below throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Download".contentEquals(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText())) {
                button = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
            }
        }
        // Copied into an effectively final local so the wait lambdas below can read it.
        Button download = button;
        download.performClick();
        // No package is served yet, so this first download is expected to fail.
        runStartedService();
        // The same button must turn into "Try Again" and be enabled again before the failure text
        // is checked.
        ServerRule.idleUntil(() -> "Try Again".contentEquals(download.getText()) && download.isEnabled());
        assertEquals("Download failed.", upgradeText());
        // Serving the package only now lets the retry succeed.
        servePackage();
        download.performClick();
        runStartedService();
        ServerRule.idleUntil(() -> "Install".contentEquals(download.getText()));
        download.performClick();
        // In the forced flow the Install button itself starts the installer activity.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Default true, so this passes only if key_force_upgrade was written as false by the time
        // the installer starts.
        assertFalse(UserPrefs.getBoolean("key_force_upgrade", true));
    }

    /** The settings' update row, with no newer version on the server, says the app is current. */
    @Test
    public void settingsCheckTellsTheAppIsCurrent() {
        ServerRule.loginDemo();
        // StandardActivity is given the fragment class to host through extra_fragment.
        Intent intent = new Intent(app, StandardActivity.class).putExtra("extra_fragment", UserSettingFragment.class);
        StandardActivity settings = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        // The update row can appear only after the activity is set up, so the test waits for it
        // before clicking.
        ServerRule.idleUntil(() -> settings.findViewById(R.id.item_update) != null);
        settings.findViewById(R.id.item_update).performClick();
        ServerRule.idleUntil(() -> shownAlert() != null);
        assertEquals("You are using the latest version.",
                ((TextView) shownAlert().findViewById(android.R.id.message)).getText().toString());
    }
}

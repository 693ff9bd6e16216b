/*
 * Checks the gallery screen: saved snapshots appear in its grid, a tapped one opens in
 * MediaBrowseActivity at its index, and one deleted in edit mode leaves the grid and the stored
 * rows. MediaRig.home sets up the device, then snapshot() saves two pictures for CAM0001 through
 * MediaItemDao, waiting for each save before going on so the grid later finds both. The gallery
 * runs as a fragment in StandardActivity; a menu click opens GalleryEditActivity, where deletion
 * is confirmed in the latest AlertDialog. The rows left are read back at the end through loadAll.
 */
package com.cydedex.ui.settings.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.MediaItem;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.MediaRig;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule public ServerRule rule = new ServerRule();

    /** Keeps a snapshot as the live view does (picture file and gallery row). */
    private static void snapshot(String name) {
        // The picture path is the camera's snapshot directory for channel 0 plus the given name,
        // so "a" and "b" make two distinct items.
        MediaItem item = new MediaItem(FileCacheHelper.getSnapshotPath("CAM0001", 0) + name, 0, "Front yard", "CAM0001", 0, 1, "1.0.0");
        // A one-element array lets the lambda set the flag; the wait ends on any result code.
        boolean[] saved = new boolean[1];
        MediaItemDao.getInstance().saveItemWithPicture(item, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888),
                (code, result) -> saved[0] = true);
        ServerRule.idleUntil(() -> saved[0]);
    }

    @Test
    public void gallerySnapshotsOpenInTheBrowserAndAreDeleted() {
        MediaRig.home();
        snapshot("a");
        snapshot("b");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class);
        intent.putExtra("extra_fragment", GalleryFragment.class);
        StandardActivity gallery = Robolectric.buildActivity(StandardActivity.class, intent).setup().get();
        GridView grid = gallery.findViewById(R.id.lv_gallery_list);
        // The grid fills asynchronously, so its count is polled rather than read at once.
        ServerRule.idleUntil(() -> grid.getAdapter().getCount() == 2);

        // A fresh view is built for position 1 to pass to the click; position and id are both 1.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent browse = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MediaBrowseActivity.class.getName(), browse.getComponent().getClassName());
        // The browser gets the tapped position in "select_index".
        assertEquals(1, browse.getIntExtra("select_index", -1));
        MediaBrowseActivity browser = Robolectric.buildActivity(MediaBrowseActivity.class, browse).setup().get();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.picture_control_bar).getVisibility());

        // This menu click is expected to open GalleryEditActivity, which MediaRig.startNext then
        // builds.
        shadowOf(gallery).clickMenuItem(2);
        GalleryEditActivity edit = MediaRig.startNext(gallery, GalleryEditActivity.class);
        GridView editGrid = edit.findViewById(R.id.lv_gallery_edit_list);
        ServerRule.idleUntil(() -> editGrid.getAdapter().getCount() == 2);
        editGrid.performItemClick(editGrid.getAdapter().getView(0, null, editGrid), 0, 0);
        edit.findViewById(R.id.events_del_viewgroup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The edit grid drops to one item only after the confirmed delete runs.
        ServerRule.idleUntil(() -> editGrid.getAdapter().getCount() == 1);

        // An array of List holds the result the lambda sets; a generic array needs this raw
        // creation.
        List<MediaItem>[] left = new List[1];
        MediaItemDao.getInstance().loadAll(items -> left[0] = items);
        ServerRule.idleUntil(() -> left[0] != null);
        // The row is gone from storage, not only from the grid.
        assertEquals(1, left[0].size());
    }
}

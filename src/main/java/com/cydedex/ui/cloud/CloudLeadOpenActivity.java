/*
 * Hosts a camera playback screen that opens on a cloud sign-up prompt and can swap in local
 * playback, the sign-up prompt again, or a renewal prompt. initViewsAndEvents reads the device
 * from the "device_item" extra, starts an asynchronous cloud device query, and then shows the
 * sign-up fragment. If the query later reports status 2 or 7 for the first returned entry, the
 * renewal fragment replaces it. playMode is shared by the menu callbacks: onOptionsItemSelected
 * changes it and invalidates the menu, and onPrepareOptionsMenu reads it so that only the toggle
 * for the other mode is shown.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.cydedex.R;
import com.cydedex.api.CloudRequest;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.LocalPlaybackFragment;

import java.util.List;

public class CloudLeadOpenActivity extends CameraPlayActivity {

    private DeviceItem deviceItem;
    /**
     * The fragment last handed to showFragment; each setPlayType call that builds a new fragment
     * replaces it.
     */
    private Fragment currentFragment;
    // 1: local playback, 2: cloud
    protected int playMode = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_not_available);
        setTitle(R.string.txt_play_cloud);
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        // The query is only started here and does not block. The sign-up fragment below is shown
        // at once, and a later callback may replace it through setPlayType(3).
        checkCloudStatus2(deviceItem);

        currentFragment = CloudLeadOpenFragment.newInstance(deviceItem);
        showFragment(currentFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_play_local:
                // The guard stops the same fragment from being rebuilt when the current mode is
                // picked again. The menu is invalidated so onPrepareOptionsMenu swaps which toggle
                // is visible.
                if (playMode != 1) {
                    setPlayType(1);
                    playMode = 1;
                    invalidateOptionsMenu();
                }
                break;
            case R.id.menu_item_play_cloud:
                if (playMode != 2) {
                    setPlayType(2);
                    playMode = 2;
                    invalidateOptionsMenu();
                }
                break;
            default:
                if (playMode == 1) {
                    setTitle(R.string.txt_play_sdcard);
                } else {
                    setTitle(R.string.txt_play_sdcard);
                }
                // Items other than the two toggles refresh the menu and are then handled by the
                // superclass, whose return value becomes the result.
                invalidateOptionsMenu();
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem localItem = menu.findItem(R.id.menu_item_play_local);
        MenuItem cloudItem = menu.findItem(R.id.menu_item_play_cloud);
        MenuItem setItem = menu.findItem(R.id.item_menu_setting);
        // Each mode hides its own toggle. For example, with playMode 2 only the local item shows,
        // and choosing it sets playMode to 1, which shows only the cloud item. Devices that fail
        // canPlayCloud get neither toggle.
        if (canPlayCloud(deviceItem)) {
            if (playMode == 1) {
                localItem.setVisible(false);
                cloudItem.setVisible(true);
            } else if (playMode == 2) {
                localItem.setVisible(true);
                cloudItem.setVisible(false);
            }
        } else {
            localItem.setVisible(false);
            cloudItem.setVisible(false);
        }
        setItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For a non-group device the field deviceItem is checked and replaces the argument: types 3
     * and 8 give false. For every device, types 1 and 2 give true, other types depend on
     * isExtendValid(17, false), and a null item gives false.
     */
    private boolean canPlayCloud(DeviceItem item) {
        if (!deviceItem.isGroup()) {
            if (deviceItem.type() == 3 || deviceItem.type() == 8)
                return false;
            item = deviceItem;
        }

        if (item != null) {
            switch (item.type()) {
                case 1:
                case 2:
                    return true;

                default:
                    return item.isExtendValid(17, false);
            }
        }
        return false;
    }

    @Override
    public void setPlayType(int type) {
        switch (type) {
            case 1:
                currentFragment = LocalPlaybackFragment.newInstance(deviceItem);
                // play_type 1 is written into the arguments that newInstance created, before
                // showFragment adds the fragment.
                currentFragment.getArguments().putInt("play_type", 1);
                break;
            case 2:
                currentFragment = CloudLeadOpenFragment.newInstance(deviceItem);
                break;
            case 3:
                currentFragment = CloudReopenFragment.newInstance(deviceItem);
                break;
        }
        // A type other than 1, 2 or 3 leaves currentFragment as it was, and that fragment is shown
        // again.
        showFragment(currentFragment);

    }

    private boolean checkCloudStatus2(DeviceItem deviceItem) {
        // The result code and desc are ignored. Only the first entry of a non-empty list is
        // checked, and any other status keeps the sign-up fragment.
        return CloudRequest.queryCloudDevices(deviceItem.physical_id, new CloudRequest.CloudDeviceCallback() {
            @Override
            public void onResult(int result, List<CloudDeviceItem> cloudItem, final String desc) {

                if (cloudItem != null && cloudItem.size() > 0) {
                    CloudDeviceItem item = cloudItem.get(0);
                    if (item.status == 2 || item.status == 7) {
                        // Posted with runOnUiThread so the fragment swap runs on the main thread,
                        // whatever thread delivers the callback.
                        CloudLeadOpenActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPlayType(3);
                            }
                        });
                    }
                }
            }
        });
    }
}

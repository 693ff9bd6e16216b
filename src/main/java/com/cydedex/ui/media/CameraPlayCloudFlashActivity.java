/*
 * Runs flashback playback for a device, choosing between two player fragments from a stored
 * preference. During view setup it picks a layout from the device type and finds the selected
 * channel's sub-device for group devices. If the device is not on the new platform and the
 * old-platform server is not connected, it shows a loading dialog, registers a connection observer
 * and starts auto-login, and the player appears only after the observer or the ready handler
 * reacts. Otherwise it shows the player at once. A device-manager listener and an event-bus
 * message both patch the held device objects, and each showPlayer call may delete the oldest
 * cached flashback file.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.draralia.GlobalObserver;
import com.draralia.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformUserManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.media.playback.PlaybackHost;
import com.cydedex.ui.media.playback.PlayerFragment;

import java.io.File;

public class CameraPlayCloudFlashActivity extends PlaybackHost {

    private Dialog loadingDialog;
    private PlayerFragment playFragment;
    private DeviceItem currentDevice;
    /**
     * Index into a group device's sub-device list, taken from the "device_channel" extra; it
     * defaults to 0 and is passed to the player as "dev_channel".
     */
    protected int selectedChannel = 0;
    /**
     * Acts only for a group device whose current sub-device is known; when the changed physical id
     * matches it case-insensitively, both the group's entry at selectedChannel and currentDevice
     * are replaced with the new object.
     */
    private DeviceManager.DeviceChangeListener deviceListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(String _szPhyID, int _nChangeType, DeviceItem _device) {
            if (!deviceItem.isGroup() || TextUtils.isEmpty(_szPhyID) || currentDevice == null) return;
            if (_szPhyID.equalsIgnoreCase(currentDevice.physical_id)) {
                deviceItem.setDevice(selectedChannel, _device);
                currentDevice = _device;
                return;
            }
        }
    };

    private DeviceManager deviceManager;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Type 6 without wide screen, or types 3 and 8 without doorbell wide screen, get the
        // alternate container layout and gradient toolbar; every other device uses the standard
        // container.
        if (((deviceItem.type() == 6 && !deviceItem.isWideScreen()) ||
                ((deviceItem.type() == 3 || deviceItem.type() == 8) && !deviceItem.isDoorbellWideScreen())))
        {
            setContentView(R.layout.activity_container_dbell_10);
            mToolbar.setBackgroundResource(R.drawable.gradient);
        }
        else {
            setContentView(R.layout.activity_container);
        }

        deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.addListener(deviceListener);
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("device_channel")) {
                selectedChannel  = getIntent().getIntExtra("device_channel", 0);
            }
        }
        // The size check leaves currentDevice null when the channel is out of range (for example
        // channel 2 with a two-entry list), and the device listener then ignores all changes.
        if (deviceItem.isGroup() && deviceItem.devices != null && deviceItem.devices.size() > selectedChannel) {
            // 当前选中的子设备
            currentDevice = deviceItem.devices.get(selectedChannel);
        }

        updateTitle();
        // Controls are visible only in portrait; onConfigurationChanged keeps this in step after
        // rotation.
        setControlsVisible(ResourceHelper.isPortrait());
        // An old-platform device needs a live server connection before playback, so the player
        // waits for login; a new-platform device or an already connected server goes straight to
        // showPlayer.
        if (deviceItem != null &&
                (!deviceItem.isNewPlatformDevice()
                        && (OldPlatformServerEngine.getInstance() == null || !OldPlatformServerEngine.getInstance().isConnected())
            ))
        {
            loadingDialog = DialogUtils.showLoadingDialogCancelable(this, false);
            loadingDialog.setCancelable(false);

            // The observer is registered before login starts so the connection result event can
            // reach it; onDestroy removes it.
            serverObserver = new ConnectionObserver();
            if (OldPlatformServerEngine.getInstance() != null) {
                OldPlatformServerEngine.getInstance().addObserver(serverObserver);
            }

            // A false return from autoLogin finishes the activity at once. On a success code the
            // ready handler checks the engine after one second. On a failure code only the dialog
            // is dismissed, and the observer's events decide the rest.
            if (!OldPlatformUserManager.autoLogin(new OldPlatformUserManager.LoginResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        readyHandler.sendEmptyMessageDelayed(1, 1000L);
                    }
                    else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                }
            }))
            {
                finish();
            }
        }
        else {
            showPlayer();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setControlsVisible(true);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setControlsVisible(false);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape the default back handling runs; in portrait the activity finishes directly.
        if (!ResourceHelper.isPortrait()) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    public void showPlayer() {
        Logger.debug(" -- mCurrentSelectedIndex = " + selectedChannel);
        playFragment = (PlayerFragment) getCurrentFragment();

        // A stored value of exactly 1 selects FlashBackFragment; any other value, including the
        // default 0, selects PlayFlashbackFragment.
        final boolean isUseNewCloudPlay = (GlobalPrefs.getInt("key_use_private_cloud_play", 0) == 1);
        Logger.debug(" -- isUseNewCloudPlay = " + isUseNewCloudPlay);

        if (isUseNewCloudPlay) {
            playFragment = FlashBackFragment.newInstance(deviceItem);
        } else {
            playFragment = PlayFlashbackFragment.newInstance(deviceItem);
        }
        // Start and end times are copied into the fragment arguments only when the intent carries
        // them, so absent extras leave those keys unset rather than set to 0.
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("start_time")) {
                playFragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0));
            }
            if (intent.hasExtra("end_time")) {
                playFragment.getArguments().putLong("end_time", getIntent().getLongExtra("end_time", 0));
            }
        }
        playFragment.getArguments().putInt("dev_channel", selectedChannel);
        switchFragment(playFragment);
        updateTitle();

        // Trimming runs after every player switch, so each playback start removes at most one old
        // cached file.
        trimFlashbackCache();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            // The toolbar home button goes through onBackPressed, so it follows the same
            // portrait/landscape rule.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    /**
     * Message 1 polls once a second until the old-platform engine instance exists, then dismisses
     * the dialog and shows the player, unless the fragment manager has already been destroyed.
     */
    private Handler readyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (OldPlatformServerEngine.getInstance() == null) {
                        readyHandler.sendEmptyMessageDelayed(1, 1000L);
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (!getSupportFragmentManager().isDestroyed()) {
                            showPlayer();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations are undone here so later device changes and server events no longer
        // reach this finished activity.
        if (deviceManager != null) {
            deviceManager.removeListener(deviceListener);
        }
        if (serverObserver != null && OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().removeObserver(serverObserver);
        }
    }

    private void updateTitle() {
        setTitle(R.string.txt_flash_back);
    }

    private CameraPlayCloudFlashActivity.ConnectionObserver serverObserver;

    /**
     * A connection success dismisses the dialog and shows the player. A failure dismisses it,
     * shows a toast and finishes. A broken connection shows the toast and finishes.
     */
    protected class ConnectionObserver implements GlobalObserver.OnServerObserver {

        @Override
        public void onEvent(ZEventCode _zEventCode, String _szMsg) {
            if (_zEventCode == ZEventCode.Z_CONN_ACC_SRV_OK) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                showPlayer();
            } else if (_zEventCode == ZEventCode.Z_CONN_ACC_SRV_FAILED) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ResourceHelper.showShortToastRes(R.string.txt_connect_failed);
                finish();
            } else if (_zEventCode == ZEventCode.Z_CONN_ACC_SRV_BROKEN) {
                ResourceHelper.showShortToastRes(R.string.txt_connect_failed);
                finish();
            }
        }
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        // Event 8 carries an updated DeviceItem, matched by physical id in this order: the whole
        // device is replaced; else a group's matching sub-device is replaced in place; else, for a
        // passive sub-device of a type-30 device, only its name is copied into real_name. Title
        // and menu are refreshed after every event 8 that carries a device.
        if (event.what == 8) {
            if (event.obj == null) return;
            DeviceItem info = (DeviceItem) event.obj;
            if (deviceItem.physical_id.equals(info.physical_id)) {
                deviceItem = (DeviceItem) event.obj;
            } else if (deviceItem.isGroup() && deviceItem.devices != null) {
                for (int i = 0; i < deviceItem.devices.size(); i++) {
                    if (deviceItem.devices.get(i).physical_id.equals(info.physical_id)) {
                        deviceItem.devices.set(i, info);
                        break;
                    }
                }
            } else if (!TextUtil.isListEmpty(deviceItem.passive_device)) {
                for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                    if (deviceItem.passive_device.get(i).physical_id.equals(info.physical_id)) {
                        if (deviceItem.type() == 30) {
                            deviceItem.real_name = info.device_name;
                        }
                        break;
                    }
                }
            }
            updateTitle();
            supportInvalidateOptionsMenu();
        }
    }


    // Deletes the oldest cached flashback file once at least three have piled up.
    private void trimFlashbackCache() {

        Log.d("devtrace", "flashback");
        final String FLASH_BACK_TEMP_FILEPATH = "/acmecam/flashback/";
        // FileCacheHelper resolves the relative flashback folder into a full directory path.
        final String dirPath = FileCacheHelper.getDirPath(FLASH_BACK_TEMP_FILEPATH);
        File parentFile = new File(dirPath);
        if (parentFile.exists()) {
            File[] files = parentFile.listFiles();
            // listFiles returns null when the directory can't be read. Fewer than three entries
            // leaves the cache untouched, and directories count toward the three even though only
            // regular files can be deleted.
            if (null != files && files.length >= 3) {
                long beforeOldTime = 0;
                long tempTime = 0;
                String filePath = "";
                for (int j = 0; j < files.length; j++) {
                    if (files[j].isFile()) {
                        tempTime = files[j].lastModified();
                        // A beforeOldTime of 0 means no candidate yet; for files modified at 500,
                        // 300 and 400 the loop keeps the one at 300.
                        if (0 == beforeOldTime || (tempTime < beforeOldTime)) {
                            beforeOldTime = tempTime;
                            filePath = files[j].getPath();
                        }
                    }
                }
                // filePath stays empty when no entry is a regular file, and then nothing is
                // deleted.
                if (!TextUtils.isEmpty(filePath)) {
                    FileCacheHelper.deleteFile(filePath);
                }
            }
        }
    }
}

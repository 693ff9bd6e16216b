/*
 * Each test seeds one camera whose capacity mask lists the setting items to tap and signs in with
 * the device engine connected. It then opens the owner's settings, taps an item by its action
 * index and works the screen's control with a simulated touch or click. Finally it waits until the
 * server's copy of the device holds the expected value. One test uses a hub camera, and one checks
 * that items 23 and 24 refuse an offline device.
 */
package com.cydedex.ui.devset;

import static com.cydedex.ui.devset.DevsetRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.zonedetection.MotionDetectionFragment;
import com.cydedex.ui.devset.zonedetection.PowerManagementFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Detection and image options, each screen writing its setting to the device. */
@RunWith(RobolectricTestRunner.class)
public class DetectionOptionsTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * more is appended inside the device object, so it must start with a comma; its quotes are
     * single and seed turns them into double. The mask ORs bits 3, 13, 14, 15, 23, 24 and 33,
     * which is 8615157768, and every item index tapped through this helper is one of those bits.
     */
    private StandardActivity settings(String more) throws Exception {
        seed(rule, "{'devices':[{'physical_id':'CAM0001','device_type':0,'capacity_setting_item':" + ((1L << 3) | (1L << 13)
                | (1L << 14) | (1L << 15) | (1L << 23) | (1L << 24) | (1L << 33)) + more + "}]}");
        loginAndConnect();
        return openSettings("CAM0001");
    }

    private void awaitSetting(String key, int value) {
        // optInt defaults to -1, so a key the device lacks never matches a value of 0 or more, and
        // the wait ends only once the server holds the new value.
        ServerRule.idleUntil(() -> rule.device("CAM0001").optInt(key, -1) == value);
    }

    @Test
    public void setsMotionSensitivity() throws Exception {
        StandardActivity a = settings(",'motion_sensitivity':0");
        tapItem(a, 13);
        // A touch at 99% of the bar's width moves the sensitivity from the seeded 0 to 2.
        touch(view(await(a, MotionDetectionFragment.class), R.id.tbv_motion_detection_setting), 0.99f);
        awaitSetting("motion_sensitivity", 2);
    }

    @Test
    public void switchesMotionTrackingAndSoundDetection() throws Exception {
        StandardActivity a = settings(",'motion_trace':0,'sound_detection':0");
        tapItem(a, 3);
        flip(view(await(a, MotionTrackingFragment.class), R.id.item_motion_tracking));
        awaitSetting("motion_trace", 1);
        a.onBackPressed();
        tapItem(a, 14);
        SoundDetectionFragment sound = await(a, SoundDetectionFragment.class);
        // Waits for the screen's loading before flipping, so the switch acts on the loaded state.
        ServerRule.idleUntilLoaded();
        flip(view(sound, R.id.item_sound_detection_switch));
        awaitSetting("sound_detection", 1);
        // Once sound detection is on, the container below the switch becomes visible.
        ServerRule.idleUntil(() -> view(sound, R.id.ll_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void setsNightVisionFrameRateAndClipLength() throws Exception {
        StandardActivity a = settings(",'nightvision':1,'frame_rate':20,'alarm_record_duration':15,'cloud_plan':{'days':30}");
        tapItem(a, 15);
        NightVisionFragment night = await(a, NightVisionFragment.class);
        ServerRule.idleUntilLoaded();
        click(night, R.id.tv_night_vision_on);
        awaitSetting("nightvision", 2);
        ServerRule.idleUntilLoaded();
        a.onBackPressed();
        tapItem(a, 23);
        FrameRateSettingFragment rate = await(a, FrameRateSettingFragment.class);
        ServerRule.idleUntilLoaded();
        // A touch at 1% of the width drops the frame rate from the seeded 20 to 10.
        touch(view(rate, R.id.tbv_sound_detection_sensitivity), 0.01f);
        awaitSetting("frame_rate", 10);
        a.onBackPressed();
        tapItem(a, 33);
        // A touch at 99% raises the clip length from the seeded 15 to 90.
        touch(view(await(a, ClipLengthFragment.class), R.id.tbv_sound_detection_sensitivity), 0.99f);
        awaitSetting("alarm_record_duration", 90);
    }

    @Test
    public void setsTheNightLevelInAutoMode() throws Exception {
        StandardActivity a = settings(",'nightvision':1,'night_level':0");
        tapItem(a, 15);
        NightVisionFragment night = await(a, NightVisionFragment.class);
        ServerRule.idleUntilLoaded();
        // The auto-mode level bar touched at 99% raises night_level from 0 to 2.
        touch(view(night, R.id.tbv_night_vision_auto_mode), 0.99f);
        awaitSetting("night_level", 2);
    }

    @Test
    public void setsTheTalkVolume() throws Exception {
        StandardActivity a = settings(",'device_volume':1");
        tapItem(a, 24);
        touch(view(await(a, DeviceTalkVolumeFragment.class), R.id.seekbar_volume), 0.5f);
        // Only a rise above the seeded 1 is checked, not the exact value a touch at the midpoint
        // gives.
        ServerRule.idleUntil(() -> rule.device("CAM0001").optInt("device_volume") > 1);
    }

    @Test
    public void setsPowerModeOfAHubCameraWhichAlsoListsClipLength() throws Exception {
        // a camera of the hub: its settings carry power management (32) and, with the hub's supply bit 19, clip length (33)
        seed(rule, "{'devices':[{'physical_id':'ZC0001','device_type':31,'device_name':'Porch','hub_id':'HUB0001','power_mode':1},"
                + "{'physical_id':'HUB0001','device_type':30,'device_supply_capacity':" + ((1L << 30) | (1L << 19)) + "}]}");
        // Unlike settings(), this signs in without connecting the device engine.
        loginAndSync();
        StandardActivity a = openSettings("ZC0001");
        tapItem(a, 32);
        PowerManagementFragment power = await(a, PowerManagementFragment.class);
        ServerRule.idleUntilLoaded();
        click(power, R.id.rlt_prioritize);
        // Tapping the prioritize row moves power_mode from the seeded 1 to 3, and the server then
        // also holds alarm_duration 30.
        ServerRule.idleUntil(() -> rule.device("ZC0001").optInt("power_mode") == 3);
        assertEquals(30, rule.device("ZC0001").optInt("alarm_duration"));
        a.onBackPressed();
        tapItem(a, 33);
        // For this hub camera the clip length screen shows the cloudless unlimited-clip tip.
        assertEquals(a.getString(R.string.txt_motion_clip_len_unlimited_tips_cloudless),
                ((TextView) view(await(a, ClipLengthFragment.class), R.id.tv_tips)).getText().toString());
    }

    @Test
    public void frameRateAndVolumeNeedTheDeviceOnline() throws Exception {
        StandardActivity a = settings(",'device_online':0");
        tapItem(a, 23);
        // The frame rate item leaves the settings screen on top and only toasts that the device is
        // offline.
        assertTrue(top(a) instanceof DeviceSettingFragment);
        assertEquals(a.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
        // Clears the toast record, so the next assertion sees the toast from item 24 and not the
        // one left by item 23.
        ShadowToast.reset();
        tapItem(a, 24);
        assertTrue(top(a) instanceof DeviceSettingFragment);
        assertEquals(a.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
    }
}

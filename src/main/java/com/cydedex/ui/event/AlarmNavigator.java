/*
 * Decides which screen an alarm opens: cloud playback, an image or video alarm detail, or live
 * view. Nearly every path first loads the device asynchronously through DeviceManager and launches
 * from inside the callback, so a null device usually means nothing opens. The exceptions are
 * openAlarm, which still routes, and openAlarmDetail with isLoad false and openPassiveDetail,
 * which start at once. openAlarm tries a direct MediaLauncher launch for owned devices with
 * support_cvr 1 and if_cvr 0 whose cloud entry is online. Otherwise routeAlarm picks a screen from
 * the alarm's video, image and cloud_playback fields. A device behind a hub is resolved either
 * through its group (hub_type 65535) or through the hub's passive device list.
 */
package com.cydedex.ui.event;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.CloudDeviceCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.detail.alarm2.AlarmDetailPlayActivity;
import com.cydedex.ui.event.detail.image.AlarmDetailImageActivity;
import com.cydedex.ui.media.playback.MediaLauncher;

import java.io.Serializable;
import java.util.List;

/**
 * Navigate to alarm detail or live view
 */
public class AlarmNavigator {

    /**
     * Navigate to alarm detail or live view
     */
    public static void openAlarm(final Context context, final AlarmItem item, final int selectedIndex, final List<AlarmItem> list, final boolean isLoad) {
        DeviceManager.getInstance().loadDevice(item.from_id, new DeviceManager.DeviceCallback() { //根据设备的id获取设备详细信息（item）
            @Override
            public void onDevice(DeviceItem deviceItem) {
                boolean openDefault = true;
                // The direct launch is tried only for an owned device with support_cvr 1 and
                // if_cvr 0. Any other device, including a null one, goes to routeAlarm.
                if (deviceItem != null && deviceItem.isOwned() && deviceItem.support_cvr == 1 && deviceItem.if_cvr == 0) {
                    CloudDeviceItem cloudItem = CloudDeviceCache.getInstance().findByPhysicalId(deviceItem.physical_id); //根据设备的物理id获取云设备对象
                    // With no cloud entry found, the default route opens.
                    if (cloudItem == null) {
                        routeAlarm(context, item, selectedIndex, list, isLoad);
                        return;
                    }
                    // Cloud status values 2 and 6 count as online here.
                    boolean online = (cloudItem.status == 2) || (cloudItem.status == 6);
                    // All three checks must pass to skip the default route; an offline entry or
                    // cloud_playback other than 1 still routes normally.
                    if (cloudItem != null && online && item.cloud_playback == 1) {
                        openDefault = false;
                        MediaLauncher.launch(context, deviceItem, 0, 4, 0L);
                    }
                }

                if (openDefault) {
                    routeAlarm(context, item, selectedIndex, list, isLoad);
                }
            }
        });
    }

    /**
     * With no video (video_last <= 0), a type-0 alarm without images opens live view and anything
     * else opens the detail. With video, a non-empty video_file_url opens the detail. Without a
     * URL, cloud_playback 1 or 2 opens cloud playback and other values open live view. For
     * example, video_last 10, an empty URL and cloud_playback 2 lead to openCloudPlayback.
     */
    private static void routeAlarm(final Context context, final AlarmItem item, final int selectedIndex, final List<AlarmItem> list, final boolean isLoad) {
        if (item.video_last <= 0) { //没有报警视频，类型为0且没有图片时，直接打开直播页面
            if (item.type == 0 && item.imageCount() <= 0) {
                openLiveView(context, item);
            } else {
                openAlarmDetail(context, item, selectedIndex, list, isLoad);
            }
        } else {
            if (!TextUtils.isEmpty(item.video_file_url)) {
                openAlarmDetail(context, item, selectedIndex, list, isLoad);
            } else {
                if (item.cloud_playback == 1 || item.cloud_playback == 2) {
                    openCloudPlayback(context, item);
                } else {
                    openLiveView(context, item);
                }
            }
        }
    }

    /**
     * Navigate to alarm live view
     */
    private static void openLiveView(final Context context, final AlarmItem item) { //打开直播观看页面
        Logger.trace();
        DeviceManager.getInstance().loadDevice(item.from_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDevice(final DeviceItem deviceItem) {
                if (deviceItem != null) {
                    // A device with no hub is launched directly on the alarm's channel.
                    if (TextUtils.isEmpty(deviceItem.hub_id)) {//TextUtils 是Android内置的一个工具类
                        MediaLauncher.launch(context, deviceItem, item.channel);
                    } else {
                        // For a group hub, the group is fetched and the device's index among its
                        // members becomes the launch position. If the device is not a member,
                        // nothing opens.
                        if (deviceItem.hub_type == 65535) {
                            DeviceManager.getInstance().getGroupDevice(deviceItem.hub_id, new DeviceManager.GroupDeviceCallback() {
                                @Override
                                public void onGroupDevice(DeviceItem groupItem) {
                                    if (groupItem == null) {
                                        return;
                                    }
                                    for (int i = 0; i < groupItem.members.size(); ++i) {
                                        if (deviceItem.physical_id.equals(groupItem.members.get(i))) {
                                            MediaLauncher.launch(context, groupItem, i);
                                            break;
                                        }
                                    }
                                }
                            });
                        } else {
                            // Other hubs go through the hub's passive device list, with type 0 and
                            // isLoaded true.
                            openSubDevice(context, deviceItem.hub_id, item.from_id, item.create_time, 0, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Navigate to alarm detail
     */
    private static void openAlarmDetail(final Context context, final AlarmItem item, final int selectedIndex, final List<AlarmItem> list, boolean isLoad) {
        Logger.trace();
        // Image alarms get the whole list and the selected index, so the detail screen can move
        // between alarms. Video alarms get only their own item.
        if (item.video_last <= 0) { //打开报警图片详情
            final Intent intent = new Intent(context, AlarmDetailImageActivity.class);
            // The cast requires the runtime list to be Serializable, or it throws
            // ClassCastException.
            intent.putExtra("extra_alarm_list", (Serializable) list);
            intent.putExtra("extra_select_index", selectedIndex);
            // With isLoad set, the screen starts only after the device is found and attached under
            // "device_item". Without it, the screen starts with no device extra.
            if (isLoad) {
                DeviceManager.getInstance().loadDevice(item.from_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {

                        if (deviceItem != null) {
                            intent.putExtra("device_item", deviceItem);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                context.startActivity(intent);
            }
        } else {




            final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
            intent.putExtra("extra_alarm_item", item);

            if (isLoad) {
                DeviceManager.getInstance().loadDevice(item.from_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            intent.putExtra("device_item", deviceItem);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Navigate to cloud playback
     */
    private static void openCloudPlayback(final Context context, final AlarmItem item) {
        DeviceManager.getInstance().loadDevice(item.from_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDevice(final DeviceItem deviceItem) {
                if (deviceItem != null) {
                    if (TextUtils.isEmpty(deviceItem.hub_id)) {
                        // Follows the same hub resolution as openLiveView, but launches cloud
                        // playback at the alarm's create_time and passes its cloud_playback value.
                        MediaLauncher.launchCloud(context, deviceItem, 0, 2, item.create_time, item.cloud_playback, false);
                    } else {
                        if (deviceItem.hub_type == 65535) {
                            DeviceManager.getInstance().getGroupDevice(deviceItem.hub_id, new DeviceManager.GroupDeviceCallback() {
                                @Override
                                public void onGroupDevice(DeviceItem groupItem) {
                                    if (groupItem == null) {
                                        return;
                                    }
                                    for (int i = 0; i < groupItem.members.size(); ++i) {
                                        if (deviceItem.physical_id.equals(groupItem.members.get(i))) {
                                            MediaLauncher.launchWithBackFlag(context, groupItem, i, 2, item.create_time, false);
                                            break;
                                        }
                                    }
                                }
                            });
                        } else {
                            // Unlike live view, the hub path here uses type 2 and isLoaded false.
                            openSubDevice(context, deviceItem.hub_id, item.from_id, item.create_time, 2, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the hub and launches at the channel_id of the passive entry whose physical_id equals
     * passiveId. If the list is empty or nothing matches, it falls back to channel 0.
     */
    private static void openSubDevice(final Context context, String hubId, final String passiveId, final long createTime, final int type, final boolean isLoaded) {
        DeviceManager.getInstance().loadDevice(hubId, new DeviceManager.DeviceCallback() {
            @Override
            public void onDevice(DeviceItem item) {
                if (item == null) {
                    return;
                }
                boolean launched = false;
                if (item.passive_device != null && item.passive_device.size() > 0) {
                    for (final AccessItem accessItem : item.passive_device) {
                        if (accessItem.physical_id.equals(passiveId)) {
                            launched = true;
                            MediaLauncher.launchWithBackFlag(context, item, accessItem.channel_id, type, createTime, isLoaded);
                        }
                    }
                }
                if (!launched) {
                    MediaLauncher.launchWithBackFlag(context, item, 0, type, createTime, isLoaded);
                }
            }
        });
    }

    /**
     * 跳转到passive detail
     */
    public static void openPassiveDetail(Context context, DeviceItem item, int channelId) {
        // A device with no passive entries opens nothing.
        if (item.passive_device == null || item.passive_device.size() <= 0) {
            return;
        }
        AccessItem passiveItem = null;
        for (AccessItem accessItem : item.passive_device) {
            if (channelId == accessItem.channel_id) {
                passiveItem = accessItem;
                break;
            }
        }
        // Builds an AlarmItem from the device and channel, so the play screen can open without a
        // real alarm record.
        final AlarmItem alarmItem = new AlarmItem();
        alarmItem.from_id = item.physical_id;
        alarmItem.passive_id = passiveItem.physical_id;
        alarmItem.channel = channelId;
        final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
        intent.putExtra("extra_alarm_item", alarmItem);
        intent.putExtra("device_item", item);
        context.startActivity(intent);
    }

    /**
     * Always opens the video detail screen, unlike openAlarmDetail, and starts it only once the
     * device has loaded.
     */
    public static void openAlarmPlayback(final Context context, AlarmItem item) {
        final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
        intent.putExtra("extra_alarm_item", item);

        DeviceManager.getInstance().loadDevice(item.from_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDevice(DeviceItem deviceItem) {

                if (deviceItem != null) {
                    intent.putExtra("device_item", deviceItem);
                    context.startActivity(intent);
                }
            }
        });
    }
}

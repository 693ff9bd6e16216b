/*
 * Backs a list of home devices. updateDevices filters the incoming list into the adapter's own
 * copy and records whether any device has unread alerts. getView inflates or recycles a row and
 * binds its icon, name, status text and button visibility by device type, and onClick routes taps
 * on the row or its buttons to a screen for that device. Each clickable view carries its row
 * position under R.id.view_tag_index, and every handler reads that tag back to index the current
 * devices list, so the list must match what was last bound. Several routes load a device through
 * DeviceManager and start their screen only inside the asynchronous callback.
 */
package com.cydedex.ui.homedevice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.CloudDeviceCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.HostConfig;
import com.cydedex.smartlock.SmartLockEntryActivity;
import com.cydedex.support.capability.CapabilityCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.thermostat.accessory.InitFirstFragment;
import com.cydedex.thermostat.mainpage.ThermostatHomeActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.shared.ShareSettingFragment;
import com.cydedex.ui.event.HomeEventsFragment;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.media.playback.MediaLauncher;
import com.cydedex.ui.room.RoomLiveFragment;
import com.cydedex.ui.sensor.ceilinglamp.CeilingLampActivity;
import com.cydedex.ui.sensor.curtain.CurtainSettingActivity;
import com.cydedex.ui.sensor.curtain.CurtainThirdSettingActivity;
import com.cydedex.ui.sensor.irrigation.IrrigationActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeDeviceAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Shared DeviceManager instance, used by the open methods for asynchronous hub and member
     * lookups.
     */
    private DeviceManager deviceManager;
    private Context context;
    /**
     * Checked first in onClick; when false, every tap on a row or its buttons is ignored.
     */
    private boolean clickEnabled = true;
    /**
     * The adapter's own list, filled by updateDevices; it is created once and afterwards only
     * cleared and refilled, never replaced.
     */
    private List<DeviceItem> devices;
    /**
     * Zero-based month and day of month captured once in the constructor, so the seasonal icon
     * choice in getView stays the same for the life of this adapter.
     */
    private int month;
    private int day;

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public HomeDeviceAdapter(Context context, List<DeviceItem> devices)    {
        this.context = context;
        deviceManager = DeviceManager.getInstance();
        updateDevices(devices);

        Calendar c = Calendar.getInstance();
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        Logger.debug("month:" + month + "   day:" + day);
    }

    /**
     * Copies from the argument every device whose device_type is not 30 and whose is_owner is not
     * 5; a null argument leaves an empty list. The alarm flag is rewritten from the filtered list,
     * so excluded devices never raise it. This method does not call notifyDataSetChanged, so
     * callers must do that for the rows to redraw.
     */
    public void updateDevices(List<DeviceItem> devices)  {
        if (this.devices != null)   {
            this.devices.clear();
        } else  {
            this.devices = new ArrayList<>();
        }
        if (devices != null)    {
            for (int i=0;i < devices.size(); i++) {
                if (devices.get(i).device_type != 30
                        && devices.get(i).is_owner != 5)  {
                    this.devices.add(devices.get(i));
                }
            }
        }
        updateAlarmFlag(this.devices);
    }

    /**
     * Sets hasAlarm if any device has no_read_num above zero, then stores "Alert" under
     * key_alarm_info_new, or an empty string otherwise, so a later call with no unread devices
     * clears it. Negative counts such as -1 do not count as alerts.
     */
    private void updateAlarmFlag(List<DeviceItem> devices)  {
        boolean hasAlarm = false;
        for (DeviceItem item : devices) {
            hasAlarm = item.no_read_num > 0 || hasAlarm;
        }
        if (hasAlarm)    {
            UserPrefs.putString("key_alarm_info_new", "Alert");
        }   else    {
            UserPrefs.putString("key_alarm_info_new", "");
        }
    }

    @Override
    public int getCount() {
        return devices != null ? devices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its child views cached in a ViewHolder stored with the plain
        // setTag, while a recycled row gets its holder back from getTag. The keyed position tags
        // set in bindView use R.id.view_tag_index and do not overwrite this plain tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_home_device_mode, null);
            holder = new ViewHolder();
            holder.root = convertView.findViewById(R.id.ll);
            holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
            holder.deviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
            holder.playBackLayout = convertView.findViewById(R.id.ll_play_back);
            holder.playLiveLayout = convertView.findViewById(R.id.ll_play_live);
            holder.lightLayout = convertView.findViewById(R.id.ll_light);
            holder.irrigationLayout = convertView.findViewById(R.id.ll_irrigation);
            holder.playLiveIcon = (ImageView) convertView.findViewById(R.id.iv_play_live);
            holder.playBackIcon = (ImageView) convertView.findViewById(R.id.iv_play_back);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Calendar.MONTH is zero-based, hence month+1. Month 11 with day 24 passes the first test
        // (12, and 24 >= 22); month 0 with day 10 passes the second (1, and 10 <= 15); month 0
        // with day 16 fails both, and the icons from the layout are left in place.
        if((month+1 == 12 && day >= 22) || (month+1 == 1 && day <= 15)){
            holder.playLiveIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.playBackIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.playLiveIcon.setImageResource(R.drawable.ic_playlive_chrismes);
            holder.playBackIcon.setImageResource(R.drawable.ic_playback_chrismes);
        }

        // Any exception while binding is printed and swallowed, so the row is still returned,
        // possibly only partly bound.
        try {
            bindView(position, convertView, holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Binds content first, then sets the position tag and listener on the row and on each button.
     * The tags are rewritten on every bind because a recycled row may now show a different
     * position.
     */
    private void bindView(final int position, View convertView, ViewHolder holder) {
        DeviceItem deviceItem = devices.get(position);
        bindIcon(holder, deviceItem);
        holder.deviceName.setText(deviceItem.getDeviceName());
        bindStatus(holder, deviceItem);

        bindPlaybackButtons(holder, deviceItem);
        bindLightLayout(holder, deviceItem);
        bindIrrigationLayout(holder, deviceItem);

        convertView.setTag(R.id.view_tag_index, position);

        holder.root.setTag(R.id.view_tag_index, position);
        holder.root.setOnClickListener(this);

        holder.playLiveLayout.setTag(R.id.view_tag_index, position);
        holder.playLiveLayout.setOnClickListener(this);

        holder.playBackLayout.setTag(R.id.view_tag_index, position);
        holder.playBackLayout.setOnClickListener(this);

        holder.lightLayout.setTag(R.id.view_tag_index, position);
        holder.lightLayout.setOnClickListener(this);

        holder.irrigationLayout.setTag(R.id.view_tag_index, position);
        holder.irrigationLayout.setOnClickListener(this);
    }

    /**
     * Types 65535, 32, 33, 29 and 25 get fixed drawables. Other types with no device_model and a
     * capability code get the accessory icon from AccessItem. Anything else shows dev_icon_ipc as
     * a placeholder while the model icon URL built by HostConfig loads into the view at 100 by
     * 100.
     */
    private void bindIcon(ViewHolder holder, DeviceItem deviceItem) {
        if (deviceItem.type() == 65535)    {
            holder.icon.setImageResource(R.drawable.dev_icon_group);
        } else if (deviceItem.type() == 32) {
            holder.icon.setImageResource(R.drawable.dev_icon_ceiling_lamp);

        } else if (deviceItem.type() == 33) {
            holder.icon.setImageResource(R.drawable.dev_icon_curtain_third);

        } else if (deviceItem.type() == 29) { //智能门锁  带图
            holder.icon.setImageResource(R.drawable.product_icon_lock);

        } else if (deviceItem.type() == 25) {
            holder.icon.setImageResource(R.drawable.product_icon_irrigator);

        } else {
            if (TextUtils.isEmpty(deviceItem.device_model)
                    && CapabilityCodes.isCapabilityCode(deviceItem.type())) {
                holder.icon.setImageResource(AccessItem.getAccIcon(deviceItem.type()));
            } else {
                holder.icon.setImageResource(R.drawable.dev_icon_ipc);
                String url = HostConfig.buildIconUrl(deviceItem.device_model);
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(url), holder.icon, 100, 100);
            }

        }
    }

    /**
     * Status text depends on type. Types 15 and 16 show online or offline. Types 19, 25 and 29
     * show a reading only when online and the offline text otherwise. Every other type shows an
     * alert summary from no_read_num.
     */
    private void bindStatus(ViewHolder holder, DeviceItem deviceItem) {
        if (deviceItem.type() == 15
                || deviceItem.type() == 16) {
            holder.statusText.setText(deviceItem.isOnline() ? R.string.online : R.string.offline);
        }
        else if (deviceItem.type() == 19)    {
            //air
            if (deviceItem.isOnline())  {
                // When temp_show_type is 0 the stored value is shown as is; otherwise it goes
                // through fahrenheitToCelsius. Both paths cast to int, which truncates, so a
                // stored 71.8 with type 0 shows 71.
                int temp = deviceItem.temp_show_type == 0 ? (int)deviceItem.current_temp : (int)TextUtil.fahrenheitToCelsius(deviceItem.current_temp);
                int humidity = (int)deviceItem.current_hum;
                holder.statusText.setText(String.format(ResourceHelper.getString(R.string.txt_thermostat_temp_humi), temp, humidity));
            } else  {
                holder.statusText.setText(R.string.offline);
            }
        }
        else if (deviceItem.type() == 25)    {
            //Irrigation
            if (deviceItem.isOnline())  {
                // A next_water_time of 0 shows the no-plan text. Otherwise the value is multiplied
                // by 1000 and formatted with the dd/MM hh:mm a pattern, which gives day, month,
                // then 12-hour time with an AM/PM marker. The result is appended to the
                // txt_schedule_next prefix.
                if (deviceItem.next_water_time != 0) {
                    String nextTime = TimeUtil.formatTimeLocal("dd/MM hh:mm a", deviceItem.next_water_time * 1000);
                    holder.statusText.setText(context.getResources().getString(R.string.txt_schedule_next) + nextTime);
                }
                else holder.statusText.setText(context.getResources().getString(R.string.txt_schedule_no_plan));
            } else {
                holder.statusText.setText(R.string.offline);
            }
         } else if (deviceItem.type() == 29)    {
            if (deviceItem.isOnline()) {
                // Only a locked value of 0 shows unlocked; any other value, including negatives,
                // shows locked.
                if(deviceItem.locked == 0){
                    holder.statusText.setText(R.string.txt_smartlock_device_list_status_unlocked);
                }else{
                    holder.statusText.setText(R.string.txt_smartlock_device_list_status_locked);
                }
            } else {
                holder.statusText.setText(R.string.offline);
            }
        } else {
            // A value of -1 shows the no-alerts text for capability-code types and a blank line
            // for others, and 0 shows no alerts. A value of 1, or any other value such as 7 or -2,
            // shows the new-alert text.
            switch (deviceItem.no_read_num) {
                case -1:
                    if (CapabilityCodes.isCapabilityCode(deviceItem.type())) {
                        holder.statusText.setText(R.string.no_new_alerts);
                    } else {
                        holder.statusText.setText("");
                    }
                    break;
                case 0:
                    holder.statusText.setText(R.string.no_new_alerts);
                    break;
                case 1:
                    holder.statusText.setText(R.string.has_new_alert);
                    break;
                default:
                    holder.statusText.setText(R.string.has_new_alert);
                    break;
            }
        }
    }

    /**
     * The checks run in order, so any type that is a capability code hides both buttons before the
     * 31 and 25 branches are tested. Type 31 keeps only the live button, and every type not named
     * here shows both.
     */
    private void bindPlaybackButtons(ViewHolder holder, DeviceItem deviceItem)    {
        if (CapabilityCodes.isCapabilityCode(deviceItem.type())
                || deviceItem.type() == 15
                || deviceItem.type() == 16
                || deviceItem.type() == 19) {
            holder.playBackLayout.setVisibility(View.GONE);
            holder.playLiveLayout.setVisibility(View.GONE);
        } else if (deviceItem.type() == 31) {
            holder.playBackLayout.setVisibility(View.GONE);
            holder.playLiveLayout.setVisibility(View.VISIBLE);
        }   else if (deviceItem.type() == 25) {
            holder.playBackLayout.setVisibility(View.GONE);
            holder.playLiveLayout.setVisibility(View.GONE);
        }   else    {
            holder.playBackLayout.setVisibility(View.VISIBLE);
            holder.playLiveLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindLightLayout(ViewHolder holder, DeviceItem deviceItem) {
        if (deviceItem.type() == 6
                || deviceItem.type() == 14) {
            holder.lightLayout.setVisibility(View.GONE);
        } else    {
            holder.lightLayout.setVisibility(View.GONE);
        }
    }

    private void bindIrrigationLayout(ViewHolder holder, DeviceItem deviceItem) {
        if (deviceItem.type() == 25) {
            holder.irrigationLayout.setVisibility(View.VISIBLE);
        }   else    {
            holder.irrigationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Live view always goes through openPlayback with mode 0.
     */
    private void onPlayLiveClick(View v)    {
        openPlayback(v, 0);
    }

    /**
     * Picks a playback mode from ownership and cloud recording fields. Devices that are not owned
     * go to openPlayback with mode 2. For owned devices, support_cvr 0 launches mode 1 with the
     * back flag, except type 65535, which uses openPlayback mode 2. When support_cvr is set, a
     * nonzero if_cvr gives mode 2; otherwise the cached cloud entry decides. For example, an owned
     * device with support_cvr 1, if_cvr 0 and cloud status 6 launches mode 4.
     */
    private void onPlayBackClick(View v)   {
        final int position = (int)v.getTag(R.id.view_tag_index);
        DeviceItem deviceItem = devices.get(position);
        if (deviceItem.type() == 14) {
            // This writes into the list's own item, so the forced support_cvr of 1 stays on that
            // device for later taps.
            deviceItem.support_cvr = 1;
        }
        if (deviceItem.isOwned()) {
            if (deviceItem.support_cvr == 0) {
                if (deviceItem.type() == 65535)   {
                    openPlayback(v, 2);
                }   else    {
                    MediaLauncher.launchWithBackFlag(context, deviceItem, 0, 1, 0, false);
                }
            } else {
                if (deviceItem.if_cvr != 0) {
                    openPlayback(v, 2);
                } else {
                    // The cloud entry is found by physical_id in CloudDeviceCache. Statuses 2 and
                    // 6 launch mode 4, and statuses 0, 1, 3, 4 and 5 launch mode 3. An unlisted
                    // status or a missing entry falls back to openPlayback mode 2.
                    CloudDeviceItem cloudDeviceItem = CloudDeviceCache.getInstance().findByPhysicalId(deviceItem.physical_id);
                    if (cloudDeviceItem != null) {
                        switch (cloudDeviceItem.status) {
                            case 0:
                            case 1:
                                MediaLauncher.launch(context, deviceItem, 0, 3, 0);
                                break;
                            case 2:
                                MediaLauncher.launch(context, deviceItem, 0, 4, 0);
                                break;
                            case 3:
                                MediaLauncher.launch(context, deviceItem, 0, 3, 0);
                                break;
                            case 4:
                                MediaLauncher.launch(context, deviceItem, 0, 3, 0);
                                break;
                            case 5:
                                MediaLauncher.launch(context, deviceItem, 0, 3, 0);
                                break;
                            case 6:
                                MediaLauncher.launch(context, deviceItem, 0, 4, 0);
                                break;
                            default:
                                openPlayback(v, 2);
                                break;

                        }
                    } else {
                        openPlayback(v, 2);
                    }
                }
            }
        } else {
            openPlayback(v, 2);
        }
    }

    private void onIrrigationClick(View v)  {
        openIrrigation(v);
    }

    private void onLightClick(View v)    {
        openLightControl(v);
    }

    /**
     * Types 15 and 16 go to a settings screen through openSharedDevice. Other types are routed by
     * type to a dedicated screen, and any type not named here falls through to the events screen,
     * which also clears the row's unread count.
     */
    private void onItemClick(View v)    {
        final int position = (int)v.getTag(R.id.view_tag_index);
        DeviceItem deviceItem = devices.get(position);
        if (deviceItem.type() != 15
                && deviceItem.type() != 16) {
            if (deviceItem.type() == 30) {
                openHubRoom(deviceItem);
            } else if (deviceItem.type() == 25) {
                openIrrigation(v);
            } else if (deviceItem.type() == 28) {
                openCurtainSettings(deviceItem);
            } else if (deviceItem.type() == 33) {
                openCurtainThirdSettings(deviceItem);
            } else if (deviceItem.type() == 29) {
                openSmartLock(deviceItem);
            } else if (deviceItem.type() == 32) {
                openCeilingLamp(deviceItem);
            } else if (deviceItem.type() == 19) {
                openThermostat(deviceItem);
            } else {
                openEvents(deviceItem, position);
            }
        } else {
            openSharedDevice(deviceItem);
        }
    }

    @Override
    public void onClick(View v) {
        // All buttons share this adapter as their listener and are told apart by view id; a view
        // with none of these ids does nothing.
        if (clickEnabled) {
            if (v.getId() == R.id.ll_play_live) {
                onPlayLiveClick(v);
            } else if (v.getId() == R.id.ll_play_back) {
                onPlayBackClick(v);
            } else if (v.getId() == R.id.ll_light) {
                onLightClick(v);
            } else if (v.getId() == R.id.ll_irrigation) {
                onIrrigationClick(v);
            } else if (v.getId() == R.id.ll) {
                onItemClick(v);
            }
        }
    }

    /**
     * Launches MediaLauncher in the given mode for the tapped row; this class passes 0 for live
     * and 2 for the playback fallbacks. For types 65535 and 31 the launch happens only inside a
     * DeviceManager callback. It is therefore deferred, and for type 31 it does not happen at all
     * if the hub comes back null.
     */
    private void openPlayback(View v, final int mode)   {
        int position = (int) v.getTag(R.id.view_tag_index);
        final DeviceItem device = devices.get(position);
        if (device.type() == 65535) {
            // The devices listed in members are fetched and passed to fillDevices on the list item
            // before the launch.
            deviceManager.queryDevicesByIds(device.members,new DeviceManager.DevicesResultCallback() {
                @Override
                public void onResult(List<DeviceItem> deviceList) {
                    device.fillDevices(deviceList);
                    MediaLauncher.launch(context, device, 0, mode, 0);
                }
            });
        } else if (device.type() == 8) {
            // When the item has passive devices, the first one is loaded with a null callback, and
            // its result is not used here. Mode 2 uses launchWithBackFlag with false and other
            // modes use plain launch, the same as the final branch.
            if (device.passive_device != null && device.passive_device.size() > 0)  {
                deviceManager.loadDevice(device.passive_device.get(0).physical_id, null);
            }
            if (mode == 2)  {
                MediaLauncher.launchWithBackFlag(context, device, 0, mode, 0, false);
            } else {
                MediaLauncher.launch(context, device, 0, mode, 0);
            }
        } else if (device.type() == 31)  {
            String hub_id = device.hub_id;
            deviceManager.loadDevice(hub_id,new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem hub) {
                    if(hub != null) {
                        // The hub is copied so the overrides below leave the loaded hub unchanged.
                        // The copy takes the row's channel, names, hub ids, battery and capacity
                        // fields, and the row's channel_id is also passed as the launch channel.
                        DeviceItem deviceItem = hub.copy();
                        int channel = device.channel_id;
                        deviceItem.channel_id = device.channel_id;
                        deviceItem.real_name = device.device_name;
                        deviceItem.device_name = device.device_name;
                        deviceItem.hub_id = device.hub_id;
                        deviceItem.hub_type = device.hub_type;
                        deviceItem.battery_level = device.battery_level;
                        deviceItem.device_extend_capacity = device.device_extend_capacity;
                        deviceItem.device_supply_capacity =  device.device_supply_capacity;
                        MediaLauncher.launch(context, deviceItem, channel, mode, 0);
                    }
                }
            });
        } else {
            if (mode == 2)  {
                MediaLauncher.launchWithBackFlag(context, device, 0, mode, 0, false);
            } else {
                MediaLauncher.launch(context, device, 0, mode, 0);
            }
        }
    }

    public void openCurtainSettings(DeviceItem device) {
        // Offline devices get a centered toast and no screen; the third-party curtain and smart
        // lock openers below use the same guard.
        if (!device.isOnline()) {
            ResourceHelper.showCenteredToastRes(R.string.device_is_offline);
            return;
        }
        Intent intent = new Intent(context, CurtainSettingActivity.class);
        intent.putExtra("extra_device_id", device.physical_id);
        intent.putExtra("extra_device_type", device.type());
        context.startActivity(intent);
    }

    public void openCurtainThirdSettings(DeviceItem device) {
        if (!device.isOnline()) {
            ResourceHelper.showCenteredToastRes(R.string.device_is_offline);
            return;
        }
        Intent intent = new Intent(context, CurtainThirdSettingActivity.class);
        intent.putExtra("extra_device_id", device.physical_id);
        intent.putExtra("extra_device_type", device.type());
        intent.putExtra("extra_device_hub_id", device.hub_id);
        intent.putExtra("extra_device_hub_type", device.hub_type);
        context.startActivity(intent);
    }

    public void openSmartLock(DeviceItem device) {
        if (!device.isOnline()) {
            ResourceHelper.showCenteredToastRes(R.string.device_is_offline);
            return;
        }
        Intent intent = new Intent(context, SmartLockEntryActivity.class);
        // The whole item travels as an Intent extra, so any field added to DeviceItem must stay
        // storable in an Intent.
        intent.putExtra("device_item", device);
        context.startActivity(intent);
    }

    /**
     * Collects the physical_id of every passive device, in list order, for RoomLiveFragment, and
     * sends the hub item itself as extra_hub_device. passive_device must be non-null here because
     * its size is read without a check.
     */
    private void openHubRoom(DeviceItem device)  {
        ArrayList<String> idList = new ArrayList<>();
        for (int i = 0; i < device.passive_device.size(); i++) {
            idList.add(device.passive_device.get(i).physical_id);
        }
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", RoomLiveFragment.class);
        intent.putExtra("all_device", false);
        intent.putStringArrayListExtra("extra_id_list", idList);
        intent.putExtra("extra_title", device.getDeviceName());
        intent.putExtra("extra_hub_device", device);
        intent.putExtra("extra_show_setting", true);
        context.startActivity(intent);
    }

    /**
     * An empty hub_id does nothing. Otherwise the hub is loaded, and the screen opens only if the
     * hub comes back and lists an access item for this row's physical_id; the extras carry the
     * loaded hub, not the row's item. Android requires FLAG_ACTIVITY_NEW_TASK when the context is
     * not an Activity.
     */
    private void openIrrigation(View v)   {
        int position = (int) v.getTag(R.id.view_tag_index);
        final DeviceItem deviceItem = devices.get(position);
        String hubId = deviceItem.hub_id;
        final String physicalId = deviceItem.physical_id;
        if(!TextUtils.isEmpty(hubId)) {
            deviceManager.loadDevice(hubId, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        AccessItem accessItem = item.getAccessItem(physicalId);
                        if (accessItem != null) {
                            Intent intent = new Intent(context, IrrigationActivity.class);
                            intent.putExtra("device_item", item);
                            intent.putExtra("extra_access_item", accessItem);
                            intent.putExtra("extra_type",0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    private void openThermostat(DeviceItem item) {
        // An empty location_zipcode opens InitFirstFragment inside StandardActivity first; with a
        // zip code set, the thermostat home screen opens directly.
        if (TextUtils.isEmpty(item.location_zipcode)) {
            Intent intent = new Intent(context, StandardActivity.class);
            intent.putExtra("extra_fragment", InitFirstFragment.class);
            intent.putExtra("device_item", item);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, ThermostatHomeActivity.class);
            intent.putExtra("device_item", item);
            context.startActivity(intent);
        }
    }

    private void openLightControl(View v) {
        int position = (int) v.getTag(R.id.view_tag_index);
        final DeviceItem deviceItem = devices.get(position);
        Intent intent = new Intent(context, LightControlActivity.class);
        intent.putExtra("extra_device_id", deviceItem.physical_id);
        context.startActivity(intent);
    }

    /**
     * Uses the same hub lookup as openIrrigation but opens CeilingLampActivity and sends no
     * extra_type.
     */
    private void openCeilingLamp(DeviceItem deviceItem) {
        String hubId = deviceItem.hub_id;
        final String physicalId = deviceItem.physical_id;
        if (!TextUtils.isEmpty(hubId)) {
            deviceManager.loadDevice(hubId, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    if (item != null) {
                        AccessItem accessItem = item.getAccessItem(physicalId);
                        if (accessItem != null) {
                            Intent intent = new Intent(context, CeilingLampActivity.class);
                            intent.putExtra("device_item", item);
                            intent.putExtra("extra_access_item", accessItem);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Owned devices open DeviceSettingFragment by physical_id; others open ShareSettingFragment
     * with the whole item.
     */
    private void openSharedDevice(DeviceItem item)  {
        Intent intent = new Intent(context, StandardActivity.class);
        if (item.isOwned()) {
            intent.putExtra("extra_fragment", DeviceSettingFragment.class);
            intent.putExtra("extra_physical_id", item.physical_id);
        }   else {
            intent.putExtra("extra_fragment", ShareSettingFragment.class);
            intent.putExtra("device_item", item);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Chooses the hub and device ids for HomeEventsFragment. Without a hub_id, the device's own id
     * is sent as the hub id. With a hub_id, a type 0 device that findHubDevice locates among its
     * hub's passive devices sends only its own id under the hub key; every other hub-linked case
     * sends hub_id plus physical_id.
     */
    private void openEvents(DeviceItem deviceItem, int position)    {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", HomeEventsFragment.class);
        if (!TextUtils.isEmpty(deviceItem.hub_id)) {
            if(deviceItem.type() == 0){
                DeviceItem hubDevcei = findHubDevice(deviceItem);
                if(hubDevcei != null){
                    intent.putExtra("extra_hub_physical_id", deviceItem.physical_id);
                }else{
                    intent.putExtra("extra_hub_physical_id", deviceItem.hub_id);
                    intent.putExtra("extra_physical_id", deviceItem.physical_id);
                }
            }else {
                intent.putExtra("extra_hub_physical_id", deviceItem.hub_id);
                intent.putExtra("extra_physical_id", deviceItem.physical_id);
            }
        } else {
            intent.putExtra("extra_hub_physical_id", deviceItem.physical_id);
        }
        if (deviceItem.type() == 65535)   {
            intent.putExtra("extra_is_group", true);
        }
        context.startActivity(intent);

        // After the screen starts, the row's unread count is zeroed so its status reads no alerts.
        // The rows then redraw and the stored alarm flag is recomputed from the whole list.
        devices.get(position).no_read_num = 0;
        notifyDataSetChanged();
        updateAlarmFlag(devices);
    }
    /**
     * Returns the cached hub only when this camera's physical_id appears, ignoring case, among the
     * hub's passive devices and the match yields a channel_id other than -1. If several entries
     * match, the last one's channel_id decides. An empty hub_id, a hub missing from DeviceManager
     * or no match gives null.
     */
    public DeviceItem findHubDevice(DeviceItem cameraDeviceItem){


        int channelId = -1;
        DeviceItem hubDevice = null;
        if(!TextUtils.isEmpty(cameraDeviceItem.hub_id)){
            hubDevice = DeviceManager.getInstance().getDevice(cameraDeviceItem.hub_id);
            //Check physical id if exist in passive_device
            if(hubDevice != null && hubDevice.passive_device != null ) {
                for (int i = 0; i < hubDevice.passive_device.size(); i++) {
                    if (cameraDeviceItem.physical_id.equalsIgnoreCase(hubDevice.passive_device.get(i).physical_id)) {
                        channelId = hubDevice.passive_device.get(i).channel_id;
                    }
                }
            }
            if(channelId != -1){
                return hubDevice;
            }else{
                return null;
            }
        }
        return null;
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups; created in
     * getView and stored as the row's plain tag.
     */
    private class ViewHolder {
        View root;
        SimpleDraweeView icon;
        TextView deviceName;
        TextView statusText;
        ImageView playBackIcon;
        ImageView playLiveIcon;
        View lightLayout;
        View playBackLayout;
        View playLiveLayout;
        View irrigationLayout;
    }
}

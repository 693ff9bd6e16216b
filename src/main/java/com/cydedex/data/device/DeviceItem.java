/*
 * Holds one device record, or a device group when device_type is 65535, built from JSON by
 * createFromJson, which picks the id and type and then lets fromJsonObj fill the fields and derive
 * the capability data. Most queries branch on the group type. A group's answers come from its
 * member items in devices, which fillDevices builds from members and a caller-supplied device
 * list. A single device's answers come from bit masks such as device_extend_capacity,
 * device_supply_capacity and device_capacity_func, or from JSON string fields. imageList, permList
 * and streamList are parsed from those strings on first use and reused afterwards, so after
 * image_url changes the caller must call updateImageUrl. Simple doorbells (type 8) answer image
 * and screen-shape questions through the bound accessory, which getBindDevice fetches from
 * DeviceManager.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.common.Size;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.base.BaseItem;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.capability.device.DeviceCapacity;
import com.cydedex.support.capability.device.DeviceCapabilities;
import com.cydedex.support.util.TextUtil;
import com.obvelix.nson.Nson;
import com.obvelix.nson.annotation.ExcluderAnnotation;
import com.obvelix.nson.annotation.ParserAnnotation;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备项
 */
@ParserAnnotation(method = "createFromJson")
@DBTableAnnotation(tableName = "device")
public class DeviceItem extends BaseItem  implements Comparable<DeviceItem>{
    private static final long serialVersionUID = 1L;

    public static final String IMG_TYPE_DEF     = "1";
    public static final String IMG_TYPE_BIG     = "2";
    public static final String IMG_TYPE_SMALL   = "3";
    /**
     * Only the default key is read from each image_url entry, so getImageUrl with IMG_TYPE_BIG or
     * IMG_TYPE_SMALL as quality finds no map entry and returns null.
     */
    public static final String[] IMG_TYPE_LIST  = { IMG_TYPE_DEF };
    public static final String STREAM_HD        = "HD";
    public static final String STREAM_LD        = "LD";
    public static final String STREAM_SD        = "SD";
    /**
     * When getStream first builds its cache, it reads every key in this list from the resolution
     * JSON.
     */
    public static final String[] STREAM_LIST    = { STREAM_HD, STREAM_SD, STREAM_LD };

    /**
     * These are compared with device_online. isOnline accepts any nonzero value, so a sleeping
     * device (2) also counts as online, and isOnSleepState picks out that one case.
     */
    public static final int STATE_NULL      = -1;
    public static final int STATE_OFF       = 0;
    public static final int STATE_ON        = 1;
    public static final int STATE_SLEEP     = 2;

    public static final int SWITCH_STATE_ON     = 1;
    public static final int SWITCH_STATE_OFF    = 2;
    public static final int SWITCH_STATE_AUTO   = 3;

    /**
     * Bounds for device_backlight, whose default of 128 lies between them.
     */
    public  static final int DEVICE_BACK_LIGHT_MIN = 1;
    public  static final int DEVICE_BACK_LIGHT_MAX = 255;

    // 设备能否录像回看
    public static final int CAPACITY_FUNC_VIDEO             = 0;
    // 设备能否循环录像
    public static final int CAPACITY_FUNC_REPEATER          = 1;
    // 设备是否关联了云录像
    public static final int CAPACITY_FUNC_CLOUD_RECORDING   = 2;

    public String user_id;                                  // 所属用户id
    public String device_name       = "";                   // 设备名
    public String time_zone         = "";                   // 设备所在时区
    @ExcluderAnnotation
    @DBFieldAnnotation
    public int device_type;                                 // 设备类型
    public int device_channel       = 0;                    // 通道数
    public int channel_id           = 0;                    // 通道号
    @ExcluderAnnotation
    @DBFieldAnnotation(isUnique = true)
    public String physical_id;                              // 设备id
    @DBFieldAnnotation
    public int room_id;                                     // 房间id
    @DBFieldAnnotation
    public long create_time         = 0;                    // 设备创建时间
    public int device_online        = 0;                    // 设备是否在线,0表示不在线
    public int device_on            = 0;                    // 设备端接入状态
    /**
     * A JSON array with one object per channel, keyed by image type. getImageUrl parses it lazily
     * into imageList. The default "[]" parses to an empty list, so every lookup returns null.
     */
    public String image_url         = "[]";                 // 封面图url(json格式)
    public int no_read_num          = 0;                    // 未读未推送报警数
    public int id                   = 0;                    // 主键id
    /**
     * Values tested by the ownership helpers: 1 means isOwned, 0 means isShared, 2 means isSharing
     * and 5 means isCanceled.
     */
    public int is_owner             = 1;                    // 设备主(0-分享)
    public String owner_id          = "";                   // 用户id
    public String from_email        = "";                   // 主邮箱
    public int share_on             = 1;                    // 分享状态
    /**
     * A JSON object mapping permission names to integers. getPermission parses it into permList,
     * and updateSomeInfo does the same when it copies it.
     */
    public String  permission       = "";                   // 设备分享的权限(json串)
    public String share_desc        = "";                   // 分享给用户的描述
    // 版本信息
    public String device_version        = "";                   // 设备当前版本
    public String last_version          = "";
    public String update_url            = "";
    public String update_description    = "";
    public int  force_upgrade           = 0;
    public int silence_upgrade          = 0;                // 静默升级
    public int update_state             = 0;                // 设备版本升级状态
    /**
     * Bit n is tested by isExtendValid(n, false). Bit 1, for example, decides in isDeviceOn
     * whether device_on and device_status matter.
     */
    public long device_extend_capacity  = 0;            // 设备扩展功能能力(位标记)
    /**
     * Bit n is tested by isExtendValid(n, true). isNewPlatformDevice reads bit 30, and is180IpcCam
     * and isSupportFullScreenPlay read bit 4.
     */
    public long device_supply_capacity  = 0;            // 设备添加扩展功能能力(位标记)
    public int notifications            = 1;
    public int notification             = 1;
    /**
     * Only the 0x02 bit is read here, by isScheduleon. For example, device_schedule = 3 gives true
     * and device_schedule = 1 gives false.
     */
    public int device_schedule          = 0;                    // 推送配置(位标记)
    public int mute                     = 0;                    // 静音开关
    public int nightvision              = 1;                    // 夜视开关
    public int imageflip                = 0;                    // 镜像
    public int livevideo_on             = 0;                    // 实时视频权限(是否开启实时视频)
    public int device_status            = 1;                    // 设备开关状态
    public String device_model          = "";
    public String feature_list          = "";                   // 功能标记列表
    public String device_capacities     = "";
    public int support_cvr              = 0;                    // 是否支持Cloud DVR回看

    public int if_cvr                   = 0;                    // 是否开启Cloud DVR回看
    public int period                   = 0;                    // DVR回放保存时长类型
    public long offset_seconds          = 0;                    // 时区偏差秒数
    // 设备网络信息
    public String upnp_ip               = "";                   // 设备在关联的公网ip
    public int upnp_port                = 0;                    // 设备在关联的公网port
    public String device_mac            = "";                   // 设备mac
    public String gateway_ip            = "";                   // 设备局域网ip
    public String gateway_mac           = "";                   // 设备绑定网关mac
    public String aes_key               = "";                   // aes密钥
    /**
     * Accessory list. For type 30 its size is the channel count. updateSomeInfo replaces it and
     * derives each entry's battery_level. The bind lookups scan it for the first entry whose
     * isUseon is true.
     */
    public ArrayList<AccessItem> passive_device = null;         // 子设备列表
    public String hub_id                = "";
    public int hub_type                 = 0;

    public int night_level              = 1;                    // 夜视等级
    public int sound_detection          = 1;                    // 声音侦测开关
    public int sound_sensitivity        = 1;                    // 声音侦测灵敏度
    public int device_volume            = 50;                   // 设备音量
    public int device_backlight         = 128;                  // 设备背光(1~255)
    public int frame_rate               = 10;                   // 设备帧率
    public int alarm_duration           = 10;                   // 报警持续时长
    public int power_mode               = 1;                    // 省电模式

    public int motion_sensitivity               = 0;                    // 智能检测灵敏度
    public int is_new                           = 0;                    // 是否新设备
    public int nvr_type                         = 0;
    public int is_charging                      = -1;                   // 是否充电
    public int battery_level                    = -1;                   // 电池电量等级
    public int battery_percent                  = -1;                   // 电池电量百分比
    public String real_name                     = "";
    public String cvr_addr                      = "";
    public int motion_trace                     = 0;
    public int light_switch;                                            // 夜灯开关
    public String light_from;
    public String light_to;
    public int light_mode                       = 2;
    public int light_off_after                  = 30;
    public int buzzer_last                      = 10;
    public int is_buzzering                     = 0;
    public int signal_intensity                 = 3;
    public String buzzering_trigger_passiveid   = null;
    public int chime                            = 1;
    public int answering                        = 1;
    public int use_voice_message                = 1;
    public String voice_message                 = null;
    /**
     * A JSON object mapping HD, SD and LD to "width*height" strings. getStream parses it once and
     * reuses the result.
     */
    public String resolution                    = null;                 // 各码流分辨率(json格式)
    /**
     * On a non-group item, any value other than "0" makes isGroupMember true. For groups, the
     * constructor sets gid to the group id.
     */
    public String gid                           = "0";                  // 所属组id,"0"表示不在组内
    public int white_switch                     = 1;
    public int breathe_switch                   = 1;
    public String rgb                           = null;
    public int color_template_id                = 1;
    public String color_template_list           = null;
    public int color_id                         = 1;
    public int theme_id                         = 49;
    @ExcluderAnnotation
    public int[] color_templates                = new int[6];
    public String sunrise                       = null;
    public String sunset                        = null;
    public int light_schedule                   = 0;
    public int air_switch                       = 0;
    public int work_mode                        = 0;
    /**
     * Member items of a group, kept in the sorted order of members and rebuilt by fillDevices. It
     * is null until then, and the group branches of isDeviceon, isExtendValid, getImageUrl and
     * channelCount read it.
     */
    @ExcluderAnnotation
    public List<DeviceItem> devices;

    public boolean isNewDevice(){
        return is_new == 1;
    }


    // 设备类型65535表示设备组
    public boolean isGroup() {
        return device_type == 65535;
    }

    public boolean isGroupMember() {
        return device_type != 65535 && !gid.equals("0");
    }

    public boolean isNvr(){
        return device_type == 1 || device_type == 2;
    }

    public boolean isOnline() {
        // Groups always count as online. A device counts when device_online is nonzero, which
        // includes the sleep state 2.
        return (device_type == 65535) || (device_online != 0);
    }

    public boolean isOnSleepState(){
        return device_online == STATE_SLEEP;
    }

    public boolean isScheduleon() {
        // Groups always report the schedule as on.
        return (device_type == 65535) || ((device_schedule & 0x02) != 0);
    }

    public boolean isDeviceon() {
        // A group is on if any member is on. Before fillDevices runs (devices is null) the group
        // reports on, while an empty member list reports off.
        if (device_type == 65535) {
            // 组内任一设备开启即视为开启
            if (devices != null) {
                for (DeviceItem item : devices) {
                    if (item.isDeviceon()) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return isDeviceOn(this);
    }

    public static boolean isDeviceOn(DeviceItem item) {
        // When bit 1 of device_extend_capacity is clear, the device is treated as on no matter
        // what device_on says. When the bit is set, both device_on and device_status must be
        // nonzero.
        return !item.isExtendValid(1, false) || ((item.device_on != 0) && (item.device_status != 0));
    }

    public boolean isAlerton() {
        return (notification != 0);
    }

    public boolean isNotifyon() {
        return notifications != 0;
    }
    public boolean isMuteon() {
        return mute != 0;
    }

    public boolean isShareon() {
        return share_on == 1;
    }

    public boolean isOwned() {
        return is_owner == 1;
    }

    public boolean isShared() {
        return is_owner == 0;
    }

    public boolean isSharedVideoOff() {
        // Only devices not owned by the user (is_owner other than 1) can report live video as off.
        return !isOwned() && (livevideo_on == 0);
    }

    public boolean isSharing() {
        return is_owner == 2;
    }

    public boolean isCanceled() {
        return is_owner == 5;
    }

    public boolean isNewPlatformDevice() {
        if (device_type == 65535) {
            // Unlike isExtendValid, a group needs every member to pass here, and a null or empty
            // member list gives false.
            if(!TextUtil.isListEmpty(devices)) {
                for (int i = 0; i < devices.size(); i++) {
                    if (!devices.get(i).isNewPlatformDevice()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        } else {
            return isExtendValid(30, true);
        }
    }

    public boolean isCharging() {
        return is_charging == 1;
    }

    public BatteryLevel getBatteryLevel() {
        return BatteryLevel.valueOf(this.battery_level);
    }

    public int getCapacitySettingCount() {
        // Counts the set bits of the mask, e.g. 0b1011 gives 3. getCapacitySettingSwitchCount does
        // the same for capacity_setting_switch.
        return TextUtil.countBits(capacity_setting_item);
    }

    public int getCapacitySettingSwitchCount(){
        return TextUtil.countBits(capacity_setting_switch);
    }

    public boolean isSupportFullScreenPlay() {
        // Types 7, 22, 23 and 30 always qualify. Type 0 qualifies only with extend bit 9 or supply
        // bit 4. Doorbell types 3 and 8 qualify only when their HD stream, or their bound
        // device's, is wider than tall.
        if (device_type == 7 || device_type == 22 || device_type == 23
                || (device_type == 0 && (isExtendValid(9, false) || isExtendValid(4, true)))) {
            return true;
        }
        if (device_type == 3 || device_type == 8) {
            return isDoorbellWideScreen();
        }
        return device_type == 30;
    }

    public boolean is_9vs16_Device() {
        // True for type 6 with a non-wide HD stream, and for doorbell types 3 and 8 whose doorbell
        // screen check fails.
        if((type() == 6 && !isWideScreen()) || ((type() == 3 || type() == 8) && !isDoorbellWideScreen())) {
                return true;
        }
        return false;
    }

    public boolean is_4vs3_Device() {
        boolean is43Size = false;
        try {
            // Takes the last ';' segment from version() and splits it on dots. For "V4.6.2", the
            // first part minus its leading character is "4" and the second part is "6", giving
            // true. A null version or a missing part throws and is caught, giving false.
            String[] versionNums = version().split("\\.");
            boolean majorIs4 = versionNums[0].substring(1).trim().equals("4");
            boolean minorIs6 = versionNums[1].trim().equals("6");
            is43Size = majorIs4 & minorIs6;
        } catch (Exception ignored) {
        }
        return is43Size;
    }

    public boolean isDoorbellWideScreen(){
        // A type 8 doorbell defers to the device bound to it, and gives false when nothing is
        // bound. Type 3 uses its own HD stream.
        if(type() == 3 || type() == 8) {
            if(!isSimpleDbell()){
                return isWideScreen();
            }
            else {
                DeviceItem dItem = getBindDevice();
                if(dItem != null){
                    return dItem.isWideScreen();
                }
            }
        }
        return false;
    }



    public boolean is180IpcCam(){
        return isExtendValid(4, true);
    }

    public boolean isPlayBlack(){
        return type() == 30;
    }

    public void updateSomeInfo(DeviceItem item) {
        // Copies only the listed live-state fields, and only when physical_ids match. physical_id
        // must be non-null here, since equals is called on it.
        if(physical_id.equals(item.physical_id)) {
            is_owner = item.is_owner;
            device_online = item.device_online;
            device_on = item.device_on;
            livevideo_on = item.livevideo_on;
            device_status = item.device_status;
            device_volume = item.device_volume;
            device_backlight = item.device_backlight;
            if(type() == 30){
                passive_device = item.passive_device;
                for (int i = 0; passive_device != null && i < passive_device.size(); i++) {
                    AccessItem dItem = passive_device.get(i);
                    // Maps percent to a level: 80 gives FULL, 60 gives HIGH_75, 30 gives HIGH_50,
                    // 10 gives LOW, and 5 or less gives EMPTY, because every test is a strict
                    // greater-than.
                    if(dItem.battery_percent > 75){
                        dItem.battery_level = BatteryLevel.FULL.value();
                    }
                    else  if(dItem.battery_percent > 50){
                        dItem.battery_level = BatteryLevel.HIGH_75.value();
                    }
                    else  if(dItem.battery_percent > 20){
                        dItem.battery_level = BatteryLevel.HIGH_50.value();
                    }
                    else  if(dItem.battery_percent > 5){
                        dItem.battery_level = BatteryLevel.LOW.value();
                    }
                    else {
                        dItem.battery_level = BatteryLevel.EMPTY.value();
                    }
                }
            }
            permission = item.permission;
            try{
                // If permission is empty or not valid JSON, the exception is swallowed and
                // permList keeps its current contents.
                JSONObject jsonObject = new JSONObject(permission);
                if(permList == null){
                    permList = new HashMap<String, Integer>();
                }
                Iterator<String> keys = jsonObject.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    Integer value = jsonObject.getInt(key);
                    permList.put(key, value);
                }
            }catch (Exception ignored){
            }
        }
    }

    /*
    * 是否是窄屏设备
    */
    public boolean isNarrowScreenDevice(){
        // Mirrors isDoorbellWideScreen. A type 8 doorbell with no bound device is not narrow.
        if(type() == 3 || type() == 8) {
            if(!isSimpleDbell()){
                return !isWideScreen();
            }
            else {
                DeviceItem dItem = getBindDevice();
                if(dItem != null){
                    return !dItem.isWideScreen();
                }
            }
        }
        return false;
    }

    public int cloudPeriod() {
        // With if_cvr 1, period 1 gives 7 and period 2 gives 30, and any other period is returned
        // as is (e.g. 14 gives 14). With if_cvr 2, only period 3 gives 60. Every other combination
        // gives 0.
        int len = 0;
        if(if_cvr == 1) {
            if(period == 1) {
                len = 7;
            } else if (period == 2) {
                len = 30;
            } else {
                len = period;
            }
        } else if(if_cvr == 2) {
            if(period == 3) {
                len = 60;
            }
        }

        return len;
    }

    public int channelCount() {
        // A group counts its members only once both members and devices are set, and reports 1
        // otherwise. Type 30 counts accessories, which can be 0. Other types use device_channel,
        // with 0 or a negative value becoming 1.
        int nCount = 1;
        if (device_type == 65535) {
            if(members != null && devices != null) {
                nCount = devices.size();
            }
        } else {
            if (device_type == 30){
                nCount = (passive_device != null && passive_device.size() > 0) ? passive_device.size() : 0;
            }
            else {
                nCount = (device_channel > 0) ? device_channel : 1;
            }
        }
        return nCount;
    }

    public boolean isExtendValid(int nFunc, boolean addExtend) {
        // A group passes if any member has the bit. A group with no member list fails.
        if (device_type == 65535) {
            // 组内任一设备具备该能力即有效
            if(devices != null) {
                for (DeviceItem item : devices) {
                    if (item.isExtendValid(nFunc, addExtend)) {
                        return true;
                    }

                }
                return false;
            } else {
                return false;
            }
        } else {
            if (addExtend) {
                // For example, with supply capacity 0x40000000 and nFunc 30, shifting right by 30
                // leaves 1, so the result is true.
                return ((device_supply_capacity >> nFunc) & 0x01) != 0;
            } else {
                return ((device_extend_capacity >> nFunc) & 0x01) != 0;
            }
        }
    }

    public boolean isFuncCapacityValid(int nFunc) {
        // Tests bit nFunc of device_capacity_func. The CAPACITY_FUNC_* constants above can serve
        // as nFunc.
        return ((device_capacity_func >> nFunc) & 0x01) != 0;
    }

    // 版本
    public String version() {
        String version = null;
        // device_version may hold several ';'-separated parts, and the last one is the version.
        // For "hw2;V4.6.1" the result is "V4.6.1". Groups and empty strings give null.
        if (device_type != 65535 && !TextUtils.isEmpty(device_version)) {
            String[] versionNums = device_version.split(";");
            if (versionNums != null && versionNums.length > 0) {
                version = versionNums[versionNums.length-1];
            }
        }
        return version;
    }

    public boolean canUpgrade() {
        if (device_type != 65535) {
            // Needs a target version, a download URL, update_state 1 or 3, and a non-silent
            // upgrade. Groups can never upgrade.
            return !TextUtils.isEmpty(last_version) && !TextUtils.isEmpty(update_url) && ((update_state == 3) || (update_state == 1)) && (silence_upgrade == 0);
        }
        return false;
    }

    public boolean isForceUpgrade() {
        // Stricter than canUpgrade: it needs update_state 3 and force_upgrade 1, and it does not
        // check the device type.
        return !TextUtils.isEmpty(last_version) && !TextUtils.isEmpty(update_url) && (update_state == 3) && (force_upgrade == 1);
    }

    public boolean setUpgradeOk() {
        // This check keeps device_version untouched unless an upgrade was actually pending.
        if (device_type == 65535 || !canUpgrade()) {
            return false;
        }

        if (TextUtils.isEmpty(device_version) || !device_version.contains(";")) {
            device_version = last_version;
        } else {
            // Replaces only the last ';' segment. "hw2;V4.6.1" with last_version "V4.7.0" becomes
            // "hw2;V4.7.0".
            StringBuilder sb = new StringBuilder(device_version);
            sb.replace(device_version.lastIndexOf(";") + 1, device_version.length(), last_version);
            device_version = sb.toString();
        }

        // Clearing these makes canUpgrade false afterwards, so a second call returns false.
        last_version = "";
        update_url = "";
        update_description = "";
        update_state = 0;
        return true;
    }

    /**
     * Parsed once from image_url by getImageUrl. Later changes to image_url show up only after
     * updateImageUrl rebuilds it.
     */
    private ArrayList<HashMap<String, String>> imageList = null;
    public String getImageUrl(int channel, String quality) {
        String url = null;
        if(device_type == 65535) {
            // For a group, channel selects a member, and that member's channel 0 image is
            // returned. An index past the member list gives null.
            if(devices != null && channel < devices.size()) {
                DeviceItem deviceItem = devices.get(channel);
                return deviceItem.getImageUrl(0,quality);
            } else {
                return url;
            }
        } else {
            // A simple doorbell shows the bound device's image. With nothing bound, url stays
            // null.
            if(isSimpleDbell()){
                DeviceItem bindItem = getBindDevice();
                if(bindItem != null){
                    return bindItem.getImageUrl(channel, quality);
                }
            }
            else {
                try {
                    if (imageList == null && image_url != null) {
                        imageList = new ArrayList<HashMap<String, String>>();
                        JSONArray jsonArray = new JSONArray(image_url);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            for (String key : IMG_TYPE_LIST) {
                                map.put(key, jsonObj.getString(key));
                            }
                            imageList.add(map);
                        }
                    }

                    // If image_url was null, imageList is still null here, and the resulting
                    // exception is caught, giving null.
                    if ((imageList.size() > 0) && (channel < imageList.size())) {
                        url = imageList.get(channel).get(quality);
                    } else	{
                        url = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    url = null;
                }
            }

        }
        return url;
    }

    /**
     * Clears and re-parses imageList from image_url. If parsing fails partway, the list keeps only
     * the entries parsed before the failure.
     */
    public void updateImageUrl(){
        try {
            if (imageList == null) {
                imageList = new ArrayList<HashMap<String, String>>();
            }
            imageList.clear();
            JSONArray jsonArray = new JSONArray(image_url);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                for (String key : IMG_TYPE_LIST) {
                    map.put(key, jsonObj.getString(key));
                }
                imageList.add(map);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getImageUrl(int channel) {
        return getImageUrl(channel, IMG_TYPE_DEF);
    }

    public String getImageUrl() {
        return getImageUrl(0, IMG_TYPE_DEF);
    }

    /**
     * Cache of the permission JSON, filled lazily by getPermission and also updated by
     * updateSomeInfo.
     */
    private HashMap<String, Integer> permList = null;
    public int getPermission(String permName){
        if (device_type == 65535) {
            return -1;
        }
        // Parsed only once. After that, a new permission string is picked up only through
        // updateSomeInfo.
        if(permList == null && !TextUtils.isEmpty(permission)){
            try{
                JSONObject jsonObject = new JSONObject(permission);
                permList = new HashMap<String, Integer>();

                Iterator<String> keys = jsonObject.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    Integer value = jsonObject.getInt(key);
                    permList.put(key, value);
                }
            }catch (Exception ignored){
            }
        }
        // Groups, unparseable JSON and unknown names all give -1.
        if(permList != null && permList.containsKey(permName)){
            return permList.get(permName);
        }

        return -1;
    }

    public boolean hasPermission(String permName){
        // Only the exact value 1 counts as granted, so 0, -1 and any other number are all refused.
        return getPermission(permName) == 1;
    }

    public String getAccessoryName(String id){
        // A null id gives "Device". An id with no matching accessory is returned unchanged.
        // Otherwise the first matching accessory's name is returned.
        String accessoryName = "Device";
        if(id != null ){
            // 找不到对应子设备时返回id本身
            accessoryName = id;
            boolean isFind = false;
            if(!TextUtil.isListEmpty(passive_device)){
                Iterator<AccessItem> it = passive_device.iterator();
                AccessItem cItem;
                while (!isFind && it.hasNext()) {
                    cItem = it.next();
                    if(TextUtil.objectEquals(id, cItem.physical_id)){
                        accessoryName = cItem.device_name;
                        isFind = true;
                    }
                }
            }
        }
        return accessoryName;
    }

    public AccessItem getAccessItem(String accessory_id){
        if(passive_device != null){
            for(AccessItem accessItem : passive_device){
                if(accessItem.physical_id.equals(accessory_id)){
                    return accessItem ;
                }
            }
        }

        return null;
    }

    @Override
    public final boolean fromJsonObj(JSONObject jsonObj) {
        boolean success = true;

        // Capabilities are derived after Nson fills the fields, so they see the new values. Any
        // exception, from either step, makes the result false.
        try {
            Nson.fromJson(this, jsonObj);
            parseDeviceCapacityFunc();
            parseDeviceCapacityCtrl();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }

    public boolean versionFromJson(JSONObject jsonObj) {
        return false;
    }

    /**
     * Writes the seven upgrade fields into the given object and returns that same object.
     * versionToString passes a fresh one.
     */
    public JSONObject versionToJson(JSONObject jsonObj) {
        try {
            jsonObj.put("device_version", device_version);
            jsonObj.put("last_version", last_version);
            jsonObj.put("update_url", update_url);
            jsonObj.put("update_description", update_description);
            jsonObj.put("force_upgrade", force_upgrade);
            jsonObj.put("silence_upgrade", silence_upgrade);
            jsonObj.put("update_state", update_state);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    @Override
    public String toString() {
        return toJsonObj().toString();
    }

    public boolean versionFromString(String strJson) {
        boolean success = true;
        try {
            JSONObject jsonObj = new JSONObject(strJson);
            success = versionFromJson(jsonObj);

        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    public String versionToString() {
        return versionToJson(new JSONObject()).toString();
    }

    public boolean parseDeviceCapacityFunc() {
        return DeviceCapacity.updateCapacity(this);
    }

    public boolean parseDeviceCapacityCtrl() {
        return DeviceCapabilities.applyCapabilities(this);
    }

    @Override
    public boolean equals(Object o) {
        boolean success = false;
        // Two items are equal when they have the same device_type and physical_id. physical_id
        // must be non-null on this side.
        if (o != null && o instanceof DeviceItem) {
            DeviceItem item = (DeviceItem) o;
            if (device_type == item.device_type)
                success = physical_id.equals(item.physical_id);
        }
        return success;
    }

    /**
     * Both branches build the item the same way. For a group, the constructor has already set gid
     * to the id, so setting it again here has no further effect.
     */
    public static DeviceItem newInstance(String id, int type) {
        DeviceItem item = null;
        switch (type){
            case 	65535:
                item = new DeviceItem(id, type);
                item.gid = id;
                break;
            default:
                item = new DeviceItem(id, type);
                break;
        }
        return item;
    }

    public DeviceItem(String id, int type) {
        physical_id = id;
        device_type = type;

        if (type == 65535) {
            gid = id;
        }
    }

    public int type() {
        return device_type;
    }



    public static DeviceItem createFromJson(JSONObject o) {
        DeviceItem item = null;
        try {
            String id = null;
            int type = -1;
            // With physical_id present, device_type is required, and a missing one throws, so null
            // is returned. Without it, gid makes a group. With neither, an item with a null id and
            // type -1 is still built. A false result from fromJsonObj does not stop the item from
            // being returned.
            if (o.has("physical_id")) {
                id = o.getString("physical_id");
                type = o.getInt("device_type");
            } else if (o.has("gid")) {
                id = o.getString("gid");
                type = 65535;
            }

            item = newInstance(id, type);
            if (item != null) {
                item.fromJsonObj(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public String getDeviceName()
    {
        // Groups use gname. Devices use device_name.
        if (device_type == 65535) {
            return gname;
        } else {
            return device_name;
        }
    }

    @Override
    public int compareTo(DeviceItem another) {
        // The arguments are reversed, so sorting puts the newest first: create_time 200 sorts
        // before 100.
        return Long.valueOf(another.create_time).compareTo(create_time);
    }

    public boolean isNightLightOn() {
        return light_switch != 0;
    }

    public boolean isSimpleDbell(){
        return device_type == 8;
    }

    public boolean isChimeon() {
        return chime != 0;
    }

    public boolean isAnsweron() {
        return answering != 0;
    }

    public boolean isWideScreen(){
        // "1920*1080" is wide. A square size, or a missing HD entry, is not.
        Size hd = getStream(STREAM_HD);
        return hd != null && hd.height < hd.width;
    }

    public DeviceItem getBindDevice(){
        // Only entries marked in use are considered. The first such entry whose lookup runs with a
        // non-null DeviceManager decides the result, which is null if that device is unknown.
        if(!TextUtil.isListEmpty(passive_device)){
            for (AccessItem item : passive_device){
                if(item.isUseon()){
                    DeviceManager dm = DeviceManager.getInstance();
                    if(dm != null){
                        return dm.getDevice(item.physical_id);
                    }
                }
            }
        }
        return null;
    }

    public boolean hasBindDLampDevice(){
        if(!TextUtil.isListEmpty(passive_device)){
            for (AccessItem item : passive_device){
                // Only the first in-use accessory is checked, against type 6.
                if(item.isUseon()){
                    return item.device_type == 6;
                }
            }
        }
        return false;
    }

    public String getBindDeviceId(){
        if(!TextUtil.isListEmpty(passive_device)){
            for (AccessItem item : passive_device){
                if(item.isUseon()){
                    return item.physical_id;
                }
            }
        }
        return null;
    }

    public String getBindDeviceId(int type){
        if(!TextUtil.isListEmpty(passive_device)){
            for (AccessItem item : passive_device){
                // The parameter is matched against each accessory's channel_id, not its
                // device_type.
                if(item.channel_id == type){
                    return item.physical_id;
                }
            }
        }
        return null;
    }

    private HashMap<String, Size> streamList = null;
    public Size getStream(String stream){
        try {
            // Built on the first call that has a non-null resolution. A missing HD, SD or LD key
            // throws, and that is caught and logged.
            if (streamList == null && resolution != null) {
                streamList = new HashMap<String, Size>();
                JSONObject jsonObject = new JSONObject(resolution);
                for (String key : STREAM_LIST) {
                    String wh = jsonObject.getString(key);
                    // 格式为 宽*高
                    String[] str = wh.split("\\*");
                    if (str != null && 2 <= str.length) {
                        int width = Integer.valueOf(str[0]);
                        int height = Integer.valueOf(str[1]);
                        streamList.put(key, new Size(width, height));
                    }
                }
            }
            if (streamList != null) {
                return streamList.get(stream);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isDetecton() {
        // microwave_switch defaults to -1, so detection reads as on until a value is set.
        return microwave_switch != 0;
    }

    public void setDetect( int microwave_switch) {
        this.microwave_switch = microwave_switch;
    }

    /**
     * A typed sensor value. getTemperature reads entries of type 1, and getHumidity reads entries
     * of type 2.
     */
    public class  SensorReading implements Serializable {
        private static final long serialVersionUID = 1L;
        int type;
        double value;
    }

    public int getTemperature() {
        int tempValue = 0;
        // Returns the first type 1 reading, rounded: 21.5 gives 22. A null or empty list, or no
        // match, gives 0, the same as a real reading of 0. getHumidity below works the same way
        // for type 2.
        for(int index = 0; temperature_humidity_list != null && index < temperature_humidity_list.size(); index++){
            SensorReading sensorReading = temperature_humidity_list.get(index);
            if (sensorReading.type == 1)
            {
                tempValue = (int)Math.round(sensorReading.value);
                break;
            }
        }

        return tempValue;
    }

    public int getHumidity(){
        int humValue = 0;
        for(int index = 0; temperature_humidity_list != null && index < temperature_humidity_list.size(); index++){

            SensorReading sensorReading = temperature_humidity_list.get(index);
            if (sensorReading.type == 2)
            {
                humValue = (int)Math.round(sensorReading.value);
                break;
            }
        }

        return humValue;
    }

    public boolean fillDevices(List<DeviceItem> deviceList){
        boolean isSuc = false;
        // Rebuilds devices in member order, taking the first item in deviceList whose physical_id
        // matches each member id. It returns true only when every member was found, and an empty
        // members list also gives true.
        if(members != null && deviceList != null){
            // Sorts members in place, so the caller's list is reordered too.
            Collections.sort(members);
            if(devices != null){
                devices.clear();
            }
            else{
                devices = new ArrayList<DeviceItem>();
            }
            for(String id : members){
                for(int i = 0; i < deviceList.size(); i++){
                    DeviceItem item = deviceList.get(i);
                    if(id.equals(item.physical_id)){
                        devices.add(item);
                        break;
                    }
                }
            }
            isSuc = members.size() == devices.size();
        }

        return isSuc;
    }

    public void setDevice(int index, DeviceItem item){
        if(devices != null){
            // Replaces in place. An index outside the current list throws from List.set.
            devices.set(index, item);
        }
    }

    public DeviceItem getDevice(int index){
        // The index is bounded by channelCount, which for a group equals the member count.
        if(devices != null && devices.size() > 0 && index < channelCount()){
            return devices.get(index);
        }

        return null;
    }

    public String gname;                          ///<组名
    public long device_capacity_func;			  ///<设备能力(位值),用于确定设备支持的功能
    public long capacity_setting_item;			  ///<设备能力配置项(位值),用于确定设备可以设置的功能
    public long capacity_setting_switch;          ///<设备能力配置项开关(位值)
    public long capacity_setting_switch_status;   ///<设备能力配置项开关状态(位值)
    public String auto_temp = "";                 ///<自动运行温度
    public int temp_show_type;                    ///<温度显示类型
    public double temp_differential;              ///<变温值
    public double cool_temp = 69.0;               ///<制冷温度
    public double heat_temp = 69.0;               ///<制热温度
    public String sleep_time = "";                ///<休眠数据
    public double ven_temp = 69.0;                ///<通风温度
    // 光照亮度
    public int light_brightness;
    public double current_temp = 69.0;            ///<当前温度
    public double current_hum = 23.0;             ///<当前湿度
    public int vent_ctrl_mode;
    public double temp_offset_value;              ///<温度补偿值
    public int adjust_remain_time;
    public String priority_did = "";
    public int temp_bound_switch;
    public double low_bound_temp = 69.0;
    public double high_bound_temp = 79.0;
    public int control_mode;                      ///<控制方式
    public int vent_open_percent;                 ///<排气扇开启百分比
    public double dry_temp = 69.0;                ///<除湿温度
    public int backlight_switch;                  ///<屏幕背光灯开关
    public String backlight_time = "";            ///<背光时间
    public int auto_power = 1;
    public int schedule_learning = 1;
    public int schedule_on;
    public String nick_name = "";
    public int locked = 1;
    public int auto_lock;
    public int lock_duration;
    public int curtain_mode;

    public String location_zipcode = "";          ///<所在地邮编


    List<SensorReading> temperature_humidity_list;
    /**
     * Member ids of a group, consumed by fillDevices. channelCount needs it to be non-null before
     * it will count members.
     */
    public List<String> members;

    // 微波侦测开关
    public int microwave_switch = -1;

    // 报警录像时长
    public int alarm_record_duration;

    public long next_water_time;

    public int screen_mode;

    // 灯光颜色
    public int light_color;
}

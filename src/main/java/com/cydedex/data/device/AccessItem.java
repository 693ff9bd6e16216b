/*
 * Record for an accessory or sub-device. Nson fills its public state fields from JSON, and
 * fromJsonObj then lets a non-empty trigger_id replace physical_id. An instance can also be seeded
 * from a DeviceItem's identity fields. Instances sort by channel_id. A static helper maps a device
 * type code to an icon drawable, and isExtendValid tests single bits in the extend or supply
 * capability masks.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.base.BaseItem;
import com.cydedex.support.util.Logger;
import com.obvelix.nson.Nson;

import java.util.List;

import org.json.JSONObject;

public class AccessItem extends BaseItem implements Comparable<AccessItem> {

    private static final long serialVersionUID = 1;

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    /*dev就有属性*/
    public int free = 0;
    public String device_name = "";            //设备名称
    public String device_model = "";           //机型
    public String local_pwd = "";            //访问密码
    public int channel_id = 0;                 //通道号
    public int device_channel = 0;             //通道数

    /**
     * fromJsonObj can replace this with trigger_id.
     */
    public String physical_id;            //设备id
    public int use_on = 0;                 //是否在使用套餐：0表示没有使用
    public int support_cvr;
    /**
     * Starts at BatteryLevel.UNSUPPORT's value until JSON supplies a level.
     */
    public int battery_level = BatteryLevel.UNSUPPORT.value();
    public int battery_percent = -1;
    public String aes_key = "";
    public int device_type;                //设备类型
    public long create_time;         //设备创建时间

    //p2p的连接信息
    public boolean isHasNetworkStatus = false;            //是否有p2p的
    public int device_online = 0;
    public String hub_id;

    // 家庭卫士子模块连接态
    public int buzzer_trigger = 0;    //触发蜂鸣器
    public int mode_buzzer = 0;        //关闭蜂鸣器的触发计划开关
    public int buzzer_last = 10;        //蜂鸣器长鸣时间
    public int is_buzzering = 0;        //是否处于蜂鸣状态
    public int controller_event = 0;    //子设备事件上报标志，==1 上报遥控按键事件，  ==2 上报遥控按键事件+布撤防动作变化
    public boolean isFake = false;            //假的门锁设备
    public int device_extend_capacity = 0;    //扩展能力值
    public int device_supply_capacity = 0;    //supply 能力值
    public int water_level = 0;                                //水位传感器当前值
    public int water_trend = -1;                            //电子浮球液位变化趋势，0 未变化，1 低 2 高
    public int device_backlight = 0x80;
    /**
     * Stays null until JSON supplies a list, so check for null before iterating.
     */
    public List<HoleItem> hole_list = null;// 集线器下的网关支持的孔位;
    //温湿度子设备数据
    public double current_temp = 69;
    public double current_hum = 23;

    //恒温控制器主机数据
    public int vent_ctrl_mode = 0;        //通气控制模式：0-AUTO, 1-OFF, 2-ON
    public int control_mode = 0;        //控制模式：0-OFF，1-HEAT，2-COOL
    public int vent_open_percent = 0;    //通气孔开口百分比：0-0%，1-20%， 2-40%，3-60%,4-80%,5-100%
    public double temp_offset_value = 0.0;    //温度偏移值

    //其他属性
    public String nick_name = "";                    //昵称    液晶温度计...
    public String bind_did = "";            //绑定的主设备


    //门锁
    public int locked = 1;                    //锁状态
    public int auto_lock = 0;                //自动加锁开关
    public int lock_duration = 0;            //锁延迟关闭的时长
    public int night_level = 1;            //夜览等级

    public int nightvision = 1;
    public int alarm_duration = 10;            //刷卡及触发声音及所有告警自动关闭的时长
    public int power_mode = 1;                 //1:按键是否带电    0:断电。
    public int lock_mode = 0;                 //0表示自动门锁模式，1表示挂机模式
    public int max_run_time = 0;                //门锁能工作的最大时间
    public int device_capacity = 0;        //设备能力
    public String device_version = "";       //设备版本号
    public int mute = 0;                     //0:关闭默认开启
    public int imageflip = 0;

    public int no_read_num = 0;            //未读事件个数

    public int light_switch = 0;             //指示灯开关
    public int frame_rate;              //帧率
    public int device_volume = 0;
    public int curtain_mode = 0;
    public String trigger_id;           //省电触发设备pid
    public String preset_name;

    /**
     * Null until JSON supplies a schedule.
     */
    public NextWaterScheduleBean next_water_schedule;
    public String time_zone;

    public boolean isUseon() {
        return use_on != 0;
    }

    /**
     * The sense is inverted compared with isUseon: this returns true when free is 0, which is the
     * default.
     */
    public boolean isFree() {
        return free == 0;
    }

    public boolean isBuzzering() {
        return is_buzzering == 1;
    }

    /**
     * Tests one bit of the chosen mask. For example, bit 3 with device_extend_capacity 0b1000
     * gives true, and with 0b0100 gives false. Java masks shift counts to five bits, so bit 32
     * tests bit 0 again.
     */
    public boolean isExtendValid(int extendChannelBit, boolean bSupplyExtend) {
        if (bSupplyExtend)
            return (device_supply_capacity & (1 << extendChannelBit)) != 0;
        else
            return (device_extend_capacity & (1 << extendChannelBit)) != 0;
    }

    public AccessItem() {
    }

    /**
     * Copies only the identity fields, and device_type comes from base.type(). Every other field
     * keeps its declared default.
     */
    public AccessItem(DeviceItem base) {
        device_type = base.type();
        physical_id = base.physical_id;
        device_name = base.device_name;
        device_model = base.device_model;
    }

    /**
     * Types not listed fall back to product_icon_default. For example, type 29 gives
     * product_icon_lock and type 99 gives the default. Each call logs the type.
     */
    public static int getAccIcon(int type) {
        int resId = R.drawable.product_icon_default;
        Logger.debug("Device type = " + type);
        switch (type) {
            case 10:
                resId = R.drawable.product_icon_pir;
                break;
            case 29:
                resId = R.drawable.product_icon_lock;
                break;
            case 25:
                resId = R.drawable.product_icon_irrigator;
                break;
            case 13:
                resId = R.drawable.product_icon_emer_btn;
                break;
            case 11:
                resId = R.drawable.product_icon_smoke;
                break;
            case 12:
                resId = R.drawable.product_icon_gas;
                break;
            case 9:
                resId = R.drawable.product_icon_door_sensor;
                break;
            case 17:
                resId = R.drawable.product_icon_sound_light;
                break;
            case 18:
                resId = R.drawable.product_icon_remote;
                break;
            case 24:
                resId = R.drawable.product_icon_water;
                break;
            case 20:
                resId = R.drawable.dev_icon_thermostat;
                break;
            case 28:
                resId = R.drawable.dev_icon_curtain;
                break;
            case 32:
                resId = R.drawable.dev_icon_ceiling_lamp;
                break;
            case 33:
                resId = R.drawable.dev_icon_curtain_third;
                break;
        }
        return resId;
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        boolean ret = true;
        try {
            Nson.fromJson(this, json);
            // Both checks are needed. The key must be in this JSON, so a trigger_id left over from
            // an earlier parse is not applied again. The parsed value must be non-empty, so an
            // empty trigger_id leaves physical_id as the JSON set it.
            if (json.has("trigger_id") && !TextUtils.isEmpty(trigger_id)) {
                // trigger_id拷贝到physical_id
                physical_id = trigger_id;
            }
        }
        catch (Exception e) {
            // Any exception during mapping yields false, so createFromJson discards the object.
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    @Override
    public JSONObject toJsonObj() {
        return Nson.toJson(this);
    }

    /**
     * Returns null for null JSON or a failed parse.
     */
    public static AccessItem createFromJson(JSONObject obj) {
        return BaseItem.createFromJson(AccessItem.class, obj);
    }

    @Override
    public int compareTo(AccessItem another) {
        // Sorts ascending by channel_id, and equal channels compare as 0. Integer.compareTo avoids
        // the overflow that subtracting the two ints could cause. A null argument throws
        // NullPointerException.
        return Integer.valueOf(channel_id).compareTo(another.channel_id);
    }
}

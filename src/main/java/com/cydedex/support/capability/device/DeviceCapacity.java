/*
 * Works out a device's capability bit masks from its type, extension flags, CVR fields and
 * ownership, and ORs them into device_capacity_func, capacity_setting_item,
 * capacity_setting_switch and capacity_setting_switch_status on the given DeviceItem.
 * updateCapacity first sets bits for each type in a switch. It then adds bits that apply to any
 * type; for type 1, three of those setting bits come from the attached passive devices instead of
 * from the device itself. It ends with applyCustomSettings, which in a customised brand build
 * clears setting bits whose custom item is not needed. That pass must stay last so it can remove
 * bits set by any earlier step.
 */
package com.cydedex.support.capability.device;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;

/**
 * 设备功能能力
 */
public class DeviceCapacity {

    /**
     * Changes dev in place and always returns true. Every step only ORs bits in, so the result
     * keeps any bit the item already held, including bits from an earlier call.
     */
    public static boolean updateCapacity(DeviceItem dev) {
        // The branch is chosen by dev.type(), not the device_type field. Types with no case, such
        // as 4 or 5, get no per-type bits and fall through to default.
        switch (dev.type()) {
            // Types 0 and 35 share one body that sets bit 0 in both the function mask and the
            // setting mask. Types 1, 22 and 23 get the same bits.
            case 0:
            case 35: {
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 1L;
                break;
            }
            case 1: {
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 1L;
                break;
            }
            // Type 2 gets function bit 0 but not setting bit 0.
            case 2: {
                dev.device_capacity_func |= 1L;
                break;
            }
            case 3: {
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 1L;
                dev.capacity_setting_item |= 0x400L;
                dev.capacity_setting_item |= 0x800L;
                // The switch bit 3 (8L) is always set here, but its status bit is set only when
                // isChimeon() is true. So the status bit is never set for this switch without the
                // switch bit.
                dev.capacity_setting_switch |= 8L;
                if(dev.isChimeon()) {
                    dev.capacity_setting_switch_status |= 8L;
                }
                break;
            }
            // Type 6 adds setting bits 0, 9 (0x200), 22 (0x400000) and 18 (0x40000).
            case 6: {
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 1L;
                dev.capacity_setting_item |= 0x200L;
                dev.capacity_setting_item |= 0x400000L;
                dev.capacity_setting_item |= 0x40000L;
                break;
            }
            case 7: {
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 1L;
                dev.capacity_setting_item |= 0x80000L;
                dev.capacity_setting_item |= 0x100000L;
                break;
            }
            case 8: {
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 1L;
                dev.capacity_setting_item |= 0x400L;
                dev.capacity_setting_item |= 0x800L;
                dev.capacity_setting_switch |= 8L;
                if(dev.isChimeon()) {
                    dev.capacity_setting_switch_status |= 8L;
                }

                // Type 8 starts with the same bits as type 3. It adds type 6's three extra bits
                // (0x200, 0x400000, 0x40000) only when hasBindDLampDevice() is true.
                if(dev.hasBindDLampDevice()){
                    dev.capacity_setting_item |= 0x200L;
                    dev.capacity_setting_item |= 0x400000L;
                    dev.capacity_setting_item |= 0x40000L;
                }
                break;
            }
            case 14: {
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 1L;
                dev.capacity_setting_item |= 0x200L;
                dev.capacity_setting_item |= 0x40000L;
                dev.capacity_setting_item |= 0x10000L;
                break;
            }
            case 15: {
                // Types 15 and 16 set function bit 1 (2L) instead of function bit 0.
                dev.device_capacity_func |= 2L;
                dev.capacity_setting_item |= 1L;
                dev.capacity_setting_item |= 0x10L;
                dev.capacity_setting_item |= 0x100L;
                break;
            }
            case 16: {
                dev.device_capacity_func |= 2L;
                dev.capacity_setting_item |= 1L;
                dev.capacity_setting_item |= 0x10L;
                dev.capacity_setting_item |= 0x100L;
                // Bit 6 (0x40) is set only when extension 15 is not valid, and the common check
                // below adds bit 7 (0x80) when it is. Before customisation, a type 16 device
                // therefore ends with exactly one of the two bits.
                if (!dev.isExtendValid(15, true)) {
                    dev.capacity_setting_item |= 0x40L;
                }
                break;
            }
            // Type 19 sets no function bit; it gets setting bits 26 to 30 plus bit 0.
            case 19: {
                dev.capacity_setting_item |= 0x4000000L;
                dev.capacity_setting_item |= 0x8000000L;
                dev.capacity_setting_item |= 0x10000000L;
                dev.capacity_setting_item |= 0x20000000L;
                dev.capacity_setting_item |= 0x40000000L;
                dev.capacity_setting_item |= 1L;
                break;
            }
            case 22:
            case 23: {
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 1L;
                break;
            }
            // Type 30 is the only type given both function bits 0 and 1. It also gets setting bit
            // 31 (0x80000000), which applyCustomSettings has no entry for.
            case 30: {
                dev.device_capacity_func |= 1L;
                dev.device_capacity_func |= 2L;
                dev.capacity_setting_item |= 0x80000000L;
                dev.capacity_setting_item |= 1L;
                break;
            }
            // Type 31 sets setting bits 16 and 15 but not setting bit 0.
            case 31:
                dev.device_capacity_func |= 1L;
                dev.capacity_setting_item |= 0x10000L;
                dev.capacity_setting_item |= 0x8000L;
                break;
            default:
                break;
        }
        // Function bit 2 (4L) needs both support_cvr and if_cvr to equal 1.
        if (dev.support_cvr == 1) {
            if(dev.if_cvr == 1){
                dev.device_capacity_func |= 4L;
            }
        }
        // Switch bit 5 (0x20) is offered only when extension 22 is valid and microwave_switch is
        // not -1. Its status bit additionally needs isDetecton().
        if(dev.isExtendValid(22,false)){
            if (dev.microwave_switch != -1) {
                dev.capacity_setting_switch |= 0x20L;
                if (dev.isDetecton()) {
                    dev.capacity_setting_switch_status |= 0x20L;
                }
            }
        }
        // Setting bit 1 comes from extension 23 for every type except 1 and 2, and not when the
        // device_type field is 30. That last test reads the field while the other two call type().
        if(dev.isExtendValid(23,false) && dev.device_type != 30 &&
            dev.type() != 1 && dev.type() != 2){
            dev.capacity_setting_item |= 2L;
        }
        if(dev.isExtendValid(26,false)){
            dev.capacity_setting_item |= 0x200000L;
        }
        // Extensions 15 and 16 add bits 7 and 3 for every type, type 1 included.
        if(dev.isExtendValid(15,true)){
            dev.capacity_setting_item |= 0x80L;
        }
        if(dev.isExtendValid(16,true)){
            dev.capacity_setting_item |= 8L;
        }
        // Type 1 takes bits 14, 24 and 23 from its passive devices, while other types test the
        // same extensions on themselves. For example, a type 3 device with extensions 2 and 11
        // both valid gets 0x4000. Type 30 is kept out of bit 23.
        if (dev.type() == 1) {
            addPassiveCapacity(dev);
        } else {
            if((dev.isExtendValid(2,false) && dev.isExtendValid(11,false))){
                dev.capacity_setting_item |= 0x4000L;
            }
            if(dev.isExtendValid(7,true) && dev.type() != 30){
                dev.capacity_setting_item |= 0x800000L;
            }
            if(dev.isExtendValid(14,true)){
                dev.capacity_setting_item |= 0x1000000L;
            }
        }

        // Bit 16 here needs ownership and support_cvr, but not if_cvr. Types 14 and 31 already set
        // bit 16 unconditionally above.
        if(dev.isOwned() && dev.support_cvr == 1){
            dev.capacity_setting_item |= 0x10000L;
        }

        // Runs after every other step so the customisation can remove any bit they set.
        applyCustomSettings(dev);
        return true;
    }

    /**
     * Sets each of bits 14, 24 and 23 when at least one passive device passes that bit's check.
     * Bit 14 needs extensions 2 and 11 valid on the same AccessItem. The booleans skip re-testing
     * a bit once it is found, and a null or empty list adds nothing.
     */
    private static void addPassiveCapacity(DeviceItem dev) {
        if (dev.passive_device != null && dev.passive_device.size() > 0) {
            boolean frame_rate = false, door_chime = false, schedule = false;
            for (int i = 0; i < dev.passive_device.size(); i++) {
                AccessItem access = dev.passive_device.get(i);
                if (!frame_rate && access.isExtendValid(2, false) &&
                        access.isExtendValid(11, false)) {
                    dev.capacity_setting_item |= 0x4000L;
                    frame_rate = true;
                }
                if(!door_chime && access.isExtendValid(14,true)){
                    dev.capacity_setting_item |= 0x1000000L;
                    door_chime = true;
                }
                if(!schedule && access.isExtendValid(7,true)){
                    dev.capacity_setting_item |= 0x800000L;
                    schedule = true;
                }
            }
        }
    }

    // 定制版本中去掉未启用的设置项
    private static void applyCustomSettings(DeviceItem dev) {
        // Builds that are not customised keep every bit. Otherwise each unneeded CustomItem
        // setting clears one bit, at indices 0 through 30 in order and then 32, so bit 31 is never
        // cleared here.
        if (BrandConfig.isCustomised()) {
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.share_mgr)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 0);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.smart_access)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 1);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.preset_setting)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 2);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.motion_trace)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 3);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.signal_strength)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 4);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_light_setting)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 5);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.buzzer_setting)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 6);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.door_chime)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 7);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.network_state)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 8);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.light_schedule)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 9);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.ring_alert)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 10);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.voice_msg)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 11);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.detection_area)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 12);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.detection_setting)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 13);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.sound_detection)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 14);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_vision)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 15);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.cloud_service)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 16);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.storage_mgr)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 17);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.light_control)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 18);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.temperature)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 19);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.humidity)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 20);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.blue_tooth)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 21);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.night_vision_schedule)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 22);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.device_volume)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 23);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.frame_rate)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 24);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.motion_clip_length)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 25);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.thermostat_schedule)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 26);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.z_smart)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 27);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.temp_protect)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 28);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.usage_data)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 29);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.back_light_adjust)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 30);
            }
            if (!CustomItem.isNeeded(CydedexApp.customItem.dev_setting.power_management)) {
                dev.capacity_setting_item = clearBit(dev.capacity_setting_item, 32);
            }

        }
    }

    /**
     * Builds a one-bit mask and ANDs num with its complement. For example, num 0x409 with bit 3
     * gives mask 0x8 and a result of 0x401. The mask starts from 1L so bit 32 shifts correctly; an
     * int 1 shifted by 32 would wrap back to bit 0.
     */
    private static long clearBit(long num, int bit) {
        long mask = 1L << bit;
        return (~mask) & num;
    }

}

/*
 * Turns a device's extend codes into capability bits on its DeviceItem fields. Some codes add a
 * bit to capacity_setting_switch, and the same bit goes into capacity_setting_switch_status when
 * the matching state is on: mute, night vision 1, image flip 3 or night light. Other codes add
 * bits to capacity_setting_item. Bits are only ORed in, never cleared. Type 1 devices take three
 * item bits from their passive devices; other devices take them from their own codes.
 */
package com.cydedex.support.capability.device;

import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;

public class DeviceCapabilities
{
    /**
     * Set device capabilities item flag from the device's extend codes
     *
     * @param device device item
     * @return always true
     */
    public static boolean applyCapabilities(DeviceItem device)
    {
        // Worked case: with code 20 valid and imageflip 3, bit 4 lands in both switch fields; with
        // imageflip 0, only capacity_setting_switch gets it.
        if (device.isExtendValid(16, false)) {
            device.capacity_setting_switch |= 2L;
            if (device.isMuteon()) {
                device.capacity_setting_switch_status |= 2L;
            }
        }
        if (device.isExtendValid(17, false)) {
            device.capacity_setting_item |= 0x20000L;
        }
        // Code 19 yields 0x10 only while isExtendValid(2, true) is false.
        if (device.isExtendValid(19, false) && !device.isExtendValid(2, true)) {
            device.capacity_setting_switch |= 0x10L;
            if (device.nightvision == 1) {
                device.capacity_setting_switch_status |= 0x10L;
            }
        }
        if (device.isExtendValid(20, false)) {
            device.capacity_setting_switch |= 4L;
            if (device.imageflip == 3) {
                device.capacity_setting_switch_status |= 4L;
            }
        }
        if (device.isExtendValid(25, false)) {
            device.capacity_setting_item |= 4L;
        }
        // Code 28 sets an item bit and a switch bit together.
        if (device.isExtendValid(28, false)) {
            device.capacity_setting_item |= 0x20L;
            device.capacity_setting_switch |= 1L;
            if (device.isNightLightOn()) {
                device.capacity_setting_switch_status |= 1L;
            }
        }

        // type 1 takes these flags from its passive devices
        if (device.type() == 1) {
            applyPassiveCapabilities(device);
        }
        else {
            // The else-if means a non-type-1 device gets 0x2000 or 0x1000, never both, while the
            // passive path can set both.
            if (device.isExtendValid(17, true)) {
                device.capacity_setting_item |= 0x2000L;
            }
            else if (device.isExtendValid(1, true)) {
                device.capacity_setting_item |= 0x1000L;
            }

            if (device.isExtendValid(2, true)) {
                device.capacity_setting_item |= 0x8000L;
            }
        }

        return true;
    }

    private static void applyPassiveCapabilities(DeviceItem device)
    {
        // A null or empty list leaves all three passive-derived bits unset.
        if (device.passive_device == null || device.passive_device.size() <= 0) {
            return;
        }
        boolean haveLeftRight = false;
        boolean haveJustly = false;
        boolean haveVolume = false;
        // each flag is set once, by the first passive device that has it
        for (int i = 0; i < device.passive_device.size(); i++) {
            AccessItem passive_device = device.passive_device.get(i);
            if (!haveLeftRight && passive_device.isExtendValid(1, true)) {
                device.capacity_setting_item |= 0x1000L;
                haveLeftRight = true;
            }
            if (!haveJustly && passive_device.isExtendValid(2, true)) {
                device.capacity_setting_item |= 0x8000L;
                haveJustly = true;
            }
            if (!haveVolume && passive_device.isExtendValid(17, true)) {
                device.capacity_setting_item |= 0x2000L;
                haveVolume = true;
            }
        }
    }
}

package com.cydedex.immersionbar;

import java.lang.reflect.Method;

/**
 * Checks for system builds whose window frame differs from stock Android.
 */
public class RomUtils {

    /**
     * EMUI 3.x counts the navigation bar into the keyboard height, like Android 4.4.
     */
    public static boolean needsNavigationBarOffset() {
        String emui = getSystemProperty("ro.build.version.emui");
        return emui != null && emui.contains("EmotionUI_3");
    }

    /**
     * Reads a system property through android.os.SystemProperties. Returns null where the class or
     * the property cannot be read.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            return value == null || value.length() == 0 ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}

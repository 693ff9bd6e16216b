/*
 * Reports platform support as always true and declares an empty holder type.
 */
package com.cydedex.support.util;

public final class AppFlags {

    public static boolean isSupported() {
        return true;
    }

    private static FlagHolder holder = null;

    public static final class FlagHolder {

    }
}

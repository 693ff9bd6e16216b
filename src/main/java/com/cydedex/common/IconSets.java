package com.cydedex.common;

public final class IconSets {

    /**
     * ICON_SET_C and ICON_SET_D hold identical values, so a change meant for both must be made in
     * each.
     */
    public static final int[] ICON_SET_A = {2130837629, 2130837630, 2130837631, 2130837632};
    public static final int[] ICON_SET_B = {2130837616, 2130837616};
    public static final int[] ICON_SET_C = {2130839125, 2130839126, 2130839127, 2130839128, 2130839129};
    public static final int[] ICON_SET_D = {2130839125, 2130839126, 2130839127, 2130839128, 2130839129};
}

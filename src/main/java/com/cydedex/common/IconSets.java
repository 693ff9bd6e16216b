/*
 * Holds fixed, public arrays of drawable resource IDs, each an ordered set of images that callers
 * pick from by index.
 */
package com.cydedex.common;

import com.cydedex.R;

public final class IconSets {

    public static final int[] ICON_SET_A = {R.drawable.adddev_wifi_connect_1, R.drawable.adddev_wifi_connect_2, R.drawable.adddev_wifi_connect_3, R.drawable.adddev_wifi_connect_4};
    /**
     * Both entries name the same drawable, so either index gives the same image.
     */
    public static final int[] ICON_SET_B = {R.drawable.adddev_wait_start, R.drawable.adddev_wait_start};
    public static final int[] ICON_SET_C = {R.drawable.talk_anim_1, R.drawable.talk_anim_2, R.drawable.talk_anim_3, R.drawable.talk_anim_4, R.drawable.talk_anim_5};
    /**
     * Same five drawables in the same order as ICON_SET_C, held in a separate array object.
     */
    public static final int[] ICON_SET_D = {R.drawable.talk_anim_1, R.drawable.talk_anim_2, R.drawable.talk_anim_3, R.drawable.talk_anim_4, R.drawable.talk_anim_5};
}

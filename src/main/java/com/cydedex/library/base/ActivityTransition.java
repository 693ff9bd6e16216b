package com.cydedex.library.base;

import android.app.Activity;

/**
 * The animation an activity runs when it opens and when it finishes.
 */
public class ActivityTransition
{
    public enum TransitionMode
    {
        FADE
    }

    /**
     * Applies the animation of the given mode to the activity's pending transition. A null mode
     * keeps the system animation.
     */
    public static void apply(Activity activity, TransitionMode mode)
    {
        if (mode == null) {
            return;
        }
        switch (mode) {
            case FADE:
                // Fading in and out is the same for opening and closing.
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }
}

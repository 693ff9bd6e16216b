package com.cydedex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** What the account tests do as a user and read back from the screens and the server. */
public final class Screens {
    public static final String PHONE_USER =
            "{\"users\":[{\"phone_region\":\"1\",\"phone_number\":\"5550100\",\"password\":\"phone1234\"}]}";

    private Screens() {
    }

    /**
     * The start screen's slideshow never ends and each frame moves Robolectric's clock, so frames
     * are paused: they then run only as a test moves the clock.
     */
    public static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** The next screen the activity started (permission requests are passed over). */
    public static Intent next(Activity activity) {
        Intent[] next = new Intent[1];
        ServerRule.idleUntil(() -> {
            do {
                next[0] = shadowOf(activity).getNextStartedActivity();
            } while (next[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
            return next[0] != null;
        });
        return next[0];
    }

    public static void assertNext(Activity activity, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), next(activity).getComponent().getClassName());
    }

    /** Starts the screen that intent names, as the system does for the caller. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The view of the fragment a FragmentHostActivity shows (tagged with its simple name). */
    public static View fragmentView(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment[] shown = new Fragment[1];
        ServerRule.idleUntil(() -> (shown[0] = activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName())) != null
                && shown[0].getView() != null);
        return shown[0].getView();
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static void type(View root, int id, String text) {
        ((InputEditTextView) root.findViewById(id)).getEditText().append(text);
    }

    /** Replaces what the field holds, as a user editing it does. */
    public static void retype(View root, int id, String text) {
        ((InputEditTextView) root.findViewById(id)).getEditText().setText(text);
    }

    /** Taps a view as a user can: only when enabled, and a LoadingBtn through its text. */
    public static void tap(View root, int id) {
        View view = root.findViewById(id);
        if (view instanceof LoadingBtn) {
            view = view.findViewById(R.id.loading_btn_txt);
        }
        assertTrue("disabled", view.isEnabled());
        view.performClick();
    }

    public static boolean enabled(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof LoadingBtn ? view.findViewById(R.id.loading_btn_txt).isEnabled() : view.isEnabled();
    }

    public static void awaitToast(String text) {
        ServerRule.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The last code the server sent to the address with that subject, or null. */
    public static String code(ServerRule rule, String address, String subject) {
        try {
            return rule.lastCodeFor(address + "\tverification code (" + subject + ")");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

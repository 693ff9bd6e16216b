/*
 * Checks where the launcher's Splash screen leads: to StartActivity when no login is stored, and
 * after the demo login through the guide pages to MainActivity. Each test starts the replacement
 * server through ServerRule and runs the main looper until the next started activity appears,
 * since server answers arrive on worker threads.
 */
package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.Splash;
import com.cydedex.ui.login.StartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The program starts: CydedexApp from the manifest, then Splash from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Runs the main looper until Splash has started another activity and returns that intent;
     * getNextStartedActivity consumes each intent it returns, so the array keeps the one the
     * condition saw.
     */
    private static Intent nextScreen(Splash splash) {
        Intent[] next = new Intent[1];
        ServerRule.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void splashLeadsToStartActivityWithoutStoredLogin() {
        // The application Robolectric built from the manifest must be the app's own singleton.
        assertSame(CydedexApp.getInstance(), RuntimeEnvironment.getApplication());
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        assertEquals(StartActivity.class.getName(), nextScreen(splash.get()).getComponent().getClassName());
    }

    @Test
    public void splashLeadsToMainActivityAfterALogin() {
        // Logging in first leaves a stored login, so Splash leads to the guide pages instead of
        // StartActivity.
        ServerRule.loginDemo();
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        Intent next = nextScreen(splash.get());
        assertEquals(IntroduceActivity.class.getName(), next.getComponent().getClassName());
        IntroduceActivity intro = Robolectric.buildActivity(IntroduceActivity.class, next).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        // Moves to the last guide page and waits until the pager holds more than one page view, so
        // that page's button exists.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ServerRule.idleUntil(() -> pager.getChildCount() > 1);
        // Clicks tv_experience_now only on pages where it is visible, skipping the hidden buttons
        // on other pages.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View start = pager.getChildAt(i).findViewById(R.id.tv_experience_now);
            if (start.getVisibility() == View.VISIBLE) {
                start.performClick();
            }
        }
        next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ServerRule.idleUntil(() -> true);
        // MainActivity must still be running after setup rather than having finished itself.
        assertFalse(main.get().isFinishing());
    }
}

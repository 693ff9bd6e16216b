/*
 * Checks the introduction screens against a version raised in the package manager. The first
 * splash leads to IntroduceActivity, its last page leads to MainActivity, and a second splash goes
 * straight to the main screen. The Screens helpers open the started activity, tap a view and check
 * which activity comes next.
 */
package com.cydedex.ui.guide;

import static com.cydedex.ui.login.Screens.assertNext;
import static com.cydedex.ui.login.Screens.next;
import static com.cydedex.ui.login.Screens.open;
import static com.cydedex.ui.login.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.Splash;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The introduction shows once per new version, after the start, and leads to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class IntroduceTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void introductionOfANewVersionLeadsToMainOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the installed package's versionCode to 5 before any screen starts, so the app reads
        // that value from the first splash on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        ServerRule.loginDemo();

        IntroduceActivity intro = open(IntroduceActivity.class, next(Robolectric.buildActivity(Splash.class).setup().get()));
        ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
        LinearLayout dots = (LinearLayout) intro.findViewById(R.id.ll_indicator_container);
        // The pager and the indicator must agree on three pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(2);
        // Waits until the pager holds more than one page view, so pages next to the current one
        // are laid out as well.
        ServerRule.idleUntil(() -> pager.getChildCount() > 1);
        View last = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The experience button must show on a page exactly when its title is
            // introduce_2_title, and last keeps the page that shows it.
            boolean shown = page.findViewById(R.id.tv_experience_now).getVisibility() == View.VISIBLE;
            last = shown ? page : last;
            assertEquals(shown, app.getString(R.string.introduce_2_title).equals(((TextView) page.findViewById(R.id.tv_title)).getText().toString()));
        }
        // The third dot follows the pager to position 2.
        assertTrue(dots.getChildAt(2).isSelected());
        tap(last, R.id.tv_experience_now);
        assertNext(intro, MainActivity.class);
        assertTrue(intro.isFinishing());

        // A second splash skips the introduction for the same version.
        assertNext(Robolectric.buildActivity(Splash.class).setup().get(), MainActivity.class);
    }
}

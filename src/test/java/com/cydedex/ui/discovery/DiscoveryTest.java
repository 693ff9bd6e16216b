/*
 * Robolectric test that walks from the home screen's discovery tab to a public camera. It seeds
 * one public camera, logs the demo in and checks that the Public page's web view loaded the
 * discovery URL with a token. Then it calls the page's JavaScript bridge as page script would,
 * builds the play activity from the intent this starts, and waits until the view count reads 1 and
 * a first video frame arrives.
 */
package com.cydedex.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.support.webbridge.JsBridge;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.fragment.BrowserFragment;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/** The discovery tab's web pages and a public camera opened from them. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @Rule public ServerRule rule = new ServerRule();

    @Test
    public void thePublicPageOpensAPublicCameraThatPlaysAndCountsTheView() throws Exception {
        rule.admin("/admin/seed", "{\"devices\":[{\"physical_id\":\"PUB0001\",\"device_type\":0,\"device_model\":\"C100\","
                + "\"device_name\":\"Harbour\",\"public\":true}]}");
        ServerRule.loginDemo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.riv_discovery).performClick();
        // Lets the posted work of the tab switch run, so the discovery fragment exists before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Index 1 assumes the discovery fragment is the second one the manager holds.
        DiscoveryFragment discovery = (DiscoveryFragment) main.getSupportFragmentManager().getFragments().get(1);
        ViewPager pages = discovery.getView().findViewById(R.id.vp);
        assertEquals("Public", pages.getAdapter().getPageTitle(1));
        // Item 1 of the adapter is the page whose title was just checked to be Public.
        BrowserFragment publicPage = (BrowserFragment) ((DiscoveryFragment.DiscoveryPagerAdapter) pages.getAdapter()).getItem(1);
        // The web view is created asynchronously, so it is awaited before its URL is read.
        ServerRule.idleUntil(() -> publicPage.getWebView() != null);
        String url = shadowOf(publicPage.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.contains("/application/discovery/index.html?tokenid="));
        // the page asks the app to play one of its public cameras
        JsBridge page = (JsBridge) shadowOf(publicPage.getWebView()).getJavascriptInterface("NativeAPI");
        // The JSON passes click 0, so the 1 awaited below is a count raised by opening the camera.
        page.player("public", "{\"physical_id\":\"PUB0001\",\"device_name\":\"Harbour\",\"click\":0,\"like\":0}");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscoveryPlayActivity.class.getName(), next.getComponent().getClassName());
        DiscoveryPlayActivity play = Robolectric.buildActivity(DiscoveryPlayActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Harbour", ((TextView) play.findViewById(R.id.tv_public_device_location)).getText().toString());
        TextView clicks = play.findViewById(R.id.discovery_tv_click_count);
        // The counter is text, so it is compared as the string "1".
        ServerRule.idleUntil(() -> "1".equals(clicks.getText().toString()));
        YuvPlayView video = play.findViewById(R.id.yuv_play_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // No real surface exists here, so each callback is told the surface was created; that lets
        // the player start, and the wait ends at the first snapshot bitmap.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ServerRule.idleUntil(() -> video.getSnapBitmap() != null);
    }
}

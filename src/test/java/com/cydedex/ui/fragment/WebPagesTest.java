/*
 * Opens web pages reached from the Me tab of the main screen and checks what the test server
 * serves there. The open helper signs in the demo user, switches main to tab 3 and clicks the
 * given item. It then builds whichever activity the started intent names and returns that
 * activity's web_client view once it has loaded a URL. Tests read the page through
 * ServerRule.page, send a push intent to the running main screen, or drive the payment bridge and
 * check the server's orders table. Each test assigns main through open, and closeMain tears it
 * down afterwards.
 */
package com.cydedex.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.ServerRule;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The live chat and payment pages of the Me tab, and a purchase that billing leaves unpaid. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Rule public ServerRule rule = new ServerRule();

    /**
     * Kept as a controller rather than an activity so that closeMain can run pause, stop and
     * destroy on it.
     */
    private ActivityController<MainActivity> main;

    @After
    public void closeMain() {
        main.pause().stop().destroy();
    }

    /** Taps an item of the Me tab and opens the page it starts, in the activity its intent names. */
    private WebView open(int meItem) {
        ServerRule.loginDemo();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().selectTab(3);
        ServerRule.idleUntil(() -> main.get().findViewById(meItem) != null);
        main.get().findViewById(meItem).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Only an exact match on WebActivity's class name selects it; every other component is
        // built as StandardActivity.
        Class<? extends Activity> screen = intent.getComponent().getClassName().equals(WebActivity.class.getName())
                ? WebActivity.class : StandardActivity.class;
        WebView page = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.web_client);
        // Waits until the web view has been told to load some URL, which is what callers then
        // read.
        ServerRule.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        return page;
    }

    @Test
    public void liveChatPageShowsTheSignedInAccount() throws Exception {
        WebView page = open(R.id.item_custom_service);
        String url = shadowOf(page).getLastLoadedUrl();
        // The trailing ampersand requires more query parameters after the token, so a token that
        // is only a prefix of a longer value fails the check.
        assertTrue(url, url.startsWith(HostConfig.webHost + "/application/livechat/dialog.html?tokenid=" + AccountManager2.getTokenId() + "&"));
        assertTrue(ServerRule.page(url).contains("Account: " + ServerRule.DEMO_EMAIL));
        TextView title = ((Activity) page.getContext()).findViewById(R.id.common_toolbar_title);
        // The toolbar title lives in the hosting activity, reached through the web view's context.
        assertEquals(page.getContext().getString(R.string.title_live_chat), title.getText().toString());
    }

    /** Help and support (Me tab) and payment management (push type 40) are the replacement server's pages. */
    @Test
    public void helpAndPushedPaymentPagesComeFromTheServer() throws Exception {
        WebView help = open(R.id.item_help);
        assertTrue(ServerRule.page(shadowOf(help).getLastLoadedUrl()).contains("version = " + CydedexApp.getVersionName()));
        PushAlarmInfo push = new PushAlarmInfo();
        push.alarm_type = 40;
        // The push extra reaches the already running main screen as a new intent, and the activity
        // it starts is built as a WebActivity.
        main.newIntent(new Intent().putExtra("alarm_info", push));
        WebView pay = Robolectric.buildActivity(WebActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get()
                .findViewById(R.id.web_client);
        ServerRule.idleUntil(() -> shadowOf(pay).getLastLoadedUrl() != null);
        assertTrue(ServerRule.page(shadowOf(pay).getLastLoadedUrl()).contains("Account: " + ServerRule.DEMO_EMAIL));
    }

    @Test
    public void purchaseFromThePaymentPageStaysUnpaid() throws Exception {
        WebView page = open(R.id.item_pay_mana);
        assertTrue(ServerRule.page(shadowOf(page).getLastLoadedUrl()).contains("Account: " + ServerRule.DEMO_EMAIL));
        // Reports the subscription page as started directly to the web view client, as a real
        // navigation would, and the test then waits for the fragment's billingReady flag.
        shadowOf(page).getWebViewClient().onPageStarted(page, HostConfig.webHost + "/application/user/androidsubscribe.html", null);
        BrowserFragment browser = (BrowserFragment) ((FragmentActivity) page.getContext()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content);
        ServerRule.idleUntil(() -> browser.billingReady);
        // The bridge is fetched by the name NativeAPI, the name under which the page's script
        // reaches it.
        BrowserFragment.PayJsBridge bridge = (BrowserFragment.PayJsBridge) shadowOf(page).getJavascriptInterface("NativeAPI");
        bridge.do_payment("cloud", "order-1", "plan_month", "acc", "prof", 0, "com.cydedex", "", "payDone");
        // The bridge answers by loading a javascript: URL that calls the named callback, here
        // payDone with false.
        ServerRule.idleUntil(() -> "javascript:payDone(false)".equals(shadowOf(page).getLastLoadedUrl()));
        JSONObject order = rule.table("orders").getJSONObject("order-1");
        // The server's row for order-1 must hold status 0 and failure_reason "1" after the unpaid
        // purchase.
        assertEquals(0, order.getInt("status"));
        assertEquals("1", order.getString("failure_reason"));
    }
}

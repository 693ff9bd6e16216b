/*
 * Exposes app actions to JavaScript in a WebView: page code can open external URLs, switch
 * MainActivity tabs or open in-app browser pages by an event type string, read the login token id,
 * play videos or sounds, ring a short notification and start a payment. The context, WebView,
 * current URL and a source object are set at construction and shared by these methods. tokenid can
 * rewrite the URL and reload the WebView, and the ring work is posted to the WebView. payment
 * passes straight to the subclass's do_payment, and close is also left to subclasses.
 */
package com.cydedex.support.webbridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.discovery.DiscoveryPlayActivity;
import com.cydedex.ui.event.detail.alarm.AlarmVideoFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsBridge {

    /**
     * Event type strings that jump matches without regard to case; the main_tab_page values select
     * MainActivity tabs, and the others open pages or apps.
     */
    public static final String EVENT_TYPE_HOME = "main_tab_page-home";
    public static final String EVENT_TYPE_EVENTS = "main_tab_page-event";
    public static final String EVENT_TYPE_DISCOVERY = "main_tab_page-discovery";
    public static final String EVENT_TYPE_ME = "main_tab_page-me";
    public static final String EVENT_TYPE_STORE = "main_tab_page-store";

    public static final String EVENT_TYPE_HOME_ACTION_CLOUD_SERVICE = "home_action-cloud_service";
    public static final String EVENT_TYPE_HOME_ACTION_SHOP = "home_action-shop";
    public static final String EVENT_TYPE_HOME_ACTION_ACTIVITY = "home_action-activity";
    public static final String EVENT_TYPE_HOME_ACTION_COUPON = "home_action-coupon";
    public static final String EVENT_TYPE_HOME_ACTION_HELP_FEEDBACK = "home_action-help_feedback";
    public static final String EVENT_TYPE_HOME_ACTION_OTHER_SCORE = "other-score";

    public static final String EVENT_TYPE_ACTION_DEVICE_SELECT = "action-devices_select";
    public static final String EVENT_TYPE_ACTION_DEAL  = "action-deal";
    /**
     * Serves both as the notification id and as the PendingIntent request code, so each ring or
     * audio notification replaces the one before it.
     */
    private static final int NOTIFY_RING = 100;

    /**
     * Implemented by subclasses; payment forwards its nine arguments in the same order.
     */
    public abstract void do_payment(String type, String amount, String currency, String buyer_email, String productId, int productIndex, String score, String coupon, String limit);

    private Context mContext;

    private Object mSrc;

    private String mUrl;

    private WebView mWebView;

    /**
     * The WebView is used by tokenid and the ring methods, and src is used only by playVideo,
     * which acts only when it is a BrowserFragment.
     */
    public JsBridge(Context context, WebView webView, String locationUrl, Object src) {
        mContext = context;
        mWebView = webView;
        mUrl = locationUrl;
        mSrc = src;
    }

    @JavascriptInterface
    public abstract void close();

    /**
     * An empty or null URL is ignored; otherwise an ACTION_VIEW intent lets the system choose a
     * handler for the URI.
     */
    @JavascriptInterface
    public void open(String url){
        if(!TextUtils.isEmpty(url)){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            mContext.startActivity(intent);
        }
    }

    /**
     * Tab types cast the context to MainActivity, so the bridge must be built with that activity
     * for them. Events go to tab 1, discovery and store to tab 2, and me to tab 3; home and
     * unknown types do nothing.
     */
    @JavascriptInterface
    public void jump(String eventType){
        Logger.debug("jsbridge", "---1---eventType---:" + eventType);
        if(TextUtils.isEmpty(eventType)){
            return;
        }

        if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME)){
            // nothing to do for the home tab
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_EVENTS)){
            ((MainActivity)mContext).selectTab(1);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_DISCOVERY)){
            ((MainActivity)mContext).selectTab(2);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_ME)){
            ((MainActivity)mContext).selectTab(3);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_STORE)){
            ((MainActivity)mContext).selectTab(2);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_CLOUD_SERVICE)){
            BrowserLauncher.openCloudService(mContext);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_SHOP)){
            BrowserLauncher.openShop(mContext);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_ACTIVITY)){
            // The activity-page and deal types both clear the key_new_activity preference before
            // opening the activity page.
            UserPrefs.putBoolean("key_new_activity", false);
            BrowserLauncher.openActivityPage(mContext);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_COUPON)){
            BrowserLauncher.openVouchers(mContext);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_HELP_FEEDBACK)){
            BrowserLauncher.openHelpAndSupport(mContext);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_OTHER_SCORE)){
            // Opens the market details page for this app's own package name, in a new task.
            Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_ACTION_DEVICE_SELECT)){
            BrowserLauncher.openUrl(mContext, HostConfig.getCheckoutUrl());
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_ACTION_DEAL)){
            UserPrefs.putBoolean("key_new_activity", false);
            BrowserLauncher.openActivityPage(mContext);
        }
    }

    /**
     * Does the same dispatch as jump(eventType), but a non-empty url is prefixed with "&" and
     * appended to the target. For example, url a=1 turns the checkout target into the checkout URL
     * followed by &a=1, while null or empty adds nothing; the store type has no branch here.
     */
    @JavascriptInterface
    public void jump(String eventType, String url){
        Logger.debug("jsbridge", "---2---eventType---:" + eventType + " url:" + url);
        if(TextUtils.isEmpty(url)){
            url = "";
        }else{
            url = "&" + url;
        }

        if(TextUtils.isEmpty(eventType)){
            return;
        }

        //start to analyze the details
        if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME)){
            // nothing to do for the home tab
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_EVENTS)){
            ((MainActivity)mContext).selectTab(1);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_DISCOVERY)){
            ((MainActivity)mContext).selectTab(2);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_ME)){
            ((MainActivity)mContext).selectTab(3);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_CLOUD_SERVICE)){
            BrowserLauncher.openCloudServiceWithPath(mContext, url);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_SHOP)){
            BrowserLauncher.openShopWithPath(mContext, url);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_ACTIVITY)){
            UserPrefs.putBoolean("key_new_activity", false);
            BrowserLauncher.openActivityPageWithPath(mContext, url);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_COUPON)){
            BrowserLauncher.openVouchersWithPath(mContext, url);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_HELP_FEEDBACK)){
            BrowserLauncher.openHelpAndSupportWithPath(mContext, url);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_OTHER_SCORE)){
            Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_ACTION_DEVICE_SELECT)){
            BrowserLauncher.openUrl(mContext, HostConfig.getCheckoutUrl() + url);
        } else if(eventType.equalsIgnoreCase(EVENT_TYPE_ACTION_DEAL)){
            UserPrefs.putBoolean("key_new_activity", false);
            BrowserLauncher.openActivityPageWithPath(mContext, url);
        }
    }

    /**
     * Returns what AccountManager2.getTokenId gives at the time of return, in both branches. With
     * callback true it also starts autoLogin. When that reports back with a new token, each
     * tokenid= followed by two or more word characters in the WebView's current URL gets that
     * token, so tokenid=ab12 becomes tokenid=<new token>. The page is then reloaded and the URL is
     * posted with event code 419.
     */
    @JavascriptInterface
    public String tokenid(boolean callback, String url) {
        String tokenid;
        if(callback){
            AccountManager2.autoLogin(new AccountManager2.JsonCallback() {
                @Override
                public void onJsonResult(int code, JSONObject jResult) {
                    String url2Load = mWebView.getUrl();
                    Logger.info(" mWebView.getUrl() before=" + url2Load );
                    String newTokenId = AccountManager2.getTokenId();
                    Logger.info(" mWebView.getUrl() tokenId=" + newTokenId);
                    if(newTokenId != null){
                        url2Load = url2Load.replaceAll("tokenid=\\w{2,}","tokenid="+newTokenId );
                    } else {
                        url2Load = url2Load.replaceAll("tokenid=\\w{2,}","tokenid=0{2,}" );
                    }

                    mUrl = url2Load;
                    Logger.info(" mWebView.getUrl() after=" + mUrl);
                    mWebView.loadUrl(mUrl);
                    PermissionEventBus.post(new EventMessage(419, mUrl));
                }
            });
            tokenid = AccountManager2.getTokenId();
        } else {
            tokenid = AccountManager2.getTokenId();
        }
        return tokenid;
    }

    /**
     * For type public, str is parsed as a public device item; for video and audio, a url field is
     * read from str as JSON. Parse errors are printed and nothing plays, and other types are
     * ignored.
     */
    @JavascriptInterface
    public void player(String type, String str) {
        if(type.equals("public")) {
            try {
                playPublicVideo(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(type.equals("video")) {
            try {
                JSONObject videoObj = new JSONObject(str);
                String url = videoObj.getString("url") ;
                playVideo(url);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(type.equals("audio")) {
            try {
                JSONObject audio = new JSONObject(str);
                String url = audio.getString("url");
                playAudio(url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rings with no sound file, no vibration and no style.
     */
    @JavascriptInterface
    public void tone() {
        tone(null, false, null);
    }

    /**
     * JavaScript interface calls do not arrive on the UI thread, so the ring is posted to the
     * WebView's thread; errors from it are only printed.
     */
    @JavascriptInterface
    public void tone(String sound, boolean vibrate, String style) {
        try {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        playRinger(sound, vibrate, style);
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void payment(String type, String amount, String currency,
                        String buyer_email, String productId, int productIndex,
                        String score, String coupon, String limit){
        do_payment(type, amount, currency, buyer_email, productId, productIndex, score, coupon, limit);
    }

    /**
     * Does nothing unless the ringer is in normal mode, so silent and vibrate modes get no
     * notification.
     */
    private void playRinger(String file, boolean vibrate, String style) {
        AudioManager audio = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
        boolean normal = (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        if(!normal){
            return;
        }

        // Tapping the notification opens StandardActivity hosting BrowserFragment on the WebView's
        // current URL; FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request
        // code.
        Intent intent = new Intent(mContext, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class );
        intent.putExtra("load_title", "");
        intent.putExtra("business_type", 1);
        intent.putExtra("load_url", mWebView.getUrl());
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFY_RING, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.ic_statusbar)
                .setTicker(mContext.getString(R.string.txt_livechat_enter_content_here))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentIntent(pendingIntent);

        Notification notify = mBuilder.build();
        // Auto-cancel removes the notification on tap, and vibration is added to the default sound
        // only when asked for.
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        if(vibrate){
            notify.defaults |= Notification.DEFAULT_VIBRATE;
        }
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_RING, notify);

        // the ring notification is removed again after one second
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                manager.cancel(NOTIFY_RING);
            }
        }, 1000);
    }

    /**
     * Invalid JSON is printed and no activity starts.
     */
    private void playPublicVideo(String str) {
        try{
            PublicDeviceItem item = PublicDeviceItem.createFromJson(new JSONObject(str));
            startPlayActivity(item);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the URL in a toast, then opens AlarmVideoFragment for an AlarmItem that carries only
     * that URL, but only when the source object is a BrowserFragment.
     */
    private void playVideo(String video_file_url) {
        ResourceHelper.showShortToast("play video url="+video_file_url);
        AlarmItem item = new AlarmItem();
        item.video_file_url = video_file_url;
        if (mSrc != null && mSrc instanceof BrowserFragment)
            ((BrowserFragment)mSrc).startFragment(AlarmVideoFragment.newInstance(item));
    }

    /**
     * Shows the URL in a toast and, only in normal ringer mode, posts a notification whose sound
     * is the given URL. Unlike playRinger, no delayed cancel follows, so only a tap or a later
     * notification with the same id removes it.
     */
    private void playAudio(String url) {
        ResourceHelper.showShortToast("play audio url="+url);
        AudioManager audio = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
        boolean normal = (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        if(!normal){
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFY_RING, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.ic_statusbar)
                .setTicker(mContext.getString(R.string.txt_livechat_enter_content_here))
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentIntent(pendingIntent);
        mBuilder.setSound(Uri.parse(url));
        Notification notify = mBuilder.build();
        notify.flags |= Notification.FLAG_AUTO_CANCEL;
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_RING, notify);
    }

    /**
     * Hands the item to DiscoveryPlayActivity under the extra key extra_device_item_discovery.
     */
    public void startPlayActivity(PublicDeviceItem item) {
        Intent intent = new Intent(mContext, DiscoveryPlayActivity.class);
        intent.putExtra("extra_device_item_discovery", item);
        mContext.startActivity(intent);
    }
}

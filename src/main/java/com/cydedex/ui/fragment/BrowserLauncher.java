/*
 * Opens in-app web pages. Each static method builds an explicit Intent for WebActivity or
 * StandardActivity and starts it from the given context. The extras carry the fragment class to
 * host under "extra_fragment", usually BrowserFragment, plus an optional "load_title" taken from a
 * string resource, an optional numeric "business_type", and the page address under "load_url".
 * Addresses come from HostConfig or BrandConfig and are used as is, extended by plain
 * concatenation with a path, or filled in with String.format. Two methods also write UserPrefs,
 * and none returns anything to the caller.
 */
package com.cydedex.ui.fragment;

import android.content.Context;
import android.content.Intent;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.cloud_memory.CloudMemoryFragment;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;

/**
 * 浏览器入口
 */
public class BrowserLauncher {

    /**
     * Starts the live chat page, then marks messages as read by writing false to
     * "has_unread_message". The flag is written once startActivity returns, whether or not the
     * page later loads.
     */
    public static void openLiveChat(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        // A Class object is Serializable, so the receiving activity can read this extra back with
        // getSerializable.
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_live_chat));
        intent.putExtra("business_type", 8);
        intent.putExtra("load_url", HostConfig.getLiveChatUrl());
        context.startActivity(intent);
        UserPrefs.putBoolean("has_unread_message", false);
    }

    public static void openCloudService(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        // The alternate brand opens the cloud index address; other brands open the regular cloud
        // address.
        if (BrandConfig.isAlternateBrand()) {
            intent.putExtra("load_url", HostConfig.getCloudIndexUrl());
        } else {
            intent.putExtra("load_url", HostConfig.getCloudUrl());
        }

        context.startActivity(intent);
    }

    /**
     * path is appended with no separator added, so it must carry whatever leading slash or query
     * start the base address needs. A null path appends the text "null".
     */
    public static void openCloudServiceWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        if (BrandConfig.isAlternateBrand()) {
            intent.putExtra("load_url", HostConfig.getCloudIndexUrl() + path);
        } else {
            intent.putExtra("load_url", HostConfig.getCloudUrl() + path);
        }

        context.startActivity(intent);
    }

    /**
     * Same as openCloudService for the alternate brand, but other brands land on the trial address
     * instead of the regular one.
     */
    public static void openCloudServiceAlt(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        if (BrandConfig.isAlternateBrand()) {
            intent.putExtra("load_url", HostConfig.getCloudIndexUrl());
        } else {
            intent.putExtra("load_url", HostConfig.getCloudTrialUrl());
        }

        context.startActivity(intent);
    }

    /**
     * Opens any given address with no title extra and business type 3, unlike openUrl, which sends
     * no business type.
     */
    public static void openWebUrl(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("business_type", 3);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    public static void openCloudServiceFormatted(Context context, String sn) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 4);
        // The trial address serves as a format pattern and sn fills its placeholder. If the
        // pattern has no placeholder the extra argument is ignored, and a malformed pattern throws
        // an IllegalFormatException before the activity starts.
        intent.putExtra("load_url", String.format(HostConfig.getTrialUrl(), sn));
        context.startActivity(intent);
    }

    public static void openFormattedPage(Context context, String tag) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 3);
        // The detail address is used as a format pattern with tag substituted, in the same way as
        // openCloudServiceFormatted.
        String url = String.format(HostConfig.getCloudDetailUrl(), tag);
        // Logs the unformatted pattern, not the final address.
        Logger.infoWithTag("eee", "aaa   -----------   " + HostConfig.getCloudDetailUrl());
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }

    public static void openFormattedMall(Context context, String tag) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_cloud_service));
        intent.putExtra("business_type", 6);
        // Same formatting on the introduce address, under business type 6 with the cloud service
        // title.
        intent.putExtra("load_url", String.format(HostConfig.getIntroduceUrl(), tag));
        context.startActivity(intent);
    }

    public static void openAboutService(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.about_service));
        // The terms and privacy pages send no business_type extra, so the receiver falls back to
        // its own default for a missing value.
        intent.putExtra("load_url", BrandConfig.termsUrl);
        context.startActivity(intent);
    }

    public static void openPrivacyPolicy(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.about_privacy_policy));
        intent.putExtra("load_url", BrandConfig.privacyUrl);
        context.startActivity(intent);
    }

    public static void openMaintenancePage(Context context, String url) {
        // Overwrites the stored "key_srv_maint" value before opening the page, so the previously
        // saved maintenance entry is not kept after this call.
        UserPrefs.putString("key_srv_maint", "");
        Intent it = new Intent(context, WebActivity.class);
        it.putExtra("extra_fragment", BrowserFragment.class);
        it.putExtra("load_url", url);
        context.startActivity(it);
    }

    public static void openShop(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_more_shop));
        // Both store methods use BrandConfig's store address and business type 1; the path variant
        // appends path directly.
        intent.putExtra("load_url", BrandConfig.storeUrl);
        intent.putExtra("business_type", 1);
        context.startActivity(intent);
    }

    public static void openShopWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.title_more_shop));
        intent.putExtra("load_url", BrandConfig.storeUrl + path);
        intent.putExtra("business_type", 1);
        context.startActivity(intent);
    }

    public static void openActivityPage(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_activity));
        // The promotion page is opened without a business_type extra.
        intent.putExtra("load_url", HostConfig.getPropagandaUrl());
        context.startActivity(intent);
    }

    public static void openActivityPageWithPath(Context context, String path) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_activity));
        intent.putExtra("load_url", HostConfig.getPropagandaUrl() + path);
        context.startActivity(intent);
    }

    /**
     * Bare launcher that sends only the address, with no title and no business type.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_url", url);
        context.startActivity(intent);
    }


    public static void openHelpAndSupport(Context context) {
        // From here on, several methods target StandardActivity instead of WebActivity while still
        // hosting BrowserFragment.
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_help_and_support));
        intent.putExtra("load_url", HostConfig.getAppVersionUrl());
        intent.putExtra("business_type", 20);
        // Logs the same address that was put in the extra.
        Logger.debug("url:"+HostConfig.getAppVersionUrl());
        context.startActivity(intent);
    }

    public static void openHelpAndSupportWithPath(Context context, String path) {
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_help_and_support));
        intent.putExtra("load_url", HostConfig.getAppVersionUrl() + path);
        intent.putExtra("business_type", 20);
        // Logs the base address only, without path.
        Logger.debug("url:"+HostConfig.getAppVersionUrl());
        context.startActivity(intent);
    }

    public static void openVouchers(Context context) {
        // The title is read through getResources(), which yields the same string as
        // context.getString.
        String name = context.getResources().getString(R.string.txt_vouchers);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", name);
        intent.putExtra("load_url", HostConfig.getCardsUrl());
        context.startActivity(intent);
    }

    public static void openVouchersWithPath(Context context, String path) {
        String name = context.getResources().getString(R.string.txt_vouchers);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", name);
        intent.putExtra("load_url", HostConfig.getCardsUrl() + path);
        context.startActivity(intent);
    }


    public static void openPayManagement(Context context) {
        String name = context.getResources().getString(R.string.txt_pay_mana);
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", name);
        intent.putExtra("load_url", HostConfig.getUserPaymentUrl());
        // Payment management is tagged with business type 10.
        intent.putExtra("business_type", 10);
        context.startActivity(intent);
    }

    /**
     * Opens getPaymentManageUrl with no title or business type. This differs from
     * openPayManagement, which uses getUserPaymentUrl.
     */
    public static void openConfiguredPage(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_url", HostConfig.getPaymentManageUrl());
        context.startActivity(intent);
    }

    public static void openCloudMemory(Context context) {
        Intent intent = new Intent(context, StandardActivity.class);
        // Hosts CloudMemoryFragment instead of BrowserFragment, with the disk address passed as
        // load_url.
        intent.putExtra("extra_fragment", CloudMemoryFragment.class);
        intent.putExtra("load_title", "");
        intent.putExtra("load_url", HostConfig.getDiskUrl());
        context.startActivity(intent);
    }
}

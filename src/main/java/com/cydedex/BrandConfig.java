/*
 * Supplies per-brand values by comparing a fixed brand literal with each brand name, so isLumora
 * is the only brand check that holds and every URL, platform id, prefix and signature code below
 * takes its Lumora branch. The URLs, platform ids and broadcast action names are static fields
 * computed once at class initialization, in declaration order, and later fields such as PLATFORM
 * and platformId copy earlier ones. Three Lumora URLs are built from the key_support_host
 * meta-data read through CydedexApp, so that class's instance must exist when this one is first
 * initialized. The brand-group and feature methods return constants.
 */
package com.cydedex;

import android.util.Log;

import com.cydedex.support.prefs.GlobalPrefs;

/**
 * A helper class to provide differentiated text and other values to different brands.
 */
public class BrandConfig
{
	/**
	 * Each brand check compares the fixed literal "lumora" with a brand name, ignoring case, so
	 * every result is settled when the code is written; this one and each other check except
	 * isLumora return false.
	 */
	public static boolean isCustomised() {
		return "lumora".equalsIgnoreCase("customise");
	}
	
	public static boolean isVantor() {
		return "lumora".equalsIgnoreCase("vantor");
	}
	
	public static boolean isCorvel() {
		return "lumora".equalsIgnoreCase("corvel");
	}

	public static boolean isTarsin() {
		return "lumora".equalsIgnoreCase("tarsin");
	}

	/**
	 * The only brand check that returns true, so each brand-dependent value in this class resolves
	 * to its Lumora branch.
	 */
	public static boolean isLumora() {
		return "lumora".equalsIgnoreCase("lumora");
	}

	public static boolean isPellis() {
		return "lumora".equalsIgnoreCase("pellis");
	}

	public static boolean isDunmark() {
		return "lumora".equalsIgnoreCase("dunmark");
	}

	public static boolean isHolvet() {
		return "lumora".equalsIgnoreCase("holvet");
	}

	/**
	 * The chain takes the first match, so this build gets "Lumora_Android_"; the Vantor prefix
	 * covers brands not listed, such as Dunmark and Holvet.
	 */
	public static String getBrandPrefix() {
		return isVantor() ? "Vantor_Android_" :
			isCorvel() ? "Corvel_Android_" :
			isTarsin() ? "Tarsin_Android_" :
			isLumora() ? "Lumora_Android_" :
			isPellis() ? "Pellis_Android_" : "Vantor_Android_";
	}

	public static boolean shouldShowAppGuide() {
		// The stored code defaults to 0 when never written. For example, stored 0 and current 120
		// gives true, and once 120 is stored the result is false until the code rises.
		// getVersionCode returns 0 on failure, so a failed lookup gives false unless a negative
		// value was stored.
		int versionCode = GlobalPrefs.getInt("key_show_app_guide_by_version_code", 0);
		int currentVersionCode = CydedexApp.getVersionCode();
		return currentVersionCode > versionCode;
	}
	
	/**
	 * Mutable static flag, false until some code sets it.
	 */
	public static boolean debugEnabled = false;

	/**
	 * Computed once at class initialization by the selector below it; for this build it takes the
	 * Lumora HTTPS address.
	 */
	public static final String termsUrl = computeTermsUrl();

	private static String computeTermsUrl() {
		return  isVantor() ?
				"http://www.vantor.example/terms-of-services/?utm_source=Android&utm_medium=ToS&utm_campaign=in_app_visit":
				isCorvel() || isHolvet() ?
				"http://www.corvel.example/terms-of-services/" :
				isLumora() ?
				"https://www.lumora.example/terms-of-services" :
				isPellis() ?
				"http://www.pellis.example/terms-of-services" :
				"http://www.vantor.example/terms-of-services/?utm_source=Android&utm_medium=ToS&utm_campaign=in_app_visit";
	}
	public static final String privacyUrl = computePrivacyUrl();

	private static String computePrivacyUrl() {
		return isVantor() ?
				"http://www.vantor.example/privacy-policy/?utm_source=Android&utm_medium=privacy_policy&utm_campaign=in_app_visit":
				isCorvel() || isHolvet() ?
				"https://www.corvel.example/privacy-notice" :
				isLumora() ?
				"http://www.lumora.example/privacy-policy/":
				isPellis() ?
				"http://www.pellis.example/privacy-policy" :
				"http://www.vantor.example/privacy-policy/?utm_source=Android&utm_medium=privacy_policy&utm_campaign=in_app_visit";
	}
	/**
	 * Holvet is not grouped with Corvel here, unlike the terms and privacy addresses, so it would
	 * fall to the Vantor address.
	 */
	public static final String downloadUrl = computeDownloadUrl();

	private static String computeDownloadUrl() {
		return isVantor() ?
				"http://www.vantor.example/getvantor" :
				isCorvel() ?
				"http://www.corvel.example/getcorvel" :
				isLumora() ?
				"http://www.lumora.example/getlumora" :
				isPellis() ?
				"http://www.pellis.example/getpellis" :
				"http://www.vantor.example/getvantor";
	}

	/**
	 * Unlike its neighbours it is not final, so it can be reassigned after initialization. For
	 * this build it is the key_support_host meta-data value followed by "/app/support", read
	 * through CydedexApp.getMetaDataString, which rewrites a value of "holvet" or "tarsin" to
	 * "corvel".
	 */
	public static String supportUrl = computeSupportUrl();

	private static String computeSupportUrl() {
		return isVantor() ?
				"https://user.vantor.example/app/support" :
				isCorvel() || isTarsin() ?
				"https://user.corvel.example/app/support" :
				isLumora() ?
				CydedexApp.getMetaDataString("key_support_host") + "/app/support" :
				isPellis() ?
				"https://user.pellis.example/app/support" :
				"https://user.vantor.example/app/support";
	}

	/**
	 * Tests Pellis before Lumora, unlike the other URL selectors; for this build it is the support
	 * host followed by "/lumora/application/video/support.html".
	 */
	public static final String videoSupportUrl = computeVideoSupportUrl();

	private static String computeVideoSupportUrl() {
		return isVantor() ?
				"https://user-vantor.corvel.example/vtr/application/video/support.html" :
				isCorvel() ?
				"https://user.corvel.example/corvel/application/video/support.html" :
				isPellis() ?
				"https://user.pellis.example/pellis/application/video/support.html" :
				isLumora() ?
				CydedexApp.getMetaDataString("key_support_host") + "/lumora/application/video/support.html" :
				"https://user-vantor.corvel.example/vtr/application/video/support.html";
	}

	/**
	 * For this build it is the support host followed by "/app/shop".
	 */
	public static final String storeUrl = computeStoreUrl();

	private static String computeStoreUrl() {
		return isVantor() ?
				"http://www.vantor.example/store/?utm_source=Android&utm_medium=store&utm_campaign=in_app_visit":
				isCorvel() || isTarsin() ?
				"https://www.corvel.example/" :
				isLumora() ?
				CydedexApp.getMetaDataString("key_support_host") + "/app/shop":
				isPellis() ?
				"https://www.pellis.example/":
				"http://www.vantor.example/store/?utm_source=Android&utm_medium=store&utm_campaign=in_app_visit";
	}

	/**
	 * The Tarsin case is tested before the chain and logs before returning 16; for this build the
	 * chain gives 3, and unlisted brands get 2.
	 */
	public static final int chatPlatformId = computeChatPlatformId();

	private static int computeChatPlatformId() {
		if (isTarsin()) {
			Log.d("rowan", "in appplatoform");
			return 16;
		}
		return isVantor() ?
				2 : isCorvel() ?
				1 : isLumora() ?
				3 : isPellis() ?
				5 : isDunmark() ?
				6 : 2;
	}

	/**
	 * Vantor is 1 and Corvel 2, the reverse of the chat ids; this build gets 3, and unlisted
	 * brands get 1.
	 */
	public static final int devicePlatformId = computeDevicePlatformId();

	private static int computeDevicePlatformId() {
		return isTarsin() ?
				16 : isVantor() ?
				1 : isCorvel() ?
				2 : isLumora() ?
				3 : isPellis() ?
				5 : isDunmark() ?
				6 : 1;
	}

	/**
	 * Reads devicePlatformId, so it must stay below that field: static initializers run in text
	 * order, and a forward reference by simple name would not compile.
	 */
	public static final int defaultDevicePlatformId = devicePlatformId;
	/**
	 * For this build computeTokenPlatformId gives 5, so it differs from both the chat and the
	 * device id.
	 */
	public static final int tokenPlatformId = computeTokenPlatformId();

	private static int computeTokenPlatformId() {
		if (isTarsin()) {
			// tokenPlatformId is still being initialized here and reads as 0
			Log.d("rowan", "token is " + tokenPlatformId);
			return 1;
		}
		return  isVantor() ?
				9 : isCorvel() ?
				2 : isLumora()?
				5 : isPellis() ?
				10 : 9;
	}

	/**
	 * Every action shares getActivityPackage's prefix. It is a method returning a literal, so it
	 * works even though it is declared below these fields. The receiver registered in CydedexApp
	 * depends on these exact strings.
	 */
	public static final String activityPackage = getActivityPackage() + ".INFORMATION_ACTIVITY.ACTION";
	/**
	 * Built the same way as activityPackage; for example, this one is
	 * "com.vantor.lumora.activity.service.CYDEDEX_SERVICE.ACTION".
	 */
	public static final String serviceAction = getActivityPackage() + ".service.CYDEDEX_SERVICE.ACTION";
	public static final String loginSuccessAction = getActivityPackage() + ".receiver.LOGIN_SUCCESS.ACTION";
	public static final String logoutSuccessAction = getActivityPackage() + ".receiver.LOGOUT_SUCCESS.ACTION";
	public static final String tokenInvalidAction = getActivityPackage() + ".receiver.TOKENID_INVALID.ACTION";
	public static final String tokenForceOfflineAction = getActivityPackage() + ".receiver.TOKENID_FORCE.OFFLINE";
	public static final String shareOperateAction = getActivityPackage() + ".receiver.SHARE_OPERATE.ACTION";
	public static final String friendsListChangedAction = getActivityPackage() + ".receiver.FRIENDS_LIST_CHANGED.ACTION";
	public static final String chatNewMsgAction = getActivityPackage() + ".receiver.CHAT_NEW_MSG.ACTION";
	public static final String refreshDevListAction = getActivityPackage() + ".receiver.REFRESH_DEVLIST.ACTION";
	public static final String restartAction = getActivityPackage() + ".action.RESTART";
	public static final String receiveAlertAction = getActivityPackage() + ".receive.RECEIVE_ALERT.ACTION";
	public static final String receiveCallingAction = getActivityPackage() + ".receive.RECEIVE_CALLING.ACTION";
	/**
	 * Holds the same string as receiveCallingAction, so a receiver filtering on either one gets
	 * both.
	 */
	public static final String receiveCallingAltAction = getActivityPackage() + ".receive.RECEIVE_CALLING.ACTION";
	public static final String callingStoppedAction = getActivityPackage() + ".receive.CALLING_STOPPED.ACTION";
	public static final String invalidPasswordAction = getActivityPackage() + ".receiver.INVALID_PASSWORD";
	public static final String notificationClickAction = getActivityPackage() + ".receiver.NOTIFICATION_CLICK.ACTION";
	public static final String notificationLiveAction = getActivityPackage() + ".receiver.NOTIFICATION_LIVE.ACTION";

	//OldApp Action
	public static final String oldServiceAction = getActivityPackage() + ".old.service.CYDEDEX_SERVICE.ACTION";
	/**
	 * The old-platform actions insert ".old" after the prefix, so none of them equals its
	 * new-platform counterpart; of these, CydedexApp's filter adds only oldLoginSuccessAction.
	 */
	public static final String oldLoginSuccessAction = getActivityPackage() + ".old.receiver.LOGIN_SUCCESS.ACTION";
	public static final String oldLogoutSuccessAction = getActivityPackage() + ".old.receiver.LOGOUT_SUCCESS.ACTION";
	public static final String oldTokenInvalidAction = getActivityPackage() + ".old.receiver.TOKENID_INVALID.ACTION";
	public static final String oldTokenForceOfflineAction = getActivityPackage() + ".old.receiver.TOKENID_FORCE.OFFLINE";

	/**
	 * Platform ids sent with the account requests (login, register, codes) and with the push
	 * token requests. The old-platform login sends chatPlatformId too.
	 */
	public static final int PLATFORM = chatPlatformId;
	/**
	 * For this build PLATFORM is 3, TOKEN_PLATFORM is 5 and platformId is 3.
	 */
	public static final int TOKEN_PLATFORM = tokenPlatformId;
	/**
	 * Platform id of the operation reports, counted like the device platform ids.
	 */
	public static final int platformId = devicePlatformId;

	/**
	 * The account broadcasts that CydedexApp registers for.
	 */
	public static final String ACTION_LOGIN_SUCCESS = loginSuccessAction;
	public static final String ACTION_LOGOUT_SUCCESS = logoutSuccessAction;
	public static final String ACTION_INVALID_PASSWORD = invalidPasswordAction;

	/**
	 * The signature permission (declared in the manifest) that the receivers of the app's own
	 * broadcasts require of the sender: the app holds it, other apps do not.
	 */
	public static final String broadcastPermission = "com.cydedex.permission.APP_BROADCAST";

	/**
	 * Also false, as is isZuomi: neither name matches the fixed literal.
	 */
	public static boolean isCydedex() {
		return "lumora".equalsIgnoreCase("cydedex");
	}

	public static boolean isZuomi() {
		return "lumora".equalsIgnoreCase("zuomi");
	}

	/*
	 * Brand groups and flavours. This build's brand belongs to none of them: not the customised
	 * build, the partner, regional, alternate, OEM or white-label brands, nor a flavour with its
	 * own site or colour theme, so each answers false and the shared default paths apply.
	 */
	public static boolean isCustomBrand() {
		// Follows isCustomised, so it is false for this build.
		return isCustomised();
	}

	public static boolean isPartnerBrand() {
		return false;
	}

	public static boolean isPartnerFlavor() {
		return false;
	}

	public static boolean isRegionalBrand() {
		return false;
	}

	public static boolean isAlternateBrand() {
		return false;
	}

	public static boolean isAltBrand() {
		return false;
	}

	public static boolean isOemBrand() {
		return false;
	}

	public static boolean isOemFlavor() {
		return false;
	}

	public static boolean isWhiteLabelBrand() {
		return false;
	}

	public static boolean isVendorBrand() {
		return false;
	}

	public static boolean isStoreBrand() {
		return false;
	}

	public static boolean isSubBrand() {
		return false;
	}

	public static boolean isSisterBrand() {
		return false;
	}

	public static boolean isMainBrand() {
		return false;
	}

	public static boolean isDefaultBrand() {
		return false;
	}

	public static boolean isPrimaryBrand() {
		return false;
	}

	public static boolean isSecondaryBrand() {
		return false;
	}

	public static boolean isCustomCloudBrand() {
		return false;
	}

	public static boolean isCloudPlanBrand() {
		return false;
	}

	public static boolean isFlavorAlpha() {
		return false;
	}

	public static boolean isFlavorBeta() {
		return false;
	}

	public static boolean isFlavorGamma() {
		return false;
	}

	public static boolean isFlavorDelta() {
		return false;
	}

	public static boolean isFlavorEpsilon() {
		return false;
	}

	public static boolean isFlavorZeta() {
		return false;
	}

	public static boolean isModeSuffixFlavor() {
		return false;
	}

	public static boolean isBlueBrand() {
		return false;
	}

	public static boolean isBlueThemeBrand() {
		return false;
	}

	public static boolean isBlueThemeBrandVariant() {
		return false;
	}

	public static boolean isBlueThemeFlavor() {
		return false;
	}

	public static boolean isAltBlueThemeFlavor() {
		return false;
	}

	public static boolean isRedBrand() {
		return false;
	}

	public static boolean isRedThemeBrand() {
		return false;
	}

	public static boolean isRedThemeFlavor() {
		return false;
	}

	public static boolean isTealBrand() {
		return false;
	}

	public static boolean isTealThemeBrand() {
		return false;
	}

	public static boolean isTealThemeFlavor() {
		return false;
	}

	public static boolean isOrangeBrand() {
		return false;
	}

	public static boolean isOrangeThemeBrand() {
		return false;
	}

	public static boolean isOrangeThemeFlavor() {
		return false;
	}

	public static boolean useAccentColor() {
		return false;
	}

	/*
	 * Features. This brand keeps the common screens: the four main tabs with discovery and the
	 * store tab, the app guide, help, gallery, vouchers and order history, help pages for support,
	 * and the old-platform login alongside the new one.
	 */
	public static boolean hasStoreTab() {
		return true;
	}

	public static boolean hasCloudServiceTab() {
		return false;
	}

	public static boolean hidesDiscoveryTabs() {
		return false;
	}

	public static boolean isCloudOnly() {
		return false;
	}

	public static boolean supportsOrderHistory() {
		return true;
	}

	public static boolean isHelpHiddenBrand() {
		return false;
	}

	public static boolean isServiceHiddenBrand() {
		return false;
	}

	public static boolean isLiveChatEnabled() {
		return false;
	}

	public static boolean hasAltLoginPanel() {
		return false;
	}

	public static boolean skipsAppGuide() {
		return false;
	}

	public static boolean skipsIntroduce() {
		return false;
	}

	public static boolean showsSplashRights() {
		return false;
	}

	public static boolean showsSplashSlogan() {
		return false;
	}

	public static boolean showsSplashBrandName() {
		return false;
	}

	public static boolean keepsSplashCopyright() {
		return false;
	}

	public static boolean isOldPlatformDisabled() {
		return false;
	}

	/**
	 * Returns the same prefix whatever the brand, so the action strings built from it are
	 * identical for every brand.
	 */
	public static String getActivityPackage() {
		return "com.vantor.lumora.activity";
	}

	/**
	 * Vantor, Tarsin and unlisted brands share one value, while Corvel and Lumora each have their
	 * own; this build returns the Lumora value.
	 */
	public static int getSignatureCode() {
		return isVantor() ? 1291888866 :
				isCorvel() ? 1306474054 :
				isTarsin() ? 1291888866 :
				isLumora() ? 1292288430 : 1291888866;
	}
}

/*
 * Shows the signed-in user's name, account name and photo above a list of entries that open other
 * screens or web pages, with red-spot and message-icon badges driven by user preferences.
 * initViews binds the views, hides entries by brand flags and boolean resources, and registers a
 * broadcast receiver that onDestroyView unregisters. initData applies customised visibility and
 * starts listening for preference changes. onStart fills the header from cached account data, then
 * refreshes the photo from the server. Logout stops network work, engines and push registration,
 * and finishLogout clears the session and restarts at StartActivity.
 */
package com.cydedex.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.facedetect.dredge.FaceRecognitionFragment;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.FileDownloader;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.result.RequestManager;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.event.SharingEventsFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.BrowserLauncher;
import com.cydedex.ui.friends.ContactListFragment;
import com.cydedex.ui.homedevice.OrderHistoryFragment;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.service.PushNotifier;
import com.cydedex.ui.service.meshareservice.ButtonReceiver;
import com.cydedex.ui.settings.gallery.GalleryFragment;
import com.cydedex.ui.settings.userinfos.AccountInfoFragment;

import org.json.JSONObject;

/**
 * One onClick switch on view id handles every entry, and the same instance listens for preference
 * changes so the badges follow stored values while the screen is live.
 */
public class MeFragment extends SwipeBackFragment implements SharedPreferences.OnSharedPreferenceChangeListener , View.OnClickListener{

    /**
     * Created and registered in initViews; onDestroyView unregisters it and then sets it to null
     * so a repeated call does not unregister it twice.
     */
    private ButtonReceiver cydedexServiceReceiver;
    private SimpleDraweeView userPhoto;
    private TextView userName;
    private TextView accountInfo;
    private TextTextItemView customServiceItem,contactsItem,galleryItem,settingsItem,vouchersItem,orderHistoryItem;
    private TextTextItemView sharingItem,payManageItem,helpItem,logoutItem,faceRecognitionItem,cloudMemoryItem;
    private View userItem;
    private ImageView msgIcon;
    private ImageView redSpot;
    /**
     * Set by logout before teardown starts; the AccountManager2.logout callback in finishLogout
     * dismisses it.
     */
    private Dialog loadingDialog;
    /**
     * Kept so initData can hand the root layout to updateRelyView on the contacts and help items.
     */
    private ViewGroup rootView;

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean isImmersionEnabled() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_me, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        ImmersionBar.setToolbar(getActivity(),getToolbar());
        setTitleRes(R.string.title_home_me);
        userItem = findView(R.id.item_user);
        userPhoto = (SimpleDraweeView) findView(R.id.iv_user_photo);
        userName = (TextView) findView(R.id.tv_user_name);
        accountInfo = (TextView) findView(R.id.tv_account_info);

        customServiceItem = (TextTextItemView) findView(R.id.item_custom_service);
        contactsItem = (TextTextItemView) findView(R.id.item_contacts);
        faceRecognitionItem = (TextTextItemView)findView(R.id.item_face_recognition);
        cloudMemoryItem = (TextTextItemView) findView(R.id.item_cloud_memory);
        sharingItem = (TextTextItemView) findView(R.id.item_sharing);
        galleryItem = (TextTextItemView) findView(R.id.item_gallery);
        orderHistoryItem = (TextTextItemView) findView(R.id.order_history);
        // Several brand checks touch the same items: gallery is hidden when either the
        // service-hidden or the help-hidden flag is set, and nothing later in this method shows it
        // again, though initData may for customised brands.
        if (!BrandConfig.supportsOrderHistory()){
            orderHistoryItem.setVisibility(View.GONE);
        }
        if (BrandConfig.isServiceHiddenBrand()){
            galleryItem.setVisibility(View.GONE);
            customServiceItem.setVisibility(View.GONE);
        }
        if (BrandConfig.isHelpHiddenBrand()){
            galleryItem.setVisibility(View.GONE);
        }
        settingsItem = (TextTextItemView) findView(R.id.item_settings);
        vouchersItem = (TextTextItemView) findView(R.id.item_vouchers);
        if (BrandConfig.isHelpHiddenBrand()) {
            vouchersItem.setVisibility(View.GONE);
        }
        payManageItem = (TextTextItemView) findView(R.id.item_pay_mana);
        helpItem = (TextTextItemView) findView(R.id.item_help);
        if (BrandConfig.isHelpHiddenBrand()) {
            helpItem.setVisibility(View.GONE);
        }
        logoutItem = (TextTextItemView) findView(R.id.item_logout);

        msgIcon = (ImageView) findView(R.id.mIv_msg);
        // Any positive unread count picks the coming drawable, e.g. 3 gives icon_msg_coming, while
        // 0 or a missing key gives icon_msg_empty; onSharedPreferenceChanged applies the same test
        // when the count changes.
        int unread = UserPrefs.getPrefs().getInt("key_unread_msg_number", 0);
        msgIcon.setImageResource(unread > 0 ? R.drawable.icon_msg_coming : R.drawable.icon_msg_empty);

        // 小红点
        redSpot = (ImageView) findView(R.id.red_spot);
        // The spot is shown when no contact email is stored (null or empty), and set INVISIBLE
        // rather than GONE otherwise, so it keeps its layout space.
        redSpot.setVisibility(TextUtils.isEmpty(AccountManager2.getContactEmail())
                ? View.VISIBLE : View.INVISIBLE);

        //FR入口显示
        boolean showFaceRecognition = ResourceHelper.getBoolean(R.bool.show_face_recognition_entrance);
        // Face recognition and cloud memory are switched by boolean resources rather than by
        // BrandConfig.
        faceRecognitionItem.setVisibility(showFaceRecognition ? View.VISIBLE : View.GONE);

        //云记忆入口显示
        boolean showCloudMemory = ResourceHelper.getBoolean(R.bool.show_cloud_memory_entrance);
        cloudMemoryItem.setVisibility(showCloudMemory ? View.VISIBLE : View.GONE);

        // Hidden entries keep their listener but receive no clicks while GONE.
        customServiceItem.setOnClickListener(this);
        userItem.setOnClickListener(this);
        contactsItem.setOnClickListener(this);
        faceRecognitionItem.setOnClickListener(this);
        galleryItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        vouchersItem.setOnClickListener(this);
        payManageItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        logoutItem.setOnClickListener(this);
        sharingItem.setOnClickListener(this);
        msgIcon.setOnClickListener(this);
        cloudMemoryItem.setOnClickListener(this);
        orderHistoryItem.setOnClickListener(this);

        // The receiver is registered on getContext() for the brand's notification click action and
        // "notification_live_click"; onDestroyView unregisters it on the same context.
        cydedexServiceReceiver = new ButtonReceiver();
        IntentFilter interval = new IntentFilter();
        interval.addAction(BrandConfig.notificationClickAction);
        interval.addAction("notification_live_click");
        getContext().registerReceiver(cydedexServiceReceiver, interval);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // For customised brands, CustomItem.getVisibility turns each configured home action into a
        // view visibility that replaces what initViews set for these six items; other entries keep
        // their initViews state.
        if (BrandConfig.isCustomised()){
            customServiceItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.assistent));
            contactsItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.contacts));
            galleryItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.gallery));
            settingsItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.system_setting));
            helpItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.help_feedback));
            sharingItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.share));
        }
        contactsItem.updateRelyView(rootView);
        helpItem.updateRelyView(rootView);
        // The listener is only registered when both the prefs wrapper and its SharedPreferences
        // exist; otherwise the badges are set once by updateRedSpots below and do not follow later
        // preference changes.
        if (UserPrefs.getPrefs() != null){
            SharedPreferences prefs = UserPrefs.getPrefs().getPreferences();
            if (prefs != null)
                prefs.registerOnSharedPreferenceChangeListener(this);
        }
        updateRedSpots();
    }

    /**
     * The custom service and contacts spots share one flag: true shows both, false or an absent
     * key hides both. Event 309 can still set the contacts spot on its own.
     */
    private void updateRedSpots(){
        if (UserPrefs.getBoolean("has_unread_message", false)){
            customServiceItem.showRedSpot(true);
            contactsItem.showRedSpot(true);
        }else {
            customServiceItem.showRedSpot(false);
            contactsItem.showRedSpot(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The header is filled first from cached account data so it appears at once;
        // requestUserInfo then fetches the profile. This runs on every start, so returning to the
        // screen refreshes it.
        UserInfo info = AccountManager2.getUserInfo();
        updateUserInfo(info);
        updateUserPhoto(info);
        requestUserInfo();
    }

    @Override
    public void onDestroyView() {
        if (cydedexServiceReceiver != null) {
            getContext().unregisterReceiver(cydedexServiceReceiver);
            cydedexServiceReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Ids with no case here fall through and do nothing.
        switch (v.getId()){
            case R.id.mIv_msg:
                // The page opens first and the count is then reset to 0; with the preference
                // listener registered, that write switches the icon to the empty drawable.
                openPublicMessage(getContext());
                UserPrefs.getPrefs().putInt("key_unread_msg_number", 0);
                break;
            case R.id.item_face_recognition:
                StandardActivity.startStandardActivity(getActivity(), FaceRecognitionFragment.class);
                break;
            case R.id.item_user:
                StandardActivity.startStandardActivity(getActivity(), AccountInfoFragment.class);
                break;
            case R.id.item_logout:
                // logout only runs for the positive button; cancelling leaves the session
                // untouched.
                DialogUtils.showResConfirm(getActivity(), R.string.dlg_more_logoutmessage,R.string.cancel,R.string.dlg_more_logoutsure,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            logout();
                        }
                    }
                });
                break;
            case R.id.item_custom_service:
                // The flag is cleared before the chat opens. The preference listener then removes
                // the red spots through updateRedSpots.
                UserPrefs.putBoolean("has_unread_message", false);
                BrowserLauncher.openLiveChat(activity);
                break;
            case R.id.item_gallery:
                StandardActivity.startStandardActivity(getActivity(), GalleryFragment.class);
                break;
            case R.id.item_contacts:
                StandardActivity.startStandardActivity(getActivity(), ContactListFragment.class);
                break;
            case R.id.item_sharing:
                StandardActivity.startStandardActivity(getActivity(), SharingEventsFragment.class);
                break;
            case R.id.item_cloud_memory:
                BrowserLauncher.openCloudMemory(activity);
                break;
            case R.id.item_vouchers:
                BrowserLauncher.openVouchers(activity);
                break;
            case R.id.item_pay_mana:
                BrowserLauncher.openPayManagement(activity);
                break;
            case R.id.order_history:
                StandardActivity.startStandardActivity(getActivity(), OrderHistoryFragment.class);
                break;
            case R.id.item_settings:
                StandardActivity.startStandardActivity(getActivity(), UserSettingFragment.class);
                break;
            case R.id.item_help:
                // Help is hidden for these brands in initViews, and this check also ignores the
                // click if the item is shown anyway, for example by customised visibility in
                // initData.
                if (BrandConfig.isHelpHiddenBrand()) {
                    break;
                }
                BrowserLauncher.openHelpAndSupport(activity);
                break;
        }
    }

    /**
     * Static, so other screens can open the same public message page from any Context. WebActivity
     * is told to host a BrowserFragment that loads the notification URL under the public message
     * title, with business_type 9.
     */
    public static void openPublicMessage(Context context) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_public_msg));
        intent.putExtra("load_url", HostConfig.getNotificationUrl());
        intent.putExtra("business_type", 9);
        context.startActivity(intent);
    }

    /**
     * Logs the user out. finishLogout must run exactly once to finish the logout: either
     * from the token-unregister callback, or directly when `result` ends up false. `result` is
     * false when FCM is unsupported, there is no token, or the unregister request was not
     * accepted.
     */
    private void logout() {
        // Starts true and is set false on each path where no unregister callback will arrive, so
        // the check at the end calls finishLogout itself.
        boolean result = true;

        UserPrefs.putBoolean("key_frist_refresh_data", true);

        // Shown before any teardown and kept up until the AccountManager2.logout callback in
        // finishLogout.
        loadingDialog = DialogUtils.showLoadingDialogRes(getContext(), R.string.txt_logging_out);

        // HTTP work, downloads and requests are stopped, and the server engine is disconnected
        // with its observers cleared, all before the account session is cleared.
        HttpRequestManager.release();
        FileDownloader.stopAll();
        RequestManager.stopAll();
        ServerEngine.getInstance().disconnect();
        ServerEngine.getInstance().clearObservers();

        // The old-platform engine may not exist, so it is only touched when getInstance returns
        // non-null; here observers are cleared before disconnecting, the reverse of the order used
        // for ServerEngine.
        if (OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().clearObservers();
            OldPlatformServerEngine.getInstance().disconnect();
        }

        // 解绑 FCM
        final CydedexApp cydedexApp = CydedexApp.getInstance();
        if (cydedexApp.isFcmSupported()) {
            // getToken returns null when no token has been generated yet; that case, like an empty
            // token, falls to result = false.
            String refreshToken = FirebaseInstanceId.getInstance().getToken();
            if (!TextUtils.isEmpty(refreshToken)) {
                Logger.log("unbind FCM token");
                String userId = AccountManager2.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    // Topic unsubscription is not awaited and its outcome does not affect result.
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(userId);
                }

                // A true return means the callback will run, and it calls finishLogout whatever
                // err_code is; a false return leaves finishLogout to the check below.
                if (!AccountManager2.unregisterDeviceToken(refreshToken, new HttpRequestManager.ResultCallback() {
                    @Override
                    public void onHttpResult(int err_code, JSONObject rspance) {
                        finishLogout();
                    }
                })) {
                    result = false;
                }
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }

        if (!result) {
            finishLogout();
        }
    }

    /**
     * Notifications are cancelled first, then AccountManager2 is asked to log out. Its callback
     * ignores the result code and always opens StartActivity and finishes this activity.
     */
    private void finishLogout(){
        // 清除所有通知
        PushNotifier.getInstance().cancelAllNotifications(getContext());

        AccountManager2.logout(new AccountManager2.ResultCallback() {
            @Override
            public void onResult(int result) {
                // loadingDialog is null if this path was reached without logout having
                // shown it.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                startActivity(new Intent(getContext() , StartActivity.class));
                finishActivity();
            }
        });
    }

    /**
     * The nickname comes from the passed UserInfo, while the account name is read from
     * AccountManager2 directly.
     */
    private void updateUserInfo(UserInfo userInfo){
        userName.setText(userInfo.nickname);
        accountInfo.setText(AccountManager2.getAccountName());
    }

    /**
     * Only the photo is refreshed from the fetched profile; the name stays as loaded from the
     * cache. A failure code leaves the header as it was.
     */
    private void requestUserInfo() {
        AccountManager2.fetchProfile( new AccountManager2.UserInfoCallback() {
            @Override
            public void onUserInfo(int result, UserInfo userInfo) {
                if (ErrorCodes.isSuccessCode(result)){
                    updateUserPhoto(userInfo);
                }
            }
        });
    }

    /**
     * Signed-in CydeDex users take their photo from `photoid`; other accounts use `photo_url`.
     */
    private void updateUserPhoto(UserInfo userInfo){
        if (AccountManager2.isCydedexUserLoggedIn()) {
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(userInfo.photoid), userPhoto);
        } else {
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(userInfo.photo_url), userPhoto);
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage message) {
        // Codes 5 and 6 reread user info from AccountManager2 rather than the payload; 214 only
        // ever turns the custom service spot on; 309 sets the contacts spot from a Boolean
        // payload; 422 carries an int flag.
        switch (message.what){
            case 5:
                updateUserInfo(AccountManager2.getUserInfo());
                break;
            case 6:
                updateUserPhoto(AccountManager2.getUserInfo());
                break;
            case 214:
                customServiceItem.showRedSpot(true);
                break;
            case 309:
                Boolean isNotify = (Boolean) message.obj;
                contactsItem.showRedSpot(isNotify);
                break;

            case 422:
                int flag = (int) message.obj;
                // Flag 0 only shows a toast; any other value shows a toast and then logs out.
                if (flag == 0) {
                    Logger.log("flag:0");
                    Toast.makeText(getContext(), "接到密码被重置的通知", Toast.LENGTH_SHORT).show();
                } else {
                    Logger.log("flag:1");
                    Toast.makeText(getContext(), "开始处理退出登录", Toast.LENGTH_SHORT).show();
                    // Unlike the logout entry, this path asks for no confirmation before logging
                    // out.
                    logout();
                }
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two keys this screen displays are handled; changes to any other preference are
        // ignored.
        if (key.equals("has_unread_message")){
            updateRedSpots();
        }else if (key.equals("key_unread_msg_number")) {
            // The count is reread through UserPrefs and tested with the same positive-count rule
            // as initViews.
            msgIcon.setImageResource( UserPrefs.getPrefs().getInt("key_unread_msg_number", 0) > 0 ?
                    R.drawable.icon_msg_coming : R.drawable.icon_msg_empty);
        }
    }
}

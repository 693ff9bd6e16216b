/*
 * Shows the main settings list: most rows open a sub-fragment, the update row checks the server
 * version and the cache row clears local cache. Cache work runs through a Handler, where message 2
 * starts CacheSizeTask and message 1 starts ClearCacheTask. initViews posts message 2 to fill in
 * the size, and a finished clear posts it again so the shown size is recomputed. The gyroscope
 * switch reads and writes the same use_gyroscope pref as PlayManageFragment, and onDestroy drops
 * any messages still queued.
 */
package com.cydedex.ui.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.VersionApi;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.MediaItemDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.PlayerPrefs;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.service.UpgradeService;
import com.cydedex.ui.settings.userinfos.ResetPasswordFragment;

/**
 * 用户设置界面
 */
public class UserSettingFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextTextItemView accountInfoItem;
    private TextTextItemView passwordItem;
    private TextTextItemView msgPushItem;
    private TextTextItemView notificationManagerItem;
    private TextTextItemView playManagerItem;
    private TextTextItemView imageLoadItem;
    private TextTextItemView clearCacheItem;
    private TextTextItemView updateItem;
    private TextTextItemView aboutItem;
    private TextTextItemView gyroItem;
    private LoadingSwitch gyroSwitch;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_user_setting, null);
    }

    @Override
    protected void initViews() {
        accountInfoItem = (TextTextItemView)findView(R.id.item_account_info);
        passwordItem = (TextTextItemView)findView(R.id.item_password);
        msgPushItem = (TextTextItemView)findView(R.id.item_msg_push);
        notificationManagerItem = (TextTextItemView)findView(R.id.item_notification_manager);
        playManagerItem = (TextTextItemView) findView(R.id.item_play_mgr);
        imageLoadItem = (TextTextItemView)findView(R.id.item_image_load);
        clearCacheItem = (TextTextItemView)findView(R.id.item_clear_cache);
        updateItem = (TextTextItemView)findView(R.id.item_update);
        aboutItem = (TextTextItemView)findView(R.id.item_about);
        gyroItem = (TextTextItemView) findView(R.id.item_gyro);
        gyroSwitch = gyroItem.getLoadingSwitchView();
        // The state is set before the listener is attached, so this initial setState can't reach
        // gyroListener and rewrite the pref.
        gyroSwitch.setState(PlayerPrefs.getBoolean("use_gyroscope", true) ? 1 : 0);
        gyroSwitch.setOnCheckedChangedListener(gyroListener);

        accountInfoItem.setOnClickListener(this);
        passwordItem.setOnClickListener(this);
        msgPushItem.setOnClickListener(this);
        notificationManagerItem.setOnClickListener(this);
        playManagerItem.setOnClickListener(this);
        imageLoadItem.setOnClickListener(this);
        clearCacheItem.setOnClickListener(this);
        updateItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);
        // Posting message 2 starts CacheSizeTask, so the cache size is computed each time the
        // views are built.
        handler.sendEmptyMessage(2);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_system_settings);
        // The update row's value text shows the installed version name.
        updateItem.setValueText(CydedexApp.getVersionName());
    }

    @Override
    public void onClick(View view) {
        // Rows are matched by view id. The gyro row has no case here because only its switch,
        // through gyroListener, reacts to input.
        switch(view.getId()) {
            case R.id.item_account_info:
                startFragmentClass(com.cydedex.ui.settings.userinfos.AccountInfoFragment.class);
                break;
            case R.id.item_password:
                startFragmentClass(ResetPasswordFragment.class);
                break;
            case R.id.item_msg_push:
                startFragmentClass(com.cydedex.ui.settings.userinfos.MessagePushFragment.class);
                break;
            case R.id.item_notification_manager:
                startFragmentClass(NotificationManageFragment.class);
                break;
            case R.id.item_play_mgr:
                startFragmentClass(PlayManageFragment.class);
                break;
            case R.id.item_image_load:
                startFragmentClass(com.cydedex.ui.settings.userinfos.ImageLoadSettingsFragment.class);
                break;
            case R.id.item_about:
                startFragmentClass(com.cydedex.ui.settings.AboutFragment.class);
                break;
            case R.id.item_update:
                checkAppVersion();
                break;
            case R.id.item_clear_cache:
                confirmClearCache();
                break;
            default:
                break;
        }
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment. Message 1 starts a
     * cache clear and message 2 a size calculation.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                        new ClearCacheTask().execute();
                }
                break;
                case 2: {
                       new CacheSizeTask().execute();
                }
                break;
            }
        }
    } ;


    private void checkAppVersion() {
        final Dialog dialog = DialogUtils.showLoadingDialogRes(activity, R.string.txt_check_update);
        VersionApi.checkAppVersion(new VersionApi.VersionCheckCallback() {
            @Override
            public void onResult(int result, boolean bRet, String url) {
                // The callback dismisses the loading dialog first, before any branch, so the
                // dialog closes on every result.
                dialog.dismiss();
                // A success code with bRet true offers an upgrade using url, and a success code
                // with bRet false reports the current version. Any other code shows the message
                // from ErrorCodes as a toast.
                if (ErrorCodes.isSuccessCode(result) && bRet) {
                    showUpgradeDialog(url);
                }else if (ErrorCodes.isSuccessCode(result) && !bRet) {
                    showLatestVersionDialog();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    private void showUpgradeDialog(String url) {
        String fmt = getString(R.string.title_dlg_app_upgrade);
        // The format string receives one argument, the app name and url joined by a space.
        String title = String.format(fmt, getString(R.string.app_name) + " " + url);
        DialogUtils.showMessageTwoButtons(getActivity(),title, R.string.cancel, R.string.txt_update_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button starts UpgradeService; the other button just
                        // closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(getActivity(), UpgradeService.class);
                            ResourceHelper.startServiceCompat(activity, intent);
                        }
                    }
                });
    }

    private void showLatestVersionDialog() {
        DialogUtils.showMessageDialog(getActivity(), getString(R.string.txt_current_new_version), R.string.ok);
    }

    private void confirmClearCache() {
        DialogUtils.showResConfirmCancelable(getContext(), R.string.setting_clear_cache_content, R.string.cancel, R.string.ok, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the positive button posts message 1, so any other answer leaves the cache
                // untouched.
                if (i == DialogInterface.BUTTON_POSITIVE){
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing all callbacks and messages keeps a queued message from starting a task
            // after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private class CacheSizeTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before doInBackground, showing a calculating label until
            // the size arrives.
            clearCacheItem.setValueText(R.string.setting_clear_cache_calculate);
        }

        @Override
        protected String doInBackground(String... params) {
            // This runs off the UI thread, so FileCacheHelper.getCacheSize can do file work
            // without blocking the screen.
            return calculateCacheSize(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showCacheSize(s);
        }

        protected String calculateCacheSize(String... params) {
            return FileCacheHelper.getCacheSize();
        }

        protected void showCacheSize(String size) {
            // A null or empty size string is shown as 0B.
            if(TextUtils.isEmpty(size)) {
                clearCacheItem.setValueText("0B");
            } else {
                clearCacheItem.setValueText(size);
            }
        }
    }

    private class ClearCacheTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            return clearCache(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            onCacheCleared(s);
        }

        protected String clearCache(String... strings) {
            FileCacheHelper.clearCache();
            // The result carries nothing; onPostExecute only needs to know that the clear
            // finished.
            return null;
        }

        protected void onCacheCleared(String s) {
            // Posting message 2 recomputes and shows the new size. MediaItemDao's entries are then
            // cleared too, which is skipped when getInstance returns null.
            handler.sendEmptyMessage(2);
            MediaItemDao dao = MediaItemDao.getInstance();
            if(dao != null) {
                dao.clearAll();
            }
        }
    }

    LoadingSwitch.OnCheckedChangedListener gyroListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int currentState) {
            if (view == gyroSwitch) {
                // Here currentState is the new state, so 1 stores true under use_gyroscope.
                PlayerPrefs.putBoolean("use_gyroscope", currentState == 1);
            }
        }
    };
}

/*
 * Shows a swipeable pager of alarm detail pages and lets the user save or delete the alarm on the
 * current page. Intent extras supply the alarm list, the start index and the device. initData
 * trims the list, attaches AlarmDetailPagerAdapter and computes the canDownload and canDelete
 * flags; refreshPermissions recomputes them on each page change, and onPrepareOptionsMenu applies
 * them to the menu. Videos are saved through saveImage, whose progress dialog is updated by
 * downloadCallback posting progress to the main-thread handler, while images are saved directly
 * through AlarmManagerHelper. A confirmed delete removes the alarm remotely, then moves the pager
 * and drops the item from alarmList.
 */
package com.cydedex.ui.event.detail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cydedex.R;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.DeviceManager;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.RequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.widget.statusbar.StatusBarHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.MediaFileUtils;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.HProgressDlg;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity listens to its own pager, so every page change refreshes the menu flags for the
 * alarm now shown.
 */
public class AlarmDetailInfoActivity extends BaseActivity implements LazyViewPager.OnPageChangeListener {

    /**
     * 背景显示
     */
    public enum BackgroundStyle {
        /**
         * Holds the state left by the last toggleBars call: WHITE while the action bar is shown on
         * a white pager, BLACK while it is hidden on a black one.
         */
        BLACK, WHITE
    }

    /**
     * 状态
     */
    public enum DownloadState {
        /**
         * Each progress message sets this to DOWNLOADING, and a failed result sets it to FAILED.
         * The dialog's cancel button reads it to choose between cancelling the task and deleting
         * the partial file. It starts as COMPLETE, a state the cancel button ignores.
         */
        FAILED, DOWNLOADING, COMPLETE
    }

    /**
     * 当前选择项下标
     */
    private int selectIndex;

    /**
     * 报警文件管理器
     */
    private AlarmManagerHelper alarmManager;

    /**
     * 背景样式
     */
    private BackgroundStyle backgroundStyle = BackgroundStyle.BLACK;

    /**
     * 是否能删除
     */
    private boolean canDelete = false;

    /**
     * 是否能下载
     */
    private boolean canDownload = false;

    /**
     * 图片显示索引
     */
    private int imageIndex;

    /**
     * 文件下载状态
     */
    private DownloadState downloadState = DownloadState.COMPLETE;

    /**
     * 下载任务
     */
    private TaskHandle downloadTask;

    /**
     * 下载进度框
     */
    private HProgressDlg progressDialog = null;

    /**
     * 设备信息
     */
    private DeviceItem device;

    /**
     * 报警详情页
     */
    private LazyViewPager viewPager;

    /**
     * 报警列表
     */
    private List<AlarmItem> alarmList;

    /**
     * 报警详情适配器
     */
    private AlarmDetailPagerAdapter pagerAdapter;

    /**
     * 报警详情适配器
     */
    private class AlarmDetailPagerAdapter extends LazyBaseViewPagerAdapter {

        /**
         * 当前fragment
         */
        public AlarmDetailFragment currentFragment;

        /**
         * @param fm
         */
        public AlarmDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * 根据位置，创建相应的Fragment
         *
         * @param position
         * @return
         */
        public AlarmDetailFragment createFragment(int position) {
            // Builds a new fragment for the alarm at position, so position must be inside
            // alarmList as it stands when the pager asks.
            return AlarmDetailFragment.newInstance(alarmList.get(position));
        }

        @Override
        public int getCount() {
            // A null list, which happens when the extra is missing, gives an empty pager.
            return alarmList != null ? alarmList.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager discard and rebuild every page on
            // notifyDataSetChanged, so after a delete no page keeps showing the removed alarm.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // Tracks the fragment the pager shows now. The cast holds because createFragment only
            // ever builds AlarmDetailFragment pages.
            currentFragment = (AlarmDetailFragment) object;
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * 进度消息
     */
    private final int MESSAGE_PROGRESS = 1;

    /**
     * handler的事件处理
     */
    private final Handler handler = new Handler() {
        // The handler is bound to the looper of the thread that builds the activity. It always
        // records the new state but sets the progress only on a dialog that exists and is showing.
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_PROGRESS:
                    downloadState = (DownloadState) msg.obj;
                    if (!(progressDialog == null || !progressDialog.isShowing())) {
                        progressDialog.setProgress(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 下载回调
     */
    private RequestManager.DownloadCallback downloadCallback = new RequestManager.DownloadCallback() {

        @Override
        public void onResult(int status, File target) {
            // A non-success status and a null file both count as failure. If the dialog is still
            // open it stays open, switched by switchView(true), so the user can retry or cancel.
            if (!ErrorCodes.isSuccess(status) || target == null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    downloadState = DownloadState.FAILED;
                    progressDialog.switchView(true);
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Clearing the field lets the next saveImage call build a new dialog.
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                ResourceHelper.showShortToastRes(R.string.tip_save_image_success);
            }
        }

        @Override
        public void onProgress(long totalSize, long currSize) {
            android.os.Message message = android.os.Message.obtain();
            message.what = MESSAGE_PROGRESS;
            message.obj = DownloadState.DOWNLOADING;
            // The percentage is computed in long arithmetic before it is narrowed. For example,
            // 512 of 2048 bytes gives 51200 / 2048 = 25. An unknown or zero total reports 0
            // instead of dividing by zero.
            if (0 < totalSize) {
                message.arg1 = (int) (currSize * 100 / totalSize);
            } else {
                message.arg1 = 0;
            }
            // The update goes through handler rather than to the dialog directly, so it is applied
            // on the handler's looper thread.
            handler.sendMessage(message);
        }
    };

    /**
     * 保存文件到相册.
     *
     * @param filename
     * @param force
     */
    private void saveImage(final String filename, boolean force) {
        // force skips the check for a photo already in the album; the retry button passes true so
        // that a failed file is fetched again.
        if (force || !MediaFileUtils.hasPhoto(this, filename)) {
            // One dialog is reused across retries, while downloadTask is replaced on every call.
            if (progressDialog == null) {
                //创建保存文件进度框.
                progressDialog = DialogUtils.createProgressDialog(this, false, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.btn_cancel) {
                            if (downloadState == DownloadState.DOWNLOADING) {
                                // Cancelling a running download stops the task and closes the
                                // dialog. In the FAILED state the partial photo is deleted first,
                                // and in the COMPLETE state the tap does nothing.
                                downloadTask.cancel();
                                progressDialog.dismiss();
                                progressDialog = null;
                            } else if (downloadState == DownloadState.FAILED) {
                                //删除临时文件.
                                MediaFileUtils.deletePhoto(filename);
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else if (v.getId() == R.id.btn_ok) {//重新下载此文件.
                            // Calls switchView(false), the counterpart of the call made on
                            // failure, then restarts the same file with force set.
                            progressDialog.switchView(false);
                            saveImage(filename, true);
                        }
                    }
                });
            }

            //下载文件.
            downloadTask = MediaFileUtils.downloadPhoto(this, filename, downloadCallback);
        } else {
            //提示相册已经存在图片
            ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
        }
    }

    /**
     * 初始化 ViewPager.
     */
    private void initViewPager() {
        viewPager = (LazyViewPager) findViewById(R.id.view_pager);
        // The gap between pages comes from the x4 dimension resource.
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.x4));
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * 删除报警项
     *
     * @param item
     */
    private void deleteAlarm(AlarmItem item) {
        // The listener may report several ids, but only the first one is matched against
        // alarmList.
        alarmManager.deleteAlarm(item, new AlarmManagerHelper.AlarmIdsListener() {

            @Override
            public void onIdsResult(int status, List<String> deleteList) {
                if (ErrorCodes.isSuccess(status) && !TextUtil.isListEmpty(deleteList)) {
                    int deleteIndex = -1;
                    String alarmId = deleteList.get(0);
                    // Linear search by id. If the id is no longer in the list, deleteIndex stays
                    // -1 and nothing changes.
                    for (int i = 0; i < alarmList.size(); i++) {
                        if (alarmId.equals(alarmList.get(i).id)) {
                            deleteIndex = i;
                            break;
                        }
                    }
                    if (deleteIndex >= 0) {
                        // 删除后切换到下一页，最后一页切换到前一页，没有数据关闭
                        if (deleteIndex == alarmList.size() - 1 || alarmList.size() <= 1) {
                            if (alarmList.size() == 1) {
                                finish();
                                return;
                            }
                            viewPager.setCurrentItem(deleteIndex - 1, false);
                        } else {
                            viewPager.setCurrentItem(deleteIndex + 1, false);
                        }
                        // 移除列表中数据
                        alarmList.remove(deleteIndex);
                        // Must follow the removal so that getCount already sees the shorter list
                        // when the pages are rebuilt.
                        pagerAdapter.notifyDataSetChanged();
                    }
                } else {
                    ResourceHelper.showShortToastRes(R.string.tip_delete_failed);
                }
            }
        });
    }

    /**
     * 初始化数据参数
     */
    private void initData() {
        // Initialize alarm manager.
        alarmManager = AlarmManagerHelper.getInstance();

        // A missing index extra starts on the first alarm.
        selectIndex = getIntFromExtra("extra_select_index", 0);
        alarmList = (List<AlarmItem>) getSerializeFromExtra("extra_alarm_list");

        device = (DeviceItem) getSerializeFromExtra("device_item");
        if (device == null) {
            String deviceId = getStringFromExtra("extra_device_id");
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceManager.getInstance().loadDevice(deviceId, new DeviceManager.DeviceCallback() {

                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            device = deviceItem;
                        }
                    }
                });
            }
        }

        // Without the list extra, none of the setup below runs: the pager gets no adapter and both
        // menu flags stay false.
        if (alarmList != null) {
            // An out-of-range start index falls back to 0 before it is used to read alarmList.
            if (selectIndex >= alarmList.size()) {
                selectIndex = 0;
            }
            AlarmItem alarmItem = alarmList.get(selectIndex);
            List<AlarmItem> mList = new ArrayList<>();
            // Collects every item whose id differs from the selected one and removes each of them.
            // alarmList then keeps only alarms with the selected id. For example, five distinct
            // alarms with selectIndex 3 leave one alarm, and the check below then resets
            // selectIndex to 0.
            for (AlarmItem item : alarmList) {
                if (!item.id.equals(alarmItem.id)) {
                    mList.add(item);
                }
            }
            if (!TextUtil.isListEmpty(mList)) {
                for (AlarmItem item : mList) {
                    alarmList.remove(item);
                }
            }

            // The adapter is set on the pager that initViewPager looked up, so initViewPager must
            // run before initData.
            pagerAdapter = new AlarmDetailPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // The index is checked again because the trimmed list can be shorter than selectIndex.
            if (selectIndex >= alarmList.size()) {
                selectIndex = 0;
            }
            viewPager.setCurrentItem(selectIndex, false);
            // Computes the menu flags for the starting alarm.
            refreshPermissions(alarmList.get(selectIndex));
            // Starting from BLACK, this first toggle shows the action bar and turns the pager
            // background white.
            toggleBars();
        }
    }

    /**
     * 下载当前图片或者视频
     */
    private void downloadCurrent() {
        // Acts on the page the pager shows now, not on selectIndex.
        AlarmItem currItem = alarmList.get(viewPager.getCurrentItem());
        // Fall back to the first image when the index is out of range
        int tmpIndex = imageIndex > 5 ? 0 : imageIndex;
        // For a video whose device is unknown or is a group, the device is loaded by the alarm's
        // from_id. An owned device, or one with the "vdownload" permission, downloads through
        // saveImage; any other device gets a toast saying the download is limited.
        if (currItem.isVideo()) {
            final String filename = currItem.video_file_url;
            if (device == null || device.isGroup()) {
                DeviceManager.getInstance().loadDevice(currItem.from_id, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            if (deviceItem == null || deviceItem.isOwned() || deviceItem.hasPermission("vdownload")) {
                                saveImage(filename, false);
                            } else {
                                ResourceHelper.showLongToastRes(R.string.tip_status_video_download_limited);
                            }
                        }
                    }
                });
            }
            return;
        }

        List<String> mList = new ArrayList<>();
        // For an alarm with several images, the check uses the image chosen by tmpIndex, and then
        // every image URL of the alarm is saved in turn.
        if (currItem.imageCount() > 1) {
            String urlStr = currItem.getUrl(1, tmpIndex);
            for (int i = 0; i < currItem.imageCount(); i++) {
                mList.add(currItem.getUrl(1, i));
            }

            // If that image is already saved, none of the alarm's images is saved again.
            if (alarmManager.isAlarmImageSaved(this, urlStr)) {
                ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
                return;
            }
            boolean saveSuccessed = true;
            for (String url : mList) {
                saveSuccessed = alarmManager.saveAlarmImage(url, this);
            }
            if (saveSuccessed) {
                ResourceHelper.showShortToastRes(R.string.tip_save_image_success);
            } else {
                ResourceHelper.showShortToastRes(R.string.tip_save_image_failed);
            }
        } else {
            String url = currItem.getUrl(1);
            if (alarmManager.isAlarmImageSaved(this, url)) {
                ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
                return;
            }
            if (alarmManager.saveAlarmImage(url, this)) {
                ResourceHelper.showShortToastRes(R.string.tip_save_image_success);
            } else {
                ResourceHelper.showShortToastRes(R.string.tip_save_image_failed);
            }
        }
    }

    /**
     * 确认删除
     */
    private void confirmDelete() {
        // The item is captured when the dialog opens, so swiping afterwards does not change which
        // alarm is deleted.
        final AlarmItem item = alarmList.get(viewPager.getCurrentItem());
        DialogUtils.showResConfirm(this, item.isVideo() ? R.string.txt_events_delete_video : R.string.txt_events_delete_image,
                R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive (delete) button starts the deletion.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteAlarm(item);
                        }
                    }
                });
    }

    /**
     * Toggle bars.
     */
    public void toggleBars() {
        // gone is true when the style is BLACK, meaning the bars are hidden. That branch shows
        // them and flips the style, so each call alternates between the two states.
        boolean gone = backgroundStyle != BackgroundStyle.WHITE;

        /* Fullscreen */
        if (gone) {
            getSupportActionBar().show();
            backgroundStyle = BackgroundStyle.WHITE;
        } else {
            getSupportActionBar().hide();
            backgroundStyle = BackgroundStyle.BLACK;
        }

        /* Background change */
        viewPager.setBackgroundColor(getResources().getColor(gone ? R.color.white : R.color.black));
        // Re-tints the status bar after the visibility change, because onTintStatusBar reads
        // isShowing.
        onTintStatusBar();
    }

    /**
     * Set current image index.
     *
     * @param index
     */
    public void setImageIndex(int index) {
        // Only stored here; downloadCurrent reads it to choose which image of an alarm with
        // several images is checked.
        imageIndex = index;
    }

    /**
     * Refresh permissions for menu.
     */
    public void refreshPermissions(final AlarmItem alarmItem) {
        // When no single device is known or it is a group, the flags come from the alarm's own
        // device. Otherwise they come from the known device.
        if (device == null || device.isGroup()) {
            // The flags change and the menu is rebuilt only when the callback delivers a non-null
            // device; a null result leaves the previous flags in place.
            DeviceManager.getInstance().loadDevice(alarmItem.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem deviceItem) {
                    if (deviceItem != null) {
                        canDelete = deviceItem != null && deviceItem.isOwned();
                        // Download is offered only for images, and only when isExtendValid(1, false)
                        // holds for the device.
                        canDownload = !alarmItem.isVideo() && deviceItem != null && deviceItem.isExtendValid(1, false);

                        supportInvalidateOptionsMenu();
                    }
                }
            });
        } else {
            // With a known single device, the flags are set and the menu is invalidated right
            // away.
            canDelete = device.isOwned();
            canDownload = !alarmItem.isVideo() && device.isExtendValid(1, false);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Return background style of this activity.
     *
     * @return
     */
    public BackgroundStyle getBackgroundStyle() {
        return backgroundStyle;
    }

    /**
     * Order matters: layout first, then the pager lookup, then initData, which attaches the
     * adapter to that pager.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_detail_info);
        setTitle(R.string.title_events_alert_detail);
        initViewPager();
        initData();
    }

    /**
     * Creates the menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 4 (download) and 3 (delete) are also used by onOptionsItemSelected and
        // onPrepareOptionsMenu, so all three must stay in step.
        MenuItem downloadMenu = menu.add(0, 4, 0, getString(R.string.download));
        downloadMenu.setIcon(R.drawable.menu_icon_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem deleteMenu = menu.add(0, 3, 0, getString(R.string.delete));
        deleteMenu.setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 4:
                // Without permission flag 2, the permission request is made and the tap falls
                // through to super; this tap does not start the download.
                if (!PermissionUtils.hasPermissions(this, 2)) {
                    PermissionUtils.requestPermissionsForFlags(this, 2, 1);
                    break;
                }
                downloadCurrent();
                return true;
            case 3:
                confirmDelete();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swiping recomputes the menu flags for the newly shown alarm.
        refreshPermissions(alarmList.get(position));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items come from onCreateOptionsMenu, and their visibility follows the flags set by
        // refreshPermissions.
        menu.findItem(4).setVisible(canDownload);
        menu.findItem(3).setVisible(canDelete);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onTintStatusBar() {
        // The helper is created on the first tint. The status bar uses statusbar_color while the
        // action bar shows and black while it is hidden.
        if (mStatusBarHelper == null) {
            mStatusBarHelper = new StatusBarHelper(this, 1, 3);
        }
        mStatusBarHelper.setStatusBarTintColor(getResources().getColor(getSupportActionBar().isShowing() ? R.color.statusbar_color : R.color.black));
    }
}

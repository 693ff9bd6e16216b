/*
 * Pages through alarm pictures in a LazyViewPager and offers download and delete actions whose
 * visibility depends on the alarm's device. initData reads the alarm list and selected index from
 * extras, trims the list to entries sharing the selected alarm's id, and builds an adapter whose
 * fragments come from that list. The list is shared state: the adapter, the menu handlers and
 * deleteImage all read it, and deleteImage shrinks it. Each page change recomputes the menu flags
 * and invalidates the menu. Image saves go through AlarmManagerHelper. Video downloads go through
 * MediaFileUtils with a progress dialog, and progress reaches the UI through a Handler that shares
 * downloadState with the cancel and retry buttons.
 */
package com.cydedex.ui.event.detail.image;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.RequestManager;
import com.cydedex.result.TaskHandle;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.MediaFileUtils;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;
import com.cydedex.ui.event.detail.DownloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlarmDetailImageActivity extends BaseActivity2 implements LazyViewPager.OnPageChangeListener
{
    public enum PageBackground
    {
        BLACK,
        WHITE
    }
    /**
     * Starts BLACK so the first applyBackground call, made from initData, switches to a white page
     * with the action bar shown.
     */
    private PageBackground background = PageBackground.BLACK;

    private LazyViewPager           viewPager;
    private ImagePagerAdapter       pagerAdapter;

    private DeviceItem deviceItem;
    private List<AlarmItem>         alarmList;
    /**
     * Position in alarmList of the page shown first; clamped to 0 when out of range.
     */
    private int                     selectIndex;

    private AlarmManagerHelper imageManager;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_alarm_detail_image);
        setTitle(R.string.title_events_alert_detail);

        initViewPager();
        initData();
    }

    private void initViewPager()
    {
        viewPager = (LazyViewPager) findViewById(R.id.view_pager);
        viewPager.setPageMargin(this.getResources().getDimensionPixelOffset(R.dimen.x4));
        viewPager.setOnPageChangeListener(this);
    }

    private void initData()
    {
        imageManager = AlarmManagerHelper.getInstance();

        selectIndex = getIntFromExtra("extra_select_index", 0);
        alarmList = (List<AlarmItem>) getSerializeFromExtra("extra_alarm_list");

        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        // The device load is asynchronous; until it returns, deviceItem stays null and
        // refreshMenuState loads the alarm's own device instead.
        if(deviceItem == null)
        {
            String deviceId = getStringFromExtra("extra_device_id");
            if(!TextUtils.isEmpty(deviceId))
            {
                DeviceManager.getInstance().loadDevice(deviceId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDevice(DeviceItem item)
                    {
                        if(item != null)
                            deviceItem = item;
                    }
                });
            }
        }

        if (alarmList != null)
        {
            // An index past the end falls back to the first entry before the list is read.
            if (selectIndex >= alarmList.size())
                selectIndex = 0;

            // 只保留与当前告警 id 相同的项
            AlarmItem current = alarmList.get(selectIndex);
            // Removals are collected first and applied after the loop, because removing inside a
            // for-each over the same list throws ConcurrentModificationException.
            List<AlarmItem> removeList = new ArrayList<AlarmItem>();
            for (AlarmItem item : alarmList)
            {
                if (!item.id.equals(current.id))
                    removeList.add(item);
            }

            if (!TextUtil.isListEmpty(removeList))
            {
                for (AlarmItem item : removeList)
                    alarmList.remove(item);
            }

            // The adapter is created after trimming, so getCount reflects the shortened list.
            pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // Clamped again after trimming: with ids [a, b, a] and index 2, b is dropped, leaving
            // two items, so index 2 resets to 0.
            if (selectIndex >= alarmList.size())
                selectIndex = 0;

            // false jumps straight to the page without a scroll animation.
            viewPager.setCurrentItem(selectIndex, false);
            refreshMenuState(alarmList.get(selectIndex));
            applyBackground();
        }
    }

    public void applyBackground()
    {
        // isWhite is true when the current background is anything but WHITE, so each call flips
        // it: BLACK becomes a white page with the action bar, WHITE becomes a black page without
        // it.
        boolean isWhite = background != PageBackground.WHITE;
        if (isWhite)
        {
            getSupportActionBar().show();
            background = PageBackground.WHITE;
        }
        else
        {
            getSupportActionBar().hide();
            background = PageBackground.BLACK;
        }

        viewPager.setBackgroundColor(getResources().getColor(isWhite ? R.color.white : R.color.black));
        // The status bar colour follows whether the action bar ended up visible.
        if (getSupportActionBar().isShowing())
            mImmersionBar.statusBarColor(R.color.statusbar_color)
                    .init();
        else mImmersionBar.statusBarColor(R.color.black)
                .init();
    }

    public PageBackground getBackground()
    {
        return background;
    }

    /**
     * Read by onPrepareOptionsMenu; both stay false, hiding the items, until refreshMenuState sets
     * them.
     */
    private boolean canDelete = false;
    private boolean canDownload = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 4 (download) and 3 (delete) must match those looked up in onPrepareOptionsMenu
        // and onOptionsItemSelected.
        menu.add(0, 4, 0, getString(R.string.download))
                .setIcon(R.drawable.menu_alertpic_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 3, 0, getString(R.string.delete)).setIcon(R.drawable.menu_icon_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(4).setVisible(canDownload);
        menu.findItem(3).setVisible(canDelete);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 3:
            {
                confirmDelete();
            }
            return true;
            case 4:
            {
                // 检查权限
                if(!PermissionUtils.hasPermissions(this, 2))
                {
                    // Without the permission it only requests it and does not save; the user has
                    // to pick the item again after granting.
                    PermissionUtils.requestPermissionsForFlags(this, 2, 1);
                    return super.onOptionsItemSelected(item);
                }
                else saveImage();
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveImage()
    {
        // Acts on the alarm of the page currently shown.
        AlarmItem item = alarmList.get(viewPager.getCurrentItem());
        // imageIndex above 5 falls back to 0: 7 becomes 0, while 3 stays 3.
        int currentIndex = imageIndex > 5 ? 0 : imageIndex;

        // 视频
        if (item.isVideo())
        {
            final String videoUrl = item.video_file_url;
            // The video path goes on only when no device is known or the known device is a group;
            // a known single device returns with no action.
            if(deviceItem != null && !deviceItem.isGroup())
                return;

            // Downloading is allowed when the loaded device is owned or grants the "vdownload"
            // permission; otherwise a limit toast is shown.
            DeviceManager.getInstance().loadDevice(item.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem item)
                {
                    if(item != null)
                    {
                        if(item != null)
                        {
                            // 是否支持下载
                            if (!item.isOwned() && !item.hasPermission("vdownload"))
                                ResourceHelper.showLongToastRes(R.string.tip_status_video_download_limited);
                            else downloadImage(videoUrl, false);
                        }
                    }
                }
            });
        }
        // 图片
        else
        {
            List<String> imgList = new ArrayList<String>();
            // For a multi-image alarm, currentIndex selects the URL checked for an earlier save,
            // and every image URL is then saved: with 3 images and imageIndex 1, image 1 is
            // checked and images 0 to 2 are saved.
            if (item.imageCount() > 1)
            {
                String imgUrl = item.getUrl(1, currentIndex);
                for (int i = 0; i < item.imageCount(); i++)
                    imgList.add(item.getUrl(1, i));

                if (imageManager.isAlarmImageSaved(this, imgUrl))
                    ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
                else
                {
                    boolean result = true;
                    for (String url : imgList)
                        result = imageManager.saveAlarmImage(url, this);

                    if (result)
                        ResourceHelper.showShortToastRes(R.string.tip_save_image_success);
                    else ResourceHelper.showShortToastRes(R.string.tip_save_image_failed);
                }
            }
            else
            {
                // A single-image alarm uses the one-argument getUrl overload for both the check
                // and the save.
                String imgUrl = item.getUrl(1);
                if (imageManager.isAlarmImageSaved(this, imgUrl))
                    ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
                else
                {
                    if (imageManager.saveAlarmImage(imgUrl, this))
                        ResourceHelper.showShortToastRes(R.string.tip_save_image_success);
                    else ResourceHelper.showShortToastRes(R.string.tip_save_image_failed);
                }
            }
        }
    }

    private ProgressDialog progressDialog = null;
    /**
     * Shared by the progress handler, the download listener and the dialog buttons; it starts
     * COMPLETE, so cancel does nothing until the first progress message arrives.
     */
    private DownloadState downloadState = DownloadState.COMPLETE;
    private TaskHandle downloadTask = null;

    private void downloadImage(final String url, boolean isResume)
    {
        // A retry passes isResume true to skip the hasPhoto check; a fresh request for a photo
        // already stored only shows the already-saved toast.
        if(isResume || !MediaFileUtils.hasPhoto(this, url))
        {
            // 如果弹出框不存在，则创建
            if (progressDialog == null)
            {
                // The dialog is created once and reused across retries; the cancel and success
                // paths set it back to null.
                progressDialog = DialogUtils.showDownloadProgressDialog(this, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (v.getId() == R.id.btn_cancel)
                        {
                            // Cancel stops a running task; after a failure it deletes the stored
                            // photo for this URL instead. Both paths drop the dialog.
                            if (downloadState == DownloadState.DOWNLOADING)
                            {
                                downloadTask.cancel();
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            else if (downloadState == DownloadState.FAILED)
                            {
                                MediaFileUtils.deletePhoto(url);
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                        else if (v.getId() == R.id.btn_ok)
                        {
                            // Retry re-enters downloadImage with isResume true, keeping the open
                            // dialog and starting a new task.
                            progressDialog.setTitle(ResourceHelper.getString(R.string.txt_download_downloading));
                            downloadImage(url, true);
                        }
                    }
                });
            }
            downloadTask = MediaFileUtils.downloadPhoto(this, url, downloadListener);
        }
        else ResourceHelper.showShortToastRes(R.string.tip_save_image_already);
    }

    public void refreshMenuState(final AlarmItem alarm)
    {
        // Loads the alarm's device when no device is known or it is a group; otherwise the known
        // device sets the menu flags.
        if(deviceItem == null || deviceItem.isGroup())
        {
            // Asynchronous: the flags change only when a device comes back, otherwise the menu
            // keeps its previous state.
            DeviceManager.getInstance().loadDevice(alarm.from_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem item)
                {
                    if (item != null)
                    {
                        canDelete = item != null && item.isOwned();
                        // The ternary binds looser than ||, so this reads as (isVideo || no
                        // capacity 0) ? false : true, which is the same rule as the else branch.
                        canDownload = alarm.isVideo() ||
                                (item == null || !item.isFuncCapacityValid(0)) ?
                                false : true;

                        // Invalidating the menu makes onPrepareOptionsMenu run again with the new
                        // flags.
                        supportInvalidateOptionsMenu();
                    }
                }
            });
        }
        else
        {
            canDelete = deviceItem.isOwned();
            canDownload = !alarm.isVideo() && deviceItem.isFuncCapacityValid(0);
            supportInvalidateOptionsMenu();
        }
    }

    private void confirmDelete()
    {
        // The alarm is captured when the dialog opens, so the delete targets that page even if the
        // user swipes before confirming.
        final AlarmItem alarm = alarmList.get(viewPager.getCurrentItem());
        int content = alarm.isVideo() ? R.string.txt_events_delete_video : R.string.txt_events_delete_image;

        // 删除图片
        DialogUtils.showResConfirm(this,
                content,
                R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Only the positive (delete) button triggers the deletion; cancelling the
                        // dialog leaves everything unchanged.
                        if (i == DialogInterface.BUTTON_POSITIVE)
                            deleteImage(alarm);
                    }
                }
        );
    }

    private void deleteImage(AlarmItem item)
    {
        imageManager.deleteAlarm(item, new AlarmManagerHelper.AlarmIdsListener() {
            @Override
            public void onIdsResult(int result, List<String> ids)
            {
                // Only the first returned id is used to find the page; a failed result or an empty
                // id list shows the failure toast.
                if (ErrorCodes.isSuccessCode(result) && !TextUtil.isListEmpty(ids))
                {
                    String alarmId = ids.get(0);
                    // 向pagerAdapter删除
                    int index = -1;
                    // If the id is not in the list, index stays -1 and nothing changes.
                    for (int i = 0; i < alarmList.size(); i++)
                    {
                        if (alarmId.equals(alarmList.get(i).id))
                        {
                            index = i;
                            break;
                        }
                    }

                    if (index >= 0)
                    {
                        // 显示下一个碎片
                        if (index != alarmList.size() - 1 && alarmList.size() > 1)
                            viewPager.setCurrentItem(index + 1, false);
                        else
                        {
                            // 只剩一项时直接关闭，否则显示上一个碎片
                            if (alarmList.size() == 1)
                            {
                                finish();
                                return;
                            }
                            else viewPager.setCurrentItem(index - 1, false);
                        }

                        alarmList.remove(index);
                        // getItemPosition returns POSITION_NONE, so this rebuilds the pages from
                        // the shortened list.
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    ResourceHelper.showShortToastRes(R.string.tip_delete_failed);
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int i)
    {
        // Each newly selected page recomputes the menu flags for its own alarm.
        refreshMenuState(alarmList.get(i));
    }

    @Override
    public void onPageScrollStateChanged(int i)
    {
    }

    private class ImagePagerAdapter extends LazyBaseViewPagerAdapter
    {
        /**
         * Updated in setPrimaryItem to the fragment currently shown.
         */
        public AlarmDetailImageFragment primaryFragment;

        public ImagePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            return createFragment(i);
        }

        public AlarmDetailImageFragment createFragment(int index)
        {
            // Reads alarmList at creation time, so pages rebuilt after a deletion reflect the
            // removal.
            return AlarmDetailImageFragment.newInstance(alarmList.get(index));
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object)
        {
            primaryFragment = (AlarmDetailImageFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount()
        {
            return alarmList != null ? alarmList.size() : 0;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Reporting POSITION_NONE for every fragment forces all pages to be recreated on
            // notifyDataSetChanged, so a deleted alarm's page does not linger.
            return POSITION_NONE;
        }
    }

    private final int messageCode = 1;
    /**
     * Created during activity construction, so it handles messages on the main thread; onProgress
     * posts here so the dialog is updated on that thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            if(msg.what == messageCode)
            {
                // Every progress message sets the state to DOWNLOADING, which enables cancelling
                // the task.
                downloadState = (DownloadState) msg.obj;
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.setProgress(msg.arg1);
            }
        }
    };

    /**
     * Set from outside through setImageIndex and read by saveImage to choose the image to check.
     */
    private int imageIndex = 0;
    public void setImageIndex(int index)
    {
        imageIndex = index;
    }

    private RequestManager.DownloadCallback downloadListener = new RequestManager.DownloadCallback() {
        @Override
        public void onResult(int code, File file)
        {
            // On failure, if the dialog is showing, it stays open with a failed title and the
            // state becomes FAILED, so its buttons offer retry or delete.
            if (!ErrorCodes.isSuccessCode(code) || file == null)
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    downloadState = DownloadState.FAILED;
                    progressDialog.setTitle(ResourceHelper.getString(R.string.txt_download_failed));
                }
            }
            else
            {
                // On success the dialog is dismissed and cleared, so the next download creates a
                // fresh one.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                ResourceHelper.showCenteredToastRes(R.string.tip_save_image_success);
            }
        }

        @Override
        public void onProgress(long contentLength, long curLen)
        {
            Message msg = Message.obtain();
            msg.what = messageCode;
            msg.obj = DownloadState.DOWNLOADING;
            // Percent is computed in long arithmetic before the cast: 512 of 2048 bytes gives
            // 51200 / 2048 = 25. An unknown or zero length reports 0 and avoids dividing by zero.
            if (0 < contentLength)
                msg.arg1 = (int) ((curLen * 100) / contentLength);
            else msg.arg1 = 0;
            handler.sendMessage(msg);
        }
    };
}

/*
 * Builds a debug settings screen whose switches each mirror one boolean in GlobalPrefs: initData
 * reads the stored values into the switches, and the shared checkedListener writes a switch's new
 * state back under the same key. Taps on the tips text count toward revealing the hidden MD5 row,
 * but only when isReleaseOnLine is false. Other rows open LanScanFragment or copy the system ANR
 * trace file on a background thread, which reports through messageHandler as toasts. initViews
 * must run before initData, since initData sets state on switches that initViews looks up.
 */
package com.cydedex.ui.settings.a;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class DebugSettingsFragment extends SwipeBackFragment implements View.OnClickListener{

    private TextView tipsView;
    private TextTextItemView md5Item;
    private LoadingSwitch md5Switch;
    private LoadingSwitch loggerSwitch;
    private LoadingSwitch imageLogSwitch;
    private LoadingSwitch rawDataSwitch;
    private LoadingSwitch saveYDataSwitch;
    private LoadingSwitch webviewDebugSwitch;
    private LoadingSwitch hideTimeStampSwitch;
    private TextTextItemView lanDevScanItem;
    private TextTextItemView copyAnrItem;

    /**
     * Set once in initViews from the version name; while true, the tap counter keeps rising but
     * never shows a toast or reveals the MD5 row.
     */
    private boolean isReleaseOnLine = false;
    /**
     * Counts taps on the tips view; it is reset to 0 only after reaching 10 while isReleaseOnLine
     * is false.
     */
    private int tapCount = 0;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parentView) {
        return inflater.inflate(R.layout.test_fragment_setting, null);
    }

    @Override
    protected void initViews() {
        tipsView = (TextView) findView(R.id.test_tips);
        copyAnrItem = (TextTextItemView) findView(R.id.item_copy_anr);
        md5Item = (TextTextItemView) findView(R.id.item_md5);
        lanDevScanItem = (TextTextItemView) findView(R.id.item_lan_dev_scan);

        // The MD5 switch lives inside md5Item, so hiding md5Item below also hides its switch until
        // the tap sequence reveals it.
        md5Switch = md5Item.getLoadingSwitchView();
        loggerSwitch = ((TextTextItemView)findView(R.id.item_logger)).getLoadingSwitchView();
        imageLogSwitch = ((TextTextItemView)findView(R.id.item_image_log)).getLoadingSwitchView();
        rawDataSwitch = ((TextTextItemView)findView(R.id.item_save_raw_video)).getLoadingSwitchView();
        saveYDataSwitch = ((TextTextItemView)findView(R.id.item_save_y_video)).getLoadingSwitchView();
        webviewDebugSwitch = ((TextTextItemView)findView(R.id.item_browser_debug)).getLoadingSwitchView();
        hideTimeStampSwitch = ((TextTextItemView)findView(R.id.item_hide_time_stamp)).getLoadingSwitchView();

        // All seven switches share one listener, which tells them apart by object identity in
        // onCheckedChanged.
        md5Switch.setOnCheckedChangedListener(checkedListener);
        loggerSwitch.setOnCheckedChangedListener(checkedListener);
        imageLogSwitch.setOnCheckedChangedListener(checkedListener);
        rawDataSwitch.setOnCheckedChangedListener(checkedListener);
        saveYDataSwitch.setOnCheckedChangedListener(checkedListener);
        webviewDebugSwitch.setOnCheckedChangedListener(checkedListener);
        hideTimeStampSwitch.setOnCheckedChangedListener(checkedListener);

        copyAnrItem.setOnClickListener(this);
        tipsView.setOnClickListener(this);
        lanDevScanItem.setOnClickListener(this);

        // Hidden by default; onClick makes it visible after enough taps.
        md5Item.setVisibility(View.GONE);

        String currentAppVersion = CydedexApp.getVersionName();
        // isReleaseOnLine becomes true when the last dot-separated part of the version name is not
        // 5 characters long; for example "2.1.3" ends in "3", length 1, giving true, while a last
        // part of exactly five characters gives false.
        String[] versions = currentAppVersion.split("\\.");
        if (versions != null && (versions.length > 0)) {
            isReleaseOnLine = versions[versions.length - 1].length() != 5;
            Logger.debug("isReleaseOnLine = " + isReleaseOnLine);
        }
    }

    @Override
    protected void initData(Bundle savedState) {
        setTitleRes(R.string.setting_test);

        // Logs five of the seven stored flags; these keys must match the ones written by
        // checkedListener.
        Logger.debug("KEY_IS_CLOSE_MD5 = "        + GlobalPrefs.getBoolean("key_is_close_md5", false));
        Logger.debug("KEY_IS_FORCE_OPEN_LOGGER = "+ GlobalPrefs.getBoolean("key_is_force_open_log", false));
        Logger.debug("KEY_IS_IMAGE_LOGGER = "+ GlobalPrefs.getBoolean("key_is_open_image_log", false));
        Logger.debug("KEY_IS_SAVE_RAW_DATA = "+ GlobalPrefs.getBoolean("key_is_save_raw_data", false));
        Logger.debug("KEY_IS_WEBVIEW_DEBUG = "+ GlobalPrefs.getBoolean("key_is_webview_debug", false));

        // Each stored boolean maps to switch state 1 for true and 0 for false, the same encoding
        // checkedListener reads back with status == 1. Missing keys default to false, so with
        // nothing stored every switch starts at 0.
        md5Switch.setState(GlobalPrefs.getBoolean("key_is_close_md5", false) ? 1 : 0);
        loggerSwitch.setState(GlobalPrefs.getBoolean("key_is_force_open_log", false) ? 1 : 0);
        imageLogSwitch.setState(GlobalPrefs.getBoolean("key_is_open_image_log", false) ? 1 : 0);
        rawDataSwitch.setState(GlobalPrefs.getBoolean("key_is_save_raw_data", false) ? 1 : 0);
        saveYDataSwitch.setState(GlobalPrefs.getBoolean("key_is_save_y_data", false) ? 1 : 0);
        webviewDebugSwitch.setState(GlobalPrefs.getBoolean("key_is_webview_debug", false) ? 1 : 0);
        hideTimeStampSwitch.setState(GlobalPrefs.getBoolean("key_is_hide_time_stamp", false) ? 1 : 0);
    }

    /**
     * Initialised with the fragment, so it exists before initViews attaches it. Any status other
     * than 1 is stored as false.
     */
    private LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(View parent, int status) {
            if (parent == md5Switch) {
                GlobalPrefs.putBoolean("key_is_close_md5", (status == 1));
            } else if (parent == loggerSwitch) {
                GlobalPrefs.putBoolean("key_is_force_open_log", (status == 1));
                // Called right after the force-log flag is written, so whatever Logger.refresh
                // reads already sees the new value.
                Logger.refresh();
            } else if (parent == imageLogSwitch) {
                GlobalPrefs.putBoolean("key_is_open_image_log", (status == 1));
            } else if (parent == rawDataSwitch) {
                GlobalPrefs.putBoolean("key_is_save_raw_data", (status == 1));
            } else if (parent == saveYDataSwitch) {
                GlobalPrefs.putBoolean("key_is_save_y_data", (status == 1));
            } else if (parent == webviewDebugSwitch) {
                GlobalPrefs.putBoolean("key_is_webview_debug", (status == 1));
            } else if (parent == hideTimeStampSwitch) {
                GlobalPrefs.putBoolean("key_is_hide_time_stamp", (status == 1));
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.test_tips:{
                // Example: taps 1 to 6 only count; taps 7, 8 and 9 each toast the count; tap 10
                // toasts, shows md5Item and resets the count to 0, so seven more taps are needed
                // before toasts appear again.
                tapCount ++;
                if (tapCount >= 7 && !isReleaseOnLine) {
                    ResourceHelper.showShortToast("按压次数：" + tapCount);
                    if (tapCount >= 10) {
                        md5Item.setVisibility(View.VISIBLE);
                        tapCount = 0;
                    }
                }
                break;
            }
            case R.id.item_lan_dev_scan: startFragmentClass(LanScanFragment.class); break;
            case R.id.item_copy_anr:         copyAnrTrace();             break;
        }
    }

    /**
     * Copies /data/anr/traces.txt into a time-stamped file in the crash cache folder on a new
     * thread, keeping the file I/O off the calling thread. When the trace file is missing or
     * empty, nothing happens apart from logging.
     */
    private void copyAnrTrace() {
        new Thread(new Runnable(){
            public void run() {
                FileReader fr = null;
                FileWriter fw = null;
                // The millisecond timestamp keeps successive copies from overwriting each other.
                String targetPath = FileCacheHelper.getDirPath("/funlux/crash/anr/") + "trace_" + System.currentTimeMillis() + ".txt";
                Logger.debug("targetPath = " + targetPath);
                try{
                    File originalFile = new File("/data/anr/traces.txt");
                    Logger.debug("originalFile.exists() = " + originalFile.exists());
                    if (originalFile.exists()) {
                        Logger.debug("originalFile.length() = " + originalFile.length());
                    }
                    if (originalFile.exists() && originalFile.length() > 0) {
                        // Toasts are not shown from this worker thread; messages with what = 1 are
                        // posted to messageHandler instead.
                        Message message = new Message();
                        message.what = 1;
                        message.obj = "存在Trace文件";
                        messageHandler.sendMessage(message);

                        fr = new FileReader(originalFile);
                        fw = new FileWriter(targetPath);
                        int c;
                        // Copies one character at a time through the reader and writer, logging on
                        // every character.
                        while((c = fr.read())!=-1){
                            Logger.debug("正在copy ...");
                            fw.write(c);
                        }
                        message = new Message();
                        message.what = 1;
                        message.obj = "文件拷贝完成: " + targetPath;
                        messageHandler.sendMessage(message);
                    }
                }
                catch(Exception ex) {
                    // Any exception during the copy is only printed, so the completion message is
                    // not sent.
                    ex.printStackTrace();
                }
                finally {
                    // Each stream is closed in its own try so that a failure closing the reader
                    // does not leave the writer open.
                    if (fr != null) {
                        try {
                            fr.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the fragment and handleMessage runs there, not on the copy thread. Only what
     * == 1 is acted on, and its obj must be a String.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 1) {
                ResourceHelper.showLongToast((String)message.obj);
            }
        }
    };


}

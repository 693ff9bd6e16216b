package com.cydedex.ui.event.mode;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the alert settings of a device, each with a description of its current state. The
 * subclass names the page in refreshTitle, picks the menus it supports in buildMenuItems and says
 * in canModify whether the entries can be changed; entries that cannot are shown disabled.
 * The extras "extra_support_flags" (bits of the optional menus), "extra_read_only" and
 * "extra_locked" configure the page. The cloud tip, when the subclass shows it, opens the cloud
 * service.
 */
public abstract class BaseAlertModeActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * One alert setting: flag names the device setting it describes, noContentDesc the text shown
     * while that setting is off.
     */
    public static class MenuInfo {
        public int flag;
        public int titleRes;
        public String noContentDesc;

        public MenuInfo(int flag, int titleRes, String noContentDesc) {
            this.flag = flag;
            this.titleRes = titleRes;
            this.noContentDesc = noContentDesc;
        }
    }

    /**
     * A row of the page: the menu and the description built for the device.
     */
    public static class MenuItem {
        public MenuInfo info;
        public String desc;

        public MenuItem(MenuInfo info) {
            this.info = info;
        }
    }

    /**
     * Menu keys in display order. Key 0 is always shown; any other key is a bit of supportFlags.
     */
    protected List<Integer> menuKeys = Arrays.asList(0, 1, 2);
    protected SparseArray<MenuInfo> menuInfos = new SparseArray<>();
    protected List<MenuItem> menuItems = new ArrayList<>();
    protected int supportFlags;
    protected boolean readOnly;
    protected boolean locked;
    protected TextView cloudTipView;

    private MenuAdapter adapter;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alert_mode);
        supportFlags = getIntFromExtra("extra_support_flags", 0);
        readOnly = getIntent().getBooleanExtra("extra_read_only", false);
        locked = getIntent().getBooleanExtra("extra_locked", false);

        String off = getString(R.string.status_turn_off);
        menuInfos.put(0, new MenuInfo(0, R.string.switch_type_motion_detection, off));
        menuInfos.put(1, new MenuInfo(1, R.string.txt_setting_item_sound_detection, off));
        menuInfos.put(2, new MenuInfo(2, R.string.txt_setting_item_motion_tracking, off));

        cloudTipView = (TextView) findViewById(R.id.tv_cloud_tip);
        cloudTipView.setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.lv_alert_menu);
        adapter = new MenuAdapter();
        listView.setAdapter(adapter);
        refreshMenus();
    }

    protected void refreshMenus() {
        refreshTitle();
        menuItems.clear();
        buildMenuItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * The cloud tip leads to the cloud service, where alert videos are kept.
     */
    @Override
    public void onClick(View v) {
        if (v == cloudTipView) {
            BrowserLauncher.openCloudService(this);
        }
    }

    protected abstract void refreshTitle();

    /**
     * Fills menuItems from menuKeys and menuInfos.
     */
    protected abstract void buildMenuItems();

    protected abstract boolean canModify();

    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return canModify();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            MenuItem item = getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.info.titleRes);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.desc);
            convertView.setEnabled(canModify());
            return convertView;
        }
    }
}

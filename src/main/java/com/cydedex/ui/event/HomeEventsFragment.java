/*
 * Shows a pull-to-refresh list of alarms, optionally narrowed by device and category, and keeps it
 * in step with alarm changes. Fragment arguments set the hub, the sub-device and group mode.
 * initViews starts the first load, and loadAlarms sends each query to AlarmManagerHelper. Its
 * AlarmLoadCallback either replaces the list (pull down) or appends a page (pull up), moving the
 * shared lastCreateTime cursor as it goes. The filter popup rewrites filterCategory, hubPhysicalId
 * and physicalId before reloading. The options menu carries one edit entry (id 2), shown only
 * while the list has rows, which opens AlarmEditActivity with the current items.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AlarmManagerHelper;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.EventFilterPopupWnd;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.event.alarm.AlarmListAdapter;
import com.cydedex.ui.service.PushNotifier;

import java.io.Serializable;
import java.util.List;

@SuppressLint({"HandlerLeak", "ValidFragment"})
public class HomeEventsFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    // Every use is guarded by a null check, so when getInstance returns null the fragment neither
    // registers for changes nor loads alarms.
    private AlarmManagerHelper alarmManager = null;

    private PullToRefreshListView alarmListView;

    private RelativeLayout deviceFilterLayout;
    private RelativeLayout categoryFilterLayout;
    private TextView deviceFilterText;
    private TextView categoryFilterText;
    private ImageView leftIcon;
    private ImageView rightIcon;

    private AlarmListAdapter alarmAdapter;

    private View rootView8;
    private View eventFilterView;

    private Menu optionsMenu;

    // Empty means no category filter; it is overwritten by whatever category the filter popup
    // returns, including an empty one.
    private String filterCategory = "";
    // Empty also makes the filter bar visible (initData) and the toolbar hidden
    // (isToolbarEnabled).
    private String hubPhysicalId = ""; //hub physical	设备的physical id
    private String physicalId = ""; //（可选）hub下子设备的physical id

    // Paging cursor: the last loaded alarm's create_time divided by 1000, sent as the start point
    // when loading more; 0 asks for the list from the top.
    private long lastCreateTime = 0;
    private MenuInflater menuInflater;

    // Read from the arguments; when true, queries go through queryAlarmsSince by hub only and
    // physicalId is not sent.
    private boolean isGroup = false;

    public List<AlarmItem> getAlarmItems() {
        return alarmAdapter.getAlarmItems();
    }

    /**
     * 过滤条件显示为全部
     */
    private void resetFilterViews() {
        updateFilterView(deviceFilterText, getString(R.string.txt_alert_devices_all), false);
        updateFilterView(categoryFilterText, getString(R.string.txt_alert_category_all), false);
    }


    // Only a TextView that is one of the two filter labels is touched. A name that is blank after
    // trimming and removing spaces, e.g. "  ", keeps the old text, while the matching arrow icon's
    // enabled state still follows isSelected.
    private void updateFilterView(TextView tv, String name, boolean isSelected) {
        if (deviceFilterText == tv) {
            if (!TextUtils.isEmpty(name.trim().replace(" ", ""))) {
                deviceFilterText.setText(name);
            }
            leftIcon.setEnabled(isSelected);
        } else if (categoryFilterText == tv) {
            if (!TextUtils.isEmpty(name.trim().replace(" ", ""))) {
                categoryFilterText.setText(name);
            }
            rightIcon.setEnabled(isSelected);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        hubPhysicalId = getStringArg("extra_hub_physical_id");
        physicalId = getStringArg("extra_physical_id");
        isGroup = getBooleanArg("extra_is_group", false);

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The listener registered here is removed in onDestroy; both steps are skipped when no
        // helper instance is available.
        alarmManager = AlarmManagerHelper.getInstance();
        if (alarmManager != null) {
            alarmManager.addListener(alarmChangeListener);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView8 = inflater.inflate(R.layout.fragment_home_events_list, container, false);
        return rootView8;
    }

    @Override
    public void onDestroy() {
        if (alarmManager != null) {
            alarmManager.removeListener(alarmChangeListener);
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        com.cydedex.immersionbar.ImmersionBar.setToolbar(getActivity(), getToolbar());
        // Opening the list clears pending push notifications and the stored alarm info string.
        PushNotifier.getInstance().cancelAllNotifications(getContext());
        UserPrefs.putString("key_alarm_info", "");
        setTitleRes(R.string.title_home_events);

        eventFilterView = rootView8.findViewById(R.id.event_filter_view);
        deviceFilterText = (TextView) rootView8.findViewById(R.id.tv_filter_device);
        categoryFilterText = (TextView) rootView8.findViewById(R.id.tv_filter_category);
        alarmListView = (PullToRefreshListView) rootView8.findViewById(R.id.list_fragment);

        deviceFilterLayout = (RelativeLayout) rootView8.findViewById(R.id.rl_filter_device);
        categoryFilterLayout = (RelativeLayout) rootView8.findViewById(R.id.rl_filter_category);

        leftIcon = (ImageView) findView(R.id.mIv_left);
        rightIcon = (ImageView) findView(R.id.mIv_right);
        initLoadingViews(alarmListView);

        // BOTH allows pull down to refresh and pull up to page; refreshListener maps these to
        // loadAlarms(false) and loadAlarms(true).
        alarmListView.setMode(PullToRefreshBase.Mode.BOTH);
        alarmListView.setOnRefreshListener(refreshListener);
        alarmAdapter = new AlarmListAdapter(getActivity());
        alarmListView.setAdapter(alarmAdapter);
        alarmListView.setOnItemClickListener(this);

        deviceFilterLayout.setOnClickListener(this);
        categoryFilterLayout.setOnClickListener(this);

        // The first load runs as a refresh, so its callback calls showContent to replace the
        // loading view.
        showLoading();
        loadAlarms(false);

        // 过滤条件显示为全部
        resetFilterViews();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The device/category filter bar only appears in the unfiltered view, when no hub id was
        // passed; isToolbarEnabled uses the opposite test.
        eventFilterView.setVisibility(TextUtils.isEmpty(hubPhysicalId) ? View.VISIBLE : View.GONE);
    }

    /**
     * 告警列表是否为空
     *
     * @return 适配器存在且为空时返回 true
     */
    private boolean isAlarmListEmpty() {
        return (alarmAdapter != null) && alarmAdapter.isEmpty();
    }

    /* 下拉和上截状态监听 */
    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            loadAlarms(false);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadAlarms(true);
        }
    };


    /**
     * 获取告警列表
     *
     * @param more false刷新状态   true,加载更多
     */
    private void loadAlarms(boolean more) {

        // A refresh sends 0 as the start time and marks its callback as a refresh; paging sends
        // lastCreateTime and appends. Group mode queries by hub only, otherwise the sub-device id
        // is added.
        if (alarmManager != null) {

            if (isGroup) {
                alarmManager.queryAlarmsSince(hubPhysicalId, null, filterCategory, (more) ? lastCreateTime : 0,
                        new AlarmLoadCallback(!more));
            } else {
                alarmManager.queryAlarms(hubPhysicalId, physicalId, null, filterCategory, (more) ? lastCreateTime : 0,
                        new AlarmLoadCallback(!more));
            }
        }
    }

    // Each request gets its own instance, so the refresh flag belongs to the request that produced
    // the result, not to the latest pull.
    private class AlarmLoadCallback implements AlarmManagerHelper.AlarmListCallback {
        boolean refresh;

        public AlarmLoadCallback(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        public void onAlarmsResult(int result, List<AlarmItem> items, int count) {
            if (!isStateActive()) {
                return; // ignore returned data if events fragment not in active state.
            }

            // Only refreshes switch from the loading view to the content; onRefreshComplete ends
            // either pull gesture.
            if (refresh)// 下拉刷新
                showContent();
            alarmListView.onRefreshComplete();
            // The cursor is updated before the result code is checked, so a failed page also moves
            // it. An empty or null page resets it to 0 only after a successful refresh.
            if (items == null || items.size() == 0) {
                if (refresh && ErrorCodes.isSuccessCode(result)) {
                    lastCreateTime = 0;
                }
            } else {
                // The cursor comes from the last row of the page; e.g. create_time 1234567 becomes
                // 1234.
                lastCreateTime = items.get(items.size() - 1).create_time / 1000;
            }
            // Failed results leave the adapter untouched. On success the empty state, the edit
            // menu item's visibility and the stored new-alarm string are updated.
            if (ErrorCodes.isSuccessCode(result)) {
                if (refresh) {// 下拉刷新
                    alarmAdapter.replaceItems(items);
                } else {
                    alarmAdapter.appendItems(items);
                }
                alarmAdapter.notifyDataSetChanged();

                showEmptyState(isAlarmListEmpty());
                refreshOptionsMenu();
                UserPrefs.putString("key_alarm_info_new", "");
            }

        }
    }

    private AlarmManagerHelper.AlarmListener alarmChangeListener = new AlarmManagerHelper.AlarmListener() {

        @Override
        public void onAlarmChanged(int type, List<String> id, AlarmItem alarmItem) {
            if (!isStateActive()) {
                return; // ignore alarm message when activity not in active state.
            }

            // Type 1 removes rows by id and reloads from the top if that empties the list; type 2
            // swaps in the changed item; other types are ignored.
            if (type == 1) {
                // 删除
                alarmAdapter.removeByIds(id);
                alarmAdapter.notifyDataSetChanged();
                if (isAlarmListEmpty()) {
                    loadAlarms(false);
                }
                getActivity().supportInvalidateOptionsMenu();

            } else if (type == 2) {
                // 更新
                List<AlarmItem> itemList = alarmAdapter.getAlarmItems();
                if (!TextUtil.isListEmpty(itemList)) {

                    for (int i = 0; i < itemList.size(); i++) {
                        AlarmItem item = itemList.get(i);
                        if (alarmItem.id.equals(item.id)) {
                            itemList.set(i, alarmItem);
                        }
                    }
                    alarmAdapter.replaceItems(itemList);
                    alarmAdapter.notifyDataSetChanged();
                }

            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are one ahead of adapter indexes, so position 1 maps to item 0; position
        // 0 and anything past the adapter's count are ignored.
        if (position - 1 < 0 || position - 1 >= alarmAdapter.getCount())
            return;
        alarmAdapter.toggleSelection(view, position - 1);
        processClick(position - 1);
    }


    private void processClick(int position) {
        if (position < 0)
            return;

        AlarmItem item = alarmAdapter.getAlarmItem(position);
        // Alarms of type 38 or 39 are not opened here; any other non-null item opens through
        // AlarmNavigator with the full list and its index.
        if (item != null && (item.type == 38 || item.type == 39)) {
            // 该类告警不打开详情
        } else {
            if (item != null) {
                AlarmNavigator.openAlarm(getContext(), item, position, alarmAdapter.getAlarmItems(), false);
                // Only unread items (if_read 0) with view_type 3 are marked read, with no
                // callback.
                if (item.if_read == 0 && item.view_type == 3)
                    AlarmManagerHelper.getInstance().markAlarmRead(item, 1, null);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_filter_device:

                // Marking the label selected and re-applying its current text with isSelected true
                // enables the arrow icon while the popup is open; onDismiss turns it off again.
                deviceFilterText.setSelected(true);
                CharSequence charSequence = deviceFilterText.getText();

                updateFilterView(deviceFilterText, charSequence.subSequence(0, charSequence.length()).toString(), true);

                showFilterPopup(1, deviceFilterText);
                break;
            case R.id.rl_filter_category:

                categoryFilterText.setSelected(true);
                CharSequence oriCategoryStr = categoryFilterText.getText();
                Logger.debug("oriCategoryStr:" + oriCategoryStr);
                updateFilterView(categoryFilterText, oriCategoryStr.subSequence(0, oriCategoryStr.length()).toString(), true);

                showFilterPopup(2, categoryFilterText);

                break;
        }
    }

    /**
     * @param filterType 1 按设备过滤, 2 按类别过滤
     */
    private void showFilterPopup(final int filterType, final View anchor) {
        Logger.log("", "---mDeviceId--");
        // The popup gets the current category, hub and sub-device ids as its starting selection;
        // filterType 1 or 2 picks the device list or the category list.
        EventFilterPopupWnd wnd = new EventFilterPopupWnd(activity, eventFilterView, filterType,
                filterCategory, hubPhysicalId, physicalId);
        wnd.setOnFilterListener(new EventFilterPopupWnd.OnFilterListener() {

            @Override
            public void onFilterResult(String category, String categoryName, String deviceId, String deviceName) {
                if (!isStateActive()) {
                    return; // ignore callback when fragment not in active state
                }

                boolean categoryChanged = false;
                boolean deviceChanged = false;

                if (!TextUtils.isEmpty(category)) {
                    categoryChanged = !category.equalsIgnoreCase(filterCategory);
                } else if (!TextUtils.isEmpty(filterCategory)) {
                    categoryChanged = filterCategory.equalsIgnoreCase(category) ? false : true;
                }

                if (!TextUtils.isEmpty(deviceId)) {
                    deviceChanged = deviceId.equalsIgnoreCase(hubPhysicalId) ? false : true;
                } else if (!TextUtils.isEmpty(hubPhysicalId)) {
                    deviceChanged = hubPhysicalId.equalsIgnoreCase(deviceId) ? false : true;
                }

                // The category is taken from the popup for both filter types, while the hub id
                // changes only for the device filter.
                filterCategory = category;

                if (filterType == 1) {
                    hubPhysicalId = deviceId;
                    if (!TextUtils.isEmpty(deviceName.trim().replace(" ", ""))) {
                        deviceFilterText.setText(deviceName);
                    }
                    updateFilterView(deviceFilterText, deviceName, true);
                }


                if (!TextUtils.isEmpty(categoryName.trim().replace(" ", ""))) {
                    categoryFilterText.setText(categoryName);
                }
                updateFilterView(categoryFilterText, categoryName, true);

                // The loading view stays until a refresh callback calls showContent.
                showLoading();
                if (filterType == 1) {
                    // An empty id, or one containing "-", is used as is without a device lookup,
                    // and any sub-device id is cleared.
                    if (TextUtils.isEmpty(hubPhysicalId) || hubPhysicalId.contains("-")) {
                        physicalId = "";
                        loadAlarms(false);
                    } else {
                        final DeviceManager dm = DeviceManager.getInstance();
                        if (dm != null) {
                            Logger.info("mDeviceId:" + hubPhysicalId);
                            // Otherwise the loaded device decides the query target: type 30 uses
                            // its own id as hub, type 31 uses its hub_id as hub and its own id as
                            // sub-device, any other type its own id; a null device triggers no
                            // reload.
                            dm.loadDevice(hubPhysicalId, new DeviceManager.DeviceCallback() {

                                @Override
                                public void onDevice(DeviceItem dev) {
                                    if (dev != null) {
                                        if (dev.type() == 30) {
                                            hubPhysicalId = dev.physical_id;
                                            physicalId = "";
                                        } else if (dev.type() == 31) {
                                            hubPhysicalId = dev.hub_id;
                                            physicalId = dev.physical_id;
                                        } else {
                                            hubPhysicalId = dev.physical_id;
                                            physicalId = "";
                                        }

                                        loadAlarms(false);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    loadAlarms(false);
                }
            }

            @Override
            public void onDismiss() {
                // Dismissal only disables both arrow icons and keeps the chosen label texts; it
                // does not reload.
                anchor.setSelected(false);
                CharSequence charSequence = deviceFilterText.getText();
                updateFilterView(deviceFilterText, charSequence.subSequence(0, charSequence.length()).toString(), false);
                CharSequence charSequence1 = categoryFilterText.getText();
                updateFilterView(categoryFilterText, charSequence1.subSequence(0, charSequence1.length()).toString(), false);

            }
        });
        wnd.show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 显示时重新加载数据
        if (!hidden) {
            loadAlarms(false);
        }
        // The menu is rebuilt whether hidden or shown, so the edit item's visibility follows the
        // current list.
        refreshOptionsMenu();
    }

    private void refreshOptionsMenu() {
        // Works only after onCreateOptionsMenu has stored the menu and inflater. It clears the
        // menu, lets the base class refill it, and re-adds the edit item with id 2, visible only
        // when the list has rows.
        if (optionsMenu != null && menuInflater != null) {
            optionsMenu.clear();
            super.onCreateOptionsMenu(optionsMenu, menuInflater);

            optionsMenu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.alarm_edit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = optionsMenu.findItem(2);
            item.setVisible(!isAlarmListEmpty());
            int color = getThemeColor();
            item.setTitle(tintTitle(item.getTitle(), color));
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private int getThemeColor() {
        // Default tint, kept for the main brand and the blue brand; the red, teal and orange
        // brands each get their own value, and any other brand falls back to the default.
        int color = 0xFF00A8E2;
        if (!BrandConfig.isMainBrand()) {
            if (BrandConfig.isRedBrand()) {
                color = 0xFFBA0C2F;
            } else if (!BrandConfig.isBlueBrand()) {
                if (BrandConfig.isTealBrand()) {
                    color = 0xFF06C1AE;
                } else if (BrandConfig.isOrangeBrand()) {
                    color = 0xFFEA5514;
                }
            }
        }
        return color;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu and inflater are kept so refreshOptionsMenu can rebuild the menu later.
        optionsMenu = menu;
        menuInflater = inflater;
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.alarm_edit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu invalidation, e.g. after deletions, so the edit item hides once the
        // list is empty.
        MenuItem item = menu.findItem(2);
        item.setVisible(!isAlarmListEmpty());
        int color = getThemeColor();
        item.setTitle(tintTitle(item.getTitle(), color));
        super.onPrepareOptionsMenu(menu);
    }

    private SpannableStringBuilder tintTitle(CharSequence title, int color) {
        // use spannable to set title color
        SpannableStringBuilder str = new SpannableStringBuilder(title);
        // A color of 0 leaves the title untinted; otherwise the span covers the whole title.
        if (color != 0) {
            str.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return str;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        final List<AlarmItem> Items = getAlarmItems();

        // Only the edit item with a non-empty list is handled here. The list goes out as a
        // Serializable extra, so its runtime class must implement Serializable or the cast throws.
        if (item.getItemId() == 2 && Items != null && Items.size() > 0) {

            Intent intent = new Intent(getActivity(), AlarmEditActivity.class);
            intent.putExtra("alarm_list", (Serializable) Items);
            startActivity(intent);
            result = true;

        } else {

            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage message) {
        super.onEventBusMessage(message);
        // Message 103 triggers a reload from the top; other messages only reach the base class.
        if (message.what == 103)
            loadAlarms(false);
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean isImmersionEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar shows only when the fragment was opened for a specific hub, the reverse of
        // the filter bar's visibility in initData.
        return !TextUtils.isEmpty(hubPhysicalId);
    }
}

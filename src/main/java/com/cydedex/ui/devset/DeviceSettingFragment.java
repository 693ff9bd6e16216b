/*
 * Shows one device's settings as two grids, switches and menu items, under a header with the
 * device's name, id and icon. onCreate reads the newInstance arguments, initViews binds the views,
 * and initData loads the device asynchronously through DeviceManager. When the device arrives,
 * adapters are built from its capacity fields and each grid gets an explicit height covering all
 * its rows. Clicks and switch changes are turned into real action indexes by the adapters and
 * passed to DeviceSettingActions, which calls updateSwitchState back after a successful change.
 * Event 8 for the same device refreshes only the header, and a null device finishes the activity.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.setting.adapter.MainSettingAdapter;
import com.cydedex.ui.setting.adapter.SwitchSettingAdapter;

/**
 * deviceItem and both adapters stay null until the loadDevice callback runs, and switchAdapter or
 * itemAdapter stays null if the device reports no entries of that kind.
 */
@SuppressLint("ValidFragment")
public class DeviceSettingFragment extends AddDevBaseFragment
        implements AdapterView.OnItemClickListener, SwitchSettingAdapter.OnSwitchChangedListener {
    private final String logTag = "DeviceSettingFragment";

    protected DeviceItem deviceItem;
    protected MainSettingAdapter itemAdapter;
    protected SwitchSettingAdapter switchAdapter;

    private String physicalId;
    private boolean isNvrSubDev = false;
    private boolean needSwipeBack = true;

    private DeviceManager deviceManager;

    private boolean showTitle = true;
    protected GridView itemsGrid;
    protected GridView switchGrid;
    private View dividerLine;

    private TextView deviceNameView;
    private TextView deviceIdView;
    private SimpleDraweeView deviceIconView;

    /**
     * All four values travel in the fragment's argument Bundle and are read back in onCreate, not
     * kept in fields set here.
     */
    public static DeviceSettingFragment newInstance(String physicalId, boolean isShowTitle, boolean isNvrSubDev, boolean needSwipeBack) {
        DeviceSettingFragment view = new DeviceSettingFragment();

        Bundle args = new Bundle();
        args.putString("extra_physical_id", physicalId);
        args.putBoolean("is_show_title", isShowTitle);
        args.putBoolean("extra_is_nvr_sub_dev", isNvrSubDev);
        args.putBoolean("extra_need_swipe_back", needSwipeBack);
        view.setArguments(args);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        physicalId = getStringArg("extra_physical_id");
        // Missing arguments default to showing the title, not being an NVR sub-device, and keeping
        // the field's initial swipe-back value of true.
        showTitle = getBooleanArg("is_show_title", true);
        isNvrSubDev = getBooleanArg("extra_is_nvr_sub_dev", false);
        needSwipeBack = getBooleanArg("extra_need_swipe_back", needSwipeBack);
        setSwipeGestureEnabled(needSwipeBack);

        // The options menu is requested only with a title, matching onCreateOptionsMenu, which
        // adds the general item only in that case.
        if (showTitle) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The no-title layout is used when the fragment sits without its own toolbar; initViews
        // touches the toolbar only when showTitle is true.
        if (showTitle) {
            return inflater.inflate(R.layout.fragment_set_device_set, null);
        } else {
            return inflater.inflate(R.layout.fragment_set_device_set_no_title, null);
        }
    }

    @Override
    protected void initViews() {
        if (showTitle) {
            findView(R.id.common_toolbar).setBackgroundResource(R.color.transparent);
            setTitleText("");
        }
        switchGrid = (GridView) findView(R.id.switch_conatiner);
        itemsGrid = (GridView) findView(R.id.items_conatiner);
        dividerLine = findView(R.id.divider_line);
        // The divider starts hidden, and the load callback also sets it GONE when there are no
        // switches.
        dividerLine.setVisibility(View.GONE);

        deviceNameView = (TextView) findView(R.id.tv_device_name);
        deviceIdView = (TextView) findView(R.id.tv_device_id);
        deviceIconView = (SimpleDraweeView) findView(R.id.iv_device_icon);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadDeviceInfo();
    }

    /**
     * 加载设备信息
     */
    private void loadDeviceInfo() {
        // The singleton is fetched lazily; a null result skips the load entirely, leaving the
        // grids empty and the header unfilled.
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }
        if (deviceManager != null) {
            deviceManager.loadDevice(physicalId, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem deviceItem) {
                    // A null device ends the hosting activity instead of showing an empty screen.
                    if (deviceItem != null) {
                        DeviceSettingFragment.this.deviceItem = deviceItem;

                        // 根据设备填充GridView
                        int itemsCount = deviceItem.getCapacitySettingCount();
                        int switchCount = deviceItem.getCapacitySettingSwitchCount();

                        Logger.debug(logTag, "capacity_setting_item_count:" + itemsCount);
                        Logger.debug(logTag, "capacity_setting_switch_count:" + switchCount);
                        Logger.debug(logTag, "capacity_setting_switch:" + deviceItem.capacity_setting_switch);
                        Logger.debug(logTag, "capacity_setting_switch_status:" + deviceItem.capacity_setting_switch_status);

                        // A count of 0 hides the switch grid, and switchAdapter then stays null,
                        // which updateSwitchState tolerates.
                        if (switchCount == 0) {
                            // 在没有开关设置项时不显示布局
                            switchGrid.setVisibility(View.GONE);
                            dividerLine.setVisibility(View.GONE);
                        } else {
                            switchAdapter = new SwitchSettingAdapter(getContext(), deviceItem.capacity_setting_switch,
                                    switchCount, deviceItem.capacity_setting_switch_status);
                            switchAdapter.setListener(DeviceSettingFragment.this);
                            switchGrid.setAdapter(switchAdapter);
                            switchGrid.setVisibility(View.VISIBLE);
                            // The grid is resized only while isStateActive is true; any exception
                            // from resizing is printed and the grid keeps its layout height.
                            if (isStateActive()) {
                                try {
                                    ViewGroup.LayoutParams layoutParams = switchGrid.getLayoutParams();
                                    // The height is set to cover every row (see
                                    // calculateGridHeight), so each grid shows all its entries at
                                    // once.
                                    layoutParams.height = calculateGridHeight(switchCount, switchGrid.getNumColumns());
                                    switchGrid.setLayoutParams(layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (itemsCount == 0) {
                            itemsGrid.setVisibility(View.GONE);
                        } else {
                            itemAdapter = new MainSettingAdapter(getContext(), deviceItem.capacity_setting_item, itemsCount);
                            // The adapter gets isNvrSubDev and the device type through these two
                            // fields, named as they stand.
                            itemAdapter.highlighted = isNvrSubDev;
                            itemAdapter.selectedIndex = deviceItem.type();
                            itemsGrid.setAdapter(itemAdapter);
                            itemsGrid.setOnItemClickListener(DeviceSettingFragment.this);
                            itemsGrid.setVisibility(View.VISIBLE);
                            if (isStateActive()) {
                                try {
                                    ViewGroup.LayoutParams layoutParams = itemsGrid.getLayoutParams();
                                    layoutParams.height = calculateGridHeight(itemsCount, itemsGrid.getNumColumns());
                                    itemsGrid.setLayoutParams(layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The header is filled only after both grids are set up and only for a
                        // non-null device.
                        showDeviceInfo(deviceItem);
                    } else {
                        finishActivity();
                    }
                }
            });
        }

    }

    /**
     * 显示设备名，设备id,设备图标等信息
     *
     * @param deviceItem 设备对象
     */
    private void showDeviceInfo(DeviceItem deviceItem) {
        String deviceName = deviceItem.device_name;
        // Names longer than 25 characters keep their first 22 plus "...": a 30-character name
        // becomes 25 characters long.
        if (deviceName.length() > 25) {
            deviceName = deviceName.substring(0, 22) + "...";
        }
        deviceNameView.setText(deviceName);
        deviceIdView.setText(String.format(activity.getString(R.string.device_setting_device_id), deviceItem.physical_id));
        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(deviceItem.device_model)), deviceIconView);
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        switch (msg.what) {
            case 8:// 设备信息变更
                // The device is replaced only when the event carries one with the same physical
                // id. Only the header is redrawn; the grids keep the adapters built at load time.
                if (msg.obj != null && deviceItem != null && deviceItem.physical_id.equals(((DeviceItem) msg.obj).physical_id)) {
                    deviceItem = (DeviceItem) msg.obj;
                    showDeviceInfo(deviceItem);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_GENERAL)//点击常规
        {
            // The general screen gets the DeviceItem, true when hub_type is 1, and the hub type
            // itself. The click is consumed even while the device is still null.
            if (deviceItem != null) startFragment(GeneralSettingFragment.newInstance(deviceItem, deviceItem.hub_type == 1, deviceItem.hub_type));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static final int MENU_GENERAL = 5;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showTitle) {
            menu.add(Menu.NONE, MENU_GENERAL, Menu.NONE, getString(R.string.txt_title_device_setting_general))
                    .setIcon(R.drawable.menu_icon_device_setting_general).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // This item exists only when showTitle added it, and the options menu is requested only in
        // that case.
        menu.findItem(MENU_GENERAL).setVisible(true);
    }

    /**
     * 计算GridView高度(行高加行分割线)
     *
     * @param itemCount    item总数
     * @param columnsCount 列数
     * @return GridView高度
     */
    private int calculateGridHeight(int itemCount, int columnsCount) {
        // A non-positive column count falls back to two columns, so the row math below never
        // divides by zero.
        if (columnsCount <= 0) {
            columnsCount = 2;
        }
        // Rows use ceiling division: 5 items in 2 columns give (5+1)/2 = 3 rows, so the height is
        // 3 item heights plus 3 one_dip separators.
        int rows = (itemCount + columnsCount - 1) / columnsCount;
        float height = getDimensionValue(R.dimen.setting_item_height) * rows;
        Logger.debug(logTag, "deviceset:" + (height + getDimensionValue(R.dimen.one_dip) * rows));
        return (int) (height + getDimensionValue(R.dimen.one_dip) * rows);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug(logTag, "---pos:" + position + " --id:" + id);
        int realPos;
        // Taps on the switch grid are ignored here; switch changes arrive through onSwitchChanged
        // instead.
        if (parent.getId() == switchGrid.getId()) {
            // 开关项不在此处理
        } else if (parent.getId() == itemsGrid.getId()) {
            // 真实动作索引
            realPos = itemAdapter.getRealPosition(position);
            // Real index 0, which handleMenuAction treats as share management, is blocked for NVR
            // sub-devices; the second lookup gives the same index again.
            if (realPos == 0 && isNvrSubDev) {
                return;
            }
            // 真实动作索引
            realPos = itemAdapter.getRealPosition(position);
            // activity is passed as the context, so activities started by handleMenuAction launch
            // from the hosting activity.
            DeviceSettingActions.handleMenuAction(this, activity, realPos, deviceItem);
        }
    }

    @Override
    public boolean onAddDeviceBackPressed() {
        // Back closes the whole hosting activity instead of popping this fragment, and the press
        // is reported as handled.
        getActivity().finish();
        return true;
    }

    /**
     * 更新开关状态
     *
     * @param position 开关位置
     */
    protected void updateSwitchState(int position) {
        // switchAdapter is null when the device had no switches, so the call is skipped in that
        // case.
        if (switchAdapter != null) {
            switchAdapter.updateSwitchState(position);
        }
    }

    @Override
    public void onSwitchChanged(int position, int state) {
        Logger.debug(logTag,
                "---onSwitchStateChange--pos:" + position + " state:" + state
                        + "  hint: " + getUserVisibleHint() + "  " + deviceItem.isNvr());
        // 布局可见才处理开关状态点击
        if (getUserVisibleHint()) {
            // 真实动作索引
            int realPos;
            realPos = switchAdapter.getRealPosition(position);
            // The grid position goes along with the real index so that the success callback can
            // redraw that same switch.
            DeviceSettingActions.applySettingChange(this, activity, position, realPos, deviceItem, state);
        }
    }
}

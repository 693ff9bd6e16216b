/*
 * Lists devices that can be upgraded and opens an update screen for the one tapped. When the
 * intent carries an "upgrade_list" of ids, the devices are fetched asynchronously from
 * DeviceManager before the list is built; without it the list is empty. Each row is dropped once
 * its device can no longer upgrade. This is checked in two places: on DeviceManager change events,
 * and after the update screen returns RESULT_OK, when every listed id is fetched again. Whenever a
 * device is dropped this activity sets RESULT_OK, and it finishes once the list is empty.
 */
package com.cydedex.ui.devset.devupgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 待升级设备。
 *
 */
public class UpgradeListActivity extends BaseActivity2 {

    private ListView listView;
    private DeviceAdapter adapter;
    /**
     * Stays null until the query returns; the adapter and the listeners treat null the same as an
     * empty list.
     */
    private List<DeviceItem> deviceList = null;
    private DeviceManager engine;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upgrade_list);
        setTitle(R.string.title_home_device_list_upgrade);
        engine = DeviceManager.getInstance();
        // Paired with removeListener in onDestroy.
        engine.addListener(engineListener);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("upgrade_list")) {
            // The extra must be a serializable List of id strings; the cast is unchecked.
            List<String> upgradeIds = (List<String>) intent.getSerializableExtra("upgrade_list");
            if (engine != null) {
                // The list view is built only in the callback, so the adapter first reads the list
                // that was fetched.
                engine.queryDevicesByIds(upgradeIds, new DeviceManager.DevicesResultCallback() {
                    @Override
                    public void onResult(List<DeviceItem> result) {
                        deviceList = result;
                        initList();
                    }
                });
            }
        } else {
            initList();
        }
    }

    @Override
    protected void onDestroy() {
        engine.removeListener(engineListener);
        super.onDestroy();
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.device_upgrade_list);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The adapter has no copy of its own and reads deviceList on every call, so removals show up
     * after notifyDataSetChanged.
     */
    class DeviceAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getDevice(position);
        }

        @Override
        public int getCount() {
            return !TextUtil.isListEmpty(deviceList) ? deviceList.size() : 0;
        }

        public DeviceItem getDevice(int pos) {
            return !TextUtil.isListEmpty(deviceList) ? deviceList.get(pos) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (TextUtil.isListEmpty(deviceList)) {
                return null;
            }
            DeviceItem item = getDevice(position);
            if (convertView == null) {
                // A recycled row view is reused, and only a new one is inflated.
                convertView = LayoutInflater.from(UpgradeListActivity.this).inflate(R.layout.item_device_upgrade, parent, false);
            }
            TextView textName = (TextView) convertView.findViewById(R.id.tv_device_name);
            TextView textVersion = (TextView) convertView.findViewById(R.id.tv_device_version);
            textName.setText(item.device_name);
            textVersion.setText(item.last_version);
            SimpleDraweeView ivDevice = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_image);
            setDeviceIcon(ivDevice, item);

            final View divider = convertView.findViewById(R.id.divider_line);
            // The divider is hidden under the last row only.
            if (position == deviceList.size() - 1) {
                if (null != divider) {
                    divider.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    protected void setDeviceIcon(SimpleDraweeView iconView, DeviceItem device) {
        // A local drawable is first chosen by type code, with several codes sharing one drawable
        // and unknown codes using the same one as 0; then a remote icon is requested for the same
        // view.
        switch (device.type()) {
            case 0:
            case 22:
            case 23:
                iconView.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
            case 1:
                iconView.setActualImageResource(R.drawable.dev_icon_nvr);
                break;
            case 2:
                iconView.setActualImageResource(R.drawable.dev_icon_dvr);
                break;
            case 3:
            case 8:
                iconView.setActualImageResource(R.drawable.dev_icon_bell);
                break;
            case 6:
            case 14:
                iconView.setActualImageResource(R.drawable.dev_icon_lamp);
                break;
            case 7:
                iconView.setActualImageResource(R.drawable.dev_icon_pivot);
                break;
            default:
                iconView.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
        }
        // The icon URL is built from device_model when it is set, and otherwise from the type
        // number as text, so type 7 gives "7".
        if (!TextUtil.isStringEmpty(device.device_model)) {
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(device.device_model)), iconView);
        } else {
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl("" + device.type())), iconView);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(UpgradeListActivity.this, UpdateDeviceActivity.class);
            intent.putExtra("device_item", adapter.getDevice(position));
            // Request code 6 is the one onActivityResult checks for.
            startActivityForResult(intent, 6);
        }
    };

    DeviceManager.DeviceChangeListener engineListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(String id, int flag, DeviceItem device) {
            // Events with flag 0, or that arrive while the list is empty, are ignored.
            if (flag != 0 && !TextUtil.isListEmpty(deviceList)) {
                for (DeviceItem item : deviceList) {
                    if (item.physical_id.equals(id)) {
                        // The new version is copied through its string form into the listed item,
                        // so canUpgrade is tested against fresh data.
                        item.versionFromString(device.versionToString());
                        if (!item.canUpgrade()) {
                            // The break right after the removal stops the for-each from moving on
                            // over a changed list, which would throw
                            // ConcurrentModificationException.
                            deviceList.remove(item);
                            // Tells the caller that the set of upgradable devices has changed.
                            setResult(RESULT_OK);
                        }
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                // Nothing is left to upgrade, so the screen closes.
                if (TextUtil.isListEmpty(deviceList)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful update, every listed device is fetched again to see which ones still
        // need upgrading.
        if (resultCode == RESULT_OK && requestCode == 6) {
            if (!TextUtil.isListEmpty(deviceList)) {
                List<String> idList = null;
                for (int i = 0; i < deviceList.size(); i++) {
                    if (idList == null) {
                        idList = new ArrayList<>();
                    }
                    idList.add(deviceList.get(i).physical_id);
                }
                if (engine == null) {
                    engine = DeviceManager.getInstance();
                }
                if (engine != null) {
                    engine.queryDevicesByIds(idList, new DeviceManager.DevicesResultCallback() {
                        @Override
                        public void onResult(List<DeviceItem> result) {
                            List<DeviceItem> deleteList = new ArrayList<>();
                            // A null result is treated as empty, which removes nothing.
                            for (int i = 0; result != null && i < result.size(); i++) {
                                DeviceItem item = result.get(i);
                                if (!item.canUpgrade()) {
                                    deleteList.add(item);
                                    setResult(RESULT_OK);
                                }
                            }
                            // Devices are removed only after the scan, and List.remove(Object)
                            // matches them against deviceList by equals.
                            if (!TextUtil.isListEmpty(deleteList)) {
                                for (DeviceItem deleteItem : deleteList) {
                                    deviceList.remove(deleteItem);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // The activity finishes when the refresh has removed the last device.
                            if (TextUtil.isListEmpty(deviceList)) {
                                finish();
                            }
                        }
                    });
                }
            }
        }
    }
}

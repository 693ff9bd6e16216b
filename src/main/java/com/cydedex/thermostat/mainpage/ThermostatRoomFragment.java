/*
 * Lists the thermostat itself at row 0 and its passive devices of device_type 10 after it, so row
 * p > 0 maps to accessItems.get(p - 1). The row whose physical_id matches priority_did, with an
 * empty value meaning the thermostat, shows the master tag. A tap opens ThermostatRoomSetFragment
 * for that row. A long press asks whether to make the row the priority device; that choice goes to
 * DeviceApi, then is saved through DeviceManager and announced as event 8. Events 8 and 338
 * re-fetch the devices, rebuild the sensor list and clear a priority that no sensor matches.
 * deviceItem and accessItems are shared by the adapter and every handler.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.thermostat.QaDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 温控首页房间传感器界面
 */
public class ThermostatRoomFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private ListView listView;

    private SensorListAdapter sensorAdapter;

    private DeviceItem deviceItem;
    /**
     * Null until the first type-10 device is found. After that it is only cleared and refilled, so
     * it can end up as an empty list, and the adapter and ensureValidPriority accept both states.
     */
    private ArrayList<AccessItem> accessItems = null;

    private LinearLayout addLayout;

    /**
     * Created only when a priority request has started and no dialog is held yet; the request
     * callback dismisses it.
     */
    Dialog loadingDialog = null;

    public static ThermostatRoomFragment newInstance(DeviceItem deviceItem) {
        ThermostatRoomFragment fragment = new ThermostatRoomFragment();

        Bundle b = new Bundle();
        b.putSerializable("device_item", deviceItem);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device argument is dereferenced immediately by loadSensorItems.
        deviceItem = (DeviceItem) getSerializableArg("device_item");

        // Sensors are loaded first because ensureValidPriority checks priority_did against them.
        loadSensorItems();

        ensureValidPriority();
    }

    /**
     * Keeps passive_device order and skips other types. For example, passive types [10, 3, 10]
     * give sensor rows at positions 1 and 2.
     */
    private void loadSensorItems() {
        if (accessItems != null) accessItems.clear();
        if (!TextUtil.isListEmpty(deviceItem.passive_device)) {
            for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                AccessItem accessItem = deviceItem.passive_device.get(i);
                if (accessItem.device_type == 10) {
                    if (accessItems == null) {
                        accessItems = new ArrayList<>();
                    }
                    accessItems.add(accessItem);
                }
            }
        }
    }

    /**
     * Keeps priority_did when it exactly matches a loaded sensor or the thermostat, and otherwise
     * resets it to the thermostat's physical_id. The thermostat check sits inside the null test,
     * so with no sensors loaded the value is always reset to the thermostat. priority_did must be
     * non-null, because contentEquals is called on it.
     */
    public void ensureValidPriority() {
        boolean bExSensorExist = false;// 优先设备是否有效

        if (accessItems != null) {// 存在传感器列表
            for (AccessItem ai : accessItems) {
                if (deviceItem.priority_did.contentEquals(ai.physical_id)) {
                    bExSensorExist = true;
                }
            }
            if (deviceItem.priority_did.contentEquals(deviceItem.physical_id)) {
                bExSensorExist = true;
            }
        }

        if (!bExSensorExist) {
            deviceItem.priority_did = deviceItem.physical_id;
        }
        // The device is saved on every call, whether or not the priority changed.
        DeviceManager.getInstance().updateDevice(deviceItem, null);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_thermostat_room, null);
        return view;
    }

    @Override
    protected void initViews() {
        listView = (ListView) findView(R.id.lv_thermostat_sensor);
        addLayout = (LinearLayout) findView(R.id.mLL_QA);

        sensorAdapter = new SensorListAdapter();
        listView.setAdapter(sensorAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        addLayout.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Row 0 opens the settings with only device_item, so the settings apply to the thermostat
        // itself.
        Intent intent = new Intent(activity, StandardActivity.class);
        intent.putExtra("extra_fragment", ThermostatRoomSetFragment.class);
        intent.putExtra("device_item", deviceItem);
        if (position > 0) {
            intent.putExtra("access_item", accessItems.get(position - 1));
        }

        activity.startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press.
        showItemOptions(position);
        return true;
    }

    /**
     * 显示可选择的选项内容
     */
    protected void showItemOptions(int position) {
        // Row 0 names the thermostat; any other row names its sensor, using the same p - 1 mapping
        // as the adapter.
        String name, physicalId;

        if (position == 0) {
            name = deviceItem.nick_name;
            physicalId = deviceItem.physical_id;
        } else {
            name = accessItems.get(position - 1).nick_name;
            physicalId = accessItems.get(position - 1).physical_id;
        }

        final String nameStr = name;
        final String physicalIdStr = physicalId;

        DialogUtils.showMessageWithButtons(getContext(),
                String.format(ResourceHelper.getString(R.string.dlg_thermostat_content), name),
                ResourceHelper.getString(R.string.cancel),
                ResourceHelper.getString(R.string.ok),
                true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();

                            // Choosing the row that is already the priority only shows a toast and
                            // sends no request.
                            if (deviceItem.priority_did.contentEquals(physicalIdStr)) {
                                ResourceHelper.showCenteredToast(String.format(ResourceHelper.getString(R.string.dlg_thermostat_priority), nameStr));
                            } else {
                                setPriorityDevice(physicalIdStr);
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 设置参考通风传感器
     */
    private void setPriorityDevice(String physicalId) {
        if (TextUtils.isEmpty(physicalId)) {
            return;
        }

        // The loading dialog appears only when setPriorityDevice returns true and no dialog is
        // held yet. priority_did changes locally only after a success code.
        if (DeviceApi.setPriorityDevice(deviceItem.physical_id, deviceItem.device_type, physicalId, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(result)) {
                    // 更新当前priority
                    deviceItem.priority_did = physicalId;
                    syncDevice(deviceItem);
                }
            }
        }) && loadingDialog == null) {
            loadingDialog = DialogUtils.showLoadingDialog(getContext());
        }
    }

    /**
     * After the save succeeds, event 8 is posted with the device, and the sensor list is rebuilt
     * and redrawn.
     */
    private void syncDevice(DeviceItem device) {
        DeviceManager.getInstance().updateDevice(device, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ErrorCodes.isSuccessCode(result)) {
                    PermissionEventBus.post(new EventMessage(8, device));
                    loadSensorItems();
                    sensorAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        super.onEventBusMessage(event);

        // Both 8 and 338 trigger a full reload; all other codes are ignored.
        switch (event.what) {
            case 8:
            case 338:
                reloadDevice();
                break;
        }
    }

    /**
     * Finds the cached device whose physical_id equals this one (ignoring case) and replaces the
     * held copy. It then rebuilds the sensor rows. If the adapter has not been created yet, the
     * priority is left untouched.
     */
    private void reloadDevice() {
        DeviceManager.getInstance().getAllDevices(new DeviceManager.DevicesResultCallback() {
            @Override
            public void onResult(List<DeviceItem> deviceItems) {
                if (isStateActive() && !TextUtil.isListEmpty(deviceItems)) {
                    for (DeviceItem deviceItem : deviceItems) {
                        if (deviceItem.physical_id.equalsIgnoreCase(ThermostatRoomFragment.this.deviceItem
                                .physical_id)) {
                            ThermostatRoomFragment.this.deviceItem = deviceItem;
                            loadSensorItems();

                            if (sensorAdapter != null) {
                                clearInvalidPriority();

                                sensorAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 清除非法的priority参数
     */
    private void clearInvalidPriority() {
        // bExist is true when no sensor's id matches the priority (compared ignoring case), and in
        // that case priority_did is emptied. For example, a priority equal to the thermostat's own
        // id becomes "", which the adapter still reads as the thermostat. This change is not saved
        // to DeviceManager.
        String priority = TextUtils.isEmpty(deviceItem.priority_did) ? deviceItem.physical_id : deviceItem.priority_did;

        boolean bExist = true;
        if (accessItems != null) {
            for (AccessItem accessItem : accessItems) {
                if (priority.equalsIgnoreCase(accessItem.physical_id)) {
                    bExist = false;
                    break;
                }
            }
        }

        if (bExist) {
            deviceItem.priority_did = "";
        }
    }

    @Override
    public void onClick(View view) {
        // addLayout is the only view registered with this listener, so any click here opens the QA
        // dialog.
        showQaDialog();
    }

    private void showQaDialog() {
        QaDialog qaDialog = new QaDialog(getContext());
        qaDialog.show();
    }

    /**
     * Has one row more than accessItems holds. getItem and getItemId return placeholders, so the
     * click handlers work from the position alone.
     */
    class SensorListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return accessItems != null ? (accessItems.size() + 1) : 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SensorViewHolder viewHolder;
            // A new row view caches its child views in a holder tag, and reused views read them
            // back from that tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_thermostat_roomsenser, null);

                viewHolder = new SensorViewHolder();
                viewHolder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                viewHolder.tempText = (TextView) convertView.findViewById(R.id.tv_temperature);
                viewHolder.masterTag = (TextView) convertView.findViewById(R.id.tv_master);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SensorViewHolder) convertView.getTag();
            }

            // Each bind first resets the icon to a local drawable and then starts the URL load.
            viewHolder.icon.setImageResource(R.drawable.dev_icon_ipc);

            String priority;
            // An empty priority_did means the thermostat itself, the same reading
            // clearInvalidPriority relies on.
            if (TextUtils.isEmpty(deviceItem.priority_did))
                priority = deviceItem.physical_id;
            else
                priority = deviceItem.priority_did;

            if (position == 0) {
                ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(HostConfig.buildIconUrl(deviceItem.device_model)), viewHolder.icon);
                viewHolder.masterTag.setVisibility(priority.equalsIgnoreCase(deviceItem.physical_id) ? View.VISIBLE : View.GONE);
                viewHolder.nameText.setText(deviceItem.nick_name);
                // The thermostat's temp_show_type decides the display for every row. With 0 the
                // value is shown as-is; otherwise it goes through fahrenheitToCelsius. The int
                // cast then truncates toward zero, so 22.8 shows as 22.
                int temp = (int) (deviceItem.temp_show_type == 0 ? deviceItem.current_temp : TextUtil.fahrenheitToCelsius
                        (deviceItem.current_temp));
                viewHolder.tempText.setText(String.format(ResourceHelper.getString(R.string.txt_thermostat_temp_humi),
                        temp, (int) deviceItem.current_hum));
            } else {
                AccessItem accessItem = accessItems.get(position - 1);
                if (accessItem != null) {
                    viewHolder.masterTag.setVisibility(priority.equalsIgnoreCase(accessItem.physical_id) ? View.VISIBLE : View.GONE);
                    ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(HostConfig.buildIconUrl(accessItem.device_model)), viewHolder.icon);
                    viewHolder.nameText.setText(accessItem.nick_name);
                    int temp = (int) (deviceItem.temp_show_type == 0 ? accessItem.current_temp : TextUtil.fahrenheitToCelsius(accessItem
                            .current_temp));
                    viewHolder.tempText.setText(String.format(ResourceHelper.getString(R.string.txt_thermostat_temp_humi),
                            temp, (int) accessItem.current_hum));
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the child views of one row, stored as that view's tag.
     */
    public class SensorViewHolder {
        public SimpleDraweeView icon;
        public TextView nameText;
        public TextView tempText;
        public TextView masterTag;
    }
}

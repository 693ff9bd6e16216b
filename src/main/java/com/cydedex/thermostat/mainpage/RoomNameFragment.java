/*
 * Lets the user rename an accessory attached to a hub, or the device itself, by typing a name or
 * picking a preset room name from a list. The arguments carry a DeviceItem and an optional
 * AccessItem. When an AccessItem is present, the name is saved through a bind request to the hub;
 * otherwise it goes through DeviceManager.setNickName. The edit box, the list and selectedPosition
 * stay in step: picking a row fills the box and ticks the row, and a delete key clears the tick.
 * On success the local objects are updated, events are posted and the fragment goes back; on
 * failure a toast shows the error message.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomNameFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {

    private ListView    nameList;
    private EditText    nameEdit;

    private String[]    sensorRoomNames;
    private NameAdapter adapter;

    /**
     * Written both by the text watcher and by submitName, and read later by the success callbacks
     * to store the saved name locally.
     */
    private String  inputName;
    /**
     * -1 means no preset row is ticked; getView compares each row's position with this value, so
     * -1 matches none.
     */
    private int selectedPosition = -1;

    private DeviceItem  deviceItem;
    private AccessItem accessItem;

    /**
     * The keys must match the ones read in onCreate. accessItem may be null, and a null accessItem
     * selects the device-rename path in submitName.
     */
    public static RoomNameFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        RoomNameFragment fragment = new RoomNameFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("device_item", deviceItem);
        arguments.putSerializable("access_item", accessItem);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Without this call onCreateOptionsMenu is never invoked, so the Save item would not
        // appear.
        setHasOptionsMenu(true);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_room_set_name, null);
    }

    @Override
    protected void initViews() {
        nameEdit    = (EditText) findView(R.id.et_name);
        nameList    = (ListView) findView(R.id.lv_name);

        // textWatcher and keyListener are field initialisers, so they already exist when initViews
        // runs.
        nameEdit.addTextChangedListener(textWatcher);
        nameEdit.setOnKeyListener(keyListener);
    }

    @Override
    protected void initData(Bundle arg0) {
        setTitleRes(R.string.txt_thermostat_room_set);

        // The accessory's nickname wins over the device's; a null or empty name leaves the field
        // blank for the user to fill.
        String roomName = getCurrentName();
        if (!TextUtils.isEmpty(roomName)) {
            nameEdit.setText(roomName);
        }

        sensorRoomNames = getResources().getStringArray(R.array.thermostat_sensor_room_name);

        // With an empty array no adapter or click listener is set. onItemClick then never fires,
        // selectedPosition stays -1, and keyListener never touches the null adapter.
        if (!TextUtil.isArrayEmpty(sensorRoomNames)) {
            adapter = new NameAdapter(activity);
            nameList.setAdapter(adapter);
            nameList.setOnItemClickListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Id 17 is what onOptionsItemSelected tests for, so both places must use the same value.
        menu.add(0, 17, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) { super.onPrepareOptionsMenu(menu); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 17) {
            submitName();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submitName() {
        // Re-reads the field at submit time, so the saved name is exactly what the box holds now.
        inputName = nameEdit.getText().toString();

        // An empty name sends no request and shows no message.
        if (!TextUtils.isEmpty(inputName)) {
            if (accessItem != null) {
                // The body is a one-element array such as
                // [{"physical_id":"…","nick_name":"Kitchen"}]. A failing put is only logged, and
                // the request still goes out with whatever the array holds.
                JSONArray param = new JSONArray();
                try {
                    JSONObject object = new JSONObject();
                    object.put("physical_id", accessItem.physical_id);
                    object.put("nick_name", inputName);
                    param.put(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The loading dialog is dismissed only inside the callback, and only while the
                // fragment is still active.
                final Dialog dialog = DialogUtils.showLoadingDialog(activity);
                DeviceApi.bindDevicesToHubById(deviceItem.physical_id, deviceItem.type(), param.toString(), new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        // The reply can arrive after the fragment has left the screen; then
                        // neither the dialog nor any view or object is touched.
                        if (isStateActive()) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();

                            if (ErrorCodes.isSuccessCode(result)) {
                                // accessItem is updated first so that its name can be copied into
                                // the matching entry of the hub's passive_device list.
                                accessItem.nick_name = inputName;

                                // Finds the passive_device entry with the same physical_id, copies
                                // the new name into it and hands the updated deviceItem to
                                // DeviceManager. The loop stops at the first match, and a null
                                // list skips the loop.
                                for (int i = 0; deviceItem.passive_device != null && i < deviceItem.passive_device.size(); ++i) {
                                    AccessItem item = deviceItem.passive_device.get(i);
                                    if (item.physical_id.contentEquals(accessItem.physical_id)) {
                                        item.nick_name = accessItem.nick_name;
                                        DeviceManager.getInstance().updateDevice(deviceItem, null);
                                        break;
                                    }
                                }

                                // Event 338 is posted on both save paths, and event 8 only here,
                                // carrying deviceItem. ThermostatRoomSetFragment reloads on either
                                // one.
                                PermissionEventBus.post(new EventMessage(338));
                                PermissionEventBus.post(new EventMessage(8, deviceItem));
                                goBack();
                            } else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    }
                });
            } else {
                final Dialog dialog = DialogUtils.showLoadingDialog(activity);

                DeviceManager.getInstance().setNickName(deviceItem, inputName, new HttpCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        if (isStateActive()) {
                            if ((dialog != null) && dialog.isShowing())
                                dialog.dismiss();

                            if (ErrorCodes.isSuccessCode(result)) {
                                // On this path only deviceItem.nick_name changes locally; no
                                // DeviceManager update is made here.
                                deviceItem.nick_name = inputName;
                                PermissionEventBus.post(new EventMessage(338));
                                goBack();
                            } else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {
            // setText fires textWatcher, which copies the preset into inputName.
            nameEdit.setText(sensorRoomNames[position]);
            selectedPosition = position;
            // Redraws the rows so the tick moves to the chosen one.
            adapter.notifyDataSetChanged();
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            inputName = nameEdit.getText().toString();
        }
    };

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // A delete key unticks the preset row, because the text is being edited away from the
            // preset. Other keys keep the tick. Returning false lets the EditText still handle the
            // key.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (selectedPosition != -1) {
                    selectedPosition = -1;
                    adapter.notifyDataSetChanged();
                }
            }
            return false;
        }
    };

    /**
     * Reads sensorRoomNames and selectedPosition from the enclosing fragment, so
     * notifyDataSetChanged is enough to show a new selection.
     */
    class NameAdapter extends BaseAdapter {
        private LayoutInflater  inflater;
        private Context         context;

        public NameAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return sensorRoomNames != null ? sensorRoomNames.length : 0; }

        @Override
        public Object getItem(int position) {
            // Only the upper bound is checked here. Callers pass positions starting at 0.
            return sensorRoomNames != null && position < sensorRoomNames.length ? sensorRoomNames[position] : null;
        }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_thermostat_sensor_house_name, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameText.setText(sensorRoomNames[position]);
            // Shows the tick icon only on the row equal to selectedPosition and hides it on every
            // other row.
            holder.selectedIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    public class ViewHolder {
        public TextView     nameText;
        public ImageView    selectedIcon;
    }

    /**
     * Same preference as the save path: the accessory's nickname when accessItem is set, otherwise
     * the device's, and null when both are null.
     */
    private String getCurrentName() {
        String result = null;

        if (accessItem != null) {
            result = accessItem.nick_name;
        } else if (deviceItem != null) {
            result = deviceItem.nick_name;
        }

        return result;
    }
}

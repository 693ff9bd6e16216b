/*
 * Lets the user choose which room has priority for a thermostat, from a list made of the
 * thermostat itself followed by its passive devices of type 10. The current choice comes from
 * device.priority_did, and a single check mark follows the row the user taps. Save sends the
 * chosen room's physical id to the device unless it is already the priority room. When the server
 * and then the local write both succeed, the screen posts an update event and closes.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.cydedex.support.util.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Priority Room
 */
public class PriorityRoomFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextView titleView, saveButton;
    private ListView listView;
    private DeviceItem device;
    private RoomAdapter adapter;
    /**
     * Position in rooms of the checked row; it starts at 0, which is the thermostat's own row, and
     * is changed by loadRooms and by taps.
     */
    private int selectedIndex = 0;
    /**
     * The adapter is given this same list, so changes to the check flags appear once
     * notifyDataSetChanged is called.
     */
    private List<RoomItem> rooms = new ArrayList<>();
    Dialog loadingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        device = ((DeviceItem) getSerializableArg("device_item"));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup viewGroup) {

        View view = inflater.inflate(R.layout.fragment_prority_room, viewGroup, false);
        return view;
    }

    @Override
    protected void initData(Bundle instanceBundle) {
        setTitleText("Prority Room");

    }

    @Override
    protected void initViews() {


        titleView = findView(R.id.common_toolbar_title);
        titleView.setText("Prority Room");
        saveButton = findView(R.id.text_save);
        saveButton.setOnClickListener(this);
        listView = findView(R.id.lv_pri);
        // Must fill rooms before the adapter is built, because the adapter reads the list it is
        // given.
        loadRooms();
        adapter = new RoomAdapter(rooms);
        listView.setAdapter(adapter);
        // Clears every check flag before setting the tapped row, so exactly one row is checked
        // after a tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Iterator<RoomItem> it = rooms.iterator();
                while (it.hasNext()) {
                    RoomItem item = it.next();
                    item.setChecked(false);
                }

                rooms.get(i).setChecked(true);
                selectedIndex = i;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The first row wraps the thermostat's own name, nick name and physical id in a new
     * AccessItem, and the type-10 passive devices follow in their stored order. The last loop then
     * sets every row's flag by comparing its physical_id with priority_did, replacing the flag set
     * earlier. When several rows match, the last one becomes selectedIndex. When none match, no
     * row is checked and selectedIndex keeps its previous value.
     */
    private void loadRooms() {
        RoomItem roomItem = new RoomItem();
        AccessItem item = new AccessItem();
        item.device_name = device.device_name;
        item.nick_name = device.nick_name;
        item.physical_id = device.physical_id;
        roomItem.setAccessItem(item);
        if (TextUtils.isEmpty(device.priority_did)) {
            roomItem.setChecked(true);
        }else {
            roomItem.setChecked(false);
        }
        rooms.add(roomItem);
        // only passive devices of type 10 can be chosen as a room
        for (int i = 0; i < device.passive_device.size(); i++) {
            if (device.passive_device.get(i).device_type == 10) {
                RoomItem roomPassiveItem = new RoomItem();

                roomPassiveItem.setAccessItem(device.passive_device.get(i));
                rooms.add(roomPassiveItem);
            }
        }

        for (int i = 0; i < rooms.size(); i++){
            if(device.priority_did.equals(rooms.get(i).getAccessItem().physical_id)){
                rooms.get(i).setChecked(true);
                selectedIndex = i;
            }else {
                rooms.get(i).setChecked(false);
            }
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.text_save:
                // If the selected row is already the priority room, only a toast with its nick
                // name appears and no request is sent.
                if(device.priority_did.equals(rooms.get(selectedIndex).getAccessItem().physical_id)){
                    ResourceHelper.showCenteredToast("Current Prority Room is "+rooms.get(selectedIndex).getAccessItem().nick_name);
                }else {
                    switchPriorityRoom(rooms.get(selectedIndex).getAccessItem().physical_id);
                }
                break;
        }
    }

    /**
     * The loading dialog is created only when DeviceApi reports that the request started. On
     * success the device's priority_did is set to the chosen id and saved. A failure is only
     * logged, and the list keeps the user's check mark.
     */
    private void switchPriorityRoom(final String physical_id) {


        if (DeviceApi.setPriorityDevice(device.physical_id,device.device_type, physical_id, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errorCode) {
                if(loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(errorCode)) {
                    Log.d("morgan", "---result-ok-" + errorCode);
                    device.priority_did = physical_id;
                    saveDevice(device);
                } else {
                    Log.d("morgan", "---result--fail-" + errorCode);
                }
            }
        })){
            if (loadingDialog == null)
                loadingDialog = DialogUtils.showLoadingDialog(getContext());
        }
    }

    /**
     * On a successful write, posts an EventMessage with code 8 carrying the device and then leaves
     * the screen; a failed write only shows a toast.
     */
    private void saveDevice(final DeviceItem deviceItem) {
        DeviceManager.getInstance().updateDevice(deviceItem, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errorcode) {
                if (ErrorCodes.isSuccessCode(errorcode)) {
                    Log.d("morgan", "---write-datebase-success-" + errorcode);

                    PermissionEventBus.post(new EventMessage(8, deviceItem));
                    goBack();
                } else {
                    ResourceHelper.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }

    /**
     * Joins a room's AccessItem with the check flag the list uses to show its mark.
     */
    class RoomItem implements Serializable {

        private boolean isChecked;
        private AccessItem accessItem;

        public RoomItem() {
        }

        public AccessItem getAccessItem() {
            return accessItem;
        }

        public void setAccessItem(AccessItem accessItem) {
            this.accessItem = accessItem;
        }


        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    /**
     * Shows one row per RoomItem, and every row reports an item id of 0. Rows are reused through a
     * ViewHolder stored in the view's tag, so the layout is inflated only when no recycled view is
     * given. Each row shows the nick name, with the icon visible only when the row is checked.
     */
    class RoomAdapter extends BaseAdapter {

        private List<RoomItem> rooms;

        public RoomAdapter(List<RoomItem> devices) {
            this.rooms = devices;
        }

        @Override
        public int getCount() {
            return rooms.size();
        }

        @Override
        public Object getItem(int i) {
            return rooms.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.item_thermostat_prorityroom, null);
                holder = new ViewHolder();
                holder.layout = (RelativeLayout) view.findViewById(R.id.rl_prority);
                holder.textView = (TextView) view.findViewById(R.id.tv_priority);
                holder.icon = (ImageView) view.findViewById(R.id.img_priority);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }


            holder.textView.setText(rooms.get(i).getAccessItem().nick_name);

            if(rooms.get(i).isChecked()){
                holder.icon.setVisibility(View.VISIBLE);
            }else {
                holder.icon.setVisibility(View.GONE);
            }

            return view;
        }

        public class ViewHolder {
            private RelativeLayout layout;
            private TextView textView;
            private ImageView icon;

        }

    }
}

/*
 * Lets the user pick which vent accessories, meaning passive devices of type 21, are bound to a
 * target id, and sends the changes to the server. In onCreate the device's passive devices become
 * VentItem rows. Each row's state comes from comparing its bind_did with getPhysicalId(), which is
 * the access item's id when one was passed and the device's id otherwise. Row taps flip a pending
 * checked flag and refresh the count label. The Done action turns checked flags versus starting
 * bind states into a JSON op list for DeviceApi; on success it refreshes owned devices, posts
 * event 338 and closes, and an incoming 338 reloads deviceItem and rebuilds the rows.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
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
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.accessory.AccessoryConnectFragment;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  温控器房间绑定通风装置
 */
public class ThermostatRoomSetBindVentFragment extends SwipeBackFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
    private TextView countView;
    private DeviceItem deviceItem;
    /**
     * May be null; getPhysicalId then falls back to deviceItem's physical_id as the bind target.
     */
    private AccessItem accessItem;
    private VentAdapter adapter;
    private ListView listView;
    /**
     * Created once, then cleared and refilled in place by loadVentItems, so the adapter, which
     * reads this field on every call, sees the current rows.
     */
    private ArrayList<VentItem> ventItems = null;
    private TextTextItemView bindView;
    /**
     * Both objects are passed as Serializable arguments and read back in onCreate under the same
     * keys; passing a null accessItem changes which id the bindings target.
     */
    public static ThermostatRoomSetBindVentFragment newInstance(DeviceItem deviceItem,AccessItem accessItem){
        ThermostatRoomSetBindVentFragment fragment = new ThermostatRoomSetBindVentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item",deviceItem);
        bundle.putSerializable("access_item",accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where the Done action is added.
        setHasOptionsMenu(true);
        // The device item must be non-null, because loadVentItems reads its passive_device right
        // away.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
        loadVentItems();
    }

    /**
     * Rebuilds the rows from deviceItem.passive_device, setting each checked flag from its current
     * binding, so any unsaved taps are discarded each time this runs.
     */
    private void loadVentItems(){
        if(ventItems!=null){
            ventItems.clear();
        }else {
            ventItems = new ArrayList<>();
        }
        //遍历子设备，查找通风装置
        if(deviceItem.passive_device!=null){
            for(AccessItem item :deviceItem.passive_device){
                // Passive devices of any other type are skipped and get no row.
                if(item.device_type == 21){//绑定关系，0未绑定，1，绑定当前设备
                    // 2绑定其他设备
                    int bindStatus = 0;
                    boolean check = false;
                    if(TextUtils.isEmpty(item.bind_did)){
                        bindStatus = 0;
                        check = false;
                    }else if(item.bind_did.equalsIgnoreCase(getPhysicalId())){
                        bindStatus = 1;
                        check = true;
                    }else{
                        bindStatus =2;
                        check = false;
                    }
                    ventItems.add(new VentItem(item,bindStatus,check));
                }
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_room_set_bind_vent, null);
    }

    @Override
    protected void initViews() {
        countView = (TextView) findView(R.id.tv_bind_vent_count);
        listView = (ListView) findView(R.id.lv_thermostat_vent);
        bindView = (TextTextItemView) findView(R.id.ttiv_thermostat_room_set_bind_vent);
        bindView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle bundle) {
        setTitleRes(R.string.txt_thermostat_room_set_bind_vent);
        // Needs countView, which initViews assigns; ventItems was filled in onCreate, so the first
        // count equals the rows already bound to the target.
        updateCountText();
        adapter = new VentAdapter();
        listView.setAdapter(adapter);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        // Item id 15 is the id onOptionsItemSelected checks, so the two must change together.
        menu.add(0,15,0,R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId()==15){
            // With no vent rows the tap is consumed but nothing is sent and the page stays open.
            if(ventItems!=null && ventItems.size()>0){
                submitVentBinding();
            }
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ttiv_thermostat_room_set_bind_vent:
                // Opens AccessoryConnectFragment inside a StandardActivity for this device with
                // access type 2, leaving this page underneath; its rows change only when a 338
                // event reloads them.
                Intent addAccessIntent = new Intent(activity, StandardActivity.class);
                addAccessIntent.putExtra("extra_fragment", AccessoryConnectFragment.class);
                addAccessIntent.putExtra("device_item", deviceItem);
                addAccessIntent.putExtra("extra_access_type", 2);
                activity.startActivity(addAccessIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Row taps are handled by the itemLayout listener set in getView, so this callback does
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * checked holds the user's pending choice, while bindState keeps the binding seen at load
     * time; buildBindJson compares the two to choose an operation.
     */
    public class VentItem{
        AccessItem accessItem;
        int bindState = 0;//绑定关系，0未绑定，1，绑定当前设备，2绑定其他设备
        boolean checked =false;

        public VentItem(AccessItem accessItem, int bindState, boolean checked) {
            this.accessItem = accessItem;
            this.bindState = bindState;
            this.checked = checked;
        }
    }

    public class ViewHolder {
        View itemLayout;
        SimpleDraweeView iconView;
        TextView nameView;
        TextView descView;
        CheckBox checkBox;
    }

    /**
     * Reads ventItems directly on each call. getItem returns null and getItemId returns 0, so
     * callers needing row data must use ventItems.
     */
    public class VentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if(ventItems!=null){
                return ventItems.size();
            }else{
                return 0;
            }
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
            ViewHolder holder = null;
            // Inflates and caches child views only for a new row; a recycled view brings its
            // ViewHolder back through its tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_thermostat_room_set_vent, null);
                holder = new ViewHolder();
                holder.itemLayout = convertView.findViewById(R.id.item_rll);
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final VentItem ventItem = ventItems.get(position);
            holder.nameView.setText(ventItem.accessItem.device_name);
            // A row has three looks: checked, unchecked but bound elsewhere (the description shows
            // the other bind_did), and unchecked otherwise.
            if(ventItem.checked){
                holder.descView.setText(R.string.txt_checkbox_added);
                holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_checked);
            }else{
                if(ventItem.bindState == 2){
                    holder.descView.setText(ventItem.accessItem.bind_did);
                    holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked_others);

                }else {
                    holder.descView.setText(R.string.txt_checkbox_unassigned);
                    holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked);
                }
            }

            final ViewHolder finalHolder = holder;
            // The listener is set again on every bind so it captures the VentItem now at this
            // position rather than one from a recycled row.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecking never asks. Checking a vent bound to another device is left to
                    // the dialog, whose OK branch sets checked and redraws the row.
                    if(ventItem.checked){
                        ventItem.checked = false;
                        updateCountText();
                    }else{
                        if(ventItem.bindState == 2){
                            //如果已经绑定到其他设备，需要提醒用户
                            showBindConfirm();
                        }else{
                            ventItem.checked = true;
                            updateCountText();
                        }
                    }
                    finalHolder.descView.setText(ventItem.checked?R.string.txt_checkbox_added:R.string.txt_checkbox_unassigned);
                    finalHolder.checkBox.setButtonDrawable(ventItem.checked?R.drawable.icon_checkbox_checked:R.drawable.icon_checkbox_unchecked);
                }

                // Fills the tip with the other device's bind_did. Only the positive button changes
                // state, so Cancel leaves the vent unchecked.
                private void showBindConfirm(){
                    DialogUtils.showMessageTwoButtons(activity, String.format(getString(R.string.txt_thermostat_room_set_bind_vent_bind_tip),
                            ventItem.accessItem.bind_did), R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ventItem.checked = true;
                                updateCountText();
                                finalHolder.descView.setText(ventItem.checked?R.string.txt_checkbox_added:R.string.txt_checkbox_unassigned);
                                finalHolder.checkBox.setButtonDrawable(ventItem.checked?R.drawable.icon_checkbox_checked:R.drawable.icon_checkbox_unchecked);
                            }
                        }
                    });
                }
            });
            return convertView;
        }
    }
    /**
     * Sends the op JSON with the device's physical_id and the target from getPhysicalId, covering
     * the request with a loading dialog.
     */
    private void submitVentBinding() {
        if(TextUtils.isEmpty(buildBindJson())){
            goBack();
            return;
        }
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.setVentConfig(deviceItem.physical_id, getPhysicalId(),buildBindJson(), new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                // The reply may come after the fragment is gone; isStateActive then skips all UI
                // work, including dismissing the dialog.
                if(isStateActive()) {
                    if (dialog!= null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (ErrorCodes.isSuccessCode(resultCode)) {
                        refreshDevicesAndGoBack();
                    } else {
                        // On failure the page stays open with the user's choices intact, so Done
                        // can be tried again.
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                    }
                }
            }
        });
    }

    /**
     * Only the cached callback acts: it posts event 338 and closes the page, so leaving waits for
     * DeviceManager to report cached devices; onOwnedDevices ignores its result.
     */
    private void refreshDevicesAndGoBack() {
        DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
            @Override
            public void onOwnedDevices(int resultCode, boolean isCache, List<DeviceItem> devices) {

            }

            @Override
            public void onOwnedDevicesCached(boolean hasNext, List<DeviceItem> devices) {
                PermissionEventBus.post(new EventMessage(338));
                goBack();
            }
        });
    }

    /**
     * Prefers the access item: with accessItem id "r1" and device id "d1" this returns "r1"; with
     * no accessItem it returns "d1"; with neither it returns null.
     */
    private String getPhysicalId(){
        String physicalId = null;
        if(accessItem !=null){
            physicalId = accessItem.physical_id;
        }else if(deviceItem !=null){
            physicalId = deviceItem.physical_id;
        }
        return physicalId;
    }
    /**
     * With two rows checked the format string gets 2; rows checked because they were already bound
     * to the target count as well.
     */
    private void updateCountText() {
        int count = countChecked();
        String txt = String.format(getString(R.string.txt_thermostat_room_set_bind_vent_count), count);
        countView.setText(txt);
    }
    private int countChecked(){
        int count = 0;
        if(ventItems!=null){
            for(VentItem item : ventItems){
                if(item.checked){
                    count++;
                }
            }
        }
        return count;
    }
    /**
     * Emits ops only for rows whose checked flag differs from their starting binding. Example: A
     * state 0 checked gives op 1, B state 2 checked gives op 2, C state 1 unchecked gives op 3,
     * and D state 1 still checked gives nothing.
     */
    private String buildBindJson(){

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        if(ventItems!=null){
            try {
                //op_type：1新绑定，2从其他设备改绑，3解绑
                for(VentItem item : ventItems){
                    JSONObject json = new JSONObject();
                    if(item.checked){
                        if(item.bindState ==0){
                            json.put("op_type",1);
                            json.put("physical_id",item.accessItem.physical_id);
                            jsonArray.put(json);
                        }else if(item.bindState ==2){
                            json.put("op_type",2);
                            json.put("physical_id",item.accessItem.physical_id);
                            jsonArray.put(json);
                        }
                    }else{
                        if(item.bindState ==1){
                            json.put("op_type",3);
                            json.put("physical_id",item.accessItem.physical_id);
                            jsonArray.put(json);
                        }
                    }
                }
                // The array is stored under "list" as its serialized string, not as a nested
                // array, e.g. {"list":"[{\"op_type\":1,\"physical_id\":\"v1\"}]"}.
                String arrayStr = jsonArray.toString();
                if(!TextUtils.isEmpty(arrayStr)){
                    jsonObject.put("list",arrayStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }
    /**
     * Opts this fragment in so onEventBusMessage is called with posted events.
     */
    @Override
    protected boolean needsEventBus() {
        return true;
    }
    @Override
    protected void onEventBusMessage(EventMessage eventMessage) {
        super.onEventBusMessage(eventMessage);
        switch (eventMessage.what){
            case 338://设备列表刷新完成
                refreshDeviceItem();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the entry whose physical_id matches deviceItem's, ignoring case, in DeviceManager's
     * full list. It swaps that entry in and rebuilds rows and count; if several match, the last
     * one wins.
     */
    private void refreshDeviceItem(){
        DeviceManager deviceManager = DeviceManager.getInstance();
        if(deviceManager!=null){
            deviceManager.getAllDevices(new DeviceManager.DevicesResultCallback() {
                @Override
                public void onResult(List<DeviceItem> list) {
                    // Skips the update when the fragment is no longer active or the list is empty,
                    // so a late callback touches no views.
                    if(isStateActive() && !TextUtil.isListEmpty(list)){
                        for(DeviceItem item : list){
                            if(item.physical_id.equalsIgnoreCase(deviceItem.physical_id)){
                                deviceItem = item;
                                loadVentItems();
                                updateCountText();
                                if(adapter!=null){
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        }
                    }
                }
            });
        }
    }

}

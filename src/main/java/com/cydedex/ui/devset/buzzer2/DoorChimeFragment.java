/*
 * Shows the user's owned devices of type 3 as rows, each with a LoadingSwitch that reads and
 * changes that device's trigger value on the buzzer access item. loadDoorChimes starts two
 * requests whose replies can arrive in either order. The first is a status query on
 * access.physical_id, which parseTriggerStates turns into a map from trigger_physical_id to its
 * "untrigger" value. The second is a device-list fetch, filtered into devices. The adapter reads
 * both triggerStates and devices on every bind, so each reply only has to call
 * notifyDataSetChanged. Switch actions call setTriggerOn and write confirmed values back into
 * triggerStates, so recycled rows keep them.
 */
package com.cydedex.ui.devset.buzzer2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ScrollableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 门铃触发
 */
public class DoorChimeFragment extends SwipeBackFragment
{
    /**
     * Inflated layout root; initViews finds the list and the empty view through it, so
     * createContentView must run before initViews.
     */
    private View rootView;
    /** Buzzer access data */
    private AccessItem access;

    private DeviceItem device;

    private Dialog loadingDialog;
    private ScrollableListView listView;
    /**
     * Shared by reference with the adapter: the device-list callback clears and refills this same
     * list, so the field must not be reassigned once the adapter holds it.
     */
    private List<DeviceItem> devices;
    private DoorChimeAdapter adapter;
    private View noContentView;
    /**
     * Key is a trigger device's physical_id and value is the "untrigger" number from the status
     * reply or the last value set here; a row shows on only when its entry equals 1, so a missing
     * id shows off.
     */
    private Map<String,Integer> triggerStates;

    /**
     * Packs both items as Serializable arguments under the keys that onCreate reads back; the key
     * strings in both places must stay identical.
     */
    public static DoorChimeFragment newInstance(DeviceItem device, AccessItem access)
    {
        DoorChimeFragment fragment = new DoorChimeFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putSerializable("access_item", access);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Arguments are read here, before initViews, because loadDoorChimes dereferences
        // access.physical_id, and a null access would throw a NullPointerException there.
        device = (DeviceItem) getSerializableArg("device_item");
        access = (AccessItem) getSerializableArg("access_item");
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(R.layout.fragment_sound_light_door_chime, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        listView=(ScrollableListView)rootView.findViewById(R.id.lv_dbell_device_list);
        noContentView=rootView.findViewById(R.id.container_no_content);
        // Loading starts only after listView and noContentView are assigned, because both request
        // callbacks use them.
        loadDoorChimes();
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
    }
    /**
     * Creates a fresh map, list and adapter, shows a loading dialog, then fires both requests.
     * Each reply ends in notifyDataSetChanged, so rows redraw with whatever data has arrived so
     * far. Only the device-list reply dismisses the dialog.
     */
    private void loadDoorChimes()
    {
        triggerStates = new HashMap<>();
        devices = new ArrayList<>();
        adapter=new DoorChimeAdapter(getActivity(),devices);
        listView.setAdapter(adapter);
        loadingDialog = DialogUtils.showLoadingDialog(getActivity());
        // On failure only a toast is shown and triggerStates stays the empty map from above, so
        // every row shows off.
        DeviceApi.queryDeviceStatus(access.physical_id, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int result, JSONObject jsonObject)
            {
                if (ErrorCodes.isSuccessCode(result))
                {
                    triggerStates = parseTriggerStates(jsonObject);
                    adapter.notifyDataSetChanged();
                } else
                { ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));

                }
            }
        });
        DeviceApi.fetchDeviceList(0,50,3, new DeviceApi.DeviceListCallback() {
            @Override
            public void onDeviceListResult(int result, List<DeviceItem> list, int next_pos) {
                // Skips all UI work once the fragment is no longer active, so a late reply does
                // not touch views of a finished screen.
                if (isStateActive()) {
                    dismissLoadingDialog();

                    if (ErrorCodes.isSuccessCode(result))
                    {
                        devices.clear();
                        // The combined test reduces to type 3 and owned: an item of type 8 fails
                        // the first comparison, so only owned type-3 devices are kept.
                        for(DeviceItem item:list){
                           if(item.type()== 3&&(item.type()==3
                           ||item.type()==8)&&item.isOwned()){
                               devices.add(item);
                           }
                        }
                        // When no device passes the filter, the list is hidden and the
                        // empty-content view is shown in its place.
                        if(devices==null||devices.size()<=0){
                            listView.setVisibility(View.GONE);
                            noContentView.setVisibility(View.VISIBLE);

                        }
                    }
                    else
                    {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                    // Runs on both outcomes; on failure the list keeps whatever it held before.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Binds each device to an icon, name, "ID:" text and a LoadingSwitch. It reads the outer
     * triggerStates field on every bind, so a map assigned later takes effect at the next
     * notifyDataSetChanged.
     */
    public class DoorChimeAdapter extends BaseAdapter {
        private Context context;
        /**
         * Same list object as the outer devices field, so the outer clear and add calls are what
         * getCount and getView see.
         */
        private List<DeviceItem> devices;
        public DoorChimeAdapter(Context context, List<DeviceItem> list){
            this.context=context;
            this.devices=list;
        }
        @Override
        public int getCount() {
            return devices!=null?devices.size():0;
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            DoorChimeViewHolder holder;
            // Rows are recycled: a view is inflated and its children cached in a holder only when
            // the list passes no view to reuse.
            if(view==null){
                holder=new DoorChimeViewHolder();
                view = View.inflate(context,R.layout.item_trigger_devices,null);
                holder.icon = (ImageView) view.findViewById(R.id.iv_device_icon);
                holder.name = (TextView) view.findViewById(R.id.tv_device_name);
                holder.triggerContent = (TextView) view.findViewById(R.id.tv_device_trigger_content);
                holder.switchView = (LoadingSwitch) view.findViewById(R.id.item_iv_switch);
                view.setTag(holder);
            }else{
                holder=(DoorChimeViewHolder)view.getTag();
            }
            final DeviceItem device =devices.get(position);
            ImageLoader.setViewImage(holder.icon, ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(device.device_model)));
            holder.name.setText(device.device_name);
            holder.triggerContent.setText("ID:"+device.physical_id);
            // Example: with triggerStates {"A1": 1, "B2": 0}, row A1 shows 1, and both row B2 and
            // a row whose id is absent show 0.
            holder.switchView.setSwitchState(triggerStates.containsKey(
                    device.physical_id)&&triggerStates.get(
                    device.physical_id)==1?1:0);
            // Final copy for the listeners. Both listeners are set again on every bind, so a
            // recycled view acts on the device now at this position and not the one it showed
            // before.
            final DoorChimeViewHolder itemHolder=holder;
            holder.switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 1 = on, 2 = loading, 3 = error
                    final boolean turnOn=itemHolder.switchView.getState()!= 1;
                    // Shows loading while the request runs; turnOn counts any state but 1 as off,
                    // so clicking a switch in the error state asks to turn it on.
                    itemHolder.switchView.setState(2);
                    DeviceApi.setTriggerOn(access, device, turnOn?1:0, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            // Success settles the switch on the requested value, 1 or 0. Failure
                            // shows error state 3 and leaves the map unchanged, so a later rebind
                            // shows the last confirmed value.
                            itemHolder.switchView.setState(ErrorCodes.isSuccessCode(result)?
                                    (turnOn?1:0)
                                    :3);
                            if (ErrorCodes.isSuccessCode(result))
                            {
                                // Storing the confirmed value lets the row show it again after its
                                // view is recycled and rebound.
                                triggerStates.put( device.physical_id,turnOn?1:0);
                            }else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                            }

                        }
                    });
                }
            });
            // Sends the checked value as given and updates the map only on success; on failure
            // only a toast is shown and the map keeps its old value.
            holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, final int checked) {
                    itemHolder.switchView.setLoading(true);
                    DeviceApi.setTriggerOn(access, device, checked, new HttpCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            itemHolder.switchView.setLoading(false);
                            if (ErrorCodes.isSuccessCode(result))
                            {
                                triggerStates.put(
                                        device.physical_id,checked);
                            }else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                            }

                        }
                    });

                }
            });

            return view;
        }
        /**
         * Caches a row's child views so a reused view skips the findViewById lookups.
         */
        private class DoorChimeViewHolder{
            ImageView icon;
            TextView name,triggerContent;
            LoadingSwitch switchView;

        }
    }
    /**
     * Swipe-back is off for this fragment, which SoundLightAlarmFragment hosts as a ViewPager
     * page.
     */
    @Override
    public boolean isSwipeBackEnabled()
    {
        return false;
    }
    /**
     * Builds a new map on each call and never returns null, so the adapter can call containsKey on
     * the result without a check.
     */
    private HashMap<String,Integer> parseTriggerStates(JSONObject json)
    {
        JSONObject jsonObject=new JSONObject();
        HashMap<String,Integer>stateMap =new HashMap<>();
        try {
            JSONArray jsonData=json.getJSONArray("data");

            for(int i=0;i<jsonData.length();i++){
                jsonObject=jsonData.getJSONObject(i);
                // Entries missing either key are skipped; if an id repeats, the later entry
                // overwrites the earlier one.
                if(jsonObject.has("trigger_physical_id")&&jsonObject.has("untrigger")){
                    stateMap.put(
                            jsonObject.getString("trigger_physical_id"),jsonObject.getInt("untrigger"));
                }
            }

        } catch (JSONException e) {
            // A missing "data" array or a wrongly typed field stops parsing. Entries read before
            // that point are kept, so the returned map may be partial or empty.
            e.printStackTrace();
        }
        return stateMap;
    }
    private void dismissLoadingDialog()
    {
        // The dialog may never have been created or may already be closed; both checks avoid
        // dismissing in those cases.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }
}

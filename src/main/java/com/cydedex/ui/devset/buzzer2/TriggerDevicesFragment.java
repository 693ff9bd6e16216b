/*
 * Lists the access items linked to a device, leaving out types 17 and 18. Each row has a switch
 * that sets whether that item triggers the buzzer access. loadTriggerDevices starts two requests
 * that can finish in either order. One fills accessItems from queryAccessByDevice. The other
 * replaces triggerStates with values parsed from the buzzer access's status. The adapter reads
 * both on every bind. Types 11, 12 and 13 always show on and cannot be switched. Other switches
 * call setAccessTrigger and, on success, store the new value in the item and in the map.
 */
package com.cydedex.ui.devset.buzzer2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerDevicesFragment extends SwipeBackFragment
{
    private ListView listView;
    private TextView tipsView;
    /**
     * Rows of the list, filled by the access query callback; the adapter reads this field directly
     * on every call.
     */
    private List<AccessItem> accessItems = null;
    private TriggerDeviceAdapter adapter;
    private Dialog loadingDialog = null;
    private DeviceItem device;
    private AccessItem access;
    /**
     * Key is an access item's physical_id and value is its "untrigger" number or the last value
     * set from this screen; a row shows on only when its entry is 1.
     */
    private HashMap<String, Integer> triggerStates;
    private View noTriggerContainer;

    /**
     * Packs both items as Serializable arguments under the keys that onCreate reads back.
     */
    public static TriggerDevicesFragment newInstance(DeviceItem device, AccessItem access)
    {
        TriggerDevicesFragment dialog = new TriggerDevicesFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        bundle.putSerializable("access_item", access);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        device = (DeviceItem) getSerializableArg("device_item");
        access = (AccessItem) getSerializableArg("access_item");
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitleRes(R.string.sound_light_setting_trigger_dev_title);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_sound_light_trigger_devices, null);
    }

    @Override
    protected void initViews()
    {
        listView = (ListView) findView(R.id.lv_trigger_devices_list);
        tipsView = (TextView) findView(R.id.tv_trigger_devices_tips);
        noTriggerContainer = findView(R.id.container_no_trigger_dev);
        // The three views are looked up before loading starts because the request callbacks use
        // all of them.
        loadTriggerDevices();
    }

    /**
     * Resets the list and the map, attaches a fresh adapter and shows a loading dialog, then sends
     * both requests. Only the access query dismisses the dialog; each reply refreshes the adapter
     * with whatever data has arrived.
     */
    private void loadTriggerDevices()
    {
        triggerStates = new HashMap<>();
        accessItems = new ArrayList<>();
        adapter = new TriggerDeviceAdapter();
        listView.setAdapter(adapter);
        loadingDialog = DialogUtils.showLoadingDialog(getActivity());
        DeviceApi.queryAccessByDevice(device, new HttpCallbacks.ModelListCallback<AccessItem>()
        {
            @Override
            public void onResult(int result, List<AccessItem> list)
            {
                // Skips all UI work once the fragment is no longer active, so a late reply does
                // not touch views of a finished screen.
                if (isStateActive())
                {
                    dismissLoadingDialog();

                    if (ErrorCodes.isSuccessCode(result))
                    {
                        accessItems.clear();
                        for (AccessItem item : list)
                        {
                            // device types 17 and 18 are not listed
                            if(item.device_type== 17||item.device_type==18){
                                continue;
                            }
                            accessItems.add(item);
                        }

                        adapter.notifyDataSetChanged();
                        // When every item was filtered out or none came back, the list and tips
                        // are hidden and the no-trigger container is shown.
                        if(accessItems==null||accessItems.size()<=0){
                            listView.setVisibility(View.GONE);
                            tipsView.setVisibility(View.GONE);
                            noTriggerContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            }
        });
        // Reads trigger values from the buzzer access's own status; on failure the map stays empty
        // and every switchable row shows off.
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
    }

    /**
     * Turns the status reply's "data" array into a new map of trigger_physical_id to "untrigger".
     * Entries missing either key are skipped, a repeated id keeps its last value, and a
     * JSONException stops parsing but returns what was read so far.
     */
    private HashMap<String, Integer> parseTriggerStates(JSONObject json)
    {
        HashMap<String, Integer> ret = new HashMap<>();

        try
        {
            JSONArray jsonData = json.getJSONArray("data");

            for (int i = 0; i < jsonData.length(); i++)
            {
                JSONObject obj = jsonData.getJSONObject(i);

                if (obj.has("trigger_physical_id") && obj.has("untrigger"))
                {
                    ret.put(obj.getString("trigger_physical_id"), obj.getInt("untrigger"));
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    private void dismissLoadingDialog()
    {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Binds each access item to an icon, name, "ID:" text and a LoadingSwitch, drawing on the
     * outer accessItems and triggerStates fields.
     */
    public class TriggerDeviceAdapter extends BaseAdapter
    {
        @Override
        public int getCount() { return accessItems != null ? accessItems.size() : 0; }

        @Override
        public Object getItem(int position) { return accessItems.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TriggerDeviceViewHolder holder;

            // Rows are recycled: a view is inflated and its children cached in a holder only when
            // the list passes no view to reuse.
            if (convertView == null)
            {
                holder = new TriggerDeviceViewHolder();
                convertView = View.inflate(activity, R.layout.item_trigger_devices, null);

                holder.icon = (ImageView) convertView.findViewById(R.id.iv_device_icon);
                holder.name = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.triggerContent = (TextView) convertView.findViewById(R.id.tv_device_trigger_content);
                holder.switchView = (LoadingSwitch) convertView.findViewById(R.id.item_iv_switch);

                convertView.setTag(holder);
            }
            else
            {
                holder = (TriggerDeviceViewHolder) convertView.getTag();
            }

            final AccessItem item = (AccessItem) accessItems.get(position);

            // A local icon for the device type is set first, then the image loader is given the
            // icon URL built from the item's model.
            holder.icon.setImageResource(AccessItem.getAccIcon(item.device_type));

            ImageLoader.setViewImage(holder.icon, ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(item.device_model)));

            holder.name.setText(item.device_name);
            holder.triggerContent.setText("ID:" + item.physical_id);

            // Example: with triggerStates {"A1": 1}, row A1 shows 1, and a row whose id is absent
            // shows 0.
            holder.switchView.setSwitchState(triggerStates.containsKey(item.physical_id) && triggerStates.get(
                    item.physical_id) == 1 ? 1 : 0);

            // Types 11, 12 and 13 override the map: the switch is forced to 1 and disabled, and no
            // listener is attached in this branch.
            if (isNonSwitchableType(item.device_type))
            {
                holder.switchView.setSwitchState(1);
                holder.switchView.setEnabled(false);
            }
            else
            {
                // Enabled again because a recycled view may last have been disabled for a
                // non-switchable row.
                holder.switchView.setEnabled(true);
                final TriggerDeviceViewHolder itemHolder=holder;
                holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener()
                {
                    @Override
                    public void onCheckedChanged(View view, final int checked)
                    {
                        itemHolder.switchView.setLoading(true);
                        // On success, item.buzzer_trigger and the map both take the checked value,
                        // so a rebind shows it. On failure only a toast is shown and the loading
                        // indicator is cleared.
                        DeviceApi.setAccessTrigger(access, item, checked, new HttpCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int result) {
                                itemHolder.switchView.setLoading(false);
                                if (ErrorCodes.isSuccessCode(result))
                                {
                                    item.buzzer_trigger = checked;
                                    triggerStates.put(item.physical_id, checked);
                                }else {
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                                }

                            }
                        });

                    }
                });
            }

            return convertView;
        }

        /**
         * Returns true only for types 11, 12 and 13; every other type gets a working switch.
         */
        private boolean isNonSwitchableType(int type)
        {
            switch (type)
            {
            case 11:
            case 12:
            case 13:
                return true;
            }

            return false;
        }

        /**
         * Caches a row's child views so a reused view skips the findViewById lookups.
         */
        private class TriggerDeviceViewHolder
        {
            ImageView icon;
            TextView name, triggerContent;
            LoadingSwitch switchView;
        }
    }
}

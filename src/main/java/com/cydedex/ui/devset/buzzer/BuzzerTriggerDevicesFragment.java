/*
 * Lists the accessories attached to a device and opens the buzzer settings for the one that is
 * tapped. initViews binds the list and the empty view, then starts loadTriggerDevices, which shows
 * a loading dialog, queries the server and fills accessItems, the list the adapter reads from.
 * Tapping a row passes that row's AccessItem to BuzzerSettingFragment2.newInstance. When an event
 * with code 7 arrives, each entry with the same physical_id takes the posted buzzer_trigger and
 * mode_buzzer, so the row text follows changes saved on the settings screen.
 */
package com.cydedex.ui.devset.buzzer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.cydedex.library.event.EventMessage;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class BuzzerTriggerDevicesFragment extends SwipeBackFragment implements AdapterView.OnItemClickListener {

    private DeviceItem deviceItem;

    private ListView deviceListView;

    /**
     * Backing list for the adapter. Rows, clicks and getView all index it directly by position.
     */
    private List<AccessItem> accessItems = null;

    private DeviceAdapter adapter;

    private View emptyView;

    private Dialog loadingDialog = null;

    public static BuzzerTriggerDevicesFragment newInstance(DeviceItem deviceItem) {
        BuzzerTriggerDevicesFragment fragment = new BuzzerTriggerDevicesFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getArguments().getSerializable("device_item");
    }

    @Override protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_buzzer_trigger_devices_list, null);
    }

    /**
     * Both views must exist before loadTriggerDevices, which uses them.
     */
    @Override protected void initViews() {
        deviceListView = (ListView) findView(R.id.lv_trigger_devices_list);
        emptyView = findView(R.id.no_content);
        loadTriggerDevices();
    }

    private void loadTriggerDevices() {
        // The list and adapter are created before the request is sent, so the adapter shows zero
        // rows until the result arrives.
        accessItems = new ArrayList<>();
        adapter = new DeviceAdapter(getActivity());
        deviceListView.setAdapter(adapter);

        deviceListView.setOnItemClickListener(this);
        loadingDialog = DialogUtils.showLoadingDialog(getActivity());
        DeviceApi.queryAccessByDevice(deviceItem, new HttpCallbacks.ModelListCallback<AccessItem>() {
            @Override
            public void onResult(int result, List<AccessItem> item) {
                // If the fragment is no longer active, the whole result is ignored, including
                // dismissing the dialog.
                if (isStateActive()) {
                    dismissLoadingDialog();
                    if (ErrorCodes.isSuccessCode(result)) {
                        accessItems.clear();
                        // The list is rebuilt from the result, with types 17 and 18 left out. For
                        // example, five results of which one has type 17 give four rows.
                        for (AccessItem accessItem : item) {
                            //这两类配件不在列表中展示
                            if ( accessItem.device_type != 17 &&
                                    accessItem.device_type != 18) {
                                accessItems.add(accessItem);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Only the empty case changes visibility; a non-empty result leaves the
                        // list as it is.
                        if (accessItems == null || accessItems.size() <= 0) {
                            deviceListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On failure the list keeps whatever it held before, and the dialog has
                        // already been dismissed above.
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                    }
                }
            }
        });
    }

    @Override protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_settting_trigger_device);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes accessItems directly, because getView renders that list in the same
        // order.
        startFragment(BuzzerSettingFragment2.newInstance(deviceItem, accessItems.get(position)));
    }


    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        switch (event.what) {
            case 7:
                int i;
                // accessItems stays null until loadTriggerDevices has run.
                if (accessItems == null) {
                    break;
                }
                AccessItem changedItem = (AccessItem) event.obj;
                // Every entry with a matching physical_id is updated, not only the first one.
                // equals is called on the posted item's physical_id, so that id must be non-null.
                for (i = 0; i < accessItems.size(); i++) {
                    if (changedItem.physical_id.equals(accessItems.get(i).physical_id)) {
                        accessItems.get(i).buzzer_trigger = changedItem.buzzer_trigger;
                        accessItems.get(i).mode_buzzer = changedItem.mode_buzzer;
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default: break;
        }
    }

    private class DeviceAdapter extends BaseAdapter {
        private Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
        }

        @Override public int getCount() {
            return accessItems != null?accessItems.size():0;
        }

        @Override public Object getItem(int position) {
            return accessItems.get(position);
        }

        @Override public long getItemId(int position) {
            // Ids are row positions, so they are not stable for an item when the list changes.
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through the holder stored in the tag, so a row's views are looked up
            // only when the row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_trigger_device, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_device_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.triggerText = (TextView) convertView.findViewById(R.id.tv_device_trigger_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AccessItem accessItem = accessItems.get(position);
            // The icon for the device type is set first, and then the image loader is given the
            // model's URL for the same view.
            holder.icon.setImageResource(AccessItem.getAccIcon(accessItem.device_type));
            ImageLoader.setViewImage(holder.icon, ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(accessItem.device_model)));
            holder.nameText.setText(accessItem.device_name);
            // Any buzzer_trigger value other than 0 shows the buzzing text.
            holder.triggerText.setText(accessItem.buzzer_trigger == 0?R.string.txt_do_not_buzzer:R.string.txt_do_buzzer);

            return convertView;
        }
    }

    private class ViewHolder {
        ImageView icon;

        TextView nameText;

        TextView triggerText;
    }
}

/*
 * Lists the door chime trigger devices linked to one device and lets the user switch each of them
 * on or off. Once the views are bound, loadDoorChimes queries the server once under a loading
 * dialog and fills the shared chimes list; the inner adapter reads that list for its count and its
 * rows. An error or an empty result hides the list and shows the empty message instead. Each row
 * fetches its trigger device's name, id and icon through DeviceManager. Its switch sends the
 * flipped state to the server and writes that state back into chimes only when the request
 * succeeds.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.List;

/**
 * 门铃联动
 */
public class DoorChimeSettingFragment extends SwipeBackFragment {

    private TextView emptyView;
    private ListView listView;
    private DoorChimeAdapter adapter;

    /**
     * The device whose chimes are shown, read from the "device_item" argument in onCreate. It
     * supplies the physical id and type for the query and for every switch request.
     */
    private DeviceItem device;
    /**
     * Fetched the first time a row is bound, then reused for every later row.
     */
    private DeviceManager deviceManager;
    /**
     * Stays null until a query succeeds with at least one entry; the adapter treats null as zero
     * rows.
     */
    private List<DoorChimeInfo> chimes;
    /**
     * Set only while the query dialog is showing. dismissLoadingDialog clears it, so a second
     * dismiss does nothing.
     */
    private Dialog loadingDialog = null;

    /**
     * Stores the item under "device_item", the key that onCreate reads back.
     */
    public static DoorChimeSettingFragment newInstance(DeviceItem item) {
        DoorChimeSettingFragment fragment = new DoorChimeSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_door_chime_setting, container, false);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_setting_item_door_chime);
        listView = (ListView) findView(R.id.lv_door_bell);
        emptyView = (TextView) findView(R.id.tv_empty);
        adapter = new DoorChimeAdapter();
        listView.setAdapter(adapter);
        // Loading starts here, after the adapter is attached, because the result callback
        // refreshes the adapter and switches the list and empty views.
        loadDoorChimes();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    private void loadDoorChimes() {
        loadingDialog = DialogUtils.showLoadingDialog(activity);
        DeviceApi.queryDoorChime(device.physical_id, device.type(), new HttpCallbacks.ParcelableListCallback<DoorChimeInfo>() {

            @Override
            public void onResult(int error_code, List<DoorChimeInfo> parcelable) {
                dismissLoadingDialog();
                // Only a success code with at least one entry fills the list. A failed code, a
                // null list or an empty list all hide the list and show the empty text, and
                // nothing retries.
                if (ErrorCodes.isSuccessCode(error_code) && parcelable != null && parcelable.size() > 0) {
                    chimes = parcelable;
                    adapter.notifyDataSetChanged();
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private class DoorChimeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 both before loading and for an empty list, so getItem and bindView are
            // never reached while chimes is unset.
            return (null != chimes && chimes.size() > 0) ? chimes.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return chimes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row is inflated only when no recycled view is offered. Its holder is stored as
            // the tag, so findViewById runs once per inflated row.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_devset_door_chime_trigger, null);
                holder = new ViewHolder();
                holder.deviceNameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.deviceIdView = (TextView) convertView.findViewById(R.id.tv_device_id);
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_icon);
                holder.switchView = (LoadingSwitch) convertView.findViewById(R.id.ls_switch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            bindView(position, holder);
            return convertView;
        }

        private void bindView(final int position, final ViewHolder holder) {
            final DoorChimeInfo chime = chimes.get(position);
            // The switch state is set from the cached chime on every bind, so a recycled row does
            // not keep the state of the row it showed before.
            holder.switchView.setSwitchState(chime.trigger_on);
            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }
            // Name, id and icon arrive through a callback. If the callback passes null, these
            // views are left as they were.
            deviceManager.loadDevice(chime.trigger_device_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDevice(DeviceItem device) {
                    if (device != null) {
                        holder.deviceNameView.setText(device.getDeviceName());
                        // The string resource takes the device's physical id as its format
                        // argument.
                        holder.deviceIdView.setText(String.format(activity.getString(R.string.device_setting_device_id), device.physical_id));
                        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(device.device_model)),
                                holder.iconView);
                    }
                }
            });

            // A new listener is set on each bind and replaces the one from whichever position this
            // holder showed earlier.
            holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View v, final int checked) {
                    holder.switchView.setLoading(true);
                    // The target state comes from the stored flag, not from the checked argument:
                    // trigger_on 1 sends 0, and 0 or any other value sends 1.
                    final int finalState = chime.trigger_on == 1 ? 0 : 1;
                    // The request names the chime owner (the fragment's device field, not the
                    // row's device) together with the trigger device's id and type.
                    DeviceApi.setTriggerDevice(device.physical_id, device.type(), chime.trigger_device_id,
                            chime.trigger_device_type, finalState, new HttpCallbacks.ResultCallback() {
                                @Override
                                public void onResult(int error_code) {
                                    holder.switchView.setLoading(false);
                                    if (ErrorCodes.isSuccessCode(error_code)) {
                                        // On success the stored flag takes the new state and the
                                        // list is redrawn, so the switch is bound again to the
                                        // updated value.
                                        chime.trigger_on = finalState;
                                        chimes.set(position, chime);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // On failure cancel() is called on the switch and the
                                        // stored flag keeps its old value.
                                        holder.switchView.cancel();
                                        ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                                    }
                                }
                            });
                }
            });

        }

        /**
         * Holds one row's views and is attached to the row as its tag.
         */
        class ViewHolder {
            TextView deviceNameView;
            TextView deviceIdView;
            SimpleDraweeView iconView;
            LoadingSwitch switchView;
        }
    }
}

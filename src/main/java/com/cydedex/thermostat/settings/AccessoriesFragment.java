/*
 * Shows the accessories (passive devices) attached to one device as a list that ends in an "Add
 * Accessory" row, and lets the user open an accessory's detail screen, start adding one, or swipe
 * a row to delete it. initViews copies the device's passive_device entries into the accessories
 * list, which the adapter holds by reference, so changes to that list appear after
 * notifyDataSetChanged. A delete goes to DeviceApi.transferDevices, and on success event 101 is
 * posted on PermissionEventBus; onEventBusMessage then removes the entry, and it also renames on
 * event 8 and reloads from DeviceManager on event 338. deviceItem is read in onCreate and must be
 * present before initViews runs.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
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
import com.cydedex.support.widget.recycle.RecycleViewDivider;
import com.cydedex.support.widget.recycle.RecyclerTouchListener;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.access.AccessDetailFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessoriesFragment extends SwipeBackFragment {

    /**
     * Backing list shared by reference with the adapter; initViews, onEventBusMessage and
     * reloadAccessories all change it in place, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<AccessItem> accessories = new ArrayList<>();
    /**
     * Device from the "device_item" argument; its passive_device list seeds the rows, and it is
     * passed on to the detail and add screens.
     */
    private DeviceItem deviceItem;
    private AccessoryAdapter adapter;
    private RecyclerTouchListener touchListener;
    private RecyclerView recyclerView;
    // Number of footer rows (the "add accessory" row) shown after the accessories
    private int extraItemCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews reads deviceItem.passive_device without a check, so this argument has to be
        // supplied.
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_accessories, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText("Connected Accessories");
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findView(R.id.rv_connect_accessory);

        // Entries are copied into a separate list, so removing rows does not shrink
        // passive_device, but the AccessItem objects are shared, so the rename on event 8 also
        // shows through deviceItem.
        for (int i = 0; i < deviceItem.passive_device.size(); i++) {
            accessories.add(deviceItem.passive_device.get(i));
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new RecycleViewDivider(
                getActivity(), 0, 1, getActivity().getResources().getColor(R.color.divider_line)));
        adapter = new AccessoryAdapter(accessories);

        recyclerView.setAdapter(adapter);
        touchListener = new RecyclerTouchListener(getActivity(), recyclerView);

        touchListener.isFoot(true);
        // Row taps go to a listener that does nothing, because opening details and adding are
        // handled by click listeners set in onBindViewHolder; a tap on a swipe option goes to
        // SwipeDeleteListener, which asks for confirmation first.
        touchListener
                .setClickable(new AccessoriesFragment.EmptyRowClickListener())
                .setSwipeOptionViews(R.id.rl_del)
                .setSwipeable(R.id.rlb, R.id.deleView, new AccessoriesFragment.SwipeDeleteListener());

        recyclerView.addOnItemTouchListener(touchListener);

    }

    /**
     * Sends the accessory's physical_id as a one-element JSON array of the form [{"physical_id":
     * id}] to transferDevices while a loading dialog is shown. The list is not changed here: on
     * success event 101 carries the id back to onEventBusMessage, which removes the row, and on
     * failure the error message is shown as a toast. Exceptions, such as a position outside the
     * list, are printed and not rethrown.
     */
    private void deleteAccessory(final int position)
    {
        try {
            final Dialog dialog = DialogUtils.showLoadingDialog(getContext());
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            // The item is taken before the asynchronous call, so the callback posts this
            // accessory's id even if the list shifts before it returns.
            final AccessItem target = accessories.get(position);
            jsonObject.put("physical_id",target.physical_id);
            jsonArray.put(jsonObject);
            DeviceApi.transferDevices(deviceItem, jsonArray.toString(), new HttpCallbacks.ResultCallback() {
                @Override
                public void onResult(int errcode) {
                    dialog.dismiss();
                    if (ErrorCodes.isSuccessCode(errcode)) {
                        PermissionEventBus.post(new EventMessage(101,target.physical_id));
                    } else {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errcode));
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private class AccessoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AccessItem> items;

        public AccessoryAdapter(List<AccessItem> items) {
            this.items = items;
        }

        /**
         * Only replaces the reference; callers have to call notifyDataSetChanged themselves.
         */
        public void setItems(List<AccessItem> items) {
            this.items = items;
        }

        public int getDataCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            int count = getDataCount();
            // 2 marks the footer row, 1 an accessory row
           return extraItemCount != 0 && position >= count ? 2 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_thermostat_accessories, parent, false);
                return new AccessoryViewHolder(itemView);
            }else if(viewType ==2){
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.temperature_schedule_add,parent,false);
                return new AddViewHolder(itemView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof AccessoryViewHolder) {
                // The icon URL is built from the accessory's device_model, not from its name or
                // id.
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(items.get(position).device_model)), ((AccessoryViewHolder) holder).iconView);
                ((AccessoryViewHolder) holder)
                        .titleText.setText(items.get(position).device_name);

                ((AccessoryViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens AccessDetailFragment inside StandardActivity with the device and
                        // the clicked accessory as extras. position is fixed when the row is
                        // bound, and items.get(position) is read only when the row is clicked.
                        Intent intent = new Intent(activity, StandardActivity.class);
                        intent.putExtra("extra_fragment", AccessDetailFragment.class);
                        intent.putExtra("device_item", deviceItem);
                        intent.putExtra("extra_accessory_item", (Serializable) items.get(position));
                        activity.startActivity(intent);
                    }
                });
            } else if(holder instanceof AddViewHolder){
                ((AddViewHolder)holder).addLabel.setText("Add Accessory");
                ((AddViewHolder)holder).addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens AddAccessoryFragment for the same device. The footer's label and
                        // click listener are set again on every bind.
                        Intent intent = new Intent(activity, StandardActivity.class);
                        intent.putExtra("extra_fragment", AddAccessoryFragment.class);
                        intent.putExtra("device_item", deviceItem);
                        activity.startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Accessory rows plus footer rows: 3 accessories give 4 rows.
            return items.size() + extraItemCount;
        }

        public class AccessoryViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView iconView;
            private RelativeLayout container;
            private TextView titleText;

            public AccessoryViewHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView.findViewById(R.id.rlb);
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                iconView = (SimpleDraweeView) itemView.findViewById(R.id.iv_access_icon);
            }
        }

        public class AddViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout addButton;
            private TextView addLabel;
            public AddViewHolder(View itemView){
                super(itemView);
                addButton = (RelativeLayout) itemView.findViewById(R.id.btn_add);
                addLabel = (TextView)itemView.findViewById(R.id.tv_recycle_bottom);
            }
        }
    }

    private class EmptyRowClickListener implements RecyclerTouchListener.OnRowClickListener {
        @Override
        public void onRowClicked(int position) {
        }

        @Override
        public void onIndependentViewClicked(int independentViewID, int position) {
        }
    }

    private class SwipeDeleteListener implements RecyclerTouchListener.OnSwipeOptionsClickListener {
        @Override
        public void onSwipeOptionClicked(final int viewID, final int position) {
            // Shows a cancel/confirm dialog; only BUTTON_POSITIVE triggers deleteAccessory, using
            // the position from the swipe.
            DialogUtils.showMessageWithButtons(activity, activity.getString(R.string.txt_thermostat_delete_accessory), getString(R.string.cancel), getString(R.string.txt_thermostat_comfirm), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteAccessory(position);
                    }
                }
            });
        }
    }


    @Override
    protected boolean needsEventBus() {
        // Returning true makes the base fragment deliver EventMessage objects to
        // onEventBusMessage.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage event) {
        super.onEventBusMessage(event);
        Log.d("dev", "---onEventComming---");
        switch(event.what)
        {
            // Event 8 carries an AccessItem; its device_name is copied onto the first entry with
            // the same physical_id.
            case 8:
                AccessItem obj = (AccessItem)event.obj;
                for(int i = 0;i<accessories.size();i++)
                {
                    if(accessories.get(i).physical_id.equals(obj.physical_id))
                    {
                        accessories.get(i).device_name = obj.device_name;
                        break;
                    }
                }
                break;
            // Event 101 carries a physical_id string, posted by deleteAccessory on success; the
            // first matching entry is removed.
            case 101:
                String resObj = (String)event.obj;
                for(int i = 0;i<accessories.size();i++)
                {
                    if(accessories.get(i).physical_id.equals(resObj))
                    {
                        accessories.remove(i);
                        break;
                    }
                }
                break;
            case 338:
                // Event 338 refetches the whole device and rebuilds the list.
                reloadAccessories();
                break;
        }

        // Runs after every event, including values of what that match no case, and redraws the
        // list on the UI thread. For event 338 this happens before the asynchronous reload has
        // finished.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                adapter.setItems(accessories);
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Loads the device by physical_id through DeviceManager. If the fragment is still active, it
     * clears and refills accessories in place on the UI thread, so the adapter's reference to the
     * list stays valid.
     */
    private void reloadAccessories() {
        DeviceManager.getInstance().loadDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDevice(final DeviceItem item) {
                if (isStateActive()) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            accessories.clear();
                            for (int i = 0; i < item.passive_device.size(); i++) {
                                accessories.add(item.passive_device.get(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
}

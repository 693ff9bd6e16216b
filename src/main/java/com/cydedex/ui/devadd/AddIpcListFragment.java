/*
 * Shows a list of previously found devices and lets the user pick one to name, or take another
 * route to add a device. The factories put the StatusInfo, the device list and an optional
 * lan-search flag into the arguments, and onCreate reads the list and the flag back. initViews
 * binds the list to DeviceListAdapter and wires the add-new button. Picking a device, either by
 * clicking its row or by tapping its select icon on rows that have a handler, wraps that one
 * device in a new list and opens NameDevicesFragment. Add-new goes back when lanSearch is set, and
 * otherwise opens a brand-dependent first step of the add flow.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class AddIpcListFragment extends AddDevBaseFragment implements AdapterView.OnItemClickListener{
   
    /**
     * Sets no lan-search flag, so onCreate reads it as false and add-new starts a new add flow
     * instead of going back.
     */
    public static AddIpcListFragment newInstance(StatusInfo statusInfo, ArrayList<AddDevInfo> devices) {
        Logger.trace();
        AddIpcListFragment add = new AddIpcListFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        args.putParcelableArrayList("device_list", devices);
        add.setArguments(args);
        return add;
    }

    /**
     * The key "extra_lan_serach" must match the key read in onCreate exactly, including its
     * spelling.
     */
    public static AddIpcListFragment newInstanceWithLanSearch(StatusInfo statusInfo,ArrayList<AddDevInfo> devices, boolean isLanSarch){
        Logger.trace();
        AddIpcListFragment add = new AddIpcListFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", statusInfo);
        args.putParcelableArrayList("device_list", devices);
        args.putBoolean("extra_lan_serach", isLanSarch);
        add.setArguments(args);
        return add;
    }
    protected ListView deviceListView;
    protected LoadingBtn addNewButton;
    
    protected List<AddDevInfo> devices;
    protected DeviceListAdapter adapter = null;
    private boolean lanSearch=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Read in onCreate, before initViews builds the adapter from this list.
        devices = getParcelableListArg("device_list");
        // Defaults to false when the argument is absent, as it is for instances built by
        // newInstance.
        lanSearch = getBooleanArg("extra_lan_serach", false);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState) {
        
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_sel_ipc, null);
    }
    
    @Override
    protected void initViews() {
        setTitleRes(R.string.title_adddev_add_wireless_lansearch);
        addNewButton = (LoadingBtn) findView(R.id.btn_add_new);
        deviceListView = (ListView) findView(R.id.lv_device_list);
        // The adapter and onItemClick share this same devices list, so a clicked position maps to
        // the same entry that was drawn.
        adapter = new DeviceListAdapter(activity, devices);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(this);

        addNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the fragment was reached from a LAN search, add-new just returns to the
                // previous screen.
                if(!lanSearch){
                    // some brands start adding with the power-up step instead of the add-device screen
                    if(BrandConfig.isPartnerBrand()||BrandConfig.isDefaultBrand()||BrandConfig.isOemBrand()){
                        showOrHideFragment(new com.cydedex.ui.devadd.qrcode.PowerUpFragment(), true);
                    } else {
                        showOrHideFragment(AddDeviceFragment.newInstance(statusInfo), true);
                    }
                }else{
                    goBack();
                }
            }
        });
    }
    
    /**
     * Binds each AddDevInfo to a row with an id label, an icon and a select button.
     */
    class DeviceListAdapter extends ResourceItemAdapter<AddDevInfo> {

        public DeviceListAdapter(Context context, List<AddDevInfo> devices) {
            super(context, devices, R.layout.devadd_item_nvr);
        }

        @Override
        public void bindView(ViewHelper helper, final AddDevInfo item, final AddDevInfo lastItem) {
            // The label is built from a string resource that takes device_id as its format
            // argument.
            helper.setText(R.id.tv_dev_id, getString(R.string.txt_adddev_devid_prefix, item.device_id));

            SimpleDraweeView draweeView = (SimpleDraweeView) helper.findView(R.id.iv_dev_icon);
            // Only rows other than lastItem get the generic icon and a select handler.
            if (item != lastItem) {
                // This local icon is set before the URL image load at the end of bindView, which
                // targets the same view.
                draweeView.setActualImageResource(R.drawable.dev_icon_ipc);
                helper.setOnClickListener(R.id.iv_select, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh one-element list carries only the tapped device, so
                        // NameDevicesFragment gets exactly one device.
                        ArrayList<AddDevInfo> devices = new ArrayList<AddDevInfo>();
                        devices.add(item);
                        showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, devices), true);
                    }
                });

            }
            // The select image is set on every row, including lastItem, even though lastItem gets
            // no select handler here.
            helper.setImageResource(R.id.iv_select, R.drawable.adddev_add_ipc);

            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.iconUrl()), draweeView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Follows the same path as the select icon, but for any clicked row, lastItem included:
        // that device alone goes to NameDevicesFragment.
        ArrayList<AddDevInfo> devices = new ArrayList<AddDevInfo>();
        devices.add(this.devices.get(position));
        showOrHideFragment(NameDevicesFragment.newInstance(statusInfo, devices), true);
    }
}

/*
 * Shows, in a list, the devices connected to one device that is passed in through the arguments
 * bundle. newInstance stores the DeviceItem under "device_item", and onCreate reads it back.
 * initViews attaches an adapter that starts empty. initData shows a loading dialog and queries
 * DeviceApi.queryZinkDevice, then parses the "data" array into ConnectedDevice entries for the
 * adapter. When the result code is a failure, a toast is shown and the adapter receives null,
 * which it counts as zero rows.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ConnectedDevicesFragment extends SwipeBackFragment
{
    
    private ListView listView;
    
    private DeviceItem device;

    private ConnectedDeviceAdapter adapter;
    
    /**
     * Use this factory rather than the constructor, so that onCreate finds the device under the
     * "device_item" key.
     */
    public static ConnectedDevicesFragment newInstance(DeviceItem zinkDevice)
    {
        ConnectedDevicesFragment instance = new ConnectedDevicesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", zinkDevice);
        instance.setArguments(bundle);

        return instance;
    }
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reads back the argument stored by newInstance; if the fragment was built without it,
        // device stays null.
        device = (DeviceItem) getSerializableArg("device_item");
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        // Inflated without a parent, so the root's layout params are not resolved against
        // container.
        return inflater.inflate(R.layout.fragment_connected_devices, null);
    }
    
    @Override
    protected void initViews()
    {
        listView = (ListView) findView(R.id.connected_devices_list);
        // The adapter has no list yet, so getCount returns 0 until the query result arrives.
        adapter = new ConnectedDeviceAdapter();
        listView.setAdapter(adapter);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitleRes(R.string.txt_repeater_connected_devices);
        
        // The dialog appears before the request starts and is dismissed first thing in the
        // callback, whatever the result.
        final Dialog loadingDialog = DialogUtils.showLoadingDialogRes(activity, R.string.txt_wait_loading);
        DeviceApi.queryZinkDevice(device, new HttpRequestManager.ResultCallback()
        {
            @Override
            public void onHttpResult(int resultCode, JSONObject result)
            {
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
                // devices stays null when the result code is a failure; the finally block then
                // passes that null to the adapter, which shows zero rows.
                List<ConnectedDevice> devices = null;
                
                try
                {
                    if (!ErrorCodes.isSuccessCode(resultCode))
                    {
                        ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                    }
                    else
                    {
                        devices = new ArrayList<ConnectedDevicesFragment.ConnectedDevice>();
                        // If "data" is missing, or result is null, an exception is thrown and
                        // caught below, and the adapter receives the empty list created just
                        // above.
                        JSONArray array = result.getJSONArray("data");
                        for (int index = 0; index < array.length(); index++)
                        {
                            ConnectedDevice item = ConnectedDevice.createFromJsonObj(array.getJSONObject(index));
                            if (item != null)
                            {
                                devices.add(item);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // A parse failure part-way through keeps the entries added before it, and the
                    // finally block still shows them.
                    e.printStackTrace();
                }
                finally
                {
                    // Runs on every outcome and replaces whatever list the adapter showed before.
                    adapter.setDevices(devices);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Row model parsed from one JSON object; a field stays null when its key is absent.
     */
    static class ConnectedDevice implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public String mac;
        
        public String device_name;
        
        public String pic_url;
        
        /**
         * Reads the keys "mac", "device_name" and "pic_url" if present; an exception stops the
         * later keys, but the partly filled instance is still returned, so this method never
         * returns null.
         */
        public static ConnectedDevice createFromJsonObj(JSONObject json)
        {
            ConnectedDevice instance = new ConnectedDevice();
            try
            {
                if (json.has("mac"))
                    instance.mac = json.getString("mac");
                if (json.has("device_name"))
                    instance.device_name = json.getString("device_name");
                if (json.has("pic_url"))
                    instance.pic_url = json.getString("pic_url");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            return instance;
        }
    }
    
    /**
     * Holds the list reference given to setDevices, so the caller must call notifyDataSetChanged
     * afterwards to redraw.
     */
    class ConnectedDeviceAdapter extends BaseAdapter
    {
        
        List<ConnectedDevice> devices = null;
        
        @Override
        public Object getItem(int position)
        {
            return getDevice(position);
        }
        
        public void setDevices(List<ConnectedDevice> devices)
        {
            this.devices = devices;
        }
        
        @Override
        public int getCount()
        {
            // When TextUtil.isListEmpty reports the list empty or null, the row count is 0.
            return !TextUtil.isListEmpty(devices) ? devices.size() : 0;
        }
        
        public ConnectedDevice getDevice(int position)
        {
            // position is bounded by getCount; returns null when the list is empty.
            return TextUtil.isListEmpty(devices) ? null : devices.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // The row id is simply the position.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // device is non-null here because ListView asks only for positions below getCount,
            // which is 0 when the list is empty.
            ConnectedDevice device = getDevice(position);
            
            if (convertView == null)
            {
                // Recycled rows are reused as they are; every field is set below, so nothing stale
                // from an earlier row remains.
                convertView = View.inflate(activity, R.layout.item_repeater_connected_device, null);
            }
            
            SimpleDraweeView imageView = (SimpleDraweeView)convertView.findViewById(R.id.iv_device_image);
            TextView tvName = (TextView)convertView.findViewById(R.id.tv_device_name);
            TextView tvMac = (TextView)convertView.findViewById(R.id.tv_device_mac);
            
            // A null or empty pic_url shows the bundled default drawable; otherwise the URL is
            // resolved through ImageUrlHelper before loading.
            if (!TextUtils.isEmpty(device.pic_url))
            {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(device.pic_url), imageView);
            }
            else
            {
                imageView.setActualImageResource(R.drawable.repeater_connected_device_default);
            }
            tvName.setText(device.device_name);
            tvMac.setText(device.mac);
            
            return convertView;
        }
    }
}

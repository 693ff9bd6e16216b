/*
 * Lists the devices that pass a capability check, together with groups, and opens media playback
 * for the one that is tapped. initViews looks up the views and calls updateDeviceList(null) so
 * that an empty adapter is attached. It then calls loadDevices, which asks DeviceManager for all
 * devices; the callback refreshes the adapter and switches the loading bar and the empty view.
 * filterDevices keeps each device where isFuncCapacityValid(0) or isGroup holds, then calls
 * fillDevices on every group, passing the filtered list.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.media.playback.MediaLauncher;
import com.cydedex.ui.room.RoomDeviceAdapter;

import java.util.ArrayList;
import java.util.List;

public class DeviceLiveListFragment extends SwipeBackFragment
{

    private DeviceManager       deviceManager;
    private View 	            rootView2;
    private View 			emptyView;

    private View 			contentView;
	 
	private ListView 			deviceList;

	private RoomDeviceAdapter   adapter;
	private ProgressBar         loadingBar;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        // Kept in a field because initViews looks up all child views from it.
        rootView2 = inflater.inflate(R.layout.fragment_room_device_live_list, null);

        return rootView2;
    }

    @Override
    protected void initViews()
    {
        setTitleRes(R.string.live);
        deviceManager = DeviceManager.getInstance();
        emptyView = rootView2.findViewById(R.id.rl_device_empty);

        contentView = rootView2.findViewById(R.id.ll_device_content);

        deviceList = (ListView) rootView2.findViewById(R.id.device_list);
        loadingBar = (ProgressBar) rootView2.findViewById(R.id.progress_loading_device);

        // Called with null before the asynchronous load, so the adapter and click listener are
        // attached and the list starts empty.
        updateDeviceList(null);
        loadDevices();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
    }

    private void loadDevices()
    {
        deviceManager.getAllDevices(new DeviceManager.DevicesResultCallback()
        {
            @Override
            public void onResult(List<DeviceItem> devices)
            {
                updateDeviceList(devices);

                // An empty result switches to the loading bar; a non-empty one shows the list.
                setLoadingState(TextUtil.isListEmpty(devices));
                // Checked after updateDeviceList has already replaced the adapter's items, so the
                // empty view appears only when both the result and the adapter report nothing.
                showEmptyView(TextUtil.isListEmpty(devices) && TextUtil.isListEmpty(adapter.getItems()));
            }
        });
    }

    private void updateDeviceList(List<DeviceItem> devices)
    {
        // Created lazily on the first call, so the listener and the list binding are set up once.
        if (adapter == null)
        {
            adapter = new RoomDeviceAdapter(activity, true);
            adapter.setClickListener(itemClickListener);
            deviceList.setAdapter(adapter);
        }

        // Builds a new list, so filtering never changes the list the callback received; null or
        // empty input gives an empty list.
        List<DeviceItem> flatDevices = new ArrayList<DeviceItem>();
        if (!TextUtil.isListEmpty(devices))
        {
            for (DeviceItem device : devices)
            {
                flatDevices.add(device);
            }
        }

        adapter.setItems(filterDevices(flatDevices));
        adapter.notifyDataSetChanged();
    }

    private List<DeviceItem> filterDevices(List<DeviceItem> deviceList)
    {
        List<DeviceItem> result = new ArrayList<DeviceItem>();
        List<DeviceItem> groups = null;

        if (deviceList != null)
        {
            for (int i = 0; i < deviceList.size(); i++)
            {
                DeviceItem device = deviceList.get(i);
                // A device is kept if it passes isFuncCapacityValid(0) or is a group; all others
                // are dropped.
                if(device.isFuncCapacityValid(0) || device.isGroup())
                    result.add(device);
            }

            // Groups are collected in a second pass, so each group can receive the complete
            // filtered list, including devices that come after it.
            for (DeviceItem device : result)
            {
                if  (device.isGroup())
                {
                    if (groups == null)
                    {
                        groups = new ArrayList<DeviceItem>();
                    }
                    groups.add(device);
                }
            }

            if (groups != null)
            {
                for (DeviceItem group : groups)
                {
                    // Each group receives the whole filtered result, which also contains the
                    // groups themselves.
                    group.fillDevices(result);
                }
            }
        }

        return result;
    }

    protected void setLoadingState(boolean isLoading)
    {
        if (deviceList != null)
        {
            // Visibility changes only on a real state change: loading while the list is visible
            // shows the bar and hides the list, and a repeat call with the same state does
            // nothing.
            if (isLoading && deviceList.getVisibility() == View.VISIBLE)
            {
                loadingBar.setVisibility(View.VISIBLE);
                deviceList.setVisibility(View.GONE);
            }
            else if (!isLoading && deviceList.getVisibility() != View.VISIBLE)
            {
                loadingBar.setVisibility(View.GONE);
                deviceList.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void showEmptyView(boolean shouldShow)
    {
        // Exactly one of the placeholder and the content container is visible after each call.
        if (shouldShow)
        {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    final RoomDeviceAdapter.OnDeviceClickListener itemClickListener = new RoomDeviceAdapter.OnDeviceClickListener()
    {
        @Override
        public void onDeviceClick(View v, DeviceItem item, int position)
        {
            // Opens playback for the tapped item at its position, passing 0 and 0L as the
            // remaining arguments.
            MediaLauncher.launch(activity, item, position, 0, 0L);
        }
    };
}

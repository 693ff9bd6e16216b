/*
 * Lists devices found on the local network by DeviceBindManager and lets the user send a fixed
 * request to one of them over TCP. startScan runs when the views are set up and again on each tap
 * of the refresh text, replacing the contents of the shared devices list that LanScanAdapter draws
 * from. Tapping a row passes that device to connectDevice, which writes a 12-byte request on an
 * AsyncTask and logs each line the device answers with.
 */
package com.cydedex.ui.settings.a;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LanScanFragment extends SwipeBackFragment {

    private TextView refreshView;
    private ListView listView;
    private LanScanAdapter adapter;
    /**
     * Backing list for both the adapter and row clicks; only startScan's callback changes it,
     * always followed by notifyDataSetChanged.
     */
    private ArrayList<AddDevInfo> devices;
    /**
     * Created lazily on the first scan and reused by later refreshes.
     */
    private DeviceBindManager scanner;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parentView) {
        return inflater.inflate(R.layout.test_fragment_setting_lan_scan, null);
    }

    @Override
    protected void initViews() {
        setTitleText("局域网扫描");

        refreshView = (TextView) findView(R.id.tv_refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a fresh scan with the same scanner.
                startScan();
            }
        });

        listView = (ListView) findView(R.id.list_view);
        initLoadingViews(listView);

        // initialize
        devices = new ArrayList<>();
        // devices is created just above, before the adapter is attached, since getCount reads its
        // size as soon as the list view asks.
        adapter = new LanScanAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Logger.trace();
                // The click position indexes devices directly, matching the adapter because
                // getItem reads the same list.
                AddDevInfo device = devices.get(i);
                connectDevice(device);
            }
        });

        startScan();
    }

    private void startScan() {
        if (scanner == null) {
            scanner = new DeviceBindManager();
        }

        // The loading view stays until the scan callback switches to the list or the empty state.
        showLoading();

        scanner.sendRequest(new ServerEngine.OnScanListener() {
            @Override
            public void onScanResult(List<AddDevInfo> list, String content) {
                // Results arriving after the fragment is no longer active are dropped, so no views
                // are touched.
                if (isStateActive()) {
                    Logger.debug("content = " + content);
                    devices.clear();
                    if (list != null) devices.addAll(list);
                    adapter.notifyDataSetChanged();
                    // A null or empty result shows the empty state; for example a scan returning
                    // two devices fills two rows and hides it.
                    if (list != null && list.size() > 0) {
                        showEmptyState(false);
                    } else {
                        showEmptyState(true);
                    }
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedState) {

    }

    /**
     * 连接设备
     */
    private void connectDevice(final AddDevInfo info) {
        // A raw AsyncTask, so execute(new String[0]) hands that String array to doInBackground as
        // its Object[] argument and the cast back to String[] succeeds; the parameters are then
        // not read.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                return sendSocketRequest((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                String result = (String) o;
                postResult(result);
            }

            protected String sendSocketRequest(String ... params) {
                String socket_content = null;
                try {
                    Logger.trace();
                    // Opens a new connection on each tap, to the ip and port reported by the scan.
                    Socket socket = new Socket(info.ip, info.port);
                    DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                    // The magic and the zero word go out whole, so the whole request is
                    // 4+4+1+1+2 = 12 bytes.
                    dos.writeInt(0xAAAA5555);
                    dos.writeInt(0x00000000);
                    dos.writeByte(0x00);
                    dos.writeByte(0x01);
                    dos.writeChar(0x9636);
                    dos.flush();
                    Logger.debug("write over");

                    InputStream is = socket.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    // Each reply line is only logged; the loop ends when readLine returns null at
                    // end of stream, so the value returned after a normal exchange is that null,
                    // and it is also null after a caught IOException.
                    while ((socket_content = br.readLine()) != null) {
                        Logger.debug("socket_content = " + socket_content);
                    }
                    Logger.debug("end -- socket_content = " + socket_content);
                    br.close();
                    is.close();
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return socket_content;
            }

            // Passes the result to AsyncTask's own onPostExecute, which does nothing by default.
            protected void postResult(String result) {
                super.onPostExecute(result);
            }
        }.execute(new String[0]);
    }

    /**
     * Reads straight from the fragment's devices list, so it shows whatever the last scan left
     * there.
     */
    private class LanScanAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        public AddDevInfo getDevice(int position) {
            return devices.get(position);
        }

        @Override
        public Object getItem(int i) {
            return getDevice(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LanScanHolder holder;
            // Inflates and caches the five text views only when no recycled row is given; recycled
            // rows reuse the holder stored in their tag.
            if (view == null) {
                view = View.inflate(activity, R.layout.test_item_lan_scan, null);
                holder =  new LanScanHolder();
                holder.idView = (TextView) view.findViewById(R.id.tv_physical_id);
                holder.ipView = (TextView) view.findViewById(R.id.tv_ip);
                holder.portView = (TextView) view.findViewById(R.id.tv_port);
                holder.skuView = (TextView) view.findViewById(R.id.tv_sku);
                holder.channelView = (TextView) view.findViewById(R.id.tv_channel_count);
                view.setTag(holder);
            } else {
                holder = (LanScanHolder) view.getTag();
            }
            AddDevInfo device = getDevice(i);
            holder.idView.setText(device.device_id);
            holder.ipView.setText(device.ip);
            // Port and channel count are ints, so they go through String.valueOf; an int passed
            // straight to setText would be taken as a string resource id.
            holder.portView.setText(String.valueOf(device.port));
            holder.skuView.setText(device.devModel);
            holder.channelView.setText(String.valueOf(device.channel_count));
            return view;
        }
    }

    /**
     * Keeps a row's text views in the row's tag so getView need not look them up again.
     */
    private class LanScanHolder {
        TextView idView;
        TextView ipView;
        TextView portView;
        TextView skuView;
        TextView channelView;
    }
}

/*
 * Scans for BLE devices for 10 seconds, lists those whose names start with Nordic, BEAM, TEM or
 * TUNE, and lets the user pick one. The LeScanCallback posts each result to the main Handler,
 * which drops duplicate addresses and refreshes DeviceAdapter. A delayed stop ends the scan and
 * offers a retry if nothing was found. Pressing next either opens BleConfigFragment at once or
 * binds to the chosen address and waits for onConnectEvent. The static selectedIndex ties list
 * clicks, the adapter's check mark and the next button together.
 */
package com.cydedex.ui.devadd.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.ArrayList;

/**
 *
 * Nordic蓝牙设备列表
 *
 */
public class BleDeviceListFragment extends AddDevBaseFragment implements View.OnClickListener, BleStateListener{

    /**
     * Static and public, so it outlives any one instance. initViews resets it to -1, which means
     * nothing is picked.
     */
    public static int selectedIndex = -1;
    private ListView deviceListView;
    private LoadingBtn nextButton;
    private TextView statusText;
    private Dialog loadingDialog;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    /**
     * Reads the outer devices list directly, so each change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private DeviceAdapter adapter = new DeviceAdapter();

    /**
     * Stores the StatusInfo under "status_info", the key that initViews reads back.
     */
    public static BleDeviceListFragment newInstance(StatusInfo statusInfo) {
        BleDeviceListFragment bleDeviceListFragment = new BleDeviceListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bleDeviceListFragment.setArguments(bundle);
        return bleDeviceListFragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_ble_list, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);

        statusInfo = (StatusInfo) getSerializableArg("status_info");
        handler = new Handler();
        selectedIndex = -1;

        final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Below API 18 bluetoothAdapter stays null. setScanning skips all scanning on those
        // versions too, so the two version checks match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            bluetoothAdapter = bluetoothManager.getAdapter();

        deviceListView = (ListView) findView(R.id.mLv);
        statusText = (TextView) findView(R.id.mTv);
        nextButton = (LoadingBtn) findView(R.id.tv_next); //搜索中不能进入下一步
        nextButton.setOnClickListener(this);

        deviceListView.setAdapter(adapter);
        // Scanning starts as soon as the views exist. The next button stays hidden and disabled
        // until a device turns up.
        setScanning(true);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Picking a row enables next, and the adapter redraws so only the picked row shows
               // its check mark.
               selectedIndex = position;
               adapter.notifyDataSetChanged();
               nextButton.setEnabled(true);
            }
        });

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tv_next){

            // With an empty list the button shows the search-again text, so a press restarts the
            // scan instead of moving on.
            if(TextUtil.isListEmpty(devices)){
                setScanning(true);
                return;
            }

            // Nothing picked yet, so the press is ignored.
            if(selectedIndex == -1 || devices.get(selectedIndex) == null) return;

            // Same four case-sensitive prefixes as the scan filter in setScanning. Any other name
            // leaves the press without effect.
            if(devices.get(selectedIndex).getName().startsWith("Nordic")||
                    devices.get(selectedIndex).getName().startsWith("BEAM")||
                    devices.get(selectedIndex).getName().startsWith("TEM")||
                    devices.get(selectedIndex).getName().startsWith("TUNE")){
                // With Wi-Fi info already saved, the BLE connect step is skipped. Otherwise the
                // config screen opens from onConnectEvent after CONNECT_SUCCEED.
                if(BleManager.getInstance().isWifiInfoSaved()){
                    showOrHideFragment(BleConfigFragment.newInstance(statusInfo), true);
                }else{
                    connectDevice(devices.get(selectedIndex).getAddress());
                }
            }else{
                return;
            }
        }
    }

    /**
     * Filled on the UI thread by the scan callback and cleared at each new scan. Positions in this
     * list are the indexes that selectedIndex refers to.
     */
    ArrayList<BluetoothDevice> devices = new ArrayList<>();// 储存已扫描到的设备
    /**
     * Created once and reused, so startLeScan and stopLeScan get the same callback object, which
     * stopLeScan needs in order to stop that scan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = null;// 扫描回调对象

    /**
     * scanningable true clears the list and starts a scan, and false stops it. Either way the
     * status text is reset and next is hidden and disabled.
     */
    private void setScanning(boolean scanningable){
        statusText.setText(R.string.txt_adddev_type_bluetooth_search_device);
        nextButton.setVisibility(View.GONE);
        nextButton.setEnabled(false);
        if(Build.VERSION.SDK_INT>=18){
            if(scanCallback == null){
                scanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // The callback may arrive on a binder thread, so the list and views are
                        // only touched on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                        for(BluetoothDevice box:devices){
                            // An address reported several times within the 10 seconds is added
                            // only once.
                            if(box.getAddress().contentEquals(device.getAddress())){// 去重
                                return;
                            }
                        }

                        // Devices with no name are skipped. "TEM-02" passes, but "Tem-02" does
                        // not, because startsWith is case-sensitive.
                        if(!TextUtils.isEmpty(device.getName())&&(device.getName().startsWith("Nordic")||
                                device.getName().startsWith("BEAM")||
                                device.getName().startsWith("TEM")||
                                device.getName().startsWith("TUNE"))){
                            devices.add(device);
                            statusText.setText(R.string.txt_adddev_type_bluetooth_search_device_found);
                            nextButton.setVisibility(View.VISIBLE);
                            nextButton.setText(R.string.next);
                            adapter.notifyDataSetChanged();
                            Logger.debug("ble", "\u84dd\u7259\u626b\u63cf\u7ed3\u679c=========================================================================   "
                                    + device.getAddress());
                        }
                            }
                        });
                    }
                };
            }

            if(scanningable){// 开始搜索
                devices.clear();
                bluetoothAdapter.startLeScan(scanCallback);

                // After 10 * 1000 = 10 000 ms the scan stops. Only when nothing was found does
                // next come back enabled, as a search-again button.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(Build.VERSION.SDK_INT>=18){
                            bluetoothAdapter.stopLeScan(scanCallback);

                            if(TextUtil.isListEmpty(devices)){
                                statusText.setText(R.string.txt_adddev_type_bluetooth_search_device_not_found);
                                nextButton.setVisibility(View.VISIBLE);
                                nextButton.setText(R.string.txt_adddev_type_bluetooth_search_again);
                                nextButton.setEnabled(true);
                            }
                        }
                    }
                }, 10 * 1000);
            }else{// 停止搜索
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        }
    }

    /**
     * Draws one row per scanned device, recycling rows through ViewHolder tags. The check mark
     * follows selectedIndex rather than ListView's choice mode.
     */
    class DeviceAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return devices.size();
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
            ViewHolder holder;
            if(convertView == null){
                convertView = View.inflate(BleDeviceListFragment.this.getContext(), R.layout.item_ble, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.mTv_name);
                holder.selectView = (ImageView) convertView.findViewById(R.id.mIv_select);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            String devName = "";

            // A blank name is shown as "未知名字", and setIcon receives that same text.
            if(TextUtils.isEmpty(devices.get(position).getName())){
                devName = "未知名字";
            }else{
                devName = devices.get(position).getName();
            }

            holder.nameView.setText(devName);

            setIcon(holder.iconView, devName);

            ImageView selectView = (ImageView) convertView.findViewById(R.id.mIv_select);
            // Only the row at selectedIndex shows the mark. Every other row hides it, which also
            // clears marks left on recycled views.
            if(selectedIndex == position){
                selectView.setVisibility(View.VISIBLE);
            }else{
                selectView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private void setIcon(ImageView imageView, String devName){

            if(devName.startsWith("BEAM")){

            }else if(devName.startsWith("TEM")){

            }else{

            }
        }
    }

    /**
     * Keeps a row's child views in its tag so getView skips findViewById on recycled rows.
     */
    public class ViewHolder{
        public ImageView iconView;
        public ImageView selectView;
        public TextView nameView;
    }

    /**
     * Opens a loading dialog unless one is already showing, so repeated presses keep a single
     * dialog. onConnectEvent or onErrorEvent dismisses it, whichever arrives.
     */
    public void connectDevice(String mac) {
        if (loadingDialog == null || !loadingDialog.isShowing())
            loadingDialog = DialogUtils.showLoadingDialog(activity);

        BleManager.getInstance().bind(mac);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here so it is in place before next can call bind.
        BleManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects and releases the shared BleManager before unregistering this listener.
        BleManager.getInstance().disconnect();
        BleManager.getInstance().release();
        BleManager.getInstance().removeListener(this);
    }

    @Override
    public void onConnectEvent(BleManager.BleEvent type) {
        Logger.info("type:" + type);
        // Any connect event ends the wait, so the dialog is dismissed before the type is checked.
        // Only CONNECT_SUCCEED moves on.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        switch (type) {
            case CONNECT_SUCCEED:// 蓝牙连接 成功.

                Logger.debug("ble", "------------------------------------------  \u84dd\u7259\u8fde\u63a5\u6210\u529f \u4e86    ");
                openWifiConfig();

                break;
        }
    }

    @Override
    public void onErrorEvent(BleManager.BleEvent type) {
        Logger.info("type:" + type);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        switch (type) {
            // Both failure types get the same toast. The user stays on the list and can press next
            // again.
            case CONNECT_FAILED:
            case CONNECT_DELAY:

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ResourceHelper.showShortToastRes(R.string.txt_ble_connected_failed);
                    }
                });
                break;

        }
    }

    @Override
    public void onSyncEvent(BleManager.BleEvent type) {

    }

    /**
     * Posted to the UI thread because onConnectEvent calls it from the BLE callback.
     */
    public void openWifiConfig(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOrHideFragment(BleConfigFragment.newInstance(statusInfo), true);
            }
        });
    }
}

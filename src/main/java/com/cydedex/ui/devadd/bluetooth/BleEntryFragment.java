/*
 * First step of Bluetooth setup: it checks permissions, BLE support and whether Bluetooth is on
 * before opening the device list. On API 23 and above, initViews requests any missing Bluetooth or
 * coarse location permission. Pressing next checks BLE support and the adapter, and asks the
 * system to enable Bluetooth if it is off. BleDeviceListFragment then opens either at once or when
 * that request returns RESULT_OK. The StatusInfo of type ADD_TYPE_BLUETOOTH created here is
 * carried through the following screens.
 */
package com.cydedex.ui.devadd.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 蓝牙配网首页
 *
 */
public class BleEntryFragment extends AddDevBaseFragment implements View.OnClickListener{

    private BluetoothAdapter bluetoothAdapter;
    private View nextButton;
    /**
     * Value 1, the same number used for the enable-Bluetooth request. The two results arrive in
     * different callbacks, so they do not clash.
     */
    private final int permissionRequestCode = 1;

    private String[] requiredPermissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Cleared on every check, so only permissions still missing are requested.
     */
    private List<String> missingPermissions = new ArrayList<String>();

    public static BleEntryFragment newInstance() {
        BleEntryFragment bleEntryFragment = new BleEntryFragment();
        return bleEntryFragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_ble_entry, null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_home_add_device);
        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(this);

        // Runtime permissions exist from API 23. Earlier versions grant them at install time.
        if(Build.VERSION.SDK_INT>=23){
            checkPermissions();
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    public void checkPermissions(){
        missingPermissions.clear();

        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(requiredPermissions[i]);
            }
        }

        if (!missingPermissions.isEmpty()) {
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            requestPermissions(permissions, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode ) {
            // Only the first result is checked. An empty array, which the system delivers when the
            // request is interrupted, also counts as denied.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied();
            }
        }
    }

    /**
     * Without Bluetooth and location the device list cannot scan, so the user is told and the
     * screen stays as it is.
     */
    private void onPermissionDenied() {
        ResourceHelper.showShortToastRes(R.string.permission_not_granted);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the 1 passed to startActivityForResult in onClick. A cancelled result leaves the
        // screen as it is.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_CANCELED){//用户点拒绝
                return;
            }else if(resultCode == Activity.RESULT_OK){//用户开启蓝牙
                openDeviceList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // 检查设备是否支持BLE
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without the BLE system feature the user gets a toast and goes no further.
            ResourceHelper.showShortToastRes(R.string.txt_adddev_type_bluetooth_not_support_bluetooth);
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // Below API 18 no adapter is fetched, so bluetoothAdapter stays null and the
            // unsupported toast is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                ResourceHelper.showShortToastRes(R.string.txt_adddev_type_bluetooth_not_support_bluetooth);
            } else{

                if (!bluetoothAdapter.isEnabled()) {//蓝牙未开启
                    Intent openBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The system dialog's answer comes back in onActivityResult with request code
                    // 1.
                    startActivityForResult(openBleIntent, 1);
                }else{
                    openDeviceList();
                }
            }
        }
    }

    public void openDeviceList(){
        // StatusInfo starts here and each later screen passes it on through its "status_info"
        // argument.
        showOrHideFragment(BleDeviceListFragment.newInstance(new StatusInfo(StatusInfo.ADD_TYPE_BLUETOOTH)), true);
    }
}

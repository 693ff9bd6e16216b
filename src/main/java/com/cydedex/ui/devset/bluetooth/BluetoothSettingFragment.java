/*
 * Walks the user through a two-step request before sending them to the system Bluetooth settings.
 * The setting button calls checkDeviceInLan, which shows a loading dialog and asks a
 * DeviceBindManager whether the device exists. On success startDeviceLan retitles the same dialog
 * and calls setDeviceLan, and only that call's success opens the settings screen. The requesting
 * flag keeps a second tap from starting a parallel check, and each failure closes the dialog and
 * tells the user.
 */
package com.cydedex.ui.devset.bluetooth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BluetoothSettingFragment extends SwipeBackFragment
{
    private DeviceItem deviceItem = null;
    private DeviceBindManager controller = null;
    /**
     * True from the button press until the existence result reaches an active fragment; a later
     * LAN failure does not touch it, so the button works again after either reported failure.
     */
    private boolean requesting = false;

    private LoadingBtn settingButton;
    private Dialog	loadingDialog;

    /**
     * Stores the item under "device_item", the key onCreate reads back.
     */
    public static BluetoothSettingFragment newInstance( DeviceItem item )
    {
        BluetoothSettingFragment settingsFragment = new BluetoothSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable( "device_item", item );
        settingsFragment.setArguments( args );
        return settingsFragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        deviceItem = (DeviceItem)getSerializableArg( "device_item" );
    }
    /**
     * Reads deviceItem, so it depends on onCreate having set it first.
     */
    @Override
    protected View createContentView( LayoutInflater inflater, ViewGroup container )
    {
        // device type 7 uses the IPC layout
        return deviceItem.type() != 7 ? inflater.inflate( R.layout.fragment_set_bluetooth_pt, null ) : inflater.inflate( R.layout.fragment_set_bluetooth_ipc, null );
    }

    @Override
    protected void initData( Bundle savedInstanceState )
    {
        setTitleRes(R.string.title_devset_povit_bluetooth );
    }

    @Override
    protected void initViews()
    {
        settingButton = (LoadingBtn)findView( R.id.config_bluetooth_setting );
        settingButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                checkDeviceInLan();
            }
        } );
    }

    /**
     * First step of the chain, started by the setting button. On success the loading dialog is
     * left open for startDeviceLan to reuse.
     */
    protected void checkDeviceInLan()
    {
        if( !requesting )
        {
            requesting = true;
            // Kept in a field because startDeviceLan and openBluetoothSettings later retitle or
            // close this same dialog.
            loadingDialog = DialogUtils.showLoadingDialogRes( getContext(), R.string.txt_bluetooth_finding_device );
            controller = new DeviceBindManager();
            controller.checkDeviceExists( deviceItem.physical_id, new DeviceBindManager.ExistenceListener()
            {
                @Override
                public void onExistenceResult( int errcode, boolean exists )
                {
                    // Results for a fragment that isStateActive() reports inactive are ignored, so
                    // no dialog or alert is shown on a dead screen.
                    if( isStateActive() )
                    {
                        requesting = false;
                        // Both an error code and a successful reply saying the device is absent
                        // lead to the not-in-LAN alert.
                        if( ErrorCodes.isSuccessCode( errcode ) && exists )
                            startDeviceLan();
                        else
                        {
                            if( loadingDialog != null )
                                loadingDialog.cancel();
                            DialogUtils.showResAlert( getContext(), R.string.txt_not_in_lan, R.string.ok );
                        }
                    }
                }
            } );
        }
    }

    /**
     * Second step: changes the dialog text first so the user sees the new stage, then replaces
     * controller with a fresh DeviceBindManager for the setDeviceLan call.
     */
    private void startDeviceLan()
    {
        if( loadingDialog != null )
        {
            TextView tvMessage = (TextView)loadingDialog.findViewById( R.id.tv_message );
            tvMessage.setText( R.string.txt_bluetooth_starting_device );
        }
        controller = new DeviceBindManager();
        controller.setDeviceLan( deviceItem.physical_id, new DeviceBindManager.LanSetListener()
        {
            @Override
            public void onLanSetResult( int errcode, JSONObject param )
            {
                if( isStateActive() )
                {
                    if( ErrorCodes.isSuccessCode( errcode ) )
                        openBluetoothSettings();
                    else
                    {
                        if( loadingDialog != null )
                            loadingDialog.cancel();
                        // The failure toast includes the device's name.
                        ResourceHelper.showShortToast( getString( R.string.txt_start_pivot_bluetooth_failed, deviceItem.device_name ) );
                    }
                }
            }
        } );
    }

    /**
     * Closes the loading dialog before leaving for the system Bluetooth settings screen, which is
     * started through the host activity.
     */
    private void openBluetoothSettings()
    {
        if( loadingDialog != null )
            loadingDialog.cancel();
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction( Settings.ACTION_BLUETOOTH_SETTINGS );
        activity.startActivity( intentOpenBluetoothSettings );
    }
}

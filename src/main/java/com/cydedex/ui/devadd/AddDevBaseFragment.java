/*
 * Base for the screens of the add-device flow. It carries a serializable StatusInfo from screen to
 * screen and blocks swipe-back. It also offers shared exits. Each subclass's newInstance puts the
 * StatusInfo under "status_info", onCreate reads it back, and subclasses change it before handing
 * it to the next screen. A static check tells whether the current Wi-Fi name looks like a device
 * access point.
 */
package com.cydedex.ui.devadd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.io.Serializable;
import java.util.List;

/**
 * add device base fragment
 */
public abstract class AddDevBaseFragment extends SwipeBackFragment {

	/**
	 * State shared along the flow. addType holds one of the ADD_TYPE constants and errorCode one
	 * of the ERR constants for the failure screen. The other fields collect counts, the chosen
	 * device and the results. It is Serializable so it can travel in fragment arguments.
	 */
	public static class StatusInfo implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public static final int KIT_TYPE_BIT_WIRELESS = 0x01;
		public static final int KIT_TYPE_BIT_WIRED = 0x02;
		
		public static final int ADD_TYPE_INVALID = -1;
		public static final int ADD_TYPE_WIRELESS = 0;
		public static final int ADD_TYPE_SMART_KIT = 1;
		public static final int ADD_TYPE_ACCESSORY = 2;
		public static final int ADD_TYPE_EZLINK = 3;
		public static final int ADD_TYPE_QRCODE = 4;
		public static final int ADD_TYPE_BLUETOOTH = 5;
		
		public static final int ERR_NULL = 0x00;
		public static final int ERR_WIFI_FAIL = 0x01;
		public static final int ERR_DEV_EMPTY = 0x02;
		public static final int ERR_ACC_EMPTY = 0x03;
		
		public int addType = ADD_TYPE_INVALID;
		public int wifiTryTimes = 0;
		public int errorCode = ERR_NULL;
		public boolean isZink = false;
		public boolean isAddBeam = false;
		public int totalDeviceCount = 1;
		public int wirelessDeviceCount = 1;
		public int oldDeviceChannel = 0;
		public int devType = -1;
		public String devId = null;
		public String hub_dev_pic_url = "";
		public String hub_dev_time_zone = "";
		
		public List<DeviceItem> addDevices = null;
		public List<DeviceItem> repeaterList = null;
		public boolean isOperationFromDevSet = false;
		public boolean is_new_platform_dev = true;
		public int is_support_5G = 0;
		public String product_url = null;
		public int add_mode = -1;
		public int brightness = -1;
		public int distance = -1;
		public int kit_type_bit = 0;
		public boolean free_cloud_service = false;
		
		public StatusInfo(int type) {
			addType = type;
		}
		
		public boolean isWireless() {
			return addType == ADD_TYPE_WIRELESS;
		}
		
		public boolean isSmartKit() {
			return addType == ADD_TYPE_SMART_KIT;
		}
		
		public boolean isAccessory() {
			return addType == ADD_TYPE_ACCESSORY;
		}
		
		public boolean isEzlink() {
			return addType == ADD_TYPE_EZLINK;
		}
	}
	
	protected StatusInfo statusInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclass newInstance methods store the StatusInfo under this key. The chooser's open
		// methods still check statusInfo for null and fall back to a new StatusInfo.
		statusInfo = (StatusInfo)getSerializableArg("status_info");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity act = getActivity();
		// Swipe-back is turned off on both the host activity and this fragment, so a gesture
		// cannot leave the flow midway.
		if (act instanceof BaseActivity2) {
			((BaseActivity2)act).setSwipeBackEnable(false);
		}
		setSwipeGestureEnabled(false);
	}

	/**
	 * Always returns true after only showing the quit dialog; the activity closes only if the user
	 * picks quit.
	 */
	public boolean onAddDeviceBackPressed() {
		confirmQuit();
		return true;
	}

	/**
	 * asks the user to confirm quitting, then closes the activity
	 */
	protected void confirmQuit() {
		DialogUtils.showResDialog(getContext(), R.string.dlg_adddev_quit_cfm_title, R.string.dlg_adddev_quit_cfm_content
			, R.string.cancel, R.string.quit, true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button dismisses the dialog and closes the activity; any other
				// button only dismisses it.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					getActivity().finish();
				} else {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * closes the hosting activity
	 */
	protected void exitFlow() {
		getActivity().finish();
	}
	
	/**
	 * Collects the physical ids of devices with support_cvr 1 and if_cvr 0, joined by dashes, and
	 * opens the cloud-service page for them. The activity closes in every case, including a null
	 * or empty list.
	 */
	protected void finishAfterCvrCheck(List<DeviceItem> devices) {
		
		if (!TextUtil.isListEmpty(devices)) {
			StringBuilder physicalIds = new StringBuilder();
			for (DeviceItem temp : devices) {
				if (temp.if_cvr == 0 && temp.support_cvr == 1) {
					physicalIds.append(temp.physical_id).append("-");
				}
			}
			if (physicalIds.length() > 0) {
				// Drops the trailing dash: ids A1 and B2 build "A1-B2-", which becomes "A1-B2".
				physicalIds.deleteCharAt(physicalIds.length()-1);
				BrowserLauncher.openCloudServiceFormatted(getContext(), physicalIds.toString());
			}
		}
		getActivity().finish();
	}
	
	protected void showWifiDialog(boolean isStay) {
		DialogUtils.showResAlertFull(getContext(), R.string.dlg_adddev_check_open_wifi_switch, R.string.ok, true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * A null list sets no result. This method never closes the activity itself.
	 */
	protected void finishWithDevices(List<DeviceItem> devices) {
		if (devices != null) {
			statusInfo.addDevices = devices;
			Intent intent = new Intent();
			intent.putExtra("add_dev_type", statusInfo.addType);
			intent.putExtra("devices", (Serializable)statusInfo.addDevices);
			setResultWithIntent(Activity.RESULT_OK, intent);
		}
	}
	
	//whether the current Wi-Fi SSID belongs to a device access point
	public static boolean isConnectedToApWifi() {
		WifiInfo wifiInfo = TextUtil.getWifiInfo(CydedexApp.currentContext());
		String ssid = null;
		if (wifiInfo != null) {
			ssid = wifiInfo.getSSID();
			// Android wraps a UTF-8 SSID in double quotes, so the first and last characters are
			// cut before matching.
			if (!TextUtils.isEmpty(ssid))
				ssid = ssid.substring(1, ssid.length() - 1);
		}
		
		if (ssid != null) {
			// Lower-cased so the checks ignore case. "ap_zmd" matches for both brands.
			ssid = ssid.toLowerCase();
			if (BrandConfig.isAlternateBrand()) {
				if (ssid.contains("hub_sap") || ssid.contains("ap_zmd")) {
					return true;
				}
			} else {
				if (ssid.contains("zmd_sap") || ssid.contains("ap_zmd")) {
					return true;
				}
			}
		}
		return false;
	}
}

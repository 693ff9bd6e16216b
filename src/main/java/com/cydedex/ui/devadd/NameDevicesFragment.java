/*
 * Lets the user name each device found during the add-device flow, optionally enter a local
 * password and pick a time zone, then sends the names to the server. initViews builds one
 * DeviceEntry per accessory or per added device, depending on statusInfo, and the adapter's text
 * watchers write typed names back into those entries. submit checks that every entry has a name,
 * then branches on statusInfo's kind: wireless, Ezlink and smart-kit hubs without a devId go
 * through shareDevices, a smart kit with a devId updates names and then sets the hub flag, and
 * accessories set the hub flag directly. Each server callback checks isStateActive before touching
 * views, then continues to finishWithDevices, a retry dialog or finishing the activity.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks.ResultCallback;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DeviceManager;
import com.cydedex.manager.DeviceManager.DeviceCallback;
import com.cydedex.manager.DeviceManager.DeviceResult;
import com.cydedex.manager.DeviceManager.DeviceResultCallback;
import com.cydedex.manager.DeviceManager.DevicesResultCallback;
import com.cydedex.manager.TimeZoneDao;
import com.cydedex.manager.TimeZoneDao.TimeZoneListCallback;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class NameDevicesFragment extends AddDevBaseFragment implements OnClickListener{
	/**
	 * Result codes that handleAddResult treats as "registered" failures; isRegisteredCode scans
	 * this array.
	 */
	public static final int[] registeredCodes = {100100057} ;
	private NameDeviceAdapter adapter = null;
	/**
	 * Read from the "device_list" argument in onCreate; used for non-accessory entries and by
	 * finishWithDevices to take the smart-kit hub id from its first element.
	 */
	private List<AddDevInfo> addDevices = null;
	/**
	 * Must be set through setAccessInfos before initViews runs in accessory mode, since initViews
	 * iterates it there.
	 */
	private List<NewAccessInfo> accessInfos = null;
	private EditText passwordEdit;
	private View timeZoneView, submitButton;
	private ScrollableListView deviceListView;
	private TextView timeZoneText;
	/**
	 * Stays null until the zone list loads or the picker returns; getTimeZoneString turns null
	 * into an empty string.
	 */
	private TimeZoneItem timeZone = null;
	/**
	 * Fetched lazily from DeviceManager.getInstance() on first use and then reused.
	 */
	private DeviceManager deviceManager;
	/**
	 * Handles the keyboard Done action on the password field by hiding the soft keyboard, if
	 * active, and running the same submit as the button; returning true marks the action as
	 * consumed.
	 */
	private final OnEditorActionListener editorActionListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean processed = false;
			switch (v.getId()) {
			case R.id.edit_password:
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					submit();
					processed = true;
				}
				break;
			}
			return processed;
		}
		
	};
	
	/**
	 * Returns this so it can be chained after newInstance.
	 */
	public NameDevicesFragment setAccessInfos(List<NewAccessInfo> accessInfos) {
		this.accessInfos = accessInfos;
		return this;
	}

	/**
	 * Stores the status and the device list in the arguments bundle so they survive fragment
	 * recreation; onCreate reads the list back under "device_list".
	 */
	public static NameDevicesFragment newInstance(StatusInfo info, ArrayList<AddDevInfo> devices) {
		Logger.trace();
		NameDevicesFragment fragment = new NameDevicesFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", info);
		args.putParcelableArrayList("device_list", devices);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addDevices = getParcelableListArg("device_list");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_name_devices, null);
	}
	
	@Override
	protected void initViews() {
		// A title is set only for these three kinds; for any other kind no title is set here.
		if (statusInfo.isWireless()) {
			setTitleRes(R.string.title_adddev_add_wireless);
		} else if (statusInfo.isSmartKit()) {
			setTitleRes(R.string.title_adddev_add_smart_kit);
		} else if (statusInfo.isAccessory()) {
			setTitleRes(R.string.title_adddev_add_accessory);
		}
		
		submitButton = findView(R.id.btn_submit);
		passwordEdit = (EditText) findView(R.id.edit_password);
		deviceListView = (ScrollableListView) findView(R.id.lv_device_list);
		timeZoneView = findView(R.id.item_time_zone);
		timeZoneText = (TextView) timeZoneView.findViewById(R.id.tv_timezone);
		
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setTypeface(Typeface.SANS_SERIF);
		passwordEdit.setOnEditorActionListener(editorActionListener);
		
		// The adapter holds these same entry objects, so names typed in the list land in them and
		// are later read by allNamed and buildDevicesJson.
		final List<DeviceEntry> entries = new ArrayList<DeviceEntry>();
		if (statusInfo.isAccessory()) {
			for (NewAccessInfo item : accessInfos) {
				entries.add(new DeviceEntry(item));
			}
		} else {
			for (AddDevInfo item : addDevices) {
				entries.add(new DeviceEntry(item));
			}
		}
		adapter = new NameDeviceAdapter(getActivity(), entries);
		deviceListView.setAdapter(adapter);
		
		timeZoneView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		// Because && binds tighter than ||, the row is shown for wireless devices, for a smart kit
		// whose hub has no devId yet, and for Ezlink.
		boolean isWireless = statusInfo.isWireless();
		if (statusInfo.isSmartKit() && statusInfo.devId == null
				|| statusInfo.isEzlink()) {
			isWireless = true;
		}
		if (!isWireless) {
			timeZoneView.setVisibility(View.GONE);
		} else {
			timeZoneView.setVisibility(View.VISIBLE);
			// Loads zones asynchronously and preselects the one matching the phone's default
			// TimeZone; on a failure code or a null list timeZone stays null and the label stays
			// empty.
			TimeZoneDao.loadTimeZones(new TimeZoneListCallback() {

				@Override
				public void onListResult(int result, List<TimeZoneItem> result2) {
					if (!isStateActive()) return;
					if (ErrorCodes.isSuccessCode(result) && result2 != null) {
						timeZone = TimeZoneDao.findTimeZone(result2, TimeZone.getDefault());
						updateTimeZoneText();
					}
				}
				
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_time_zone:
			openTimeZonePicker();
			break;
		case R.id.btn_submit:
			submit();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 matches openTimeZonePicker; a cancelled result or null data keeps the
		// current zone.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case 1:
				timeZone = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
				updateTimeZoneText();
				break;
			}
		}
	}
	
	private void updateTimeZoneText() {
		if (timeZone == null) {
			timeZoneText.setText(null);
		} else {
			// The label reads "(offset)description", with the Chinese or English description
			// chosen by TextUtil.isChineseLanguage.
			if (TextUtil.isChineseLanguage()) {
				String text = String.format("(%s)%s", timeZone.getOffset(), timeZone.getDesc_zh());
				timeZoneText.setText(text);
			} else {
				String text = String.format("(%s)%s", timeZone.getOffset(), timeZone.getDesc_en());
				timeZoneText.setText(text);
			}
		}
	}
	
	private void openTimeZonePicker() {
		Intent intent = new Intent(activity, SelectTimeZone.class);
		// Passes the current zone string, empty when none is chosen; the choice comes back in
		// onActivityResult under request code 1.
		intent.putExtra("is_callback", true);
		intent.putExtra("time_zone", getTimeZoneString());
		startActivityForResult(intent, 1);
	}
	
	private void submit() {
		// Fails fast with a toast if any entry is blank, before the button is disabled or any JSON
		// is built.
		if (!allNamed()) {
			ResourceHelper.showShortToastRes(R.string.txt_adddev_device_name_empty);
			return;
		}
		// wireless device
		if (statusInfo.isWireless()) {
			submitWireless();
		} 
		// smart kit, submit wireless first, add update device_name to server(time zone necessary)
		else if (statusInfo.isSmartKit()) {
			if (statusInfo.devId == null) {
				submitWireless();
			} else {// hub has added, local kit direct update kit device_name
				submitSmartKit();
			}
		} 
		// accessory, submit it directly
		else if (statusInfo.isAccessory()){
			submitAccessory();
		}
		else if (statusInfo.isEzlink()) {
			submitWireless();
		}
	}
	
	/**
	 * Used when the hub already has a devId: posts the names through updateDeviceList with
	 * deviceNameOnly true, then on any result, success or not, hides the loading state and calls
	 * submitAccessory, which resends the list with device types and channel ids through
	 * setHubFlag.
	 */
	private void submitSmartKit() {
		submitButton.setEnabled(false);
		String json = buildDevicesJson(true);
		// buildDevicesJson returns null only when a name is blank, which allNamed has already
		// ruled out.
		if (TextUtils.isEmpty(json)) return;
		
		adapter.showLoading();
		DeviceApi.updateDeviceList(statusInfo.is_new_platform_dev, json, new HttpRequestManager.ResultCallback(){

			@Override
			public void onHttpResult(int result, JSONObject jsonObj) {
				if (!isStateActive()) return;
				adapter.hideLoading();
				submitAccessory();
				
			}
			
		});
	}
	
	/**
	 * Sends the whole list through shareDevices; success hands the per-device results to
	 * handleAddResult, while failure re-enables the button, hides loading and offers a retry
	 * dialog.
	 */
	private void submitWireless() {
		submitButton.setEnabled(false);
		String json = buildDevicesJson(false);
		if (TextUtils.isEmpty(json)) return;
		
		adapter.showLoading();
		if (deviceManager == null) deviceManager = DeviceManager.getInstance();
		if (deviceManager != null) {
			deviceManager.shareDevices(statusInfo.is_new_platform_dev, json, new DeviceResultCallback() {
				@Override
				public void onResult(int result, List<DeviceResult> devices, JSONObject jsonObj) {
					Logger.debug("https jsonObj====" + jsonObj);
					if (!isStateActive()) return;
					
					if (ErrorCodes.isSuccessCode(result)) {
						handleAddResult(devices);
					} else {
						submitButton.setEnabled(true);
						adapter.hideLoading();
						showRetryDialog(activity.getString(R.string.dlg_adddev_retry_name_ipc));
					}
				}
				
			});
		}
	}
	
	/**
	 * Folds per-device results into one outcome: if all succeed the successes go to
	 * finishWithDevices; otherwise the last failing device decides, a registered code giving 1 and
	 * any other code 2. Example: [success, 100100057] gives 1, [other, 100100057] gives 1 because
	 * the last failure wins, and [100100057, other] gives 2. Successful devices in a mixed result
	 * are not passed on. A null or empty list returns with loading still shown.
	 */
	private void handleAddResult(List<DeviceResult> devices) {
		Logger.trace();
		if (TextUtil.isListEmpty(devices)) return;
		
		List<DeviceItem> successDevices = null;
		int errorCode = -1; // -1, success; 1 registered; 2 any other failure (e.g. device_id is not this id);
		for (DeviceResult item : devices) {
			if (ErrorCodes.isSuccessCode(item.result)) {
				if (successDevices == null) {
					successDevices = new ArrayList<DeviceItem>();
				}
				successDevices.add(item.device);
			} 
			else {
				if (isRegisteredCode(item.result)) {
					errorCode = 1;
				}
				else {
					errorCode = 2;
				}
			}
		}
		if (errorCode == -1) {
			finishWithDevices(successDevices);
		} else if (errorCode == 1) {
			DialogUtils.showResAlertWithListener(activity, R.string.dlg_adddevs_failed_retry_registered, R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						finishActivity();
					}
				}
			});
		} else if (errorCode == 2) {
			// Chooses the plural message when more than one result came back, counting all
			// results, not only failures.
			int msgId = devices.size() > 1 ? R.string.dlg_adddevs_failed_retry_nothisid : R.string.dlg_adddev_failed_retry_nothisid;
			DialogUtils.showResAlertWithListener(activity, msgId, R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						finishActivity();
					}
				}
			});
		}
	}

	/**
	 * After the base handling, a smart kit whose hub was just added records the first device id
	 * and the chosen zone in statusInfo and moves to AddDevContinueFragment; wireless and Ezlink
	 * collect the physical ids of type-0 devices for grouping.
	 */
	@Override
	protected void finishWithDevices(List<DeviceItem> devices) {
		super.finishWithDevices(devices);
		if (statusInfo.isSmartKit() && statusInfo.devId == null) {
			statusInfo.devId = addDevices.get(0).device_id;
			statusInfo.hub_dev_time_zone = getTimeZoneString();
			showOrHideFragment(AddDevContinueFragment.newInstance(statusInfo), true);
		} else if (statusInfo.isWireless() || statusInfo.isEzlink()) {
			if (devices != null) {
				JSONArray deviceArray = new JSONArray();
				try {
					for (DeviceItem item : devices) {
						if (item.type() == 0) {
							JSONObject obj = new JSONObject();
							obj.put("physical_id", item.physical_id);
							deviceArray.put(obj);
						}
					}
				} catch (Exception e) {e.printStackTrace();} 
				finally {
					// In finally so it runs even if building the JSON throws. Zero or one type-0
					// device skips grouping; for example three type-0 cameras give length 3 and go
					// to bindGroupAndSave.
					if (1 >= deviceArray.length()) {
						finishAfterCvrCheck(devices);
					}
					else {
						bindGroupAndSave(devices, deviceArray);
					}
				}
			}
		}
	}
	
	/**
	 * if there is no nvr or group yet, bind the devices to a default group
	 * @param devices
	 */
	private void bindGroupAndSave(final List<DeviceItem> devices, final JSONArray deviceArray) {
		// Loads every device; if none is an NVR or a group, refreshDevice is called with the
		// default group name and the id array, and finishAfterCvrCheck runs whatever result comes
		// back. If getInstance returns null, neither the load nor finishAfterCvrCheck runs.
		if (deviceManager == null) deviceManager = DeviceManager.getInstance();
		if (deviceManager != null) {
			deviceManager.getAllDevices(new DevicesResultCallback() {

				@Override
				public void onResult(List<DeviceItem> list) {
					boolean hasGroupOrNvr = false;
					if (!TextUtil.isListEmpty(list)) {
						for (DeviceItem item : list) {
							if (item.isNvr() || item.isGroup()) {
								hasGroupOrNvr = true;
								break;
							}
						}
					}
					if (!hasGroupOrNvr) {
						if (deviceManager == null) deviceManager = DeviceManager.getInstance();
						if (deviceManager == null) {
							finishAfterCvrCheck(devices);
						} else {
							deviceManager.refreshDevice(statusInfo.is_new_platform_dev, getString(R.string.txt_default_group_name), deviceArray.toString(), new ResultCallback() {
								
								@Override
								public void onResult(int result) {
									finishAfterCvrCheck(devices);
								}
							});
						}
					} else {
						finishAfterCvrCheck(devices);
					}
				}
			});
		}
	}

	/**
	 * Sets the hub flag to 0 for statusInfo.devId along with the names JSON. On success in
	 * accessory mode it reloads the hub device and passes it to finishWithDevices before
	 * finishing; other kinds finish at once.
	 */
	private void submitAccessory() {
		submitButton.setEnabled(false);
		String json = buildDevicesJson(false);
		if (TextUtils.isEmpty(json)) return;
		
		adapter.showLoading();
		DeviceApi.setHubFlag(statusInfo.is_new_platform_dev, statusInfo.devId, 0, json, new ResultCallback() {
			
			@Override
			public void onResult(int result) {
				if (!isStateActive()) return;
				
				if (ErrorCodes.isSuccessCode(result)) {
					if (statusInfo.isAccessory()) {
						if (deviceManager == null) deviceManager = DeviceManager.getInstance();
						if (deviceManager != null) {
							deviceManager.loadDevice(statusInfo.devId, new DeviceCallback() {

								@Override
								public void onDevice(DeviceItem device) {
									if (device != null) {
										List<DeviceItem> devices = new ArrayList<DeviceItem>();
										devices.add(device);
										finishWithDevices(devices);
									}
									// Runs whether or not the hub device loaded, after
									// finishWithDevices in the loaded case.
									finishActivity();
								}
								
							});
						} else {
							finishActivity();
						}
					} else finishActivity();
				} else {
					submitButton.setEnabled(true);
					adapter.hideLoading();
					showRetryDialog(activity.getString(R.string.dlg_adddev_retry_name_ipc));
				}
			}
			
		});
	}
	
	private void showRetryDialog(String message) {
		// The negative button finishes the activity; the other button resubmits through
		// submitAccessory for smart kits and accessories, and does nothing further for wireless or
		// Ezlink.
		DialogUtils.showMessageButtons(activity, message, R.string.cancel, R.string.try_again, false, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					finishActivity();
				} else {
					if (statusInfo.isSmartKit()) {
						submitAccessory();
					} else if (statusInfo.isAccessory()){
						submitAccessory();
					}
				}
			}
		});
	}
	
	// ***	Common Tools	***
	private String buildDevicesJson(boolean deviceNameOnly) {
		// Channel ids count up only within the smart-kit branch that includes device types, so
		// three entries get 0, 1 and 2 in list order. Returns null at the first blank name; a JSON
		// exception is printed and the array built so far is returned.
		int deviceIndex = 0;
		JSONArray deviceArray = new JSONArray();
		// One password value is computed once and shared by every entry.
		String password = getLocalPassword();
		try {
			for (DeviceEntry deviceItem : adapter.getItems()) {
				if (TextUtils.isEmpty(deviceItem.name)) {
					return null;
				}
				if (statusInfo.isWireless() || statusInfo.isEzlink()) {
					JSONObject obj = new JSONObject();
					obj.put("physical_id", deviceItem.devInfo.device_id);
					obj.put("device_name", deviceItem.name);
					obj.put("time_zone", getTimeZoneString());
					obj.put("local_pwd", password);
					if (!TextUtils.isEmpty(deviceItem.devInfo.device_mac))
						obj.put("device_mac", deviceItem.devInfo.device_mac);
					deviceArray.put(obj);
				} else if (statusInfo.isSmartKit()) {
					JSONObject obj = new JSONObject();
					obj.put("physical_id", deviceItem.devInfo.device_id);
					obj.put("device_name", deviceItem.name);
					// A hub not yet added takes the zone picked on this page.
					if (statusInfo.devId == null) {
						obj.put("time_zone", getTimeZoneString());
					} 
					// at this page, only update device_name
					else if (deviceNameOnly) {
						obj.put("time_zone", getTimeZoneString());
					} else {
						// Entries added under an existing hub use the zone stored in statusInfo
						// when the hub was added, not the one picked here.
						obj.put("device_type", deviceItem.devInfo.devType);
						obj.put("channel_id", deviceIndex);
						obj.put("time_zone", statusInfo.hub_dev_time_zone);
						deviceIndex += 1;
					}
					obj.put("local_pwd", password);
					if (!TextUtils.isEmpty(deviceItem.devInfo.device_mac)) 
						obj.put("device_mac", deviceItem.devInfo.device_mac);
					deviceArray.put(obj);
				} else if (statusInfo.isAccessory()){
					JSONObject obj = new JSONObject();
					// Accessory entries carry only id, name and type, with no password or time
					// zone.
					obj.put("physical_id", deviceItem.accessInfo.physical_id);
					obj.put("device_name", deviceItem.name);
					obj.put("device_type", deviceItem.accessInfo.device_type);
					deviceArray.put(obj);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceArray.toString();
	}
	
	private boolean allNamed() {
		for (DeviceEntry item : adapter.getItems()) {
			if (TextUtils.isEmpty(item.name)) return false;
		} 
		return true;
	}
	
	private String getLocalPassword() {
		String password = passwordEdit.getText().toString();
		// An empty field falls back to the account password from AccountManager2; typed text is
		// sent as its MD5 digest.
		return TextUtils.isEmpty(password) ? AccountManager2.getPassword() : DigestCipher.md5(password);
	}
	
	private String getTimeZoneString() {
		return timeZone == null ? "" : timeZone.getTimezone();
	}

	/**
	 * Linear scan of registeredCodes; with one code this is a single comparison.
	 */
	private boolean isRegisteredCode(int errorCode) {
		boolean isRegistered = false;
		for (int code : registeredCodes) {
			if (code == errorCode) {
				isRegistered = true;
				break;
			}
		}
		return isRegistered;
	}

	// false for the code reported when a device id does not match
	private boolean isNotWrongIdCode(int errorCode) {
		return (100100058 != errorCode);
	}

	// ***	List Adapter	***
	public static class DeviceEntry {
		/**
		 * Each constructor sets exactly one of devInfo or accessInfo, leaving the other null; the
		 * fragment's kind decides which one is read.
		 */
		public AddDevInfo devInfo;
		public NewAccessInfo accessInfo;
		/**
		 * Starts null, so allNamed fails until the user types; NameTextWatcher stores the trimmed
		 * text.
		 */
		public String name = null;
		
		public DeviceEntry(AddDevInfo info) {
			this.devInfo = info;
		}
		
		public DeviceEntry(NewAccessInfo info) {
			this.accessInfo = info;
		}
	}
	
	private class NameDeviceAdapter extends ResourceItemAdapter<DeviceEntry> {
		/**
		 * Toggles the spinner in every row; showLoading and hideLoading refresh the list only when
		 * the state actually changes.
		 */
		public boolean loading = false;
		/**
		 * One watcher per entry, kept for the adapter's lifetime and keyed by object identity
		 * because DeviceEntry does not override equals or hashCode.
		 */
		final HashMap<DeviceEntry, NameTextWatcher> watchers = new HashMap<NameDevicesFragment.DeviceEntry, NameTextWatcher>();
		
		public NameDeviceAdapter(Context context, List<DeviceEntry> devices) {
			super(context, devices, R.layout.devadd_item_name_ipc);
		}
		
		public void showLoading() {
			if (!loading) {
				loading = true;
				notifyDataSetChanged();
			}
		}
		
		public void hideLoading() {
			if (loading) {
				loading = false;
				notifyDataSetChanged();
			}
		}

		@Override
		public void bindView(ViewHelper helper, DeviceEntry item, DeviceEntry lastItem) {
			// The spinner is updated on every bind, while the rest is rebound only when the row
			// shows a different entry than it last did.
			helper.setVisibility(R.id.pbar_loading, loading ? View.VISIBLE : View.GONE);
			
			// bind static views
			if (item != lastItem) {
				SimpleDraweeView iconImage = (SimpleDraweeView) helper.findView(R.id.iv_dev_icon);
				EditText editText = (EditText) helper.findView(R.id.edit_name);
				
				if (statusInfo.isAccessory()) {
					if (TextUtils.isEmpty(item.accessInfo.pic_url)) {
						iconImage.setActualImageResource(AccessItem.getAccIcon(item.accessInfo.device_type));
					} else {
						ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.accessInfo.pic_url), iconImage);
					}
					editText.setHint(getString(R.string.txt_adddev_devid_prefix, item.accessInfo.physical_id));
				} else {
					setDeviceIcon(iconImage, item.devInfo);
					editText.setHint(getString(R.string.txt_adddev_devid_prefix, item.devInfo.device_id));
				}
				
				// The old watcher must be removed before setText, otherwise setting text on a
				// recycled row would fire the previous entry's watcher and overwrite that entry's
				// name with this one's.
				NameTextWatcher watcher = getWatcher(item);
				NameTextWatcher oldWatcher = (NameTextWatcher) editText.getTag();
				if (oldWatcher != null) {
					editText.removeTextChangedListener(oldWatcher);
				}
				editText.setTag(watcher);
				editText.setText(item.name);
				editText.addTextChangedListener(watcher);
			}
		}
		
		private NameTextWatcher getWatcher(DeviceEntry item) {
			NameTextWatcher watcher = null;
			if (item != null) {
				if (watchers.containsKey(item)) {
					watcher = watchers.get(item);
				} 
				else {
					watcher = new NameTextWatcher(item);
					watchers.put(item, watcher);
				}
			}
			return watcher;
		}
		
		private void setDeviceIcon(SimpleDraweeView iconImage, AddDevInfo item) {
			if (item.isNvr()) {
				iconImage.setActualImageResource(R.drawable.dev_icon_nvr);
				
			} else if (item.isDvr()) {
				iconImage.setActualImageResource(R.drawable.dev_icon_dvr);
				
			} else {
				iconImage.setActualImageResource(R.drawable.dev_icon_ipc);
			}
			// The type icon set above is a placeholder that the remote image replaces, with
			// devPicUrl preferred over iconUrl().
			if (item.devPicUrl != null) {
				ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.devPicUrl), iconImage);
			} 
			else ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.iconUrl()), iconImage);
		}
	}

	/**
	 * Static, so it keeps no reference to the fragment, only to its entry.
	 */
	static class NameTextWatcher implements TextWatcher {
		private DeviceEntry item;
		
		public NameTextWatcher(DeviceEntry item) {
			this.item = item;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	}

		@Override
		public void afterTextChanged(Editable s) {
			// Trimmed so that a name made only of spaces counts as empty in allNamed and
			// buildDevicesJson.
			item.name = s.toString().trim();
		}

	}

}

/*
 * Shows a thermostat's settings screen built from the DeviceItem passed in the "device_item"
 * argument, and routes taps on each row to a detail screen. onCreate reads the item, initViews
 * finds the widgets, loads the picture and calls bindDevice to fill in the name, the id or the
 * sharer, the priority room, schedule learning, unit, differential and location. Most rows open
 * StandardActivity with a fragment class and the item as extras, while the header and sharing rows
 * push fragments in place. Event-bus messages with what 8 replace the held item and rebind, and
 * the remove button confirms, deletes or transfers the device, posts events and returns to
 * MainActivity.
 */
package com.cydedex.thermostat.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.GeneralSettingFragment;
import com.cydedex.ui.devset.shared.SharingManageFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Define Thermostat setting fragment
 */
public class ThermostatSettingFragment extends SwipeBackFragment implements View.OnClickListener {


	/**
	 * Temperature differential values in Fahrenheit and their Celsius counterparts
	 */
	final String [] diffValues = {"1.0", "2.0", "3.0", "4.0"};
	/**
	 * Parallel to diffValues by index: the entry at index i of diffValues is displayed as the
	 * entry at index i here, so both arrays must keep the same length and order.
	 */
	final String [] diffCelsiusValues = {"0.5", "1.0", "1.5", "2.0"};

	/**
	 * Define thermostat setting fragment that used UI controls, and will be bound the corresponding data with the DeviceItem
	 */
	private LinearLayout thermostatLayout;
	private TextView nameView;
	private TextView devIdView;
	private TextView shareFromView;
	private TextTextItemView priorityLocationItem;
	private TextTextItemView tempDiffItem;
	private TextTextItemView scheduleLearningItem;
	private TextTextItemView backlightItem;
	private TextTextItemView tempUnitItem;
	private TextTextItemView safeTempItem;
	private TextTextItemView locationItem;
	private TextTextItemView accessoriesItem;
	private TextTextItemView ventCalibrationItem;
	private TextTextItemView sharingItem;
	private TextView removeDeviceButton;
	private SimpleDraweeView thermostatPic;

	/**
	 * Device shown by this screen; set from the fragment argument in onCreate, replaced by
	 * event-bus updates, and passed on to every detail screen opened from onClick.
	 */
	private DeviceItem deviceItem;

	/**
	 * Callback for call on create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews and bindDevice dereference this item without a null check, so the argument
		// must be present.
		deviceItem = (DeviceItem) getSerializableArg("device_item");
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_setting, container, false);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		
		setTitleText("Device Setting");
	}

	/**
	 * findView Widget and set Data binding
	 */
	@Override
	protected void initViews() {

		thermostatLayout = (LinearLayout) findView(R.id.ll_thermostat);
		nameView = (TextView) findView(R.id.tv_thermostat_name);
		devIdView = (TextView) findView(R.id.tv_dev_id);
		shareFromView = (TextView) findView(R.id.tv_share_from);
		priorityLocationItem = (TextTextItemView) findView(R.id.item_thermostat_proritylocation);
		tempDiffItem = (TextTextItemView) findView(R.id.item_thermostat_tempdiff);
		scheduleLearningItem = (TextTextItemView) findView(R.id.item_thermostat_schedulelearning);
		backlightItem = (TextTextItemView) findView(R.id.item_thermostat_backlightAdjust);
		tempUnitItem = (TextTextItemView) findView(R.id.item_thermostat_tempunit);
		safeTempItem = (TextTextItemView) findView(R.id.item_thermostat_safetemp);
		locationItem = (TextTextItemView) findView(R.id.item_thermostat_location);
		accessoriesItem = (TextTextItemView) findView(R.id.item_thermostat_Accessories);
		ventCalibrationItem = (TextTextItemView) findView(R.id.item_thermostat_ventcalibration);
		sharingItem = (TextTextItemView) findView(R.id.item_thermostat_sharingmana);
		removeDeviceButton = (TextView) findView(R.id.btn_remove_device);
		thermostatPic = (SimpleDraweeView) findView(R.id.iv_thermostat_pic);

		// set pic when fragment is created
		thermostatPic.setImageURI(deviceItem.getImageUrl());
		// Builds an icon URL from device_model through HostConfig and ImageUrlHelper and loads it
		// into the same view, after the item's own image URL was set on the line above.
		ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(deviceItem.device_model)), thermostatPic);

		// Binding needs every view found above, and it runs before any click listener is attached.
		bindDevice(deviceItem);

		// set click listener
		thermostatLayout.setOnClickListener(this);
		priorityLocationItem.setOnClickListener(this);
		tempDiffItem.setOnClickListener(this);
		tempUnitItem.setOnClickListener(this);
		scheduleLearningItem.setOnClickListener(this);
		backlightItem.setOnClickListener(this);
		tempUnitItem.setOnClickListener(this);
		safeTempItem.setOnClickListener(this);
		locationItem.setOnClickListener(this);
		accessoriesItem.setOnClickListener(this);
		ventCalibrationItem.setOnClickListener(this);
		sharingItem.setOnClickListener(this);
		removeDeviceButton.setOnClickListener(this);

	}

	// binds the device data to the setting views
	private void bindDevice(DeviceItem item) {

		nameView.setText(item.device_name);
		// Owners see the sharing row and the physical id; for shared devices the row is hidden and
		// the id line shows the sharer's email under a shared-from label instead.
		if (deviceItem.is_owner == 1) {
			sharingItem.setVisibility(View.VISIBLE);
			devIdView.setText(item.physical_id);
		} else {
			sharingItem.setVisibility(View.GONE);
			shareFromView.setText(R.string.thermostat_setting_tvshare);
			devIdView.setText(item.from_email);
		}

		//  the priority room setting item view
		priorityLocationItem.setValueText(getDeviceNickName(item.priority_did));

		// the schedule learning item view
		if (item.schedule_learning == 1) {
			scheduleLearningItem.setValueText(R.string.thermostat_setting_schedulelearning_value);
		} else {
			scheduleLearningItem.setValueText(R.string.thermostat_setting_schedulelearning_off);
		}

		// the temperature unit and difference item views
		if (item.temp_show_type == 0) {
			tempUnitItem.setValueText(R.string.thermostat_setting_tempunit_value);
			// With temp_show_type 0 the stored differential is shown unchanged, followed by the
			// unit string.
			tempDiffItem.setValueText(deviceItem.temp_differential + getString(R.string.thermostat_setting_tempunit_value));
		} else {
			tempUnitItem.setValueText(R.string.thermostat_setting_tempunit_valuec);
			// Any other temp_show_type converts by table lookup rather than arithmetic: a stored
			// 3.0 becomes the text "3.0", matches index 2 of diffValues, and displays
			// diffCelsiusValues[2], "1.5", plus the Celsius unit string.
			int pos = indexOfDiffValue(deviceItem.temp_differential, diffValues);
			Log.d("devtag", "---pos= " + pos + "  diff=" + deviceItem.temp_differential);
			tempDiffItem.setValueText(diffCelsiusValues[pos] + getString(R.string.thermostat_setting_tempunit_valuec));
		}

		// the location item view setting
		locationItem.setValueText(deviceItem.location_zipcode);
	}

	/**
	 * get device name by did
	 */
	private String getDeviceNickName(String did) {

		// Returns the thermostat's own nick_name when did is its own physical id, otherwise
		// searches passive_device for a matching physical id; a null or unknown did yields a
		// single space rather than null, so setValueText always gets a string.
		if (!deviceItem.physical_id.equals(did)) {
			for (int i = 0; i < deviceItem.passive_device.size(); i++) {
				if (deviceItem.passive_device.get(i).physical_id.equals(did)) {
					return deviceItem.passive_device.get(i).nick_name;
				}
			}
			return " ";
		} else {
			return deviceItem.nick_name;
		}
	}

	/**
	 * get diff Value in corresponding pos, 0 when not found
	 */
	private int indexOfDiffValue(double diff, String [] diffs) {

		int i, pos = 0;
		// Matches by text, so diff must format exactly like the table entries: 2.0 gives "2.0" and
		// matches index 1, while 2.5 gives "2.5" and matches nothing.
		String str = "" + diff;
		for (i = 0; i < diffs.length; i++) {
			if (str.equals(diffs[i])) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * OnClickListener's onclick callback function, which is the custom widget click events
	 */
	@Override
	public void onClick(View v) {
		// One intent is built per click; the detail-screen cases fill in the fragment class and
		// the device item, while the other cases leave it unused.
		Intent intent = new Intent(activity, StandardActivity.class);
		switch (v.getId()) {

			case R.id.ll_thermostat:
				// Only owners can open the general settings; for others a tap on the header does
				// nothing.
				if (deviceItem.is_owner == 1) {
					startFragment(GeneralSettingFragment.newInstance(deviceItem, false, deviceItem.hub_type));
				}
				break;

			case R.id.item_thermostat_proritylocation:
				// StandardActivity is given the fragment class under extra_fragment, and the item
				// goes under the same "device_item" key this fragment and VentManagementFragment
				// read their item from.
				intent.putExtra("extra_fragment", PriorityRoomFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;

			case R.id.item_thermostat_tempdiff:
				intent.putExtra("extra_fragment", TempDiffFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;

			case R.id.item_thermostat_schedulelearning:
				intent.putExtra("extra_fragment", ScheduleLearningFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;

			case R.id.item_thermostat_backlightAdjust:
				intent.putExtra("extra_fragment", LowBrightnessFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;

			case R.id.item_thermostat_tempunit:
				intent.putExtra("extra_fragment", TempUnitFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;

			case R.id.item_thermostat_safetemp:
				intent.putExtra("extra_fragment", SafeTempFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;

			case R.id.item_thermostat_location:
				intent.putExtra("extra_fragment", LocationFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;
			case R.id.item_thermostat_Accessories:
				intent.putExtra("extra_fragment", AccessoriesFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;
			case R.id.item_thermostat_ventcalibration:
				intent.putExtra("extra_fragment", VentManagementFragment.class);
				intent.putExtra("device_item", deviceItem);
				activity.startActivity(intent);
				break;

			case R.id.item_thermostat_sharingmana:
				// Pushed within the current screen rather than through StandardActivity; the row
				// is only visible to owners, as set in bindDevice.
				startFragment(SharingManageFragment.newInstance(deviceItem, false));
				break;

			case R.id.btn_remove_device:
				confirmDelete();
				break;
		}
	}

	/**
	 * Registers this fragment for event bus messages
	 */
	@Override
	protected boolean needsEventBus() {
		return true;
	}

	/**
	 * Used update UI
	 */
	@Override
	protected void onEventBusMessage(EventMessage e) {
		super.onEventBusMessage(e);
		Log.d("devtag", "---onEventComming---");
		switch (e.what) {
			case 8:
				// A message with what 8 carries a full DeviceItem in obj; it replaces the held
				// item, so later clicks pass on the updated copy, and the views are rebound. Other
				// codes are ignored here.
				deviceItem = (DeviceItem) e.obj;
				bindDevice(deviceItem);
				break;
		}
	}

	/**
	 * jump to MainActivity
	 */
	private void backToMain() {
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity instance and
			// drops the activities above it instead of creating a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		// Runs even when no activity is attached, so finishing the host is always requested.
		finishActivity();
	}

	/**
	 * Used Dialog jump to Delete thermostat
	 */
	private void confirmDelete() {
		
		// The title string is a format pattern filled with the device name; the listener acts only
		// on the positive button.
		DialogUtils.showMessageTwoButtons(activity, String.format(getString(R.string.title_dlg_home_delete_device), deviceItem.device_name), R.string.cancel, R.string.ok, new DeleteDeviceListener(deviceItem));
	}

	// Delete Device OnClickListener
	private class DeleteDeviceListener implements DialogInterface.OnClickListener {

		/**
		 * Captured when the dialog is shown; the ownership checks and the DeviceManager delete use
		 * this copy, while the type checks and removeFromHub read the fragment's current
		 * deviceItem.
		 */
		final DeviceItem device;

		public DeleteDeviceListener(DeviceItem device) {
			this.device = device;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {

				// The loading dialog is dismissed in whichever result callback ends the request.
				Dialog loadingDialog = DialogUtils.showLoadingDialog(activity);
				HttpCallbacks.ResultCallback resultCallback = new HttpCallbacks.ResultCallback() {
					@Override
					public void onResult(int errCode) {

						loadingDialog.dismiss();
						// The fragment may be gone by the time the request returns; after
						// dismissing the dialog, nothing else touches the UI in that case.
						if (!isStateActive()) {
							return;
						}

						if (ErrorCodes.isSuccessCode(errCode)) {
							// On success two events, 100 and 308, carry the removed physical id to
							// other listeners before this screen is left.
							PermissionEventBus.post(new EventMessage(100, device.physical_id));
							PermissionEventBus.post(new EventMessage(308, device.physical_id));
							backToMain();
						} else {
							ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errCode));
						}
					}
				};

				// Owned and shared devices take the same path: type 31 goes through removeFromHub,
				// any other type is deleted through DeviceManager with resultCallback.
				if (device.isOwned()) {
					if (deviceItem.type() == 31) {
						removeFromHub(loadingDialog);
					} else {
						DeviceManager.getInstance().deleteDevice(device.physical_id, resultCallback);
					}
				} else if (device.isShared()) {

					if (deviceItem.type() == 31) {
						removeFromHub(loadingDialog);
					} else {
						DeviceManager.getInstance().deleteDevice(device.physical_id, resultCallback);
					}
				}
			}
		}

		// remove the device from its hub
		private void removeFromHub(final Dialog loadingDialog) {
			// Builds a one-element JSON array of the form [{"physical_id": ...}] and sends it to
			// transferDevicesById with the hub's id and type.
			JSONArray array = new JSONArray();
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("physical_id", deviceItem.physical_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(jobj);
			DeviceApi.transferDevicesById(deviceItem.hub_id, deviceItem.hub_type, array.toString(), new HttpCallbacks.ResultCallback() {
				@Override
				public void onResult(int errCode) {
					loadingDialog.dismiss();
					// Success posts event 101 with the physical id, instead of the 100 and 308
					// pair used for a plain delete, then returns to MainActivity.
					if (ErrorCodes.isSuccessCode(errCode)) {
						PermissionEventBus.post(new EventMessage(101, deviceItem.physical_id));
						backToMain();
					} else {
						ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(errCode));
					}
				}
			});
		}
	}

}

/*
 * Lists the vent accessories attached to a thermostat and lets the user start a calibration.
 * onCreate reads the DeviceItem argument; initViews filters its passive_device list down to
 * device_type 21 into ventItems and hands that list to VentAdapter, which renders each vent's
 * name, bound id and model icon. The calibrate button sends an op_type 2 command through a
 * DeviceAccSetEngine keyed by the thermostat's physical id, and calibrationCallback reports the
 * outcome as a toast.
 */
package com.cydedex.thermostat.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VentManagementFragment extends SwipeBackFragment {

	private ListView ventList;
	private LoadingBtn calibrateButton;

	private DeviceItem deviceItem;
	private DeviceAccSetEngine accEngine;
	/**
	 * Filled once in initViews and shared by reference with the adapter; the calibrate handler
	 * checks its size, so an empty list means no command is sent.
	 */
	private List<AccessItem> ventItems = new ArrayList<AccessItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with no parent, so layout params declared on the XML root are not applied.
		return inflater.inflate(R.layout.fragment_vent_mana, null);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleText("Vent Management");
	}

	@Override
	protected void initViews() {

		ventList = (ListView) findView(R.id.lv_vent);
		calibrateButton = (LoadingBtn) findView(R.id.tv_cali_vent);

		calibrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calibration needs at least one device_type 21 accessory; otherwise only a toast
				// is shown.
				if (ventItems.size() == 0) {
					ResourceHelper.showCenteredToast("no vent");
				} else {
					// A new engine is created on each tap, bound to the thermostat's physical id
					// rather than to any single vent.
					accEngine = new DeviceAccSetEngine(deviceItem.physical_id);
					accEngine.setCallback(calibrationCallback);
					JSONObject jsonObject = new JSONObject();

					try {
						// The command payload is {"op_type":2}, sent as a string.
						jsonObject.put("op_type", 2);
						accEngine.setCommonDevice(jsonObject.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// collect the vent accessories of this thermostat
		for (int i = 0; i < deviceItem.passive_device.size(); i++) {

			AccessItem accessItem = deviceItem.passive_device.get(i);
			// Only accessories with device_type 21 are listed; the rest stay in passive_device
			// untouched.
			if (accessItem.device_type == 21) {
				ventItems.add(accessItem);
			}
		}

		ventList.setAdapter(new VentAdapter(ventItems));
	}

	// calibration callback
	private DeviceAccSetEngine.OperateCallback calibrationCallback = new DeviceAccSetEngine.OperateCallback() {
		@Override
		public void onOperateResult(int code, boolean ok, String comm_result) {
			// Only ok decides which toast appears; code and comm_result are just logged.
			Logger.debug("code = " + code + " -- ok = " + ok + " -- content = " + comm_result);
			if (ok) {
				ResourceHelper.showCenteredToast("Calibratie Succuess");
			} else {
				ResourceHelper.showCenteredToast("Calibratie Fail");
			}
		}
	};

	// adapter
	class VentAdapter extends BaseAdapter {

		private List<AccessItem> items;

		public VentAdapter(List<AccessItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// Standard view-holder reuse: a recycled row keeps its holder in the tag, so the
			// findViewById lookups run only when a row is first inflated.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.item_thermostat_vent, null);
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_vent_title);
				viewHolder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_vent);
				viewHolder.descView = (TextView) convertView.findViewById(R.id.tv_vent_desc);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Every field is set on each call, so a reused row never keeps a previous vent's name,
			// bound id or icon.
			viewHolder.titleView.setText(items.get(position).device_name);
			viewHolder.descView.setText(items.get(position).bind_did);
			ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(items.get(position).device_model)), viewHolder.iconView);

			return convertView;
		}

		public class ViewHolder {
			private TextView titleView;
			private SimpleDraweeView iconView;
			private TextView descView;
		}
	}
}

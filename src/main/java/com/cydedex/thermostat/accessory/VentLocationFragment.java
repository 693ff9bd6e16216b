/*
 * Asks where a new vent sits. Row 0 is the hub itself, and each further row is one of its passive
 * devices with device_type 10, collected in onCreate. Picking a row stores its name and index and
 * enables next. Next sends setVentConfig with the hub's physical_id, the chosen device's id (null
 * for row 0) and a body naming the first new accessory. On success it moves to
 * VentFinishedFragment, passing accessInfos on. List positions stay offset by one from sensorItems
 * throughout.
 */
package com.cydedex.thermostat.accessory;

import android.content.Context;
import android.os.Bundle;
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
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VentLocationFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private List<NewAccessInfo> accessInfos;
	/**
	 * Stays null until a matching passive device is found; the adapter treats null as zero sensor
	 * rows.
	 */
	private ArrayList<AccessItem> sensorItems = null;
	private int accessType;
	private DeviceItem deviceItem;
	private String selectedName;
	private int selectedIndex = -1;

	private ListView sensorList;
	private View nextButton;
	private LocationAdapter locationAdapter;

	public static VentLocationFragment newInstance(DeviceItem deviceItem, int accessType) {
		VentLocationFragment fragment = new VentLocationFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putInt("extra_access_type", accessType);
		fragment.setArguments(bundle);
		return fragment;
	}

	public VentLocationFragment setAccessInfos(List<NewAccessInfo> infos) {
		accessInfos = infos;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		accessType = getIntArg("extra_access_type", 1);
		// This clears entries from an earlier onCreate on the same instance, so rows are not
		// duplicated.
		if (sensorItems != null) sensorItems.clear();
		if (!TextUtil.isListEmpty(deviceItem.passive_device)) {
			for (int i = 0; i < deviceItem.passive_device.size(); i++) {
				AccessItem item = deviceItem.passive_device.get(i);
				// Only device_type 10 is kept. Example: passive types [10, 3, 10] give two rows,
				// at positions 1 and 2.
				if (item.device_type == 10) {
					if (sensorItems == null) sensorItems = new ArrayList<AccessItem>();
					sensorItems.add(item);
				}
			}
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_add_accessory_vent_location, null);
	}

	@Override
	protected void initViews() {
		sensorList = (ListView) findView(R.id.lv_sensor);
		nextButton = findView(R.id.tv_next);

		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);

		locationAdapter = new LocationAdapter(activity);
		sensorList.setAdapter(locationAdapter);
		sensorList.setOnItemClickListener(this);
		// The list is not kept across recreation; without it there is no accessory to place.
		if (accessInfos == null) finishActivity();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.txt_thermostat_add_accessory_vent_2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_next:
			// selectedName is set only by a row click, so this blocks next until a row is chosen,
			// or while the chosen row's name is empty.
			if (!TextUtils.isEmpty(selectedName)) {
				String passive_physical_id;
				// Row 0 maps to a null passive id; row k maps to sensorItems.get(k - 1).
				if (selectedIndex == 0) passive_physical_id = null;
				else {
					passive_physical_id = sensorItems.get(selectedIndex - 1).physical_id;
				}

				DeviceApi.setVentConfig(deviceItem.physical_id,
				                        passive_physical_id,
				                        buildVentConfigJson(),
				                        new HttpCallbacks.ResultCallback() {

					@Override
					public void onResult(int retcode) {
						if (ErrorCodes.isSuccessCode(retcode)) {
							// The finished screen gets the same deviceItem, accessType and
							// accessInfos.
							startFragment(VentFinishedFragment.newInstance(deviceItem, accessType)
							        .setAccessInfos(accessInfos));
						} else {
							ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(retcode));
						}
					}
				});
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= 0) {
			// Row 0 names the hub itself rather than a sensor.
			if (position == 0)
				selectedName = deviceItem.device_name;
			else {
				selectedName = sensorItems.get(position - 1).device_name;
			}
			nextButton.setEnabled(true);
			selectedIndex = position;
			locationAdapter.notifyDataSetChanged();
		}
	}

	private String buildVentConfigJson() {
		// Only the first new accessory is configured. Like submitName in SensorNameFragment, this
		// throws on a null or empty list.
		NewAccessInfo info = accessInfos.get(0);
		JSONObject object = new JSONObject();
		JSONArray listArray = new JSONArray();
		try {
			JSONObject listObeject = new JSONObject();
			listObeject.put("op_type", 1);
			listObeject.put("physical_id", info.physical_id);
			listArray.put(listObeject);
			// "list" holds the array as a string, so the body reads
			// {"list":"[{\"op_type\":1,\"physical_id\":\"...\"}]"} rather than nesting the array.
			object.put("list", listArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * 位置列表的适配器
	 */
	class LocationAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public LocationAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			// The extra 1 is the hub row, so with no sensors the list still shows one row.
			return (sensorItems != null ? sensorItems.size() : 0) + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns null; the click handler and getView read sensorItems directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocationViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_thermostat_sensor_house_name, parent, false);
				holder = new LocationViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(holder);
			} else {
				holder = (LocationViewHolder) convertView.getTag();
			}

			// Uses the same offset as onItemClick: position 0 is the hub, and position k is
			// sensorItems[k - 1].
			if (position == 0)
				holder.nameText.setText(deviceItem.device_name);
			else {
				holder.nameText.setText(sensorItems.get(position - 1).device_name);
			}
			// The icon is set for every row, so recycled views do not keep a stale mark.
			holder.checkIcon.setVisibility((selectedIndex == position ? View.VISIBLE : View.GONE));
			return convertView;
		}
	}

	public class LocationViewHolder {
		public TextView nameText;
		public ImageView checkIcon;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

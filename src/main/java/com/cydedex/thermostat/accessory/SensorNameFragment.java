/*
 * Names a newly added sensor accessory and binds it to the hub. The hub DeviceItem and access type
 * come from arguments read in onCreate, while the accessory list is handed over through
 * setAccessInfos. Clicking next runs submitName. It sends a one-entry JSON array pairing the first
 * accessory's physical_id with the typed name, under a loading dialog. On success it refreshes
 * owned devices, posts an event message and closes the activity. The room list, text watcher and
 * row marking form a picker that fills the name field.
 */
package com.cydedex.thermostat.accessory;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorNameFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private List<NewAccessInfo> accessInfos;
	private String nickName;
	private String[] roomNames;
	private int selectedIndex = -1;
	/**
	 * Taken from arguments, defaulting to 1 when absent.
	 */
	private int accessType;
	private DeviceItem deviceItem;

	private EditText nameEdit;
	private ListView roomList;
	private View nextButton;
	private SensorRoomAdapter roomAdapter;

	public static SensorNameFragment newInstance(DeviceItem deviceItem, int accessType) {
		SensorNameFragment fragment = new SensorNameFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putInt("extra_access_type", accessType);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Must be called before "next" is clicked. submitName reads entry 0 only, so a null or
	 * empty list throws there.
	 */
	public SensorNameFragment setAccessInfos(List<NewAccessInfo> infos) {
		accessInfos = infos;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		accessType = getIntArg("extra_access_type", 1);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_add_accessory_sensor_name, null);
	}

	@Override
	protected void initViews() {
		nameEdit = (EditText) findView(R.id.et_name);
		roomList = (ListView) findView(R.id.lv_name);
		nextButton = findView(R.id.tv_next);

		nameEdit.addTextChangedListener(nameWatcher);
		// Starts disabled; nameWatcher enables it once the field holds text.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);
		// The list is not kept across recreation; without it there is nothing to name.
		if (accessInfos == null) finishActivity();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.txt_thermostat_add_accessory_sensor_2);
		roomNames = getResources().getStringArray(R.array.thermostat_sensor_room_name);
		// With an empty array, roomAdapter stays null, and onItemClick is never registered to use
		// it.
		if (!TextUtil.isArrayEmpty(roomNames)) {
			roomAdapter = new SensorRoomAdapter(activity);
			roomList.setAdapter(roomAdapter);
			roomList.setOnItemClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_next:
			submitName();
			break;
		}
	}

	private void submitName() {
		nickName = nameEdit.getText().toString();
		if (!TextUtils.isEmpty(nickName)) {
			// Only the first accessory in the list is named and bound; any further entries are not
			// sent.
			NewAccessInfo info = accessInfos.get(0);

			JSONArray listArray = new JSONArray();
			try {
				JSONObject listObject = new JSONObject();
				listObject.put("physical_id", info.physical_id);
				listObject.put("nick_name", nickName);
				listArray.put(listObject);
			} catch (Exception e) {
				e.printStackTrace();
			}

			final Dialog dialog = DialogUtils.showLoadingDialog(activity);

			// Example body: [{"physical_id":"<accessory id>","nick_name":"Kitchen"}], sent
			// together with the hub's own physical_id and type.
			DeviceApi.bindDevicesToHubById(deviceItem.physical_id,
			                               deviceItem.type(),
			                               listArray.toString(),
			                               new HttpCallbacks.ResultCallback() {

				@Override
				public void onResult(int retcode) {
					// When the fragment is no longer active, the whole result is dropped,
					// including the dialog dismissal.
					if (isStateActive()) {
						if (dialog != null && dialog.isShowing()) dialog.dismiss();
						if (ErrorCodes.isSuccessCode(retcode)) {
							refreshDevicesAndFinish();
						} else {
							// On failure the screen stays open with the name intact, so next can
							// be pressed again.
							ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(retcode));
						}
					}
				}
			});
		}
	}

	private void refreshDevicesAndFinish() {
		DeviceManager manager = DeviceManager.getInstance();
		// Only the cached-devices callback acts: it posts event message 338 and finishes. The
		// onOwnedDevices body is empty, so that callback changes nothing here.
		manager.getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {

			@Override
			public void onOwnedDevicesCached(boolean cached, List<DeviceItem> items) {
				PermissionEventBus.post(new EventMessage(338));
				finishActivity();
			}

			@Override
			public void onOwnedDevices(int retCode, boolean cached, List<DeviceItem> items) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= 0) {
			// setText fires nameWatcher, which enables next, and the redraw moves the check icon
			// to this row.
			nameEdit.setText(roomNames[position]);
			selectedIndex = position;
			roomAdapter.notifyDataSetChanged();
		}
	}

	private TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// nothing to do...
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// nothing to do...
		}

		@Override
		public void afterTextChanged(Editable s) {
			// This reads the field rather than s, and toggles next on whether any text remains.
			nickName = nameEdit.getText().toString();
			if (!TextUtils.isEmpty(nickName)) {
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
		}

	};

	/**
	 * 房间名称的适配器
	 */
	class SensorRoomAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public SensorRoomAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return roomNames != null ? roomNames.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return (roomNames != null && position < roomNames.length) ? roomNames[position] : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick uses only position.
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SensorNameViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_thermostat_sensor_house_name, parent, false);
				holder = new SensorNameViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(holder);
			} else {
				holder = (SensorNameViewHolder) convertView.getTag();
			}

			holder.nameText.setText(roomNames[position]);
			// The icon visibility is set on every call, so recycled rows lose a stale mark.
			holder.checkIcon.setVisibility((selectedIndex == position ? View.VISIBLE : View.GONE));
			return convertView;
		}
	}

	/**
	 * 房间名称布局的VH
	 */
	public class SensorNameViewHolder {
		public TextView nameText;
		public ImageView checkIcon;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

/*
 * Second setup step: the user names the thermostat by typing or by picking a preset room name. The
 * DeviceItem and zip code arrive through the arguments built in newInstance. They are passed on,
 * with the chosen name, to the unit step. The text watcher enables next only while the field is
 * non-empty. A list click copies a room name into the field and marks its row, and the delete-key
 * listener clears that mark. selectedIndex is the state shared by the click handler, the key
 * listener and the adapter.
 */
package com.cydedex.thermostat.accessory;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.support.util.TextUtil;

public class InitNameFragment extends SwipeBackFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private DeviceItem deviceItem;
	private String nickName;
	private String zipCode;
	private String[] roomNames;
	/**
	 * Index into roomNames of the row whose check icon is shown; -1 means no row is marked.
	 */
	private int selectedIndex = -1;

	private EditText nameEdit;
	private ListView roomList;
	private View nextButton;
	private InitRoomAdapter roomAdapter;

	public static InitNameFragment newInstance(DeviceItem deviceItem, String zipCode) {
		InitNameFragment fragment = new InitNameFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putString("extra_zip_code", zipCode);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_init_name, null);
	}

	@Override
	protected void initViews() {
		nameEdit = (EditText) findView(R.id.et_name);
		roomList = (ListView) findView(R.id.lv_name);
		nextButton = findView(R.id.tv_next);

		nameEdit.addTextChangedListener(nameWatcher);
		nameEdit.setOnKeyListener(keyListener);
		// The field starts empty, so next starts disabled until nameWatcher sees text.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.txt_thermostat_init_2);

		deviceItem = (DeviceItem) getSerializableArg("device_item");
		zipCode = getStringArg("extra_zip_code");

		roomNames = getResources().getStringArray(R.array.thermostat_sensor_room_name);
		// With an empty array, roomAdapter stays null. selectedIndex can only leave -1 through
		// onItemClick, which is registered here too, so the key listener never reaches the null
		// adapter.
		if (!TextUtil.isArrayEmpty(roomNames)) {
			roomAdapter = new InitRoomAdapter(activity);
			roomList.setAdapter(roomAdapter);
			roomList.setOnItemClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_next:
			nickName = nameEdit.getText().toString();
			// This repeats the emptiness check even though the button is disabled for empty text.
			if (!TextUtils.isEmpty(nickName)) {
				startFragment(InitUnitFragment.newInstance(deviceItem, zipCode, nickName));
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= 0) {
			// setText fires nameWatcher, which enables next. Example: tapping row 2 puts
			// roomNames[2] in the field, sets selectedIndex to 2, and the redraw shows the icon on
			// row 2 only.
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
			// This reads the field rather than s; both hold the same text after a change.
			nickName = nameEdit.getText().toString();
			if (!TextUtils.isEmpty(nickName)) {
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
		}

	};

	private View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Any delete key clears the preset mark, since the edited text no longer equals the
			// picked name. onKey fires for both key down and key up, and the second pass finds -1
			// and does nothing.
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				// 删除按键事件
				if (selectedIndex != -1) {
					selectedIndex = -1;
					roomAdapter.notifyDataSetChanged();
				}
			}
			// Returning false lets the EditText still handle the key and delete the character.
			return false;
		}
	};

	/**
	 * 房间名称的适配器
	 */
	class InitRoomAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public InitRoomAdapter(Context context) {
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
			InitNameViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so only the text and icon are
			// refreshed below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_thermostat_sensor_house_name, parent, false);
				holder = new InitNameViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(holder);
			} else {
				holder = (InitNameViewHolder) convertView.getTag();
			}

			holder.nameText.setText(roomNames[position]);
			// The icon is set on every call, so a recycled row that was once marked is hidden
			// again.
			holder.checkIcon.setVisibility((selectedIndex == position ? View.VISIBLE : View.GONE));
			return convertView;
		}
	}

	/**
	 * 房间名称布局的VH
	 */
	public class InitNameViewHolder {
		public TextView nameText;
		public ImageView checkIcon;
	}

}

/*
 * Lets the user name each accessory found during pairing and sends all the names to the hub in one
 * request. The accessory list arrives through setAccessList before the fragment is shown. Each
 * row's EditText writes into its NameEntry through a per-entry NameWatcher that the adapter holds.
 * After a successful submit, sensors go on to SensorNameFragment and vents to
 * VentLocationFragment, each with the same list; any other type refreshes the owned-device cache,
 * posts an event and closes the activity. On failure, the button and the row spinners are reset
 * and the server's error message is shown.
 */
package com.cydedex.thermostat.accessory;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessoryNameFragment extends SwipeBackFragment implements View.OnClickListener {

	private LoadingBtn 		nextButton;
	/**
	 * The adapter holding the NameEntry rows; it also drives the loading spinner on every row.
	 */
	private NameAdapter 	accessFragment;
	private DeviceItem 		deviceItem;
	/**
	 * Set only through setAccessList, not through the arguments, so it is null after the fragment
	 * is recreated.
	 */
	private List<NewAccessInfo> accessList;
	private ScrollableListView listView;
	// 1: sensor, 2: vent, otherwise other accessories
	private int 			accessType;
	
	
	/**
	 * Only the device and the type go into the arguments; callers must also call setAccessList.
	 */
	public static AccessoryNameFragment newInstance(DeviceItem deviceItem, int nAccessType) {
		AccessoryNameFragment fragment = new AccessoryNameFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putInt("extra_access_type", nAccessType);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * @param accessList the accessList to set
	 */
	public AccessoryNameFragment setAccessList(List<NewAccessInfo> accessList) {
		// Returns this so the call can be chained onto newInstance.
		this.accessList = accessList;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) getSerializableArg("device_item");
		accessType = getIntArg("extra_access_type", 1);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.fragment_thermostat_add_accessory_name, null);
	}
	
	@Override
	protected void initViews() {
		listView = (ScrollableListView) findView(R.id.lv_device_list);
		nextButton = (LoadingBtn) findView(R.id.btn_next);
		nextButton.setOnClickListener(this);
		
		// The list is not kept across recreation; without it there is nothing to name.
		if (accessList == null) {
			finishActivity();
			return;
		}
		List<NameEntry> names = new ArrayList<AccessoryNameFragment.NameEntry>();
		// One NameEntry per found accessory. Each starts with a null name, so the field shows its
		// hint.
		for (NewAccessInfo accessItem : accessList) {
			names.add(new NameEntry(accessItem));
		}
		accessFragment = new NameAdapter(getActivity(), names);		
		listView.setAdapter(accessFragment);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		if(accessType == 1){
			setTitleRes(R.string.txt_thermostat_add_accessory_sensor_1);
		}else if(accessType == 2){
			setTitleRes(R.string.txt_thermostat_add_accessory_vent_1);
		} else {
			setTitleRes(R.string.title_adddev_add_accessory);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_next:
				// Every row needs a non-blank name before anything is sent; otherwise a toast is
				// shown and the button stays enabled.
				if(allNamesFilled()){
					submitNames();
				}else{
					ResourceHelper.showShortToastRes(R.string.txt_adddev_device_name_empty);
				}
				break;

			default:
			break;
		}
	}
	
	private void submitNames() {
		// Disabled while the request runs, so it cannot be submitted twice.
		nextButton.setEnabled(false);
		String namesJson = buildNamesJson();
		// buildNamesJson returns null when any name is blank, and no request is sent in that case.
		if(!TextUtils.isEmpty(namesJson)){
			accessFragment.showLoading();
			DeviceApi.setHubFlag(deviceItem.isNewPlatformDevice(),deviceItem.physical_id, 0, namesJson, new HttpCallbacks.ResultCallback() {
				
				@Override
				public void onResult(int nResult) {
					if (!isStateActive()) {
						return;
					}
					// The next step depends on type: 1 goes to sensor naming, 2 to vent location,
					// and anything else finishes here.
					if (ErrorCodes.isSuccessCode(nResult)) {
						if(accessType == 1){
							showOrHideFragment(
									SensorNameFragment.newInstance(deviceItem,accessType)
										.setAccessInfos(accessList),false);
						}else if(accessType == 2){
							showOrHideFragment(
									VentLocationFragment.newInstance(deviceItem, accessType)
										.setAccessInfos(accessList),false);
						} else {
							refreshDevicesAndFinish();
						}
					} else {
						nextButton.setEnabled(true);
						accessFragment.hideLoading();
						ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(nResult));
					}
				}
			});
		}
	}
	
	private void refreshDevicesAndFinish() {
		DeviceManager.getInstance().getOwnedDevices(new DeviceManager.OwnedDevicesCallback() {
			
			@Override
			public void onOwnedDevicesCached(boolean bSuccess, List<DeviceItem> cachedDevices) {
				// Posts event 338 and closes the activity once the cached list is delivered,
				// whether or not caching succeeded.
				PermissionEventBus.post(new EventMessage(338));
				finishActivity();
			}
			
			// Only the cached callback acts; this update callback does nothing.
			@Override
			public void onOwnedDevices(int nRet, boolean bUpdated, List<DeviceItem> vecDevice) {
				
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private boolean allNamesFilled(){
		// Any entry with a null or empty trimmed name fails the check; an empty list passes.
		for(NameEntry entry : accessFragment.getItems()){
			if(TextUtils.isEmpty(entry.deviceName)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds a JSON array with one object per entry, in list order, each holding physical_id,
	 * device_name and device_type. For example, two named entries give a two-element array.
	 */
	private String buildNamesJson(){
		JSONArray dataArray = new JSONArray();
		try{
			for(NameEntry entry : accessFragment.getItems()){
				if(!TextUtils.isEmpty(entry.deviceName)){
					JSONObject data = new JSONObject();
					data.put("physical_id", entry.accessInfo.physical_id);
					data.put("device_name",entry.deviceName);
					data.put("device_type",entry.accessInfo.device_type);
					dataArray.put(data);
				}else{
					// A blank name ends the whole build with null rather than sending a partial
					// list.
					return null;
				}
			}
		}catch(Exception e){
			// If a put fails, the error is only printed and whatever array was built so far is
			// still returned.
			e.printStackTrace();
		}
		return dataArray.toString();
	}
	
	/**
	 * deviceName stays null until the user types; after that it holds the trimmed text.
	 */
	public static class NameEntry {
		public String deviceName = null;
		public NewAccessInfo accessInfo;
		public NameEntry(NewAccessInfo accessInfo) {
			this.accessInfo = accessInfo;
		}
	}
	
	private class NameAdapter extends ResourceItemAdapter<NameEntry> {

		public boolean loading = false;
		/**
		 * One watcher per entry, kept for the adapter's lifetime so that a reused row view can be
		 * rebound to the same watcher. Keys compare by identity, since NameEntry overrides neither
		 * equals nor hashCode.
		 */
		final HashMap<AccessoryNameFragment.NameEntry, NameWatcher> watchers = new HashMap<AccessoryNameFragment.NameEntry, NameWatcher>();
		
		public NameAdapter(Context context,List<NameEntry> items) {
			super(context, items, R.layout.devadd_item_name_ipc);
		}

		
		public void showLoading() {
			// Redraws only when the flag actually changes.
			if(!loading){
				loading = true;
				notifyDataSetChanged();
			}
		}
		
		public void hideLoading() {
			if(loading){
				loading = false;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void bindView(ViewHelper helper, NameEntry item, NameEntry oldItem) {
			// The spinner state is applied on every bind, even for an unchanged item, so
			// showLoading and hideLoading reach every row.
			helper.setVisibility(R.id.pbar_loading, loading ? View.VISIBLE : View.GONE);
			// Same item as the last bind: the image, hint and text are left as they are.
			if (item == oldItem) {
				return;
			}
			SimpleDraweeView ivIcon = (SimpleDraweeView) helper.findView(R.id.iv_dev_icon);
			EditText editName = (EditText) helper.findView(R.id.edit_name);
			//如果接收到的数据中，图片为空，则设置默认图片
			if(TextUtils.isEmpty(item.accessInfo.pic_url)){
				ivIcon.setActualImageResource(AccessItem.getAccIcon(item.accessInfo.device_type));
			}else{
				//如果图片不为空，则正常设置图片
				ImageLoader.setViewImage(ImageUrlHelper.buildImageUrl(item.accessInfo.pic_url), ivIcon);
			}
			// The hint shows the accessory's physical_id through a formatted string.
			editName.setHint(AccessoryNameFragment.this.getString(R.string.txt_adddev_devid_prefix, item.accessInfo.physical_id));

			AccessoryNameFragment.NameWatcher _watcher = this.getWatcher(item);
			// The old watcher is removed before setText, so loading this row's saved name does not
			// write into the entry the view showed before.
			NameWatcher oldWatcher = (NameWatcher) editName.getTag();
			if (oldWatcher != null) {
				editName.removeTextChangedListener(oldWatcher);
			}
			editName.setTag(_watcher);
			// A null name leaves the field empty, since a TextView shows null text as empty.
			editName.setText(item.deviceName);
			// Attached only after the text is set, so only the user's later edits reach this
			// entry.
			editName.addTextChangedListener(_watcher);
		}
		
		private NameWatcher getWatcher(NameEntry entry) {
			NameWatcher watcher = null;
			if (entry != null) {
				// Returns null for a null entry; otherwise it creates the watcher on first use and
				// reuses it after that.
				if (this.watchers.containsKey(entry)) {
					watcher = this.watchers.get(entry);
				} else {
					watcher = new NameWatcher(entry);
					this.watchers.put(entry, watcher);
				}
			}
			return watcher;
		}
		
	}

	static class NameWatcher implements TextWatcher {

		private NameEntry entry;
		
		public NameWatcher(NameEntry entry) {
			this.entry = entry;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The name is stored trimmed, so input made only of spaces counts as empty in
			// allNamesFilled and buildNamesJson.
			this.entry.deviceName = s.toString().trim();
		}

	};
	
	
	
}

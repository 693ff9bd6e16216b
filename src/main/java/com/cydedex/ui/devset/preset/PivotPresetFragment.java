/*
 * Shows a device's presets in a list. The list is loaded through DeviceApi.queryPresets when the
 * fragment starts and again whenever event 210 arrives; event 211 removes one entry from the local
 * list. Tapping the footer add button or a row opens PresetEditFragment at once when
 * device.isExtendValid(5, true) holds; otherwise a DeviceBindManager existence check must succeed
 * before the editor opens. The presets field is shared between the fragment and PresetAdapter,
 * which reads it on each getCount and getView. Each row's switch sends setPresetOn and records the
 * new state on the item when the result is a success code.
 */
package com.cydedex.ui.devset.preset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PresetItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.List;

/**
 * Lists the presets of a device; presets can be switched on or off, added and edited.
 */
@SuppressLint("ValidFragment")
public class PivotPresetFragment extends SwipeBackFragment {
	private View emptyContainer;
	private ImageView emptyImage;
	private ListView presetList;
	private ImageView addButton;
	private PresetAdapter adapter;
	private DeviceItem device;
	private DeviceBindManager lanChecker;
	/**
	 * Both loadPresets and checkLanAndEdit assign this field, and their callbacks dismiss whatever
	 * dialog it holds at that moment.
	 */
	private Dialog loadingDialog;
	/** PresetItem list */
	private List<PresetItem> presets;

	/**
	 * The device is stored under the key "device_item", which onCreate reads back, so the two keys
	 * must match.
	 */
	public static PivotPresetFragment newInstance(DeviceItem device) {
		PivotPresetFragment fmg = new PivotPresetFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", device);
		fmg.setArguments(args);
		return fmg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device is read here so it is set before initData calls loadPresets and before any
		// click handler uses it.
		device = (DeviceItem) getSerializableArg("device_item");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_set_pivot_preset, null);
	}

	@Override
	protected void initViews() {
		presetList = (ListView) findView(R.id.preset_list);
		addButton = (ImageView) findView(R.id.iv_footer_add);
		emptyContainer = findView(R.id.container_preset_empty);
		emptyImage = (ImageView) findView(R.id.empty_image);
		addButton.setOnClickListener(clickListener);
		adapter = new PresetAdapter();
		presetList.setAdapter(adapter);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emptyImage.getLayoutParams();
		// The empty-state image gets a height of 29/40 of the screen width using integer math, so
		// a 1080 px wide screen gives 1080 * 29 / 40 = 783 px.
		params.height = DisplayUtils.getScreenWidth(getContext()) * 29 / 40;
		emptyImage.setLayoutParams(params);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.title_devset_preset);
		loadPresets();
	}

	private void loadPresets() {
		loadingDialog = DialogUtils.showLoadingDialog(activity);
		// The server result replaces the whole presets list instead of merging into it, so a
		// reload after event 210 shows the server's current set.
		DeviceApi.queryPresets(device, new HttpCallbacks.ModelListCallback<PresetItem>() {
			@Override
			public void onResult(final int result, final List<PresetItem> models) {
				// The callback may arrive after the fragment has left its active state;
				// onDestroyView nulls presetList and adapter, so views are touched only while
				// active.
				if (isStateActive()) {
					if (loadingDialog != null)
						loadingDialog.dismiss();
					if (ErrorCodes.isSuccessCode(result)) {
						// A null or empty result hides the list but leaves the previous presets
						// reference as it was.
						if (models != null && models.size() > 0) {
							presetList.setVisibility(View.VISIBLE);
							emptyContainer.setVisibility(View.GONE);
							presets = models;
							adapter.notifyDataSetChanged();
						} else {
							presetList.setVisibility(View.GONE);
							emptyContainer.setVisibility(View.VISIBLE);
						}
					} else {
						// On a failure code the list and empty views keep their current
						// visibility, and only a toast is shown.
						ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
					}
				}
			}
		});
	}

	@Override
	protected boolean needsEventBus() {
		return true;
	}

	@Override
	protected void onEventBusMessage(EventMessage msg) {
		super.onEventBusMessage(msg);
		// 210: a preset was added, 211: a preset was deleted
		if (msg.what == 210) {
			loadPresets();
		} else if (msg.what == 211) {
			// List.remove(Object) drops the first element equal to msg.obj, so nothing is removed
			// when no element matches.
			if (presets != null)
				presets.remove(msg.obj);
			// Visibility is recomputed from the remaining count, so deleting the last preset
			// switches to the empty view.
			if (presets != null && presets.size() > 0) {
				presetList.setVisibility(View.VISIBLE);
				emptyContainer.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			} else {
				presetList.setVisibility(View.GONE);
				emptyContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroyView() {
		presetList = null;
		adapter = null;
		super.onDestroyView();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_footer_add:
				// When the device's extend check passes, the LAN check is skipped and the editor
				// opens directly.
				if (device.isExtendValid(5, true)) {
					startFragment(PresetEditFragment.newInstance(device, true, null));
				} else {
					// The add path passes a null item, so the editor receives isAdd true with no
					// preset.
					checkLanAndEdit(true, null);
				}
				break;
			case R.id.item_container:
				// bindView puts the row's PresetItem in this tag, so the editor receives the
				// preset shown in that row.
				PresetItem item = (PresetItem) v.getTag();
				if (device.isExtendValid(5, true)) {
					startFragment(PresetEditFragment.newInstance(device, false, item));
				} else {
					checkLanAndEdit(false, item);
				}
				break;
			}
		}
	};
	
	
	/**
	 * Checks whether the device is on the LAN before opening the preset editor.
	 */
	private void checkLanAndEdit(final boolean isAdd, final PresetItem item) {
		loadingDialog = DialogUtils.showLoadingDialog(activity);
		lanChecker = new DeviceBindManager();
		// The lookup uses the device's physical_id, and the editor opens only when the result code
		// is a success and exists is true.
		lanChecker.checkDeviceExists(device.physical_id, new DeviceBindManager.ExistenceListener() {
			@Override
			public void onExistenceResult(int resultcode, boolean exists){
				if (isStateActive()) {
					if (loadingDialog != null)
						loadingDialog.dismiss();
					if (ErrorCodes.isSuccessCode(resultcode) && exists) {
						startFragment(PresetEditFragment.newInstance(device, isAdd, item));
					} else {
						DialogUtils.showResAlertWithListener(activity, R.string.dlg_devset_povit_preset_not_inlan,
							R.string.ok, null);
					}
				}
			}
		});
	}

	private class PresetAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// TextUtil.isListEmpty covers the case before any load, when presets is still unset,
			// so the adapter reports zero rows.
			return TextUtil.isListEmpty(presets) ? 0 : presets.size();
		}

		@Override
		public Object getItem(int position) {
			return getPreset(position);
		}

		public PresetItem getPreset(int position) {
			return TextUtil.isListEmpty(presets) ? null : presets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, so they shift when a preset is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are inflated and looked up once per new row and then reused through the
			// ViewHolder stored in the row's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_pivot_preset_item, null);
				holder = new ViewHolder();
				holder.container = convertView.findViewById(R.id.item_container);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_item_title);
				holder.deviceNameView = (TextView) convertView.findViewById(R.id.tv_device_name);
				holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
				holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.iv_view_image);
				holder.switchView = (LoadingSwitch) convertView.findViewById(R.id.ls_preset_switch);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			bindView(holder, getPreset(position));
			return convertView;
		}

		public void bindView(ViewHolder holder, PresetItem item) {
			holder.titleView.setText(item.preset_name);
			holder.deviceNameView.setText(item.device_name);
			holder.switchView.setTag(item);
			// A preset that is on maps to switch state 1 and one that is off maps to 0.
			holder.switchView.setState(item.isPreseton() ? 1 : 0);
			holder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
				@Override
				public void onCheckedChanged(View v, final int isOn) {
					// The item is taken from the switch's tag, which holds the preset bound most
					// recently, so a recycled row acts on its current preset.
					final PresetItem item = (PresetItem) v.getTag();
					final LoadingSwitch loadingSwitch = (LoadingSwitch) v;
					loadingSwitch.setLoading(true);
					DeviceApi.setPresetOn(device, item.preset_name, isOn, new HttpCallbacks.ResultCallback() {
						@Override
						public void onResult(int result) {
							// The spinner is cleared before the active check, so it stops even if
							// the fragment is no longer active.
							loadingSwitch.setLoading(false);
							if (isStateActive()) {
								if (ErrorCodes.isSuccessCode(result)) {
									// Only a success stores isOn on the item, so later rebinds
									// show the new state; a failure leaves preset_on as it was.
									item.preset_on = isOn;
								} else {
									ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
								}
							}
						}
					});
				}
			});
			holder.container.setTag(item);
			holder.container.setOnClickListener(clickListener);
			// A local placeholder is set first, and ImageLoader then replaces it with the icon URL
			// built from the device type.
			holder.iconView.setActualImageResource(R.drawable.dev_icon_access);
			ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.getIconUrl(item.device_type)), holder.iconView);
			holder.imageView.setActualImageResource(R.drawable.default_bg);
			ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.pic_url), holder.imageView);

		}
	}

	/**
	 * Holds the row's subviews so getView does not repeat findViewById when it reuses a row.
	 */
	private class ViewHolder {
		/** Container */
		public View container = null;
		/** Preset title text */
		public TextView titleView = null;
		/** Owned device name */
		public TextView deviceNameView = null;
		/** Owned device icon */
		public SimpleDraweeView iconView = null;
		/** Preview image */
		public SimpleDraweeView imageView = null;
		/** Toggle set on or off */
		public LoadingSwitch switchView = null;
	}
}

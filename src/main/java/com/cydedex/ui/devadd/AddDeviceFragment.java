/*
 * Entry screen of the add-device flow. It shows a menu of add methods, swaps it for sub-panels,
 * and sends each choice to that method's first screen with a StatusInfo. At start it runs a LAN
 * scan that opens the device list when devices are found, and it loads the owned devices that the
 * accessory path routes on. Scan callbacks ignore results once the fragment is no longer active,
 * and the scan helper is reset when the view or fragment is destroyed.
 */
package com.cydedex.ui.devadd;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.DeviceManager;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.DeviceBindManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.ui.devadd.addmode.IpcCountFragment;
import com.cydedex.ui.devadd.repeater.RepeaterCountFragment;
import com.cydedex.ui.devadd.repeater.RepeaterListFragment;
import com.cydedex.ui.devadd.zink.DeviceCountFragment;
import com.cydedex.ui.devadd.zink.WifiConnectFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Add Device Fragment
 */
public class AddDeviceFragment extends AddDevBaseFragment implements View.OnClickListener {
	/**
	 * Scan helper for the wireless and beam scans. Each scan replaces it, and the destroy methods
	 * reset it.
	 */
	protected DeviceBindManager addDevTask = null;

	/**
	 * Opens the chooser again with the StatusInfo of the flow so far, under "status_info".
	 */
	public static AddDeviceFragment newInstance(StatusInfo statusInfo) {
		AddDeviceFragment fragment = new AddDeviceFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", statusInfo);
		fragment.setArguments(args);
		return fragment;
	}
	private View titleContainer;
	private ImageView closeButton;
	private View smartLinkItem;
	private View smartHomeBeamItem;
	private TextView addBeamView;
	private View footerContainer;
	private TextView needBeamTip;
	private TextView titleView;
	private View itemsContainer;
	private View zinkItem;
	private View automaticItem;
	private View automaticNewItem;
	private View qrCodeItem;
	private View smartLinkWirelessItem;
	private View smartLinkKitsItem;
	private View smartLinkAccessoriesItem;
	private View ezlinkItem;
	private View smartHomeContainer;
	private View smartLinkContainer;
	private Animation slideInTopAnim;
	private Animation slideOutTopAnim;
	private Animation slideInBottomAnim;
	private Animation animSlideOutBottom;
	private Animation fadeInAnim;
	private Animation vibrationAnim;
	private Dialog loadingDialog = null;
	/**
	 * Owned devices of types 15, 16 or 30, filled by loadOwnedDevices and used by the accessory
	 * path. It stays null until the load callback runs.
	 */
	private List<DeviceItem> ownedDevices = null;
	private DeviceManager deviceManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_add_device, null);
	}

	@Override
	protected void initViews() {
		titleView = (TextView) findView(R.id.tv_title);
		titleContainer = findView(R.id.title_container);

		closeButton = (ImageView)findView(R.id.btn_close);
		Dialog dialog = DialogUtils.showLoadingDialog(activity);
		itemsContainer = findView(R.id.container_items);
		zinkItem = findView(R.id.item_zink);
		automaticItem = findView(R.id.item_automatic);
		automaticNewItem = findView(R.id.item_automatic_new);
		qrCodeItem = findView(R.id.item_qr_code);
		smartLinkItem = findView(R.id.item_smart_link);

		smartLinkContainer = findView(R.id.container_smart_link);
		smartLinkWirelessItem = findView(R.id.item_smart_link_wireless_device);
		smartLinkKitsItem = findView(R.id.item_smart_link_smart_kits);
		smartLinkAccessoriesItem = findView(R.id.item_smart_link_accessories);
		ezlinkItem = findView(R.id.item_ezlink);

		footerContainer = findView(R.id.container_adddev_footer);
		needBeamTip = (TextView) findView(R.id.tv_need_beam_to_connect);
		addBeamView = (TextView) findView(R.id.tv_add_beam);

		smartHomeContainer = findView(R.id.container_smart_home);
		smartHomeBeamItem = findView(R.id.item_smart_home_beam);
		// The alternate brand hides the automatic, smart link and QR-code entries and goes
		// straight to the Zink count screen.
		if (BrandConfig.isAlternateBrand()) {
			automaticItem.setVisibility(View.GONE);
			automaticNewItem.setVisibility(View.GONE);
			smartLinkItem.setVisibility(View.GONE);
			qrCodeItem.setVisibility(View.GONE);
			openZinkAdd();
		}
		// The add-beam link shows only for the default brand.
		if (!BrandConfig.isDefaultBrand()) {
			addBeamView.setVisibility(View.GONE);
		}
		// Starts a LAN search as soon as the views exist. If it finds devices, the device list
		// screen is started on top.
		startBeamScan();
		dialog.dismiss();

		closeButton.setOnClickListener(this);
		zinkItem.setOnClickListener(this);
		automaticItem.setOnClickListener(this);
		automaticNewItem.setOnClickListener(this);
		qrCodeItem.setOnClickListener(this);
		smartLinkItem.setOnClickListener(this);

		smartLinkWirelessItem.setOnClickListener(this);
		smartLinkKitsItem.setOnClickListener(this);
		smartLinkAccessoriesItem.setOnClickListener(this);
		ezlinkItem.setOnClickListener(this);
		addBeamView.setOnClickListener(this);
		smartHomeBeamItem.setOnClickListener(this);


		// These must load before showItemsPanel below, which starts three of them.
		slideInTopAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
		slideOutTopAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);

		slideInBottomAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom);
		animSlideOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom);
		vibrationAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_vibration);
		fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);


		showItemsPanel();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

		if (BaseActivity.IS_USE_WHITE_THEME) {
			ImmersionBar.with(this).statusBarDarkFont(false, 0.2f).init();
		}

		setActionBarVisible(View.GONE);
		titleView.setText(R.string.title_more_adddev);
		// Owned devices load after the views are set up. The callback dismisses this method's
		// loading dialog.
		loadOwnedDevices();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_close: {
				// Close acts as back: on the main menu it asks to quit, and on a sub-panel it
				// returns to the main menu.
				if (itemsContainer.getVisibility() == View.VISIBLE) {
					onAddDeviceBackPressed();
				} else {
					showItemsPanel();
				}
				break;
			}
			case R.id.item_zink: {
				openZinkAdd();
				break;
			}
			case R.id.item_automatic: {
				showSmartHomePanel();
				break;
			}
			case R.id.item_automatic_new: {
				openAccessoryAdd();
				break;
			}
			case R.id.item_qr_code: {
				openQrCodeAdd();
				break;
			}
			case R.id.item_smart_link: {
				showSmartLinkPanel();
				break;
			}
			case R.id.item_smart_home_beam: { //Beam Add
				openBeamAdd();
				break;
			}
			case R.id.tv_add_beam: {
				// A beam rescan needs Wi-Fi switched on. The wireless and smart kit entries below
				// need it connected, or else the Wi-Fi dialog is shown.
				if (TextUtil.isWifiEnabled(getContext())) {
					startBeamScan();
				} else {
					ResourceHelper.showCenteredToastRes(R.string.wifi_not_connect);
				}
				break;
			}
			case R.id.item_smart_link_wireless_device: {
				if (!TextUtil.isWifiConnected(activity)) {
					showWifiDialog(true);
					break;
				}
				startWirelessScan();
				break;
			}
			case R.id.item_smart_link_smart_kits: {
				if (!TextUtil.isWifiConnected(activity)) {
					showWifiDialog(true);
					break;
				}
				openSmartKitAdd();
				break;
			}
			case R.id.item_smart_link_accessories: {
				startHubScan();
				break;
			}
			case R.id.item_ezlink: {
				openEzlinkAdd();
				break;
			}
		}
	}

	private void loadOwnedDevices() {
		loadingDialog = DialogUtils.showLoadingDialog(activity);
		deviceManager = DeviceManager.getInstance();
		if (deviceManager != null) {
			deviceManager.getAllDevices(new DeviceManager.DevicesResultCallback() {
				@Override
				public void onResult(List<DeviceItem> items) {
					dismissLoading();
					ownedDevices = new ArrayList<>();
					if (!TextUtil.isListEmpty(items)) {
						for (DeviceItem item : items) {
							// Keeps only owned devices of these three types. An empty result still
							// leaves an empty list rather than null.
							if (item.isOwned() && (item.type() == 15 || item.type() == 16 || item.type() == 30)) {
								ownedDevices.add(item);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Hides both sub-panels and shows the menu again, animating the title, menu and footer.
	 */
	private void showItemsPanel() {
		smartLinkContainer.setVisibility(View.GONE);
		smartHomeContainer.setVisibility(View.GONE);
		titleContainer.startAnimation(slideInTopAnim);
		itemsContainer.startAnimation(slideInBottomAnim);
		footerContainer.startAnimation(fadeInAnim);
		titleContainer.setVisibility(View.VISIBLE);
		itemsContainer.setVisibility(View.VISIBLE);
		titleView.setText(R.string.title_more_adddev);
	}

	/**
	 * Reuses and changes this fragment's StatusInfo when there is one, otherwise creates a
	 * wireless one. It then marks it as a Zink add before the count screen.
	 */
	private void openZinkAdd() {

		StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);

		if (statusInfo != null) {
			status_info = statusInfo;
		}

		status_info.isZink = true;

		showOrHideFragment(DeviceCountFragment.newInstance(status_info), true);
	}

	/**
	 * Routes by owned devices. None makes the need-beam tip shake. Exactly one of type 30 goes to
	 * the repeater count with its passive device count as oldDeviceChannel. Exactly one of another
	 * type goes to IpcCountFragment, and two or more go to the hub list. For example, one type-30
	 * device with 3 passive devices gives oldDeviceChannel 3.
	 */
	private void openAccessoryAdd() {
		if (!TextUtil.isListEmpty(ownedDevices)) {
			if (ownedDevices.size() == 1) {
				DeviceItem deviceItem = ownedDevices.get(0);
				if (deviceItem.type() == 30) {
					int oldDeviceChannel = deviceItem.passive_device != null ? deviceItem.passive_device.size() : 0;
					openRepeaterAdd(oldDeviceChannel);
				} else {
					openDeviceList();
				}
			} else {
				openHubAdd();
			}
		} else {
			needBeamTip.startAnimation(vibrationAnim);
		}
	}

	private void openQrCodeAdd() {
		showOrHideFragment(new com.cydedex.ui.devadd.qrcode.PowerUpFragment(), true);
	}

	private void openRepeaterAdd(int oldDeviceChannel) {
		StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);

		if (statusInfo != null) {
			status_info = statusInfo;
		}

		// The same owned-device list is stored as repeaterList by the repeater, hub and
		// device-list paths.
		status_info.repeaterList = ownedDevices;
		status_info.oldDeviceChannel = oldDeviceChannel;
		showOrHideFragment(RepeaterCountFragment.newInstance(status_info), true);
	}

	private void openHubAdd() {
		StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);

		if (statusInfo != null) {
			status_info = statusInfo;
		}

		status_info.repeaterList = ownedDevices;
		showOrHideFragment(RepeaterListFragment.newInstance(status_info), true);
	}

	private void openDeviceList() {
		StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
		if (statusInfo != null) {
			status_info = statusInfo;
		}
		status_info.repeaterList = ownedDevices;
		showOrHideFragment(IpcCountFragment.newInstance(status_info), true);
	}

	private void showSmartLinkPanel () {
		titleView.setText(R.string.title_more_adddev);
		itemsContainer.setVisibility(View.GONE);
		smartLinkContainer.startAnimation(slideInBottomAnim);
		smartLinkContainer.setVisibility(View.VISIBLE);
	}

	private void showSmartHomePanel () {
		titleView.setText(R.string.title_more_adddev);
		itemsContainer.setVisibility(View.GONE);
		smartLinkContainer.setVisibility(View.GONE);
		smartHomeContainer.startAnimation(slideInBottomAnim);
		smartHomeContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Beam add is flagged as both a Zink add and a beam add before the Wi-Fi connect screen.
	 */
	private void openBeamAdd() {
		StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);

		if (statusInfo != null) {
			status_info = statusInfo;
		}

		status_info.isZink = true;
		status_info.isAddBeam = true;
		showOrHideFragment(WifiConnectFragment.newInstance(status_info), true);
	}

	/**
	 * Wireless add uses a fresh StatusInfo rather than this fragment's. An empty scan leads to the
	 * power-up screen, and any result leads to the device list.
	 */
	private void startWirelessScan() {
		addDevTask = new DeviceBindManager();
		final Dialog dialog = DialogUtils.showLoadingDialog(activity);
		addDevTask.queryDevicesBasic(new DeviceBindManager.DeviceListListener() {
			@Override
			public void onDevicesResult(List<AddDevInfo> items) {
				if (isStateActive()) {
					dialog.dismiss();
					StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
					status_info.is_new_platform_dev = true;
					if (TextUtil.isListEmpty(items)) {
						showOrHideFragment(PowerUpFragment.newInstance(status_info), true);
					} else {
						showOrHideFragment(AddIpcListFragment.newInstance(status_info, (ArrayList<AddDevInfo>)items), true);
					}
				}
			}
		});
	}

	/**
	 * Unlike the wireless scan, an empty result does nothing here and the menu stays. A found list
	 * is started as a new fragment with LAN search on.
	 */
	private void startBeamScan() {
		addDevTask = new DeviceBindManager();
		final Dialog dialog = DialogUtils.showLoadingDialog(activity);
		addDevTask.queryDevicesBasic(new DeviceBindManager.DeviceListListener() {
			@Override
			public void onDevicesResult(List<AddDevInfo> items) {
				if (isStateActive()) {
					dialog.dismiss();
					StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_WIRELESS);
					status_info.is_new_platform_dev = true;
					if (!TextUtil.isListEmpty(items)) {
						startFragment(AddIpcListFragment.newInstanceWithLanSearch(status_info, (ArrayList<AddDevInfo>)items, true));
					}
				}
			}
		});
	}

	private void openSmartKitAdd() {
		// Smart kit goes straight to the power-up screen with a fresh StatusInfo of its own type.
		StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_SMART_KIT);
		showOrHideFragment(PowerUpFragment.newInstance(status_info), true);
	}

	/**
	 * Builds hub entries from all devices on a worker thread, dropping devices that do not
	 * convert. It then returns to the UI thread to pick the next screen. No devices, or none that
	 * convert, both end on the failure screen with ERR_DEV_EMPTY.
	 */
	private void startHubScan() {

		final Dialog dialog = DialogUtils.showLoadingDialog(activity);
		deviceManager = DeviceManager.getInstance();
		deviceManager.getAllDevices(new DeviceManager.DevicesResultCallback() {
			@Override
			public void onResult(final List<DeviceItem> items) {
				if (isStateActive()) {
					dialog.dismiss();
					final StatusInfo status_info = new StatusInfo(StatusInfo.ADD_TYPE_ACCESSORY);
					if (TextUtil.isListEmpty(items)) {
						status_info.errorCode = StatusInfo.ERR_DEV_EMPTY;
						showOrHideFragment(AddDevFailedFragment.newInstance(status_info), true);
					} else {
						final ArrayList<AddDevInfo> hubInfos = new ArrayList<>();
						// hubInfos is filled only on this thread and read only in the posted UI
						// runnable after the loop ends.
						new Thread( new Runnable() {
							public void run() {
								for (DeviceItem item : items) {
									AddDevInfo devInfo = AddDevInfo.createHubDevInfoFromDeviceItem(item);
									if (devInfo != null) {
										hubInfos.add(devInfo);
									}
								}
								runOnUiThread(new Runnable() {
									public void run() {
										if (hubInfos.size() > 0) {
											showOrHideFragment(SelectDeviceFragment.newInstance(status_info, hubInfos), true);
										} else {
											status_info.errorCode = StatusInfo.ERR_DEV_EMPTY;
											showOrHideFragment(AddDevFailedFragment.newInstance(status_info), true);
										}
									}
								});

							}
						}).start();
					}
				}
			}
		});
	}

	public void openEzlinkAdd() {
		showOrHideFragment(new com.cydedex.ui.devadd.setup.PowerUpFragment(), true);
	}

	@Override
	public void onDestroyView() {
		// The null check lets whichever of onDestroyView or onDestroy runs first reset the scan
		// helper; the other then skips it.
		if (addDevTask != null) {
			addDevTask.reset();
			addDevTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (addDevTask != null) {
			addDevTask.reset();
			addDevTask = null;
		}
		super.onDestroy();
	}

	private void dismissLoading() {
		// Nulling the field makes a second call do nothing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}

/*
 * Screen that manages who a device is shared with: a master share switch plus a grid of sharing
 * entries, each with its own switch. In normal mode initData loads entries through DeviceManager,
 * and setSharingList keeps only accepter entries. The grid then ends with an extra add cell that
 * opens ShareDeviceActivity, and tapping an entry opens AuthorMgrActivity. In edit mode, where the
 * host must be ShareMgrEditActivity, the list is set from outside through setSharingList, switches
 * are locked, and delete icons move entries into deletedList. Results from the edit and permission
 * screens return through onActivityResult and update sharingList.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.DeviceManager;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("ValidFragment")
public class SharingManageFragment extends SwipeBackFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Request code for the edit screen, whose result replaces sharingList.
	 */
	private final static int EDIT_SHARE_ACTION = 0x01;

	/**
	 * Request code for the permission screen, whose result updates one entry's permission.
	 */
	private final static int AUTHOR_CHANGE_ACTION = 0x02;

	/**
	 * Read from the is_edit argument in onCreate. It decides the grid's cell count and view types,
	 * the toolbar, the menu, and which listeners get bound.
	 */
	protected boolean isEditMode;
	protected TextTextItemView switchContainer;
	protected LoadingSwitch shareSwitch;
	protected TextView titleView;
	protected View shareContainer;
	protected GridView itemGrid;

	private DeviceItem deviceItem;

	/**
	 * Null until set. In normal mode it holds only accepter entries, and it stays null when none
	 * qualify.
	 */
	protected List<SharingInfo> sharingList = null;
	/**
	 * Entries removed in edit mode, created on the first delete and read back through
	 * getSharingList(true).
	 */
	protected List<SharingInfo> deletedList = null;
	private DeviceManager sharingManager;
	private ContactCache contactManager;

	/**
	 * Static, so shared across instances. newInstance resets it to 0, and when it is 1 onCreate
	 * reads the device_item argument as a set.
	 */
	private static int batchMode = 0;
	private Set<DeviceItem> deviceSet;
	
	protected  SharingListAdapter sharingAdapter;

	private static class SharingItemViewHolder {
		public View itemContainer = null;
		public View deleteIcon = null;
		public TextView userNameView = null;
		public SimpleDraweeView avatarView = null;
		public LoadingSwitch itemSwitch = null;
	}

	/**
	 * Grid adapter over sharingList. Outside edit mode it adds one trailing cell past the list,
	 * for which getSharingInfo returns null and which uses the add layout.
	 */
	class SharingListAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getSharingInfo(position);
		}

		@Override
		public int getCount() {
			// For example, 3 entries in normal mode give 4 cells, the last being the add cell; a
			// null list in normal mode gives only the add cell.
			int extraCount = isEditMode ? 0 : 1;
			return sharingList != null ? sharingList.size() + extraCount : extraCount;
		}

		public SharingInfo getSharingInfo(int position) {
			return sharingList != null && position < sharingList.size() ? sharingList
					.get(position) : null;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 1 is the add cell and type 0 a sharing entry, so the grid never reuses an add
			// view for an entry. Edit mode has no add cell, so one type is enough there.
			return getSharingInfo(position) == null ? 1 : 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return isEditMode ? 1: 2;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			SharingInfo shareInfo = getSharingInfo(position);
			SharingItemViewHolder holder;
			// The layout and holder depend on whether the row has an entry. The add cell gets a
			// null tag and is never bound.
			if (convertView == null) {
				convertView = View.inflate(activity,
						shareInfo != null ? R.layout.item_shared_item
								: R.layout.item_set_item_add, null);
				if (shareInfo != null) {
					holder = new SharingItemViewHolder();
					holder.itemContainer = convertView.findViewById(R.id.item_container);
					holder.userNameView = (TextView) convertView
							.findViewById(R.id.tv_user_name);
					holder.avatarView = (SimpleDraweeView) convertView
							.findViewById(R.id.civ_user_photo);
					holder.itemSwitch = (LoadingSwitch) convertView
							.findViewById(R.id.item_switch);
					holder.deleteIcon = convertView
							.findViewById(R.id.iv_delete);
					// Delete icon visibility is set once, at inflation, from the mode at that
					// moment.
					holder.deleteIcon
							.setVisibility(isEditMode ? View.VISIBLE
									: View.GONE);

				} else {
					holder = null;
				}
				convertView.setTag(holder);
			} else {
				holder = (SharingItemViewHolder) convertView.getTag();
			}
			if (holder != null && shareInfo != null) {
				bindSharingItem(holder, shareInfo);
			}
			return convertView;
		}

		/**
		 * 
		 * [绑定数据到view]
		 * 
		 * @param holder
		 * @param shareInfo
		 */
		private void bindSharingItem(final SharingItemViewHolder holder,
				final SharingInfo shareInfo) {

			// In edit mode the delete icon carries the entry as its tag for itemActionListener,
			// and the switch and row are disabled. Otherwise the switch carries the entry and gets
			// both the click listener and the checked listener.
			if (isEditMode) {
				holder.deleteIcon.setTag(shareInfo);
				holder.deleteIcon.setOnClickListener(itemActionListener);
				holder.itemSwitch.setEnabled(false);
				holder.itemContainer.setEnabled(false);
			} else {
				holder.itemSwitch.setTag(shareInfo);
				holder.itemSwitch.setOnClickListener(itemActionListener);
				holder.itemSwitch.setOnCheckedChangedListener(switchChangeListener);
				holder.itemSwitch.setFocusable(false);
			}

			holder.avatarView
					.setActualImageResource(R.drawable.default_user_photo);
			// Name fallback order is friend_name, then to_email, then to_phone; the contact lookup
			// below may replace it.
			if (!TextUtils.isEmpty(shareInfo.friend_name)) {
				holder.userNameView.setText(shareInfo.friend_name);
			} else if (!TextUtils.isEmpty(shareInfo.to_email)) {
				holder.userNameView.setText(shareInfo.to_email);
			} else {
				holder.userNameView.setText(shareInfo.to_phone);
			}
			// The tag marks which entry the holder shows now. The async callback compares against
			// it, so a late result for an earlier entry does not overwrite a reused row.
			holder.userNameView.setTag(shareInfo);

			if (getContactManager() != null) {
				getContactManager().getContactById(shareInfo.user_id,
						new ContactCache.ContactItemCallback() {
							@Override
							public void onContact(
									 ContactInfo contact) {
								if (holder.userNameView.getTag() == shareInfo
										&& contact != null) {
									ImageLoader.setViewImage(
											ImageUrlHelper.getImageUrl(contact.photoid),
											holder.avatarView);
									holder.userNameView
											.setText(contact.showName());
								}
							}
						});

			}

			holder.itemSwitch.setSwitchState(shareInfo.isShareon() ? 1
					: 0);
		}
	}

	/**
	 * Stores the device and mode as arguments for onCreate, and resets the static batchMode so the
	 * argument is read as a single DeviceItem.
	 */
	public static SharingManageFragment newInstance(DeviceItem deviceItem,
			boolean isEditMode) {

		SharingManageFragment fragment = new SharingManageFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putBoolean("is_edit", isEditMode);
		fragment.setArguments(bundle);
		batchMode = 0;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (batchMode == 1) {
			// In batch mode the argument is a set of devices, and its first element from toArray
			// becomes deviceItem.
			deviceSet = (Set<DeviceItem>) getSerializableArg("device_item");
			deviceItem = (DeviceItem) deviceSet.toArray()[0];
		} else {
			deviceItem = (DeviceItem) getSerializableArg("device_item");
		}
		isEditMode = getBooleanArg("is_edit", false);
		sharingManager = DeviceManager.getInstance();

	}

	public void setSharingList(List<SharingInfo> list) {
		// In edit mode, or for a null list, the list is kept as given. Otherwise only accepter
		// entries are copied.
		if (isEditMode || list == null) {
			sharingList = list;
		} else {
			sharingList = null;
			for (SharingInfo sharingInfo : list) {
				if (sharingInfo.isAccepter()) {
					if (sharingList == null) {
						sharingList = new ArrayList<SharingInfo>();
					}
					sharingList.add(sharingInfo);
				}
			}
		}
		
		// The cast requires the edit-mode host to be ShareMgrEditActivity; its right action is
		// enabled once a list arrives.
		if (isEditMode) {
			ShareMgrEditActivity activity = (ShareMgrEditActivity) getActivity();
			activity.setRightEnabled(true);
		}
	}
	
	public List<SharingInfo> getSharingList(boolean isDeleted) {
		return isDeleted ? deletedList : sharingList;
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container) {
		return inflater.inflate(R.layout.fragment_sharing_mgr, null);
	}

	@Override
	protected void initViews() {

		setTitleRes(R.string.title_devset_share_manager);

		// In edit mode the toolbar is hidden, and the master switch is forced on and locked with
		// the share container shown.
		if (isEditMode) {
			hideToolbar();
		}
		switchContainer = (TextTextItemView)findView(R.id.switch_container);
		titleView = switchContainer.getKeyView();			
		shareSwitch = switchContainer.getLoadingSwitchView();
		shareContainer = findView(R.id.share_container);
		itemGrid = (GridView)findView(R.id.item_conatiner);

		
		titleView.setText(R.string.tip_share_mgr_share);
		sharingAdapter = new SharingListAdapter();
		itemGrid.setAdapter(sharingAdapter);
		itemGrid.setOnItemClickListener(this);
		if (isEditMode) {
			updateShareContainer(true);
			shareSwitch.setSwitchState(1);
			shareSwitch.setEnabled(false);
			switchContainer.setEnabled(false);
		} else {

			// In normal mode the switch and container follow deviceItem.isShareon, and flipping
			// the switch calls setShareOn.
			if(deviceItem.isShareon()) {
				shareSwitch.setSwitchState(1);
				shareContainer.setVisibility(View.VISIBLE);
			}else {
				shareSwitch.setSwitchState(0);
				shareContainer.setVisibility(View.INVISIBLE);
			}
			
			shareSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
				
				@Override
				public void onCheckedChanged(View view, final int onoff) {
					// The spinner shows until the server answers. Only on success are share_on and
					// the container visibility updated; on failure a toast shows the error.
					shareSwitch.setLoading(true);
					DeviceManager.getInstance().setShareOn(deviceItem , onoff ,new HttpCallbacks.ResultCallback() {
						
						@Override
						public void onResult(int result) {
							
							shareSwitch.setLoading(false);
							if( ErrorCodes.isSuccessCode(result) ) {
								deviceItem.share_on = onoff;
								updateShareContainer(deviceItem.isShareon());
							}else {
								ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));		
							}
							
						}
					});
					
				}
			});
		}
	}

	@Override
	protected void initData(Bundle saveInstance) {
		// Only normal mode loads from the server; edit mode depends on setSharingList.
		if (!isEditMode) {
			final Dialog loadingDialog = DialogUtils
					.showLoadingDialog(activity);
			sharingManager.getSharingInfos(deviceItem.physical_id,
					new DeviceManager.SharingInfoCallback() {

						@Override
						public void onSharingInfos(int result,
								List<SharingInfo> infos) {
							// Dismissed before the isStateActive check, so the dialog closes even
							// when the rest is skipped.
							loadingDialog.dismiss();
							if (!isStateActive())
								return;
							if (ErrorCodes.isSuccessCode(result)) {
								Logger.debug("-------SharingInfo:size ="
										+ infos.size());
								setSharingList(infos);
								refreshList();
								// The menu is rebuilt so the edit item can appear once entries
								// exist.
								getActivity().supportInvalidateOptionsMenu();
							} else {
								ResourceHelper
										.showShortToast(ErrorCodes
												.getErrorMessage(result));
							}
						}
					});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Entry rows open the permission screen in normal mode, and taps do nothing in edit mode.
		// The null add cell, which exists only outside edit mode, opens the share screen.
		SharingInfo shareInfo = sharingAdapter.getSharingInfo(position);
		if (isEditMode || shareInfo != null) {
			if (!isEditMode) {
				Intent intent = new Intent(activity, AuthorMgrActivity.class);
				intent.putExtra("device_item", deviceItem);
				intent.putExtra("share_info", shareInfo);
				startActivityForResult(intent, AUTHOR_CHANGE_ACTION);
			}
		} else {

			Intent intent = new Intent(activity, ShareDeviceActivity.class);
			intent.putExtra("extra_device_id",
					deviceItem.physical_id);
			startActivity(intent);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 2 is the edit action, handled in onOptionsItemSelected and shown or hidden in
		// onPrepareOptionsMenu.
		menu.add(0, 2, 0, getString(R.string.edit))
				.setIcon(R.drawable.menu_icon_edit)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(2);
		// Shown only outside edit mode and only with at least one entry.
		menuItem.setVisible(!isEditMode && sharingList != null && sharingList.size()  > 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		case 2:
			// This local shadows the field. The current list is passed to ShareMgrEditActivity and
			// comes back under the result extra.
			List<SharingInfo> sharingList = getSharingList(false);
			if (!TextUtil.isListEmpty(sharingList)) {
				Intent intent = new Intent(getActivity(), ShareMgrEditActivity.class);
				intent.putExtra("device_item", deviceItem);
				intent.putExtra("shared_list", (Serializable)sharingList);
				startActivityForResult(intent, EDIT_SHARE_ACTION);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * 
	 * [刷新数据]
	 */
	protected void refreshList() {

		// Does nothing until initViews has created the adapter.
		if (sharingAdapter != null) {
			sharingAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 变换一些状态，刷新界面
	 */
	protected void updateShareContainer(boolean isShareOn) {

		if (isShareOn ) {
			shareContainer.setVisibility(View.VISIBLE);
		} else {
			shareContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 获取ContactCache
	 */
	private ContactCache getContactManager() {
		// Fetches the ContactCache instance on first use and keeps it in contactManager.
		if (contactManager == null) {
			contactManager = ContactCache.getInstance();
		}
		return contactManager;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == EDIT_SHARE_ACTION) {
				// The edit screen's list replaces sharingList as a whole.
				sharingList = (List<SharingInfo>) data
						.getSerializableExtra("result");
				refreshList();
			} else if (requestCode == AUTHOR_CHANGE_ACTION) {
				SharingInfo shareInfo = (SharingInfo) data.getSerializableExtra(
						"result");
				if(sharingList != null && shareInfo != null) {
					// Finds the first entry with the same user_id, ignoring case, and copies over
					// only its permission.
					for (SharingInfo info: sharingList) {
						if (shareInfo.user_id.equalsIgnoreCase(info.user_id)) {
							info.permission = shareInfo.permission;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Handles taps on entry switches in normal mode and on delete icons in edit mode; both read
	 * the entry from the view's tag.
	 */
	final View.OnClickListener itemActionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.item_switch: {
				final SharingInfo shareInfo = (SharingInfo) v.getTag();
				final LoadingSwitch switchView = (LoadingSwitch) v;
				// The switch is put in state 2 while the request runs. The code sent is 6 when
				// sharing is on and 7 when it is off. On success share_on is flipped and the
				// switch set to match; on failure the switch gets state 3 and a toast.
				switchView.setState(2);
				DeviceApi.updateMomentStatus(shareInfo.id,
						shareInfo.isShareon() ? 6 : 7,
								new HttpCallbacks.ResultCallback() {
							@Override
							public void onResult(int result) {
								if (ErrorCodes.isSuccessCode(result)) {
									shareInfo.share_on =  (shareInfo.isShareon() ? 0 : 1);
									switchView
									.setState( shareInfo.isShareon() ? 1
											: 0);
								} else {
									switchView
									.setState(3);
									ResourceHelper
									.showShortToast(ErrorCodes
											.getErrorMessage(result));
								}

							}
						});
				break;
			}

			// Moves the tapped entry from sharingList into deletedList, then redraws the grid and
			// rebuilds the menu.
			case R.id.iv_delete: {
				if (deletedList == null) {
					deletedList = new ArrayList<SharingInfo>();
				}
				SharingInfo shareInfo = (SharingInfo) v.getTag();
				deletedList.add(shareInfo);
				sharingList.remove(shareInfo);
				refreshList();
				getActivity().supportInvalidateOptionsMenu();
				break;
			}
			}

		}
	};

	/**
	 * Handles a checked change: checkedId 0 sends 6 and any other value sends 7. On success
	 * share_on is inverted from its current value, not taken from checkedId. For example, with
	 * share_on 1 and the user switching off (checkedId 0), 6 is sent and success sets share_on to
	 * 0.
	 */
	LoadingSwitch.OnCheckedChangedListener switchChangeListener = new LoadingSwitch.OnCheckedChangedListener() {

		@Override
		public void onCheckedChanged(View view, int checkedId) {

			final SharingInfo shareInfo = (SharingInfo) view.getTag();
			final LoadingSwitch switchView = (LoadingSwitch) view;
			switchView.setLoading(true);
				DeviceApi.updateMomentStatus(shareInfo.id, 
						(  checkedId == 0 ? 6 : 7),
						new HttpCallbacks.ResultCallback() {
							@Override
							public void onResult(int result) {
								switchView.setLoading(false);
								if (ErrorCodes.isSuccessCode(result)) {
									shareInfo.share_on =  (shareInfo.isShareon() ? 0 : 1);
								} else {
									ResourceHelper
									.showShortToast(ErrorCodes
											.getErrorMessage(result));
								}
							}
						});
		}
	};
}

/*
 * Shows a face-recognition screen: on start it posts a request to the face recognition path,
 * parses the reply with Gson into FaceSearchResult and fills the shared state from it. That state
 * is the device list, the registered portrait list shown in a grid, and the count of unregistered
 * faces shown on the add button. Tapping the device row opens FaceRecognitionListActivity with the
 * device list, and the add button opens FaceDectectAddActivity with the whole result. Event-bus
 * messages keep this state in step afterwards: 407 updates one portrait photo, 408 and 414 reload,
 * 409 drops the unregistered faces, and 410 copies a switch value into the device list.
 */
package com.cydedex.facedetect.dredge;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.facedetect.edit.FaceProfileFragment;
import com.cydedex.facedetect.register.FaceDectectAddActivity;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FaceRecognitionFragment extends SwipeBackFragment implements View.OnClickListener {

	/**
	 * Reassigned on every loadFaceData call and dismissed first thing in its callback, whether the
	 * request succeeded or not.
	 */
	private Dialog loadingDialog;
	private LoadingBtn addButton;
	private TextTextItemView deviceItem;
	private GridView portraitGrid;
	private LinearLayout emptyLayout;

	/**
	 * Declared as an ArrayList, so the Serializable cast in openUnregisteredList holds, and its
	 * order defines the positions that event 410 refers to.
	 */
	private List<FaceSearchResult.FaceSearchData.FaceDeviceInfo> deviceList = new ArrayList<>();
	/**
	 * Stays null until the first successful reply; the add button checks for that before starting
	 * the add screen.
	 */
	private FaceSearchResult faceData;
	private FacePortraitAdapter portraitAdapter;
	/**
	 * Handed to portraitAdapter by reference and never reassigned, so clearing and refilling it
	 * and then calling notifyDataSetChanged is how the grid is updated.
	 */
	private List<FaceSearchResult.FaceSearchData.RegisteredFace> portraitList = new ArrayList<>();
	private int itemSize;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_face_recognition, null);
	}

	@Override
	protected void initViews() {
		setTitleRes(R.string.txt_face_recognition);

		emptyLayout = (LinearLayout) rootView.findViewById(R.id.rl_empty_content);
		deviceItem = (TextTextItemView) rootView.findViewById(R.id.item_face_recognition);
		deviceItem.setOnClickListener(this);

		portraitGrid = (GridView) findView(R.id.mGvPortrait);
		addButton = (LoadingBtn) findView(R.id.btn_add);
		addButton.setOnClickListener(this);

		// Integer division by 4 sizes each grid cell to a quarter of the screen, e.g. 1080 px wide
		// gives 270 px cells.
		itemSize = DisplayUtils.getScreenWidth(getContext()) / 4;

		portraitAdapter = new FacePortraitAdapter(portraitList);
		portraitGrid.setAdapter(portraitAdapter);

	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Runs before any reply, while deviceList is still empty, so the label first shows a count
		// of 0 with the singular string.
		deviceItem.setValueText(String.format(getResources().getString(R.string.txt_face_recognition_device_num_1), deviceList.size()));
		loadFaceData();
	}

	private void loadFaceData() {
		loadingDialog = DialogUtils.showLoadingDialog(getActivity());
		HashMap<String, Object> param = new HashMap<>();
		param.put("flag", 7);
		DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_AI, HostConfig.faceRecognitionPath, param,
				new HttpRequestManager.ResultCallback() {
					@Override
					public void onHttpResult(int requestCode, JSONObject result) {
						loadingDialog.dismiss();
						if (ErrorCodes.isSuccessCode(requestCode)) {
							faceData = new Gson().fromJson(result.toString(), FaceSearchResult.class);
							// Cleared before addAll so a reload triggered by event 408 or 414
							// replaces the devices instead of appending duplicates.
							deviceList.clear();
							deviceList.addAll(faceData.getData().getDevlist());
							// More than one device picks the plural string; 0 or 1 uses the _1
							// string, e.g. 3 devices gives the plural text with 3.
							deviceItem.setValueText(String.format(getResources().getString(
									deviceList.size() > 1 ? R.string.txt_face_recognition_device_num :
											R.string.txt_face_recognition_device_num_1), deviceList.size()));

							portraitList.clear();
							List<FaceSearchResult.FaceSearchData.RegisteredFace> list = faceData.getData().getRegfacemember();
							// A null or empty list hides the grid and shows the empty layout
							// instead.
							if (list != null && list.size() > 0) {
								portraitGrid.setVisibility(View.VISIBLE);
								emptyLayout.setVisibility(View.GONE);
								portraitList.addAll(list);
								portraitAdapter.notifyDataSetChanged();
							} else {
								portraitGrid.setVisibility(View.GONE);
								emptyLayout.setVisibility(View.VISIBLE);
							}

							// The button shows how many unregistered faces came back and is hidden
							// when there are none.
							if (faceData.getData().getNoregfacemember().size() != 0) {
								addButton.setVisibility(View.VISIBLE);
								addButton.setText(String.format(getResources().getString(R.string.txt_face_recognition_unknown),
										faceData.getData().getNoregfacemember().size()));
							} else {
								addButton.setVisibility(View.GONE);
							}

						} else {
							// On failure only a toast is shown; the lists and faceData keep their
							// previous contents.
							ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(requestCode));
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_face_recognition:
				openUnregisteredList();
				break;
			case R.id.btn_add:
				// Before the first successful load faceData is null, so tapping the button then
				// does nothing.
				if (faceData != null) {
					Intent intent = new Intent(getActivity(), FaceDectectAddActivity.class);
					intent.putExtra("data", faceData);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * 打开支持人脸识别的设备列表
	 */
	private void openUnregisteredList() {
		Intent intent = new Intent(activity, FaceRecognitionListActivity.class);
		// The list screen reports switch changes back through event 410, not through this extra.
		intent.putExtra("extra_un_registered_list", (Serializable) deviceList);
		startActivity(intent);
	}

	@Override
	protected boolean needsEventBus() {
		// Returning true makes the base fragment deliver bus messages to onEventBusMessage.
		return true;
	}

	@Override
	protected void onEventBusMessage(EventMessage message) {
		super.onEventBusMessage(message);

		// Finds the first portrait with the same people_id and copies only its photo URL; the grid
		// is refreshed even if nothing matched.
		if (message.what == 407) {
			FaceSearchResult.FaceSearchData.RegisteredFace member = (FaceSearchResult.FaceSearchData.RegisteredFace) message.obj;
			for (int i = 0; i < portraitList.size(); i++) {
				if (portraitList.get(i).getPeople_id().equals(member.getPeople_id())) {
					portraitList.get(i).setPhoto_url(member.getPhoto_url());
					break;
				}
			}
			portraitAdapter.notifyDataSetChanged();
		} else if (message.what == 409) {
			// Clears the cached unregistered faces and hides the button without contacting the
			// server.
			faceData.getData().getNoregfacemember().clear();
			addButton.setVisibility(View.GONE);
		} else if (message.what == 408
				|| message.what == 414) {
			// Both codes refetch everything and rebuild the lists and labels.
			loadFaceData();
		} else if (message.what == 410) {
			// The bundle comes from FaceRecognitionListActivity; POSITION defaults to 0 and
			// indexes deviceList, so it relies on that screen listing devices in the same order.
			Bundle bundle = (Bundle) message.obj;
			int position = bundle.getInt("POSITION", 0);
			int check = bundle.getInt("CHECK");
			deviceList.get(position).setFaceswitch(check);
		}
	}

	/**
	 * Wraps the fragment's portraitList directly, so its count and items always follow that list.
	 */
	class FacePortraitAdapter extends BaseAdapter {
		private List<FaceSearchResult.FaceSearchData.RegisteredFace> portraits;

		public FacePortraitAdapter(List<FaceSearchResult.FaceSearchData.RegisteredFace> portraits) {
			this.portraits = portraits;
		}

		@Override
		public int getCount() {
			return portraits.size();
		}

		@Override
		public Object getItem(int position) {
			return portraits.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FaceItemHolder holder;
			// A new cell is inflated only when no recycled view is given; its child views are
			// cached in a FaceItemHolder stored as the tag.
			if (convertView == null) {
				holder = new FaceItemHolder();
				convertView = View.inflate(getActivity(), R.layout.item_face_dectecd_know, null);
				holder.portraitView = (SimpleDraweeView) convertView.findViewById(R.id.mIv_portrait);
				holder.nameView = (TextView) convertView.findViewById(R.id.mTv_name);
				holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.root);
				convertView.setTag(holder);
			} else {
				holder = (FaceItemHolder) convertView.getTag();
			}

			// Every cell, new or recycled, is forced to an itemSize square.
			ViewGroup.LayoutParams layoutParams = holder.rootLayout.getLayoutParams();
			layoutParams.width = itemSize;
			layoutParams.height = itemSize;
			holder.rootLayout.setLayoutParams(layoutParams);

			final FaceSearchResult.FaceSearchData.RegisteredFace portrait = portraits.get(position);
			holder.nameView.setText(portrait.getFace_name());
			ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(portrait.getPhoto_url()), holder.portraitView, 100, 100);
			// The listener is set again on each bind so a recycled cell opens the portrait it now
			// shows.
			holder.portraitView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// StandardActivity receives the FaceProfileFragment class to host and the
					// tapped portrait as device_item.
					Intent intent = new Intent(activity, StandardActivity.class);
					intent.putExtra("extra_fragment", FaceProfileFragment.class);
					intent.putExtra("device_item", portrait);
					activity.startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds a cell's child views so getView skips findViewById on recycled cells.
	 */
	class FaceItemHolder {
		SimpleDraweeView portraitView;
		TextView nameView;
		LinearLayout rootLayout;
	}
}

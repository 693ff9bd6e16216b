/*
 * Lists the face-recognition devices handed over by FaceRecognitionFragment, each row showing a
 * face switch, a subscribe button or a cannot-enable state. Turning a switch posts the device's
 * physical_id and the new value to the face switch path. On success the activity updates its own
 * list entry and posts event 410 with the position and value so the fragment updates its copy.
 * Tapping a subscribe button opens a page for that device's physical id through BrowserLauncher.
 */
package com.cydedex.facedetect.dredge;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.recycle.MyRecyclerView;
import com.cydedex.ui.fragment.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FaceRecognitionListActivity extends BaseActivity2 {

	private MyRecyclerView recyclerView;
	private UnregisteredDeviceAdapter adapter;
	private Dialog loadingDialog;
	private LinearLayout emptyLayout, haveLayout;

	private List<FaceSearchResult.FaceSearchData.FaceDeviceInfo> unregisteredList = new ArrayList<>();

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_face_recognition_list);
		setTitle(R.string.txt_face_recognition_supported_devices);

		// Raw cast of the extra; it is null if the extra was missing, a case initViews checks
		// before choosing the empty layout.
		unregisteredList = (List) (getIntent().getSerializableExtra("extra_un_registered_list"));
		initViews();

	}

	private void initViews() {

		emptyLayout = (LinearLayout) findViewById(R.id.llt_no);
		haveLayout = (LinearLayout) findViewById(R.id.llt_have);
		recyclerView = (MyRecyclerView) findViewById(R.id.lv_face_recognition_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The adapter gets the same list instance, so setFaceswitch on an entry is what the next
		// bind of that row shows.
		adapter = new UnregisteredDeviceAdapter(mContext, unregisteredList, new FaceSwitchRequester(), R.layout.item_face_recognition_un_reister);
		adapter.setClickListener(new ItemClickListener());
		recyclerView.setAdapter(adapter);

		// Only the empty case changes visibility; with devices present the layout's default
		// visibility is kept.
		if (unregisteredList == null || unregisteredList.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			haveLayout.setVisibility(View.GONE);
		}

	}

	private class ItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The adapter binds the subscribe button with its row position, and that position is
			// read back from the view tag under this key.
			int position = (int) view.getTag(R.string.recyclerview_position);
			BrowserLauncher.openFormattedPage(mContext, unregisteredList.get(position).getPhysical_id());
		}
	}

	private class FaceSwitchRequester implements UnregisteredDeviceAdapter.FaceSwitchListener {

		@Override
		public void onSwitchChanged(final int position, final int switchValue) {
			// A new loading dialog per toggle, dismissed first in the callback.
			loadingDialog = DialogUtils.showLoadingDialog(FaceRecognitionListActivity.this);
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("physical_id", unregisteredList.get(position).getPhysical_id());
			param.put("faceswitch", switchValue);
			DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_AI, HostConfig.faceSwitchPath, param,
					new HttpRequestManager.ResultCallback() {
						@Override
						public void onHttpResult(int requestCode, JSONObject result) {
							loadingDialog.dismiss();
							// On success the event is posted before the local entry is updated,
							// and the fragment applies the same value to its deviceList at the
							// same index.
							if (ErrorCodes.isSuccessCode(requestCode)) {
								Bundle bundle = new Bundle();
								bundle.putInt("POSITION", position);
								bundle.putInt("CHECK", switchValue);
								PermissionEventBus.post(new EventMessage(410, bundle));
								unregisteredList.get(position).setFaceswitch(switchValue);
								// A value of 1 shows the enabled message; any other value shows
								// the disabled one.
								ResourceHelper.showShortToastRes(switchValue == 1 ? R.string.txt_face_recognition_enabled : R.string.txt_face_recognition_disabled);
							} else {
								// On failure neither list entry is changed, only the error message
								// is shown.
								ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(requestCode));
							}
						}
					});
		}
	}

}

/*
 * Binds each device row by choosing between a cannot-enable icon, a face switch and a subscribe
 * button from ipenable, if_cvr, type and status, then sets the title and picture. Switch changes
 * go to FaceSwitchListener with the row position. Subscribe button clicks go to the listener given
 * to setClickListener.
 */
package com.cydedex.facedetect.dredge;

import android.content.Context;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;

import java.util.List;

public class UnregisteredDeviceAdapter extends BaseRecyclerView {

	private FaceSwitchListener callback;
	/**
	 * Null until setClickListener is called; bindAction passes whatever is set at bind time, so it
	 * must be set before rows are bound.
	 */
	private View.OnClickListener clickListener;
	private Context context;

	public UnregisteredDeviceAdapter(Context context, List dataList, FaceSwitchListener callback, int itemLayoutId) {
		super(context, dataList, itemLayoutId);
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void bindData(RecyclerViewHolder holder, Object object, final int position) {
		FaceSearchResult.FaceSearchData.FaceDeviceInfo device = (FaceSearchResult
				.FaceSearchData.FaceDeviceInfo) object;
		// When ipenable is 0, only the cannot-enable text and icon are shown; the title and
		// picture are set after both branches.
		if (device.getIpenable() == 0) {
			holder.setVisible(R.id.sw, false);
			holder.setVisible(R.id.btn_subscribe, false);
			holder.setVisible(R.id.img1, true);
			holder.setText(R.id.tv_subscribed, context.getResources().getString(
					R.string.txt_face_recognition_cannot_enabl));
		} else {
			holder.setVisible(R.id.img1, false);
			// With if_cvr equal to 1 the switch is shown and the label depends on type: 1 uses the
			// type_7 string, 2 the type_30 string, any other type an empty label.
			if (device.getIf_cvr() == 1) {
				if (device.getType() == 1) {
					holder.setText(R.id.tv_subscribed, context.getResources().getString(
							R.string.txt_face_recognition_subscribed_type_7));
				} else if (device.getType() == 2) {
					holder.setText(R.id.tv_subscribed, context.getResources().getString(
							R.string.txt_face_recognition_subscribed_type_30));
				} else {
					holder.setText(R.id.tv_subscribed, "");
				}
				holder.setVisible(R.id.sw, true);
				LoadingSwitch loadingSwitch = (LoadingSwitch) holder.getView(R.id.sw);
				loadingSwitch.setSwitchState(device.getFaceswitch());
				// The listener is replaced on every bind so a recycled switch reports the position
				// of the row it now shows.
				loadingSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
					@Override
					public void onCheckedChanged(View v, int checkValue) {
						callback.onSwitchChanged(position, checkValue);
					}
				});
				holder.setVisible(R.id.btn_subscribe, false);
			} else {
				// Only statuses 0, 2, 5 and 6 show the subscribe button; any other status hides
				// the switch and button and clears the label.
				switch (device.getStatus()) {
					case 0:
					case 2:
					case 5:
					case 6:
						holder.setVisible(R.id.sw, false);
						holder.setVisible(R.id.btn_subscribe, true);
						holder.setText(R.id.tv_subscribed, context.getResources().getString(
								R.string.txt_face_recognition_no_subscribed));
						break;
					default:
						holder.setVisible(R.id.sw, false);
						holder.setVisible(R.id.btn_subscribe, false);
						holder.setText(R.id.tv_subscribed, "");
						break;
				}
			}
		}

		// Set after all branches, so every row gets its device name and picture.
		holder.setText(R.id.tv_title, device.getDevice_name());
		ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(device.getPic_url()), (SimpleDraweeView) holder.getView(R.id.img), 100, 100);
	}

	@Override
	public void bindAction(RecyclerViewHolder holder, Object object, int position) {
		// The row position goes with the button so the click listener can read back which device
		// was tapped.
		holder.setOnClickListener(R.id.btn_subscribe, object, clickListener, position);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * FaceRecognitionListActivity treats a checkValue of 1 as enabled and any other value as
	 * disabled.
	 */
	public interface FaceSwitchListener {
		void onSwitchChanged(int position, int checkValue);
	}
}

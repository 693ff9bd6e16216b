/*
 * Shows one irrigation hole, given through the fragment arguments, as a name row, an image and an
 * enabled switch. Tapping the name or image row opens the rename or image screen, passing the same
 * device, accessory and hole items. Toggling the switch sends the new state through
 * DeviceApi.setHoleEnabled behind a loading dialog. Only when the result is a success code is the
 * state written into holeItem and event 403 posted. Event 402 makes the screen re-read the name
 * and image from holeItem.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.result.ErrorCodes;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.api.DeviceApi;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class ZoneInfoFragment extends com.cydedex.library.base.SwipeBackFragment
        implements View.OnClickListener, LoadingSwitch.OnCheckedChangedListener {

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private HoleItem holeItem;
    private TextTextItemView zoneNameItem;
    private TextTextItemView zoneEnableItem;
    private SimpleDraweeView holeImageView;
    private LinearLayout imageLayout;
    private Dialog progressDialog;

    /**
     * The keys written here must match those read back in onCreate; the hole uses
     * "extra_hole_item" while the other two use plain names.
     */
    public static ZoneInfoFragment newInstance(DeviceItem deviceItem, AccessItem accessItem, HoleItem holeItem) {

        ZoneInfoFragment fragment = new ZoneInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        args.putSerializable("extra_hole_item", holeItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opts this screen into event delivery, which onEventBusMessage below handles.
     */
    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three items are restored here before initViews runs, because initViews reads
        // holeItem at once.
        this.deviceItem = (DeviceItem) getSerializableArg("device_item");
        this.accessItem = (AccessItem) getSerializableArg("access_item");
        this.holeItem = (HoleItem) getSerializableArg("extra_hole_item");
        setHasOptionsMenu(true);
    }
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.irrigation_fragment_zone_info, null);
    }

    @Override
    protected void initViews() {

        zoneNameItem = (TextTextItemView) findView(R.id.item_zone_name);
        zoneEnableItem = (TextTextItemView) findView(R.id.item_zone_enable);
        // Any nonzero enabled value enables the row, while initData turns the switch on only for
        // exactly 1; for example, enabled 2 gives an enabled row with the switch off.
        zoneEnableItem.setEnabled(holeItem.enabled != 0);

        holeImageView = (SimpleDraweeView) findView(R.id.iv_hole_image);
        imageLayout = (LinearLayout) findView(R.id.item_image);

        imageLayout.setOnClickListener(this);
        zoneNameItem.setOnClickListener(this);
        zoneEnableItem.setOnCheckedChangedListener(this);

        String name = holeItem.name;
        zoneNameItem.setValueText(name);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        setTitleText(getResources().getString(R.string.txt_water_setting_zone));
        loadHoleImage();
        // Maps enabled to the switch state: 1 gives 1 and every other value gives 0.
        zoneEnableItem.setSwitchState(holeItem.enabled == 1 ? 1 : 0);
    }

    private void loadHoleImage() {

        // A null or empty URL skips loading, so the view keeps whatever image it already shows.
        if (!TextUtils.isEmpty(holeItem.image_url)) {

            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(holeItem.image_url), holeImageView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_zone_name:
                startFragment(HoleRenameFragment.newInstance(deviceItem, accessItem, holeItem));
                break;
            case R.id.item_image:
                startFragment(IrrigationImageFragment.newInstance(deviceItem, accessItem, holeItem));
                break;
        }
    }

    @Override
    public void onCheckedChanged(View buttonView, final int checked) {

        // The dialog is kept in a field so the callback can dismiss it; the callback dismisses it
        // on both success and failure.
        progressDialog = DialogUtils.showLoadingDialog(getContext());
        DeviceApi.setHoleEnabled(deviceItem.physical_id, accessItem.physical_id,
                holeItem.hole_id, checked, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccessCode(result)) {
                    // The new state reaches holeItem only after the server reports success, so
                    // other screens never see an unconfirmed value.
                    holeItem.enabled = checked;
                    // tell other screens the hole's state changed
                    PermissionEventBus.post(new EventMessage(403, holeItem));
                } else {
                    // On failure only a toast is shown and holeItem keeps its old value.
                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        super.onEventBusMessage(msg);
        switch (msg.what) {
            // hole name or image changed
            case 402:
                // Both values are re-read from holeItem, so this shows whatever name and image
                // that object now holds.
                loadHoleImage();
                zoneNameItem.setValueText(holeItem.name);
                break;
        }
    }
}

/*
 * Lets the user pick or upload a picture for one irrigation hole and saves its URL to the
 * device-manager server. initViews builds the grid over the images list, shows the loading dialog
 * and fetches the image list, which is appended to images. Grid tile 0 asks for camera, storage
 * and location permissions and opens the photo picker. A picked path goes to ImageCropFragment,
 * and a file path that later arrives as event 24 is uploaded and saved at once. Any other tile
 * records its URL, which the right toolbar action saves; a successful save updates holeItem, posts
 * event 402 and closes the screen.
 */
package com.cydedex.ui.sensor.irrigation;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.FriendApi;
import com.cydedex.data.ImageListResponse;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.library.permission.PermissionCallback;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PhotoPickerLauncher;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.ui.adapter.IrrigationImageAdapter;
import com.cydedex.ui.settings.userinfos.ImageCropFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IrrigationImageFragment extends CustomToolbarFragment {

    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private HoleItem holeItem;
    private GridView imageGrid;
    /**
     * Set to 100 both here and when tile 0 is tapped; other taps store the grid position, which
     * reaches the adapter through setSelectedPosition.
     */
    private int selectedIndex = 100;
    private IrrigationImageAdapter adapter;
    /**
     * Backs the adapter directly, so appending to it and calling notifyDataSetChanged is how
     * loaded URLs reach the grid; it holds URLs only, with no entry for tile 0.
     */
    private List<String> images = new ArrayList<>();
    private Dialog loadingDialog = null;
    /**
     * URL that saveHoleImage sends; it is set by a grid tap or by a finished upload and stays null
     * until then.
     */
    private String imageUrl;

    /**
     * The keys here must match those read back in onCreate; saveHoleImage later needs all three
     * items.
     */
    public static IrrigationImageFragment newInstance(DeviceItem deviceItem, AccessItem accessItem, HoleItem holeItem) {
        IrrigationImageFragment fragment = new IrrigationImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("access_item", accessItem);
        args.putSerializable("extra_hole_item", holeItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
        accessItem = (AccessItem) getSerializableArg("access_item");
        holeItem = (HoleItem) getSerializableArg("extra_hole_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.irrigation_fragment_image,null);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.select_image);
        imageGrid = (GridView) findView(R.id.Image_Grid);
        adapter = new IrrigationImageAdapter(getActivity(),images);
        imageGrid.setOnItemClickListener(new ImageItemClickListener());
        imageGrid.setAdapter(adapter);
        // Created before loadImages runs, because loadImages, saveHoleImage and the upload path
        // all call show() on it without a null check.
        loadingDialog = DialogUtils.showLoadingDialog(getContext());
        loadImages();
    }


    private void loadImages(){
        loadingDialog.show();
        HashMap<String,Object> params=new HashMap<>();
        params.put("type",1);
        DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.imageListPath, params, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int retcode, JSONObject result) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // The dialog is dismissed before the result check so that it closes on failure
                // too; a failure only shows the server error text and leaves the grid unchanged.
                if (ErrorCodes.isSuccessCode(retcode)){
                    Logger.log(result.toString());
                    // The whole JSON reply is parsed again by Gson; null data adds nothing, but
                    // the grid is still refreshed, and results are appended rather than replacing
                    // earlier entries.
                    ImageListResponse response = new Gson().fromJson(result.toString(),ImageListResponse.class);
                    if(response.getData()!=null){
                        images.addAll(response.getData());
                    }
                    adapter.notifyDataSetChanged();
                }else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(retcode));
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onLeftClick() {
        goBack();
    }
    @Override
    protected void onRightClick() {
        // Nothing happens until an image URL exists, so tapping the right action with no selection
        // has no visible effect.
        if(!TextUtils.isEmpty(imageUrl)){
            saveHoleImage();

        }
    }

    private void saveHoleImage(){
        loadingDialog.show();
        HashMap<String,Object> params=new HashMap<>();
        // The hub id, accessory id and hole id together identify which hole gets the image.
        params.put("hub_id",deviceItem.physical_id);
        params.put("physical_id",accessItem.physical_id);
        params.put("hole_id",holeItem.hole_id);
        params.put("image_url",imageUrl);
        DeviceApi.postParams(HostConfig.HostType.HOST_TYPE_DEVICE_MGR, HostConfig.waterHoleSetPath, params, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int retcode, JSONObject result) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(retcode)) {
                    // holeItem is changed only after the server accepts the URL, so the object
                    // posted with event 402 carries the saved value.
                    holeItem.image_url = imageUrl;
                    PermissionEventBus.post(new EventMessage(402, holeItem));
                    goBack();
                }else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(retcode));
                }
            }
        });
    }


    private class ImageItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tile 0 is the tile that opens the photo picker, so image tiles are shifted by one:
            // position 3 reads images.get(2).
            if(position==0){
                selectedIndex = 100;
                requestPermissions();
            }else{
                selectedIndex = position;
                imageUrl = images.get(position-1);
                Logger.log(images.get(position-1));

            }
            // The highlight is updated in both branches, so tile 0 also takes the selection marker
            // while imageUrl keeps any earlier pick.
            adapter.setSelectedPosition(selectedIndex);
            adapter.notifyDataSetChanged();
        }
    }

    private void requestPermissions() {
        // The picker opens only from onPermissionGranted; a denial just logs, so the user sees no
        // change.
        PermissionRequest.from(this)
                .setRequestCode(100)
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .setCallback(new PermissionCallback() {
                    /** 权限申请成功 */
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        Log.d("MainActivity", "成功100");
                        PhotoPickerLauncher.openPhotoPicker(IrrigationImageFragment.this,1,true);
                    }

                    /** 权限申请失败 */
                    @Override
                    public void onPermissionDenied(int requestCode) {
                        Log.d("MainActivity", "失败100");
                    }
                })
                .request();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and any request code other than 8888 are ignored, and only the first
        // returned path is passed on to cropping.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 8888:
                    if (data != null && data.hasExtra("result") ) {
                        List<String> list = (List<String>)data.getSerializableExtra("result");
                        startFragment(ImageCropFragment.newInstance(list.get(0)));
                    }
                    break;
            }
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }


    @Override
    protected void onEventBusMessage(EventMessage msg) {
        // Messages other than 24 are ignored; msg.obj must be a String path, because it is cast
        // without a check.
        if (msg.what == 24) {
            File file = new File((String)msg.obj);
            // A missing or zero-length file is dropped before the dialog opens, so no upload
            // starts and nothing is shown.
            if (!file.exists() || file.length() == 0) {
                return;
            }
            loadingDialog.show();
            FriendApi.uploadFile(file.getAbsolutePath(), new FriendApi.UploadUrlCallback() {
                @Override
                public void onUrlResult(int result, String url) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if(ErrorCodes.isSuccessCode(result)) {
                        // A successful upload saves straight away without waiting for the right
                        // toolbar action, and saveHoleImage shows the dialog again for its own
                        // request.
                        imageUrl = url;
                        saveHoleImage();
                    } else{
                        ResourceHelper.showShortToastRes(R.string.tip_upload_failed);
                    }
                }
            });
        }
    }

}

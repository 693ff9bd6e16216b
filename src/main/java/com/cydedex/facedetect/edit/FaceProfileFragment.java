/*
 * Shows one registered face's profile: its main photo, its name and a three-column grid of its
 * face image URLs. From here the user can replace the photo, rename the face, delete selected grid
 * images or delete the whole face. A new photo comes either from the camera, written into a cache
 * file that is then cropped in place and uploaded, or from the photo picker, whose chosen path
 * goes to ImageCropFragment. An event bus message with what 24 also carries a path to upload. The
 * inner adapter and the fragment share editMode, selectedFaces, selectedCount and
 * suppressCheckEvent to track grid selection, and successful deletions and uploads are posted on
 * the event bus.
 */
package com.cydedex.facedetect.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequestManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.ui.settings.userinfos.ImageCropFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a RegisteredFace from its arguments in onCreate, and initViews depends on it being set.
 */
public class FaceProfileFragment extends SwipeBackFragment implements View.OnClickListener {

    private TextView titleView;
    private TextView instanceCountView;
    private TextView deleteButton;
    private TextView editButton;
    private TextView saveButton;
    private SimpleDraweeView faceImage;
    private TextTextItemView nameItem;
    private RecyclerView faceRecyclerView;
    private FacePopupWindow popupWindow;
    private FaceSearchResult.FaceSearchData.RegisteredFace faceItem;
    private FaceAdapter faceAdapter;
    /**
     * Controls whether grid checkboxes are visible. It is toggled together with the Edit/Cancel
     * button text.
     */
    private boolean editMode = false;
    /**
     * URLs checked in edit mode. They are sent as a JSON array on bulk delete and removed from
     * faceUrls when that succeeds.
     */
    private List<String> selectedFaces = new ArrayList<>();
    /**
     * initViews replaces this with the face item's own list, and the adapter holds the same
     * reference, so removals here appear in the grid after notifyDataSetChanged.
     */
    private List<String> faceUrls = new ArrayList<>();
    private Uri photoUri;
    private Uri cameraUri;

    /**
     * Handles the two rows the popup forwards. Take photo starts the camera with request code 2
     * and output into cameraUri, so onActivityResult can crop that file next.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId())
            {
                case R.id.ll_take_photo:
                    Logger.debug("dev","----ll_take_photo----");
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(cameraIntent, 2);
                    break;
                case R.id.ll_choose_photo:
                    Logger.debug("dev","----ll_choose_photo----");
                    // Bit 1 of the mask leads to a camera permission request and bit 4 to a
                    // storage request, and both together ask for all. Every request uses code 1,
                    // which onRequestPermissionsResult turns into the picker only when all are
                    // granted. With neither bit set, the picker opens at once.
                    int mask = PermissionUtils.getMissingPermissionFlags(getContext());
                    if ((mask & 1) != 0  && (mask & 4) != 0) {
                        PermissionUtils.requestAllPermissions(getActivity(), 1);
                    } else if ((mask & 1) != 0) {
                        PermissionUtils.requestCameraPermission(getActivity(), 1);
                    } else if ((mask & 4) != 0) {
                        PermissionUtils.requestStoragePermission(getActivity(), 1);
                    }else {
                        launchPhotoPicker();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews, which dereferences this item for the photo, name and face
        // list.
        faceItem = (FaceSearchResult.FaceSearchData.RegisteredFace) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.fragment_facedect_personal_profile,viewGroup,false);
    }

    @Override
    protected void initViews() {
        titleView = findView(R.id.common_toolbar_title);
        saveButton = findView(R.id.text_save);
        nameItem = findView(R.id.tti_name);
        instanceCountView = findView(R.id.tv_instance);
        deleteButton = findView(R.id.tv_delete);
        faceImage = findView(R.id.sd_face);
        faceRecyclerView = findView(R.id.face_recyclerview);
        editButton = findView(R.id.tv_edit);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        faceImage.setOnClickListener(this);
        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faceItem.getPhoto_url()), faceImage, 100, 100);
        nameItem.setOnClickListener(this);
        // The adapter receives this same list below, so later edits to faceUrls change what the
        // grid shows.
        faceUrls = faceItem.getFace_url();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        faceRecyclerView.setLayoutManager(gridLayoutManager);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        faceRecyclerView.setItemAnimator(animator);
        titleView.setText(R.string.txt_facedectect_personal_profile_title);
        saveButton.setText(R.string.txt_facedectect_personal_profile_delete);
        saveButton.setTextColor(Color.RED);
        nameItem.setValueText(faceItem.getFace_name());
        // Singular for 0 or 1: 0 gives "0 instance", 1 gives "1 instance" and 3 gives "3
        // instances".
        if (faceUrls.size()<=1)
        {
            instanceCountView.setText(faceUrls.size()+" instance");
        }else {
            instanceCountView.setText(faceUrls.size()+" instances");
        }
        editButton.setOnClickListener(this);
        faceAdapter = new FaceAdapter(faceUrls, getContext());
        faceRecyclerView.setAdapter(faceAdapter);
        // One fixed cache file is the output target for both the camera and the crop. A
        // createNewFile failure is only printed, and the URIs are built anyway.
        File file = new File(getActivity().getExternalCacheDir()+ "/FaceHeadPic.jpg");
        if (!file.exists())
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= 24 ){
            cameraUri = FileProvider.getUriForFile(getActivity(), ResourceHelper.getPackageName() + ".provider", file);
            photoUri = Uri.fromFile(file);
        }else{
            cameraUri = Uri.fromFile(file);
            photoUri = Uri.fromFile(file);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * Opens the picker for a single photo with a camera tile. The result returns under request
     * code 8888.
     */
    private void launchPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
        intent.setPhotoCount(1);
        intent.setShowCamera(true);
        startActivityForResult(intent, 8888);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the only code the permission requests in this fragment use.
        switch (requestCode) {
            case 1:
                // A single denial keeps the picker closed, and so does an empty result array, as
                // when the request is interrupted.
                boolean granted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                    }
                }
                if (granted) {
                    launchPhotoPicker();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK){
            // The camera was given EXTRA_OUTPUT, so it may return no Intent; fall back to the file
            // it wrote. If an Intent does come back with a data URI, that URI is used instead.
            Uri uri = cameraUri;
            if (data != null && data.getData() != null){
                uri = data.getData();
                if (data.getParcelableExtra("data") == null){
                }
            }
            switch (requestCode) {
                case 8888:
                    if (data != null && data.hasExtra("result")) {
                        List<String> paths = (List<String>)data.getSerializableExtra("result");
                        // The picker was limited to one photo, so only the first path is used.
                        String path = paths.get(0);
                        startFragment(ImageCropFragment.newInstance(path));
                    }
                    break;
                case 1:
                    // The crop wrote into cameraUri, which names the same file as photoUri, so
                    // this path holds the cropped image.
                    uploadPhoto(faceItem.getPeople_id(), photoUri.getPath());
                    break;
                case 2:
                    // Requests a 300x300 square crop whose result comes back as request code 1.
                    cropImage(uri,300,300,1);
                    break;
                case 8:
                    // The name editor returns the new name under the "result" extra. It is shown
                    // and stored on faceItem.
                    String name = data.getStringExtra("result");
                    nameItem.setValueText(name);
                    faceItem.setFace_name(name);
                    break;
            }
        }
    }

    /**
     * Sends the crop action to whichever app handles it, with EXTRA_OUTPUT set to the same uri, so
     * the crop overwrites the source file. A null uri only logs and returns, and then no result
     * arrives.
     */
    private void cropImage (Uri uri, int outputX, int outputY, int requestCode){
        if(uri == null){
            Logger.log("The uri is not exist.");
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= 24) {// >= 7.0, content provider URI
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // On API 24+ the uri is a content URI, so the cropping app needs read access for the
            // source and write access for the output.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        // With return-data false, the result goes to the output URI instead of coming back as a
        // bitmap in the Intent.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Created by whichever delete request first starts successfully. Both delete callbacks dismiss
     * it if it is showing.
     */
    Dialog progressDialog = null;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sd_face:
                // A new popup is built on each tap and anchored to the bottom centre of the root
                // layout. Outside-touch together with a background drawable lets a tap outside
                // close it.
                popupWindow = new FacePopupWindow(getContext(),popupClickListener);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAtLocation((View) findView(R.id.ll_face_profile), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,0);
                break;
            case R.id.tti_name:
                Bundle bundle = new Bundle();
                bundle.putSerializable("face_item",faceItem);
                // Opens the name editor with the face item, and request code 8 brings the new name
                // back to onActivityResult.
                startFragmentClassForResultWithArgs(FaceNameEditFragment.class, bundle, 8);
                break;
            case R.id.tv_edit:
                // Edit state is read from the button's text, and the adapter tests the same
                // "Cancel" text when binding.
                if(editButton.getText().toString().equals("Edit")){
                    editButton.setText("Cancel");
                    editMode = true;
                    // Rebinding shows the checkboxes, and since the text is now "Cancel", every
                    // bind also sets its box from selectedFaces, which is empty here.
                    faceAdapter.notifyDataSetChanged();
                }else {
                    // Leaving edit mode hides the checkboxes and the delete button and resets both
                    // the count and the selection list.
                    editButton.setText("Edit");
                    editMode = false;
                    deleteButton.setVisibility(View.GONE);
                    faceAdapter.notifyDataSetChanged();
                    selectedCount = 0;
                    selectedFaces.clear();
                }
                break;
            case R.id.tv_delete:
                // Deleting every URL is refused. With 3 faces and 3 selected the toast shows; with
                // 2 selected their URLs go out as a JSON array such as ["a","b"].
                if (selectedFaces.size()>=faceUrls.size())
                {
                    ResourceHelper.showCenteredToast("keep at least one instance");
                }else {
                    JSONArray jsonArray = new JSONArray();
                    for (String url:selectedFaces){
                        jsonArray.put(url);
                    }
                    deleteSelectedFaces(jsonArray.toString());
                }
                break;
            case R.id.text_save:
                // Deleting the whole face runs only on the positive (delete) button.
                DialogUtils.showMessageTwoButtons(getContext(), "Confirm delete this face?", R.string.cancel, R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    deleteFace(faceItem.getPeople_id());
                                }
                            }
                        });
                break;
        }
    }
    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msg) {
        // A message with what 24 carries a photo path in obj, which is uploaded for this person.
        if (msg.what == 24){
            uploadPhoto(faceItem.getPeople_id(), (String) msg.obj);
        }

    }

    /**
     * Binds the shared faceUrls list into grid cells. Checkbox visibility follows editMode, and
     * checking or unchecking updates selectedFaces, selectedCount and the delete button's label.
     */
    public class FaceAdapter extends RecyclerView.Adapter{

        private List<String> faces;
        private Context context;

        public FaceAdapter(List<String> faces, Context context) {
            this.faces = faces;
            this.context = context;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FaceViewHolder(View.inflate(getActivity(), R.layout.item_face_dectecd_profile, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            FaceViewHolder faceViewHolder = (FaceViewHolder) holder;
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faces.get(position)), faceViewHolder.faceImage, 100, 100);
            // INVISIBLE rather than GONE keeps each cell's layout the same size in and out of edit
            // mode.
            faceViewHolder.checkBox.setVisibility(editMode?View.VISIBLE:View.INVISIBLE);
            if(editButton.getText().toString().equals("Cancel")){
                // A recycled holder still carries the previous row's listener, so it is detached
                // before the box is set to this row's selection state.
                suppressCheckEvent = true;
                faceViewHolder.checkBox.setOnCheckedChangeListener(null);
                faceViewHolder.checkBox.setChecked(selectedFaces.contains(faces.get(position)));
            }
            faceViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking adds the URL and increments the count. For example, two checked
                    // cells give "Delete 2 faces" and one gives "Delete 1 face".
                    if(b){
                        selectedFaces.add(faces.get(position));
                        selectedCount++;
                        deleteButton.setVisibility(View.VISIBLE);
                        if(selectedCount<=1){
                            deleteButton.setText("Delete " + selectedCount + " face");
                        }else {
                            deleteButton.setText("Delete " + selectedCount + " faces");
                        }
                    }else {
                        // Unchecks that arrive while suppressCheckEvent is set are not counted.
                        // The flag is cleared at the end of each bind.
                        if (!suppressCheckEvent) {
                            selectedCount--;
                            deleteButton.setVisibility(View.VISIBLE);
                            if (selectedCount <= 1) {
                                deleteButton.setText("Delete " + selectedCount + " face");
                            } else {
                                deleteButton.setText("Delete " + selectedCount + " faces");
                            }
                            // Collects every selected entry equal to this cell's URL, so removeAll
                            // drops all copies of it from the selection.
                            List<String> tempList = new ArrayList<>();
                            for (String selectedFace : selectedFaces) {
                                if (selectedFace.equals(faces.get(position))) {
                                    tempList.add(selectedFace);
                                }
                            }
                            selectedFaces.removeAll(tempList);
                        }
                    }
                }
            });
            // Cleared at the end of the bind so that later unchecks by the user are counted.
            suppressCheckEvent = false;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return faces.size();
        }

        private class FaceViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView faceImage;
            private CheckBox checkBox;
            private RelativeLayout rootLayout;

            public FaceViewHolder(View view) {
                super(view);
                faceImage = view.findViewById(R.id.simpleDV);
                checkBox = view.findViewById(R.id.cb);
                rootLayout = view.findViewById(R.id.rlroot);
            }
        }
    }

    /**
     * Sends flag 0 for the person through setPersonFlag. If the call reports it was sent, a
     * loading dialog shows until the callback. On success the callback posts what 414 and leaves
     * the screen; otherwise it shows a failure toast.
     */
    private void deleteFace(String personId){
        boolean sucess = FaceApi.setPersonFlag(0, personId, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errorCode) {
                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(errorCode)){
                    EventMessage eventMessage = new EventMessage();
                    eventMessage.what = 414;
                    PermissionEventBus.post(eventMessage);
                    goBack();
                }else {
                    ResourceHelper.showShortToastRes(R.string.txt_facedectect_personal_profile_delete_fail);
                }

            }
        });
        if (sucess){
            if (progressDialog==null){
                progressDialog = DialogUtils.showLoadingDialog(getContext());
            }

        }
    }

    public void deleteSelectedFaces(String urls){
        // Sends the JSON array of selected URLs. The loading dialog is shown only when the call
        // reports it was sent.
        boolean success = FaceApi.queryFaceByUrl(urls, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int errorCode) {
                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                if (ErrorCodes.isSuccessCode(errorCode)){
                    ResourceHelper.showShortToastRes(R.string.txt_facedectect_personal_profile_delete_sucess);
                    // Must run before selectedFaces.clear below, since the cleared list would
                    // leave nothing to remove.
                    faceUrls.removeAll(selectedFaces);
                    faceAdapter.notifyDataSetChanged();
                    selectedCount = 0;
                    selectedFaces.clear();
                    if (faceUrls.size() <= 1) {
                        instanceCountView.setText(faceUrls.size() + " instance");
                    } else {
                        instanceCountView.setText(faceUrls.size() + " instances");
                    }
                    // selectedCount was just reset to 0, so the label becomes "Delete 0 face".
                    if(selectedCount<=1){
                        deleteButton.setText("Delete " + selectedCount + " face");
                    }else {
                        deleteButton.setText("Delete " + selectedCount + " faces");
                    }
                    EventMessage eventMessage = new EventMessage();
                    eventMessage.what = 414;
                    PermissionEventBus.post(eventMessage);
                }else {
                    ResourceHelper.showShortToastRes(R.string.txt_facedectect_personal_profile_delete_fail);
                }
            }
        });
        if (success){
            if (progressDialog==null){
                progressDialog = DialogUtils.showLoadingDialog(getContext());
            }

        }
    }

    /**
     * Uploads the file at photoPath for personId. On success it shows the file locally only if the
     * file exists and is non-empty, then stores the response's "url" on faceItem and posts the
     * item as what 407. A missing "url" is caught and only printed. A failure code shows a toast,
     * and no loading dialog is used.
     */
    private void uploadPhoto(String personId, final String photoPath) {
        FaceApi.updatePersonPhoto(personId, photoPath, new HttpRequestManager.ResultCallback() {
            @Override
            public void onHttpResult(int errorCode, JSONObject result) {
                if (ErrorCodes.isSuccessCode(errorCode)) {
                    ResourceHelper.showShortToastRes(R.string.txt_facedectect_personal_profile_uploadpthoto_sucess);
                    File file = new File(photoPath);
                    if (file.exists() && file.length() != 0) {
                        faceImage.setImageURI(Uri.fromFile(file));
                        try {
                            String url = result.getString("url");
                            faceItem.setPhoto_url(url);
                            EventMessage eventMessage = new EventMessage();
                            eventMessage.what = 407;
                            eventMessage.obj = faceItem;
                            PermissionEventBus.post(eventMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    ResourceHelper.showShortToastRes(R.string.txt_facedectect_personal_profile_uploadpthoto_fail);
                }
            }
        });
    }

    /**
     * Counts checked cells in edit mode. It is reset to 0 when leaving edit mode and after a
     * successful bulk delete.
     */
    private int selectedCount = 0;
    /**
     * Set while the adapter is restoring a checkbox during a bind, so that the uncheck branch
     * ignores it.
     */
    private boolean suppressCheckEvent = false;
}

/*
 * Lets the user take or pick a face photo, crops it to a square, checks it for a face with
 * SeetaFace and then opens the naming step. The add button opens a PhotoActionSheet whose listener
 * starts either the camera (request 2) or the photo picker (request 1). onActivityResult sends
 * both results through startCrop, and the crop result (CROP_REQ) goes to detectFace. Detection
 * runs on a worker thread and reports to DetectionHandler on the main thread, which shows the
 * outcome and enables or disables the next button. The next button passes selectedPhotoUri to
 * FaceRegisterNameFragment under REQ_FOR_NAME, and a RESULT_OK from that step finishes this
 * activity.
 */
package com.cydedex.ui.face;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.libseetaface.SeetaFace;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.thermostat.PhotoActionSheet;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FaceRegisterLocalActivity extends BaseActivity2 implements View.OnClickListener {

    private ImageView addButton;
    private View detectionLayout;
    private SimpleDraweeView facePreview;
    private ImageView detectionResultIcon;
    private TextView detectionResultText;
    private Button nextButton;
    private Uri cameraImageUri;
    private PhotoActionSheet pictureSelectFragment;
    private Dialog progressDialog;

    /**
     * The image that went through detection, set after a successful crop or a request-4 result.
     * goToRegister reads its path, so it must be set before the next button is used.
     */
    private Uri selectedPhotoUri;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_register_local);
        setTitle(R.string.txt_face_recognition_register);
        initViews();
    }

    private void initViews() {
        addButton = (ImageView) findViewById(R.id.iv_add);
        addButton.setOnClickListener(this);

        detectionLayout = findViewById(R.id.ll_detection);
        facePreview = (SimpleDraweeView) findViewById(R.id.iv_face);
        detectionResultIcon = (ImageView) findViewById(R.id.iv_detection_result);
        detectionResultText = (TextView) findViewById(R.id.tv_detection_result);

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add:
                showPictureSelectDialog();
                break;
            case R.id.btn_next:
                goToRegister();
                break;
            default:
                break;
        }
    }

    /**
     * A new sheet is created on each tap, and the listener is attached before show so that
     * selections are routed to pictureSelectListener.
     */
    private void showPictureSelectDialog() {
        pictureSelectFragment = new PhotoActionSheet();
        pictureSelectFragment.setListener(pictureSelectListener);
        pictureSelectFragment.setCancelable(true);
        pictureSelectFragment.show(getSupportFragmentManager(), "FacePictureSelectFragment");
    }

    private PhotoActionSheet.PhotoSelectListener pictureSelectListener = new PhotoActionSheet.PhotoSelectListener() {

        @Override
        public void onItemSelected(int position) {
            // Position 0 is the camera and position 1 the picker. Without camera permission only
            // the permission request (code 1) is made, and the camera is not started on this path.
            switch (position) {
                case 0:
                    if (PermissionUtils.hasCameraPermission(FaceRegisterLocalActivity.this)) {
                        takePhoto();
                    } else {
                        PermissionUtils.requestCameraPermission(FaceRegisterLocalActivity.this, 1);
                    }
                    break;
                case 1:
                    pickPhoto();
                    break;
                default:
                    break;
            }
        }
    };

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle ACTION_IMAGE_CAPTURE, the method does nothing at all.
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            File photoFile;
            // A millisecond timestamp is used as the file name, so each capture normally gets its
            // own file in the face cache directory.
            photoFile = new File(FileCacheHelper.getFacePath("" + System.currentTimeMillis()));
            try {
                // Any stale file is removed and the parent directories are created before an empty
                // target file is made. An IOException is only logged, and the camera intent is
                // still sent.
                if (photoFile.exists()) {
                    photoFile.delete();
                }
                File imgFileDir = photoFile.getParentFile();
                if (!imgFileDir.exists()) {
                    imgFileDir.mkdirs();
                }
                photoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT < 24) {
                cameraImageUri = Uri.fromFile(photoFile);
                takePictureIntent.putExtra("orientation", 0);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            } else {
                cameraImageUri = Uri.fromFile(photoFile);
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
            // Request code 2 is handled as the camera result in onActivityResult.
            startActivityForResult(takePictureIntent, 2);
        }

    }

    /**
     * The picker is limited to one photo and shows no camera tile. Its result comes back under
     * request code 1.
     */
    private void pickPhoto() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setPhotoCount(1);
        intent.setShowCamera(false);
        startActivityForResult(intent, 1);
    }

    /**
     * requestCode is ignored here: camera and picker photos are cropped the same way.
     */
    private void onPhotoSelected(final Uri photoUri, int requestCode) {
        startCrop(photoUri);
    }

    /**
     * File URI the crop app writes to. The CROP_REQ branch reads it back.
     */
    private Uri cropOutputUri;
    private static final int CROP_REQ = 3;
    private void startCrop(Uri uri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= 24 && "file".equals(uri.getScheme())) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(uri.getPath()));
        }
        intent.setDataAndType(uri, "image/*");
        // These extras request a square 1:1 crop scaled to 300x300. With return-data false, the
        // image is written to the output URI rather than returned as a bitmap in the result
        // intent.
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        String path = FileCacheHelper.getFacePath("" + System.currentTimeMillis());
        cropOutputUri = Uri.fromFile(new File(path));
        Uri outputUri = cropOutputUri;
        // On API 24+ the output must also be a content URI. Putting it in the ClipData makes the
        // grant flags below apply to it, not only to the data URI.
        if (Build.VERSION.SDK_INT >= 24) {
            outputUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path));
            intent.setClipData(ClipData.newRawUri("", outputUri));
        }
        intent.putExtra("output" , outputUri);
        // Read access lets the crop app open the source, and write access lets it save to the
        // output URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent,CROP_REQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes are 1 picker, 2 camera, CROP_REQ (3) crop, 4 a ready-made image in
        // extra_result_uri, and REQ_FOR_NAME (5) the naming step.
        switch (requestCode){
            case 1://相册选图
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("result")) {
                        // The picker returns a list of path strings under "result". Only the first
                        // one is used, converted to a file URL so that startCrop and decoding can
                        // use its path.
                        List<String> selectedPhotos = (List<String>) data.getSerializableExtra("result");
                        if (!TextUtil.isListEmpty(selectedPhotos)) {
                            onPhotoSelected(Uri.parse(ImageUrlHelper.toFileUrl(selectedPhotos.get(0))), 2);
                        }
                    }
                }
                break;
            case 2://拍照
                if (resultCode == Activity.RESULT_OK) {
                    if (cameraImageUri != null) {
                        onPhotoSelected(cameraImageUri, 1);
                    }
                }
                break;
            case CROP_REQ://裁剪后返回
                // The camera's capture is deleted as soon as cropping returns, whether the crop
                // succeeded or was cancelled. The cropped copy lives in a separate file.
                if (cameraImageUri != null){
                    FileCacheHelper.deleteFile(cameraImageUri.getPath());
                }
                // A cancelled crop leaves the previous selection and detection result as they
                // were.
                if(resultCode == Activity.RESULT_OK && cropOutputUri != null) {
                    // The crop result is read from the output file passed to the crop activity.
                    selectedPhotoUri = cropOutputUri;
                    detectFace(selectedPhotoUri);
                }
                break;
            //人脸注册
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("extra_result_uri")) {
                        selectedPhotoUri = data.getParcelableExtra("extra_result_uri");
                        detectFace(selectedPhotoUri);
                    }
                }
                break;
            case REQ_FOR_NAME://注册姓名
                // A successful naming step ends the whole local registration flow, so this
                // activity closes as well.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
                default:
                    break;
        }
    }

    /**
     * Swaps the add button for the detection panel, previews the image and shows a loading dialog,
     * then decodes and analyses the file on a new thread. A null decode counts as a failed
     * detection. photoUri must be a file URI because only its path is decoded.
     */
    private void detectFace(final Uri photoUri) {
        detectionLayout.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        Logger.i("photoUri:" + photoUri.getPath());
        ImageLoader.setViewImage(photoUri, facePreview);
        progressDialog = DialogUtils.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap selectedImg;
                selectedImg = TextUtil.decodeBitmapFile(photoUri.getPath());
                if (selectedImg != null) {
                    // SeetaFace.init takes a file path, so the bundled model is copied from assets
                    // into the download directory if it is not already present.
                    String modelPath = FileCacheHelper.getDirPath("/funlux/download/") + "/seeta_fd_frontal_v1_0.bin";
                    FileCacheHelper.copyAssetIfAbsent(FaceRegisterLocalActivity.this, "seeta_fd_frontal_v1_0.bin", modelPath);
                    long time = System.currentTimeMillis();
                    // The detector is initialised and released around every call, so each
                    // detection reloads the model. The elapsed time is logged.
                    SeetaFace.init(modelPath);
                    String result = SeetaFace.faceDetection(selectedImg);
                    SeetaFace.unInit();
                    Logger.i("cost time:" + (System.currentTimeMillis() - time) + "ms");
                    // Only emptiness is checked: any non-empty result string counts as a face
                    // found, and its contents are not used.
                    if (!TextUtils.isEmpty(result)) {
                        // Views can only be touched on the main thread, so the worker reports
                        // through detectionHandler instead of updating the UI itself.
                        detectionHandler.sendEmptyMessage(DetectionHandler.MSG_DETECTION_OK);
                    } else {
                        detectionHandler.sendEmptyMessage(DetectionHandler.MSG_DETECTION_FAIL);
                    }
                } else {
                    detectionHandler.sendEmptyMessage(DetectionHandler.MSG_DETECTION_FAIL);
                }
            }
        }).start();
    }

    private static final int REQ_FOR_NAME = 5;//注册名称
    private void goToRegister() {
        Intent intent = new Intent(this, StandardActivity.class);
        // flag 0 with a null face_id selects the local-photo branch in FaceRegisterNameFragment,
        // and img_url carries the local file path of the checked image.
        FaceRegisterNameFragment.FaceRegisterData mDate = new FaceRegisterNameFragment.FaceRegisterData(null,selectedPhotoUri.getPath(),0);
        // StandardActivity is given the fragment class and its argument as extras, and the
        // fragment reads the argument under the same key.
        intent.putExtra("extra_fragment", FaceRegisterNameFragment.class);
        intent.putExtra("extra_argument_face_un_register_data", mDate);
        startActivityForResult(intent, REQ_FOR_NAME);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity (the
     * main thread), so handleMessage runs where views can be updated.
     */
    private Handler detectionHandler = new DetectionHandler();
    private class DetectionHandler extends Handler {

        static final int MSG_DETECTION_OK = 1;
        static final int MSG_DETECTION_FAIL = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both outcomes dismiss the loading dialog and show the result icon and text. They
                // differ only in the image, the message and the state of the next button.
                case MSG_DETECTION_OK:
                    dismissProgress();
                    detectionResultIcon.setVisibility(View.VISIBLE);
                    detectionResultText.setVisibility(View.VISIBLE);
                    detectionResultIcon.setImageResource(R.drawable.face_detection_ok);
                    detectionResultText.setText(R.string.txt_face_detection_ok);
                    // Only a successful detection enables the next step; a failure disables
                    // the button.
                    nextButton.setEnabled(true);
                    break;
                case MSG_DETECTION_FAIL:
                    dismissProgress();
                    detectionResultIcon.setVisibility(View.VISIBLE);
                    detectionResultText.setVisibility(View.VISIBLE);
                    detectionResultIcon.setImageResource(R.drawable.face_detection_fail);
                    detectionResultText.setText(R.string.txt_face_detection_fail);
                    nextButton.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The null and isShowing checks, plus clearing the field, make a repeated call a no-op.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending detection messages are dropped so that the handler does not touch views after
        // destruction. A running detection thread still finishes its work.
        detectionHandler.removeCallbacksAndMessages(null);
    }
}

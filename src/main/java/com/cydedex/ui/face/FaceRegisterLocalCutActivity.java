/*
 * Shows the photo passed in extra_photo_uri. On "complete", it rescales the photo so that its
 * shorter side is 300 pixels, saves that as a new JPEG in the face cache and returns the new file
 * URI as extra_result_uri with RESULT_OK. Cancel finishes with no result set.
 */
package com.cydedex.ui.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.FileCacheHelper;

import java.io.File;
import java.io.IOException;

public class FaceRegisterLocalCutActivity extends BaseActivity2 implements View.OnClickListener {

    private SimpleDraweeView facePhoto;
    private View cancelButton;
    private View rotateButton;
    private View completeButton;

    private Uri photoUri = null;
    /**
     * When this is 1 (also the default when the extra is absent), the source file is deleted after
     * it has been scaled. Any other value keeps it.
     */
    private int resourceWay = 1;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_register_local_cut);
        photoUri = (Uri) getParcelableFromExtra("extra_photo_uri");
        resourceWay = getIntFromExtra("extra_resource_way", 1);
        initViews();
    }

    private void initViews() {
        facePhoto = (SimpleDraweeView) findViewById(R.id.iv_face_photo);
        cancelButton = findViewById(R.id.tv_cancel);
        rotateButton = findViewById(R.id.iv_rotate);
        completeButton = findViewById(R.id.tv_complete);
        if (photoUri != null) {
            ImageLoader.setViewImage(photoUri, facePhoto);
        }
        cancelButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                cropAndReturn();
                break;
            default:
                break;
        }
    }

    private void cropAndReturn() {
        // The image is decoded from the URI's path, so photoUri has to be a file URI.
        Bitmap bitmap = TextUtil.decodeBitmapFile(photoUri.getPath());
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        // A ratio above 1 (landscape) fixes the height at 300, and otherwise the width is fixed at
        // 300. Example: 4000x3000 gives 300*4000/3000 = 400, so the output is 400x300. 3000x4000
        // gives 300x400, and a square image takes the else branch to 300x300. Integer division
        // truncates the long side.
        float ratio = (float)originWidth / originHeight;
        Bitmap target;
        if (ratio > 1.0) {
            target = TextUtil.scaleBitmap(bitmap, 300 * originWidth / originHeight, 300);
        } else {
            target = TextUtil.scaleBitmap(bitmap, 300, 300 * originHeight / originWidth);
        }
        // Deleting is safe at this point because the bitmap is already in memory.
        if (resourceWay == 1) {
            FileCacheHelper.deleteFile(photoUri.getPath());
        }
        // A fresh timestamped file is created the same way FaceRegisterLocalActivity does it. An
        // IOException is only logged.
        File photoFile = new File(FileCacheHelper.getFacePath("" + System.currentTimeMillis()));
        try {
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
        // photoUri is replaced so that the result points to the scaled copy rather than the
        // original.
        photoUri = Uri.fromFile(photoFile);
        // Saved as JPEG at quality 90.
        TextUtil.saveBitmapToFile(photoFile, target, Bitmap.CompressFormat.JPEG, 90);
        Intent intent = new Intent();
        intent.putExtra("extra_result_uri", photoUri);
        setResult(RESULT_OK, intent);
        finish();
    }
}

package com.cydedex.support.widget.photopicker;

import android.content.Context;
import android.content.Intent;

import com.cydedex.support.widget.photo.PhotoActivity;

/**
 * Intent that opens the photo picker. The picker returns RESULT_OK with the chosen paths as a
 * List of String under "result".
 */
public class PhotoPickerIntent extends Intent {

    private static final String EXTRA_PHOTO_COUNT = "extra_photo_count";
    private static final String EXTRA_SHOW_CAMERA = "extra_show_camera";

    public PhotoPickerIntent(Context packageContext) {
        super(packageContext, PhotoActivity.class);
    }

    /**
     * The most photos the user may choose.
     */
    public void setPhotoCount(int photoCount) {
        putExtra(EXTRA_PHOTO_COUNT, photoCount);
    }

    /**
     * Whether the picker offers taking a new photo.
     */
    public void setShowCamera(boolean showCamera) {
        putExtra(EXTRA_SHOW_CAMERA, showCamera);
    }
}

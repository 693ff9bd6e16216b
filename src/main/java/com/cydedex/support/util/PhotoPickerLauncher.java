/*
 * Starts the photo picker for a fragment with a photo limit and camera option; the result returns
 * to that fragment under request code 8888.
 */
package com.cydedex.support.util;

import android.support.v4.app.Fragment;

import com.cydedex.support.widget.photopicker.PhotoPickerIntent;

public class PhotoPickerLauncher {

    public static void openPhotoPicker(Fragment fragment, int photoCount, boolean showCamera) {
        PhotoPickerIntent intent = new PhotoPickerIntent(fragment.getActivity());
        intent.setPhotoCount(photoCount);
        intent.setShowCamera(showCamera);
        fragment.startActivityForResult(intent, 8888);
    }
}

/*
 * Stand-in for the image-loading helper's listener (com.facebook.fresco.helper, not served by any
 * registry). Written from the project's call sites: a class with no-op callbacks that callers
 * override.
 */
package com.facebook.fresco.helper.listener;

import android.graphics.Bitmap;

public class SimpleImageLoadingListener {

    /**
     * Called on the loader's thread with a copy of the decoded image, which the receiver owns.
     */
    public void onSuccess(Bitmap bitmap) {
    }

    /**
     * Called on the loader's thread with the URI that could not be loaded.
     */
    public void onFailure(String imageUri) {
    }
}

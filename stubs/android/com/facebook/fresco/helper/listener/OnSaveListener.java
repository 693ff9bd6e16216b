/*
 * Stand-in for the image-loading helper's save listener (com.facebook.fresco.helper, not served by
 * any registry). Written from the project's call sites.
 */
package com.facebook.fresco.helper.listener;

public interface OnSaveListener {

    /**
     * Called on the loader's thread: true when the image was written to the requested path.
     */
    void onResult(boolean success);
}

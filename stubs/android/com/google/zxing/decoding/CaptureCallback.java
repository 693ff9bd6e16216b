/*
 * Part of the stand-in for the Android camera glue around zxing (com.google.zxing.decoding), which
 * zxing does not publish as an artifact. The scan screen that owns the camera implements it.
 */
package com.google.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.view.ViewfinderView;

public interface CaptureCallback {

    ViewfinderView getViewfinderView();

    Handler getHandler();

    void drawViewfinder();

    /**
     * A code was decoded; barcode is a greyscale picture of the framing rectangle it was found in.
     */
    void handleDecode(Result result, Bitmap barcode);
}

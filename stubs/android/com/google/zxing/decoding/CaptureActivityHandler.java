/*
 * Part of the stand-in for the Android camera glue around zxing (com.google.zxing.decoding), which
 * zxing does not publish as an artifact. Runs on the scan screen's thread: starts the preview,
 * keeps the camera focusing, passes frames to the decode thread and the first decoded code back to
 * the screen.
 */
package com.google.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;

import java.util.Vector;

/**
 * Bridges the camera, the decode thread and the scan screen on the main looper. In state PREVIEW
 * it keeps one frame request and one focus request going; a decoded code sets state SUCCESS, which
 * stops both and passes the result to the callback. Nothing here restarts scanning after that, and
 * quitSynchronously waits at most half a second for the decode thread.
 */
public final class CaptureActivityHandler extends Handler {

    static final int AUTO_FOCUS = 1;
    static final int DECODE = 2;
    static final int DECODE_SUCCEEDED = 3;
    static final int DECODE_FAILED = 4;
    static final int QUIT = 5;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureCallback callback;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureActivityHandler(CaptureCallback callback, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.callback = callback;
        decodeThread = new DecodeThread(this, decodeFormats, characterSet, callback.getViewfinderView());
        decodeThread.start();
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case AUTO_FOCUS:
                if (state == State.PREVIEW) {
                    CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
                }
                break;
            case DECODE_SUCCEEDED:
                state = State.SUCCESS;
                callback.handleDecode((Result) message.obj, message.getData() == null ? null
                        : (Bitmap) message.getData().getParcelable(DecodeThread.BARCODE_BITMAP));
                break;
            case DECODE_FAILED:
                if (state == State.PREVIEW) {
                    CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
                }
                break;
            default:
                break;
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(AUTO_FOCUS);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
            CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
            callback.drawViewfinder();
        }
    }
}

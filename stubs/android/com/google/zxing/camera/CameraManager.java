/*
 * Stand-in for the Android camera glue around zxing (com.google.zxing.camera), which zxing does not
 * publish as an artifact; only zxing core is served. It drives android.hardware.Camera for the
 * project's scan screens: open onto a SurfaceHolder, preview, autofocus, hand preview frames to the
 * decoder, and the framing rectangle that is decoded and drawn.
 */
package com.google.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

public final class CameraManager {

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Point screenResolution;
    private Point cameraResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;
    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera onto the holder. The framing rectangle, 11/16 by 8/16 of the screen width,
     * has its top-left corner at (left, top) on the screen.
     */
    public void openDriver(SurfaceHolder holder, int left, int top) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        Camera.Parameters parameters = camera.getParameters();
        cameraResolution = findPreviewSize(parameters.getSupportedPreviewSizes(), screenResolution);
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        camera.setParameters(parameters);
        if (isPortrait()) {
            camera.setDisplayOrientation(90);
        }
        int width = screenResolution.x * 11 / 16;
        int height = screenResolution.x * 8 / 16;
        framingRect = new Rect(left, top, left + width, top + height);
        framingRectInPreview = null;
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message what, with the frame's width and height
     * (as the decoder sees it, rotated for portrait) in arg1 and arg2 and the YUV bytes as obj.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Handler target = previewHandler;
                    previewHandler = null;
                    if (target != null && data != null) {
                        target.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * Focuses once; handler then gets message what, after which the caller may ask again.
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = what;
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Handler target = autoFocusHandler;
                        autoFocusHandler = null;
                        if (target != null) {
                            target.sendMessageDelayed(target.obtainMessage(autoFocusMessage, success), 1500L);
                        }
                    }
                });
            } catch (RuntimeException e) {
                autoFocusHandler = null;
            }
        }
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /**
     * The framing rectangle in the coordinates of a preview frame as the decoder sees it.
     */
    public Rect getFramingRectInPreview() {
        if (framingRectInPreview == null && framingRect != null && cameraResolution != null) {
            Rect rect = new Rect(framingRect);
            if (isPortrait()) {
                rect.left = rect.left * cameraResolution.y / screenResolution.x;
                rect.right = rect.right * cameraResolution.y / screenResolution.x;
                rect.top = rect.top * cameraResolution.x / screenResolution.y;
                rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
            } else {
                rect.left = rect.left * cameraResolution.x / screenResolution.x;
                rect.right = rect.right * cameraResolution.x / screenResolution.x;
                rect.top = rect.top * cameraResolution.y / screenResolution.y;
                rect.bottom = rect.bottom * cameraResolution.y / screenResolution.y;
            }
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    public boolean isPortrait() {
        return screenResolution != null && screenResolution.x < screenResolution.y;
    }

    /**
     * The luminance of the framing rectangle of a frame whose (already rotated) size is width x
     * height.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        int left = Math.max(0, Math.min(rect.left, width - 1));
        int top = Math.max(0, Math.min(rect.top, height - 1));
        int right = Math.max(left + 1, Math.min(rect.right, width));
        int bottom = Math.max(top + 1, Math.min(rect.bottom, height));
        return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
    }

    /**
     * The supported preview size closest in pixel count to the screen, wider than high as the
     * camera reports sizes.
     */
    private static Point findPreviewSize(List<Camera.Size> sizes, Point screen) {
        int screenPixels = screen.x * screen.y;
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width * size.height - screenPixels)
                        < Math.abs(best.width * best.height - screenPixels)) {
                    best = size;
                }
            }
        }
        if (best == null) {
            return new Point(Math.max(screen.x, screen.y), Math.min(screen.x, screen.y));
        }
        return new Point(best.width, best.height);
    }
}

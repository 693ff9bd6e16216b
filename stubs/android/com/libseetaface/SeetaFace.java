/*
 * Stand-in for SeetaFace (com.libseetaface), a native face detector that no registry here serves
 * and that cannot run on a JVM. Only the members the project calls. Detection uses the platform's
 * own android.media.FaceDetector; where that cannot run, no face is found.
 */
package com.libseetaface;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import java.io.File;

public class SeetaFace {

    private static final int MAX_FACES = 5;

    private static boolean initialized;

    private SeetaFace() {
    }

    /**
     * True when the model file exists; detection runs only after a successful init.
     */
    public static synchronized boolean init(String modelPath) {
        initialized = modelPath != null && new File(modelPath).isFile();
        return initialized;
    }

    public static synchronized void unInit() {
        initialized = false;
    }

    /**
     * The faces found, one "x,y,width,height" per face, separated by ";", or null when there is
     * none.
     */
    public static synchronized String faceDetection(Bitmap bitmap) {
        if (!initialized || bitmap == null) {
            return null;
        }
        // The platform detector needs an even width and RGB_565 pixels.
        int width = bitmap.getWidth() & ~1;
        if (width == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int found;
        try {
            Bitmap rgb565 = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
            new android.graphics.Canvas(rgb565).drawBitmap(bitmap, 0, 0, null);
            found = new FaceDetector(width, bitmap.getHeight(), MAX_FACES).findFaces(rgb565, faces);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        PointF mid = new PointF();
        for (int i = 0; i < found; i++) {
            faces[i].getMidPoint(mid);
            float eyes = faces[i].eyesDistance();
            if (result.length() > 0) {
                result.append(';');
            }
            result.append((int) (mid.x - eyes)).append(',').append((int) (mid.y - eyes)).append(',')
                    .append((int) (2 * eyes)).append(',').append((int) (2 * eyes));
        }
        return result.length() == 0 ? null : result.toString();
    }
}

/*
 * Loads downscaled bitmaps from content URIs, writes a bitmap as a full-quality JPEG to one fixed
 * background path, and keeps a home-setting index in user preferences. loadScaledBitmap opens the
 * URI twice: once for bounds only, then with calculateSampleSize's power-of-two factor for the
 * pixels. I/O failures are swallowed.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cydedex.support.prefs.UserPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
    /**
     * Fixed absolute path; saveBackground replaces this file on each call.
     */
    private static String backgroundPath = "/sdcard/DCIM/Camera/app_bg.jpg";

    /**
     * calculate sample size
     * 
     * @param options
     * @return
     */
    public static int calculateSampleSize(BitmapFactory.Options options) {
        final int REQUIRED_SIZE = 300;
        int scale = 1;
        int max_length = 0;
        // The longest side is halved with integer division until it is at most 300; e.g. 1200 goes
        // 600, 300 for a scale of 4, and 301 goes to 150 for a scale of 2.
        max_length = Math.max(options.outWidth, options.outHeight);

        while (true) {
            if (max_length > REQUIRED_SIZE) {
                max_length /= 2;
                scale *= 2;
            } else {
                break;
            }
        }

        // Sides of 0 or less, as left by a failed bounds decode, give a scale of 1.
        return scale;
    }

    public static Bitmap loadScaledBitmap(Context context, Uri uri) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream is = context.getContentResolver().openInputStream(uri);

            options.inJustDecodeBounds = true;
            options.inDither = true;
            // ARGB_4444 stores two bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;

            BitmapFactory.decodeStream(is, null, options);
            is.close();
            // Logs height first, then width.
            Logger.log("picture", options.outHeight + " " + options.outWidth + " ");
            options.inSampleSize = calculateSampleSize(options);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            is = context.getContentResolver().openInputStream(uri);
            // This uses a second stream, because the bounds pass consumed the first one.
            bmp = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
        }

        // Null when the URI cannot be opened or its data cannot be decoded.
        return bmp;
    }

    public static void saveBackground(Bitmap bitmap) {
        File file = new File(backgroundPath);

        // The old file is deleted before the new bytes are written, so a failed write leaves no
        // background file.
        if (file.exists()) {
            file.delete();
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole JPEG is built in memory at full quality before the file is opened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

        try {
            FileOutputStream fos;
            fos = new FileOutputStream(file);

            fos.write(os.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception e) {

        }
    }

    public static void setHomeSettingIndex(int index) {
        // The same key that getHomeSettingIndex reads, where 0 is the default.
        UserPrefs.putInt("key_home_setting_index", index);
    }

    public static int getHomeSettingIndex() {
        return UserPrefs.getInt("key_home_setting_index", 0);
    }
}

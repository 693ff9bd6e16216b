/*
 * Downsamples an image file, applies its EXIF rotation and re-encodes it under the app's image
 * directory, returning the new path. compressImage first decodes bounds only, picks a factor with
 * computeSampleSize, decodes the pixels, rotates them via readRotationDegrees and rotateBitmap,
 * and hands the bitmap to saveBitmapToFile. That method lowers the quality in steps of 20 until
 * the output fits in 200 KB or quality 40 has been tried. When decoding or saving fails, the
 * caller gets its own input path back.
 */
package com.cydedex.support.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Compress image by sample 
 *
 */
public final class ImageCompressor {

    public static String compressImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Must be set before the second decode; the decoder divides each side by this factor,
        // rounding it down to a power of two.
        options.inSampleSize = computeSampleSize(options);
        options.inJustDecodeBounds = false;

        Bitmap dstBMP = BitmapFactory.decodeFile(filePath, options);

        if (null != dstBMP) {
            // BitmapFactory ignores EXIF orientation, so the rotation is applied by hand after
            // decoding.
            int degree = readRotationDegrees(filePath);

            if (degree > 0) {
                dstBMP = rotateBitmap(dstBMP, degree);
            }

            return saveBitmapToFile(filePath, dstBMP);
        }

        // The decode failed, for example on a missing or unsupported file, so the input path is
        // returned unchanged.
        return filePath;
    }

    private static int computeSampleSize(BitmapFactory.Options options) {
        int inSampleSize = 1;
        int srcHeight = options.outHeight;
        int srcWidth = options.outWidth;
        int dstHeight = 640;
        int dstWidth = 960;

        // An image with either side under 440 pixels is decoded at full size.
        if (srcHeight < 440 || srcWidth < 440) {
            return inSampleSize;
        }

        // Very wide images (at least 5:1) are scaled so the height lands near 440, e.g. 5000x1000
        // gives round(1000/440) = 2.
        if ((float) srcWidth / (float) srcHeight >= 5.0f) {
            inSampleSize = Math.round((float) srcHeight / (float) 440);
            return inSampleSize;
        }

        // Very tall images (at least 1:5) get the same rule with the width.
        if ((float) srcHeight / (float) srcWidth >= 5.0f) {
            inSampleSize = Math.round((float) srcWidth / (float) 440);
            return inSampleSize;
        }

        // The target box is 960 wide by 640 high for landscape or square images and 640 by 960 for
        // portrait.
        if (srcWidth < srcHeight) {
            dstHeight = 960;
            dstWidth = 640;
        }

        // Only images larger than the box are reduced, by the larger rounded ratio; e.g. 4000x3000
        // gives round(4.69) = 5 and round(4.17) = 4, so 5.
        if (srcHeight > dstHeight || srcWidth > dstWidth) {
            final int heightRatio = Math.round((float) srcHeight / (float) dstHeight);
            final int widthRatio = Math.round((float) srcWidth / (float) dstWidth);

            inSampleSize = heightRatio;

            if (inSampleSize < widthRatio) {
                inSampleSize = widthRatio;
            }
        }

        return inSampleSize;
    }

    private static int readRotationDegrees(String filePath) {
        int rotationDegrees = 0;
        try {
            ExifInterface exifReader = new ExifInterface(filePath);
            // Orientations other than the three plain rotations, such as mirrored ones, leave the
            // degrees at 0.
            int exiforientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exiforientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;
                break;
            default:
                break;
            }
        } catch (IOException e) {
            // Unreadable EXIF data yields 0, so the image is saved as decoded.
            e.printStackTrace();
        }
        return rotationDegrees;
    }

    private static Bitmap rotateBitmap(Bitmap srcBMP, int degrees) {
        if (null == srcBMP) {
            return null;
        }

        int width = srcBMP.getWidth();
        int height = srcBMP.getHeight();

        Bitmap rotatedBitmap = null;
        Matrix matrix = new Matrix();
        
        matrix.postRotate(degrees);
        // The filter flag smooths the rotated pixels; for 90 or 270 degrees the new bitmap has
        // width and height swapped.
        rotatedBitmap = Bitmap.createBitmap(srcBMP, 0, 0, width, height, matrix, true);
        
        return rotatedBitmap;
    }

    private static String saveBitmapToFile(String filePath, Bitmap dstBMP) {
        if (null == dstBMP) {
            return null;
        }

        // The output keeps the source file name in the app image directory, so a later compression
        // of a file with the same name overwrites it.
        String mOutputPath = getOutputPath(filePath);
        File imagePath = new File(mOutputPath);
        ByteArrayOutputStream btmOutputStream;
        FileOutputStream fOut;

        try {
            // Any earlier output at this path is removed before the new file is created.
            imagePath.delete();

            File outImageFile = imagePath.getParentFile();
            if (!outImageFile.exists()) {
                outImageFile.mkdirs();
            }

            imagePath.createNewFile();

            fOut = new FileOutputStream(imagePath);
            btmOutputStream = new ByteArrayOutputStream();

            // Quality goes 100, 80, 60, 40: after the attempt at 40 it drops to 20 and the loop
            // ends, so there are at most four attempts and the result can still exceed 200 KB.
            int quality = 100;
            Bitmap.CompressFormat ccf = getCompressFormat(filePath);

            // lower the quality until the image fits in 200 KB or quality drops below 40
            do {
                btmOutputStream.reset();
                dstBMP.compress(ccf, quality, btmOutputStream);
                quality -= 20;
            } while (btmOutputStream.toByteArray().length > 2 * 100 * 1024 && quality >= 40);

            // Only the bytes of the last attempt reach the file.
            btmOutputStream.writeTo(fOut);
            btmOutputStream.close();
            fOut.close();
        } catch (final Exception e) {
            e.printStackTrace();
            // On any error the input path is returned, and the finally block still runs.
            return filePath;
        } finally {
            if (null != dstBMP) {
                // The bitmap is recycled on success and on failure alike.
                dstBMP.recycle();
            }
        }

        return mOutputPath;
    }

    private static String getOutputPath(String filePath) {
        return FileCacheHelper.getDirPath("/app/image/") + FileCacheHelper.getFileName(filePath);
    }

    private static Bitmap.CompressFormat getCompressFormat(String filePath) {
        String extension = FileCacheHelper.getExtension(filePath);
        // Only a png extension, in any case, keeps PNG; every other extension, or none, is encoded
        // as JPEG under the same file name.
        if(null != extension && extension.equalsIgnoreCase("png")){
            return Bitmap.CompressFormat.PNG;
        }

        return Bitmap.CompressFormat.JPEG;
    }

}

/*
 * Stand-in for the image-loading helper's pipeline configuration (com.facebook.fresco.helper, not
 * served by any registry; the class name is spelt as the project spells it). It builds the real
 * Fresco 1.13 ImagePipelineConfig that CydedexApp passes to Fresco.initialize.
 *
 * Fresco's native libraries are Android builds and load only on the Android runtime. Elsewhere
 * (a JVM host such as Robolectric) SoLoader is put in test mode before Fresco.initialize runs, the
 * pipeline is told to use Java heap buffers and no native transcoder, and still images are decoded
 * by BitmapFactory into new bitmaps (Fresco's own decoder decodes into pooled bitmaps, which such a
 * host cannot).
 */
package com.facebook.fresco.helper.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.common.logging.FLog;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.soloader.SoLoader;

public class PinelineConfig {

    private static PinelineConfig instance;

    private final Context context;
    private final boolean debug;

    private PinelineConfig(Context context, boolean debug) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.debug = debug;
    }

    public static synchronized PinelineConfig getInstance(Context context, boolean debug) {
        if (instance == null || instance.debug != debug) {
            instance = new PinelineConfig(context, debug);
        }
        return instance;
    }

    public ImagePipelineConfig build() {
        if (debug) {
            FLog.setMinimumLoggingLevel(FLog.VERBOSE);
        }
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
                .setDownsampleEnabled(true);
        if (!nativeLibrariesLoadable()) {
            SoLoader.setInTestMode();
            builder.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
            builder.experiment().setNativeCodeDisabled(true);
            builder.setImageDecoder(new ImageDecoder() {
                @Override
                public CloseableImage decode(EncodedImage encodedImage, int length, QualityInfo qualityInfo,
                        ImageDecodeOptions options) {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = encodedImage.getSampleSize();
                    decodeOptions.inPreferredConfig = options.bitmapConfig;
                    Bitmap bitmap = BitmapFactory.decodeStream(encodedImage.getInputStream(), null, decodeOptions);
                    if (bitmap == null) {
                        throw new IllegalStateException("Cannot decode image");
                    }
                    return new CloseableStaticBitmap(bitmap, SimpleBitmapReleaser.getInstance(), qualityInfo,
                            encodedImage.getRotationAngle(), encodedImage.getExifOrientation());
                }
            });
        }
        return builder.build();
    }

    /**
     * Android native libraries load only on the Android runtime, whose VM reports itself as
     * Dalvik.
     */
    private static boolean nativeLibrariesLoadable() {
        return "Dalvik".equals(System.getProperty("java.vm.name"));
    }
}

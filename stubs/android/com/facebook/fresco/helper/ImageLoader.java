/*
 * Stand-in for the image-loading helper facade (com.facebook.fresco.helper.ImageLoader), which no
 * registry serves. Written from the project's call sites, with only the members they call, on top
 * of the real Fresco 1.13 pipeline: views get their image through a drawee controller, the load
 * calls fetch through the image pipeline and report to the given listener on a pipeline thread.
 */
package com.facebook.fresco.helper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the Fresco pipeline. The setViewImage and loadFile overloads give a drawee view either a
 * plain URI or a controller with resize options; an empty url or path becomes a null URI. The
 * loadImage overloads fetch either a decoded bitmap, which is copied for the listener, or the
 * encoded bytes, which are written to savePath. Both report through CallerThreadExecutor on
 * whichever thread delivers the result, and a plain ImageView has its bitmap posted to the main
 * thread.
 */
public class ImageLoader {

    private ImageLoader() {
    }

    public static void setViewImage(String url, SimpleDraweeView view) {
        view.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    public static void setViewImage(Uri uri, SimpleDraweeView view) {
        view.setImageURI(uri);
    }

    /**
     * Loads the image decoded at about width x height pixels.
     */
    public static void setViewImage(String url, SimpleDraweeView view, int width, int height) {
        setResizedImage(view, TextUtils.isEmpty(url) ? null : Uri.parse(url), width, height);
    }

    /**
     * For a plain ImageView the decoded bitmap is set on the main thread once it arrives.
     */
    public static void setViewImage(final ImageView view, String url) {
        if (view instanceof SimpleDraweeView) {
            setViewImage(url, (SimpleDraweeView) view);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Shows a local file decoded at about width x height pixels.
     */
    public static void loadFile(SimpleDraweeView view, String path, int width, int height) {
        setResizedImage(view, TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path)), width, height);
    }

    public static void loadImage(String url, SimpleImageLoadingListener listener) {
        loadImage(TextUtils.isEmpty(url) ? null : Uri.parse(url), listener);
    }

    /**
     * Decodes the image and hands a copy of the bitmap to the listener, which may be null.
     */
    public static void loadImage(final Uri uri, final SimpleImageLoadingListener listener) {
        if (uri == null) {
            if (listener != null) {
                listener.onFailure(null);
            }
            return;
        }
        DataSource<CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> source =
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(uri), null);
        source.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (listener == null) {
                    return;
                }
                // The pipeline recycles its bitmap when this call returns, so the listener gets
                // its own copy.
                if (bitmap != null) {
                    Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
                    listener.onSuccess(bitmap.copy(config, false));
                } else {
                    listener.onFailure(uri.toString());
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
                if (listener != null) {
                    listener.onFailure(uri.toString());
                }
            }
        }, CallerThreadExecutor.getInstance());
    }

    public static void loadImage(String url, String savePath, OnSaveListener listener) {
        loadImage(TextUtils.isEmpty(url) ? null : Uri.parse(url), savePath, listener);
    }

    /**
     * Fetches the encoded image and writes its bytes to savePath; the listener, which may be
     * null, is told whether the file was written.
     */
    public static void loadImage(final Uri uri, final String savePath, final OnSaveListener listener) {
        if (uri == null || TextUtils.isEmpty(savePath)) {
            if (listener != null) {
                listener.onResult(false);
            }
            return;
        }
        DataSource<CloseableReference<PooledByteBuffer>> source =
                Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(uri), null);
        source.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> ref = dataSource.getResult();
                boolean saved = false;
                if (ref != null) {
                    try {
                        saved = writeFile(new PooledByteBufferInputStream(ref.get()), savePath);
                    } finally {
                        CloseableReference.closeSafely(ref);
                    }
                }
                if (listener != null) {
                    listener.onResult(saved);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        }, CallerThreadExecutor.getInstance());
    }

    private static void setResizedImage(SimpleDraweeView view, Uri uri, int width, int height) {
        if (uri == null) {
            view.setImageURI((Uri) null);
            return;
        }
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(builder.build())
                .build();
        view.setController(controller);
    }

    private static boolean writeFile(InputStream in, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        } finally {
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}

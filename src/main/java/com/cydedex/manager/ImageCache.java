/*
 * Loads device snapshot images into views and keeps the image-list table in step with the server.
 * displayImage first maps a group to its member device, and a type 8 device to its bound device.
 * It then resolves a URL from the soft-reference cache or the device and tags the view with a
 * per-device key. Finally it decodes a file from the local file cache, downloading the file first
 * when needed. loadBitmap sets the bitmap on the view only if the view still carries that tag.
 * refreshImages stores the server's list through tokens 6 and 1.
 */
package com.cydedex.manager;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Message;

import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.ImageItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.database.DatabaseHelper;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.prefs.ImagePrefs;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.evdavel.ndao.Ndao;
import com.evdavel.ndao.dao.BaseDao;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class ImageCache extends DaoCache<ImageItem> {
    /**
     * Soft values let the runtime reclaim cached ImageItems when memory is short; lookups treat a
     * cleared reference as a miss.
     */
    private HashMap<String, SoftReference<ImageItem>> imageCache = new HashMap<String, SoftReference<ImageItem>>();
    private static ImageCache instance = null;
    private ImageCache()
    {
        
    }
    
    public static ImageCache getInstance()
    {
        if (instance == null)
        {
            synchronized (ImageCache.class)
            {
                if (null == instance)
                {
                    instance = new ImageCache();
                }
            }
        }
        
        return instance;
    }

    @Override
    public BaseDao<ImageItem> getDao()
    {
        if (dao != null)
            return dao;
        return Ndao.getBaseDao(ImageItem.class, DatabaseHelper.getCurrent());
    }
    /**
     * Shortcut through the singleton that uses bitmap type 0, allows the cache and passes no
     * callback.
     */
    public static void showImage(ImageView view, DeviceItem device, int cameraNo)
    {
        getInstance().loadImage(view, device, cameraNo);
    }
    
    public void loadImage(final ImageView view, DeviceItem device, int cameraNo)
    {
        loadImageWithCallback(view, device, cameraNo, 0, null);
    }
    
    public void showDeviceImage(final SimpleDraweeView view, DeviceItem device, int cameraNo)
    {
        // Maps the device the same way as displayImage. Here, though, the URL always comes from
        // getImageUrl with the cache allowed and type 0, and Fresco's ImageLoader.setViewImage
        // does the loading.
        DeviceItem realDevice = device;
        int realId = cameraNo;
        if (realDevice.isGroup())
        {
            // For a group, cameraNo selects the member device, and that device's channel 0 is
            // shown.
            realDevice = realDevice.getDevice(cameraNo);
            realId = 0;
        }
        else if (realDevice.type() == 8)
        {
            realDevice = realDevice.getBindDevice();
            if (realDevice == null)
            {
                // A type 8 device with no bound device clears the tag and shows nothing.
                view.setTag(null);
                return;
            }

            realId = 0;
        }
        
        String url = getImageUrl(realDevice, realId, 0);
        url = ImageUrlHelper.getImageUrl(url);
        ImageLoader.setViewImage(url, view);
    }
    
    private void loadImageWithCallback(final ImageView view, DeviceItem device, int cameraNo, int bitmapType, final BitmapCallback callback)
    {
        displayImage(view, device, cameraNo, bitmapType, true, callback);
    }
    
    public void displayImage(ImageView view, DeviceItem device, int cameraNo, int bitmapType, boolean useCache, final BitmapCallback callback)
    {
        DeviceItem realDevice = device;
        int realId = cameraNo;
        if (realDevice.isGroup())
        {
            realDevice = realDevice.getDevice(cameraNo);
            realId = 0;
        }
        else if (realDevice.type() == 8)
        {
            realDevice = realDevice.getBindDevice();
            if (realDevice == null)
            {
                view.setTag(null);
                return;
            }

            realId = 0;
        }
        
        String url = resolveImageUrl(realDevice, realId, bitmapType, useCache);
        
        // Example: physical_id "A1", channel 2 and type 0 give the key "IdA1-Ch2-t0". The key
        // serves both as the view tag and as the ImagePrefs key for a saved path.
        final String key = buildImageKey(realDevice.physical_id, realId, bitmapType);
        final String tag = key;
        
        // The tag is set before any load starts, so earlier, slower loads for this view find a
        // different tag and do not set their bitmap.
        view.setTag(tag);

        if (!TextUtils.isEmpty(url))
        {
            final String savedPath = FileCacheHelper.getImagePath(url);

            // A file already cached for this URL is used directly, but only when useCache is true;
            // otherwise the image is fetched again.
            if (new File(savedPath).exists() && useCache)
            {
                loadBitmap(savedPath, view, tag, callback);
            }
            else
            {
                String oldpath = ImagePrefs.getString(key, null);
                if (oldpath != null && new File(oldpath).exists())
                {
                    loadBitmap(savedPath, view, tag, callback);
                }
                
                try
                {
                    // The download saves to savedPath, and the bitmap is decoded from that file
                    // only when the save succeeds. Exceptions raised while starting the download
                    // are printed and dropped.
                    ImageLoader.loadImage(ImageUrlHelper.getImageUrl(url), savedPath, new OnSaveListener() {

                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                loadBitmap(savedPath, view, tag, callback);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
            }
        }
        else 
        {
            // With no URL, only a path stored earlier under this key in ImagePrefs can supply an
            // image. If that file does not exist, the view is left as it is.
            String savedPath = ImagePrefs.getString(key, null);
            if (savedPath != null && new File(savedPath).exists())
            {
                loadBitmap(savedPath, view, tag, callback);
            }
        }
        
    }
    
    private void loadBitmap(final String imagePath, final ImageView view, String imageTag, final BitmapCallback callback) 
    {
        final String tag = imageTag;
        ImageLoader.loadImage(ImageUrlHelper.toFileUrl(imagePath), new SimpleImageLoadingListener() {

            @Override
            public void onSuccess(final Bitmap result) {
                if (result != null) {
                    // The bitmap is applied through view.post and checked against the tag again
                    // there. The callback, by contrast, runs directly on the listener's thread
                    // with result 0.
                    view.post(new Runnable() {

                        @Override
                        public void run() {
                            if (tag.equals(view.getTag()))
                                view.setImageBitmap(result);
                        }
                    });
                    if (callback != null)
                        callback.onBitmapResult(0, tag, result);
                } else {
                    // A null bitmap and a load failure both report -1 with the tag and no bitmap.
                    if (callback != null)
                        callback.onBitmapResult(-1, tag, null);
                }
            }

            @Override
            public void onFailure(String imageUri) {
                if (callback != null)
                    callback.onBitmapResult(-1, tag, null);
            }

        });
    }
    
    public boolean refreshImages(String physicalId, ImageListCallback callback)
    {
        // Returns whether the query was started; the list arrives later through ImageListLoader.
        return DeviceApi.queryImageList(physicalId, new ImageListLoader(callback));
    }
    
    private class ImageListLoader implements HttpCallbacks.ModelListCallback<ImageItem>
    {
        ImageListCallback callback = null;
        public ImageListLoader(ImageListCallback callback)
        {
            this.callback = callback;
        }
        
        @Override
        public void onResult(int nErrorCode, List<ImageItem> listModel) 
        {
            // A failure code or a null list reports the server's code with false and no list, and
            // nothing is written to the table.
            if (!ErrorCodes.isSuccessCode(nErrorCode) || listModel == null)
            {
                if (callback != null)
                    callback.onImagesResult(nErrorCode, false, null);
                return;
            }
            
            saveImages(listModel);
        }
        
        public void saveImages(List<ImageItem> models)
        {
            // Token 6 clears the image table and inserts the models. Once that reports, token 1
            // reads the whole table back, and the callback receives that list with code 0.
            execute(6, models, new DaoResultCallback() {
                @Override
                public void onCallback(boolean success, Object result)
                {
                    if (!success && callback != null)
                    {
                        callback.onImagesResult(0, success, (List<ImageItem>)result);
                        return;
                    }
                    execute(1, null, new DaoResultCallback() {
                        
                        @Override
                        public void onCallback(boolean success, Object result) 
                        {
                            if (success && callback != null)
                            {
                                callback.onImagesResult(0, success, (List<ImageItem>)result);
                            }
                        }
                    });
                }
            });
        }
    }
    
    public String getImageUrl(DeviceItem device, int cameraNo, int bitType)
    {
        return resolveImageUrl(device, cameraNo, bitType, true);
    }
    
    public String resolveImageUrl(DeviceItem device, int cameraNo, int bitType, boolean useCache)
    {
        ImageItem cacheItem = getCachedImage(device.physical_id);
        // The cached item is used only when useCache is set and its soft reference is still live;
        // otherwise the URL comes from the device itself.
        return useCache && cacheItem != null ? cacheItem.getUrl(cameraNo, "1") : device.getImageUrl(cameraNo, "1");
    }
    
    public ImageItem getCachedImage(String physicalId)
    {
        // An empty id and an entry whose referent was collected both return null.
        if (!TextUtils.isEmpty(physicalId))
        {
            SoftReference<ImageItem> image = imageCache.get(physicalId);
            if (image != null && image.get() != null)
            {
                return image.get();
            }
        }

        return null;
    }
    
    public interface BitmapCallback
    {
        void onBitmapResult(int result, String imageKey, Bitmap bitmap);
    }
    
    public interface ImageListCallback
    {
        void onImagesResult(int nErrorCode, boolean flage, List<ImageItem> models);
    }

    /**
     * For views that show a device snapshot: a new snapshot (msg.obj is its MediaItem) or a
     * blurred frame is ready.
     */
    public interface SnapshotListener
    {
        void onSnapReady(int reason, Message msg);

        void onBlurBitmap(int reason, String md5, Bitmap bitmap);
    }

    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Any database at version 20 or older has its image table dropped and recreated empty.
        if (oldVersion <= 20)
        {
            BaseDao<ImageItem> daoT = getDao();
            if (daoT != null) 
            {
                daoT.dropTable(db);
                daoT.createTable(db);
            }
        }
        
    }

    private static String buildImageKey( final String physicalId, final int cameraNo, final int bitType )
    {
        // Builds a distinct key for each device, channel and bitmap type; see the example in
        // displayImage.
        return "Id"+physicalId+"-Ch"+cameraNo+"-t"+ bitType;
    }
}

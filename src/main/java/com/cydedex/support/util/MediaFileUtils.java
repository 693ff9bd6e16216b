/*
 * Maps a remote media URL to a local cache file named after the MD5 of the URL, then downloads,
 * checks or deletes that file. Photos and videos use separate cache directories; photo files
 * always get a .mp4 suffix and video files an optional caller-given suffix. Downloads go through
 * RequestManager to the file server with the user's token id, a 60 s read timeout and an 8 s
 * connect timeout. A wrapping callback does some post-processing before it hands the result to the
 * caller. getPhotoPath, hasPhoto and deletePhoto must build the same name as
 * downloadPhotoWithTranscoding, or lookups will miss downloaded files.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HostConfig;
import com.cydedex.result.HostConfig.HostType;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.RequestManager;
import com.cydedex.result.RequestManager.DownloadCallback;
import com.cydedex.result.RequestManager.FileProgressCallback;
import com.cydedex.result.TaskHandle;

import java.io.File;

public class MediaFileUtils {

    public static String getPhotoPath(String url) {
        String token = DigestCipher.md5(url);
        String photoName = token + ".mp4";
        String photoDir = FileCacheHelper.getDirPath("/funlux/photo/");
        return photoDir + photoName;
    }

    public static void deletePhoto(String url) {
        String token = DigestCipher.md5(url);
        String photoName = token + ".mp4";
        String photoDir = FileCacheHelper.getDirPath("/funlux/photo/");
        File file = new File(photoDir + photoName);
        // A missing file is skipped, and the result of delete() is ignored, so a failed delete
        // goes unreported.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The Context is not used, so the check rests on the file path alone.
     */
    public static boolean hasPhoto(Context c, String url) {
        String token = DigestCipher.md5(url);
        String photoName = token + ".mp4";
        String photoDir = FileCacheHelper.getDirPath("/funlux/photo/");
        return new File(photoDir + photoName).exists();
    }

    public static TaskHandle downloadPhoto(final Context c, final String url, final DownloadCallback callback) {
        // A null physicalId and -1 for transcoding leave both optional parameters off the request.
        return downloadPhotoWithTranscoding(c, url, null, -1, callback);
    }
    
    public static TaskHandle downloadPhotoWithTranscoding(final Context c, final String url, String physicalId, int transcoding, final DownloadCallback callback) {
        String token = DigestCipher.md5(url);
        String photoName = token + ".mp4";
        final String photoDir = FileCacheHelper.getDirPath("/funlux/photo/");
        String savePath = photoDir + photoName;
        
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_FILE_SERVER, HostConfig.fileGetPath);
        request.addParam("tokenid", AccountManager2.getTokenId());
        request.addParam("url", url);
        // physical_id is sent only when it is non-empty, and -1 is the sentinel meaning no
        // transcoding parameter.
        if (!TextUtil.isStringEmpty(physicalId)) {
            request.addParam("physical_id", physicalId);
        }
        if (transcoding != -1) {
            request.addParam("transcoding", transcoding);
        }
        
        request.setReadTimeout(60000);
        request.setConnectTimeout(8000);
        
        return RequestManager.startDownloadWithProgress(request, savePath, new DownloadCallback() {

            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                // callback must be non-null here, because this path, unlike the video download,
                // has no null check.
                callback.onProgress(currentBytes, totalBytes);
            }

            @Override
            public void onResult(int resultCode, File file) {
                // Only a success code with a non-null file triggers gallery registration, and
                // failures go straight to the caller.
                if (ErrorCodes.isSuccessCode(resultCode) && file != null) {
                    if (Build.VERSION.SDK_INT > 29) {
                        FileCacheHelper.saveVideoToGallery(file.getAbsolutePath());
                    } else {
                        c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + photoDir + photoName)));
                    }

                }
                // Runs after the gallery step on success, and also on every failure.
                callback.onResult(resultCode, file);
            }
        });
    }
    
    /**
     * Looks only for the bare MD5 name, so it finds just those videos saved with an empty name
     * suffix. For example, downloadVideoWithName(url, id, ".mp4", cb) saves md5(url) + ".mp4",
     * which this check does not match.
     */
    public static boolean isVideoDownloaded(String url) {
        Logger.debug("url = " + url);
        String folder = FileCacheHelper.getDirPath("/funlux/video/");
        File f = new File(folder + DigestCipher.md5(url));
        Logger.debug("file.exists() = " + f.exists() + " -- file path = " + f.getAbsolutePath());
        return f.exists();
    }
    
    public static TaskHandle downloadVideo(String url, String physicalId, final FileProgressCallback callback) {
        return downloadVideoWithName(url, physicalId, null, callback);
    }
    
    public static TaskHandle downloadVideoWithName(String url, String physicalId,final String name, final FileProgressCallback callback) {
        return downloadVideoFull(url, physicalId, name, HostConfig.fileGetPath, callback);
    }
    
    public static TaskHandle downloadVideoFull(String url, String physicalId,final String name, String api,final FileProgressCallback callback) {
        String token = DigestCipher.md5(url);
        // A null or empty name gives the bare MD5 as the file name.
        String fileName = token + (TextUtils.isEmpty(name) ? "" : name);
        final String dirPath = FileCacheHelper.getDirPath("/funlux/video/");
        String savePath = dirPath + fileName;
        Logger.debug("save path = " + savePath);
        HttpRequest request = new HttpRequest(HostType.HOST_TYPE_FILE_SERVER, api);                                                                                   
        request.addParam("tokenid", AccountManager2.getTokenId());
        // Unlike the photo download, physical_id is added whatever its value.
        request.addParam("physical_id", physicalId);
        request.addParam("url", url);
        request.setReadTimeout(60000);
        request.setConnectTimeout(8000);
        return RequestManager.startDownloadWithProgress(request, savePath, new DownloadCallback() {

            @Override
            public void onProgress(long currentBytes, long totalBytes) {
                if (callback != null) {
                    callback.onProgress(currentBytes, totalBytes);
                }
            }

            @Override
            public void onResult(int resultCode, File file) {
                if (ErrorCodes.isSuccessCode(resultCode) && file != null) {
                    // On success the caller gets a File rebuilt from the save path, not the one
                    // RequestManager returned. On failure the returned file, which may be null, is
                    // passed through unchanged, and both branches forward the original url.
                    File tempFile = new File(dirPath + fileName);
                    if (callback != null) {
                        callback.onResult(resultCode, tempFile, url);
                    }
                } 
                else {
                    if (callback != null) {
                        callback.onResult(resultCode,file,url);
                    }
                }
            }
        });
    }
    
};

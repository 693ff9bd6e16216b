/*
 * Opens a video file with MediaMetadataRetriever to read its duration. The constructor fails fast
 * on a bad path, and release frees the retriever afterwards.
 */
package com.cydedex.ui.media.thumbnail;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;

/**
 * 视频文件的基础信息
 */
public class VideoMetadataReader {

    /**
     * 最原始的视频时长
     */
    private long duration = 0;
    /**
     * 视频文件的基本信息
     */
    private MediaMetadataRetriever retriever;

    public VideoMetadataReader(String path) {
        // An empty or null path, or a missing file, throws RuntimeException before any retriever
        // is created.
        if (TextUtils.isEmpty(path))
            throw new RuntimeException("path must be not null !");
        File videoFile = new File(path);
        if (!videoFile.exists())
            throw new RuntimeException("path file   not exists !");
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
        } catch (RuntimeException e) {
            // If setDataSource fails, the retriever is released before the exception is rethrown,
            // so none is left open.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    /**
     * 提取视频的时长
     *
     * @return 返回视频的时长
     */
    public String extractDuration() {
        String metadata = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // Returns the raw metadata string. The parsed value in ms is kept in duration, and is 0
        // when the key is missing or empty.
        if (TextUtils.isEmpty(metadata))
            duration = 0;
        else
            duration = Long.valueOf(metadata);

        return metadata;
    }

    /**
     * Releases the retriever; the reader cannot be used afterwards.
     */
    public void release() {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}

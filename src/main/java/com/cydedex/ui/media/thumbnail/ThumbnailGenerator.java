/*
 * Pulls evenly spaced frames from a video file, saves each as a JPEG in an output directory and
 * posts its path and time to a Handler. generateThumbnails steps through the thumbnail count,
 * computing each frame time from the range and interval. captureFrame grabs a frame and stores it
 * through saveBitmap, and sendThumbnail wraps the result in a VideoEditInfo message. The loop
 * blocks, so ThumbnailThread runs it off the calling thread. The volatile cancelled flag is
 * checked between frames.
 */
package com.cydedex.ui.media.thumbnail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailGenerator {

    /**
     * Read before each frame; when true, the loop releases the retriever and leaves early.
     */
    private volatile boolean cancelled;
    private Handler handler;
    private int thumbWidth;
    private int thumbHeight;

    public ThumbnailGenerator(int width,int height, Handler handler) {
        this.handler = handler;
        this.thumbWidth = width;
        this.thumbHeight = height;
    }

    /**
     * 生成预览图
     * <p/>
     * 会花费一定时间，建议在子线程执行
     *
     * @param videoPath       视频路径
     * @param outputDir       预览图输出目录
     * @param startMs         视频开始时间
     * @param endMs           视频结束时间
     * @param thumbnailsCount 预览图数量
     */
    public void generateThumbnails(
            String videoPath,
            String outputDir,
            long startMs,
            long endMs,
            int thumbnailsCount) {

        MediaMetadataRetriever retriever =
                new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        // Times are in ms. For 0 to 10000 with 6 thumbnails, the interval is 2000 and frames fall
        // at 0, 2000, 4000, 6000 and 8000, with the last at 9200 because the interval exceeds
        // 1000. For 0 to 4000, the interval is 800 and the last frame is at 4000.
        long interval = (endMs - startMs) / (thumbnailsCount - 1);

        Log.d("VideoEditActivity","-------thumbnailsCount:" + thumbnailsCount + "" + " interval:" + interval);
        for (int i = 0; i < thumbnailsCount; ++i) {

            if (cancelled) {
                Log.d("VideoEditActivity", "-------ok-stop-stop-->>>>>>>>>");
                try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
                break;
            }

            long frameTime = startMs + interval * i;
            if (i == thumbnailsCount - 1) {//最后一帧：间隔大于1000毫秒时取结束前800毫秒
                if (interval > 1000) {
                    String path = captureFrame(retriever, endMs - 800, outputDir);
                    sendThumbnail(path, endMs - 800);
                } else {
                    String path = captureFrame(retriever, endMs, outputDir);
                    sendThumbnail(path, endMs);
                }
            } else {
                long secondTime = frameTime;
                String path = captureFrame(retriever, secondTime, outputDir);
                sendThumbnail(path, secondTime);
            }

        }
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
    }

    private void sendThumbnail(String path, long secondTime) {
        VideoEditInfo info = new VideoEditInfo();
        info.path = path;
        info.time = secondTime;
        // Each message has what 0 and is handled on the Handler's thread. path is null when no
        // frame came back.
        Message m = handler.obtainMessage(0);
        m.obj = info;
        handler.sendMessage(m);
    }

    /**
     * 获取指定位置的多媒体帧并保存预览图
     */
    private String captureFrame(
            MediaMetadataRetriever retriever,
            long secondTime,
            String outputDir) {
        // getFrameAtTime takes microseconds, hence the factor of 1000. OPTION_CLOSEST asks for the
        // frame nearest that time rather than a nearby sync frame.
        Bitmap bitmap = retriever.getFrameAtTime(secondTime * 1000,
                MediaMetadataRetriever.OPTION_CLOSEST);
        String frameFile = null;
        if (bitmap != null) {
            // The name joins the current time in ms with the frame time, so names from separate
            // runs differ.
            frameFile = saveBitmap(bitmap, outputDir,
                    System.currentTimeMillis() + "_" + secondTime + ".jpeg");

            //回收内存
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return frameFile;
    }


    /**
     * 保存到指定目录里
     */
    public static String saveBitmap(Bitmap bitmap, String directory, String fileName) {
        File appDir = null;

        // Returns an empty string, not null, for a missing bitmap.
        if (bitmap == null)
            return "";

        appDir = new File(directory);
        if (!appDir.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist.
            appDir.mkdir();
        }

        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 80. An IOException is printed, not thrown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }
}

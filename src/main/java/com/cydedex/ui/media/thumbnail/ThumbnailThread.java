/*
 * Runs ThumbnailGenerator.generateThumbnails on its own thread so frame extraction does not block
 * the caller. Results arrive through the Handler passed in.
 */
package com.cydedex.ui.media.thumbnail;

import android.os.Handler;

/**
 * 预览图生成线程
 */
public class ThumbnailThread extends Thread {
    private String sourcePath;
    private String outputDir;
    private long startTime;
    private long endTime;
    private int count;
    private ThumbnailGenerator generator;

    /**
     * One generator is created per thread with the size and Handler. The remaining arguments are
     * kept for run.
     */
    public ThumbnailThread(int thumbWidth,int thumbHeight,Handler handler,String sourcePath, String outputDir, long startTime, long endTime, int count) {
        this.sourcePath = sourcePath;
        this.outputDir = outputDir;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.generator = new ThumbnailGenerator(thumbWidth,thumbHeight,handler);
    }

    @Override
    public void run() {
        // super.run does nothing here because no Runnable was passed; the work is the call below.
        super.run();
        generator.generateThumbnails(sourcePath, outputDir, startTime,
                endTime, count);
    }
}

/*
 * Stand-in for RxFFmpeg (io.microshow.rxffmpeg), an FFmpeg build for Android whose native library
 * no registry here serves and which cannot run on a JVM. Only the members the project calls. A
 * command is read, not encoded: its main input is copied to its output, with progress and the
 * result reported as the real library reports them.
 */
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {

    public static final int STATE_RUNNING = 0;
    public static final int STATE_FINISH = 1;
    public static final int STATE_CANCEL = 2;

    public final int state;
    public final int progress;
    public final long progressTime;

    public RxFFmpegProgress(int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }
}

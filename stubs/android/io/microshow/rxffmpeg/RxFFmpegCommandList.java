/*
 * Stand-in for RxFFmpeg (io.microshow.rxffmpeg), an FFmpeg build for Android whose native library
 * no registry here serves and which cannot run on a JVM. Only the members the project calls. A
 * command is read, not encoded: its main input is copied to its output, with progress and the
 * result reported as the real library reports them.
 */
package io.microshow.rxffmpeg;

import java.util.ArrayList;

public class RxFFmpegCommandList extends ArrayList<String> {

    public RxFFmpegCommandList() {
        add("ffmpeg");
        add("-y");
    }

    public RxFFmpegCommandList append(String argument) {
        add(argument);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}

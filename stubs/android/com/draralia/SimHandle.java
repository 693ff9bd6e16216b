/*
 * Stand-in for the device SDK (com.draralia): one handle, bound to an observer. It plays one
 * stream at a time (live, SD card, cloud, fast cloud or a file), keeps its clock, sound, talk and
 * recording state, and makes the frames and sound its observer gets. Everything here runs on the
 * simulator's thread.
 */
package com.draralia;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

final class SimHandle {

    static final int DEVICE = 0;
    static final int LOCAL = 1;
    static final int ALERT = 2;
    static final int FAST_CLOUD = 3;

    static final int NONE = 0;
    static final int LIVE = 1;
    static final int SD = 2;
    static final int CLOUD = 3;
    static final int FAST = 4;
    static final int FILE = 5;

    static final int FPS = 15;
    static final int TICK = 20;
    /** how much faster than real time a fast cloud range plays */
    static final int FAST_RATE = 15;

    final int id;
    final int kind;
    final int platform;
    final String deviceId;
    final int channel;
    final int playType;
    final String path;
    final ChannelObserver observer;
    final JSONObject params = new JSONObject();
    volatile boolean destroyed;

    int mode = NONE;
    /** bumped by every start and stop, so that late work of an older one is dropped */
    int generation;
    int streamType;
    int width;
    int height;
    /** where the stream's content began; a fast cloud stream counts its time from here */
    long origin;
    long contentBase;
    long wallBase;
    long pausedAt = -1;
    int rate = 1;
    long contentEnd = Long.MAX_VALUE;
    long frames;
    long nextFrameWall;
    long lastSecond;
    int toneSample;
    boolean soundOpen;
    boolean talking;
    boolean talkRefused;
    long talkBytes;
    RecordFile.Writer recorder;
    RecordFile.Writer flashBack;
    RecordFile.Data file;
    int fileIndex;
    ScheduledFuture<?> ticker;

    SimHandle(int id, int kind, int platform, String deviceId, int channel, int playType, String path,
              ChannelObserver observer) {
        this.id = id;
        this.kind = kind;
        this.platform = platform;
        this.deviceId = deviceId;
        this.channel = channel;
        this.playType = playType;
        this.path = path;
        this.observer = observer;
    }

    boolean playing() {
        return mode != NONE;
    }

    /** The time of the stream's content now, in ms since 1970. */
    long content(long wall) {
        long at = pausedAt >= 0 ? pausedAt : wall;
        return contentBase + (at - wallBase) * rate;
    }

    void setSize(int streamType) {
        this.streamType = streamType;
        switch (streamType) {
            case 2:
                width = 1280;
                height = 720;
                break;
            case 1:
                width = 960;
                height = 540;
                break;
            default:
                width = 640;
                height = 360;
                break;
        }
    }

    /**
     * One 20 ms chunk of what the microphone hears: a quiet 1 kHz tone, plus the device's own
     * speaker when someone talks to it.
     */
    byte[] audio(SimDevice device) {
        byte[] pcm = new byte[320];
        byte[] talk = device != null && mode == LIVE ? device.speaker.poll() : null;
        for (int i = 0; i < 160; i++) {
            int sample = (int) (1200 * Math.sin(2 * Math.PI * (toneSample++ % 8) / 8.0));
            if (talk != null && 2 * i + 1 < talk.length) {
                sample += (short) ((talk[2 * i] & 0xFF) | (talk[2 * i + 1] << 8));
            }
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    void write(boolean video, long time, byte[] pcm, int pan, int tilt) throws IOException {
        RecordFile.Writer[] writers = {recorder, flashBack};
        for (RecordFile.Writer writer : writers) {
            if (writer == null) {
                continue;
            }
            if (video) {
                writer.video(time, (int) frames, width, height, pan, tilt);
            } else {
                writer.audio(time, pcm, pcm.length);
            }
        }
    }
}

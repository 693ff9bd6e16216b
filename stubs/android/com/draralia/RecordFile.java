/*
 * Stand-in for the device SDK (com.draralia): the files it records and plays back. A record holds
 * what the simulated camera sent, entry by entry: a video entry names the frame (number, size, pan
 * and tilt) from which TestPattern draws it again, and an audio entry carries its PCM. Layout
 * (big-endian): "ZSIMREC1", start time (ms since 1970, long), camera seed (int), channel (int),
 * camera id (modified UTF-8), then entries: kind 1 = offset ms (int), frame (int), width, height,
 * pan, tilt (shorts); kind 2 = offset ms (int), length (short), PCM bytes. The MP4 that H264ToMP4
 * writes is an ISO base media file, an "ftyp" box then an "mdat" box holding the same record.
 */
package com.draralia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class RecordFile {

    private static final byte[] MAGIC = "ZSIMREC1".getBytes(StandardCharsets.US_ASCII);
    static final int VIDEO = 1;
    static final int AUDIO = 2;

    static final class Entry {
        int kind;
        int offset;
        int frame;
        int width;
        int height;
        int pan;
        int tilt;
        byte[] pcm;
    }

    /** A record read back. */
    static final class Data {
        String path;
        long start;
        int seed;
        int channel;
        String cameraId;
        final List<Entry> entries = new ArrayList<Entry>();

        long end() {
            return entries.isEmpty() ? start : start + entries.get(entries.size() - 1).offset;
        }
    }

    /** Writes one record as the stream goes. */
    static final class Writer {
        final String path;
        private final long start;
        private final DataOutputStream out;

        Writer(String path, long start, int seed, int channel, String cameraId) throws IOException {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            this.path = path;
            this.start = start;
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.write(MAGIC);
            out.writeLong(start);
            out.writeInt(seed);
            out.writeInt(channel);
            out.writeUTF(cameraId == null ? "" : cameraId);
        }

        synchronized void video(long time, int frame, int width, int height, int pan, int tilt) throws IOException {
            writeVideo(out, (int) (time - start), frame, width, height, pan, tilt);
        }

        synchronized void audio(long time, byte[] pcm, int length) throws IOException {
            out.writeByte(AUDIO);
            out.writeInt((int) (time - start));
            out.writeShort(length);
            out.write(pcm, 0, length);
        }

        synchronized void close() throws IOException {
            out.close();
        }
    }

    private RecordFile() {
    }

    private static void writeVideo(DataOutputStream out, int offset, int frame, int width, int height, int pan, int tilt)
            throws IOException {
        out.writeByte(VIDEO);
        out.writeInt(offset);
        out.writeInt(frame);
        out.writeShort(width);
        out.writeShort(height);
        out.writeShort(pan);
        out.writeShort(tilt);
    }

    /**
     * One video entry as bytes: what goes out as the stream's raw data.
     */
    static byte[] videoEntry(int offset, int frame, int width, int height, int pan, int tilt) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(17);
        try {
            writeVideo(new DataOutputStream(bytes), offset, frame, width, height, pan, tilt);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a record, bare or inside an MP4.
     */
    static Data read(String path) throws IOException {
        byte[] bytes = readAll(new File(path));
        int offset = 0;
        int length = bytes.length;
        if (!startsWithMagic(bytes, 0)) {
            int[] mdat = findMdat(bytes);
            if (mdat == null || !startsWithMagic(bytes, mdat[0])) {
                throw new IOException("Not a record: " + path);
            }
            offset = mdat[0];
            length = mdat[1];
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
        in.skipBytes(MAGIC.length);
        Data data = new Data();
        data.path = path;
        data.start = in.readLong();
        data.seed = in.readInt();
        data.channel = in.readInt();
        data.cameraId = in.readUTF();
        try {
            while (true) {
                Entry entry = new Entry();
                entry.kind = in.readByte();
                entry.offset = in.readInt();
                if (entry.kind == VIDEO) {
                    entry.frame = in.readInt();
                    entry.width = in.readShort() & 0xFFFF;
                    entry.height = in.readShort() & 0xFFFF;
                    entry.pan = in.readShort();
                    entry.tilt = in.readShort();
                } else if (entry.kind == AUDIO) {
                    entry.pcm = new byte[in.readShort() & 0xFFFF];
                    in.readFully(entry.pcm);
                } else {
                    break;
                }
                data.entries.add(entry);
            }
        } catch (EOFException e) {
            // a record cut short (the stream broke while recording) keeps what it has
        }
        return data;
    }

    /**
     * Wraps the record at from in an MP4 at to.
     */
    static void toMp4(String from, String to) throws IOException {
        byte[] record = readAll(new File(from));
        if (!startsWithMagic(record, 0)) {
            read(from);
            record = copyOfMdat(record);
        }
        File file = new File(to);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(24);
            out.write("ftypisom".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(0x200);
            out.write("isommp41".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(8 + record.length);
            out.write("mdat".getBytes(StandardCharsets.US_ASCII));
            out.write(record);
        } finally {
            out.close();
        }
    }

    private static byte[] copyOfMdat(byte[] mp4) {
        int[] mdat = findMdat(mp4);
        byte[] record = new byte[mdat[1]];
        System.arraycopy(mp4, mdat[0], record, 0, mdat[1]);
        return record;
    }

    /**
     * @return offset and length of the first "mdat" payload, or null
     */
    private static int[] findMdat(byte[] bytes) {
        int at = 0;
        while (at + 8 <= bytes.length) {
            long size = ((bytes[at] & 0xFFL) << 24) | ((bytes[at + 1] & 0xFF) << 16) | ((bytes[at + 2] & 0xFF) << 8)
                    | (bytes[at + 3] & 0xFF);
            String type = new String(bytes, at + 4, 4, StandardCharsets.US_ASCII);
            if (size < 8 || at + size > bytes.length) {
                return null;
            }
            if ("mdat".equals(type)) {
                return new int[]{at + 8, (int) size - 8};
            }
            at += (int) size;
        }
        return null;
    }

    private static boolean startsWithMagic(byte[] bytes, int at) {
        if (bytes.length < at + MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (bytes[at + i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
            copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}

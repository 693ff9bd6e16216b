/*
 * Stand-in for the device SDK (com.draralia): what a simulated camera "sees". Each frame is an
 * I420 image of the size the stream asks for: a luma ramp shifted by the camera's pan and tilt, a
 * bar that moves one step a frame, a corner block whose luma tells the channel, and the frame's
 * time (HH:MM:SS, local) in a box, over a colour that follows from the camera's id.
 */
package com.draralia;

import java.util.Calendar;

final class TestPattern {

    /** 3x5 glyphs for 0-9 and ':', one row a nibble, top row first */
    private static final int[][] GLYPHS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7},
            {0, 2, 0, 2, 0}};

    private TestPattern() {
    }

    /**
     * @param seed  from the camera's id; picks the colour
     * @param frame the frame number; moves the bar
     * @param time  the frame's time, in ms since 1970
     * @param pan   horizontal offset of the view, in pixels
     * @param tilt  vertical offset of the view, in pixels
     * @return the Y, U and V planes
     */
    static byte[][] i420(int width, int height, int seed, int channel, long frame, long time, int pan, int tilt) {
        byte[] y = new byte[width * height];
        byte[] u = new byte[(width / 2) * (height / 2)];
        byte[] v = new byte[u.length];
        for (int row = 0; row < height; row++) {
            int base = row * width;
            int shade = ((row + tilt) & 0xFF) >> 2;
            for (int col = 0; col < width; col++) {
                y[base + col] = (byte) (16 + ((((col + pan) & 0x1FF) * 160) >> 9) + shade);
            }
        }
        int barWidth = Math.max(2, width / 64);
        int barX = (int) ((frame * barWidth) % Math.max(1, width - barWidth));
        fill(y, width, barX, 0, barWidth, height, 235);

        int block = Math.max(4, height / 12);
        fill(y, width, 0, 0, block, block, 32 + (channel * 40) % 200);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int[] text = {calendar.get(Calendar.HOUR_OF_DAY) / 10, calendar.get(Calendar.HOUR_OF_DAY) % 10, 10,
                calendar.get(Calendar.MINUTE) / 10, calendar.get(Calendar.MINUTE) % 10, 10,
                calendar.get(Calendar.SECOND) / 10, calendar.get(Calendar.SECOND) % 10};
        int scale = Math.max(1, height / 60);
        int textX = block + 2 * scale;
        int textY = 2 * scale;
        fill(y, width, textX - scale, textY - scale, (text.length * 4 + 1) * scale, 7 * scale, 16);
        for (int i = 0; i < text.length; i++) {
            drawGlyph(y, width, height, GLYPHS[text[i]], textX + i * 4 * scale, textY, scale);
        }

        byte cb = (byte) (96 + (seed & 0x3F));
        byte cr = (byte) (96 + ((seed >> 8) & 0x3F));
        java.util.Arrays.fill(u, cb);
        java.util.Arrays.fill(v, cr);
        return new byte[][]{y, u, v};
    }

    /**
     * The same image as ARGB pixels (BT.601, limited range).
     */
    static int[] argb(byte[][] planes, int width, int height) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = (planes[0][row * width + col] & 0xFF) - 16;
                int chroma = (row / 2) * (width / 2) + Math.min(col / 2, width / 2 - 1);
                int d = (planes[1][chroma] & 0xFF) - 128;
                int e = (planes[2][chroma] & 0xFF) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                pixels[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    private static void fill(byte[] plane, int width, int x, int y, int w, int h, int luma) {
        int height = plane.length / width;
        for (int row = Math.max(0, y); row < Math.min(height, y + h); row++) {
            for (int col = Math.max(0, x); col < Math.min(width, x + w); col++) {
                plane[row * width + col] = (byte) luma;
            }
        }
    }

    private static void drawGlyph(byte[] plane, int width, int height, int[] glyph, int x, int y, int scale) {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
                if ((glyph[row] & (4 >> col)) != 0) {
                    fill(plane, width, x + col * scale, y + row * scale, scale, scale, 235);
                }
            }
        }
    }
}
